/*
 * Keeps the app's local SQLite store of three tables: a send list and a find list that share one
 * wide row layout, and a report list. A DbCtrl is built with a Context, which fixes the database
 * file under the app's files directory, and open() must run before any other call because every
 * insert, query, update and delete here goes through the one handle it sets. Rows are written from
 * DBItem or DbReportItem objects as ContentValues and read back through fixed column arrays whose
 * positions drive the cursor index reads. In the send and find tables a record-kind column tells
 * item rows (0) from file rows (1), and file rows are tied to their item through a shared itemid.
 * The inner helper builds the tables and, on a version change, drops and rebuilds them.
 */
package com.co.aldefen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import com.co.aldefen.models.DBItem;
import com.co.aldefen.models.DbReportItem;
import com.co.aldefen.utils.Utils;

import java.util.ArrayList;

/**
 * テーブル並びコラム定義用クラス
 */
public class DbCtrl {
    /**
     * Class simple name, used as the log tag when getSendItem catches an exception.
     */
    public static final String TAG = DbCtrl.class.getSimpleName();

    /**
     * Schema version passed to the helper; the upgrade hook, onUpgrade below, discards every row
     * by dropping all three tables and recreating them.
     */
    private static final int DB_VERSION = 12;
    /**
     * File name only; the constructor joins it to the app's private files directory to make the
     * full path.
     */
    static String DB_FILE = "sococa.db";

    /**
     * Find list table; same row layout as the send list except that it has no flag column and its
     * sendid is declared integer.
     */
    static String DB_TABLE_FIND_LIST = "table_findlist";
    /**
     * Send list table, the only one with a flag column, which editItem writes and getItemsFromFlag
     * filters on.
     */
    static String DB_TABLE_SEND_LIST = "table_sendlist";
	
	/**
	 * Report table, written from DbReportItem objects and read back newest id first by
	 * getItemsReport.
	 */
	static String DB_TABLE_REPORT    = "table_report";

    /**
     * SQLite's internal table that keeps, per table name, the largest autoincrement id handed out;
     * the deleteAll methods reset its seq so ids restart from 1.
     */
    static String DB_SQLITESEQUENEC  = "sqlite_sequence";
	static String DB_TABLEUSER = "table_user";
	//id

    static String COLUMN_ID           = "id";
    //送信したときに発番するID
    static String COLUMN_SID          = "sid";
    static String COLUMN_SENDID       = "sendid";
    static String COLUMN_FILETYPE     = "fileType";
    static String COLUMN_FILENAME     = "fileName";
    static String COLUMN_FILESIZE     = "fileSize";
    static String COLUMN_DATETIME     = "datetime";
    static String COLUMN_SETDATETIME  = "setdatetime";
    static String COLUMN_UPDATETIME   = "updatetime";
    static String COLUMN_TITLE        = "title";
    static String COLUMN_COMMENT      = "comment";
    static String COLUMN_KEYWORD      = "keyword";
    static String COLUMN_LAT          = "lat";
    static String COLUMN_LON          = "lon";
	static String COLUMN_ALT          = "alt";
	static String COLUMN_ORTX         = "ortx";
	static String COLUMN_ORTY         = "orty";
	static String COLUMN_ORTZ         = "ortz";
	static String COLUMN_ADDRESS      = "address";
    static String COLUMN_MEMO         = "memo";
    /**
     * Exists only in the send table; the find table has no such column.
     */
    static String COLUMN_FLAG         = "flag";
    static String COLUMN_DELFLAG      = "delflag";
    static String COLUMN_MODE         = "mode";

	/**
	 * Column names of sqlite_sequence: the table name and its last issued id.
	 */
	static String COLUMDB_NAME        = "name";
	static String COLUMDB_SEQ         = "seq";

	static String COLUMN_CREATELOGINID = "createLoginid";
	static String COLUMN_CREATEUSERID = "createuserid";
	static String COLUMN_ENTRYLOGINID = "entryloginid";	// 投稿者のloginID
	static String COLUMN_CREATEUSER   = "createuser";
	static String COLUMN_EDITUSERID   = "edituserid";
	static String COLUMN_EDITUSER     = "edituser";
	static String COLUMN_TEMPFILENAME = "tempfileName";
	static String COLUMN_ITEMKIND        = "itemkind";
	/**
	 * Position of a file row among the files of one item; file queries sort by it ascending.
	 */
	static String COLUMN_ORDERNO         = "orderno";
	static String COLUMN_NOFILEFLAG      = "nofileflag";

	static String COLUMN_AC              = "ac";
	static String COLUMN_DB_RECORDKIND   = "dbrecoadkind";   //項目か画像・文書ファイルか

	static String COLUMN_LOGINID         = "loginid";
	/**
	 * Links rows together: an item row and its file rows carry the same itemid, and report rows
	 * store one too.
	 */
	static String COLUMN_ITEMID          = "itemid";
	static String COLUMN_REPORTTYPE      = "reporttype";
	static String COLUMN_REPORTCONTENTS  = "reportcontents";
	static String COLUMN_REPORTDATETIME  = "reportdatetime";
	static String COLUMN_AFTERURI        = "afteruri";

	// path
	public static final String DATA_PATH = Environment.getExternalStorageDirectory().getPath() + "/sococa/";


	// 項目か写真・文書ファイルか
	public static int RECORD_KIND_ITEM   = 0;
	/**
	 * Stored in the record-kind column: item rows get RECORD_KIND_ITEM (0) above and file rows
	 * this value (1); queries splice the number straight into their WHERE text, so changing either
	 * value changes which existing rows they match.
	 */
	public static int RECORD_KIND_FILE   = 1;

    /**
     * Opens and builds the database; created once in the constructor and reused by every open().
     */
    private DBOpenHelper helper = null;
    /**
     * Shared handle for all reads and writes; null until open() sets it, and close() closes it
     * without clearing the field.
     */
    private SQLiteDatabase mDB = null;
    /**
     * Full path of the database file, used both to open it and, in open's recovery path, to delete
     * it.
     */
    private String dbFilePath = null;
    
    /**
     * Only fixes the file path and builds the helper; no database is opened until open() is
     * called.
     */
    public DbCtrl(Context context){
    	// The path is the files directory, a slash, then sococa.db.
    	dbFilePath = context.getFilesDir() + "/" + DbCtrl.DB_FILE;
    	helper = new DBOpenHelper(context, dbFilePath, null, DB_VERSION);
    }

    /**
     * Public entry that opens with this object's own helper; it must run before any insert, query,
     * update or delete, since those use mDB without checking it.
     */
    public void open() {
        open(helper);
    }

    /**
     * Asks for a writable database and, on an SQLiteException, recovers in one of three ways
     * depending on the state of the helper and the file.
     */
    private void open(DBOpenHelper helper) {
        try {
        	mDB = helper.getWritableDatabase();
        } catch (SQLiteException e){
            // When the helper reports the database locked, nothing is retried and mDB keeps its
            // earlier value, which is null on a first open; fillInStackTrace only refreshes the
            // trace on the caught exception.
            if(helper.isDbLocked()) {
                e.fillInStackTrace();
            } else {
                // Otherwise a file that exists but could not be opened is deleted and opened
                // writable again, so the helper starts from an empty database and every stored row
                // is lost.
                if(Utils.existsFile(dbFilePath)) {
                    Utils.deleteFile(dbFilePath);
                    mDB = helper.getWritableDatabase();
                } else {
                    // With no file at all a read-only open is tried instead; an exception from
                    // either retry is not caught here and reaches the caller.
                    mDB = helper.getReadableDatabase();
                }
            }
        }
    }

    /**
     * Closes the handle if open() set one; the field keeps the closed object, so later calls
     * operate on a closed database.
     */
    public void close(){
        if(mDB != null){
            mDB.close();
        }
    }

    //データ登録(SendItem)
    public long insertSendItem(DBItem item, int DbRecordType){
        // Copies every DBItem field that has a send-table column into one row; id is left out so
        // the table assigns it, and flag is not written.
        ContentValues values = new ContentValues();
        values.put(DbCtrl.COLUMN_SID, item.getSid());
        values.put(DbCtrl.COLUMN_SENDID, item.getSendid());
        values.put(DbCtrl.COLUMN_MODE, item.getMode());
        values.put(DbCtrl.COLUMN_FILETYPE, item.getFileType());
        values.put(DbCtrl.COLUMN_FILENAME, item.getFilename());
        values.put(DbCtrl.COLUMN_DATETIME, item.getDatetime());
        values.put(DbCtrl.COLUMN_SETDATETIME,item.getSetdatetime());
        values.put(DbCtrl.COLUMN_UPDATETIME, item.getUpdatetime());
        values.put(DbCtrl.COLUMN_TITLE, item.getTitle());
        values.put(DbCtrl.COLUMN_COMMENT, item.getComment());
        values.put(DbCtrl.COLUMN_KEYWORD, item.getKeyword());
        values.put(DbCtrl.COLUMN_LAT,item.getLatitude());
        values.put(DbCtrl.COLUMN_LON, item.getLongitude());
        values.put(DbCtrl.COLUMN_ALT, item.getAltitude());
        values.put(DbCtrl.COLUMN_ORTX, item.getOrtx());
        values.put(DbCtrl.COLUMN_ORTY, item.getOrty());
        values.put(DbCtrl.COLUMN_ORTZ, item.getOrtz());
        values.put(DbCtrl.COLUMN_ADDRESS, item.getAddress());

		values.put(DbCtrl.COLUMN_CREATELOGINID, item.getCreateloginid());
		values.put(DbCtrl.COLUMN_CREATEUSERID, item.getCreateuserid());
		values.put(DbCtrl.COLUMN_CREATEUSER, item.getCreateuser());
		values.put(DbCtrl.COLUMN_EDITUSERID, item.getEdituserid());
		values.put(DbCtrl.COLUMN_EDITUSER, item.getEdituser());

		values.put(DbCtrl.COLUMN_ENTRYLOGINID, item.getEntyloginid());
		values.put(DbCtrl.COLUMN_TEMPFILENAME, item.getTempfilename());
		values.put(DbCtrl.COLUMN_ITEMKIND,     item.getItemKind());
		values.put(DbCtrl.COLUMN_ITEMID,       item.getItemid());
		values.put(DbCtrl.COLUMN_ORDERNO,      item.getOrederno());

		values.put(DbCtrl.COLUMN_NOFILEFLAG,   item.getNofileflag());
		values.put(DbCtrl.COLUMN_AC,           item.getAc());

		//項目か写真か区別するための情報
		values.put(DbCtrl.COLUMN_DB_RECORDKIND, DbRecordType);

        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that
        // value is passed back as is; the caller's DbRecordType, normally RECORD_KIND_ITEM or
        // RECORD_KIND_FILE, decides which send queries will later find the row.
        long rowId = mDB.insert(DbCtrl.DB_TABLE_SEND_LIST, null, values);

        return rowId;
    }

    //データ登録(FindItem)
	//DbRecordTypeで項目か写真か区別
    public long insertFindItem(DBItem item, int DbRecordType){
        // Builds the same values as insertSendItem, entryloginid included, but writes them to the
        // find table.
        ContentValues values = new ContentValues();
        values.put(DbCtrl.COLUMN_SID, item.getSid());
        values.put(DbCtrl.COLUMN_SENDID, item.getSendid());
        values.put(DbCtrl.COLUMN_MODE, item.getMode());
        values.put(DbCtrl.COLUMN_FILETYPE, item.getFileType());
        values.put(DbCtrl.COLUMN_FILENAME, item.getFilename());
        values.put(DbCtrl.COLUMN_DATETIME, item.getDatetime());
		values.put(DbCtrl.COLUMN_SETDATETIME, item.getSetdatetime());
        values.put(DbCtrl.COLUMN_UPDATETIME, item.getUpdatetime());

        values.put(DbCtrl.COLUMN_TITLE, item.getTitle());
        values.put(DbCtrl.COLUMN_COMMENT, item.getComment());
        values.put(DbCtrl.COLUMN_KEYWORD, item.getKeyword());
        values.put(DbCtrl.COLUMN_LAT,item.getLatitude());
        values.put(DbCtrl.COLUMN_LON, item.getLongitude());
        values.put(DbCtrl.COLUMN_ALT, item.getAltitude());
        values.put(DbCtrl.COLUMN_ORTX, item.getOrtx());
        values.put(DbCtrl.COLUMN_ORTY, item.getOrty());
        values.put(DbCtrl.COLUMN_ORTZ, item.getOrtz());
        values.put(DbCtrl.COLUMN_ADDRESS, item.getAddress());

		values.put(DbCtrl.COLUMN_CREATELOGINID, item.getCreateloginid());
		values.put(DbCtrl.COLUMN_CREATEUSERID, item.getCreateuserid());
		values.put(DbCtrl.COLUMN_CREATEUSER, item.getCreateuser());
		values.put(DbCtrl.COLUMN_EDITUSERID, item.getEdituserid());
		values.put(DbCtrl.COLUMN_EDITUSER, item.getEdituser());

		values.put(DbCtrl.COLUMN_ENTRYLOGINID, item.getEntyloginid());
		values.put(DbCtrl.COLUMN_TEMPFILENAME, item.getTempfilename());
		values.put(DbCtrl.COLUMN_ITEMKIND,     item.getItemKind());
		values.put(DbCtrl.COLUMN_ITEMID,       item.getItemid());
		values.put(DbCtrl.COLUMN_ORDERNO,      item.getOrederno());

		values.put(DbCtrl.COLUMN_NOFILEFLAG,   item.getNofileflag());
		values.put(DbCtrl.COLUMN_AC,           item.getAc());

		//項目か写真か区別するための情報
		values.put(DbCtrl.COLUMN_DB_RECORDKIND, DbRecordType);


        // Returns the new row id or -1; insertFindItems ignores this value.
        long rowId = mDB.insert(DbCtrl.DB_TABLE_FIND_LIST, null, values);

        return rowId;
    }



    //長い時間がかかるので、トランザクションを効かせて
    public void insertFindItems(ArrayList<DBItem> dbItems, int DbRecordType){
		// Size is read once before the loop, so the list must not change while the batch runs.
		int count = dbItems.size();
		try {
			// One transaction around the whole batch gives a single commit instead of one per row.
			mDB.beginTransaction();
			for (int i = 0; i < count; i++) {
				DBItem item = dbItems.get(i);

				// A row that fails returns -1 without throwing and the loop goes on; only an
				// exception skips setTransactionSuccessful, and then endTransaction rolls back
				// every row of the batch.
				insertFindItem(item, DbRecordType); // DB
			}
			mDB.setTransactionSuccessful();
		} finally {
			// Runs even when an exception escapes, so the transaction is always ended; without the
			// success mark it is rolled back.
			mDB.endTransaction();
		}
    }

    //報告臭いのデータ登録(レポート)
    public long insertItemReport(DbReportItem reportItem){
        // A non-zero id is taken from the item; 0, the default, is left to autoincrement. A value
        // already present in the table makes the insert fail and return -1.
        ContentValues values = new ContentValues();
        if (reportItem.getId() != 0) {
            values.put(DbCtrl.COLUMN_ID, reportItem.getId());
        }
		// The remaining fields are copied as given; loginid and itemid land in int columns.
		values.put(DbCtrl.COLUMN_LOGINID, reportItem.getLoginid());
		values.put(DbCtrl.COLUMN_ITEMID, reportItem.getItemid());
		values.put(DbCtrl.COLUMN_REPORTTYPE, reportItem.getReporttype());
		values.put(DbCtrl.COLUMN_REPORTCONTENTS, reportItem.getReportcontents());
		values.put(DbCtrl.COLUMN_REPORTDATETIME, reportItem.getReportdatetime());
		values.put(DbCtrl.COLUMN_AFTERURI, reportItem.getAfteruri());

        // Because id is the integer primary key, the returned row id equals the supplied id
        // whenever one was given.
        long rowId = mDB.insert(DbCtrl.DB_TABLE_REPORT, null, values);

        return rowId;
    }

	//報告臭いも長い時間がかかるので、トランザクションを効かせて
	public void insertItemsReport(ArrayList<DbReportItem> reportItems){
		int count = reportItems.size();
		try {
			mDB.beginTransaction();
			for (int i = 0; i < count; i++) {
				DbReportItem reportItem = reportItems.get(i);

				// Same batching as insertFindItems: a failing row returns -1 and does not stop the
				// loop, so with ids supplied a row whose id already exists is left out while the
				// rest commit.
				insertItemReport(reportItem); // DB
			}
			mDB.setTransactionSuccessful();
		} finally {
			mDB.endTransaction();
		}
	}

	//sendテーブルの全データを削除
    public int deleteAllSendItem(){
        try {
			ContentValues values = new ContentValues();
			values.put(DbCtrl.COLUMDB_SEQ, 0);
			// Sets this table's seq in sqlite_sequence to 0 so the next autoincrement id is 1 once
			// the table is empty; if the table has never held a row there is no entry and zero
			// rows are updated.
			mDB.update(DbCtrl.DB_SQLITESEQUENEC, values, COLUMDB_NAME + "=?", new String[]{DB_TABLE_SEND_LIST});

			// Deleting with a null WHERE removes every row and returns how many were removed.
			return mDB.delete(DB_TABLE_SEND_LIST, null, null);
		}catch(Exception e){
		}
		// Reached only when an exception was caught, which is dropped without logging; -1 marks
		// that failure, unlike 0, which means the table was already empty.
		return -1;
    }

	//findテーブルの全データを削除
	public int deleteAllFindItem(){
		try {
			ContentValues values = new ContentValues();
			values.put(DbCtrl.COLUMDB_SEQ, 0);
			// Same two steps as deleteAllSendItem, applied to the find table.
			mDB.update(DbCtrl.DB_SQLITESEQUENEC, values, COLUMDB_NAME + "=?", new String[]{DB_TABLE_FIND_LIST});

			return mDB.delete(DbCtrl.DB_TABLE_FIND_LIST, null, null);
		}catch(Exception e){
		}
		return -1;
	}

	//報告臭いの全データを削除
	public int deleteAllItemReport(){
		try {
			ContentValues values = new ContentValues();
			values.put(DbCtrl.COLUMDB_SEQ, 0);
			// Same two steps as deleteAllSendItem, applied to the report table.
			mDB.update(DbCtrl.DB_SQLITESEQUENEC, values, COLUMDB_NAME + "=?", new String[]{DB_TABLE_REPORT});

			return mDB.delete(DbCtrl.DB_TABLE_REPORT, null, null);
		}catch(Exception e){
		}
		return -1;
	}

    //Send_ListをArrayに格納
    public ArrayList<DBItem> getSendItems(){
    	ArrayList<DBItem> dbItems = new ArrayList<DBItem>();

    	// Column order here fixes the cursor indexes read below, from 0 for id through 29 for
    	// edituser; adding or moving a column means renumbering every getX call after it.
    	// entryloginid, flag and the record kind are not read.
    	String [] sendColums = {
    		DbCtrl.COLUMN_ID,
    		DbCtrl.COLUMN_SID,
    		DbCtrl.COLUMN_SENDID,
    		DbCtrl.COLUMN_MODE,
    		DbCtrl.COLUMN_FILETYPE,
    		DbCtrl.COLUMN_FILENAME,
    		DbCtrl.COLUMN_DATETIME,
    		DbCtrl.COLUMN_SETDATETIME,
    		DbCtrl.COLUMN_UPDATETIME,
    		DbCtrl.COLUMN_TITLE,
    		DbCtrl.COLUMN_COMMENT,
    		DbCtrl.COLUMN_KEYWORD,
    		DbCtrl.COLUMN_LAT,
    		DbCtrl.COLUMN_LON,
    		DbCtrl.COLUMN_ALT,
    		DbCtrl.COLUMN_ORTX,
    		DbCtrl.COLUMN_ORTY,
    		DbCtrl.COLUMN_ORTZ,
    		DbCtrl.COLUMN_ADDRESS,
			DbCtrl.COLUMN_CREATELOGINID,
			DbCtrl.COLUMN_CREATEUSERID,
			DbCtrl.COLUMN_TEMPFILENAME,
			DbCtrl.COLUMN_ITEMKIND,
			DbCtrl.COLUMN_ITEMID,
			DbCtrl.COLUMN_ORDERNO,
			DbCtrl.COLUMN_NOFILEFLAG,
			DbCtrl.COLUMN_AC,
			DbCtrl.COLUMN_CREATEUSER,
			DbCtrl.COLUMN_EDITUSERID,
			DbCtrl.COLUMN_EDITUSER,
			};

    	// No WHERE and no ORDER BY, so item and file rows both come back, in whatever order SQLite
    	// returns them.
    	Cursor cursor = mDB.query(DbCtrl.DB_TABLE_SEND_LIST, sendColums, null, null, null, null, null);

    	// On an empty result there is no row to read, which is why the reads run only when count
    	// is above 0; the do-while then reads the first row before moveToNext advances.
    	cursor.moveToFirst();
    	int count = cursor.getCount();

    	if(count>0){
	    	do{
	    		DBItem send = new DBItem();

	    		send.setId(cursor.getInt(0));
	    		send.setSid(cursor.getInt(1));
	    		send.setSendid(cursor.getString(2));
	    		send.setMode(cursor.getString(3));
	    		send.setFileType(cursor.getString(4));
	    		send.setFilename(cursor.getString(5));
	    		send.setDatetime(cursor.getString(6));
	    		send.setSetdatetime(cursor.getString(7));
	    		send.setUpdatetime(cursor.getString(8));
	    		send.setTitle(cursor.getString(9));
	    		send.setComment(cursor.getString(10));
	    		send.setKeyword(cursor.getString(11));
	    		// Latitude, longitude, altitude and the three orientation values are all read back
	    		// with getFloat.
	    		send.setLatitude(cursor.getFloat(12));
	    		send.setLongitude(cursor.getFloat(13));
	    		send.setAltitude(cursor.getFloat(14));
	    		send.setOrtx(cursor.getFloat(15));
	    		send.setOrty(cursor.getFloat(16));
	    		send.setOrtz(cursor.getFloat(17));
	    		send.setAddress(cursor.getString(18));
				send.setCreateloginid(cursor.getString(19));
				send.setCreateuserid(cursor.getString(20));
				send.setTempfilename(cursor.getString(21));

				send.setItemKind(cursor.getInt(22));

				send.setItemid(cursor.getInt(23));
				send.setOrederno(cursor.getInt(24));
				send.setNofileflag(cursor.getInt(25));
				send.setAc(cursor.getString(26));
				send.setCreateuser(cursor.getString(27));
				send.setEdituserid(cursor.getString(28));
				send.setEdituser(cursor.getString(29));

	    		dbItems.add(send);

	    	}while(cursor.moveToNext());

    	}

    	cursor.close();

    	return dbItems;
    }

	/**
	 * itemid指定でDBItemを返す
	 * @param itemid
	 * @return
	 */
	public DBItem getSendItem(int itemid){
		// Stays null unless exactly one row matches.
		DBItem dbItem = null;
		Cursor cursor = null;

		String [] sendColums = {
				DbCtrl.COLUMN_ID,
				DbCtrl.COLUMN_SID,
				DbCtrl.COLUMN_SENDID,
				DbCtrl.COLUMN_MODE,
				DbCtrl.COLUMN_FILETYPE,
				DbCtrl.COLUMN_FILENAME,
				DbCtrl.COLUMN_DATETIME,
				DbCtrl.COLUMN_SETDATETIME,
				DbCtrl.COLUMN_UPDATETIME,
				DbCtrl.COLUMN_TITLE,
				DbCtrl.COLUMN_COMMENT,
				DbCtrl.COLUMN_KEYWORD,
				DbCtrl.COLUMN_LAT,
				DbCtrl.COLUMN_LON,
				DbCtrl.COLUMN_ALT,
				DbCtrl.COLUMN_ORTX,
				DbCtrl.COLUMN_ORTY,
				DbCtrl.COLUMN_ORTZ,
				DbCtrl.COLUMN_ADDRESS,
				DbCtrl.COLUMN_CREATELOGINID,
				DbCtrl.COLUMN_CREATEUSERID,
				DbCtrl.COLUMN_TEMPFILENAME,
				DbCtrl.COLUMN_ITEMKIND,
				DbCtrl.COLUMN_ITEMID,
				DbCtrl.COLUMN_ORDERNO,
				DbCtrl.COLUMN_NOFILEFLAG,
				DbCtrl.COLUMN_AC,
				DbCtrl.COLUMN_CREATEUSER,
				DbCtrl.COLUMN_EDITUSERID,
				DbCtrl.COLUMN_EDITUSER
		};

		// Matches item rows only: the itemid is bound as a parameter while the record kind 0 is
		// written into the SQL text.
		String where = DbCtrl.COLUMN_ITEMID + " =? AND "
				+ DbCtrl.COLUMN_DB_RECORDKIND + " = "
				+ RECORD_KIND_ITEM;

		String[] columnValues = {String.valueOf(itemid)};

		try {
			cursor = mDB.query(DbCtrl.DB_TABLE_SEND_LIST, sendColums,
					where, columnValues, null, null, null);

			cursor.moveToFirst();
			int count = cursor.getCount();
			// Zero matches and more than one match both leave dbItem null, so a caller cannot tell
			// them apart from the return value.
			if (count==1) {
				DBItem send = new DBItem();

				send.setId(cursor.getInt(0));
				send.setSid(cursor.getInt(1));
				send.setSendid(cursor.getString(2));
				send.setMode(cursor.getString(3));
				send.setFileType(cursor.getString(4));
				send.setFilename(cursor.getString(5));
				send.setDatetime(cursor.getString(6));
				send.setSetdatetime(cursor.getString(7));
				send.setUpdatetime(cursor.getString(8));
				send.setTitle(cursor.getString(9));
				send.setComment(cursor.getString(10));
				send.setKeyword(cursor.getString(11));
				send.setLatitude(cursor.getFloat(12));
				send.setLongitude(cursor.getFloat(13));
				send.setAltitude(cursor.getFloat(14));
				send.setOrtx(cursor.getFloat(15));
				send.setOrty(cursor.getFloat(16));
				send.setOrtz(cursor.getFloat(17));
				send.setAddress(cursor.getString(18));
				send.setCreateloginid(cursor.getString(19));
				send.setCreateuserid(cursor.getString(20));
				send.setTempfilename(cursor.getString(21));

				send.setItemKind(cursor.getInt(22));
				send.setItemid(cursor.getInt(23));

				send.setOrederno(cursor.getInt(24));
				send.setNofileflag(cursor.getInt(25));
				send.setAc(cursor.getString(26));
				send.setCreateuser(cursor.getString(27));
				send.setEdituserid(cursor.getString(28));
				send.setEdituser(cursor.getString(29));

				dbItem = send;
			}
		}catch(Exception e){
			// Any exception while querying or reading is logged at debug level and turned into a
			// null return; finally still closes the cursor.
			Log.d(TAG, e.getMessage());
			return null;
		}finally{
			// The cursor is still null when query itself threw.
			if (cursor != null) {
				cursor.close();
			}
		}

		return dbItem;
	}

    // Item←日付順でデータを用意
    public ArrayList<DBItem> getSendItems(boolean lateFlag){
    	ArrayList<DBItem> dbItems = new ArrayList<DBItem>();

    	String [] sendColums = {
    			DbCtrl.COLUMN_ID,
    			DbCtrl.COLUMN_SID,
    			DbCtrl.COLUMN_SENDID,
    			DbCtrl.COLUMN_MODE,
    			DbCtrl.COLUMN_FILETYPE,
    			DbCtrl.COLUMN_FILENAME,
    			DbCtrl.COLUMN_DATETIME,
    			DbCtrl.COLUMN_SETDATETIME,
    			DbCtrl.COLUMN_UPDATETIME,
    			DbCtrl.COLUMN_TITLE,
    			DbCtrl.COLUMN_COMMENT,
    			DbCtrl.COLUMN_KEYWORD,
    			DbCtrl.COLUMN_LAT,
    			DbCtrl.COLUMN_LON,
    			DbCtrl.COLUMN_ALT,
    			DbCtrl.COLUMN_ORTX,
    			DbCtrl.COLUMN_ORTY,
    			DbCtrl.COLUMN_ORTZ,
    			DbCtrl.COLUMN_ADDRESS,
				DbCtrl.COLUMN_CREATELOGINID,
				DbCtrl.COLUMN_CREATEUSERID,
				DbCtrl.COLUMN_TEMPFILENAME,
				DbCtrl.COLUMN_ITEMKIND,
				DbCtrl.COLUMN_ITEMID,
				DbCtrl.COLUMN_ORDERNO,
				DbCtrl.COLUMN_NOFILEFLAG,
				DbCtrl.COLUMN_AC,
				DbCtrl.COLUMN_CREATEUSER,
				DbCtrl.COLUMN_EDITUSERID,
				DbCtrl.COLUMN_EDITUSER
				};

		// Item rows only; the file rows of an item are fetched by getSendFileItems.
		String where = DbCtrl.COLUMN_DB_RECORDKIND + " = " + RECORD_KIND_ITEM;
    	Cursor cursor;

    	// lateFlag true gives newest updatetime first, false oldest first; the column is TEXT, so
    	// order follows string comparison, in which '10' sorts before '9' unless values share a
    	// fixed-width format.
    	if(lateFlag){	// 新しい順
    		cursor = mDB.query(DbCtrl.DB_TABLE_SEND_LIST, sendColums, where, null, null, null, DbCtrl.COLUMN_UPDATETIME + " DESC");
    	}else{		// 古い順
    		cursor = mDB.query(DbCtrl.DB_TABLE_SEND_LIST, sendColums, where, null, null, null, DbCtrl.COLUMN_UPDATETIME + " ASC");
    	}

    	cursor.moveToFirst();
    	int count = cursor.getCount();

    	if(count>0){
	    	do{
	    		DBItem send = new DBItem();

	    		send.setId(cursor.getInt(0));
	    		send.setSid(cursor.getInt(1));
	    		send.setSendid(cursor.getString(2));
	    		send.setMode(cursor.getString(3));
	    		send.setFileType(cursor.getString(4));
	    		send.setFilename(cursor.getString(5));
	    		send.setDatetime(cursor.getString(6));
	    		send.setSetdatetime(cursor.getString(7));
	    		send.setUpdatetime(cursor.getString(8));
	    		send.setTitle(cursor.getString(9));
	    		send.setComment(cursor.getString(10));
	    		send.setKeyword(cursor.getString(11));
	    		send.setLatitude(cursor.getFloat(12));
	    		send.setLongitude(cursor.getFloat(13));
	    		send.setAltitude(cursor.getFloat(14));
	    		send.setOrtx(cursor.getFloat(15));
	    		send.setOrty(cursor.getFloat(16));
	    		send.setOrtz(cursor.getFloat(17));
	    		send.setAddress(cursor.getString(18));
				send.setCreateloginid(cursor.getString(19));
				send.setCreateuserid(cursor.getString(20));
				send.setTempfilename(cursor.getString(21));

				send.setItemKind(cursor.getInt(22));
				send.setItemid(cursor.getInt(23));

				send.setOrederno(cursor.getInt(24));
				send.setNofileflag(cursor.getInt(25));
				send.setAc(cursor.getString(26));
				send.setCreateuser(cursor.getString(27));
				send.setEdituserid(cursor.getString(28));
				send.setEdituser(cursor.getString(29));

	    		dbItems.add(send);

	    	}while(cursor.moveToNext());

    	}

    	cursor.close();

    	return dbItems;
    }

    /**
     * 送信テーブルのデータを日付順で追加
     */
    public ArrayList<DBItem> getSendItems(ArrayList<DBItem> dbItems, boolean lateFlag){

    	// Appends to the caller's list rather than building a new one and returns that same list,
    	// so earlier contents stay in front of the new rows.
    	String [] sendColums = {
    			DbCtrl.COLUMN_ID,
    			DbCtrl.COLUMN_SID,
    			DbCtrl.COLUMN_SENDID,
    			DbCtrl.COLUMN_MODE,
    			DbCtrl.COLUMN_FILETYPE,
    			DbCtrl.COLUMN_FILENAME,
    			DbCtrl.COLUMN_DATETIME,
    			DbCtrl.COLUMN_SETDATETIME,
    			DbCtrl.COLUMN_UPDATETIME,
    			DbCtrl.COLUMN_TITLE,
    			DbCtrl.COLUMN_COMMENT,
    			DbCtrl.COLUMN_KEYWORD,
    			DbCtrl.COLUMN_LAT,
    			DbCtrl.COLUMN_LON,
    			DbCtrl.COLUMN_ALT,
    			DbCtrl.COLUMN_ORTX,
    			DbCtrl.COLUMN_ORTY,
    			DbCtrl.COLUMN_ORTZ,
    			DbCtrl.COLUMN_ADDRESS,
				DbCtrl.COLUMN_CREATELOGINID,
				DbCtrl.COLUMN_CREATEUSERID,
				DbCtrl.COLUMN_TEMPFILENAME,
				DbCtrl.COLUMN_ITEMKIND,
				DbCtrl.COLUMN_ITEMID,
				DbCtrl.COLUMN_ORDERNO,
				DbCtrl.COLUMN_NOFILEFLAG,
				DbCtrl.COLUMN_AC,
				DbCtrl.COLUMN_CREATEUSER,
				DbCtrl.COLUMN_EDITUSERID,
				DbCtrl.COLUMN_EDITUSER

				};

    	Cursor cursor;

    	// Unlike the boolean overload this one has no record-kind filter, returning item and file
    	// rows alike, and sorts by datetime rather than updatetime.
    	if(lateFlag){	// 新しい順
    		cursor = mDB.query(DbCtrl.DB_TABLE_SEND_LIST, sendColums, null, null, null, null, DbCtrl.COLUMN_DATETIME + " DESC");
    	}else{		// 古い順
    		cursor = mDB.query(DbCtrl.DB_TABLE_SEND_LIST, sendColums, null, null, null, null, DbCtrl.COLUMN_DATETIME + " ASC");
    	}

    	cursor.moveToFirst();
    	int count = cursor.getCount();

    	if(count>0){
	    	do{
	    		DBItem send = new DBItem();

	    		send.setId(cursor.getInt(0));
	    		send.setSid(cursor.getInt(1));
	    		send.setSendid(cursor.getString(2));
	    		send.setMode(cursor.getString(3));
	    		send.setFileType(cursor.getString(4));
	    		send.setFilename(cursor.getString(5));
	    		send.setDatetime(cursor.getString(6));
	    		send.setSetdatetime(cursor.getString(7));
	    		send.setUpdatetime(cursor.getString(8));
	    		send.setTitle(cursor.getString(9));
	    		send.setComment(cursor.getString(10));
	    		send.setKeyword(cursor.getString(11));
	    		send.setLatitude(cursor.getFloat(12));
	    		send.setLongitude(cursor.getFloat(13));
	    		send.setAltitude(cursor.getFloat(14));
	    		send.setOrtx(cursor.getFloat(15));
	    		send.setOrty(cursor.getFloat(16));
	    		send.setOrtz(cursor.getFloat(17));
	    		send.setAddress(cursor.getString(18));
				send.setCreateloginid(cursor.getString(19));
				send.setCreateuserid(cursor.getString(20));
				send.setTempfilename(cursor.getString(21));

				send.setItemKind(cursor.getInt(22));
				send.setItemid(cursor.getInt(23));

				send.setOrederno(cursor.getInt(24));
				send.setNofileflag(cursor.getInt(25));
				send.setAc(cursor.getString(26));
				send.setCreateuser(cursor.getString(27));
				send.setEdituserid(cursor.getString(28));
				send.setEdituser(cursor.getString(29));

	    		dbItems.add(send);

	    	}while(cursor.moveToNext());

    	}

    	cursor.close();

    	return dbItems;
    }

	/**
	 * ChildItem←itemidを用意
	 * @param itemId
	 * @return
	 */
	public ArrayList<DBItem> getSendFileItems(int itemId){
		ArrayList<DBItem> dbItems = new ArrayList<DBItem>();

		String [] sendColums = {
				DbCtrl.COLUMN_ID,
				DbCtrl.COLUMN_SID,
				DbCtrl.COLUMN_SENDID,
				DbCtrl.COLUMN_MODE,
				DbCtrl.COLUMN_FILETYPE,
				DbCtrl.COLUMN_FILENAME,
				DbCtrl.COLUMN_DATETIME,
				DbCtrl.COLUMN_SETDATETIME,
				DbCtrl.COLUMN_UPDATETIME,
				DbCtrl.COLUMN_TITLE,
				DbCtrl.COLUMN_COMMENT,
				DbCtrl.COLUMN_KEYWORD,
				DbCtrl.COLUMN_LAT,
				DbCtrl.COLUMN_LON,
				DbCtrl.COLUMN_ALT,
				DbCtrl.COLUMN_ORTX,
				DbCtrl.COLUMN_ORTY,
				DbCtrl.COLUMN_ORTZ,
				DbCtrl.COLUMN_ADDRESS,
				DbCtrl.COLUMN_CREATELOGINID,
				DbCtrl.COLUMN_CREATEUSERID,
				DbCtrl.COLUMN_TEMPFILENAME,
				DbCtrl.COLUMN_ITEMKIND,
				DbCtrl.COLUMN_ITEMID,
				DbCtrl.COLUMN_ORDERNO,
				DbCtrl.COLUMN_NOFILEFLAG,
				DbCtrl.COLUMN_AC,
				DbCtrl.COLUMN_CREATEUSER,
				DbCtrl.COLUMN_EDITUSERID,
				DbCtrl.COLUMN_EDITUSER};

		// File rows (kind 1) belonging to one item.
		String where = DbCtrl.COLUMN_ITEMID + " =? " + " AND "
						 + DbCtrl.COLUMN_DB_RECORDKIND + " = "
						 + RECORD_KIND_FILE;

		String[] columnValues = {String.valueOf(itemId)};

		// Ordered by orderno ascending so an item's files come back in their stored sequence.
		Cursor cursor = mDB.query(DbCtrl.DB_TABLE_SEND_LIST, sendColums, where, columnValues, null, null, DbCtrl.COLUMN_ORDERNO + " ASC");

		cursor.moveToFirst();
		int count = cursor.getCount();

		if(count>0){
			do{
				DBItem send = new DBItem();

				send.setId(cursor.getInt(0));
				send.setSid(cursor.getInt(1));
				send.setSendid(cursor.getString(2));
				send.setMode(cursor.getString(3));
				send.setFileType(cursor.getString(4));
				send.setFilename(cursor.getString(5));
				send.setDatetime(cursor.getString(6));
				send.setSetdatetime(cursor.getString(7));
				send.setUpdatetime(cursor.getString(8));
				send.setTitle(cursor.getString(9));
				send.setComment(cursor.getString(10));
				send.setKeyword(cursor.getString(11));
				send.setLatitude(cursor.getFloat(12));
				send.setLongitude(cursor.getFloat(13));
				send.setAltitude(cursor.getFloat(14));
				send.setOrtx(cursor.getFloat(15));
				send.setOrty(cursor.getFloat(16));
				send.setOrtz(cursor.getFloat(17));
				send.setAddress(cursor.getString(18));
				send.setCreateloginid(cursor.getString(19));
				send.setCreateuserid(cursor.getString(20));
				send.setTempfilename(cursor.getString(21));

				send.setItemKind(cursor.getInt(22));
				send.setItemid(cursor.getInt(23));
				send.setOrederno(cursor.getInt(24));
				send.setNofileflag(cursor.getInt(25));
				send.setAc(cursor.getString(26));
				send.setCreateuser(cursor.getString(27));
				send.setEdituserid(cursor.getString(28));
				send.setEdituser(cursor.getString(29));

				dbItems.add(send);

			}while(cursor.moveToNext());

		}

		cursor.close();

		return dbItems;
	}

	/**
	 * 保存されている全てのFileデータ抽出
	 * @return
	 */
	public ArrayList<DBItem> getSendAllFileItems(){
		ArrayList<DBItem> dbItems = new ArrayList<DBItem>();

		String [] sendColums = {
				DbCtrl.COLUMN_ID,
				DbCtrl.COLUMN_SID,
				DbCtrl.COLUMN_SENDID,
				DbCtrl.COLUMN_MODE,
				DbCtrl.COLUMN_FILETYPE,
				DbCtrl.COLUMN_FILENAME,
				DbCtrl.COLUMN_DATETIME,
				DbCtrl.COLUMN_SETDATETIME,
				DbCtrl.COLUMN_UPDATETIME,
				DbCtrl.COLUMN_TITLE,
				DbCtrl.COLUMN_COMMENT,
				DbCtrl.COLUMN_KEYWORD,
				DbCtrl.COLUMN_LAT,
				DbCtrl.COLUMN_LON,
				DbCtrl.COLUMN_ALT,
				DbCtrl.COLUMN_ORTX,
				DbCtrl.COLUMN_ORTY,
				DbCtrl.COLUMN_ORTZ,
				DbCtrl.COLUMN_ADDRESS,
				DbCtrl.COLUMN_CREATELOGINID,
				DbCtrl.COLUMN_CREATEUSERID,
				DbCtrl.COLUMN_TEMPFILENAME,
				DbCtrl.COLUMN_ITEMKIND,
				DbCtrl.COLUMN_ITEMID,
				DbCtrl.COLUMN_ORDERNO,
				DbCtrl.COLUMN_NOFILEFLAG,
				DbCtrl.COLUMN_AC,
				DbCtrl.COLUMN_CREATEUSER,
				DbCtrl.COLUMN_EDITUSERID,
				DbCtrl.COLUMN_EDITUSER};

		// Every file row in the send table, whichever item it belongs to.
		String where = DbCtrl.COLUMN_DB_RECORDKIND + " = "
				+ RECORD_KIND_FILE;

		// ASC applies to orderno while itemid takes the default ascending order, so files arrive
		// grouped by item and in sequence; for example itemid 3 with orderno 2 comes after 3 with
		// 1 and before 4 with 1.
		Cursor cursor = mDB.query(DbCtrl.DB_TABLE_SEND_LIST, sendColums, where, null, null, null,  DbCtrl.COLUMN_ITEMID + ", " + DbCtrl.COLUMN_ORDERNO + " ASC");

		cursor.moveToFirst();
		int count = cursor.getCount();

		if(count>0){
			do{
				DBItem send = new DBItem();

				send.setId(cursor.getInt(0));
				send.setSid(cursor.getInt(1));
				send.setSendid(cursor.getString(2));
				send.setMode(cursor.getString(3));
				send.setFileType(cursor.getString(4));
				send.setFilename(cursor.getString(5));
				send.setDatetime(cursor.getString(6));
				send.setSetdatetime(cursor.getString(7));
				send.setUpdatetime(cursor.getString(8));
				send.setTitle(cursor.getString(9));
				send.setComment(cursor.getString(10));
				send.setKeyword(cursor.getString(11));
				send.setLatitude(cursor.getFloat(12));
				send.setLongitude(cursor.getFloat(13));
				send.setAltitude(cursor.getFloat(14));
				send.setOrtx(cursor.getFloat(15));
				send.setOrty(cursor.getFloat(16));
				send.setOrtz(cursor.getFloat(17));
				send.setAddress(cursor.getString(18));
				send.setCreateloginid(cursor.getString(19));
				send.setCreateuserid(cursor.getString(20));
				send.setTempfilename(cursor.getString(21));

				send.setItemKind(cursor.getInt(22));
				send.setItemid(cursor.getInt(23));
				send.setOrederno(cursor.getInt(24));
				send.setNofileflag(cursor.getInt(25));
				send.setAc(cursor.getString(26));
				send.setCreateuser(cursor.getString(27));
				send.setEdituserid(cursor.getString(28));
				send.setEdituser(cursor.getString(29));

				dbItems.add(send);

			}while(cursor.moveToNext());

		}

		cursor.close();

		return dbItems;
	}

    /**
     * 発見テーブルからデータを用意
     * @return
     */
    public ArrayList<DBItem> getFindItems(){
    	ArrayList<DBItem> dbItems = new ArrayList<DBItem>();

    	// Differs from the send column list by entryloginid at index 21, which pushes tempfileName
    	// to 22 and edituser to 30; send-table indexes cannot be copied over unchanged.
    	String [] findColums = {
    			DbCtrl.COLUMN_ID,
    			DbCtrl.COLUMN_SID,
    			DbCtrl.COLUMN_SENDID,
    			DbCtrl.COLUMN_MODE,
    			DbCtrl.COLUMN_FILETYPE,
    			DbCtrl.COLUMN_FILENAME,
    			DbCtrl.COLUMN_DATETIME,
    			DbCtrl.COLUMN_SETDATETIME,
    			DbCtrl.COLUMN_UPDATETIME,
    			DbCtrl.COLUMN_TITLE,
    			DbCtrl.COLUMN_COMMENT,
    			DbCtrl.COLUMN_KEYWORD,
    			DbCtrl.COLUMN_LAT,
    			DbCtrl.COLUMN_LON,
    			DbCtrl.COLUMN_ALT,
    			DbCtrl.COLUMN_ORTX,
    			DbCtrl.COLUMN_ORTY,
    			DbCtrl.COLUMN_ORTZ,
    			DbCtrl.COLUMN_ADDRESS,
				DbCtrl.COLUMN_CREATELOGINID,
				DbCtrl.COLUMN_CREATEUSERID,
				DbCtrl.COLUMN_ENTRYLOGINID,
				DbCtrl.COLUMN_TEMPFILENAME,
				DbCtrl.COLUMN_ITEMKIND,
				DbCtrl.COLUMN_ITEMID,
				DbCtrl.COLUMN_ORDERNO,
				DbCtrl.COLUMN_NOFILEFLAG,
				DbCtrl.COLUMN_AC,
				DbCtrl.COLUMN_CREATEUSER,
				DbCtrl.COLUMN_EDITUSERID,
				DbCtrl.COLUMN_EDITUSER
				};

    	// All find rows regardless of record kind, newest updatetime first.
    	Cursor cursor = mDB.query(DbCtrl.DB_TABLE_FIND_LIST, findColums, null, null, null, null, DbCtrl.COLUMN_UPDATETIME+ " DESC");

    	cursor.moveToFirst();
    	int count = cursor.getCount();

    	if(count>0){
	    	do{
	    		DBItem find = new DBItem();

	    		find.setId(cursor.getInt(0));
	    		find.setSid(cursor.getInt(1));
	    		find.setSendid(cursor.getString(2));
	    		find.setMode(cursor.getString(3));
	    		find.setFileType(cursor.getString(4));
	    		find.setFilename(cursor.getString(5));
	    		find.setDatetime(cursor.getString(6));
	    		find.setSetdatetime(cursor.getString(7));
	    		find.setUpdatetime(cursor.getString(8));
	    		find.setTitle(cursor.getString(9));
	    		find.setComment(cursor.getString(10));
	    		find.setKeyword(cursor.getString(11));
	    		find.setLatitude(cursor.getFloat(12));
	    		find.setLongitude(cursor.getFloat(13));
	    		find.setAltitude(cursor.getFloat(14));
	    		find.setOrtx(cursor.getFloat(15));
	    		find.setOrty(cursor.getFloat(16));
	    		find.setOrtz(cursor.getFloat(17));
	    		find.setAddress(cursor.getString(18));

				find.setCreateloginid(cursor.getString(19));
				find.setCreateuserid(cursor.getString(20));	// 初回登録時のuserid
				find.setEntyloginid(cursor.getString(21));    //投稿者のlogindid

				find.setTempfilename(cursor.getString(22));

				find.setItemKind(cursor.getInt(23));
				find.setItemid(cursor.getInt(24));

				find.setOrederno(cursor.getInt(25));
				find.setNofileflag(cursor.getInt(26));
				find.setAc(cursor.getString(27));
				find.setCreateuser(cursor.getString(28));
				find.setEdituserid(cursor.getString(29));
				find.setEdituser(cursor.getString(30));

	    		dbItems.add(find);

	    	}while(cursor.moveToNext());

	    }

    	cursor.close();

    	return dbItems;
    }

	/**
	 * 指定カラムの最小値を返却
	 */
	public int getSendItemMinItemId() {
		int minItemid = 0;

		// MIN runs over every send row, item and file rows alike.
		String sqlstring = "SELECT MIN(" + DbCtrl.COLUMN_ITEMID + ") FROM " + DbCtrl.DB_TABLE_SEND_LIST;
		Cursor cursor = mDB.rawQuery(sqlstring, null);
		cursor.moveToFirst();

		// An aggregate without GROUP BY always returns one row, so this check holds even on an
		// empty table, where that row's value is NULL.
		if(cursor.getCount() == 1){
			minItemid = cursor.getInt(0);
		}
		cursor.close();

		return minItemid;
	}

    /**
     * Appends all report rows to the given list, highest id first, and returns the same list.
     */
    public ArrayList<DbReportItem> getItemsReport(ArrayList<DbReportItem> dbItems){

		String [] reportColums = {
				DbCtrl.COLUMN_ID,
				DbCtrl.COLUMN_LOGINID,
				DbCtrl.COLUMN_ITEMID,
				DbCtrl.COLUMN_REPORTTYPE,
				DbCtrl.COLUMN_REPORTCONTENTS,
				DbCtrl.COLUMN_REPORTDATETIME,
				DbCtrl.COLUMN_AFTERURI
				};

		// With autoincrement ids, highest id first means the most recently inserted reports lead,
		// unless ids were supplied by the caller.
		Cursor cursor = mDB.query(DbCtrl.DB_TABLE_REPORT, reportColums, null, null, null, null, DbCtrl.COLUMN_ID+" DESC");

		cursor.moveToFirst();
		int count = cursor.getCount();

		if(count>0){
			do{
				DbReportItem reportItem = new DbReportItem();

				reportItem.setId(cursor.getInt(0));
				reportItem.setLoginid(cursor.getInt(1));
				reportItem.setItemid(cursor.getInt(2));
				reportItem.setReporttype(cursor.getString(3));
				reportItem.setReportcontents(cursor.getString(4));
				reportItem.setReportdatetime(cursor.getString(5));
				reportItem.setAfteruri(cursor.getString(6));

				dbItems.add(reportItem);

			}while(cursor.moveToNext());

		}

		cursor.close();

		return dbItems;
	}

    //データの更新(id)
	//findID(item_id)は触らない
    public void editItem(int id, float newLat, float newLon, String newTitle, String newComment, String newKeyword, String fileName, int flag){
        // Overwrites seven columns of one send row picked by its row id, whatever its record kind;
        // every other column keeps its value.
        ContentValues values = new ContentValues();
        values.put(DbCtrl.COLUMN_LAT, newLat);
        values.put(DbCtrl.COLUMN_LON, newLon);
        values.put(DbCtrl.COLUMN_TITLE, newTitle);
        values.put(DbCtrl.COLUMN_COMMENT, newComment);
        values.put(DbCtrl.COLUMN_KEYWORD, newKeyword);
        values.put(DbCtrl.COLUMN_FILENAME, fileName);
        values.put(DbCtrl.COLUMN_FLAG, flag);

        // The number of updated rows is discarded, so an id with no row changes nothing and gives
        // no sign of it.
        mDB.update(DbCtrl.DB_TABLE_SEND_LIST, values, DbCtrl.COLUMN_ID+"=?", new String[] {String.valueOf(id)});
    }

	/**
	 * ITEM_IDの更新
	 * @param oldId
	 * @param newId
	 */
	public void updateDbSendItemAndFileItem(int oldId, int newId){
		// Every send row carrying oldId, the item row and all its file rows, moves to newId in one
		// statement, so the files stay attached; an item 5 with two files has three rows rewritten
		// to 7. Find rows are not touched.
		ContentValues values = new ContentValues();

		values.put(DbCtrl.COLUMN_ITEMID, newId);

		mDB.update(DbCtrl.DB_TABLE_SEND_LIST, values, DbCtrl.COLUMN_ITEMID+"=?", new String[] {String.valueOf(oldId)});
	}

    public DBItem getItemsFromFlag(int flag){
    	DBItem dbItem = null;

    	String [] selColums = {DbCtrl.COLUMN_ID, DbCtrl.COLUMN_LAT, DbCtrl.COLUMN_LON, DbCtrl.COLUMN_TITLE, DbCtrl.COLUMN_COMMENT, DbCtrl.COLUMN_KEYWORD, DbCtrl.COLUMN_FILENAME, DbCtrl.COLUMN_FLAG};
    	String where = DbCtrl.COLUMN_FLAG + "=?";
    	String[] columnValues = {String.valueOf(flag)};
    	// Sorted by id descending so the first row is the most recently inserted one with that
    	// flag, and only that row is read.
    	Cursor cursor = mDB.query(DbCtrl.DB_TABLE_SEND_LIST, selColums, where, columnValues, null, null, DbCtrl.COLUMN_ID+" DESC");

    	cursor.moveToFirst();
    	int count = cursor.getCount();

    	if(count>0){
	    	DBItem item = new DBItem();

	    	// Only id, position, title, comment, keyword and file name are copied; the selected
	    	// flag at index 7 is not read back.
	    	item.setId(cursor.getInt(0));
	    	item.setLatitude(cursor.getFloat(1));
	    	item.setLongitude(cursor.getFloat(2));
	    	item.setTitle(cursor.getString(3));
	    	item.setComment(cursor.getString(4));
	    	item.setKeyword(cursor.getString(5));
	    	item.setFilename(cursor.getString(6));

	    	dbItem = item;
    	}

    	cursor.close();

    	return dbItem;
    }


    //削除(id)
    public void deleteSendItem(int id){
        // Removes one row by its row id; if it is an item row, its file rows remain until removed
        // separately.
        mDB.delete(DB_TABLE_SEND_LIST, DbCtrl.COLUMN_ID+"=?", new String[] {String.valueOf(id)});
    }

	//削除(ITEM_ID)
	public void deleteSendItemByItemId(int itemId){
		// Removes every send row with this itemid, item and file rows together.
		mDB.delete(DB_TABLE_SEND_LIST, DbCtrl.COLUMN_ITEMID+"=?", new String[] {String.valueOf(itemId)});
	}

    //削除(id)
    public void deleteFindItem(int id){
        // Removes one find row by its row id.
        mDB.delete(DB_TABLE_FIND_LIST, DbCtrl.COLUMN_ID+"=?", new String[] {String.valueOf(id)});
    }

    //削除(id)
    public void deleteItemReport(int id){
        // Removes one report row by its id.
        mDB.delete(DbCtrl.DB_TABLE_REPORT, DbCtrl.COLUMN_ID + "=?", new String[] { String.valueOf(id) });
    }

    /**
     * Hands out the same handle this object uses, null before open(); closing it through here
     * closes it for this object too.
     */
    public SQLiteDatabase GetDataBase(){
    	return mDB;
    }
    
    /**
     * Builds and rebuilds the three tables; it is handed the full file path as the database name.
     */
    private class DBOpenHelper extends MySQLiteOpenHelper {

		public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		
		/**
		 * Creates the three tables from scratch; onUpgrade also calls it after dropping them.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			
	    	//表の作成
	    	String sqlcreate = "CREATE TABLE " + DbCtrl.DB_TABLE_SEND_LIST;
	    	// Each column clause ends in a comma except the last one, record kind, after which the
	    	// parenthesis closes; a new column must keep that pattern or the statement fails.
	    	sqlcreate += "(";
	    	// Autoincrement makes SQLite record the largest id in sqlite_sequence, which the
	    	// deleteAll methods reset, and keeps ids of deleted rows from being reused otherwise.
	    	sqlcreate += DbCtrl.COLUMN_ID + " integer primary key autoincrement,";
	    	sqlcreate += DbCtrl.COLUMN_SID + " integer,";
	    	sqlcreate += DbCtrl.COLUMN_SENDID + " TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_MODE + "  TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_FILETYPE + " TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_FILENAME + " TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_DATETIME + " TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_SETDATETIME + " TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_UPDATETIME + " TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_TITLE + " TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_COMMENT + " TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_KEYWORD + " TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_LAT + " FLOAT,";
	    	sqlcreate += DbCtrl.COLUMN_LON + " FLOAT,";
	    	sqlcreate += DbCtrl.COLUMN_ALT + " FLOAT,";
	    	sqlcreate += DbCtrl.COLUMN_ORTX + " DOUBLE,";
	    	sqlcreate += DbCtrl.COLUMN_ORTY + " DOUBLE,";
	    	sqlcreate += DbCtrl.COLUMN_ORTZ + " DOUBLE,";
	    	sqlcreate += DbCtrl.COLUMN_ADDRESS + " TEXT,";
	    	// flag exists only in this table; the find table below has none.
	    	sqlcreate += DbCtrl.COLUMN_FLAG + " integer,";
	    	sqlcreate += DbCtrl.COLUMN_CREATEUSERID + " TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_CREATEUSER + " TEXT,";
			sqlcreate += DbCtrl.COLUMN_EDITUSERID + " TEXT,";
			sqlcreate += DbCtrl.COLUMN_EDITUSER + " TEXT,";

	    	sqlcreate += DbCtrl.COLUMN_ENTRYLOGINID + " TEXT,";

	    	sqlcreate += DbCtrl.COLUMN_CREATELOGINID + " TEXT,";

	    	sqlcreate += DbCtrl.COLUMN_TEMPFILENAME + " TEXT,";

			sqlcreate += DbCtrl.COLUMN_ITEMKIND          + " integer,";
			sqlcreate += DbCtrl.COLUMN_ITEMID            + " integer,";

			sqlcreate += DbCtrl.COLUMN_ORDERNO           + " integer,";
			sqlcreate += DbCtrl.COLUMN_NOFILEFLAG        + " integer,";

			sqlcreate += DbCtrl.COLUMN_AC                + " TEXT,";

			//項目か写真か区別するための情報付加
			sqlcreate += DbCtrl.COLUMN_DB_RECORDKIND     + " integer";

	    	sqlcreate += ")";
			db.execSQL(sqlcreate);
			
			//表の作成
	    	sqlcreate = "CREATE TABLE " + DbCtrl.DB_TABLE_FIND_LIST;
	    	sqlcreate += "(";
	    	sqlcreate += DbCtrl.COLUMN_ID + " integer primary key autoincrement,";
	    	sqlcreate += DbCtrl.COLUMN_SID + " integer,";
	    	// sendid is integer here but TEXT in the send table; with integer affinity SQLite
	    	// stores a string that looks like a whole number as an integer in this column.
	    	sqlcreate += DbCtrl.COLUMN_SENDID + " integer,";
	    	sqlcreate += DbCtrl.COLUMN_MODE + "  TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_FILETYPE + " TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_FILENAME + " TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_DATETIME + " TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_SETDATETIME + " TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_UPDATETIME + " TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_TITLE + " TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_COMMENT + " TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_KEYWORD + " TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_LAT + " FLOAT,";
	    	sqlcreate += DbCtrl.COLUMN_LON + " FLOAT,";
	    	sqlcreate += DbCtrl.COLUMN_ALT + " FLOAT,";
	    	sqlcreate += DbCtrl.COLUMN_ORTX + " DOUBLE,";//double
	    	sqlcreate += DbCtrl.COLUMN_ORTY + " DOUBLE,";//double
	    	sqlcreate += DbCtrl.COLUMN_ORTZ + " DOUBLE,";//double
	    	sqlcreate += DbCtrl.COLUMN_ADDRESS + " TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_CREATEUSERID + " TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_CREATEUSER + " TEXT,";
			sqlcreate += DbCtrl.COLUMN_EDITUSERID + " TEXT,";
			sqlcreate += DbCtrl.COLUMN_EDITUSER + " TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_ENTRYLOGINID + " TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_CREATELOGINID + " TEXT,";

	    	sqlcreate += DbCtrl.COLUMN_TEMPFILENAME + " TEXT,";

			sqlcreate += DbCtrl.COLUMN_ITEMKIND          + " integer,";
			sqlcreate += DbCtrl.COLUMN_ITEMID            + " integer,";

			sqlcreate += DbCtrl.COLUMN_ORDERNO           + " integer,";

			sqlcreate += DbCtrl.COLUMN_NOFILEFLAG        + " integer,";

			sqlcreate += DbCtrl.COLUMN_AC                + " TEXT,";
			//項目か写真か区別するための情報付加
			sqlcreate += DbCtrl.COLUMN_DB_RECORDKIND     + " integer";

			sqlcreate += ")";
			db.execSQL(sqlcreate);

			//報告
			//表の作成
	    	sqlcreate = "CREATE TABLE " + DbCtrl.DB_TABLE_REPORT;
	    	sqlcreate += "(";
	    	// Declared autoincrement; insertItemReport supplies the id only when the item has one.
	    	sqlcreate += DbCtrl.COLUMN_ID + " integer primary key autoincrement,";
	    	// int gives the same integer affinity as integer.
	    	sqlcreate += DbCtrl.COLUMN_LOGINID + " int,";
	    	sqlcreate += DbCtrl.COLUMN_ITEMID + " int,";
	    	sqlcreate += DbCtrl.COLUMN_REPORTTYPE + " TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_REPORTCONTENTS + "  TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_REPORTDATETIME + " TEXT,";
	    	sqlcreate += DbCtrl.COLUMN_AFTERURI + " TEXT";
	    	sqlcreate += ")";
			db.execSQL(sqlcreate);
	    }

		/**
		 * Handles every version change the same way, ignoring oldVersion and newVersion.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//DB更新以外の操作でこのメソッドは呼ばれない
			//TODO テーブルの変更ごとに変更してください

	        //表の削除
	        String sqldrop = "DROP TABLE " + DbCtrl.DB_TABLE_SEND_LIST;
	        // Dropping all three tables throws away every stored row before onCreate builds them
	        // again; nothing is carried over between versions.
	        db.execSQL(sqldrop);


	        sqldrop = "DROP TABLE " + DbCtrl.DB_TABLE_FIND_LIST;
	        db.execSQL(sqldrop);


			sqldrop = "DROP TABLE " + DbCtrl.DB_TABLE_REPORT;
			db.execSQL(sqldrop);

	        //作り直し
	        onCreate(db);
		}
		
	}
}
