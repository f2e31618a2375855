/*
 * Registers this device with the server on a background thread. It builds a device key, then
 * encrypts and Base64-encodes it and stores it in ApplicationData. It posts the key in mode "add"
 * together with hashed device identifiers, then walks the XML reply. A key element supplies the
 * unlock key and the protocol number and marks success, and a result element supplies an error
 * message. The protocol number is saved once parsing stops, and the result reaches the listener on
 * the UI thread.
 */
package com.co.aldefen.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.co.aldefen.sococa.ApplicationData;
import com.co.aldefen.sococa.HttpConnectionManager;
import com.co.aldefen.utils.ActivationUtils;
import com.co.aldefen.utils.Utils;

import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class ActivationTask extends AsyncTask<String, Integer , ActivationTask.ActivationResult>
{
	public static final String			TAG	= ActivationTask.class.getSimpleName();
	private Context 					mAppContext;
	private OnActivationCompletionListener mListener;
	private String						mApiUrl;
	
	//コンストラクタ
	public ActivationTask(Context appContext, String apiUrl, OnActivationCompletionListener listener) {
		this.mAppContext = appContext;
		this.mApiUrl = apiUrl;
		mListener = listener;
	}

	// バックグラウンド処理を書く
	@Override
	protected ActivationResult doInBackground(String... args)
	{
		// The new result has isSuccessful false and errorStatusKind NoError. Only a key element in
		// the reply sets success to true.
		ActivationResult result = new ActivationResult();
		try {
			String deviceKey = ActivationUtils.createDeviceKey(mAppContext);
			if (TextUtils.isEmpty(deviceKey)) {
				result.setSuccessful(false);
				return result;
			}
			
			// getBytes() uses the platform default charset. A null from encrypt ends the task as
			// unsuccessful before anything is stored or sent.
			byte[] encryptedKey = ActivationUtils.encrypt(deviceKey.getBytes());
			if (encryptedKey == null) {
				result.setSuccessful(false);
				return result;
			}
			
			// Base64.DEFAULT wraps lines and appends a newline, so the stored and posted key
			// carries those characters.
			String encodedDeviceKey = Base64.encodeToString(encryptedKey, Base64.DEFAULT);
			// The key is stored before the request is made, so it stays stored even if the request
			// or parsing fails. DeActivationTask reads it back from ApplicationData.
			ApplicationData.getInstance(mAppContext).setDeviceKey(encodedDeviceKey);
			
			String serialNumberHashValue = ApplicationData.getInstance(mAppContext).getSerialNumberHashValue();
			String androidId = ActivationUtils.getAndroidId(mAppContext);
			String hashedAndroidId = ActivationUtils.generateAlgorithmSHA256HashValue(androidId);
			String macAddress = ActivationUtils.getMacAddress(mAppContext);
			String hashedMacAddress = ActivationUtils.generateAlgorithmSHA256HashValue(macAddress);
			String model = Utils.getBuildModel();
			int buildVersion = Utils.getBuildVersion();
			
			HashMap<String, String> postParams = new HashMap<String, String>();
			postParams.put("mode", "add");
			postParams.put("devicekey", encodedDeviceKey);
			postParams.put("serialnumber", serialNumberHashValue);
			// Null hashes and a null model are sent as empty strings. The serial number hash is
			// sent exactly as ApplicationData returns it.
			postParams.put("deviceid", hashedAndroidId == null ? "" : hashedAndroidId);
			postParams.put("macaddress", hashedMacAddress == null ? "" : hashedMacAddress);
			postParams.put("devicename", model == null ? "" : model);
			postParams.put("deviceversion", String.valueOf(buildVersion));
			
			HttpConnectionManager httpConnMgr = new HttpConnectionManager(mAppContext, mApiUrl, postParams);
			String buff = httpConnMgr.executeGetXml();

			// サーバーから取得したXMLを解析するパーサーを作る
			XmlPullParser xmlPullParser = Xml.newPullParser();
			StringReader stringReader = new StringReader(buff);
			xmlPullParser.setInput(stringReader);

			// 最初のタグを読み込む
			int eventType = xmlPullParser.getEventType();
			int protocol = 0;
			
			// ドキュメントが終わらない限り繰り返す
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// イベントの種類によって処理を分ける
				switch (eventType) {
				// タグの始まり
				case XmlPullParser.START_TAG: {
					// 開始タグの名前を読み込む
					String tagName = xmlPullParser.getName();
					// keyタグ→アンロックキーとプロトコル種別を取得する
					if (tagName.equals("key")) {
						String unLockKey = xmlPullParser.getAttributeValue(null, "unlockkey");
						result.setUnLockKey(unLockKey);
						// The protocol attribute goes through str2Int with 0 as its fallback
						// argument. If no key element appears, protocol stays 0.
						protocol = Utils.str2Int(xmlPullParser.getAttributeValue(null, "protocol"), 0);
						// Success rests only on a key element being present. The unlock key itself
						// may still be null if that element has no unlockkey attribute.
						result.setSuccessful(true);
					}
					// resultタグ→エラーメッセージを結果に設定する
					if (tagName.equals("result")) {
						String message = xmlPullParser.getAttributeValue(null, "msg");
						result.setErrorMessage(message);
					}
				}
					break;

				default:
					break;
				}

				// 次のタグを読み込む
				try {
					// A parse error while advancing is logged and stops the loop. Values already
					// read are kept, and the protocol is still saved below.
					eventType = xmlPullParser.next();
				} catch (Exception e1) {
					Log.e(TAG, e1.getMessage(), e1);
					break;
				}
			}
			// This runs whenever the loop ends, even after a parse error. If the request or
			// setInput throws first, the stored protocol type is left unchanged.
			ApplicationData.getInstance(mAppContext).setServerProtocolType(protocol);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// Failures here only log and clear success. errorStatusKind stays NoError because
			// setErrorStatusKindFromExcep is not called.
			result.setSuccessful(false);
		}
		
		return result;
	}

	// 非同期処理終了後、UIスレッドで実行
	@Override
	protected void onPostExecute(ActivationTask.ActivationResult result)
	{
		super.onPostExecute(result);
		// A null listener simply discards the result.
		if (mListener != null) {
			mListener.onActivationCompletion(result);
		}
	}
	
	public interface OnActivationCompletionListener {
		public void onActivationCompletion(ActivationTask.ActivationResult result);
	}
	
	/**
	 * Extends the shared result with the unlock key, which stays null unless a key element
	 * supplied one.
	 */
	public static class ActivationResult extends AsyncTaskResult {
		private String unLockKey;

		public String getUnLockKey() {
			return unLockKey;
		}

		public void setUnLockKey(String unLockKey) {
			this.unLockKey = unLockKey;
		}
	}
}
