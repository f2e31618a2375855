/*
 * Runs the add and edit screen for one item as three swipeable pages (text fields, map location
 * and attached files), each tied to an action-bar tab. onCreate takes the item from the intent or
 * starts a blank "add" item. It then seeds the preference-backed edit data and the ApplicationData
 * location values before building the pager and the tabs. On upload, the text page flushes its
 * fields into that shared edit data, createItemFromEditData builds an ItemModel from it, the
 * stored location and the files page's list, and writeEditData sets the send mode and hands the
 * model to SOCOCAClient behind a spinner. The history menu follows the same spinner-then-callback
 * path and ends in HistoryItemActivity.
 */
package com.co.aldefen.sococa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.co.aldefen.db.DbCtrl;
import com.co.aldefen.fragment.FilesViewFragment;
import com.co.aldefen.fragment.HistoryItemListDialogFragment;
import com.co.aldefen.fragment.ItemFragment;
import com.co.aldefen.fragment.ItemLocationFragment;
import com.co.aldefen.models.DBItem;
import com.co.aldefen.models.DbReportItem;
import com.co.aldefen.models.ItemEditInfo;
import com.co.aldefen.models.ItemModel;
import com.co.aldefen.models.KindModel;
import com.co.aldefen.models.SerializableFileInfo;
import com.co.aldefen.models.SerializableItem;
import com.co.aldefen.models.UserModel;
import com.co.aldefen.task.AsyncTaskResult;
import com.co.aldefen.task.LoadHistoryItemListTask;
import com.co.aldefen.task.LoginTask;
import com.co.aldefen.task.SendItemDataTask;
import com.co.aldefen.utils.KindUtils;
import com.co.aldefen.utils.Utils;

import java.util.ArrayList;

/**
 * アイテムの登録・更新をするアクティビティ.
 */
public class ItemActivity extends ActionBarActivity implements ActionBar.TabListener, HistoryItemListDialogFragment.OnHistoryItemSelectedListener {

    /**
     * LOG_TAG.
     */
    public static final String TAG = ItemActivity.class.getSimpleName();

    /**
     * アイテムを格納するARGUMENTS NAME.
     */
    public static final String ARGUMENTS_NAME_ITEM = "item";

    /**
     * 写真の即時撮影フラグを格納するARGUMENTS NAME.
     */
    public static final String ARGUMENTS_NAME_IS_QUICK_TAKE_PHOTO = "isQuickTakePhoto";

    /**
     * 登録更新ボタン、MENUのID.
     */
    private final static int MENU_ID_UPLOAD = 2;

    /**
     * 履歴ボタン、MENUのID.
     */
    private final static int MENU_ID_HISTORY = 3;

    /**
     * 削除ボタン、MENUのID.
     */
    private final static int MENU_ID_DEL = 4;

    /**
     * 報告ボタン、MENUのID.
     */
    private final static int MENU_ID_REPORT = 5;



    // 送信code
    /**
     * 追加.
     */
    private final static int WRITE_EDIT_DATA_CODE_ADD = 0;

    /**
     * 履歴への追加.
     */
    private final static int WRITE_EDIT_DATA_CODE_HISTORY_ADD = 1;

    /**
     * 更新.
     */
    private final static int WRITE_EDIT_DATA_CODE_UPDATE = 2;

    /**
     * 削除.
     */
    private final static int WRITE_EDIT_DATA_CODE_DELETE = 3;

    /**
     * 報告.
     */
    private final static int WRITE_EDIT_DATA_CODE_REPORT = 4;

    /**
     * 写真撮影のRequest Code.
     */
    public final static int REQUEST_CODE_TAKE_PHOTO = 0;

    /**
     * The {@link SerializableItem} for this activity is about.
     */
    private SerializableItem mSerializableItem;

    // 最初の編集（新規アイテム）
    /**
     * The flag for First Edit.
     */
    private boolean mIsFirstEdit = false;
    /**
     * 進捗ダイアログ.
     */
    private ProgressDialog mProgressDialog;

    /**
     * ItemFragmentのComponent.
     */
    private ItemFragment mItemFragment;

    /**
     * ItemLocationFragmentのComponent.
     */
    private ItemLocationFragment mItemLocationFragment;

    /**
     * FilesViewFragmentのComponent.
     */
    private FilesViewFragment mFilesViewFragment;

    /**
     * ViewPagerのComponent.
     */
    private ItemViewPager mItemViewPager;

    /**
     * GestureDetector(FragmentにTouchされた後の左右スワイプの処理用).
     */
    private GestureDetector mGestureDetector;


    /**
     * Reads the item and the quick-photo flag from the intent; with no item it creates a blank one
     * in "add" mode and marks it as a first edit. The camera may be launched before the pager
     * exists, because its photo only comes back later through onActivityResult. The start page is
     * picked last, after initControls has built the pager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 起動時にソフトキーボードを隠す
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_item);

        // Stays false when the intent has no extras, so the camera start-up setting below can
        // still open the camera.
        boolean isQuickTakePhoto = false;

        if (getIntent() != null && getIntent().getExtras() != null) {
            mSerializableItem = (SerializableItem) getIntent().getSerializableExtra(ARGUMENTS_NAME_ITEM);
            isQuickTakePhoto = getIntent().getBooleanExtra(ARGUMENTS_NAME_IS_QUICK_TAKE_PHOTO, false);
        }

        // Null both when there are no extras and when the extras hold no "item" entry.
        if (mSerializableItem == null) {
            mSerializableItem = new SerializableItem();
            mSerializableItem.mode = "add";

            // Set only here, so only items created in this activity take the initial location that
            // initItemPreferences reads from ApplicationData.
            mIsFirstEdit = true;
        }

        // 写真登録の場合、カメラアプリの起動
        if (!isQuickTakePhoto) {
            // Reached only without the quick-photo flag; the camera opens only when the start-up
            // setting is "camera" and the item is in add mode, and its result arrives under
            // REQUEST_CODE_TAKE_PHOTO.
            String strItemStartUpScreen = ApplicationData.getInstance(getApplicationContext()).getItemStartUpScreen();
            if (TextUtils.equals(strItemStartUpScreen, "camera") && TextUtils.equals(mSerializableItem.mode, "add")) {
                Utils.startCameraActivity(this, null, REQUEST_CODE_TAKE_PHOTO);
            }
        }

        // Must run before initControls, because it fills the new item's latitude, longitude and
        // altitude, and initControls then puts that same item into the location and files
        // fragments' arguments.
        initItemPreferences();
        initControls();

        // 画面設定によって、起動時の表示画面を変更する
        if (TextUtils.equals(mSerializableItem.mode, "add")) {
            // Maps the start-up setting to a page: "text" to 0, "map" to 1, and "files" or
            // "camera" to 2. With any other setting, an add item that arrived with files opens on
            // page 2; otherwise the pager stays on its first page.
            String strItemStartUpScreen = ApplicationData.getInstance(getApplicationContext()).getItemStartUpScreen();
            if (TextUtils.equals(strItemStartUpScreen, "text")) {
                mItemViewPager.setCurrentItem(0);
            } else if (TextUtils.equals(strItemStartUpScreen, "map")) {
                mItemViewPager.setCurrentItem(1);
            } else if (TextUtils.equals(strItemStartUpScreen, "files")) {
                mItemViewPager.setCurrentItem(2);
            } else if (TextUtils.equals(strItemStartUpScreen, "camera")) {
                mItemViewPager.setCurrentItem(2);
            } else if (TextUtils.equals(mSerializableItem.mode, "add") &&
                    mSerializableItem.fileInfoList != null && mSerializableItem.fileInfoList.size() > 0) {
                mItemViewPager.setCurrentItem(2);
            }
        }

    }

    /**
     * Clears the preference-backed edit data and refills it from mSerializableItem. It also copies
     * the item's location into ApplicationData, where createItemFromEditData reads it back. The
     * selected kind id is read before the clear, so a new item keeps the kind chosen last time.
     */
    private void initItemPreferences() {

        // Holds the shared location values; the same instance is read here and written back again
        // in writeEditData.
        ApplicationData objAppData = ApplicationData.getInstance(getApplicationContext());

        // 項目種別の選択されたIDをバックする
        int backSelectedDataKindId = Utils.getEditData(getApplicationContext()).selectedDataKind;

        // PreferenceのEditDataをクリアする
        Utils.clearEditData(getApplicationContext());

        // 最初の編集（新規アイテム）
        if (mIsFirstEdit) {
            // These init values are the ones writeEditData saves after each send, so a new item
            // starts at the location of the item sent last.
            mSerializableItem.latitude = objAppData.getAddItemLocationInitLatitude();
            mSerializableItem.longitude = objAppData.getAddItemLocationInitLongitude();
            mSerializableItem.altitude = objAppData.getAddItemLocationInitAltitude();
        }

        // createItemFromEditData takes the location from these ApplicationData values, not from
        // mSerializableItem, so whatever is stored here at send time is what is sent.
        objAppData.setItemLocationLatitude(mSerializableItem.latitude);
        objAppData.setItemLocationLongitude(mSerializableItem.longitude);
        objAppData.setItemLocationAltitude(mSerializableItem.altitude);


        // Carries the item's fields into the edit record that the text page and
        // createItemFromEditData both work from.
        ItemEditInfo objItemInfo = new ItemEditInfo();
        objItemInfo.id = mSerializableItem.sid;
        objItemInfo.mode = mSerializableItem.mode;
        objItemInfo.title = mSerializableItem.title;
        objItemInfo.comment = mSerializableItem.comment;
        objItemInfo.datetime = mSerializableItem.datetime;
        objItemInfo.updatetime = mSerializableItem.updatetime;
        objItemInfo.createUser = mSerializableItem.createUser;
        objItemInfo.editUser = mSerializableItem.editUser;
        objItemInfo.createUserId = mSerializableItem.createuserid;
        objItemInfo.editUserId = mSerializableItem.edituserid;

        // An update keeps the item's own kind. Other modes use the kept id, and when that is 0
        // they use the first entry of the parsed kind list; for example, a kept 0 with a first
        // kind id of "3" gives 3.
        if (TextUtils.equals(mSerializableItem.mode, "update")) {
            objItemInfo.selectedDataKind = mSerializableItem.itemKind;
        } else {
            // 新規データの項目ＩＤの場合に選択フィールドが第１項目に選択される様にします
            if (backSelectedDataKindId == 0) {
                // If the parsed list is null or empty, the kind id stays 0.
                ArrayList<KindModel> objWorkList = KindUtils.parseKindData2KindList(getApplicationContext());
                if (objWorkList != null && objWorkList.size() >= 1)
                    backSelectedDataKindId = Utils.str2Int(objWorkList.get(0).getKindId());
            }
            objItemInfo.selectedDataKind = backSelectedDataKindId;
        }

        // For new items, both the creator and the editor name are the logged-in user's name,
        // replacing the values copied above.
        if (TextUtils.equals(mSerializableItem.mode, "add")) {
            objItemInfo.createUser = objAppData.getUserInfoName();
            objItemInfo.editUser = objAppData.getUserInfoName();
        }

        // Written after every field is set, so the stored record is complete before any fragment's
        // saveEditData or any getEditData call uses it.
        Utils.setEditData(getApplicationContext(), objItemInfo);
    }

    /**
     * Sets up tab navigation on the action bar, creates the three fragments and the pager, and
     * adds one tab per adapter page. The location and files fragments both receive the same
     * mSerializableItem under the key "mItemParam". The pager is built in code and gets a fixed
     * id, which findFragmentByPosition relies on.
     */
    private void initControls() {
        final ActionBar actionBar = getSupportActionBar();
        // Specify that tabs should be displayed in the action bar.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The title shows "新規登録" unless the mode is "update", in which case it shows "詳細".
        String strTitle = "新規登録";
        if (TextUtils.equals(mSerializableItem.mode, "update")) {
            strTitle = "詳細";
        }
        actionBar.setTitle(strTitle);

        // ItemFragmentの生成
        mItemFragment = new ItemFragment();

        // ItemLocationFragmentの生成
        mItemLocationFragment = new ItemLocationFragment();
        // Each fragment gets its own Bundle, but both hold mSerializableItem under the same key.
        Bundle bundle1 = new Bundle();
        bundle1.putSerializable("mItemParam", mSerializableItem);
        mItemLocationFragment.setArguments(bundle1);

        // FilesViewFragmentの生成
        mFilesViewFragment = new FilesViewFragment();
        Bundle bundle2 = new Bundle();
        bundle2.putSerializable("mItemParam", mSerializableItem);
        mFilesViewFragment.setArguments(bundle2);

        // rootLayout is the container that the code-built pager is added into below.
        FrameLayout layout = (FrameLayout) findViewById(R.id.rootLayout);

        // ItemViewPagerの生成
        mItemViewPager = new ItemViewPager(this);
        // Set before the adapter adds any fragments, because FragmentPagerAdapter tags each page
        // "android:switcher:<viewId>:<itemId>", and findFragmentByPosition rebuilds that tag with
        // this id.
        mItemViewPager.setId(R.id.itemViewPager);
        // Adds a 20 px gap between pages while swiping.
        mItemViewPager.setPageMargin(20);
        // With a limit of 3, up to three pages on each side of the current one stay attached, so
        // the fragments passed to the adapter remain findable by tag even when they are off
        // screen.
        mItemViewPager.setOffscreenPageLimit(3);

        // The adapter receives the fragment instances made above, in the order text, location,
        // files, which matches the positions 0, 1 and 2 used elsewhere.
        ItemViewPagerAdapter adapter = new ItemViewPagerAdapter(getSupportFragmentManager(), mItemFragment, mItemLocationFragment, mFilesViewFragment);
        mItemViewPager.setAdapter(adapter);
        mItemViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the tab selection in step with swipes. Page 1 turns pager scrolling off so
                // that horizontal drags on that page do not turn the page, and every other page
                // turns it back on.
                actionBar.setSelectedNavigationItem(position);

                if (position == 1) {
                    mItemViewPager.disableScroll();
                } else {
                    mItemViewPager.enableScroll();
                }
            }
        });

        GestureDetector.SimpleOnGestureListener simpleOnGestureListener
                = new GestureDetector.SimpleOnGestureListener() {

            // 画面の左右端をタッチした場合はスワイプを有効にする
            @Override
            public boolean onDown(MotionEvent event) {

                // Stays true when the touch is at an edge.
                boolean result = true;
                // A touch within 50 px of the left or right screen edge turns paging on, even on
                // page 1, so the user can still swipe off that page from an edge. On a 1080 px
                // wide screen, x < 50 or x > 1030 counts as an edge.
                if ((event != null && event.getX() < 50) || (event != null && event.getX() > Utils.getDisplayWidth(getApplicationContext()) - 50)) {
                    mItemViewPager.enableScroll();
                } else {
                    // A touch away from the edges on page 1 turns paging off again, undoing the
                    // effect of an earlier edge touch.
                    if (mItemViewPager.getCurrentItem() == 1) {
                        mItemViewPager.disableScroll();
                    }
                    // SimpleOnGestureListener.onDown returns false; the value only matters to the
                    // detector, since dispatchTouchEvent ignores it.
                    result = super.onDown(event);
                }
                return result;
            }
        };
        // Fed from dispatchTouchEvent, so it sees each touch before the pager and its children do.
        mGestureDetector = new GestureDetector(getApplicationContext(), simpleOnGestureListener);

        // Added only after the adapter and listener are in place; the tab loop below then reads
        // the page count and titles from that adapter.
        layout.addView(mItemViewPager);

        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < mItemViewPager.getAdapter().getCount(); i++) {
            // Create a tab with text corresponding to the page title defined
            // by the adapter. Also specify this Activity object, which
            // implements the TabListener interface, as the callback
            // (listener) for when this tab is selected.
            actionBar.addTab(
                    actionBar.newTab()
                    .setText(mItemViewPager.getAdapter().getPageTitle(i))
                    .setTabListener(this));
        }
    }

    /**
     * Rebuilds the menu from scratch each time it is created. The history entry appears only for
     * items that are not in read mode and not in add mode, while the upload entry always appears.
     * Because order is incremented, history comes before upload when both are shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.clear();

        int order = 0;

        // 読み取りモードでなく、新規登録でもない場合のみ、履歴Buttonの表示
        if (!mSerializableItem.readmode && !TextUtils.equals(mSerializableItem.mode, "add")) {

            // When the KmKyosai flag is set, the history entry gets no icon, so it is shown by its
            // text.
            MenuItem menuItemHistory = menu.add(0, MENU_ID_HISTORY, order++, "履歴");
            if(!ApplicationData.getInstance(ItemActivity.this).getKmKyosaiFlag()){
                menuItemHistory.setIcon(R.drawable.ic_dialog_time);
            }
            MenuItemCompat.setShowAsAction(menuItemHistory, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        }

        // 登録Buttonの表示
        MenuItem menuItemUpload = menu.add(0, MENU_ID_UPLOAD, order++, "登録");

        // Both entries use IF_ROOM, so they appear in the action bar when space allows and in the
        // overflow menu otherwise.
        MenuItemCompat.setShowAsAction(menuItemUpload, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home closes the screen. Upload in update mode first asks how to save, while any other mode
     * sends a plain add at once. Delete and report both ask for confirmation before building and
     * sending the model. The upload, delete and report branches return true.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean result = false;

        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;

            case MENU_ID_HISTORY:
                showItemHistory();
                break;

            case MENU_ID_UPLOAD:
                // 更新の場合のみ、選択画面を表示して、Data(mode)を変更する
                if (TextUtils.equals(mSerializableItem.mode, "update")) {
                    // Built without a positive button; the two buttons inside the inflated layout
                    // do the work and dismiss the dialog themselves.
                    final AlertDialog dialog = new AlertDialog.Builder(ItemActivity.this)
                            .setTitle("保存方法を選んで下さい")
                            .setNegativeButton("キャンセル", null)
                            .create();

                    LayoutInflater inflater = getLayoutInflater();
                    // Inflated with a null parent, so the view is attached only through setView
                    // below.
                    View view = inflater.inflate(R.layout.dialog_update_item, null);
                    // Android 4.2以上ではダイアログの上部にpaddingを設定する
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        // Adds 15 px of top padding from API 17 (JELLY_BEAN_MR1) upward.
                        view.setPadding(0, 15, 0, 0);
                    }

                    // 新規登録ボタン
                    View btnAdd = view.findViewById(R.id.addButton);
                    // Saves the edits as a new revision: the HISTORY_ADD code makes writeEditData
                    // send mode "revision_add".
                    btnAdd.setOnClickListener(new android.view.View.OnClickListener() {
                        public void onClick(View v) {
                            // Built at click time, so it holds whatever the text page has at that
                            // moment.
                            ItemModel objAddItem = createItemFromEditData();
                            writeEditData(objAddItem, WRITE_EDIT_DATA_CODE_HISTORY_ADD);
                            dialog.dismiss();
                        }
                    });

                    // 修正更新ボタン
                    View btnUpdate = view.findViewById(R.id.updateButton);
                    // The UPDATE code makes writeEditData send mode "revision_update".
                    btnUpdate.setOnClickListener(new android.view.View.OnClickListener() {
                        public void onClick(View v) {
                            ItemModel objUpdateItem = createItemFromEditData();
                            writeEditData(objUpdateItem, WRITE_EDIT_DATA_CODE_UPDATE);
                            dialog.dismiss();
                        }
                    });

                    dialog.setView(view);
                    dialog.show();
                } else {
                    // Add mode, and any mode other than update, sends directly with mode "add".
                    ItemModel objAddItem = createItemFromEditData();
                    writeEditData(objAddItem, WRITE_EDIT_DATA_CODE_ADD);
                }
                result = true;
                break;

            case MENU_ID_DEL:
                new AlertDialog.Builder(this)
                        .setTitle("データの削除")
                        .setMessage("データの削除を行いますか?")
                        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The model is built only after "はい" is pressed and then sent with
                                // mode "delete".
                                ItemModel objmodel = createItemFromEditData();
                                writeEditData(objmodel, WRITE_EDIT_DATA_CODE_DELETE);
                            }
                        })
                        .setNegativeButton("いいえ", null)
                        .show();
                result = true;
                break;

            case MENU_ID_REPORT:
                new AlertDialog.Builder(this)
                        .setTitle("通報")
                        .setMessage("不適切な投稿の通知を行いますか?")
                        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Sent with mode "report" after confirmation.
                                ItemModel objmodel = createItemFromEditData();
                                writeEditData(objmodel, WRITE_EDIT_DATA_CODE_REPORT);
                            }
                        })
                        .setNegativeButton("いいえ", null)
                        .show();
                result = true;
                break;

            default:
                // Ids not handled here go to the framework.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * 編集の為、Activityの画面から編集データを作成する.
     * @return 画面の編集データから作成したItemModel.
     */
    private ItemModel createItemFromEditData() {
        // EditDataを保存
        ItemFragment itemFragment = (ItemFragment) findFragmentByPosition(0);
        // Makes the text page copy its fields into the stored edit data first; without this,
        // getEditData below would not include typing that has not yet been saved. The cast assumes
        // that position 0 holds an ItemFragment.
        itemFragment.saveEditData();

        ApplicationData objAppData = ApplicationData.getInstance(getApplicationContext());
        ItemModel itemModel = new ItemModel();

        // A single timestamp is used both for a new item's datetime and for updatetime, so the two
        // match for new items.
        String strDateTimeNow = Utils.getDateTime("yyyy-MM-dd HH:mm:ss");

        // The location comes from ApplicationData, where initItemPreferences put the item's
        // values.
        itemModel.setLatitude(objAppData.getItemLocationLatitude());
        itemModel.setLongitude(objAppData.getItemLocationLongitude());
        itemModel.setAltitude(objAppData.getItemLocationAltitude());

        ItemEditInfo objEditItem = Utils.getEditData(getApplicationContext());
        itemModel.setSid(objEditItem.id);
        // itemid is the numeric form of the same id string, converted with str2Int.
        itemModel.setItemid(Utils.str2Int(objEditItem.id));
        itemModel.setTitle(objEditItem.title);
        itemModel.setKeyword(objEditItem.keyword);
        itemModel.setComment(objEditItem.comment);

        // アイテムの新規作成
        if (TextUtils.equals(objEditItem.mode, "add")) {
            // sendid is a 14-digit yyyyMMddHHmmss timestamp with no separators, unlike the dashed
            // datetime below.
            itemModel.setSendid(Utils.getDateTime("yyyyMMddHHmmss"));
            itemModel.setDatetime(strDateTimeNow);

        } else {
            // An existing item keeps its original datetime and has only its updatetime refreshed.
            itemModel.setDatetime(objEditItem.datetime);

            itemModel.setCreateuserid(objEditItem.createUser);
            itemModel.setCreateUser(objEditItem.createUser);
        }

        itemModel.setUpdatetime(strDateTimeNow);

        // Set after the branch, so in every mode createuserid ends up as the stored createUserId.
        itemModel.setCreateuserid(objEditItem.createUserId);
        itemModel.setEditUserId(objEditItem.editUserId);

        // Copied from the edit data, but writeEditData overwrites it according to the send code.
        itemModel.setMode(objEditItem.mode);
        itemModel.setItemKind(objEditItem.selectedDataKind);

        // May be null if the files page has not been added yet; in that case fileInfoList and
        // filename stay unset.
        FilesViewFragment filesViewFragment = (FilesViewFragment) findFragmentByPosition(2);
        if (filesViewFragment != null) {
            // The files fragment's list becomes the model's file list, and the loop below reads
            // from it.
            itemModel.fileInfoList = filesViewFragment.getFileList();

            // 最初の画像ファイルのファイル名をItemModelのfilenameに設定する
            for (SerializableFileInfo fileInfo : itemModel.fileInfoList) {
                // Takes the first file that isPictureFile accepts; for example, for [pdf, jpg,
                // png] the jpg's name is used. With no picture file, the filename is not set.
                if (Utils.isPictureFile(fileInfo.fileType)) {
                    itemModel.setFilename(fileInfo.fileName);
                    break;
                }
            }
        }

        return itemModel;
    }

    /**
     * 位置からFragmentを取得する.
     */
    private Fragment findFragmentByPosition(int position) {
        // Rebuilds the FragmentPagerAdapter tag from the pager id and the adapter's item id for
        // that position, and returns null if no fragment has that tag.
        FragmentPagerAdapter fragmentPagerAdapter = (FragmentPagerAdapter) mItemViewPager.getAdapter();
        return getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + mItemViewPager.getId() + ":"
                        + fragmentPagerAdapter.getItemId(position));
    }

    /**
     * 編集データをServerに送信する
     * @param objItem The model object of an item.
     * @param writeEditDataCode 送信code
     */
    private void writeEditData(ItemModel objItem, int writeEditDataCode) {

        // Turns the send code into the model's mode; an unknown code leaves the mode that
        // createItemFromEditData copied from the edit data.
        switch (writeEditDataCode) {
            case WRITE_EDIT_DATA_CODE_ADD:
                objItem.setMode("add");
                break;
            case WRITE_EDIT_DATA_CODE_HISTORY_ADD:
                objItem.setMode("revision_add");
                break;
            case WRITE_EDIT_DATA_CODE_UPDATE:
                objItem.setMode("revision_update");
                break;
            case WRITE_EDIT_DATA_CODE_DELETE:
                objItem.setMode("delete");
                break;
            case WRITE_EDIT_DATA_CODE_REPORT:
                objItem.setMode("report");
                break;
        }

        // Holds the location values that the next new item in initItemPreferences will start from.
        ApplicationData objAppData = ApplicationData.getInstance(getApplicationContext());
        // 位置情報のバック
        objAppData.setAddItemLocationInitLatitude(objItem.getLatitude());
        // Saved before sending, so the location is kept whether or not the send succeeds.
        objAppData.setAddItemLocationInitLongitude(objItem.getLongitude());
        objAppData.setAddItemLocationInitAltitude(objItem.getAltitude());

        // キーボードを閉じる
        if (getCurrentFocus() != null) {
            // Hides the soft keyboard so it does not stay over the progress dialog and the result
            // dialog.
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        // 送信中のダイアログを表示させる。
        mProgressDialog = new ProgressDialog(this);
        // Stored in a field so the send callbacks can dismiss it.
        mProgressDialog.setMessage("送信中");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so it closes only in a send callback or on the early return below.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        if (getApplicationContext() == null) {
            // Closes the spinner and returns without sending when there is no application context.
            mProgressDialog.dismiss();
            return;
        }

        // The branch follows the mode the item arrived with, not the mode set on objItem above.
        // For example, an item opened as "update" and saved as a new revision takes the second
        // branch and sends mode "revision_add".
        if (mSerializableItem.mode.equals("add")) {
            // Built from the application context rather than the activity.
            final SOCOCAClient client = new SOCOCAClient(getApplicationContext().getApplicationContext());
            // Sends the model together with its numeric item id; the listener runs when the send
            // completes.
            client.sendItemData(objItem, objItem.getItemid(), new SendItemDataTask.OnSendItemDataCompletionListener() {
                @Override
                public void onSendItemCompletion(SendItemDataTask.SendItemDataResult result) {
                    // Closes the spinner in both the success and the failure case before any
                    // dialog is shown.
                    mProgressDialog.dismiss();

                    // On success, a completion message is shown, and its OK button sets RESULT_OK
                    // and finishes.
                    if (result.isSuccessful()) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(ItemActivity.this);
                        dialog.setMessage("登録完了しました。");
                        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        }).show();
                    } else {
                        String errMsg;

                        // A failed result reporting NoError gets the same generic message as an
                        // unknown error kind.
                        if (result.getErrorStatusKind() == AsyncTaskResult.ErrorStatusKind.NoError) {
                            errMsg = getResources().getString(R.string.error_msg_etc);
                        } else if (result.getErrorStatusKind() == AsyncTaskResult.ErrorStatusKind.NetworkNotAvailable) {
                            errMsg = getResources().getString(R.string.error_msg_network_not_abailable);
                        } else if (result.getErrorStatusKind() == AsyncTaskResult.ErrorStatusKind.ServerConnectionTimeout) {
                            errMsg = getResources().getString(R.string.error_msg_server_connection_timeout);
                        } else if (result.getErrorStatusKind() == AsyncTaskResult.ErrorStatusKind.ServerSocketTimeout) {
                            errMsg = getResources().getString(R.string.error_msg_server_socket_timeout);
                        } else {
                            errMsg = getResources().getString(R.string.error_msg_etc);
                        }

                        AlertDialog.Builder dialog = new AlertDialog.Builder(ItemActivity.this);
                        dialog.setMessage(errMsg);
                        // The error dialog's OK button also sets RESULT_OK and finishes, the same
                        // as on success.
                        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        }).show();
                    }

                }
            });
        } else if (TextUtils.equals(mSerializableItem.mode, "update") ||
                TextUtils.equals(mSerializableItem.mode, "revision_add") || TextUtils.equals(mSerializableItem.mode, "revision_update")) {
            // Same send and result handling as the add branch, used for update and both revision
            // modes.
            final SOCOCAClient client = new SOCOCAClient(getApplicationContext().getApplicationContext());
            client.sendItemData(objItem, objItem.getItemid(), new SendItemDataTask.OnSendItemDataCompletionListener() {
                @Override
                public void onSendItemCompletion(SendItemDataTask.SendItemDataResult result) {
                    mProgressDialog.dismiss();

                    // Success shows the same completion message as the add branch.
                    if (result.isSuccessful()) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(ItemActivity.this);
                        dialog.setMessage("登録完了しました。");
                        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        }).show();

                    } else {

                        String errMsg;

                        // Error kinds map to the same messages as in the add branch.
                        if (result.getErrorStatusKind() == AsyncTaskResult.ErrorStatusKind.NoError) {
                            errMsg = getResources().getString(R.string.error_msg_etc);
                        } else if (result.getErrorStatusKind() == AsyncTaskResult.ErrorStatusKind.NetworkNotAvailable) {
                            errMsg = getResources().getString(R.string.error_msg_network_not_abailable);
                        } else if (result.getErrorStatusKind() == AsyncTaskResult.ErrorStatusKind.ServerConnectionTimeout) {
                            errMsg = getResources().getString(R.string.error_msg_server_connection_timeout);
                        } else if (result.getErrorStatusKind() == AsyncTaskResult.ErrorStatusKind.ServerSocketTimeout) {
                            errMsg = getResources().getString(R.string.error_msg_server_socket_timeout);
                        } else {
                            errMsg = getResources().getString(R.string.error_msg_etc);
                        }

                        AlertDialog.Builder dialog = new AlertDialog.Builder(ItemActivity.this);
                        dialog.setMessage(errMsg);
                        // As in the add branch, OK sets RESULT_OK and closes the screen.
                        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        }).show();
                    }
                }
            });
        } else if (mSerializableItem.mode.equals("delete")) {
            // In delete mode the model is queued in the local database with the no-file flag set
            // to 1, instead of being sent through SOCOCAClient.
            insertDBSendItem(objItem, 1);
        }
    }

    /**
     * DBにアイテムデータをInsertする
     * 返り値は成功時はtrue,失敗時はfalse<br>
     * @param item The model object of an item
     * @param isNoFile ファイル情報がない場合
     * @return 成功した場合、true; <br>否の場合、false
     */
    private boolean insertDBSendItem(ItemModel item, int isNoFile) {
        // An empty id becomes "-1", so the Integer.valueOf call below gets a number.
        if (TextUtils.isEmpty(item.getId())) {
            item.setId("-1");
        }

        // All three fields use the yyyyMMddHHmmss form, and each reads the clock separately, so
        // they can differ when a second boundary passes between the calls.
        item.setSendid(Utils.getDateTime("yyyyMMddHHmmss"));
        item.setDatetime(Utils.getDateTime("yyyyMMddHHmmss"));
        item.setUpdatetime(Utils.getDateTime("yyyyMMddHHmmss"));

        // The user comes from the stored preferences and supplies the creator login id for add
        // mode.
        UserModel user = Utils.createUserFromPreferenceData(getApplicationContext());

        // The creator login id is filled only for items in add mode.
        if (item.getMode().equals("add")) {
            item.setCreateloginid(user.getLoginid());
        }

        DBItem dbItem = new DBItem();
        dbItem.setMode(item.getMode());
        dbItem.setId(Integer.valueOf(item.getId()));
        // Parses sid with Integer.valueOf, so sid must be numeric text.
        dbItem.setSid(Integer.valueOf(item.getSid()));
        dbItem.setSendid(item.getSendid());

        dbItem.setLatitude(item.getLatitude());
        dbItem.setLongitude(item.getLongitude());
        dbItem.setTitle(item.getTitle());
        dbItem.setComment(item.getComment());
        dbItem.setKeyword(item.getKeyword());
        dbItem.setFilename(item.getFilename());
        dbItem.setFileType(item.getFileType());
        dbItem.setDatetime(item.getDatetime());
        dbItem.setLatitude(item.getLatitude());
        dbItem.setLongitude(item.getLongitude());
        dbItem.setAltitude(item.getAltitude());
        dbItem.setOrtx(item.getOrtx());
        dbItem.setOrty(item.getOrty());
        dbItem.setOrtz(item.getOrtz());
        dbItem.setAddress(item.getAddress());
        dbItem.setCreateloginid(item.getCreateloginid());
        dbItem.setItemKind(item.getItemKind());
        dbItem.setOrederno(item.getOrderno());
        // The caller supplies this flag; the delete path passes 1.
        dbItem.setNofileflag(isNoFile);
        dbItem.setItemid(item.getItemid());

        // Starts true but is always replaced by the insert result or by false from the catch.
        boolean isInsertResult = true;

        DbCtrl dbCtrl = new DbCtrl(this.getApplicationContext());
        try {
            dbCtrl.open();
            // insertSendItem returns -1 when the insert fails, so any other value counts as
            // success; an exception is logged and also gives false.
            isInsertResult = dbCtrl.insertSendItem(dbItem, DbCtrl.RECORD_KIND_ITEM) != -1;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            isInsertResult = false;
        } finally {
            if (dbCtrl != null) {
                // Closed in finally, so the database is released whether the insert succeeds or
                // throws.
                dbCtrl.close();
            }
        }

        return isInsertResult;
    }

    /**
     * Queues one file record. The flags are checked in the order add, delete, update, and the last
     * true one wins: a file flagged both add and update goes as "update". With no flag set, the
     * mode is empty. The ID and sid come from the file's id and sid via str2Int.
     */
    private boolean insertDBSendFileItem(SerializableFileInfo serializableFileInfo) {

        DBItem dbItem = new DBItem();
        String strMode = "";
        if (serializableFileInfo.addFlg)
            strMode = "add";
        if (serializableFileInfo.delFlg)
            strMode = "delete";
        if (serializableFileInfo.updateFlg)
            strMode = "update";

        dbItem.setMode(strMode);
        dbItem.setId(Utils.str2Int(serializableFileInfo.id));
        dbItem.setSid(Utils.str2Int(serializableFileInfo.sid));
        // sendid and datetime come from separate clock reads in the same yyyyMMddHHmmss form.
        dbItem.setSendid(Utils.getDateTime("yyyyMMddHHmmss"));
        dbItem.setTitle(serializableFileInfo.title);
        dbItem.setFilename(serializableFileInfo.fileName);
        dbItem.setFileType(serializableFileInfo.fileType);
        dbItem.setOrederno(serializableFileInfo.orderNo);
        dbItem.setItemid(serializableFileInfo.itemid);
        dbItem.setDatetime(Utils.getDateTime("yyyyMMddHHmmss"));

        boolean isInsertResult = true;

        DbCtrl dbCtrl = new DbCtrl(this.getApplicationContext());
        try {
            dbCtrl.open();
            // RECORD_KIND_FILE marks this as a file row, while insertDBSendItem passes
            // RECORD_KIND_ITEM to the same insertSendItem call.
            isInsertResult = dbCtrl.insertSendItem(dbItem, DbCtrl.RECORD_KIND_FILE) != -1;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            isInsertResult = false;
        } finally {
            if (dbCtrl != null) {
                // Closed in finally, as in insertDBSendItem.
                dbCtrl.close();
            }
        }

        return isInsertResult;
    }

    /**
     * Builds a report record for the given item from the stored user, with empty type, contents,
     * time and URI fields, and inserts it. Returns false when insertItemReport returns -1 or
     * throws.
     */
    private boolean insertDBSendReportItem(int itemId) {
        UserModel user = Utils.createUserFromPreferenceData(getApplicationContext());

        DbReportItem dbReportItem = new DbReportItem();
        // Integer.valueOf needs the user's id and login id to be numeric text.
        dbReportItem.setLoginid(Integer.valueOf(user.getId()));
        dbReportItem.setLoginid(Integer.valueOf(user.getLoginid()));
        dbReportItem.setItemid(itemId);
        dbReportItem.setReporttype("");
        dbReportItem.setReportcontents("");
        dbReportItem.setReportdatetime("");
        dbReportItem.setAfteruri("");

        boolean isInsertResult = true;

        DbCtrl dbCtrl = new DbCtrl(this.getApplicationContext());
        try {
            dbCtrl.open();
            // Like the send-item inserts, -1 means failure.
            isInsertResult = dbCtrl.insertItemReport(dbReportItem) != -1;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            isInsertResult = false;
        } finally {
            if (dbCtrl != null) {
                dbCtrl.close();
            }
        }


        return isInsertResult;
    }


    /**
     * Shows a non-cancelable spinner and requests the history list for the item's sid;
     * mOnLoadHistoryItemListCompletionListener closes the spinner and handles the result.
     */
    private void showItemHistory() {
        mProgressDialog = new ProgressDialog(ItemActivity.this);
        mProgressDialog.setMessage("検索中");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so only the listener's branches can close it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        SOCOCAClient client;
        client = new SOCOCAClient(ItemActivity.this);
        // The listener is passed as a field, so the retry after a new login can reuse the same
        // object.
        client.loadHistoryItemList(mSerializableItem.sid, mOnLoadHistoryItemListCompletionListener);
    }

    /**
     * 履歴情報の取得する非同期URL接続の完了のinterface.
     */
    LoadHistoryItemListTask.OnLoadHistoryItemListCompletionListener mOnLoadHistoryItemListCompletionListener =
            new LoadHistoryItemListTask.OnLoadHistoryItemListCompletionListener() {
                // Handles the history response. An expired session triggers a login with the
                // stored credentials. Only if that succeeds is the same request sent again, with
                // this same listener, so the spinner stays up through the retry; a failed login
                // closes it with the failure message.
                @Override
                public void onLoadCompletion(LoadHistoryItemListTask.LoadHistoryItemListResult result) {
                    if (result.isAuthExpired()) {

                        // The stored account and password are used for the new login.
                        UserModel user = Utils.createUserFromPreferenceData(getApplicationContext());

                        SOCOCAClient client;
                        client = new SOCOCAClient(getApplicationContext());
                        client.doLogin(user.getAccount(), user.getPassword(), new LoginTask.OnLoginFinishedListener() {
                            @Override
                            public void onLoginFinished(LoginTask.LoginResult result) {
                                if (result.isLoginSeccesful()) {

                                    SOCOCAClient client;
                                    client = new SOCOCAClient(getApplicationContext());
                                    // Sends the same request with the same listener, so the result
                                    // is handled again by onLoadCompletion.
                                    client.loadHistoryItemList(mSerializableItem.sid, mOnLoadHistoryItemListCompletionListener);
                                } else {
                                    mProgressDialog.dismiss();
                                    Toast.makeText(ItemActivity.this, "履歴情報の取得に失敗しました", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else if (result.isSuccessful() == false || result.getLoadedHistoryItemList().size() == 0) {

                        // A failed request or an empty list both close the spinner and show the
                        // failure toast.
                        mProgressDialog.dismiss();
                        Toast.makeText(ItemActivity.this, "履歴情報の取得に失敗しました", Toast.LENGTH_SHORT).show();
                        return;

                    } else {
                        // A list with a single entry is reported as having no history instead of
                        // opening the history screen.
                        if (result.getLoadedHistoryItemList().size() == 1) {
                            mProgressDialog.dismiss();

                            AlertDialog.Builder dialog = new AlertDialog.Builder(ItemActivity.this);
                            dialog.setMessage("履歴情報がありません。");
                            dialog.setPositiveButton("OK", null).show();

                        } else {

                            // Checked first, since the spinner may already be closed.
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();

                            }
                            Intent intent = new Intent(ItemActivity.this, HistoryItemActivity.class);
                            intent.putExtra("currentItem", mSerializableItem);
                            intent.putExtra("historyItems", result.getLoadedHistoryItemList());
                            // The history screen opens at index 1, the second entry of the loaded
                            // list.
                            intent.putExtra("selectedHistoryItemIndex", 1);
                            startActivity(intent);
                        }
                    }
                }
            };

    /**
     * Called from HistoryItemListDialogFragment; it opens the history screen at the chosen
     * position and passes this activity's mSerializableItem as the current item rather than the
     * currentItem argument.
     */
    @Override
    public void onHistoryItemSelected(int position, SerializableItem currentItem, ArrayList<SerializableItem> historyItems) {
        Intent intent = new Intent(ItemActivity.this, HistoryItemActivity.class);
        intent.putExtra("currentItem", mSerializableItem);
        intent.putExtra("historyItems", historyItems);
        intent.putExtra("selectedHistoryItemIndex", position);
        startActivity(intent);
    }

    /**
     * 画面をTouchされた後、RootLayoutにGestureの処理を入る.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector sees each touch before normal dispatch; its return value is ignored, so it
        // never consumes an event.
        mGestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Tabが選択された際の処理.
     * @param tab ActionBar.Tab
     * @param ft  FragmentTransaction
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

        // When the map tab is chosen, the text page is saved first so that the stored comment is
        // current, and that comment is passed to the map page's loadPinItem.
        if (tab.getPosition() == 1) {

            mItemFragment.saveEditData();
            ItemEditInfo objItemInfo = Utils.getEditData(getApplicationContext());

            if (mItemLocationFragment != null) {
                mItemLocationFragment.loadPinItem(objItemInfo.comment);
            }
        }
        // Moves the pager to the tapped tab; onPageSelected then sets the scroll mode for that
        // page.
        mItemViewPager.setCurrentItem(tab.getPosition());
    }

    /**
     * Tabが選択取消された際の処理.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    /**
     * Tabが選択された後、再選択された時の処理.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    /**
     * Handles the camera's result: the photo's path arrives in the "filename" extra. A missing
     * file shows a toast; otherwise the photo is added to mSerializableItem's file list as a new
     * jpg.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CODE_TAKE_PHOTO:
                // A cancelled capture or a null intent changes nothing.
                if (resultCode == RESULT_OK && data != null) {

                    // ファイル名の取得（IntentでもらったファイルNAME）
                    String fileName = data.getStringExtra("filename");

                    // ファイルの存在チェック
                    if (!Utils.existsFile(fileName)) {
                        // Reports the failure and leaves the file list unchanged.
                        Toast.makeText(this, "写真の取得に失敗しました。", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // 編集データを作成する
                    SerializableFileInfo serializableFileInfo = new SerializableFileInfo();
                    serializableFileInfo.fileName = fileName;
                    serializableFileInfo.fileType = "jpg";
                    // Every new photo gets order number 1.
                    serializableFileInfo.orderNo = 1;
                    // addFlg marks the file as new; insertDBSendFileItem turns this flag into the
                    // "add" mode.
                    serializableFileInfo.addFlg = true;

                    // 撮影した写真をファイルリストに追加する
                    mSerializableItem.fileInfoList.add(serializableFileInfo);
                }
                break;
            default:
                // Other request codes are handed to the framework.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

}
