/*
 * Holds a launchable app's label and icon, and builds the launcher intent that starts it from a
 * package name and an activity class name.
 */
package com.co.aldefen.common;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * 起動できるアプリの情報（ラベル、アイコン、起動するActivity）
 */
public class AppInfo {

	public CharSequence title;
	public Drawable icon;
	private Intent intent;

	/**
	 * このアプリを起動するIntentを、パッケージ名とActivityのクラス名から作る
	 */
	public final void setActivity(String packageName, String className) {
		// Each call replaces any earlier intent; until the first call the field stays null.
		intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(packageName, className));
		// setFlags replaces all flags rather than adding to them, so the launch always uses
		// exactly these two.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	}
}
