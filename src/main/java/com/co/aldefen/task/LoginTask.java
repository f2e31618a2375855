/*
 * Runs login in two background phases: a version check, then authentication. The version check
 * posts the app version with versioncheck=1 and reads an appinfo path. If a path comes back, the
 * new APK is downloaded and authentication is skipped. Otherwise executeAuthentication posts the
 * account, password and device details and parses the user from the reply. When no reply can be
 * read, it falls back to the credentials saved in preferences. All outcomes are collected in a
 * LoginResult and handed to the listener in onPostExecute.
 */
package com.co.aldefen.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.co.aldefen.models.UserModel;
import com.co.aldefen.sococa.HttpConnectionManager;
import com.co.aldefen.sococa.web.WebUtil;
import com.co.aldefen.utils.StorageUtils;
import com.co.aldefen.utils.Utils;

import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * ログイン処理タスク
 */
public class LoginTask extends AsyncTask<String, Integer, LoginTask.LoginResult> {

    public static final String TAG = LoginTask.class.getSimpleName();

    private Context mAppContext;
    private String mApiUrl;

    private String mAccountName;
    private String mPassword;

    private OnLoginFinishedListener mListener;

    public LoginTask(Context appContext, String apiUri, String accountName, String password, OnLoginFinishedListener listener) {
        mAppContext = appContext;
        mApiUrl = apiUri;
        mAccountName = accountName;
        mPassword = password;
        mListener = listener;
    }

    @Override
    protected LoginResult doInBackground(String... params) {
        LoginResult loginResult = new LoginResult();
        String newAppUrl;
        try {
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("version", String.valueOf(Utils.getAppVersion(mAppContext)));
            postParams.put("versioncheck", "1");

            Log.d(TAG, "ログイン通信開始 URL:" + mApiUrl);
            HttpConnectionManager httpConnManager = new HttpConnectionManager(mAppContext, mApiUrl, postParams);
            String downloadXml = httpConnManager.executeGetXml();
            Log.d(TAG, "getVersionXml_ret:" + downloadXml);

            // The network counts as connected only when the version request returns without
            // throwing; extractAppUrl catches its own parse errors.
            newAppUrl = extractAppUrl(downloadXml);
            loginResult.setNetworkConnected(true);
        }
        catch (Exception e) {
            // An empty URL sends phase two to authentication, which, with the network flag false,
            // skips the server and goes straight to the local check.
            newAppUrl = "";
            Log.e(TAG, e.getMessage(), e);
            loginResult.setNetworkConnected(false);
        }

        try {
            // When a new app URL exists, the APK is downloaded and no login is attempted, so
            // isLoginSeccesful stays false.
            if (!TextUtils.isEmpty(newAppUrl)) {
                WebUtil.http2filedata(newAppUrl, StorageUtils.DOWNLOAD_APK_FILEPATH);
                loginResult.setNewAppVersion(true);
            }
            else {
                loginResult.setNewAppVersion(false);
                executeAuthentication(loginResult);
            }
        }
        catch (Exception e) {
            // A failed download, or any exception escaping executeAuthentication, lands here.
            Log.e(TAG, e.getMessage(), e);
            loginResult.setSuccessful(false);
        }

        return loginResult;
    }

    private void executeAuthentication(LoginResult loginResult) {
        // Stays empty unless the server request succeeds. An empty reply makes extractUser return
        // a user whose isAnalyticsXML is false, which selects the local check below.
        String downloadXml = "";

        if (loginResult.isNetworkConnected()) {
            try {
                HashMap<String, String> loginPostParams = new HashMap<>();
                loginPostParams.put("useraccount", mAccountName);
                loginPostParams.put("password", mPassword);
                loginPostParams.put("appversion", String.valueOf(Utils.getAppVersion(mAppContext)));
                loginPostParams.put("osversion", String.valueOf(Utils.getBuildVersion()));
                loginPostParams.put("modelname", Utils.getBuildModel());

                HttpConnectionManager httpConnMgr = new HttpConnectionManager(mAppContext, mApiUrl, loginPostParams, true);

                // 取得データをXMLに変換して返す
                downloadXml = httpConnMgr.executeGetXml();
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                // The error kind is kept, but login still goes on to the local fallback with the
                // empty reply.
                loginResult.setErrorStatusKindFromExcep(e);
            }
        }

        UserModel loggedInUser = extractUser(downloadXml, mAccountName, mPassword);

        // True whenever the reply was parsed to the end, even without an item element; such a
        // reply has no account or password, so login fails here without trying the saved
        // credentials.
        if (loggedInUser.isAnalyticsXML()) {

            if (!TextUtils.isEmpty(loggedInUser.getAccount()) && !TextUtils.isEmpty(loggedInUser.getPassword())) {
                // NOTE: UserModelがAnalyticsXMLは正常に読み込まれて、初めてaccount、passwordが取得できる
                loginResult.setLoginSeccesful(true);
                loginResult.setLoggedInUser(loggedInUser);
            }
            else {
                loginResult.setLoginSeccesful(false);
            }
        }
        else {
            // ネットワーク未接続時のログイン判定
            UserModel localUser = Utils.createUserFromPreferenceData(mAppContext);
            // TextUtils.equals is null-safe. For example, if the server cannot be reached and both
            // the entered account and password match those saved in preferences, login succeeds
            // with the saved user.
            if (TextUtils.equals(mAccountName, localUser.getAccount()) && TextUtils.equals(mPassword, localUser.getPassword())) {
                loginResult.setLoginSeccesful(true);
                loginResult.setLoggedInUser(localUser);
            }
            else {
                loginResult.setLoginSeccesful(false);
                // サーバの応答が無く、端末に保存したアカウントとも一致しない：接続エラーとして伝える
                loginResult.setErrorStatusKind(AsyncTaskResult.ErrorStatusKind.NetworkNotAvailable);
            }
        }
    }

    // XML から new app のurlを取得
    private String extractAppUrl(String xml) {
        // Returns the path of the last appinfo element, or null if there is none or the parse
        // fails first; the caller treats null like an empty string and goes on to authentication.
        String url = null;

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("appinfo")) {
                            url = parser.getAttributeValue(null, "path");
                        }
                        break;
                }

                // 次のイベント
                eventType = parser.next();
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return url;
    }

    // XML からユーザ情報を取得
    private UserModel extractUser(String xml, String account, String password) {
        // Starts as an empty user; on empty input or a parse error isAnalyticsXML stays false,
        // which sends executeAuthentication to the local check.
        UserModel user = new UserModel();

        try {
            if (!TextUtils.isEmpty(xml)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(xml));
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (parser.getName().equals("item")) {
                                // Account and password are the values the user entered, not values
                                // from the reply, and they are set only when an item element
                                // appears.
                                user.setAccount(account);
                                user.setPassword(password);
                                user.setId(parser.getAttributeValue(null, "userid"));
                                user.setLoginid(parser.getAttributeValue(null, "loginid"));
                                user.setAdmin(parser.getAttributeValue(null, "admin"));

                                String userName = parser.getAttributeValue(null, "username");
                                // A missing username becomes an empty string.
                                user.setUserName(userName == null ? "" : userName);

                                user.setMode(parser.getAttributeValue(null, "mode"));
                            }
                            break;
                    }

                    // 次のイベント
                    eventType = parser.next();
                }

                // Reached only when the parse ends without an exception.
                user.setAnalyticsXML(true);
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return user;
    }

    @Override
    protected void onPostExecute(LoginResult result) {
        super.onPostExecute(result);
        if (mListener != null) {
            mListener.onLoginFinished(result);
        }
    }


    /**
     * LoginTaskの実行結果を格納するクラス
     */
    public static class LoginResult extends AsyncTaskResult {

        /**
         * Set by the version check and read by executeAuthentication to decide whether to contact
         * the server.
         */
        private boolean isNetworkConnected;
        /**
         * True when a new APK was downloaded instead of logging in.
         */
        private boolean isNewAppVersion;
        private boolean isLoginSeccesful;

        /**
         * The user parsed from the server reply or, on the local fallback, the user from
         * preferences; null when login fails.
         */
        private UserModel loggedInUser;

        public UserModel getLoggedInUser() {
            return loggedInUser;
        }

        public void setLoggedInUser(UserModel loggedInUser) {
            this.loggedInUser = loggedInUser;
        }

        public boolean isLoginSeccesful() {
            return isLoginSeccesful;
        }

        public void setLoginSeccesful(boolean isLoginSeccesful) {
            this.isLoginSeccesful = isLoginSeccesful;
        }

        public boolean isNewAppVersion() {
            return isNewAppVersion;
        }

        public void setNewAppVersion(boolean isNewAppVersion) {
            this.isNewAppVersion = isNewAppVersion;
        }

        public boolean isNetworkConnected() {
            return isNetworkConnected;
        }

        public void setNetworkConnected(boolean isNetworkConnected) {
            this.isNetworkConnected = isNetworkConnected;
        }
    }


    /**
     * ログイン処理完了を通知するlistener
     */
    public interface OnLoginFinishedListener {
        public void onLoginFinished(LoginResult result);
    }
}
