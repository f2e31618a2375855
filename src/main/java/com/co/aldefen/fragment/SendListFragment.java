/*
 * Lists the items still waiting to be sent, refreshed every two seconds from the local database,
 * and lets the user resend one or clear them all. onActivityCreated creates the main-thread
 * Handler and the database controller, then starts a daemon Timer. Each tick posts work to the
 * Handler, which reads the queue with getSendItems and either installs a new adapter or refills
 * the current one. Selecting a row sends that item again and shows the outcome in a toast. The
 * menu's clear action deletes every queued item after confirmation, and onDestroyView cancels the
 * timer.
 */
package com.co.aldefen.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.co.aldefen.db.DbCtrl;
import com.co.aldefen.models.DBItem;
import com.co.aldefen.models.ItemModel;
import com.co.aldefen.sococa.R;
import com.co.aldefen.sococa.SOCOCAClient;
import com.co.aldefen.task.SendItemDataTask;
import com.co.aldefen.utils.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SendListFragment extends ListFragment implements ItemListAdapter.OnListItemSelectedListener {

    // Logcat tag
    public static final String TAG = SendListFragment.class.getSimpleName();

    /**
     * mTimer, mRunflg and mListSize drive the periodic refresh; mListSize is the row count from
     * the last tick that changed it, starting at 0.
     */
    private Timer mTimer;
    private Handler mHandler;
    private boolean mRunflg;// リスト更新フラグ
    private DbCtrl mDbCtrl;
    private ListView mListView;
    private int mListSize;

    /**
     * Refresh period in seconds; the timer uses RUN_SEC * 1000 ms.
     */
    private final static int RUN_SEC = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(inflater, viewGroup, bundle);
        View view = inflater.inflate(R.layout.fragment_item_list, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle("送信待ち");

        // タブレットの場合は2つ目の領域を非表示にする
        if (Utils.isTablet(getActivity().getApplicationContext())) {
            // On tablets the activity's second pane is hidden, so this list has the screen to
            // itself.
            getActivity().findViewById(R.id.fragmentSpace2).setVisibility(View.GONE);
        }

        // Created here on the main thread so timer ticks can post UI work to it.
        mHandler = new Handler();
        // DBコントローラ生成
        mDbCtrl = new DbCtrl(getActivity().getApplicationContext());

        // Must be set before the timer starts, because the first tick runs at once (delay 0).
        mListView = getListView();
        startRefreshTimer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The refresh timer ends with the view it fills; a new view starts a new one.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Replaces any existing items with the single clear action.
        menu.clear();

        MenuItem clearlistMenuItem = menu.add("送信待ちクリア")
                .setOnMenuItemClickListener(mOnClearClickListener);

        MenuItemCompat.setShowAsAction(clearlistMenuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    // クリアボタン押下時の処理
    MenuItem.OnMenuItemClickListener mOnClearClickListener = new MenuItem.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            deleteAllList();
            return true;
        }
    };

    // 再送信ボタン押下時の処理
    @Override
    public void onListItemSelected(int position) {
        // The row's item comes from whichever adapter is installed now; its item id is passed to
        // the send call, with null as the first argument.
        ItemModel item = (ItemModel) mListView.getAdapter().getItem(position);
        SOCOCAClient client = new SOCOCAClient(getActivity().getApplicationContext());
        client.sendItemData(null, item.getItemid(), new SendItemDataTask.OnSendItemDataCompletionListener() {
            @Override
            public void onSendItemCompletion(SendItemDataTask.SendItemDataResult result) {
                // The callback can arrive after the fragment is detached; isAdded keeps
                // getActivity and getString from being used then.
                if (isAdded()) {
                    Toast.makeText(getActivity(), result.isSuccessful() ? "登録完了しました。"
                            : getString(R.string.error_msg_etc), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void startRefreshTimer() {

        // Allows one timer at a time; onDestroyView sets it back to null so a recreated view can
        // start another.
        if (mTimer == null) {

            // Daemon timer thread, first run after 0 ms, then every 2000 ms.
            mTimer = new Timer(true);
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // 未実行の場合
                    if (!mRunflg) {
                        // mRunflg covers only the posting of the Runnable. The finally block
                        // clears it as soon as post returns, so it does not cover the Runnable's
                        // own run on the main thread.
                        mRunflg = true;
                        try {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    // Runs on the main thread, so this database read happens on
                                    // that thread.
                                    ArrayList<ItemModel> items = getSendItems();
                                    int bufSize = items.size();

                                    // The adapter is replaced only when the row count changes.
                                    // Otherwise the existing adapter's list takes the rows read
                                    // now (one item sent and another queued keep the count), and
                                    // the adapter is told its data changed.
                                    if(bufSize != mListSize){
                                        // With 3 rows shown and 4 read, a new adapter is set and
                                        // mListSize becomes 4; reading 4 again keeps the adapter
                                        // and refills its list. On a first tick that reads 0 rows,
                                        // no adapter is set, because 0 equals the starting
                                        // mListSize.
                                        startRefresh(items);
                                        mListSize = bufSize;
                                    } else if (mListView != null && mListView.getAdapter() != null) {
                                        ((ItemListAdapter) mListView.getAdapter()).getItemList().clear();
                                        ((ItemListAdapter) mListView.getAdapter()).getItemList().addAll(items);
                                    }

                                    // Redraws the rows after either a new adapter or a refill.
                                    if (mListView != null && mListView.getAdapter() != null){
                                        ((ItemListAdapter) mListView.getAdapter()).notifyDataSetChanged();
                                    }
                                }
                            });
                        } catch (final Exception e) {
                            Log.d("STARTREFRESH", e.getMessage());
                        } finally {
                            mRunflg = false;
                        }
                    }
                }
            }, 0, RUN_SEC * 1000);
        }
    }

    /**
     * Converts each database row to an ItemModel, turning mode, id and sid into strings and adding
     * a display datetime. An exception leaves only the rows converted before it, and the database
     * is closed in every case.
     */
    private ArrayList<ItemModel> getSendItems() {
        ArrayList<ItemModel> items = new ArrayList<ItemModel>();
        try {

            mDbCtrl.open();

            // DB作業中
            ArrayList<DBItem> dbitems = mDbCtrl.getSendItems(false);
            ItemModel item = null;
            int ct = dbitems.size();
            for (int i = 0; i < ct; i++) {
                item = new ItemModel();
                item.setMode(String.valueOf(dbitems.get(i).getMode()));
                item.setId(String.valueOf(dbitems.get(i).getId()));
                item.setSid(String.valueOf(dbitems.get(i).getSid()));
                item.setLatitude(dbitems.get(i).getLatitude());
                item.setLongitude(dbitems.get(i).getLongitude());
                item.setTitle(dbitems.get(i).getTitle());
                item.setComment(dbitems.get(i).getComment());
                item.setKeyword(dbitems.get(i).getKeyword());
                item.setFilename(dbitems.get(i).getFilename());
                item.setDatetime(dbitems.get(i).getDatetime());
                item.setDatetimeV(Utils.getChangeDateB(dbitems.get(i).getDatetime()));
                item.setItemKind(dbitems.get(i).getItemKind());
                item.setItemid(dbitems.get(i).getItemid());
                items.add(item);
            }

        } catch (Exception e) {

        } finally {
            if (mDbCtrl != null) {
                mDbCtrl.close();
            }
        }
        return items;
    }

    private void startRefresh(ArrayList<ItemModel> items) {
        // Skipped while the fragment is not attached, when getActivity would give no activity.
        if (isAdded()) {
            mListView.setAdapter(new ItemListAdapter(getActivity().getApplicationContext(), this,
                    items));
        }
    }

    /**
     * 送信バッファ全削除
     */
    private void deleteAllList() {
        // Only the positive button deletes. The screen empties on the next timer tick, not at
        // once.
        new AlertDialog.Builder(getActivity()).setTitle("送信待ちデータを削除しますか？")
                .setMessage("この操作は元に戻せません")
                .setPositiveButton("削除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDbCtrl.open();
                        mDbCtrl.deleteAllSendItem();
                        mDbCtrl.close();
                    }
                }).setNegativeButton("キャンセル", null).show();
    }
}
