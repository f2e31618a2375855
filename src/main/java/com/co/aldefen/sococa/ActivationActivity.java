/*
 * Gates first use of the app behind a license agreement, a Wi-Fi check and serial-number
 * activation. onCreate shows the license dialog until agreement is stored in ApplicationData, then
 * requires a non-empty MAC address before wiring the input screen through initControls. Submitting
 * a serial stores its hashed, encrypted form in ApplicationData and starts online activation
 * through SOCOCAClient. The completion listener hands the returned unlock key to unLock. unLock
 * decrypts the key and checks it against the stored device key; on a match it saves the server
 * address and the activated flag and moves on to LoginActivity.
 */
package com.co.aldefen.sococa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.co.aldefen.task.ActivationTask;
import com.co.aldefen.utils.ActivationUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * アクティベーションActivity
 *
 */
public class ActivationActivity extends ActionBarActivity {

    /**
     * Spinner shown while online activation runs; a new one is created on each
     * executeOnlineActivation call and dismissed from the completion listener.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any dialog or initControls runs, because initControls
        // looks up its views in this content view.
        setContentView(R.layout.activity_activation);
        setTitle("アクティベーション");

        // ライセンス同意済みかどうか判断
        if (ApplicationData.getInstance(this.getApplicationContext())
                .isLicenseAgreement()) {

            // Wifi接続チェック
            String macAddress = ActivationUtils.getMacAddress(this.getApplicationContext());

            // An empty MAC address is taken to mean Wi-Fi is off; the input screen is then never
            // initialised, so the user has to restart the app after changing settings, as the
            // message says.
            if (TextUtils.isEmpty(macAddress)){
                // OSの設定画面へ遷移してもらう
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("WifiをONにしてください")
                        .setMessage("WifiをONに設定後、\nもう一度アプリを起動してください")
                        .setPositiveButton("設定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the airplane-mode settings screen on top of this activity;
                                // nothing in this activity checks Wi-Fi again when the user
                                // returns.
                                Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("終了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            } else {

                // Only reached when the license is already agreed and a MAC address is available.
                initControls();
            }
        } else {

            // ライセンス同意されていない場合の処理
            showLicenseAgreementDialog();
        }
    }

    /**
     * ライセンス同意処理
     */
    private void showLicenseAgreementDialog() {

        // The license text comes from a raw resource, and the dialog can only be closed with one
        // of its two buttons.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialogBuilder.setTitle("エンドユーザライセンス契約");

        View view = getLayoutInflater().inflate(
                R.layout.dialog_license_agreement, null);

        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        InputStream is = this.getResources().openRawResource(R.raw.license);
        try {
            try {
                // The raw license file is decoded as Shift-JIS; readLine strips line breaks, so
                // each line is re-terminated with \n to keep the original layout.
                br = new BufferedReader(new InputStreamReader(is, "Shift-JIS"));
                String str;
                while ((str = br.readLine()) != null) {
                    sb.append(str + "\n");
                }
            } finally {
                // br stays null if the reader cannot be created, so the check avoids a
                // NullPointerException in the finally block.
                if(br != null) {
                    br.close();
                }
            }
        } catch (IOException e) {
            // A read failure only shows a toast; the dialog is still shown with whatever text was
            // read before the error, possibly none.
            Toast.makeText(this, "読み込み失敗", Toast.LENGTH_SHORT).show();
        }

        TextView text = (TextView)view.findViewById(R.id.licenseTextView);
        text.setText(sb.toString());

        alertDialogBuilder.setView(view);

        // Setting Positive "Yes" Btn
        alertDialogBuilder.setPositiveButton("同意します",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // ライセンス同意済み
                        ApplicationData.getInstance(getApplicationContext()).setLicenseAgreement(true);
                        // Agreement is saved first so later launches skip this dialog; the screen
                        // is then initialised directly, without the Wi-Fi check that onCreate
                        // applies on those later launches.
                        initControls();
                    }
                });
        // Setting Negative "NO" Btn
        alertDialogBuilder.setNegativeButton("同意しません",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        // Showing Alert Dialog
        AlertDialog dialog = alertDialogBuilder.create();
        // Neither back nor an outside touch may dismiss the dialog, so the user must agree or
        // quit.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 画面初期化処理
     */
    private void initControls() {

        // アクティベーションキー入力枠
        final EditText serialNumberEditText = (EditText) findViewById(R.id.editText);

        View okButton01 = findViewById(R.id.okButton01);
        okButton01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only empty input is rejected here; whitespace-only input passes and is trimmed
                // to an empty string before hashing.
                if (TextUtils.isEmpty(serialNumberEditText.getText())) {
                    // 入力必須チェック
                    Toast.makeText(ActivationActivity.this, "シリアル番号を入力してください", Toast.LENGTH_SHORT).show();
                } else {

                    // シリアル番号からハッシュ値を生成
                    String serialNumberHashValue = ActivationUtils.string2EncryptedBase64String(
                            ActivationUtils.generateAlgorithmSHA256HashValue(
                                    serialNumberEditText.getText().toString().trim()
                            )
                    );
                    // アプリケーションデータにハッシュ値を設定
                    ApplicationData.getInstance(getApplicationContext()).setSerialNumberHashValue(serialNumberHashValue);
                    // Activation starts only after the hashed serial is in ApplicationData; the
                    // serial itself is not passed to the request here.
                    executeOnlineActivation();
                }
            }
        });

        // テキストボックス入力値表示命のCheckBoxクリック処理
        CheckBox inputTextVisibleCheckBox = (CheckBox) findViewById(R.id.txtVisible_chkBox);
        inputTextVisibleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // Changing the input type can reset the cursor, so the selection is saved here and
                // restored after the switch.
                int posStart = serialNumberEditText.getSelectionStart();
                int posEnd = serialNumberEditText.getSelectionEnd();

                // VISIBLE_PASSWORD shows the characters as plain text, PASSWORD masks them; both
                // keep TYPE_CLASS_TEXT.
                if (isChecked) {
                    // CheckOn：テキスト表示
                    serialNumberEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    // CheckOff：目隠し表示
                    serialNumberEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

                serialNumberEditText.setSelection(posStart, posEnd);
            }
        });
    }

    /**
     * アクティベーション実行方法選択ダイアログ
     */
    private void showActivationSelectDialog() {

        String[] str_items = {"オンライン", "オフライン"};

        new AlertDialog.Builder(this)
                .setTitle("アクティベーション解除方法")
                .setItems(str_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (which == 0){
                                // ネットワークからアクティベーション火パスをダウンロードする
                                executeOnlineActivation();
                            } else {
                                // オフラインでアクティベーション解除
                                executeOfflineActivation();
                            }
                        } catch (Exception e) {
                        }
                    }
                })
                .show();
    }

    /**
     * オンラインアクティベーション処理
     */
    private void executeOnlineActivation() {

        // Not cancelable, so the user cannot interact with the screen until the completion
        // listener dismisses it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle("通信中");
        mProgressDialog.setMessage("端末データ送信中・・・");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // SoCOCAClientに通信処理を依頼する
        SOCOCAClient client = new SOCOCAClient(getApplicationContext());
        // doActivation reports back through this listener; its result decides between unLock and
        // an error dialog.
        client.doActivation(new ActivationTask.OnActivationCompletionListener() {
            @Override
            public void onActivationCompletion(ActivationTask.ActivationResult result) {

                mProgressDialog.dismiss();

                // Success alone is not enough: an empty unlock key is also treated as a failure
                // and shown with the same error dialog.
                if (result.isSuccessful() && !TextUtils.isEmpty(result.getUnLockKey())) {

                    unLock(result.getUnLockKey());

                } else {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(ActivationActivity.this);
                    dialog.setMessage("端末情報を取得できませんでした。");
                    dialog.setPositiveButton("OK", null);
                    dialog.show();
                }

                TextUtils.isEmpty(result.getUnLockKey());
            }
        });
    }

    /**
     * オフラインアクティベーション処理
     *
     * @throws なし
     */
    private void executeOfflineActivation() {

    }

    /**
     * 復号処理
     *
     * @param unLockPass
     *            UnLock文字列
     * @throws なし
     */
    private void unLock(String unLockPass) {

        try {

            // UnLock文字列をＢＡＳＥ６４でデコードする
            byte[] data = Base64.decode(unLockPass.getBytes(), Base64.DEFAULT);
            // UnLock文字列を復号する
            data = ActivationUtils.decrypt(data);
            // ＵｎＬｏｃｋ文字列をパスワードとアプリケーションパスとに分ける
            byte[] pass = new byte[64];
            // If the decrypted data is shorter than 64 bytes this loop throws, and the catch below
            // turns that into the failure toast.
            for (int i = 0; i < pass.length; i++) {
                pass[i] = data[i];
            }
            // Bytes become text with the platform default charset, both here and for appPath.
            String passStr = new String(pass);
            // Example: 100 decrypted bytes give pass as bytes 0 to 63 and appPath as the 36 bytes
            // from index 64 on.
            byte[] appPath = new byte[data.length - 64];
            int j = 64;
            for (int i = 0; i < data.length
                    - 64; i++) {

                appPath[i] = data[j];
                j++;
            }
            String appPathStr = new String(appPath);
            // The remainder must hold the domain and the application path separated by ¶. Fewer
            // than two parts throw and end in the failure branch; any parts after the second are
            // ignored.
            String[] urlStrAy = appPathStr.split("¶");
            String serverDomain = urlStrAy[0];
            String serverAppPath = urlStrAy[1];

            // 端末キーをＢＡＳＥ６４でデコードし、復号する
            String deviceKey = ApplicationData.getInstance(getApplicationContext())
                    .getDeviceKey();
            // The stored device key is also Base64 of encrypted data. It is decoded, decrypted and
            // hashed, and activation succeeds only if that hash string equals the 64-byte password
            // exactly.
            deviceKey = new String(ActivationUtils.decrypt(Base64.decode(
                    deviceKey.getBytes(), Base64.DEFAULT)));
            deviceKey = ActivationUtils.generateAlgorithmSHA256HashValue(deviceKey);

            // 端末キーと同期パスとを比較
            if (TextUtils.equals(deviceKey, passStr)) {
                Toast.makeText(this, "アクティベーションに成功しました", Toast.LENGTH_LONG).show();

                // アプリケーションデータに保存
                ApplicationData applicationData = ApplicationData
                        .getInstance(getApplicationContext());
                applicationData.setActivated(true);
                // The full server URL joins domain and path as-is, with no separator added; the
                // two parts are also stored separately.
                applicationData.setServerUrl(serverDomain + serverAppPath);
                applicationData.setServerDomain(serverDomain);
                applicationData.setServerAppPath(serverAppPath);

                // ログイン画面へ遷移
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                // finish removes this screen, so back from the login screen does not return to
                // activation.
                finish();

            } else {
                // A wrong key also clears the activated flag, so an earlier activation is reset.
                Toast.makeText(this, "解除キーが間違っています", Toast.LENGTH_SHORT).show();
                ApplicationData.getInstance(getApplicationContext())
                        .setActivated(false);
            }
        } catch (Exception e) {
            // Any exception from decoding, decryption, copying or the split lands here and also
            // clears the activated flag.
            Toast.makeText(this, "アクティベーションに失敗しました",
                    Toast.LENGTH_SHORT).show();
            ApplicationData.getInstance(getApplicationContext())
                    .setActivated(false);
        }
    }
}
