/*
 * Sends one item to the edit endpoint, using the item's own mode or "file_update" plus a JSON
 * "fileinfo" part when a file key is given. For "add" items that have a non-zero order number and
 * an existing file, the file is posted together with the form. checkResult reads the id attribute
 * of the item element. SendData counts "-1" and any id of 0 or more as success, and stores a
 * non-negative id in receivedItemId, which getReceivedItemId reads back. SendFileData turns each
 * added or changed file entry into its own "add" ItemModel and calls SendData for it with the same
 * fileKey. Send failures are thrown on to the caller.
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
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * データ送信時クライアント
 */
public class SendItemDataClient extends SendClientBase {

	private final String IS_REPOST = "isRepost";
	/**
	 * Shared by all SendData calls on this instance, including those made by SendFileData. It
	 * holds the last non-negative id received and stays 0 until one arrives.
	 */
	private int receivedItemId = 0;

	/**
	 * 送信時
	 * @param context
	 * @throws Exception
	 */
	public boolean SendData(Context context, ItemModel item, String fileKey) throws Exception {
		boolean ret = false;

		final String postUrl = Utils.getUriEdit(context);
		final HashMap<String, String> params = new HashMap<String, String>();

		// ファイルキーがある場合はfile_update指定、それ以外の場合は通常通りmodeセット
		if (fileKey == null) {
			// getMode must not be null, because it is also compared with equals below.
			params.put("mode", URLEncoder.encode(item.getMode()));
		}
		else {
			params.put("mode", "file_update");
		}

		// Only "add" sends the sendid, the timestamps and the creator fields. "revision_add" sends
		// only two timestamps, and other modes send none of them.
		if (item.getMode().equals("add")) {
			params.put("sendid", item.getSendid());
			params.put("datetime", item.getDatetime());
			params.put("setdatetime", item.getSetdatetime());
			params.put("updatetime", item.getUpdatetime());
			params.put("createloginid", Utils.createUserFromPreferenceData(context).getLoginid());
			params.put("createuserid", Utils.createUserFromPreferenceData(context).getId());

			// ordernoがあるのにitemidが0の場合は送信せずに成功扱いとする
			if (item.getOrderno() != 0 && item.getItemid() != -1 && item.getItemid() == 0) {
				// For example, orderno 3 with itemid 0 returns true with no request, and
				// receivedItemId is left unchanged.
				return true;
			}
		}
		else if (item.getMode().equals("revision_add")) {
			params.put("datetime", item.getDatetime());
			params.put("setdatetime", item.getSetdatetime());
		}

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

		// ファイルキーがある場合はファイル情報を付加
		if (fileKey != null) {
			params.put("fileinfo", sendFileUpdateDataJsonParam(context, item, fileKey));
		}

		String msg = "";
		try {
			if (item.getMode().equals("add")) {
				// The file goes with the post only if it exists and the order number is non-zero;
				// otherwise only the form fields are posted.
				if (Utils.existsFile(item.getFilename()) && item.getOrderno() != 0) {

					// ファイル名を指定してアップロード
					final HttpConnectionManager httpConnMgr = new HttpConnectionManager(context, postUrl, params, Utils.createCookieFromPreferenceData(context), item.getFilename());

					msg = httpConnMgr.executeUploadData();
				}
				else {
					final HttpConnectionManager httpConnMgr = new HttpConnectionManager(context, postUrl, params, Utils.createCookieFromPreferenceData(context));

					msg = httpConnMgr.executeUploadData();
				}
			}
			else {
				final HttpConnectionManager httpConnMgr = new HttpConnectionManager(context, postUrl, params, Utils.createCookieFromPreferenceData(context));

				msg = httpConnMgr.executeUploadData();
			}

			// For example, a reply with <item id="57"> makes ret true and sets receivedItemId to
			// 57. A reply with id "-1" is also true but leaves receivedItemId as it was.
			final String checkResult = checkResult(context, msg);
			if (checkResult == null) {
				ret = false;
			}
			else if (TextUtils.equals(checkResult, "-1")) {
				ret = true;
			}
			else if (TextUtils.equals(checkResult, IS_REPOST)) {
				// After a re-login this post is not repeated here; the caller only sees false.
				ret = false;
			}
			else if (Utils.str2Int(checkResult, -1) >= 0) {
				ret = true;
				receivedItemId = Utils.str2Int(checkResult);
			}
		} catch (Exception e) {
			msg = e.getMessage();
			// Rethrown, so the log line below runs only when no exception occurs.
			throw e;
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
		// Null until an item element is read; a parse failure is logged, and whatever was read so
		// far is returned.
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
					if (name.equals("item")) {
						result =  parser.getAttributeValue(null, "id");
						if (result != null && result.equals("-1")) {
							result = "-1";
						}
					}

					// Authでエラーが発生したらリロード

					if (parser.getName().equals("error")) {

						// A missing msg attribute makes the equals call below throw; the outer
						// catch ends the scan.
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
							httpConnMgr.executeGetXml();

							// Replaces an id read earlier, but a later item element would
							// overwrite it.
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
	 * 写真追加
	 * @param context
	 * @param item
	 * @return
	 * @throws Exception
	 */
	public boolean SendFileData(Context context, ItemModel item, String fileKey) throws Exception {
		// Set to false if any file fails. The loop still tries the remaining files, but an
		// exception from SendData ends it and propagates.
		boolean result = true;

		// アイテムの写真ファイルが存在している分だけ、繰り返す
		for (SerializableFileInfo serializableFileInfo : item.fileInfoList) {
			// 追加されたものか、更新された写真のみ振り分け
			if (serializableFileInfo.addFlg || serializableFileInfo.updateFlg) {
				// Each file is sent as its own ItemModel built from the file's values. Because its
				// mode is "add", an entry with a non-zero orderNo and itemid 0 returns true from
				// SendData without a request.
				ItemModel itemModel = new ItemModel();
				itemModel.setId(serializableFileInfo.id);
				itemModel.setSid(serializableFileInfo.sid);
				itemModel.setItemid(serializableFileInfo.itemid);
				itemModel.setOrderno(serializableFileInfo.orderNo);
				itemModel.setFilename(serializableFileInfo.fileName);
				itemModel.setFileSize(String.valueOf(serializableFileInfo.fileSize));
				itemModel.setFileType(serializableFileInfo.fileType);
				itemModel.setDatetime(serializableFileInfo.dateTime);
				itemModel.setSetdatetime(serializableFileInfo.setDateTime);
				itemModel.setUpdatetime(serializableFileInfo.upDateTime);
				itemModel.setTitle(serializableFileInfo.title);
				itemModel.setMode("add");

				// Each call may overwrite receivedItemId, so after the loop it holds the id from
				// the last successful reply.
				if (!SendData(context, itemModel, fileKey)) {
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * 写真追加JSON部分パラメータ作成
	 * @param context
	 * @param item
	 * @return
	 */
	public String sendFileUpdateDataJsonParam(Context context, ItemModel item, String fileKey) {
		// Same JSON shape as the file-commit request: item id, stored user id and the file key.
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

	/**
	 * Returns 0 until some SendData call on this instance has received a non-negative id.
	 */
	public int getReceivedItemId() {
		return receivedItemId;
	}
}
