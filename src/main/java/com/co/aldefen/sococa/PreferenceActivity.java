/*
 * Settings screen that loads a tablet or phone preference layout and fills each summary from
 * ApplicationData when it is created. A SharedPreferences listener, registered in onCreate and
 * removed in onDestroy, then keeps the summaries in step as values change. Both onCreate and the
 * listener use the two convert helpers to turn a stored code into display text. The deactivation
 * entry asks for confirmation, runs the asynchronous SOCOCAClient.doDeActivation request behind a
 * modal progress dialog, and then either wipes local data and returns to ActivationActivity or
 * keeps the device marked as activated.
 */
package com.co.aldefen.sococa;

import java.io.File;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.co.aldefen.task.AsyncTaskResult;
import com.co.aldefen.task.OnApiCompletionListener;
import com.co.aldefen.utils.StorageUtils;
import com.co.aldefen.utils.Utils;

/**
 * 設定画面Activityクラス
 *
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {

	/** 設定値変更イベントリスナー */
	private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		/**
		 * 設定値が変更された時に呼び出される
		 */
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			// 項目件数
			if (TextUtils.equals(key, "downloadDataCount")) {
				// A missing key reads as an empty string, and the suffix is only appended to a
				// non-empty value, so an unset count shows an empty summary instead of the bare
				// suffix.
				String value = sharedPreferences.getString(key, "");
				if (!TextUtils.isEmpty(value)) {
					value += "\u4ef6";
				}
				findPreference(key).setSummary(value);
			// 起動時画面
			} else if (TextUtils.equals(key, "topPageType")) {
				String value = sharedPreferences.getString(key, "");
				// Any code the helper does not recognise, including the empty default, becomes an
				// empty summary.
				findPreference(key).setSummary(convertTopPageTypePreferenceValue2Summary(value));
			// 項目の起動時画面
			} else if (TextUtils.equals(key, "itemStartUpScreen")) {
				String value = sharedPreferences.getString(key, "");
				findPreference(key).setSummary(convertItemStartUpScreenPreferenceValue2Summary(value));
			}
		}
	};

	/**
     * Activityが開始された時に呼ばれる
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class must create the preference screen before findPreference or
        // addPreferencesFromResource can be used.
        super.onCreate(savedInstanceState);
        // タイトルの設定
        setTitle("\u8a2d\u5b9a");
        // アクションバーに戻るボタンを表示
        ActionBar actionBar = getActionBar();
        // Enabling the home button makes it arrive in onOptionsItemSelected as android.R.id.home,
        // where it finishes this screen.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // 設定画面のレイアウト設定
        if (Utils.isTablet(getApplicationContext())) {
        	// On tablets the topPageType summary is not filled in below; only the phone branch
        	// sets it.
        	addPreferencesFromResource(R.layout.activity_preference_for_tablet);
        } else {
        	addPreferencesFromResource(R.layout.activity_preference);
        }
        ApplicationData applicationData = ApplicationData.getInstance(getApplicationContext());
        // Summary初期設定（起動時画面用、タブレット以外）
        if (!Utils.isTablet(getApplicationContext())) {
        	// The listener only fires on later changes, so the starting summaries must be set here
        	// from the stored values.
        	String topPageTypeValue = applicationData.getTopPageType();
            String topPageTypePreferenceSummary = convertTopPageTypePreferenceValue2Summary(topPageTypeValue);
            findPreference("topPageType").setSummary(topPageTypePreferenceSummary);
        }
        // Summary初期設定（項目の起動時画面用）
        String itemStartUpScreenValue = applicationData.getItemStartUpScreen();
        String itemStartUpScreenPreferenceSummary = convertItemStartUpScreenPreferenceValue2Summary(itemStartUpScreenValue);
        findPreference("itemStartUpScreen").setSummary(itemStartUpScreenPreferenceSummary);
        // Summary初期設定（項目件数用）
        String value = ApplicationData.getInstance(getApplicationContext()).getDownloadDataCount();
		// Same suffix rule as the listener, so the first display matches what a later change would
		// show.
		if (!TextUtils.isEmpty(value)) {
			value += "\u4ef6";
		}
		findPreference("downloadDataCount").setSummary(value);
        // アプリのバージョン情報用プリファレンスの設定
        Preference versionInfo = findPreference("appVersionInfo");
		// Disabled so it acts as a read-only display of the app version name.
		versionInfo.setEnabled(false);
		versionInfo.setShouldDisableView(true);
		versionInfo.setSummary(Utils.getAppVersionName(getApplicationContext()));
        // 設定値変更リスナーの設定
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
        // 利用解除用プリファレンスの設定
        Preference deactivation = findPreference("deactivation");
        // Returning false reports the click as not consumed; the confirmation dialog opened by
        // executeDeactivation does the actual work.
        deactivation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				executeDeactivation();
				return false;
			}
		});
        // ユーザー名用プリファレンスの設定
        Preference userName = findPreference("userName");
		userName.setEnabled(false);
		userName.setShouldDisableView(true);
		userName.setSummary(ApplicationData.getInstance(getApplicationContext()).getUserInfoName());
    }

    /**
	 * 起動時画面の設定値をSummary用の文字列に変更する
	 * @param topPageTypeValue 起動時画面の設定値
	 * @return Summary用の文字列
	 */
    private String convertTopPageTypePreferenceValue2Summary(String topPageTypeValue) {
    	// Starts as empty, so a null or unmatched value returns "". TextUtils.equals accepts null,
    	// so for example "map" falls to the second branch and anything else keeps "".
    	String topPageTypePreferenceSummary = "";
        if (TextUtils.equals(topPageTypeValue, "list")) {
        	topPageTypePreferenceSummary = "\u4e00\u89a7";
        } else if (TextUtils.equals(topPageTypeValue, "map")) {
        	topPageTypePreferenceSummary = "\u5730\u56f3";
        } else if (TextUtils.equals(topPageTypeValue, "around")) {
        	topPageTypePreferenceSummary = "\u5468\u8fba\u691c\u7d22";
        }
        return topPageTypePreferenceSummary;
    }

    /**
     * 項目の起動時画面の設定値をSummary用の文字列に変更する
     * @param itemStartUpScreenValue 項目の起動時画面の設定値
     * @return Summary用の文字列
     */
    private String convertItemStartUpScreenPreferenceValue2Summary(String itemStartUpScreenValue) {
        // Same pattern as the top-page mapper; "map" gives the same text in both helpers.
        String itemStartUpScreenPreferenceSummary = "";
        if (TextUtils.equals(itemStartUpScreenValue, "text")) {
        	itemStartUpScreenPreferenceSummary = "\u30c6\u30ad\u30b9\u30c8";
        } else if (TextUtils.equals(itemStartUpScreenValue, "map")) {
        	itemStartUpScreenPreferenceSummary = "\u5730\u56f3";
        } else if (TextUtils.equals(itemStartUpScreenValue, "files")) {
        	itemStartUpScreenPreferenceSummary = "\u30d5\u30a1\u30a4\u30eb";
        } else if (TextUtils.equals(itemStartUpScreenValue, "camera")) {
        	itemStartUpScreenPreferenceSummary = "\u30ab\u30e1\u30e9";
        }
        return itemStartUpScreenPreferenceSummary;
    }

	/**
     * このActivityが破棄される時に呼ばれる
     */
	@Override
	protected void onDestroy() {
		// Unregistering stops the preference store from calling back into a destroyed activity.
		super.onDestroy();
		// 設定値変更リスナー削除
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * メニューが選択された時に呼ばれる
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// For the home case ret stays false after finish(); only other items take the result from
		// the superclass.
		boolean ret = false;
		switch (item.getItemId()) {
		// 戻るボタン選択
		case android.R.id.home:
			finish();
			break;
		// その他のボタン選択
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	/**
	 * 利用解除処理（メッセージダイアログ表示）
	 */
	private void executeDeactivation() {
		// ダイアログを表示する
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// "No" has a null listener (see below), so it only closes the dialog and changes nothing.
		dialog.setMessage("\u5229\u7528\u89e3\u9664\u3092\u884c\u3044\u307e\u3059\u304b?");
		dialog.setPositiveButton("\u306f\u3044", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// プログレスダイアログ準備
				final ProgressDialog progressDialog = new ProgressDialog(PreferenceActivity.this);
				progressDialog.setTitle("\u901a\u4fe1\u4e2d");
				progressDialog.setMessage("\u7aef\u672b\u30c7\u30fc\u30bf\u9001\u4fe1\u4e2d\u30fb\u30fb\u30fb");
				progressDialog.setIndeterminate(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// Not cancelable, so the user cannot leave the spinner while the request runs;
				// only the completion callback dismisses it.
				progressDialog.setCancelable(false);
				// プログレスダイアログ表示
				progressDialog.show();
				// SOCOCAAPIクライアント
		    	SOCOCAClient client = new SOCOCAClient(getApplicationContext());
				// 利用解除要求通信処理（非同期）
		    	client.doDeActivation(new OnApiCompletionListener() {
					// Runs after the asynchronous request; the isFinishing check skips all UI and
					// data work if the screen has already closed.
					@Override
					public void onApiCompletion(AsyncTaskResult asyncTaskResult) {
						// Activityが破棄されていなければ
						if (!isFinishing()) {
							// プログレスダイアログ停止
							if(progressDialog.isShowing()) progressDialog.dismiss();
							// アプリケーションデータ準備
							ApplicationData applicationData = ApplicationData.getInstance(getApplicationContext());
							// 利用解除要求通信成功すれば
							if (asyncTaskResult.isSuccessful()) {
								// アプリ内データ全て削除
								applicationData.clearAllData();
								// アプリ内システムデータ全て削除
								applicationData.clearSystemAllData();
								// アプリ内ライセンス許諾済設定
								applicationData.setLicenseAgreement(true);
								// 利用解除成功トースト表示
								Toast t = Toast.makeText(getApplicationContext(), "\u30c7\u30a3\u30a2\u30af\u30c6\u30a3\u30d9\u30fc\u30b7\u30e7\u30f3\u306b\u6210\u529f\u3057\u307e\u3057\u305f", Toast.LENGTH_SHORT);
						    	// By this point app data and system data have been cleared and the
						    	// licence agreement set back to true, before the icon directory is
						    	// removed.
						    	t.show();
						    	// アイコン画像ファイル格納ディレクトリ準備
						    	File dir = StorageUtils.getIconDir(getApplicationContext());
				    			// アイコン画像ファイル格納ディレクトリ削除
				    			Utils.deleteFile(dir.getPath(), false);
						    	// アクティベーション画面を起動する
						    	Intent intent = new Intent(PreferenceActivity.this, ActivationActivity.class);
						        startActivity(intent);
						        // 結果を呼び出し元に通知してActivity終了
	                        	Intent i = new Intent();
	    						// RESULT_OK with deactivate_finish=1 tells a caller that started
	    						// this screen for a result that deactivation finished.
	    						// ActivationActivity is already launched.
	    						i.putExtra("deactivate_finish", 1);
	    						setResult(Activity.RESULT_OK, i);
						        finish();
							// 利用解除要求通信失敗すれば
						    } else {
						    	// アプリ内データアクティベーション済設定
						    	applicationData.setActivated(true);
								// 利用解除失敗トースト表示
						    	Toast t = Toast.makeText(getApplicationContext(), "\u30c7\u30a3\u30a2\u30af\u30c6\u30a3\u30d9\u30fc\u30b7\u30e7\u30f3\u306b\u5931\u6557\u3057\u307e\u3057\u305f", Toast.LENGTH_SHORT);
						    	// On failure the activated flag is written back as true, so the
						    	// device stays in the activated state, and only a toast is shown.
						    	t.show();
			                }
						}
					}
				});
			}
		});
		dialog.setNegativeButton("\u3044\u3044\u3048", null);
		dialog.show();
	}

}
