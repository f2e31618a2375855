/*
 * Application subclass whose onCreate only calls the platform implementation.
 */
package com.co.aldefen.sococa;

import android.app.Application;

/**
 * SOCOCA Applicationクラス
 *
 */
public class SococaApplication extends Application {

	@Override
    public void onCreate() {
        super.onCreate();
    }

}
