/*
 * Fetches one page of items from the server in the background and hands the parsed list to a
 * listener. doInBackground first checks that the network is available. It then builds a POST
 * parameter map from whichever constructor fields are set, sends it with the stored cookie through
 * HttpConnectionManager, and walks the returned XML with a pull parser. Each item element becomes
 * an ItemModel, and file elements nested in it become SerializableFileInfo entries on that item.
 * The item total and any session error are recorded on a LoadItemListResult, which onPostExecute
 * passes to the listener.
 */
package com.co.aldefen.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.co.aldefen.models.ItemModel;
import com.co.aldefen.models.SerializableFileInfo;
import com.co.aldefen.sococa.HttpConnectionManager;
import com.co.aldefen.sococa.web.WebUtil;
import com.co.aldefen.utils.Utils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * アイテム一覧読込タスク
 */
public class LoadItemListTask extends AsyncTask<String, Integer, LoadItemListTask.LoadItemListResult> {

    public static final String TAG = LoadItemListTask.class.getSimpleName();

    /**
     * Sent as the flt parameter when non-empty; only the second constructor sets it, so it stays
     * null with the paging constructor.
     */
    private String mFlt;

    /**
     * 緯度
     */
    private String mLatitude;

    /**
     * 経度
     */
    private String mLongitude;

    /**
     * ファイルフラグ
     */
    private String mFileFlag;

    /**
     * 検索キー文字列（アイテム一覧）
     */
    private String mSearchKey;

    /**
     * ロード件数
     */
    private int mLoadCount;

    /**
     * ロード開始位置
     */
    private int mLoadTopPosition;

    /**
     * ロード対象種類（ID）
     */
    private String mLoadTargetKindIds;

    /**
     * ユーザを指定する場合のユーザID
     */
    private int mLoadTargetUserId;

    /**
     * ApplicationContext
     */
    private Context mAppContext;

    /**
     * APIのURL
     */
    private String mApiUrl;

    /**
     * アイテム一覧読込完了通知のリスナー
     */
    private OnLoadItemListCompletionListener mListener;

    /**
     * Paging constructor: mFlt, latitude, longitude and file flag stay null, so those four
     * parameters are never sent.
     */
    public LoadItemListTask(Context appContext, String apiUrl, String searchKey, int loadCount, int loadTopPosition,
                            String loadTargetKindIds, int loadTargetUserId, OnLoadItemListCompletionListener listener) {
        mAppContext = appContext;
        mApiUrl = apiUrl;
        mSearchKey = searchKey;
        mLoadCount = loadCount;
        mLoadTopPosition = loadTopPosition;
        mLoadTargetKindIds = loadTargetKindIds;
        mLoadTargetUserId = loadTargetUserId;
        mListener = listener;
    }

    /**
     * Constructor taking flt, latitude, longitude and file flag instead of paging values:
     * mLoadCount and mLoadTopPosition stay 0, so the request carries top=0 but no cnt.
     */
    public LoadItemListTask(Context appContext, String apiUrl, String searchKey, String flt, String latitude, String longitude, String fileFlag, String loadTargetKindIds, int loadTargetUserId, OnLoadItemListCompletionListener listener) {
        mAppContext = appContext;
        mApiUrl = apiUrl;
        mSearchKey = searchKey;
        mFlt = flt;
        mLatitude = latitude;
        mLongitude = longitude;
        mFileFlag = fileFlag;
        mLoadTargetKindIds = loadTargetKindIds;
        mLoadTargetUserId = loadTargetUserId;
        mListener = listener;
    }

    @Override
    protected LoadItemListResult doInBackground(String... params) {
        // The result starts as failed, so an early return or an exception reports failure; only a
        // fully parsed response reaches setSuccessful(true).
        LoadItemListResult result = new LoadItemListResult();
        result.setSuccessful(false);

        try {
            // Checked before any request; when offline the task returns NetworkNotAvailable
            // without contacting the server, and the loaded list stays null.
            if (!WebUtil.IsNetworkAvailable(mAppContext)) {
                result.isSuccessful = false;
                result.setErrorStatusKind(AsyncTaskResult.ErrorStatusKind.NetworkNotAvailable);
                return result;
            }

            ArrayList<ItemModel> items = new ArrayList<>();

            // Each parameter is added only when its field holds a usable value, so unset fields
            // are absent from the request rather than sent as empty or zero.
            HashMap<String, String> postParams = new HashMap<>();
            if (!TextUtils.isEmpty(mSearchKey)) {
                postParams.put("key", mSearchKey);
            }
            // cnt is sent only for a positive count; 0 leaves it out.
            if (mLoadCount > 0) {
                postParams.put("cnt", String.valueOf(mLoadCount));
            }
            // Zero passes this check, so top is sent whenever the position is not negative; for
            // example, the second constructor yields top=0 with no cnt.
            if (mLoadTopPosition >= 0) {
                postParams.put("top", String.valueOf(mLoadTopPosition));
            }
            if (!TextUtils.isEmpty(mLoadTargetKindIds)) {
                postParams.put("kind", mLoadTargetKindIds);
            }
            // A positive user ID adds createuserid and div=2 together; an ID of 0 or less adds
            // neither.
            if (mLoadTargetUserId > 0) {
                postParams.put("createuserid", String.valueOf(mLoadTargetUserId));
                postParams.put("div", "2");
            }
            if (!TextUtils.isEmpty(mFlt)) {
                postParams.put("flt", mFlt);
            }
            if (!TextUtils.isEmpty(mLatitude)) {
                postParams.put("lat", mLatitude);
            }
            if (!TextUtils.isEmpty(mLongitude)) {
                postParams.put("lon", mLongitude);
            }
            if (!TextUtils.isEmpty(mFileFlag)) {
                postParams.put("fflg", mFileFlag);
            }

            // The cookie is built from preference data, so the request carries the stored session.
            HttpConnectionManager httpConnMgr = new HttpConnectionManager(mAppContext
                    , mApiUrl, postParams, Utils.createCookieFromPreferenceData(mAppContext));
            // Blocks on the background thread; any exception from the request ends in the catch
            // block below.
            String buff = httpConnMgr.executeGetXml();

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(buff));
            int eventType = parser.getEventType();
            // Holds the item being built between its start and end tags; it is null outside an
            // item, which is how a file element with no enclosing item is recognised.
            ItemModel item = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("items")) {
                            // Records the server's total from the all attribute of the items
                            // element, passing 0 as the fallback to Utils.str2Int; this total does
                            // not depend on how many item elements are parsed.
                            int all = Utils.str2Int(parser.getAttributeValue(null, "all"), 0);
                            result.setServerItemCount(all);
                            Log.d(TAG, "itemCount:" + all);
                        }

                        if (parser.getName().equals("item")) {
                            item = new ItemModel();
                            item.setId(parser.getAttributeValue(null, "id"));
                            // The id attribute fills both the id and the sid; file entries later
                            // copy this sid.
                            item.setSid(parser.getAttributeValue(null, "id"));
                            item.setSendid(parser.getAttributeValue(null, "sendid"));
                            item.setFileType(parser.getAttributeValue(null, "filetype"));
                            item.setFileSize(parser.getAttributeValue(null, "filesize"));
                            item.setFilename(parser.getAttributeValue(null, "filename"));
                            item.setDatetime(parser.getAttributeValue(null, "datetime"));
                            item.setUpdatetime(parser.getAttributeValue(null, "updatetime"));
                            item.setTitle(parser.getAttributeValue(null, "title"));
                            item.setComment(parser.getAttributeValue(null, "comment"));
                            item.setKeyword(parser.getAttributeValue(null, "keyword"));
                            // Float.valueOf throws for a missing or non-numeric lat, lon, alt,
                            // ortx, orty or ortz attribute, which sends the whole parse to the
                            // catch block and discards every item read so far.
                            item.setLatitude(Float.valueOf(parser.getAttributeValue(null, "lat")));
                            item.setLongitude(Float.valueOf(parser.getAttributeValue(null, "lon")));
                            item.setAltitude(Float.valueOf(parser.getAttributeValue(null, "alt")));
                            item.setOrtx(Float.valueOf(parser.getAttributeValue(null, "ortx")));
                            item.setOrty(Float.valueOf(parser.getAttributeValue(null, "orty")));
                            item.setOrtz(Float.valueOf(parser.getAttributeValue(null, "ortz")));
                            item.setCreateloginid(parser.getAttributeValue(null, "createloginid"));
                            item.setEntyloginid(parser.getAttributeValue(null, "entyloginid"));
                            item.setCreateuserid(parser.getAttributeValue(null, "createuserid"));
                            item.setAc(parser.getAttributeValue(null, "ac"));

                            // itemkind is optional; when it is absent, the model keeps its own
                            // default.
                            if (parser.getAttributeValue(null, "itemkind") != null) {
                                item.setItemKind(Integer.valueOf(parser.getAttributeValue(null, "itemkind")));
                            }

                            item.setEditUserId(parser.getAttributeValue(null, "edituserid"));
                            item.setCreateUser(parser.getAttributeValue(null, "createuser"));
                            item.setEditUser(parser.getAttributeValue(null, "edituser"));
                            // Derives the numeric item ID from the same id string via
                            // Utils.str2Int.
                            item.setItemid(Utils.str2Int(item.getId()));
                        }
                        else if (parser.getName().equals("file")) {
                            // A file element outside any item is ignored.
                            if (item != null) {
                                SerializableFileInfo fileInfo = new SerializableFileInfo();
                                fileInfo.id = parser.getAttributeValue(null, "id");
                                fileInfo.sid = item.getSid();
                                // orderno and filesize must be integers and the item id must be
                                // numeric, or Integer.valueOf throws and the whole load fails.
                                fileInfo.orderNo = Integer.valueOf(parser.getAttributeValue(null, "orderno"));
                                fileInfo.fileName = parser.getAttributeValue(null, "filename");
                                fileInfo.fileType = parser.getAttributeValue(null, "filetype");
                                fileInfo.fileSize = Integer.valueOf(parser.getAttributeValue(null, "filesize"));
                                fileInfo.title = parser.getAttributeValue(null, "title");
                                fileInfo.dateTime = parser.getAttributeValue(null, "datetime");
                                fileInfo.setDateTime = parser.getAttributeValue(null, "setdatetime");
                                fileInfo.upDateTime = parser.getAttributeValue(null, "updatetime");
                                fileInfo.itemid = Integer.valueOf(item.getId());

                                // Files are appended in document order.
                                item.fileInfoList.add(fileInfo);
                            }

                        }

                        // An error element whose msg is session flags expired authentication, but
                        // parsing continues and the result is still marked successful, so callers
                        // must check isAuthExpired separately. An error element without msg makes
                        // equals run on null and ends in the catch block.
                        if (parser.getName().equals("error") && parser.getAttributeValue(null, "msg").equals("session")) {
                            result.setAuthExpired(true);
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // An item is added only at its end tag, so the list follows document order
                        // and an item cut off by a parse error is never added.
                        if (parser.getName().equals("item")) {
                            items.add(item);
                            item = null;
                        }
                        break;
                }

                eventType = parser.next();
            }

            // Set only after the whole document is read; on any failure the list stays null.
            result.setLoadedItemList(items);

            result.setSuccessful(true);
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // Request and parse exceptions all end here; the base result class derives the error
            // kind from the exception.
            result.setErrorStatusKindFromExcep(e);
            result.setSuccessful(false);
        }

        return result;
    }

    /**
     * Runs on the UI thread after doInBackground; the result is delivered only if a listener was
     * given.
     */
    @Override
    protected void onPostExecute(LoadItemListResult result) {
        super.onPostExecute(result);
        if (mListener != null) {
            mListener.onLoadCompletion(result);
        }
    }


    /**
     * LoadItemListTaskの実行結果
     */
    public static class LoadItemListResult extends AsyncTaskResult {
        /**
         * Total from the all attribute of the items element; it stays 0 if the response has none.
         */
        private int serverItemCount;
        /**
         * Null unless parsing finished without an exception.
         */
        private ArrayList<ItemModel> loadedItemList;
        /**
         * True when the response contains an error element with msg session.
         */
        private boolean isAuthExpired;

        public int getServerItemCount() {
            return serverItemCount;
        }

        public void setServerItemCount(int serverItemCount) {
            this.serverItemCount = serverItemCount;
        }

        public ArrayList<ItemModel> getLoadedItemList() {
            return loadedItemList;
        }

        public void setLoadedItemList(ArrayList<ItemModel> loadedItemList) {
            this.loadedItemList = loadedItemList;
        }

        public boolean isAuthExpired() {
            return isAuthExpired;
        }

        public void setAuthExpired(boolean isAuthExpired) {
            this.isAuthExpired = isAuthExpired;
        }
    }


    /**
     * アイテム一覧読込完了を通知するlistener
     */
    public interface OnLoadItemListCompletionListener {
        public void onLoadCompletion(LoadItemListResult result);
    }

}
