package com.co.aldefen.sococa;

import android.content.Context;

import com.co.aldefen.models.ItemModel;
import com.co.aldefen.task.ActivationTask;
import com.co.aldefen.task.DeActivationTask;
import com.co.aldefen.task.DeleteEditItemDataTask;
import com.co.aldefen.task.LoadFilesTask;
import com.co.aldefen.task.LoadHistoryItemListTask;
import com.co.aldefen.task.LoadItemListTask;
import com.co.aldefen.task.LoadKindDataTask;
import com.co.aldefen.task.LoadKindIconsTask;
import com.co.aldefen.task.LoginTask;
import com.co.aldefen.task.OnApiCompletionListener;
import com.co.aldefen.task.SendItemDataTask;
import com.co.aldefen.utils.Utils;

/**
 * SOCOCAAPIクライアントクラス
 *
 */
public class SOCOCAClient {

	/** アプリケーションコンテキスト */
	private Context mAppContext;

	/**
	 * コンストラクタ
	 *
	 * @param appContext アプリケーションコンテキスト
	 */
	public SOCOCAClient(Context appContext) {
		mAppContext = appContext;
	}

    /**
     * アクティベーション要求通信処理（非同期）
     *
     * @param onCompletionListener 処理完了リスナー
     */
    public void doActivation(ActivationTask.OnActivationCompletionListener onCompletionListener) {
    	// Each call builds and runs a new task, so no task instance is reused between calls.
    	ActivationTask task = new ActivationTask(mAppContext, Utils.getUriActivation(mAppContext), onCompletionListener);
        task.execute();
    }

    /**
     * 利用解除要求通信処理（非同期）
     *
     * @param onCompletionListener 処理完了リスナー
     */
    public void doDeActivation(OnApiCompletionListener onCompletionListener) {
    	// Deactivation sends its request to the same URI as activation.
    	DeActivationTask task = new DeActivationTask(mAppContext, Utils.getUriActivation(mAppContext), onCompletionListener);
        task.execute();
    }

    /**
     * ログイン認証処理（非同期）
     *
     * @param account アカウントコード
     * @param password パスワード
     * @param onLoginFinishedListener 処理完了リスナー
     */
    public void doLogin(String account, String password, LoginTask.OnLoginFinishedListener onLoginFinishedListener) {
    	LoginTask task = new LoginTask(mAppContext, Utils.getUriAuth(mAppContext), account, password, onLoginFinishedListener);
        task.execute();
    }

    /**
     * 種別データを取得する処理（非同期）
     *
     * @param onApiFinishedListener 処理完了リスナー
     */
    public void downloadKindData(OnApiCompletionListener onApiFinishedListener) {
    	LoadKindDataTask task = new LoadKindDataTask(mAppContext, Utils.getUriGetKindModels(mAppContext), onApiFinishedListener);
        task.execute();
    }

    /**
     * アイコン画像ファイルのダウンロード処理（非同期）
     *
     * @param iconsFilePath アイコン画像ファイルパス
     * @param onApiFinishedListener 処理完了リスナー
     */
    public void downloadKindIcons(String iconsFilePath, OnApiCompletionListener onApiFinishedListener) {
    	// The icon URL is the app base URI with iconsFilePath appended as is. The path must
    	// already carry any needed separator.
    	LoadKindIconsTask task = new LoadKindIconsTask(Utils.getUriApp(mAppContext) + iconsFilePath, onApiFinishedListener);
        task.execute();
    }

    /**
     * 項目リストを取得する処理（非同期）
     *
     * @param searchKey 検索文字列
     * @param loadCount 取得項目件数
	 * @param loadTopPosition 次頁取得時リスト先頭位置
	 * @param loadTargetKindIds 取得対象種別IDs
	 * @param loadTargetUserId 取得対象ユーザID
     * @param listener 非同期処理完了リスナー
     */
    public void loadItemList(String searchKey, int loadCount, int loadTopPosition, String loadTargetKindIds, int loadTargetUserId, LoadItemListTask.OnLoadItemListCompletionListener listener) {
    	// This overload is for paged loading: loadCount items starting from loadTopPosition.
    	LoadItemListTask task = new LoadItemListTask(mAppContext, Utils.getUriGetItems(mAppContext), searchKey, loadCount, loadTopPosition, loadTargetKindIds, loadTargetUserId, listener);
        task.execute();
    }

    /**
     * 項目リストを取得する処理（非同期、周辺検索用）
     *
     * @param searchKey 検索文字列
	 * @param flt 絞込ID
	 * @param latitude 緯度
	 * @param longitude 経度
	 * @param fileFlag ファイル有りフラグ
	 * @param loadTargetKindIds 取得対象種別IDs
	 * @param loadTargetUserId 取得対象ユーザID
	 * @param onLoadItemListCompletionListener 非同期処理完了リスナー
     */
    public void loadItemList(String searchKey, String flt, String latitude, String longitude, String fileFlag, String loadTargetKindIds, int loadTargetUserId, LoadItemListTask.OnLoadItemListCompletionListener onLoadItemListCompletionListener) {
    	// This overload is for nearby search: position and filters are passed as strings, with no
    	// paging arguments.
    	LoadItemListTask task = new LoadItemListTask(mAppContext, Utils.getUriGetItems(mAppContext), searchKey, flt, latitude, longitude, fileFlag, loadTargetKindIds, loadTargetUserId, onLoadItemListCompletionListener);
        task.execute();
    }

    /**
     * 項目に紐付くファイルリストを取得する処理（非同期）
     *
     * @param sid 項目SID
     * @param listener 非同期処理完了リスナー
     */
    public void loadFileList(String sid, LoadFilesTask.OnLoadFilesCompletionListener listener) {
    	// File lists use the items URI and pick the item by sid.
    	LoadFilesTask task = new LoadFilesTask(mAppContext, Utils.getUriGetItems(mAppContext), sid, listener);
        task.execute();
    }

    /**
     * 項目の履歴リストを取得する処理（非同期）
     *
     * @param itemId 項目ID
     * @param listener 非同期処理完了リスナー
     */
    public void loadHistoryItemList(String itemId, LoadHistoryItemListTask.OnLoadHistoryItemListCompletionListener listener) {
    	// History also uses the items URI, keyed by itemId.
    	LoadHistoryItemListTask task = new LoadHistoryItemListTask(mAppContext, Utils.getUriGetItems(mAppContext), itemId, listener);
        task.execute();
    }

    /**
     * 編集データをサーバへ送信する処理（非同期）
	 *
	 * @param editItemData 編集データ
	 * @param itemId 項目ID
     * @param listener 非同期処理完了リスナー
     */
    public void sendItemData(ItemModel editItemData, int itemId, SendItemDataTask.OnSendItemDataCompletionListener listener) {
    	// Sending edits goes to the items URI with both the edit data and the item ID.
    	SendItemDataTask task = new SendItemDataTask(mAppContext, Utils.getUriGetItems(mAppContext), editItemData, itemId, listener);
        task.execute();
    }

    /**
     * 編集データを削除する処理（非同期）
	 *
	 * @param itemId 項目ID
     * @param listener 非同期処理完了リスナー
     */
    public void deleteEditItemData(int itemId, DeleteEditItemDataTask.OnDeleteEditItemDataCompletionListener listener) {
    	// Unlike the other tasks, this one is given no URI.
    	DeleteEditItemDataTask task = new DeleteEditItemDataTask(mAppContext, itemId, listener);
        task.execute();
    }

}
