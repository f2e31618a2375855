/*
 * Posts a "fileinfo_update" request for one item and returns the file key that the server hands
 * back. SendData puts the item's fields and a JSON "fileinfo" part into a form map, posts it with
 * the stored cookie and passes the XML reply to checkResult. The JSON lists each entry of
 * item.fileInfoList as an "add" with fileid -1 or as an "update" with its own id. checkResult
 * returns the filekey attribute of the item element. SendData returns that key only when
 * Utils.str2Int reads it as 0 or more, and null otherwise. On a "session" error checkResult posts
 * a fresh login to the auth URL.
 */
package com.co.aldefen.sococa.web;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.co.aldefen.models.ItemModel;
import com.co.aldefen.models.SerializableFileInfo;
import com.co.aldefen.models.UserModel;
import com.co.aldefen.sococa.HttpConnectionManager;
import com.co.aldefen.utils.Utils;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * データ送信時クライアント（ファイル情報更新）
 */
public class SendFileInfoDataClient extends SendClientBase {

	/**
	 * SendData compares the reply against this marker. Here checkResult returns the raw filekey
	 * attribute.
	 */
	private final String IS_REPOST = "isRepost";

	/**
	 * 送信時
	 * @param context
	 * @throws UnsupportedEncodingException
	 */
	public String SendData(Context context, ItemModel item) throws UnsupportedEncodingException {
		// ret feeds only the log line; the method's result is fileKey.
		boolean ret = false;
		// Stays null for every failure path, including a parse failure, an exception or a "-1"
		// reply.
		String fileKey = null;

		final String postUrl = Utils.getUriEdit(context);
		final HashMap<String, String> params = new HashMap<String, String>();

		params.put("mode", "fileinfo_update");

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
		params.put("afteruri", "");
		params.put("fileinfo", sendFileInfoDataJsonParam(context, item));

		String msg = "";
		try {
			final HttpConnectionManager httpConnMgr = new HttpConnectionManager(context, postUrl, params, Utils.createCookieFromPreferenceData(context));

			msg = httpConnMgr.executeUploadData();

			final String checkResult = checkResult(context, msg);
			if (checkResult == null) {
				ret = false;
			}
			else if (TextUtils.equals(checkResult, "-1")) {
				// A "-1" key counts as success for the log, but fileKey stays null.
				ret = true;
			}
			else if (TextUtils.equals(checkResult, IS_REPOST)) {
				ret = false;
			}
			else if (Utils.str2Int(checkResult, -1) >= 0) {
				ret = true;
				// For example filekey="42" passes str2Int as 42 and "42" is returned; filekey="-1"
				// is caught by the branch above and null is returned.
				fileKey = checkResult;
			}
		} catch (Exception e) {
			// Exceptions are not passed on; the caller sees null.
			msg = e.getMessage();
			ret = false;
		}

		Log.d("MY_RET", ret + ":" + msg + ":" + postUrl + "?" + params);

		return fileKey;
	}

	/**
	 * 送信結果チェック
	 * @param xmlText
	 * @return
	 */
	private String checkResult(Context context, String xmlText) {
		String result = null;
		// This value is what checkResult returns; if several item elements appear, the last one
		// wins, and it is null when the attribute is missing.
		String fileKey = null;
		try {
			String name = null;
			String errorMsg = null;
			final XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xmlText));
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
				switch (eventType) {
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if (name.equals("item")) {
						result =  parser.getAttributeValue(null, "id");
						fileKey = parser.getAttributeValue(null, "filekey");
						if(result != null && result.equals("-1")){
							result = "-1";
						}
					}

					// Authでエラーが発生したらリロード

					if (parser.getName().equals("error")) {

						// A missing msg attribute makes the equals call below throw; the outer
						// catch ends the scan and returns the key read so far.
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
							// No marker is set after the login; the method still returns whatever
							// filekey was read, and the login reply is not examined.
							httpConnMgr.executeGetXml();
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
		return fileKey;
	}

	/**
	 * ファイル情報更新JSON部分パラメータ作成
	 * @param context
	 * @param item
	 * @return
	 */
	public String sendFileInfoDataJsonParam(Context context, ItemModel item) {

		// One JSON entry per fileInfoList element, in list order. The for-each needs fileInfoList
		// to be non-null.
		JSONArray jsonArray = new JSONArray();

		for (SerializableFileInfo serializableFileInfo : item.fileInfoList) {

			JSONObject jsonFileItem = new JSONObject();
			try {
				jsonFileItem.put("title", serializableFileInfo.title);
				// 新規ファイルはfileidを-1としてaddモード、既存ファイルはupdateモードにする
				if (serializableFileInfo.addFlg) {
					jsonFileItem.put("fileid", -1);
					jsonFileItem.put("mode", "add");
				}
				else {
					// Existing files are sent with their own id.
					jsonFileItem.put("fileid", serializableFileInfo.id);
					jsonFileItem.put("mode", "update");
				}
				jsonFileItem.put("orderno", serializableFileInfo.orderNo);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The entry is appended even when a put failed, so it may lack some keys.
			jsonArray.put(jsonFileItem);
		}

		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("itemid", item.getItemid());
			jsonObj.put("userid", Utils.createUserFromPreferenceData(context).getId());
			// The timestamp is taken from the device clock at the time the JSON is built.
			jsonObj.put("datetime", Utils.getDateTime("yyyy-MM-dd HH:mm:ss"));
			if (item.fileInfoList.size() > 0) {
				// For example, with two files the JSON carries "filelist":[{...},{...}]; with none
				// it carries "filelist":0 rather than an empty array.
				jsonObj.put("filelist", jsonArray);
			}
			else {
				jsonObj.put("filelist", 0);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		final String jsonStr = jsonObj.toString();

		// Logs the whole JSON string under the tag "TEST".
		Log.d("TEST", "fileinfo" + "のJSON：" + jsonStr);

		return jsonStr;
	}
}
