/*
 * Holds the app's custom map permission name as a string constant.
 */
package com.co.aldefen.sococa;

/**
 * パーミッション名の定数
 */
public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE = "com.co.aldefen.sococa.permission.MAPS_RECEIVE";
	}
}
