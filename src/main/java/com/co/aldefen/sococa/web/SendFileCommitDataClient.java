/*
 * Posts a "file_commit" request for one item to the edit endpoint and reports whether the server
 * accepted it. SendData puts the item's fields, the stored user's ids and a JSON "fileinfo" part
 * (item id, user id, file key) into a form map, posts it with
 * HttpConnectionManager.executeUploadData and hands the XML reply to checkResult. checkResult
 * reads the code attribute of the result element. On a "session" error it posts a fresh login to
 * the auth URL and returns the IS_REPOST marker, so SendData answers false.
 * sendFileCommitDataJsonParam is public and builds only the JSON part.
 */
package com.co.aldefen.sococa.web;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.co.aldefen.models.ItemModel;
import com.co.aldefen.models.UserModel;
import com.co.aldefen.sococa.HttpConnectionManager;
import com.co.aldefen.utils.Utils;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * データ送信時クライアント（ファイルコミット用）
 */
public class SendFileCommitDataClient extends SendClientBase {

	/**
	 * Non-numeric marker from checkResult after a re-login; SendData tests for it before the
	 * numeric check.
	 */
	private final String IS_REPOST = "isRepost";

	/**
	 * 送信時
	 * @param context
	 * @throws UnsupportedEncodingException
	 */
	public boolean SendData(Context context, ItemModel item, String fileKey) throws UnsupportedEncodingException {
		// Stays false for any reply that no branch below accepts, such as code "-1", which
		// Utils.str2Int turns into a value below 0.
		boolean ret = false;

		final String postUrl = Utils.getUriEdit(context);
		final HashMap<String, String> params = new HashMap<String, String>();

		params.put("mode", "file_commit");

		params.put("sendid", item.getSendid());
		params.put("datetime", item.getDatetime());
		params.put("setdatetime", item.getSetdatetime());
		params.put("updatetime", item.getUpdatetime());
		params.put("createloginid", Utils.createUserFromPreferenceData(context).getLoginid());
		params.put("createuserid", Utils.createUserFromPreferenceData(context).getId());
		params.put("id", String.valueOf(item.getSid()));
		params.put("title", item.getTitle());
		params.put("comment", item.getComment());
		params.put("keyword", item.getKeyword());
		params.put("address", item.getAddress());
		params.put("lat", String.valueOf(item.getLatitude()));
		params.put("lon", String.valueOf(item.getLongitude()));
		params.put("alt", String.valueOf(item.getAltitude()));
		params.put("ortx", String.valueOf(item.getOrtx()));
		params.put("orty", String.valueOf(item.getOrty()));
		params.put("ortz", String.valueOf(item.getOrtz()));
		params.put("itemkind", String.valueOf(item.getItemKind()));
		params.put("orderno", String.valueOf(item.getOrderno()));
		params.put("itemid", String.valueOf(item.getItemid()));
		params.put("entyloginid", Utils.createUserFromPreferenceData(context).getLoginid());
		// afteruri is always sent empty.
		params.put("afteruri", "");
		// The JSON part is built from the same item and the fileKey given by the caller.
		params.put("fileinfo", sendFileCommitDataJsonParam(context, item, fileKey));

		String msg = "";
		try {
			// The cookie saved in preferences goes with the post, so the server can tie it to the
			// logged-in session.
			final HttpConnectionManager httpConnMgr = new HttpConnectionManager(context, postUrl, params, Utils.createCookieFromPreferenceData(context));

			msg = httpConnMgr.executeUploadData();

			// checkResult gives null when no result element was read or parsing failed, the code
			// attribute of the last result element, or IS_REPOST after a re-login.
			final String checkResult = checkResult(context, msg);
			if (checkResult == null) {
				ret = false;
			}
			else if (TextUtils.equals(checkResult, "0")) {
				// "0" is success; any other code that str2Int reads as 0 or more is also success
				// further down.
				ret = true;
			}
			else if (TextUtils.equals(checkResult, IS_REPOST)) {
				// After a re-login this post is not repeated here; the caller only sees false.
				ret = false;
			}
			else if (Utils.str2Int(checkResult, -1) >= 0) {
				ret = true;
			}
		} catch (Exception e) {
			// Exceptions are not passed on; the message is used only in the log line below.
			msg = e.getMessage();
			ret = false;
		}

		Log.d("MY_RET", ret + ":" + msg + ":" + postUrl + "?" + params);

		return ret;
	}

	/**
	 * 送信結果チェック
	 * @param xmlText
	 * @return
	 */
	private String checkResult(Context context, String xmlText) {
		// Null until a result element is seen; on a parse failure the catch logs it and returns
		// whatever was read before the failure.
		String result = null;
		try {
			String name = null;
			String errorMsg = null;
			final XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xmlText));
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
				switch (eventType) {
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if (name.equals("result")) {
						result = parser.getAttributeValue(null, "code");
						if(result != null && result.equals("-1")){
							result = "-1";
						}
					}

					// Authでエラーが発生したらリロード

					if (parser.getName().equals("error")) {

						// If the error element has no msg attribute, errorMsg is null and the
						// equals call below throws; the outer catch then ends the scan.
						errorMsg = parser.getAttributeValue(null, "msg");

						if (errorMsg.equals("session")) {

							UserModel user = Utils.createUserFromPreferenceData(context);

							HashMap<String, String> loginPostParams = new HashMap<String, String>();
							loginPostParams.put("useraccount", user.getAccount());
							loginPostParams.put("password", user.getPassword());
							loginPostParams.put("appversion", String.valueOf(Utils.getAppVersion(context)));
							loginPostParams.put("osversion", String.valueOf(Utils.getBuildVersion()));
							loginPostParams.put("modelname", Utils.getBuildModel());
							// ログイン
							HttpConnectionManager httpConnMgr = new HttpConnectionManager(context, Utils.getUriAuth(context), loginPostParams, true);
							// The login reply is not examined here.
							httpConnMgr.executeGetXml();

							// Replaces any code read earlier, but a result element later in the
							// reply would overwrite it again.
							result = IS_REPOST;
						}
					}

					break;
				case XmlPullParser.END_TAG:
					break;
				}
		}
		catch (Exception e) {
			Log.e("MY_RET", e.getMessage(), e);
		}
		return result;
	}

	/**
	 * 写真登録JSON部分パラメータ作成
	 * @param context
	 * @param item
	 * @return
	 */
	public String sendFileCommitDataJsonParam(Context context, ItemModel item, String fileKey) {
		// A JSONException is only printed, and the object as built so far is still returned.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("itemid", item.getItemid());
			jsonObj.put("userid", Utils.createUserFromPreferenceData(context).getId());
			jsonObj.put("filekey", fileKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}
}
