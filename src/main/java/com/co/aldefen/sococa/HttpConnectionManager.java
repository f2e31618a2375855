/*
 * Wraps one HTTP request made through WebUtil. A constructor fixes the URL and POST parameters,
 * plus optionally a cookie, a cookie-fetch flag or an upload file. Each execute method picks the
 * matching WebUtil overload from those fields, then logs and rethrows any error unchanged.
 */
package com.co.aldefen.sococa;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.co.aldefen.sococa.web.WebUtil;

import java.util.HashMap;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * 通信に関するビジネスロジックを保持するクラス
 *
 */
public class HttpConnectionManager {

  public static final String TAG = HttpConnectionManager.class.getSimpleName();

  private Context mAppContext;
  private String mConnectUrl;
  private HashMap<String, String> mPostParams;
  private BasicClientCookie mCookie;
  /**
   * Only executeGetXml reads this flag; when set it takes precedence over any cookie and selects
   * the context-taking overload.
   */
  private boolean mIsGetCookie = false;
  /**
   * Defaults to empty, so executeUploadData uses the upload without a file unless the
   * five-argument constructor supplied a path.
   */
  private String mUploadFilePath = "";

  public HttpConnectionManager(Context appContext, String connectUrl, HashMap<String, String> postParams) {
    this.mAppContext = appContext;
    this.mConnectUrl = connectUrl;
    this.mPostParams = postParams;
  }

  public HttpConnectionManager(Context appContext, String connectUrl, HashMap<String, String> postParams,
      BasicClientCookie cookie) {
    this.mAppContext = appContext;
    this.mConnectUrl = connectUrl;
    this.mPostParams = postParams;
    this.mCookie = cookie;
  }

  public HttpConnectionManager(Context appContext, String connectUrl, HashMap<String, String> postParams,
      BasicClientCookie cookie, String uploadFilePath) {
    this.mAppContext = appContext;
    this.mConnectUrl = connectUrl;
    this.mPostParams = postParams;
    this.mCookie = cookie;
    this.mUploadFilePath = uploadFilePath;
  }

  public HttpConnectionManager(Context appContext, String connectUrl, HashMap<String, String> postParams,
      boolean isGetCookie) {
    this.mAppContext = appContext;
    this.mConnectUrl = connectUrl;
    this.mPostParams = postParams;
    this.mIsGetCookie = isGetCookie;
  }

  public String executeGetXml() throws Exception {

    try {
      return mIsGetCookie ? WebUtil.getDataXml(mConnectUrl, mPostParams, this.mAppContext)
          : mCookie == null ? WebUtil.getDataXml(mConnectUrl, mPostParams) : WebUtil.getDataXml(mConnectUrl,
              mPostParams, mCookie);
    } catch (Exception e) {
      // Logs the failure, then rethrows the same exception for the caller to handle.
      Log.e(TAG, e.getMessage(), e);
      throw e;
    }
  }

  public byte[] executeGetBytes() throws Exception {
    try {
      // Only the presence of a cookie picks the overload; the cookie-fetch flag is not consulted
      // for byte downloads.
      return mCookie == null ? WebUtil.http2data(mConnectUrl, mPostParams) : WebUtil.http2data(
          mConnectUrl, mPostParams, mCookie);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
      throw e;
    }
  }

  public String executeUploadData() throws Exception {
    try {
      // mCookie goes to both upload overloads and is null when the constructor used did not set
      // it.
      return TextUtils.isEmpty(mUploadFilePath) ? WebUtil.Update(mConnectUrl, mPostParams, mCookie)
          : WebUtil.Update(mConnectUrl, mPostParams, mUploadFilePath, mCookie);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
      throw e;
    }
  }

}
