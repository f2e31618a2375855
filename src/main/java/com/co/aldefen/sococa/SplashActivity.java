/*
 * Launch screen that sends the user to activation, login or the main screen, depending on the
 * activated and logged-in flags in ApplicationData. When isShowTitle is set, the splash layout
 * shows for 3000 ms, and a touch release skips the wait; otherwise the next screen starts at once.
 * Both the delayed runnable and a tap call startMain. Its isFinishing guard makes any call after
 * the first do nothing.
 */
package com.co.aldefen.sococa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Window;

/**
 * スプラッシュ画面Activityクラス
 *
 */
public class SplashActivity extends Activity {

	/** スプラッシュ画面自動遷移待ち時間（3秒） */
	private static final int AUTO_CHANGE_DELAY_TIME = 3000;

	/**
	 * Activityが開始された時に呼ばれる
	 */
	@Override
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    // タイトル無しスクリーン設定
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    // スプラッシュ画面を表示
	    if (ApplicationData.getInstance(getApplicationContext()).isShowTitle()) {
	    	// The no-title feature is requested before setContentView, as Android requires.
	    	setContentView(R.layout.activity_splash);
	    	// The delayed runnable still runs after a tap has already moved on; by then finish()
	    	// has been called, so startMain returns without acting.
	    	new Handler().postDelayed(new Runnable() {
		    	@Override
		    	public void run() {
		    		// スプラッシュ画面非表示
		    		startMain();
		    	}
		    }, AUTO_CHANGE_DELAY_TIME);
	    } else {
	    	startMain();
	    }
	}

	/**
	 * タッチイベントが発生した時に呼ばれる
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the release of a touch is handled, so one tap starts the next screen once instead
		// of on every move event.
		if (event.getAction() == MotionEvent.ACTION_UP){
			// スプラッシュ画面非表示
			startMain();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * スプラッシュ画面非表示
	 */
	private  void startMain() {
		// Activityが破棄されていなければ
		if (!isFinishing()) {
			// アプリケーションデータ準備
			ApplicationData applicationData = ApplicationData.getInstance(getApplicationContext());
			// アクティベーション済かどうか取得
			boolean isActivated = applicationData.isActivated();
			// ログイン済かどうか取得
			boolean isLogin = applicationData.isLoggedIn();
			// The flags are checked in order: not activated goes to activation, activated but not
			// logged in goes to login, and both set goes to the main screen.
			Intent intent = null;
	    	// アクティベーション未済であればアクティベーション画面を起動する
	        if (!isActivated) {
	        	intent = new Intent(SplashActivity.this, ActivationActivity.class);
	        // ログイン未済であればログイン画面を起動する
	        } else {
	        	if (!isLogin) {
	        		// ログイン画面を起動する
	            	intent = new Intent(SplashActivity.this, LoginActivity.class);
	        	} else {
	        		// アクティベーション済かつログイン済であればメイン画面を起動する
	        		if (isActivated && isLogin) {
	        			intent = new Intent(SplashActivity.this, MainActivity.class);
	        		}
	        	}
	        }
	        if (intent != null) {
	        	startActivity(intent);
	        }
	        // Finishing removes the splash from the back stack and makes isFinishing true, which
	        // blocks any later startMain call.
	        finish();
		}
	}

}
