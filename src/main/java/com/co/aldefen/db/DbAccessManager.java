/*
 * Converts the app's ItemModel and SerializableFileInfo objects to and from the DBItem and
 * DbReportItem records stored through DbCtrl, covering the send-queue rows, the find-result rows
 * and the report rows. Every method creates its own DbCtrl, opens it, does one unit of work and
 * closes it in a finally block, so calls share no connection state and callers need no open or
 * close order. Writes copy model fields into a record and report success as a boolean. Reads copy
 * record fields back into models and return null, or an empty or partly filled collection, on
 * failure. The negative id from selectDbSendItemMinItemId can later be replaced by a
 * server-assigned id through updateDbSendItemAndFileForItemId, which rewrites the item row and its
 * file rows.
 */
package com.co.aldefen.db;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.co.aldefen.models.DBItem;
import com.co.aldefen.models.DbReportItem;
import com.co.aldefen.models.ItemModel;
import com.co.aldefen.models.SerializableFileInfo;
import com.co.aldefen.models.UserModel;
import com.co.aldefen.utils.Utils;

import java.util.ArrayList;

/**
 * DB接続管理クラス
 */
public class DbAccessManager {

    // デバッグログ用
    public static final String TAG = DbAccessManager.class.getSimpleName();

    /**
    * ItemModelのデータをDB(SendItem)に保存する
    * @param context コンテキストオブジェクト
    * @param item 保存するItemModelのデータ
    * @param FileFlag ファイル無しフラグ
    */
    public static boolean insertDBSendItem(Context context, ItemModel item, int FileFlag){
        DbCtrl dbCtrl  = null;
        boolean result = false;
        // The user is read from preferences before the try block, so anything that goes wrong here
        // reaches the caller instead of becoming a false return.
        UserModel user = Utils.createUserFromPreferenceData(context);
        // Only "add" records get the current login id stamped as creator; other modes keep the
        // creator already on the model. getMode() must not be null, because equals is called on
        // it.
        if (item.getMode().equals("add")) {
            item.setCreateloginid(user.getLoginid());
        }
        DBItem dbitem = new DBItem();
        dbitem.setMode(item.getMode());
        // Integer.valueOf runs before the try block, so a null or non-numeric id or sid throws
        // NumberFormatException to the caller instead of making the method return false.
        dbitem.setId(Integer.valueOf(item.getId()));
        dbitem.setSid(Integer.valueOf(item.getSid()));
        dbitem.setSendid(item.getSendid());
        dbitem.setLatitude(item.getLatitude());
        dbitem.setLongitude(item.getLongitude());
        dbitem.setTitle(item.getTitle());
        dbitem.setComment(item.getComment());
        dbitem.setKeyword(item.getKeyword());
        dbitem.setFilename(item.getFilename());
        dbitem.setFileType(item.getFileType());
        dbitem.setDatetime(item.getDatetime());
        dbitem.setUpdatetime(item.getUpdatetime());
        dbitem.setLatitude(item.getLatitude());
        dbitem.setLongitude(item.getLongitude());
        dbitem.setAltitude(item.getAltitude());
        dbitem.setOrtx(item.getOrtx());
        dbitem.setOrty(item.getOrty());
        dbitem.setOrtz(item.getOrtz());
        dbitem.setAddress(item.getAddress());
        dbitem.setCreateloginid(item.getCreateloginid());
        dbitem.setCreateuser(item.getCreateUser());
        dbitem.setCreateuserid(item.getCreateuserid());
        dbitem.setEdituserid(item.getEditUserId());
        dbitem.setEdituser(item.getEditUser());
        dbitem.setItemKind(item.getItemKind());
        dbitem.setOrederno(item.getOrderno());
        // The caller's flag is stored unchanged. insertDBSendFileItem reuses this same nofileflag
        // field to hold a file id.
        dbitem.setNofileflag(FileFlag);
        dbitem.setItemid(item.getItemid());
        // DbCtrl is created outside the try block, so a constructor failure propagates. Once the
        // object exists, the finally block closes it on both success and failure.
        dbCtrl = new DbCtrl(context);
        try {
            dbCtrl.open();
            // Any insert result other than -1 counts as success. RECORD_KIND_ITEM marks the row as
            // an item, while the file variant passes RECORD_KIND_FILE to the same insertSendItem
            // call.
            result = dbCtrl.insertSendItem(dbitem, DbCtrl.RECORD_KIND_ITEM) != -1;
        } catch (Exception e) {
            // Failures are logged with their stack trace and reported as false; the exception is
            // not rethrown.
            Log.e(TAG, e.getMessage(), e);
            result = false;
        } finally{
            if (dbCtrl != null) {
                dbCtrl.close();
            }
        }
        return result;
    }

    /**
    * ItemModelのデータをDB(FindItem)の表に保存する
    * @param context コンテキストオブジェクト
    * @param itemList 保存するItemModelのデータのリスト
    * @return insertの実行成否
    */
    public static boolean insertDBFindItems(Context context, ArrayList<ItemModel> itemList){
        DbCtrl dbCtrl  = null;
        boolean result = false;
        ArrayList<DBItem> dbItems = new ArrayList<DBItem>();
        DBItem dbitem;
        // Every item is converted before the database is opened, so a bad id aborts with
        // NumberFormatException before anything is written. An empty list still opens the database
        // and passes an empty list to insertFindItems.
        for(ItemModel item : itemList) {
            dbitem = new DBItem();
            dbitem.setId(Integer.parseInt(item.getId()));
            dbitem.setSid(Integer.parseInt(item.getSid()));
            dbitem.setSendid(item.getSendid());
            dbitem.setFilename(item.getFilename());
            // Unlike the send path, the find path also copies file size and the ac value. It does
            // not set mode, address or the no-file flag.
            dbitem.setFileSize(item.getFileSize());
            dbitem.setFileType(item.getFileType());
            dbitem.setTitle(item.getTitle());
            dbitem.setComment(item.getComment());
            dbitem.setKeyword(item.getKeyword());
            dbitem.setDatetime(item.getDatetime());
            dbitem.setUpdatetime(item.getUpdatetime());
            dbitem.setLatitude(item.getLatitude());
            dbitem.setLongitude(item.getLongitude());
            dbitem.setAltitude(item.getAltitude());
            dbitem.setOrtx(item.getOrtx());
            dbitem.setOrty(item.getOrty());
            dbitem.setOrtz(item.getOrtz());
            dbitem.setCreateloginid(item.getCreateloginid());
            dbitem.setCreateuserid(item.getCreateuserid());
            dbitem.setCreateuser(item.getCreateUser());
            dbitem.setEdituserid(item.getEditUserId());
            dbitem.setEdituser(item.getEditUser());
            dbitem.setOrederno(item.getOrderno());
            dbitem.setItemid(item.getItemid());
            dbitem.setItemKind(item.getItemKind());
            dbitem.setAc(item.getAc());
            dbItems.add(dbitem);
        }
        dbCtrl = new DbCtrl(context);
        try {
            dbCtrl.open();
            // The return value of insertFindItems is not checked, so true means only that no
            // exception was thrown.
            dbCtrl.insertFindItems(dbItems, DbCtrl.RECORD_KIND_ITEM);
            result = true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            result = false;
        } finally{
            if (dbCtrl != null) {
                dbCtrl.close();
            }
        }
        return result;
    }

    /**
    * SerializableFileInfoのデータをDB(SendItem)に保存する
    * @param context コンテキストオブジェクト
    * @param searialFileinfoItem 保存するSerializableFileInfoのデータ
    */
    public static boolean insertDBSendFileItem(Context context, SerializableFileInfo searialFileinfoItem){
        DbCtrl dbCtrl = null;
        boolean result = false;
        DBItem dbitem = new DBItem();
        String mode = "";
        // The flags are tested in the order add, delete, update, and each match overwrites mode,
        // so the last true flag wins. With addFlg and delFlg both true the mode is "delete"; with
        // all three true it is "update"; with none it stays an empty string.
        if(searialFileinfoItem.addFlg){
            mode = "add";
        }
        if(searialFileinfoItem.delFlg){
            mode = "delete";
        }
        if(searialFileinfoItem.updateFlg){
            mode = "update";
        }
        dbitem.setMode(mode);
        // The file id is converted with Utils.str2Int and stored in the nofileflag field.
        // selectDbSendFileItem and selectDbAllSendFileItem read it back from that field into id.
        dbitem.setNofileflag(Utils.str2Int(searialFileinfoItem.id));
        dbitem.setSid(Utils.str2Int(searialFileinfoItem.sid));
        // sendid and datetime come from two separate Utils.getDateTime calls with the same
        // fourteen-digit pattern, so they can differ if a second boundary passes between the
        // calls.
        dbitem.setSendid(Utils.getDateTime("yyyyMMddHHmmss"));
        dbitem.setTitle(searialFileinfoItem.title);
        dbitem.setFilename(searialFileinfoItem.fileName);
        dbitem.setFileType(searialFileinfoItem.fileType);
        dbitem.setOrederno(searialFileinfoItem.orderNo);
        dbitem.setItemid(searialFileinfoItem.itemid);
        dbitem.setDatetime(Utils.getDateTime("yyyyMMddHHmmss"));
        dbCtrl = new DbCtrl(context);
        try {
            dbCtrl.open();
            // The same -1 check as the item insert applies, and exceptions are likewise logged and
            // turned into false.
            result = dbCtrl.insertSendItem(dbitem, DbCtrl.RECORD_KIND_FILE) != -1;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            result = false;
        } finally{
            if (dbCtrl != null) {
                dbCtrl.close();
            }
        }
        return result;
    }

    /**
    * 指定されたitemidのSendItemのデータをDBから取得し、ItemModelにして返却する。取得に失敗した場合はnullを返却する場合がある
    * @param context コンテキストオブジェクト
    * @param itemId SendItemのitemid
    * @return SendItemのデータ
    */
    public static ItemModel selectDbSendItem(Context context,
                                                    int itemId){
        DbCtrl dbCtrl  = null;
        ItemModel itemModel = null;
        try {
            dbCtrl = new DbCtrl(context);
            dbCtrl.open();
            DBItem dbitem = dbCtrl.getSendItem(itemId);
            // The model exists before the row is read. If any step throws, for example a missing
            // row or a null mode, null is returned instead of an empty or partly filled model.
            itemModel = new ItemModel();
            // As on insert, rows in "add" mode get the current preference login id as creator,
            // replacing the stored value before it is copied into the model.
            UserModel user = Utils.createUserFromPreferenceData(context);
            if (dbitem.getMode().equals("add")) {
                dbitem.setCreateloginid(user.getLoginid());
            }
            itemModel.setMode(dbitem.getMode());
            // sid goes back to a String with String.valueOf, the reverse of the integer parse done
            // on insert.
            itemModel.setSid(String.valueOf(dbitem.getSid()));
            itemModel.setSendid(dbitem.getSendid());
            itemModel.setTitle(dbitem.getTitle());
            itemModel.setComment(dbitem.getComment());
            itemModel.setKeyword(dbitem.getKeyword());
            itemModel.setFilename(dbitem.getFilename());
            itemModel.setFileType(dbitem.getFileType());
            itemModel.setDatetime(dbitem.getDatetime());
            itemModel.setLatitude(dbitem.getLatitude());
            itemModel.setLongitude(dbitem.getLongitude());
            itemModel.setAltitude(dbitem.getAltitude());
            itemModel.setOrtx(dbitem.getOrtx());
            itemModel.setOrty(dbitem.getOrty());
            itemModel.setOrtz(dbitem.getOrtz());
            itemModel.setAddress(dbitem.getAddress());
            itemModel.setCreateloginid(dbitem.getCreateloginid());
            itemModel.setCreateuserid(dbitem.getCreateuserid());
            itemModel.setCreateUser(dbitem.getCreateuser());
            itemModel.setEditUserId(dbitem.getEdituserid());
            itemModel.setEditUser(dbitem.getEdituser());
            itemModel.setItemKind(dbitem.getItemKind());
            itemModel.setOrderno(dbitem.getOrederno());
            itemModel.setItemid(dbitem.getItemid());
            itemModel.setDatetime(dbitem.getDatetime());
            itemModel.setUpdatetime(dbitem.getUpdatetime());
        } catch (Exception e) {
            // Returning from the catch block still runs the finally block, so the connection is
            // closed before null reaches the caller.
            return null;
        } finally{
            if (dbCtrl != null) {
                dbCtrl.close();
            }
        }
        return itemModel;
    }
    
    /**
    * 全件のFindBaseItemのデータをDBから取得し、ArrayListにして返却する。データが存在しない場合は空のArrayListを返却する
    * @param context コンテキストオブジェクト
    * @return FindBaseItemのリスト
    */
    public static ArrayList<ItemModel> selectDbAllFindItem(Context context){
        DbCtrl dbCtrl  = null;
        // The list is created before the query, so the caller always receives a non-null list,
        // even when the open or the query fails.
        ArrayList<ItemModel> items = new ArrayList<ItemModel>();
        dbCtrl = new DbCtrl(context);
        try {
            dbCtrl.open();
            ArrayList<DBItem> dbitems = dbCtrl.getFindItems();
            // Rows become models in the order getFindItems returns them, and each model is added
            // only after all its fields are copied.
            for(DBItem dbitem: dbitems){
                ItemModel itemModel = new ItemModel();
                itemModel.setMode(dbitem.getMode());
                itemModel.setSid(String.valueOf(dbitem.getSid()));
                itemModel.setSendid(dbitem.getSendid());
                itemModel.setTitle(dbitem.getTitle());
                itemModel.setComment(dbitem.getComment());
                itemModel.setKeyword(dbitem.getKeyword());
                itemModel.setFilename(dbitem.getFilename());
                itemModel.setFileType(dbitem.getFileType());
                itemModel.setDatetime(dbitem.getDatetime());
                itemModel.setLatitude(dbitem.getLatitude());
                itemModel.setLongitude(dbitem.getLongitude());
                itemModel.setAltitude(dbitem.getAltitude());
                itemModel.setOrtx(dbitem.getOrtx());
                itemModel.setOrty(dbitem.getOrty());
                itemModel.setOrtz(dbitem.getOrtz());
                itemModel.setAddress(dbitem.getAddress());
                itemModel.setCreateloginid(dbitem.getCreateloginid());
                itemModel.setCreateuserid(dbitem.getCreateuserid());
                itemModel.setCreateUser(dbitem.getCreateuser());
                itemModel.setEditUserId(dbitem.getEdituserid());
                itemModel.setEditUser(dbitem.getEdituser());
                itemModel.setItemKind(dbitem.getItemKind());
                itemModel.setOrderno(dbitem.getOrederno());
                itemModel.setItemid(dbitem.getItemid());
                itemModel.setDatetime(dbitem.getDatetime());
                itemModel.setUpdatetime(dbitem.getUpdatetime());
                items.add(itemModel);
            }
        } catch (Exception e) {
            // Models converted before the failure stay in the list, so a partial result looks the
            // same to the caller as a complete one.
            return items;
        } finally{
            if (dbCtrl != null) {
                dbCtrl.close();
            }
        }
        return items;
    }

    /**
    * 全件のSendItemのデータをDBから取得し、ArrayListにして返却する。データが存在しない場合は空のArrayListを返却する
    * @param context コンテキストオブジェクト
    * @return SendItemのリスト
    */
    public static ArrayList<ItemModel> selectDbAllSendItem(Context context){
        DbCtrl dbCtrl  = null;
        ArrayList<ItemModel> items = new ArrayList<ItemModel>();
        dbCtrl = new DbCtrl(context);
        try {
            dbCtrl.open();
            // As with the find rows, a failure partway through stops conversion at the failing row
            // and returns the models built before it.
            ArrayList<DBItem> dbitems = dbCtrl.getSendItems(false);
            for(DBItem dbitem: dbitems){
                ItemModel itemModel = new ItemModel();
                itemModel.setMode(dbitem.getMode());
                itemModel.setSid(String.valueOf(dbitem.getSid()));
                itemModel.setSendid(dbitem.getSendid());
                itemModel.setTitle(dbitem.getTitle());
                itemModel.setComment(dbitem.getComment());
                itemModel.setKeyword(dbitem.getKeyword());
                itemModel.setFilename(dbitem.getFilename());
                itemModel.setFileType(dbitem.getFileType());
                itemModel.setDatetime(dbitem.getDatetime());
                itemModel.setLatitude(dbitem.getLatitude());
                itemModel.setLongitude(dbitem.getLongitude());
                itemModel.setAltitude(dbitem.getAltitude());
                itemModel.setOrtx(dbitem.getOrtx());
                itemModel.setOrty(dbitem.getOrty());
                itemModel.setOrtz(dbitem.getOrtz());
                itemModel.setAddress(dbitem.getAddress());
                itemModel.setCreateloginid(dbitem.getCreateloginid());
                itemModel.setCreateuserid(dbitem.getCreateuserid());
                itemModel.setCreateUser(dbitem.getCreateuser());
                itemModel.setEditUserId(dbitem.getEdituserid());
                itemModel.setEditUser(dbitem.getEdituser());
                itemModel.setItemKind(dbitem.getItemKind());
                itemModel.setOrderno(dbitem.getOrederno());
                itemModel.setItemid(dbitem.getItemid());
                itemModel.setDatetime(dbitem.getDatetime());
                itemModel.setUpdatetime(dbitem.getUpdatetime());
                items.add(itemModel);
            }
        } catch (Exception e) {
            return items;
        } finally{
            if (dbCtrl != null) {
                dbCtrl.close();
            }
        }
        return items;
    }

    /**
    * 指定されたitemidのSendItemに紐づくSendFileItemのデータをDBから取得し、ArrayListにして返却する。データが存在しない場合は空のArrayListを返却する
    * @param context コンテキストオブジェクト
    * @param itemId SendItemのitemid
    * @return SendFileItemのリスト
    */
    public static ArrayList<SerializableFileInfo> selectDbSendFileItem(Context context,
                                                                            int itemId){
        DbCtrl dbCtrl = null;
        ArrayList<SerializableFileInfo> items = new ArrayList<SerializableFileInfo>();

        try {
            // DbCtrl is created inside the try block here, so a constructor failure also yields
            // the empty list, and the null check in finally skips close.
            dbCtrl = new DbCtrl(context);
            dbCtrl.open();
            ArrayList<DBItem> dbFileItems = dbCtrl.getSendFileItems(itemId);
            for (DBItem dbFile : dbFileItems) {
                // Rows in "delete" mode are skipped, so files queued for deletion never reach the
                // caller. TextUtils.equals also accepts a null mode without throwing.
                if(TextUtils.equals(dbFile.getMode(), "delete")){
                    continue;
                }
                SerializableFileInfo fileItem = new SerializableFileInfo();
                // id is read from nofileflag, the field where insertDBSendFileItem stores the file
                // id.
                fileItem.id = String.valueOf(dbFile.getNofileflag());
                fileItem.sid = String.valueOf(dbFile.getSid());
                fileItem.itemid = dbFile.getItemid();
                fileItem.orderNo = dbFile.getOrederno();
                fileItem.fileName = dbFile.getFilename();
                fileItem.fileSize = Utils.str2Int(dbFile.getFileSize());
                fileItem.fileType = dbFile.getFileType();
                fileItem.dateTime = dbFile.getDatetime();
                fileItem.setDateTime = dbFile.getSetdatetime();
                fileItem.upDateTime = dbFile.getUpdatetime();
                fileItem.title = dbFile.getTitle();
                // Only "add" and "update" set a flag. Any other mode, including an empty one,
                // leaves both flags untouched.
                if(TextUtils.equals(dbFile.getMode(), "add")) {
                    fileItem.addFlg = true;
                } else if(TextUtils.equals(dbFile.getMode(), "update")) {
                    fileItem.updateFlg = true;
                }
                items.add(fileItem);
            }
        } catch (Exception e) {
            // A failure returns the files converted so far, so the list can be partial.
            return items;
        } finally{
            if (dbCtrl != null) {
                dbCtrl.close();
            }
        }

        return items;
    }

    /**
    * 全部のSendFileItemのデータをDBから取得し、itemidごとのSparseArrayにして返却する。データが存在しない場合は空のSparseArrayを返却する
    * @param context コンテキストオブジェクト
    * @return itemidごとのSendFileItemのリスト
    */
    public static SparseArray<ArrayList<SerializableFileInfo>> selectDbAllSendFileItem(Context context){
        DbCtrl dbCtrl = null;
        // Keys are item ids. Each value holds that item's non-deleted files in the order
        // getSendAllFileItems returns them.
        SparseArray<ArrayList<SerializableFileInfo>> items = new SparseArray<ArrayList<SerializableFileInfo>>();

        try {
            dbCtrl = new DbCtrl(context);
            dbCtrl.open();
            ArrayList<DBItem> dbFileItems = dbCtrl.getSendAllFileItems();
            for (DBItem dbFile : dbFileItems) {
                if(TextUtils.equals(dbFile.getMode(), "delete")){
                    continue;
                }
                // A list is created the first time an item id appears. An item whose file rows are
                // all in "delete" mode gets no key at all, so callers must treat a null from get
                // as meaning no files.
                if(items.get(dbFile.getItemid()) == null) {
                    items.put(dbFile.getItemid(), new ArrayList<>());
                }
                ArrayList<SerializableFileInfo> fileInfos = items.get(dbFile.getItemid());
                SerializableFileInfo fileItem = new SerializableFileInfo();
                fileItem.id = String.valueOf(dbFile.getNofileflag());
                fileItem.sid = String.valueOf(dbFile.getSid());
                fileItem.itemid = dbFile.getItemid();
                fileItem.orderNo = dbFile.getOrederno();
                fileItem.fileName = dbFile.getFilename();
                fileItem.fileSize = Utils.str2Int(dbFile.getFileSize());
                fileItem.fileType = dbFile.getFileType();
                fileItem.dateTime = dbFile.getDatetime();
                fileItem.setDateTime = dbFile.getSetdatetime();
                fileItem.upDateTime = dbFile.getUpdatetime();
                fileItem.title = dbFile.getTitle();
                if(TextUtils.equals(dbFile.getMode(), "add")) {
                    fileItem.addFlg = true;
                } else if(TextUtils.equals(dbFile.getMode(), "update")) {
                    fileItem.updateFlg = true;
                }
                // The list was fetched from the SparseArray, so adding to it updates the stored
                // value without another put.
                fileInfos.add(fileItem);
            }
        } catch (Exception e) {
            return items;
        } finally{
            if (dbCtrl != null) {
                dbCtrl.close();
            }
        }

        return items;
    }

    /**
    * SendItemの項目のうち、ItemIdの最小値から1を引いた値を返却する。その値が0以上の場合は-1を返却する
    * @param context コンテキストオブジェクト
    * @return 新しい仮のItemId
    */
    public static int selectDbSendItemMinItemId(Context context){
        DbCtrl dbCtrl  = null;
        int result = 0;
        try {
            dbCtrl = new DbCtrl(context);
            dbCtrl.open();
            // A failure to open or query leaves result at 0, which the adjustment below turns into
            // -1.
            result = dbCtrl.getSendItemMinItemId();
        } catch (Exception e) {
            result = 0;
        } finally{
            if (dbCtrl != null) {
                dbCtrl.close();
            }
        }
        // After subtracting one, any value at 0 or above is forced to -1, so the result is always
        // negative. For example, a stored minimum of -3 gives -4, a minimum of 5 gives 4 and then
        // -1, and a failed query gives 0 and then -1. Integer.MIN_VALUE wraps to Integer.MAX_VALUE
        // on decrement, which also becomes -1.
        result--;
        if (result >= 0 ) {
            result = -1;
        }
        return result;
    }

    /**
    * ItemReportItemのデータをDB(ItemReport)に保存する
    * @param context コンテキストオブジェクト
    * @param itemId 対象のitemid
    */
    public boolean insertDBSendReportItem(Context context, int itemId){
        DbCtrl dbCtrl  = null;
        boolean result = false;
        // The user comes from preferences, the same source the item inserts use for the creator
        // login id.
        UserModel user = Utils.createUserFromPreferenceData(context);
        DbReportItem dbitem = new DbReportItem();
        // Both ids are parsed with Integer.valueOf before the try block, so a null or non-numeric
        // value throws NumberFormatException to the caller instead of returning false.
        dbitem.setLoginid(Integer.valueOf(user.getId()));
        dbitem.setLoginid(Integer.valueOf(user.getLoginid()));
        dbitem.setItemid(itemId);
        // The report type, contents, time and after-URI are set to empty strings; only the login
        // id and item id carry data.
        dbitem.setReporttype("");
        dbitem.setReportcontents("");
        dbitem.setReportdatetime("");
        dbitem.setAfteruri("");
        dbCtrl = new DbCtrl(context);
        try {
            dbCtrl.open();
            // Any insert result other than -1 counts as success, and exceptions are logged and
            // turned into false, as in the other inserts.
            result = dbCtrl.insertItemReport(dbitem) != -1;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            result = false;
        } finally{
            if (dbCtrl != null) {
                dbCtrl.close();
            }
        }
        return result;
    }

    /**
    * 同じ対象に対しitemidを上書き更新する。
    * SendItemのitemid(oldItemId)を上書き、紐づくSendFileItemのitemid(oldItemId)を上書きする。
    * 
    * @param context コンテキストオブジェクト
    * @param oldItemId 更新対象のSendItemのitemid
    * @param newItemId 新しく振られたサーバー側のitemid
    */
    public static void updateDbSendItemAndFileForItemId(Context context, int oldItemId, int newItemId){
        DbCtrl dbCtrl  = null;
        try {
            dbCtrl = new DbCtrl(context);
            dbCtrl.open();
            // The item row and its file rows are rewritten in a single DbCtrl call. Failures are
            // swallowed and the method returns normally, so the caller gets no signal if the ids
            // were left unchanged.
            dbCtrl.updateDbSendItemAndFileItem(oldItemId, newItemId);
        } catch (Exception e) {
            return;
        } finally{
            if (dbCtrl != null) {
                dbCtrl.close();
            }
        }
    }

    /**
    * SendItemの項目のうち、指定されたitemidのレコードを削除する。
    * 
    * @param context コンテキストオブジェクト
    * @param itemId 削除対象のSendItemのitemid
    */
    public static void deleteDbSendItem(Context context, int itemId){
        DbCtrl dbCtrl  = null;
        try {
            dbCtrl = new DbCtrl(context);
            dbCtrl.open();
            // Only send-item rows with this item id are targeted. Errors are swallowed, so an id
            // with no matching row and a failed delete look the same to the caller.
            dbCtrl.deleteSendItemByItemId(itemId);
        } catch (Exception e) {
            return;
        } finally{
            if (dbCtrl != null) {
                dbCtrl.close();
            }
        }
    }

    /**
    * FindBaseItemの全件のレコードを削除する。
    * 
    * @param context コンテキストオブジェクト
    */
    public static void deleteDbAllFindItem(Context context){
        DbCtrl dbCtrl  = null;
        try {
            dbCtrl = new DbCtrl(context);
            dbCtrl.open();
            // Every find-result row is removed. Because errors are swallowed, a caller that
            // refills the rows with insertDBFindItems cannot tell whether the old rows were
            // actually cleared.
            dbCtrl.deleteAllFindItem();
        } catch (Exception e) {
            return;
        } finally{
            if (dbCtrl != null) {
                dbCtrl.close();
            }
        }
    }

    /**
    * SendItemの全件のレコードを削除する。
    * 
    * @param context コンテキストオブジェクト
    */
    public static void deleteDbAllSendItem(Context context){
        DbCtrl dbCtrl  = null;
        try {
            dbCtrl = new DbCtrl(context);
            dbCtrl.open();
            // Every send-item row is removed, with the same silent failure handling as the other
            // deletes.
            dbCtrl.deleteAllSendItem();
        } catch (Exception e) {
            return;
        } finally{
            if (dbCtrl != null) {
                dbCtrl.close();
            }
        }
    }

}
