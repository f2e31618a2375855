/*
 * Fetches the revision history of one item, posting its id with rev_flg "1" and a cookie built
 * from stored preferences. Each item element in the XML reply becomes a SerializableItem tagged
 * with mode "history", and it is appended when its closing tag is read, so the list keeps the
 * reply's order. An error element with msg "session" flags expired authentication. The list is
 * stored and success is set only after a full parse, and the listener receives the result on the
 * UI thread.
 */
package com.co.aldefen.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.co.aldefen.models.SerializableItem;
import com.co.aldefen.sococa.HttpConnectionManager;
import com.co.aldefen.utils.Utils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class LoadHistoryItemListTask
		extends
		AsyncTask<String, Integer, LoadHistoryItemListTask.LoadHistoryItemListResult>
{
	public static final String TAG = LoadHistoryItemListTask.class
			.getSimpleName();
	private Context mAppContext;
	private OnLoadHistoryItemListCompletionListener mListener;
	private String mApiUrl;
	private String mItemId;

	// コンストラクタ
	public LoadHistoryItemListTask(Context appContext, String apiUrl,
			String itemId, OnLoadHistoryItemListCompletionListener listener)
	{
		this.mAppContext = appContext;
		this.mApiUrl = apiUrl;
		this.mItemId = itemId;
		mListener = listener;
	}

	// バックグラウンド処理を書く
	@Override
	protected LoadHistoryItemListResult doInBackground(String... args)
	{
		LoadHistoryItemListResult result = new LoadHistoryItemListResult();
		result.setSuccessful(false);
		try
		{
			// サーバーから履歴一覧を読み込む
			ArrayList<SerializableItem> historyItems = new ArrayList<SerializableItem>();
			// Holds the entry being built between an item's start and end tags. It is cleared
			// after each append so the next start tag begins a fresh object.
			SerializableItem item = null;
			
			HashMap<String, String> postParams = new HashMap<String, String>();
			postParams.put("id", mItemId);
			postParams.put("rev_flg", "1");

			HttpConnectionManager httpConnMgr = new HttpConnectionManager(
					mAppContext, mApiUrl, postParams, Utils.createCookieFromPreferenceData(mAppContext));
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
					// 開始タグの名前を読み込む
					String tagName = xmlPullParser.getName();

					// itemタグ → xmlファイルのitemタグの値を読み込む
					if (tagName.equals("item"))
					{
						item = new SerializableItem();
						// Only sid takes the id attribute, and no integer parse happens. A
						// non-numeric id therefore does not fail this task, unlike in
						// LoadFilesTask.
						item.sid = xmlPullParser.getAttributeValue(null, "id");
						item.sendId = xmlPullParser.getAttributeValue(null,
								"sendid");
						item.datetime = xmlPullParser.getAttributeValue(null,
								"datetime");
						item.updatetime = xmlPullParser.getAttributeValue(null,
								"updatetime");
						item.title = xmlPullParser.getAttributeValue(null,
								"title");
						item.comment = xmlPullParser.getAttributeValue(null,
								"comment");
						item.keyword = xmlPullParser.getAttributeValue(null,
								"keyword");
						// Float.valueOf throws on a missing or non-numeric lat, lon, alt or ort
						// value. Any such value sends the whole load to the outer catch, and
						// entries already built are lost.
						item.latitude = Float.valueOf(xmlPullParser
								.getAttributeValue(null, "lat"));
						item.longitude = Float.valueOf(xmlPullParser
								.getAttributeValue(null, "lon"));
						item.altitude = Float.valueOf(xmlPullParser
								.getAttributeValue(null, "alt"));
						item.orientation1 = Float.valueOf(xmlPullParser
								.getAttributeValue(null, "ortx"));
						item.orientation2 = Float.valueOf(xmlPullParser
								.getAttributeValue(null, "orty"));
						item.orientation3 = Float.valueOf(xmlPullParser
								.getAttributeValue(null, "ortz"));
						item.createuserid = xmlPullParser.getAttributeValue(
								null, "createuserid");
						item.createUser = xmlPullParser.getAttributeValue(null,
								"createuser");
						item.editUser = xmlPullParser.getAttributeValue(null,
								"edituser");
						item.ac = xmlPullParser.getAttributeValue(null, "ac");

						// itemkind is optional, and when it is absent the field keeps its default.
						if (xmlPullParser.getAttributeValue(null, "itemkind") != null)
						{
							item.itemKind = Integer.valueOf(xmlPullParser
									.getAttributeValue(null, "itemkind"));
						}

						item.mode = "history";
					}

					// errorタグ→セッション切れを判定する
					if (tagName.equals("error"))
					{
						String message = xmlPullParser.getAttributeValue(null,
								"msg");

						// The session flag does not stop parsing, so success can still be
						// reported. An error element without msg throws here and fails the whole
						// load.
						if (message.equals("session"))
						{
							result.setAuthExpired(true);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					String endTagName = xmlPullParser.getName();
					if (endTagName.equals("item"))
					{
						// The entry is appended only at its end tag. An item whose end tag is
						// never reached is not added.
						historyItems.add(item);
						item = null;
					}
					break;
				default:
					break;
				}

				// 次のタグを読み込む
				eventType = xmlPullParser.next();
			}
			// Reached only when no exception occurred, so on failure the list stays null.
			result.setLoadedHistoryItemList(historyItems);
			result.setSuccessful(true);
		} catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
			result.setSuccessful(false);
		}

		return result;
	}

	// 非同期処理終了後、UIスレッドで実行
	@Override
	protected void onPostExecute(
			LoadHistoryItemListTask.LoadHistoryItemListResult result)
	{
		super.onPostExecute(result);
		if (mListener != null)
		{
			mListener.onLoadCompletion(result);
		}
	}

	public interface OnLoadHistoryItemListCompletionListener
	{
		public void onLoadCompletion(
				LoadHistoryItemListTask.LoadHistoryItemListResult result);
	}

	/**
	 * loadedHistoryItemList is null after a failure and may be empty after a success.
	 * isAuthExpired must be checked separately from the success flag.
	 */
	public static class LoadHistoryItemListResult extends AsyncTaskResult
	{
		private ArrayList<SerializableItem> loadedHistoryItemList;
		private boolean isAuthExpired;

		public ArrayList<SerializableItem> getLoadedHistoryItemList()
		{
			return loadedHistoryItemList;
		}

		public void setLoadedHistoryItemList(
				ArrayList<SerializableItem> loadedHistoryItemList)
		{
			this.loadedHistoryItemList = loadedHistoryItemList;
		}

		public boolean isAuthExpired()
		{
			return isAuthExpired;
		}

		public void setAuthExpired(boolean isAuthExpired)
		{
			this.isAuthExpired = isAuthExpired;
		}
	}
}
