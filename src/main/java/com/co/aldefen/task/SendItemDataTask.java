/*
 * Uploads one post off the UI thread. When an ItemModel is given, it first saves the item and its
 * file rows to the local send tables; when none is given, it reloads a previously saved item and
 * its files by mItemId. It then checks the network and posts the item through SendItemDataClient,
 * and in "add" mode it renames the local ids to the id the server returned. Unless the mode is
 * "delete", files go up in three ordered calls: a file-info request that yields a key, the file
 * data sent with that key, and a commit with the same key. Any failure returns early and leaves
 * the stored row in place; only full success deletes it, and onPostExecute hands the result to the
 * listener.
 */
package com.co.aldefen.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.co.aldefen.db.DbAccessManager;
import com.co.aldefen.models.ItemModel;
import com.co.aldefen.models.SerializableFileInfo;
import com.co.aldefen.models.SerializableItem;
import com.co.aldefen.sococa.web.SendFileCommitDataClient;
import com.co.aldefen.sococa.web.SendFileInfoDataClient;
import com.co.aldefen.sococa.web.SendItemDataClient;
import com.co.aldefen.sococa.web.WebUtil;
import com.co.aldefen.utils.Utils;

import java.util.ArrayList;

/**
 * 投稿用非同期タスク。
 */
public class SendItemDataTask extends AsyncTask<String, Integer, SendItemDataTask.SendItemDataResult> {

    public static final String TAG = SendItemDataTask.class.getSimpleName();

    /**
     * 投稿用非同期タスクコールバックリスナー。
     * <p>
     * 投稿用非同期タスクは、バックグラウンド処理終了後、本リスナーを呼び出して結果を返す。
     * </p>
     */
    public interface OnSendItemDataCompletionListener {
        /**
         * @param result
         *            タスク結果
         */
        void onSendItemCompletion(SendItemDataResult result);
    }

    /**
     * 投稿用非同期タスクの結果情報。
     */
    public static class SendItemDataResult extends AsyncTaskResult {
        /**
         * Holds items for callers of the result; doInBackground in this class never sets it.
         */
        private ArrayList<SerializableItem> sendItemDataList;

        private boolean isAuthExpired;

        public ArrayList<SerializableItem> getSendItemDataList() {
            return sendItemDataList;
        }

        public void setSendItemDataList(ArrayList<SerializableItem> list) {
            sendItemDataList = list;
        }

        /**
         * authTtl関連のエラー
         * @return　真偽値
         */
        public boolean isAuthExpired() {
            return isAuthExpired;
        }

        public void setAuthExpired(boolean isAuthExpired) {
            this.isAuthExpired = isAuthExpired;
        }
    }

    private Context mAppContext;
    private String mApiUrl;
    private OnSendItemDataCompletionListener mListener;

    /**
     * When passed as null, doInBackground fills it from the send tables using mItemId; on both
     * paths the background thread rewrites its ids during the send.
     */
    private ItemModel mItem;
    /**
     * Read only when mItem is null; otherwise the id comes from the item itself.
     */
    private int mItemId;

    /**
     * Constructor
     * 
     * @param context
     *            コンテキスト
     * @param apiUrl
     *            API文字列
     * @param item
     *            ItemModelオブジェクト（nullの場合はitemIdでDBから取得）
     * @param itemId
     *            DBから取得する投稿データのitemid
     * @param listener
     *            OnSendItemDataCompletionListenerリスナー
     */
    public SendItemDataTask(Context context, String apiUrl, ItemModel item, int itemId,
            OnSendItemDataCompletionListener listener) {
        mAppContext = context;
        mApiUrl = apiUrl;
        mItem = item;
        mListener = listener;
        mItemId = itemId;
    }

    @Override
    protected SendItemDataResult doInBackground(String... params) {
        SendItemDataResult ret = new SendItemDataResult();

        // 投稿データの送信
        SendItemDataClient client = new SendItemDataClient();

        if (mItem != null) {
            // 1) データのデータベースへの記録
            // send idの作成

            if (mItem.getSendid().length() == 0) {
                // The send id is the current time in yyyyMMddHHmmss form, so two items saved
                // within the same second share a send id.
                mItem.setSendid(Utils.getDateTime("yyyyMMddHHmmss"));
            }

            int newItemId = 0;
            // A new item with no id gets a provisional local id from selectDbSendItemMinItemId;
            // after a successful post it is replaced by the server's id below.
            if (TextUtils.equals(mItem.getMode(), "add") && mItem.getItemid() == 0) {

                // idを、現在のsendtableの最小値から決定
                // Sendtableの中で、最小のitemid
                newItemId = DbAccessManager.selectDbSendItemMinItemId(mAppContext);

                mItem.setItemid(newItemId);
                //Date
                mItem.setDatetime(Utils.getDateTime("yyyy-MM-dd HH:mm:ss"));
                // The update time starts equal to the creation time.
                mItem.setUpdatetime(mItem.getDatetime());
            }

            // send table の保存
            DbAccessManager.deleteDbSendItem(mAppContext, mItem.getItemid());
            // The delete just before this insert makes a re-save of the same id replace its
            // send-table row instead of adding a second one.
            DbAccessManager.insertDBSendItem(mAppContext, mItem, 0);
            // send file table の保存
            if (mItem.fileInfoList.size() > 0) {
                for (SerializableFileInfo fi : mItem.fileInfoList) {
                    // Each file row is stamped with the item's id and send id, so a later retry
                    // can load it through selectDbSendFileItem by that id.
                    fi.itemid = mItem.getItemid();
                    fi.sendid = mItem.getSendid();
                    DbAccessManager.insertDBSendFileItem(mAppContext, fi);
                }
            }
        } else {
            // DBに保存したAPI送信に失敗した投稿データの送信
            // データベースから取得

            // send table
            mItem = DbAccessManager.selectDbSendItem(mAppContext, mItemId);
            // Retry path: with no stored row the task ends as failed, with no error kind set.
            if (mItem == null) {
                ret.isSuccessful = false;
                return ret;
            }
            // fileinfo list
            mItem.fileInfoList = DbAccessManager.selectDbSendFileItem(mAppContext, mItemId);
        }

        // api投稿
        if (!WebUtil.IsNetworkAvailable(mAppContext)) {
            // The network is checked only after the local save, so an item sent offline is already
            // stored and can be resent later by id.
            ret.isSuccessful = false;
            ret.setErrorStatusKind(AsyncTaskResult.ErrorStatusKind.NetworkNotAvailable);
            return ret;
        }

        boolean isApiSucces = false;
        try {
            // A false return fails without an error kind; an exception is mapped to the result's
            // error kind by setErrorStatusKindFromExcep.
            isApiSucces = client.SendData(mAppContext, mItem, null);
            if (!isApiSucces) {
                ret.isSuccessful = false;
                return ret;
            }
        } catch (Exception e) {
            ret.isSuccessful = false;
            //client.SendData()の例外をチェックする。
            ret.setErrorStatusKindFromExcep(e);
            return ret;
        }

        // 新規投稿時の整合処理
        //Add時に新規のidが付与される場合がある
        if (TextUtils.equals(mItem.getMode(), "add")) {

            // The provisional id is kept so the stored rows can be renamed: with provisional id 5
            // and server id 1520, the in-memory files and the DB rows all move from 5 to 1520, so
            // the final delete targets 1520.
            int oldItemId = mItem.getItemid();
            // 新規のitemidの取得
            mItem.setItemid(client.getReceivedItemId());

            if (mItem.fileInfoList.size() > 0) {
                for (SerializableFileInfo fi : mItem.fileInfoList) {
                    fi.itemid = mItem.getItemid();
                }
            }
            // send テーブルの整合
            DbAccessManager.updateDbSendItemAndFileForItemId(mAppContext, oldItemId, client.getReceivedItemId());
        }

        // 新規、編集の場合は画像等を送信
        if (!TextUtils.equals(mItem.getMode(), "delete")) {
            try {
                // Deletes skip this block. The order is required: the file-info call returns the
                // key that both the upload and the commit need, and a null or empty key stops the
                // task before any file data is sent.
                SendFileInfoDataClient fileInfoClient = new SendFileInfoDataClient();
                String fileKey = fileInfoClient.SendData(mAppContext, mItem);
                if (fileKey == null || fileKey.length() == 0) {
                    ret.isSuccessful = false;
                    return ret;
                }
                if (!client.SendFileData(mAppContext, mItem, fileKey)) {
                    ret.isSuccessful = false;
                    return ret;
                }

                SendFileCommitDataClient fileCommitClient = new SendFileCommitDataClient();
                if (!fileCommitClient.SendData(mAppContext, mItem, fileKey)) {
                    ret.isSuccessful = false;
                    return ret;
                }
            } catch (Exception e) {
                ret.setErrorStatusKindFromExcep(e);
                ret.isSuccessful = false;
                return ret;
            }
        }

        // 送信テーブルのレコードを消す
        DbAccessManager.deleteDbSendItem(mAppContext, mItem.getItemid());
        // Only this path, reached after every step succeeded, deletes the stored row; every
        // earlier return leaves it for a later resend.
        ret.isSuccessful = true;
        return ret;
    }

    @Override
    protected void onPostExecute(SendItemDataResult result) {
        super.onPostExecute(result);
        // Runs on the UI thread; mListener is called without a null check, so a listener must be
        // supplied.
        mListener.onSendItemCompletion(result);
    }
}
