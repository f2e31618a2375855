/*
 * Unregisters this device. It takes the serial number hash and device key stored in
 * ApplicationData, and rebuilds an encrypted key when none is stored. It posts both in mode
 * "delete" along with the same hashed identifiers that activation sends. The task succeeds only
 * when the reply's result element carries msg "success". The outcome reaches
 * OnApiCompletionListener on the UI thread.
 */
package com.co.aldefen.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.co.aldefen.sococa.ApplicationData;
import com.co.aldefen.sococa.HttpConnectionManager;
import com.co.aldefen.utils.ActivationUtils;
import com.co.aldefen.utils.Utils;

import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class DeActivationTask extends AsyncTask<String, Integer, AsyncTaskResult>
{
	public static final String TAG = DeActivationTask.class.getSimpleName();
	private Context mAppContext;
	private OnApiCompletionListener mOnApiCompletionListener;
	private String mApiUrl;

	// コンストラクタ
	public DeActivationTask(Context appContext, String apiUrl,
			OnApiCompletionListener listener)
	{
		this.mAppContext = appContext;
		this.mApiUrl = apiUrl;
		mOnApiCompletionListener = listener;
	}

	// バックグラウンド処理を書く
	@Override
	protected AsyncTaskResult doInBackground(String... args)
	{
		// Starts as unsuccessful. A reply with no result element leaves it false.
		AsyncTaskResult result = new AsyncTaskResult();
		try {
			ApplicationData applicationData = ApplicationData.getInstance(mAppContext);
			
			String serialNumberHashValue = applicationData.getSerialNumberHashValue();
			String deviceKey = applicationData.getDeviceKey();
			
			if (TextUtils.isEmpty(deviceKey)) {
				// Rebuilds a key from the device and converts it with
				// string2EncryptedBase64String. The rebuilt key is only sent and is not saved back
				// to ApplicationData.
				deviceKey = ActivationUtils.createDeviceKey(mAppContext);
				deviceKey = ActivationUtils.string2EncryptedBase64String(deviceKey);
			}
			// check validation failure
			if (TextUtils.isEmpty(deviceKey)) {
				result.setErrorMessage("端末キーの生成に失敗しました");
				result.setSuccessful(false);
				return result;
			}
			// Without a serial number hash nothing is sent, and the task returns with this second
			// message.
			if (TextUtils.isEmpty(serialNumberHashValue)) {
				result.setErrorMessage("ディアクティベーションに失敗しました");
				result.setSuccessful(false);
				return result;
			}
			
			String androidId = ActivationUtils.getAndroidId(mAppContext);
			String hashedAndroidId = ActivationUtils.generateAlgorithmSHA256HashValue(androidId);
			String macAddress = ActivationUtils.getMacAddress(mAppContext);
			String hashedMacAddress = ActivationUtils.generateAlgorithmSHA256HashValue(macAddress);
			String model = Utils.getBuildModel();
			int buildVersion = Utils.getBuildVersion();

			HashMap<String, String> postParams = new HashMap<String, String>();
			postParams.put("mode", "delete");
			postParams.put("devicekey", deviceKey);
			postParams.put("serialnumber", serialNumberHashValue);
			postParams.put("deviceid", hashedAndroidId == null ? "" : hashedAndroidId);
			postParams.put("macaddress", hashedMacAddress == null ? "" : hashedMacAddress);
			postParams.put("devicename", model == null ? "" : model);
			postParams.put("deviceversion", String.valueOf(buildVersion));

			HttpConnectionManager httpConnMgr = new HttpConnectionManager(
					mAppContext, mApiUrl, postParams);
			String buff = httpConnMgr.executeGetXml();

			// サーバーから取得したXMLを解析するパーサーを作る
			XmlPullParser xmlPullParser = Xml.newPullParser();
			StringReader stringReader = new StringReader(buff);
			xmlPullParser.setInput(stringReader);

			// 最初のタグを読み込む
			int eventType = xmlPullParser.getEventType();

			// ドキュメントが終わらない限り繰り返す
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				// イベントの種類によって処理を分ける
				switch (eventType)
				{
				// タグの始まり
				case XmlPullParser.START_TAG:
				{
					// 開始タグの名前を読み込む
					String tagName = xmlPullParser.getName();
					// resultタグ→実行結果を判定する
					if (tagName.equals("result"))
					{
						String message = xmlPullParser.getAttributeValue(null, "msg");
						// The match is exact and case-sensitive, and TextUtils.equals treats a
						// null msg as a mismatch. If several result elements appear, the last one
						// decides.
						if (TextUtils.equals(message, "success")) {	// この文字列はサーバー側に乗ってくるので決め打ち。要注意
							result.setSuccessful(true);
						} else {
							result.setSuccessful(false);
						}
					}
				}
					break;

				default:
					break;
				}

				// 次のタグを読み込む
				try
				{
					eventType = xmlPullParser.next();
				} catch (Exception e1)
				{
					Log.e(TAG, e1.getMessage(), e1);
					// A parse error stops reading but keeps the outcome of any result element
					// already seen.
					break;
				}
			}
		} catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
			// Request or setup failures only log. No error message is set here, unlike the
			// validation paths above.
			result.setSuccessful(false);
		}

		return result;
	}

	// 非同期処理終了後、UIスレッドで実行
	@Override
	protected void onPostExecute(AsyncTaskResult result)
	{
		super.onPostExecute(result);
		if (mOnApiCompletionListener != null)
		{
			mOnApiCompletionListener.onApiCompletion(result);
		}
	}
}
