/*
 * Shows a dialog where the user picks which kinds to search and whether to limit results to their
 * own user ID, then stores that choice in ApplicationData. onCreateDialog builds the layout, fills
 * the kind list either at once or after downloading kind data, and wraps it in an AlertDialog from
 * createDialog. Row 0 of the list is an added "all" entry with ID "0" that excludes the other
 * rows, and each row's checked state lives in the KindModel that KindListAdapter draws. On the
 * positive button the checked IDs are joined with "¶" into the same string createKindList splits
 * on the next open, and the listener found in onAttach is told.
 */
package com.co.aldefen.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.co.aldefen.models.KindModel;
import com.co.aldefen.models.UserModel;
import com.co.aldefen.sococa.ApplicationData;
import com.co.aldefen.sococa.R;
import com.co.aldefen.sococa.SOCOCAClient;
import com.co.aldefen.task.AsyncTaskResult;
import com.co.aldefen.task.OnApiCompletionListener;
import com.co.aldefen.utils.BitmapUtils;
import com.co.aldefen.utils.KindUtils;
import com.co.aldefen.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 種別を選択する為のダイアログフラグメント
 */
public class KindSelectDialogFragment extends DialogFragment {

    public static final String TAG = KindSelectDialogFragment.class.getSimpleName();

    private Fragment mShowSourceFragment;
    /**
     * Null until createKindList runs, which after a download happens only when the download
     * completes.
     */
    private KindListAdapter mKindListAdapter;
    /**
     * Own user ID while the user-ID check box is checked, empty otherwise; the positive button
     * recomputes it before saving.
     */
    private String mTargetUserId;
    private View mFragmentLayout;
    /**
     * Only created when kind data must be downloaded and stays null otherwise, which is why
     * onDetach checks it.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Set in onAttach; null when neither host fragment implements the interface, in which case
     * confirming only saves settings.
     */
    private OnPositiveButtonClickListener mOnPositiveButtonClickListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must be a FragmentActivity, or this cast throws ClassCastException.
        // The listener is looked up by fragment tag rather than passed in.
        Fragment timeLineFragment = ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(TimeLineFragment.TAG);
        if (timeLineFragment != null && timeLineFragment instanceof OnPositiveButtonClickListener) {
            mOnPositiveButtonClickListener = (OnPositiveButtonClickListener) timeLineFragment;
        }

        Fragment infoAroundMapFragment = ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(InfoAroundMapFragment.TAG);
        if (infoAroundMapFragment != null
                && infoAroundMapFragment instanceof OnPositiveButtonClickListener) {
            // Checked after the time-line fragment, so when both fragments are present and
            // implement the interface the map fragment wins.
            mOnPositiveButtonClickListener = (OnPositiveButtonClickListener) infoAroundMapFragment;
        }

        mShowSourceFragment = infoAroundMapFragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A kind download still running leaves no progress dialog behind.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent and kept in a field because createKindList and the positive
        // button look up views in it, and createDialog sets it as the dialog's content.
        mFragmentLayout = inflater.inflate(R.layout.fragment_kind_select, null);

        // 共済連の場合
        if (ApplicationData.getInstance(getActivity().getApplicationContext()).getKmKyosaiFlag()) {
            // 登録者IDグループBOXを非表示にする
            mFragmentLayout.findViewById(R.id.layoutUserIdCheck).setVisibility(View.GONE);
        }

        // 種別情報が取得が未取得の場合
        if (ApplicationData.getInstance(getActivity().getApplicationContext()).getKindInfoData()
                .equals("")) {
            // Empty stored kind data means none has been fetched, so the list is built in the
            // download callback instead and stays empty until the download ends.
            try {
                // プログレスダイアログを表示
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.show();

                // 種別情報の取得
                SOCOCAClient client = new SOCOCAClient(getActivity().getApplicationContext());
                client.downloadKindData(new OnApiCompletionListener() {
                    @Override
                    public void onApiCompletion(AsyncTaskResult result) {
                        // The download can finish after the dialog has been detached. isAdded
                        // guards getActivity; a detached dialog closed the progress dialog in
                        // onDetach.
                        if (isAdded()) {
                            // プログレスダイアログを非表示にする
                            mProgressDialog.dismiss();
                            // 取得した種別情報でリストを作成
                            createKindList(KindUtils.parseKindData2KindList(getActivity()
                                    .getApplicationContext()));
                        }
                    }
                });

            } catch (Exception e) {
                // An exception here is only logged, so the dialog still opens, without a kind
                // list.
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            // Kind data is already stored, so the list is parsed and built synchronously.
            createKindList(KindUtils.parseKindData2KindList(getActivity().getApplicationContext()));
        }// end of else

        // 登録者IDチェックボックスのリスナー定義
        CheckBox userIdCheckBox = (CheckBox) mFragmentLayout.findViewById(R.id.userIdCheckBox);
        // The listener only tracks mTargetUserId; the value actually saved is re-derived from the
        // check box state in createDialog.
        userIdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    UserModel user = Utils.createUserFromPreferenceData(getActivity()
                            .getApplicationContext());
                    mTargetUserId = user.getId();
                } else {
                    mTargetUserId = "";
                }
            }
        });

        if (ApplicationData.getInstance(getActivity().getApplicationContext()).getIsMyItemLoad()) {
            // Set after the listener is attached so it fires and fills mTargetUserId with the
            // stored user's ID, restoring the previous choice.
            userIdCheckBox.setChecked(true);
        }

        return createDialog();
    }

    /*
     * 種別リストを作成
     */
    private void createKindList(ArrayList<KindModel> kindList) {

        // Clears each parsed item's tag to false before the saved selection is applied.
        for (KindModel item : kindList) {
            item.setTag(false);
        }

        List<String> targetKindIds = new ArrayList<String>();
        String kindSelectIds = ApplicationData.getInstance(getActivity().getApplicationContext())
                .getLoadItemInfoTargetKindIds();// 検索条件.指定種別ID文字列
        // Limit -1 keeps empty fields, so an empty saved string yields one empty ID and a trailing
        // separator yields a trailing empty ID; an empty ID matches no kind unless a kind has an
        // empty ID.
        String[] kindIdCollection = kindSelectIds.split("¶", -1);
        for (String s : kindIdCollection) {
            targetKindIds.add(s);
        }

        // Stays true unless a saved ID matches a kind other than "0". Example: saved "3¶7" checks
        // kinds 3 and 7 and leaves the all row unchecked; saved "" checks nothing, so only the all
        // row starts checked.
        boolean isSelectAll = true;
        // 種別一覧から当エリアで選択された種別とマッチングし、チェック処理を行う
        for (String targetKindId : targetKindIds) {
            for (KindModel item : kindList) {
                if (targetKindId.equals(item.getKindId())) {
                    item.setChecked(true);
                    if (!item.getKindId().equals("0")) {
                        isSelectAll = false;
                    }
                    // Stops at the first kind with this ID, so if two kinds share an ID only the
                    // first is checked.
                    break;
                }
            }
        }

        KindModel allKind = new KindModel();
        allKind.setKindId("0");
        allKind.setTitle("すべて");
        allKind.setChecked(isSelectAll);
        // The all row always sits at position 0, which the click handler relies on; the positive
        // button skips it by its ID "0".
        kindList.add(0, allKind);

        mKindListAdapter = new KindListAdapter(getActivity().getApplicationContext(), getActivity(),
                kindList);

        ListView kindListView = (ListView) mFragmentLayout.findViewById(R.id.kindList);
        kindListView.setAdapter(mKindListAdapter);
        kindListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
                KindModel selectedKind = mKindListAdapter.getItem(position);

                // チェック可否
                CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);

                // 最初の行をクリックした場合
                // チェックを全て解除して最初の行にのみチェックする
                if (position == 0) {
                    // Selecting the unchecked all row clears every other check, keeping the all
                    // row exclusive.
                    if (!checkBox.isChecked()) {
                        // 種別一覧を取得
                        for (KindModel kind : mKindListAdapter.getKindModels()) {
                            kind.setChecked(false);
                        }
                        selectedKind.setChecked(true);
                        checkBox.setChecked(true);

                        // チェック済みの最初の行をクリックした場合
                    } else {
                        // ２行目以降が存在する場合
                        if (mKindListAdapter.getCount() > 1) {
                            // 先頭行のチェックを反転
                            selectedKind.setChecked(!selectedKind.isChecked());
                            // Clicking the checked all row while other rows exist moves the check
                            // to row 1, so one row stays checked; row 1's view catches up through
                            // notifyDataSetChanged below.
                            checkBox.setChecked(!checkBox.isChecked());

                            // ２行目にチェックを入れる
                            mKindListAdapter.getItem(1).setChecked(true);
                        } else {
                            // ２行目以降がない場合は変更しない
                            selectedKind.setChecked(true);
                            checkBox.setChecked(true);
                        }
                    }
                    mKindListAdapter.notifyDataSetChanged();
                } else {
                    // 先頭行以外をクリックした場合、先頭行のチェックを解除
                    if (mKindListAdapter.getItem(0).isChecked()) {
                        // チェック情報を解除
                        mKindListAdapter.getItem(0).setChecked(false);
                        // Redraw so the all row's own view, which is not the clicked one, shows
                        // the cleared check.
                        mKindListAdapter.notifyDataSetChanged();
                    }
                    // Other rows toggle freely, model and visible check box together. Unchecking
                    // the last one leaves nothing checked, which saves as an empty string and
                    // reopens with the all row checked.
                    selectedKind.setChecked(!selectedKind.isChecked());
                    checkBox.setChecked(!checkBox.isChecked());
                }
            }
        });
    }

    private Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("検索オプション");

        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Built from checked IDs except "0", each followed by "¶". Example: kinds 3 and 7
                // checked give "3¶7¶", trimmed below to "3¶7"; only the all row checked gives "".
                String kindIds = "";
                for (KindModel selectedKind : mKindListAdapter.getKindModels()) {
                    if (selectedKind.isChecked() && !TextUtils.equals(selectedKind.getKindId(), "0")) {
                        kindIds += selectedKind.getKindId() + "¶";
                    }
                }

                // 最後の「¶」文字を削除
                if (kindIds.length() > 0
                        && kindIds.charAt(kindIds.length() - 1) == '¶') {
                    kindIds = kindIds.substring(0, kindIds.length() - 1);
                }

                // Read from the layout because the check box state, not mTargetUserId, decides
                // what is saved.
                CheckBox userIdCheckBox = (CheckBox) mFragmentLayout.findViewById(R.id.userIdCheckBox);

                ApplicationData ad = ApplicationData.getInstance(getActivity().getApplicationContext());
                // The map search and the item-load search both get the same kind string.
                ad.setInfoAroundMapTargetKindIds(kindIds);
                ad.setLoadItemInfoTargetKindIds(kindIds);

                mTargetUserId = "";
                boolean isMyItemLoad = false;
                // 共済連の場合
                if (ad.getKmKyosaiFlag()) {
                    // ユーザIDを取得
                    UserModel user = Utils.createUserFromPreferenceData(getActivity()
                            .getApplicationContext());
                    // With the kyosai flag the user-ID box is hidden, and the own ID is applied
                    // regardless of the check box.
                    mTargetUserId = user.getId();
                    isMyItemLoad = true;

                    // チェックボックスが有効の場合
                } else if (userIdCheckBox.isChecked()) {
                    UserModel user = Utils.createUserFromPreferenceData(getActivity()
                            .getApplicationContext());
                    mTargetUserId = user.getId();

                    isMyItemLoad = true;
                }

                // An empty user ID means no user filter; isMyItemLoad records whether the filter
                // was on, which onCreateDialog uses to pre-check the box next time.
                ad.setInfoAroundMapTargetUserId(mTargetUserId);
                ad.setLoadItemInfoTargetUserId(mTargetUserId);
                ad.setIsMyItemLoad(isMyItemLoad);

                if (mOnPositiveButtonClickListener != null) {
                    // Called only after all settings are written, so the host can reload using
                    // them.
                    mOnPositiveButtonClickListener.onPositiveButtonClick();
                }
            }
        });

        // A null listener makes this button just dismiss the dialog without saving anything.
        builder.setNegativeButton("キャンセル", null);

        builder.setView(mFragmentLayout);

        return builder.create();
    }

    /**
     * 種別リストのアダプタクラス
     */
    public static class KindListAdapter extends BaseAdapter {

        private Context mAppContext;
        private Activity mActivity;
        private ArrayList<KindModel> mKindModels;
        private LayoutInflater mLayoutInflater;

        public KindListAdapter(Context appContext, FragmentActivity activity,
                ArrayList<KindModel> kindItems) {
            mAppContext = appContext;
            mActivity = activity;
            mKindModels = kindItems;

            // The inflater comes from the application context; the activity is kept for loading
            // icons and reading screen density.
            mLayoutInflater = (LayoutInflater) mAppContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * kinds
         * 
         * @return the kindModels
         */
        public ArrayList<KindModel> getKindModels() {
            // Returns the adapter's own list field, so changing models through it changes what
            // getView draws after notifyDataSetChanged.
            return mKindModels;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            int cnt = 0;
            if (mKindModels != null) {
                cnt = mKindModels.size();
            }
            return cnt;
        }

        @Override
        public KindModel getItem(int position) {
            KindModel model = null;
            // Positions past the end give null rather than throwing.
            if (mKindModels.size() > position) {
                model = mKindModels.get(position);
            }
            return model;
        }

        @Override
        public long getItemId(int position) {
            long id = -1;
            if (mKindModels.size() > position) {
                // Kind IDs must be numeric here, or Long.valueOf throws NumberFormatException; the
                // all row parses to 0.
                id = Long.valueOf(mKindModels.get(position).getKindId());
            }

            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder viewHolder;

            // Holderを利用してViewを再利用する
            if (v == null) {
                // Inflated without a parent; the ViewHolder stored in the tag spares the
                // findViewById calls when the view is reused.
                v = mLayoutInflater.inflate(R.layout.list_row_kind_item, null);

                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) v.findViewById(R.id.title);
                viewHolder.icon = (ImageView) v.findViewById(R.id.icon);
                viewHolder.checkBox = (CheckBox) v.findViewById(R.id.checkBox);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }
            if (mKindModels.size() > position) {
                KindModel kindModel = getItem(position);
                viewHolder.title.setText(kindModel.getTitle());

                // The icon is chosen by the kind ID as an int and the screen density.
                Bitmap bitmap = BitmapUtils.getKindIcon(mActivity,
                        Utils.str2Int(kindModel.getKindId()), Utils.getDensityDpi(mActivity));

                viewHolder.icon.setImageBitmap(bitmap);
                // Check state always comes from the model, so a recycled view never keeps another
                // row's check.
                viewHolder.checkBox.setChecked(kindModel.isChecked());
            }
            return v;
        }
    }

    /**
     * 種別アイテムのビュー保持クラス
     */
    public static class ViewHolder {
        /**
         * Filled once per inflated row view and stored as that view's tag.
         */
        TextView title;
        ImageView icon;
        CheckBox checkBox;
    }

    /**
     * 確定ボタン押下時のイベントインターフェース
     */
    public interface OnPositiveButtonClickListener {
        /**
         * Invoked after the selection has been saved to ApplicationData.
         */
        void onPositiveButtonClick();
    }
}
