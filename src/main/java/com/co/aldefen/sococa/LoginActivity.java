/*
 * Handles sign-in and device deactivation. The login button hides the keyboard and starts an
 * asynchronous login whose callback either opens an update installer, moves on to the main screen,
 * or shows a connection or credential error. The options menu offers deactivation, which after
 * confirmation wipes stored data and returns to activation on success. Both flows share one
 * progress dialog field, which onDestroy closes if still visible, and each callback checks the
 * activity's state before touching the screen.
 */
package com.co.aldefen.sococa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.co.aldefen.task.AsyncTaskResult;
import com.co.aldefen.task.LoginTask;
import com.co.aldefen.task.OnApiCompletionListener;
import com.co.aldefen.utils.StorageUtils;
import com.co.aldefen.utils.Utils;

import java.io.File;

/**
 * ログインアクティビティ
 */
public class LoginActivity extends ActionBarActivity {
	/**
	 * Item ID for the only menu entry added here; other IDs fall through to the superclass.
	 */
	private static final int MENU_ID_DEACTIVATION = 0;

	private EditText mAccountEditText;
	private EditText mPasswordEditText;
	/**
	 * Replaced by each login or deactivation request; the callbacks read whichever dialog was
	 * stored last.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_login);

		this.setTitle("Login");

		this.init();
	}

	@Override
	protected void onDestroy() {
		// A request still running finds its dialog closed with the screen.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, MENU_ID_DEACTIVATION, 0, "ディアクティベーション").setIcon(android.R.drawable.ic_menu_info_details);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = true;

		switch (item.getItemId()) {
		case MENU_ID_DEACTIVATION: {

			new AlertDialog.Builder(this).setTitle("確認").setMessage("アクティベーション登録を解除しますか？")
					.setPositiveButton("はい", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {

							mProgressDialog = new ProgressDialog(LoginActivity.this);
							mProgressDialog.setTitle("通信中");
							mProgressDialog.setMessage("端末データ送信中・・・");
							mProgressDialog.setIndeterminate(false);
							mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							// Not cancelable, so the back key cannot close it before the callback
							// does.
							mProgressDialog.setCancelable(false);
							mProgressDialog.show();

							SOCOCAClient client = new SOCOCAClient(getApplicationContext());
							client.doDeActivation(new OnApiCompletionListener() {

								@Override
								public void onApiCompletion(AsyncTaskResult result) {

									// Skips all screen and data work when the activity is already
									// finishing.
									if (!isFinishing()) {

										if (mProgressDialog.isShowing()) {
											mProgressDialog.dismiss();
										}

										ApplicationData applicationData = ApplicationData.getInstance(getApplicationContext());

										if (result.isSuccessful()) {
											// Wipes both stored data sets, then sets the license
											// agreement flag to true again after the clear.
											applicationData.clearAllData();
											applicationData.clearSystemAllData();
											applicationData.setLicenseAgreement(true);

											Toast.makeText(getApplicationContext(), "ディアクティベーションに成功しました", Toast.LENGTH_SHORT).show();

											// icon
											Utils.deleteFile(StorageUtils.getIconDir(getApplicationContext()).getPath(), false);

											Intent intent = new Intent(LoginActivity.this, ActivationActivity.class);
											startActivity(intent);
											LoginActivity.this.finish();

										} else {
											// A failed deactivation marks the device as still
											// activated.
											applicationData.setActivated(true);
											Toast.makeText(getApplicationContext(), "ディアクティベーションに失敗しました", Toast.LENGTH_SHORT).show();
										}
									}
								}
							});
						}
					}).setNegativeButton("キャンセル", null).show();
		}
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	/**
	 * 初期化
	 */
	private void init() {

		this.mAccountEditText = (EditText) this.findViewById(R.id.EditText01);
		this.mPasswordEditText = (EditText) this.findViewById(R.id.EditText02);

		// Prefills the last saved account, if any, so only the password needs typing.
		String account = ApplicationData.getInstance(getApplicationContext()).getUserInfoAccount();
		if (!TextUtils.isEmpty(account)) {
			this.mAccountEditText.setText(account);
		}

		CheckBox passVisibleCheckBox = (CheckBox) this.findViewById(R.id.txtVisible_chkBox);
		passVisibleCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Changing the input type can move the cursor, so the selection is saved first and
				// restored afterwards.
				int posStart = mPasswordEditText.getSelectionStart();
				int posEnd = mPasswordEditText.getSelectionEnd();
				if (isChecked == true) {
					mPasswordEditText.setInputType(
							InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
				} else {
					mPasswordEditText.setInputType(
							InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				}
				mPasswordEditText.setSelection(posStart, posEnd);
			}
		});

		this.findViewById(R.id.Button01).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// Hides the soft keyboard before the progress dialog appears.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				startLogin();
			}
		});
	}

	/**
	 * ログイン処理の開始を行う
	 *
	 */
	private void startLogin() {

		// Both values are trimmed, so surrounding spaces never reach the login request.
		String account = this.mAccountEditText.getText().toString().trim();
		String password = this.mPasswordEditText.getText().toString().trim();

		// An empty field stops here with no message and no request.
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
			return;
		}

		// Indeterminate spinner; it stays until the login callback dismisses it or onDestroy does.
		mProgressDialog = ProgressDialog.show(LoginActivity.this, "ログイン", "ログインしています...", true);

		SOCOCAClient client = new SOCOCAClient(getApplicationContext());
		client.doLogin(account, password, new LoginTask.OnLoginFinishedListener() {
			@Override
			public void onLoginFinished(LoginTask.LoginResult result) {
				// The screen was closed or turned while the login ran: onDestroy closed the
				// dialog, and nothing more is shown on that screen.
				if (!mProgressDialog.isShowing()) {
					return;
				}
				mProgressDialog.dismiss();

				// The update check runs first, so a newer version takes precedence even when the
				// login itself succeeded.
				if (result.isNewAppVersion()) {

					/*
					 * 新しいバージョンがあったらDialogを表示
					 */

					AlertDialog.Builder dialog = new AlertDialog.Builder(LoginActivity.this);
					dialog.setTitle("アプリケーション更新");
					dialog.setMessage("最新のSOCOCAが見つかりました。\nアプリケーションの更新を行います");
					dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opens the downloaded package file with the package-archive type so
							// the system installer handles it, then closes this screen.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(new File( StorageUtils.DOWNLOAD_APK_FILEPATH)),
									"application/vnd.android.package-archive");
							startActivity(intent);
							finish();
						}
					});
					dialog.show();

				} else if (result.isLoginSeccesful()
						&& result.getErrorStatusKind() == AsyncTaskResult.ErrorStatusKind.NoError) {
					/*
					 * 認証
					 */

					Utils.saveUserInfo(getApplicationContext(), result.getLoggedInUser());

					// Reached only with a successful login and no error status; the user is marked
					// logged in after their info is saved.
					ApplicationData.getInstance(getApplicationContext()).setLoggedIn(
							true);

					Intent intent = new Intent(LoginActivity.this, MainActivity.class);
					startActivity(intent);
					LoginActivity.this.finish();

				} else if (result.getErrorStatusKind() != AsyncTaskResult.ErrorStatusKind.NoError) {
					/*
					 * 通信エラー
					 */
					ApplicationData.getInstance(getApplicationContext()).setLoggedIn(
							false);

					// Any error status other than NoError is treated as a failure to reach the
					// server, after the logged-in flag is cleared.
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							LoginActivity.this);
					alertDialogBuilder.setTitle("ログイン");
					alertDialogBuilder.setMessage("サーバに接続できないため、ログインできませんでした。");
					alertDialogBuilder.setPositiveButton("OK", null);
					alertDialogBuilder.create().show();

				} else {
					// No error status yet no successful login means the server rejected the
					// account or password.
					ApplicationData.getInstance(getApplicationContext()).setLoggedIn(
							false);

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							LoginActivity.this);
					alertDialogBuilder.setTitle("ログイン");
					alertDialogBuilder.setMessage("ログインできません。ユーザ名またはパスワードが一致しませんでした。");
					alertDialogBuilder.setPositiveButton("OK", null);
					alertDialogBuilder.create().show();
				}
			}
		});

	}

}
