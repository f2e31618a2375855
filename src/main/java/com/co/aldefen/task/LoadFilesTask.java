/*
 * Fetches the file list for one item id, using a cookie built from stored preferences, and parses
 * the XML reply into SerializableFileInfo entries. Each item element starts a new ItemModel, and
 * each later file element is linked to the most recent item and appended. An error element with
 * msg "session" flags that authentication has expired. The list is stored and success is set only
 * when the whole document parses, and the listener receives the result on the UI thread.
 */
package com.co.aldefen.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.co.aldefen.models.ItemModel;
import com.co.aldefen.models.SerializableFileInfo;
import com.co.aldefen.sococa.HttpConnectionManager;
import com.co.aldefen.utils.Utils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class LoadFilesTask extends
		AsyncTask<String, Integer, LoadFilesTask.LoadFilesResult>
{
	public static final String TAG = LoadFilesTask.class.getSimpleName();
	private Context mAppContext;
	private OnLoadFilesCompletionListener mListener;
	private String mApiUrl;
	private String mSid;

	// コンストラクタ
	public LoadFilesTask(Context appContext, String apiUrl, String sid,
			OnLoadFilesCompletionListener listener)
	{
		this.mAppContext = appContext;
		this.mApiUrl = apiUrl;
		this.mSid = sid;
		mListener = listener;
	}

	// バックグラウンド処理を書く
	@Override
	protected LoadFilesResult doInBackground(String... args)
	{
		LoadFilesResult result = new LoadFilesResult();
		result.setSuccessful(false);
		try
		{
			// サーバからファイル一覧を読み込む
			ArrayList<SerializableFileInfo> files = new ArrayList<SerializableFileInfo>();
			
			// Holds the last item element seen. It is never reset, so a file element after a
			// closing item tag still attaches to that item, and file elements before any item are
			// skipped.
			ItemModel item = null;
			HashMap<String, String> postParams = new HashMap<String, String>();
			postParams.put("id", mSid);
			HttpConnectionManager httpConnMgr = new HttpConnectionManager(
					mAppContext, mApiUrl, postParams, 
					Utils
					.createCookieFromPreferenceData(mAppContext));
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

					// itemタグ → アイテムの項目を読み込む
					if (tagName.equals("item"))
					{
						item = new ItemModel();
						// Both id and sid are filled from the same id attribute.
						item.setId(xmlPullParser.getAttributeValue(null, "id"));
						item.setSid(xmlPullParser.getAttributeValue(null,
								"id"));
						item.setSendid(xmlPullParser.getAttributeValue(null,
								"sendid"));
						item.setFileType(xmlPullParser.getAttributeValue(null,
								"filetype"));
						item.setFileSize(xmlPullParser.getAttributeValue(null,
								"filesize"));
						item.setFilename(xmlPullParser.getAttributeValue(null,
								"filename"));
						item.setDatetime(xmlPullParser.getAttributeValue(null,
								"datetime"));
						item.setTitle(xmlPullParser.getAttributeValue(null,
								"title"));
						item.setComment(xmlPullParser.getAttributeValue(null,
								"comment"));
						item.setKeyword(xmlPullParser.getAttributeValue(null,
								"keyword"));
						// Float.valueOf throws on a missing or non-numeric attribute. "35.6" gives
						// 35.6f, but an empty or absent lat, lon, alt or ort value aborts the
						// whole parse into the outer catch, and the files already collected are
						// discarded.
						item.setLatitude(Float.valueOf(xmlPullParser
								.getAttributeValue(null, "lat")));
						item.setLongitude(Float.valueOf(xmlPullParser
								.getAttributeValue(null, "lon")));
						item.setAltitude(Float.valueOf(xmlPullParser
								.getAttributeValue(null, "alt")));
						item.setOrtx(Float.valueOf(xmlPullParser
								.getAttributeValue(null, "ortx")));
						item.setOrty(Float.valueOf(xmlPullParser
								.getAttributeValue(null, "orty")));
						item.setOrtz(Float.valueOf(xmlPullParser
								.getAttributeValue(null, "ortz")));
						item.setCreateloginid(xmlPullParser.getAttributeValue(
								null, "createloginid"));
						item.setEntyloginid(xmlPullParser.getAttributeValue(
								null, "entyloginid"));
						item.setCreateuserid(xmlPullParser.getAttributeValue(
								null, "createuserid"));
						item.setAc(xmlPullParser.getAttributeValue(null, "ac"));

						// itemkind is optional. When it is absent, setItemKind is not called and
						// the model keeps its own default.
						if (xmlPullParser.getAttributeValue(null, "itemkind") != null)
						{
							item.setItemKind(Integer.valueOf(xmlPullParser
									.getAttributeValue(null, "itemkind")));
						}
					}

					// fileタグ → ファイル情報を一覧に追加する
					if (tagName.equals("file") && item != null)
					{
						SerializableFileInfo fileInfo = new SerializableFileInfo();
						fileInfo.id = xmlPullParser.getAttributeValue(null,
								"id");
						fileInfo.sid = item.getSid();
						// orderno and filesize must be integer strings. "1024" gives 1024, while
						// "1.5" or a missing attribute throws and fails the whole task.
						fileInfo.orderNo = Integer.valueOf(xmlPullParser
								.getAttributeValue(null, "orderno"));
						fileInfo.fileName = xmlPullParser.getAttributeValue(
								null, "filename");
						fileInfo.fileType = xmlPullParser.getAttributeValue(
								null, "filetype");
						fileInfo.fileSize = Integer.valueOf(xmlPullParser
								.getAttributeValue(null, "filesize"));
						fileInfo.title = xmlPullParser.getAttributeValue(null,
								"title");
						fileInfo.dateTime = xmlPullParser.getAttributeValue(
								null, "datetime");
						fileInfo.setDateTime = xmlPullParser.getAttributeValue(
								null, "setdatetime");
						fileInfo.upDateTime = xmlPullParser.getAttributeValue(
								null, "updatetime");
						// The item's id must also parse as an integer. A value such as "A1" throws
						// and fails the load.
						fileInfo.itemid = Integer.valueOf(item.getId());

						files.add(fileInfo);
					}

					// errorタグ→セッション切れを判定する
					if (tagName.equals("error"))
					{
						String message = xmlPullParser.getAttributeValue(null,
								"msg");

						// A session error only sets the flag and parsing continues, so the task
						// can still report success, possibly with an empty list. An error element
						// without msg throws here and fails the task.
						if (message.equals("session"))
						{
							result.setAuthExpired(true);
						}
					}
					break;
				default:
					break;
				}

				// 次のタグを読み込む
				eventType = xmlPullParser.next();
			}
			// Reached only after a full parse. Any exception, including one from next() in the
			// loop, skips this line and leaves loadedFiles null.
			result.setLoadedFiles(files);
			result.setSuccessful(true);
		}

		catch (Exception ex)
		{
			Log.e(TAG, ex.getMessage(), ex);
			result.setSuccessful(false);
		}
		return result;
	}

	// 非同期処理終了後、UIスレッドで実行
	@Override
	protected void onPostExecute(LoadFilesTask.LoadFilesResult result)
	{
		super.onPostExecute(result);
		// A null listener simply discards the result.
		if (mListener != null)
		{
			mListener.onLoadCompletion(result);
		}
	}

	public interface OnLoadFilesCompletionListener
	{
		public void onLoadCompletion(LoadFilesTask.LoadFilesResult result);
	}

	/**
	 * loadedFiles is null after a failure and may be empty after a success. isAuthExpired is
	 * independent of the success flag.
	 */
	public static class LoadFilesResult extends AsyncTaskResult
	{
		private ArrayList<SerializableFileInfo> loadedFiles;
		private boolean isAuthExpired;

		public ArrayList<SerializableFileInfo> getLoadedFiles()
		{
			return loadedFiles;
		}

		public void setLoadedFiles(ArrayList<SerializableFileInfo> loadedFiles)
		{
			this.loadedFiles = loadedFiles;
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
