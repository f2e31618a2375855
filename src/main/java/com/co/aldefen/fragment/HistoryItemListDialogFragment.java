/*
 * Shows, in a dialog, the history entries for one item id passed in the fragment arguments, and
 * hands the tapped entry to the hosting activity. The calls run in order: onAttach keeps the
 * activity as listener when it implements the interface, onCreateDialog reads the id and builds
 * the list view, and onStart starts an asynchronous load. The completion listener fills the list
 * on success, dismisses with a toast on failure, and on an expired session logs in again with
 * stored credentials and repeats the load through the same listener.
 */
package com.co.aldefen.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.co.aldefen.models.SerializableItem;
import com.co.aldefen.models.UserModel;
import com.co.aldefen.sococa.R;
import com.co.aldefen.sococa.SOCOCAClient;
import com.co.aldefen.task.LoadHistoryItemListTask;
import com.co.aldefen.task.LoginTask;
import com.co.aldefen.utils.Utils;

import java.util.ArrayList;

public class HistoryItemListDialogFragment extends DialogFragment {

    /**
     * Argument key for the item id; when it is absent, mItemId stays null and is passed to the
     * load unchanged.
     */
    public static final String ARGUMENTS_NAME_ITEM_ID = "itemId";

    public static final String TAG = HistoryItemListDialogFragment.class.getSimpleName();

    private View mFragmentLayout;
    private ListView mHistoryItemListView;

    private ProgressDialog mProgressDialog;
    /**
     * Set only when the activity implements the interface; otherwise it stays null and taps on
     * rows do nothing.
     */
    private OnHistoryItemSelectedListener mOnHistoryItemSelectedListener;

    /**
     * Null until a successful load; the list has no rows before then, so the click handler never
     * reads it while null.
     */
    private HistoryItemListAdapter mHistoryItemListAdapter;
    private String mItemId;

    public interface OnHistoryItemSelectedListener {
        public void onHistoryItemSelected(int position, SerializableItem item, ArrayList<SerializableItem> historyItemList);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnHistoryItemSelectedListener) {
            mOnHistoryItemSelectedListener = (OnHistoryItemSelectedListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments are null when the fragment was created without setArguments.
        if (this.getArguments() != null) {
            mItemId = this.getArguments().getString(ARGUMENTS_NAME_ITEM_ID);
        }

        // Inflated with no parent because the dialog builder attaches the view through setView
        // below.
        mFragmentLayout = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_history_item_list, null);
        mHistoryItemListView = (ListView) mFragmentLayout.findViewById(R.id.historyItemList);

        // The position goes straight to the adapter, whose getItem returns null for a position
        // past the end instead of throwing.
        mHistoryItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {

                if (mOnHistoryItemSelectedListener != null) {
                    mOnHistoryItemSelectedListener.onHistoryItemSelected(position
                        , mHistoryItemListAdapter.getItem(position)
                        , mHistoryItemListAdapter.getItems());
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("履歴一覧");
        // A null listener means the button only closes the dialog.
        builder.setNegativeButton("キャンセル", null);
        builder.setView(mFragmentLayout);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs each time the dialog becomes visible, so the load repeats and each
        // successful result replaces the adapter.
        if (this.getActivity() != null) {
            SOCOCAClient client = new SOCOCAClient(this.getActivity().getApplicationContext());
            client.loadHistoryItemList(mItemId, this.mOnLoadHistoryItemListCompletionListener);
        }
    }

    /**
     * This same listener receives the retried load after a re-login, so the result of the retry
     * again goes through all three branches below.
     */
    LoadHistoryItemListTask.OnLoadHistoryItemListCompletionListener mOnLoadHistoryItemListCompletionListener = new LoadHistoryItemListTask.OnLoadHistoryItemListCompletionListener() {

        @Override
        public void onLoadCompletion(LoadHistoryItemListTask.LoadHistoryItemListResult result) {

            // A result that arrives after the fragment is detached is dropped, since every branch
            // needs the activity.
            if (HistoryItemListDialogFragment.this.getActivity() != null) {

                // Expiry is checked before success, so an expired session never reaches the
                // failure toast directly.
                if (result.isAuthExpired()) {

                    // Session expired: log in again and retry loading
                    UserModel userModel = Utils.createUserFromPreferenceData(HistoryItemListDialogFragment.this.getActivity().getApplicationContext());
                    SOCOCAClient client = new SOCOCAClient(HistoryItemListDialogFragment.this.getActivity().getApplicationContext());
                    // The stored account and password are used to log in again. Only a successful
                    // login triggers the reload. A failed login ends the chain with the same
                    // message as a failed load.
                    client.doLogin(userModel.getAccount(), userModel.getPassword(), new LoginTask.OnLoginFinishedListener() {

                        @Override
                        public void onLoginFinished(LoginTask.LoginResult result) {

                            // The dialog may have been closed while the login ran; then there is
                            // nothing left to load into.
                            if (HistoryItemListDialogFragment.this.getActivity() == null) {
                                return;
                            }

                            if (result.isLoginSeccesful()) {

                                SOCOCAClient client = new SOCOCAClient(HistoryItemListDialogFragment.this.getActivity().getApplicationContext());
                                client.loadHistoryItemList(mItemId, HistoryItemListDialogFragment.this.mOnLoadHistoryItemListCompletionListener);
                            } else {
                                Toast.makeText(HistoryItemListDialogFragment.this.getActivity(), "履歴情報の取得に失敗しました", Toast.LENGTH_SHORT).show();
                                HistoryItemListDialogFragment.this.dismiss();
                            }
                        }
                    });

                } else if (!result.isSuccessful()) {

                    Toast.makeText(HistoryItemListDialogFragment.this.getActivity(), "履歴情報の取得に失敗しました", Toast.LENGTH_SHORT).show();
                    HistoryItemListDialogFragment.this.dismiss();

                } else {

                    // Each successful load builds a new adapter over the returned list rather than
                    // updating the old one.
                    mHistoryItemListAdapter = new HistoryItemListAdapter(HistoryItemListDialogFragment.this.getActivity().getApplicationContext()
                            , result.getLoadedHistoryItemList());
                    mHistoryItemListView.setAdapter(mHistoryItemListAdapter);

                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
            }
        }
    };

    private ArrayList<SerializableItem> createTestData() {

        ArrayList<SerializableItem> historyItemList = new ArrayList<SerializableItem>();

        SerializableItem item1 = new SerializableItem();
        item1.updatetime = "2013/08/27 15:30";
        item1.itemKind = 1;
        item1.mode = "history";
        item1.readmode = true;


        SerializableItem item2 = new SerializableItem();
        item2.updatetime = "2013/07/20 14:50";
        item2.itemKind = 2;
        item2.mode = "history";
        item2.readmode = true;

        SerializableItem item3 = new SerializableItem();
        item3.updatetime = "2012/10/20 12:30";
        item3.itemKind = 3;
        item3.mode = "history";
        item3.readmode = true;

        historyItemList.add(item1);
        historyItemList.add(item2);
        historyItemList.add(item3);

        return historyItemList;
    }

    /**
     * Caches the row's text view in the row's tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        TextView updateTimeTextView;
    }

    /**
     * Read-only adapter over the loaded history list; only the update time of each entry is shown.
     */
    public static class HistoryItemListAdapter extends BaseAdapter {

        private Context mAppContext;
        private ArrayList<SerializableItem> mHistoryItems;
        private LayoutInflater mLayoutInflater;

        public HistoryItemListAdapter(Context appContext, ArrayList<SerializableItem> historyItems) {

            mAppContext = appContext;
            mHistoryItems = historyItems;
            mLayoutInflater = (LayoutInflater) mAppContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        public ArrayList<SerializableItem> getItems() {
            return mHistoryItems;
        }

        @Override
        public int getCount() {
            // A null list gives zero rows instead of an exception.
            return (mHistoryItems != null) ? mHistoryItems.size() : 0;
        }

        @Override
        public SerializableItem getItem(int position) {
            // Out-of-range positions give null; for example, with three entries, position 3
            // returns null.
            return (mHistoryItems.size() > position) ? mHistoryItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row gets the same id, so callers identify entries by position only.
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A null convertView means no recycled row is available, so a new one is inflated and
            // its holder stored as its tag.
            if (convertView == null) {

                convertView = mLayoutInflater.inflate(R.layout.list_row_history_item, null);
                holder = new ViewHolder();

                holder.updateTimeTextView = (TextView) convertView.findViewById(R.id.updateTimeTextView);

                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            // Rows past the end of the list keep whatever text the recycled view already had.
            if (mHistoryItems.size() > position) {

                SerializableItem historyItem = getItem(position);
                holder.updateTimeTextView.setText(historyItem.updatetime);
            }

            return convertView;
        }

    }
}
