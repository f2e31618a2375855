/*
 * Builds an item registration and edit form as rows of a TableLayout and keeps it in step with the
 * saved edit state. Setup reads the saved edit data, or a SerializableItem passed in the
 * arguments, into mItemParam. It then builds three fixed rows (a header, a kind selector and the
 * title), followed by rows generated from the selected kind's item definitions and a footer of
 * editor, creator and timestamp rows. Every row is tagged with its item id as a String, and later
 * code finds rows by that tag. The kind rows' values are read out in mInputItems order as one
 * "¶"-joined string and written back by splitting the same way. Changing the kind selector
 * rebuilds the kind rows. Pausing writes the form back through Utils.setEditData.
 */
package com.co.aldefen.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.co.aldefen.models.InputItemModel;
import com.co.aldefen.models.ItemEditInfo;
import com.co.aldefen.models.KindModel;
import com.co.aldefen.models.SerializableItem;
import com.co.aldefen.sococa.ApplicationData;
import com.co.aldefen.sococa.R;
import com.co.aldefen.utils.KindUtils;
import com.co.aldefen.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 登録画面用フラグメント
 */
public class ItemFragment extends Fragment {

    /** ログ用タグ */
    public static final String TAG = ItemFragment.class.getSimpleName();

    /** 基本情報ラベル */
    private static final int BASIC_LABEL = 55555;

    /** タイトル */
    private static final int BASIC_TITLE = 55556;

    /**
     * 空の場合: 種別 <br />
     * それ以外の場合: それぞれの設定内容で「種別」に設定した文字列の名前が表示される
     */
    private static final int BASIC_SPINNER = 55557;

    /** 作成日時 */
    private static final int BASIC_DATETIME = 55558;

    /** 更新日時 */
    private static final int BASIC_UPDATETIME = 55559;

    /** 更新者 */
    private static final int BASIC_EDIT_USER = 55560;

    /** 更新者番号 */
    private static final int BASIC_EDIT_USER_NO = 55561;

    /** 作成者 */
    private static final int BASIC_CREATE_USER = 55562;

    /** 履歴用引数名称 */
    public static final String ARGUMENTS_NAME_HISTORY_ITEM = "historyItem";

    /** フラグメントのレイアウト */
    private View mFragmentLayout;

    /** 入力項目テーブル */
    private TableLayout mInputListTable;

    /** ボタン: 種別 */
    private Button dataKindSpinner;

    /** 現在のアイテムの種別ID */
    private int mCurrentItemKind;

    /** 履歴モードフラグ */
    private boolean mIsHistoryMode = false;

    /** 現在登録されて表示されている項目類 */
    private SerializableItem mItemParam;

    /** テキスト: タイトルラベル */
    private TextView titleLabelTextView;

    /** テキスト: タイトル */
    private EditText titleEditText;

    /** 各項目の設定内容 */
    private ArrayList<InputItemModel> mInputItems;

    /** 種別ID一覧 */
    private int[] mKindIds;

    /** 生成時の処理 */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(inflater, viewGroup, bundle);
        // The layout is inflated without a parent and kept in mFragmentLayout, because
        // onActivityCreated looks up the table in it later.
        mFragmentLayout = inflater.inflate(R.layout.fragment_itemprop, null);
        return mFragmentLayout;
    }

    /** アクティビティ生成時の処理 */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // mItemParam must exist before any row builder runs, because every builder reads
            // mItemParam.readmode and the title row reads mItemParam.title.
            mItemParam = createSerializableItemFromEditData();
            mCurrentItemKind = mItemParam.itemKind;
            mInputItems = new ArrayList<InputItemModel>();
            // Reset here and filled by createBasicInputItems, so the selector re-pointing below
            // only runs once the kind list has been parsed.
            mKindIds = null;

            // When arguments are present, the SerializableItem stored under
            // ARGUMENTS_NAME_HISTORY_ITEM replaces the saved edit data as the source for every row
            // built below.
            if (getArguments() != null) {
                mItemParam = (SerializableItem) getArguments().getSerializable(ARGUMENTS_NAME_HISTORY_ITEM);
                mCurrentItemKind = mItemParam.itemKind;
                mIsHistoryMode = true;
            }

            mInputListTable = (TableLayout) mFragmentLayout.findViewById(R.id.keywordListTable);

            // Besides the basic rows, this call sets dataKindSpinner, titleLabelTextView and
            // titleEditText and builds the rows of the current kind through createKeywordList.
            createBasicInputItems(mInputListTable);

            // Stores on the kind selector the position of the current kind id within mKindIds. For
            // example, with mKindIds {3, 5, 7} and kind 5 the tag becomes 1. The tag is stored as
            // an Integer here, while the dialog stores Strings; readers call toString, so both
            // forms work.
            if (mCurrentItemKind >= 1 && dataKindSpinner != null && mKindIds != null) {
                int index = 0;
                for (int i : mKindIds) {
                    if (mCurrentItemKind == i) {
                        dataKindSpinner.setTag(index);
                        break;
                    }
                    ++index;
                }
            }

            // The kind rows must already exist here, because setKeywordListValue finds each row by
            // its tag and fills it from the stored "¶"-joined values.
            setKeywordListValue(mItemParam.comment);            

        } catch (Exception e) {
            // A failure anywhere in setup is only logged, so the form can remain partly built.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /** 編集データからアイテムデータを作成します */
    private SerializableItem createSerializableItemFromEditData() {
        // Copies the fields of the saved ItemEditInfo one by one. Fields that are not assigned
        // here, such as keyword and readmode, keep whatever a fresh SerializableItem holds.
        SerializableItem serializableItem = new SerializableItem();
        ItemEditInfo itemEditInfo = Utils.getEditData(getActivity().getApplicationContext());
        serializableItem.sid = itemEditInfo.id;
        serializableItem.mode = itemEditInfo.mode;
        serializableItem.title = itemEditInfo.title;
        serializableItem.comment = itemEditInfo.comment;
        serializableItem.itemKind = itemEditInfo.selectedDataKind;
        serializableItem.datetime = itemEditInfo.datetime;
        serializableItem.updatetime = itemEditInfo.updatetime;
        serializableItem.createUser = itemEditInfo.createUser;
        serializableItem.editUser = itemEditInfo.editUser;
        serializableItem.createuserid = itemEditInfo.createUserId;
        serializableItem.edituserid = itemEditInfo.editUserId;
        return serializableItem;
    }

    /** 一時停止時の処理 */
    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause is what lets createSerializableItemFromEditData restore the form
        // when the fragment is created again.
        saveEditData();
    }

    /**
     * 基本設定項目のリストを作成します
     */
    public void createBasicInputItems(TableLayout tbl) throws Exception {
        // Builds the header, kind selector and title items and adds them in that order. It then
        // selects the current kind, builds that kind's rows and sets the title label from the
        // kind's definition. If no kind definitions exist, it finishes the activity without adding
        // rows.
        ArrayList<InputItemModel> items = new ArrayList<InputItemModel>();

        InputItemModel item1 = new InputItemModel();
        item1.setId(String.valueOf(BASIC_LABEL));
        item1.setTitle("基本情報");
        // Data kind "8" routes to createBlockLabelMode, which adds a header row that has no value.
        item1.setDatakind("8");

        // The title uses data kind "1", so it gets a microphone button. Because its id is
        // BASIC_TITLE, createTextMicMode keeps its label and edit field in titleLabelTextView and
        // titleEditText. Input is limited to 30 characters.
        InputItemModel item2 = new InputItemModel();
        item2.setId(String.valueOf(BASIC_TITLE));
        item2.setTitle("タイトル");
        item2.setDef(mItemParam.title);
        item2.setDatakind("1");
        item2.setMax("30");

        InputItemModel item3 = new InputItemModel();
        item3.setId(String.valueOf(BASIC_SPINNER));

        // The default label is replaced by the application's configured kind label only when that
        // label is non-empty.
        String spinnerLabelName = "種別";
        Context context = getActivity().getApplicationContext();
        ApplicationData applicationData = ApplicationData.getInstance(context);
        if (!TextUtils.isEmpty(applicationData.getKindInfoLabelName())) {
            spinnerLabelName = applicationData.getKindInfoLabelName();

        }

        item3.setTitle(spinnerLabelName);
        // Data kind "4" routes to createSpinnerMode. Because this item's id is BASIC_SPINNER, that
        // method stores its button in dataKindSpinner.
        item3.setDatakind("4");

        final ArrayList<KindModel> kindModels = KindUtils.parseKindData2KindList(context);
        // With no kind definitions the screen cannot work, so the activity is closed and no rows
        // are added. titleEditText then stays null, which saveEditData checks for.
        if (kindModels == null || kindModels.size() == 0) {
            Toast.makeText(getActivity(), "設定ファイルが存在しないため、操作できません", Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }

        // Builds three parallel results: the numeric ids in mKindIds, the "¶"-joined titles for
        // the selector, and the position of the current kind as a String. For example, kinds (id
        // "3", title "A") and (id "5", title "B") with current kind 5 give {3, 5}, "A¶B" and "1".
        // If no id matches, kindDefVal stays empty.
        int i = 0;
        mKindIds = new int[kindModels.size()];
        String kindvalues = "";
        String kindDefVal = "";
        for (KindModel kindModel : kindModels) {
            mKindIds[i] = Utils.str2Int(kindModel.getKindId());
            kindvalues += kindModel.getTitle() + "¶";
            if (kindModel.getKindId().equals(String.valueOf(mCurrentItemKind))) {
                kindDefVal = String.valueOf(i);
            }
            ++i;
        }

        if (kindvalues.length() > 0) {
            // Drops the trailing separator from the loop, so "A¶B¶" becomes "A¶B".
            kindvalues = kindvalues.substring(0, kindvalues.length() - 1);
        }
        item3.setSelectlist(kindvalues);
        item3.setSelectno(kindDefVal);

        // The order matters: the first three table rows are header, selector and title, and
        // createKeywordList keeps exactly three rows when it rebuilds.
        items.add(item1);
        items.add(item3);
        items.add(item2);
        // createInputListViews also appends the four footer rows after these three.
        // createKeywordList removes those footer rows again before adding the kind rows.
        createInputListViews(items, tbl);

        // The row is found by its String tag. The Button inside it is the same object that
        // createSpinnerMode stored in dataKindSpinner.
        TableRow spinnerRow = (TableRow) mInputListTable.findViewWithTag(String.valueOf(BASIC_SPINNER));
        final Button spinnerKind = (Button) spinnerRow.findViewById(R.id.SpinnerListItems);
        // The selector's dialog sets the tag before the text, so when the text changes the tag
        // already holds the new position. The watcher then rebuilds the kind rows for that kind.
        // Any setText on this button, including the one in updateViews, triggers the rebuild.
        spinnerKind.addTextChangedListener(new TextWatcher() {

            /*
             * (非 Javadoc)
             * @see
             * android.text.TextWatcher#onTextChanged(java.lang.CharSequence,
             * int, int, int)
             */
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Converts the selected position back to a kind id. For example, tag "1" with
                // mKindIds {3, 5} gives kind 5.
                int kindId = mKindIds[Utils.str2Int(spinnerKind.getTag().toString())];
                createKeywordList(kindId);
                // The title row's label comes from the matching kind's label name, falling back to
                // "タイトル" when that name is empty.
                for (KindModel kindModel : kindModels) {
                    if (Utils.str2Int(kindModel.getKindId()) == kindId) {
                        if (!TextUtils.isEmpty(kindModel.getTitleLabelName())) {
                            titleLabelTextView.setText(kindModel.getTitleLabelName());
                        } else {
                            titleLabelTextView.setText("タイトル");
                        }
                        break;
                    }
                }
            }

            /*
             * (非 Javadoc)
             * @see
             * android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence,
             * int, int, int)
             */
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            /*
             * (非 Javadoc)
             * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
             */
            @Override
            public void afterTextChanged(Editable s) {

            }

        });
        // The watcher only reacts to later text changes, and the selector's initial text was set
        // before it was attached. This call therefore builds the rows for the preselected kind
        // explicitly.
        createKeywordList(mKindIds[Utils.str2Int(kindDefVal)]);
        // Applies the same title-label rule as the watcher, for the initial kind.
        for (KindModel kindModel : kindModels) {
            if (Utils.str2Int(kindModel.getKindId()) == mKindIds[Utils.str2Int(kindDefVal)]) {
                if (!TextUtils.isEmpty(kindModel.getTitleLabelName())) {
                    titleLabelTextView.setText(kindModel.getTitleLabelName());
                } else {
                    titleLabelTextView.setText("タイトル");
                }
                break;
            }
        }
    }

    /**
     * 各項目のリストを作成します
     */
    private void createKeywordList(int kindId) {
        // Records the kind so that saveEditData stores the kind currently shown, then replaces
        // every row after the three basic rows.
        mCurrentItemKind = kindId;
        // Three is the number of basic rows (header, selector, title) that createBasicInputItems
        // adds first.
        int inputRows = 3;
        try {
            // Removes rows from the end of the table until only the three basic rows remain. Every
            // row built by the builders in this class carries its item id as a String tag, which
            // the comparisons read.
            while (mInputListTable.getChildCount() > inputRows) {
                View removeView = mInputListTable.getChildAt(mInputListTable.getChildCount() - 1);
                if (!(removeView.getTag().equals(String.valueOf(BASIC_TITLE)))
                        && !(removeView.getTag().equals(String.valueOf(BASIC_LABEL)))
                        && !(removeView.getTag().equals(String.valueOf(BASIC_SPINNER)))) {
                    mInputListTable.removeView(removeView);
                }
            }

            if (mInputItems != null) {
                mInputItems.clear();
            }

            // Each footer row is looked up by its tag and removed. After the trimming loop above,
            // these lookups usually find nothing left.
            View dateInputView = mInputListTable.findViewWithTag(String.valueOf(BASIC_DATETIME));
            mInputListTable.removeView(dateInputView);

            dateInputView = mInputListTable.findViewWithTag(String.valueOf(BASIC_UPDATETIME));
            mInputListTable.removeView(dateInputView);

            dateInputView = mInputListTable.findViewWithTag(String.valueOf(BASIC_EDIT_USER));
            mInputListTable.removeView(dateInputView);

            // Loads the item definitions of the chosen kind. The same list drives building here
            // and the value read and write in getKeywordListValue and setKeywordListValue.
            mInputItems = KindUtils.parseInputItemXml2InputItemList(getActivity().getApplicationContext(), kindId);
            // Appends the kind rows followed by a fresh set of footer rows.
            createInputListViews(mInputItems, mInputListTable);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // titleEditText was assigned when the title row was built, before this method is first
        // called, so focus can return to the title.
        titleEditText.requestFocus();
    }

    /**
     * 項目リストのViewを生成します。
     */
    public void createInputListViews(ArrayList<InputItemModel> ListItem, TableLayout tbl) throws Exception {
		// Dispatches on the data kind string "0" to "12". An item with any other value gets no
		// row. getKeywordListValue and setKeywordListValue skip such items too, so the "¶" field
		// order stays aligned.
		if (ListItem.size() > 0) {
			for (InputItemModel Item : ListItem) {
				if ("0".equals(Item.getDatakind())) {
					this.createTextMode(getActivity().getApplicationContext(),
							Item, tbl);
				} else if ("1".equals(Item.getDatakind())) {
					this.createTextMicMode(getActivity().getApplicationContext(), Item,
                            tbl);
				} else if ("2".equals(Item.getDatakind())) {
					this.createNumberMode(getActivity().getApplicationContext(), Item, tbl);
				} else if ("3".equals(Item.getDatakind())) {
					this.createDateTimeMode(getActivity().getApplicationContext(), Item,
							tbl);
				} else if ("4".equals(Item.getDatakind())) {
					this.createSpinnerMode(getActivity().getApplicationContext(), Item, tbl);
				} else if ("5".equals(Item.getDatakind())) {
					this.createListMode(getActivity().getApplicationContext(), Item, tbl);
				} else if ("6".equals(Item.getDatakind())) {
					this.createCheckListMode(getActivity().getApplicationContext(), Item, tbl);
				} else if ("7".equals(Item.getDatakind())) {
					this.createAddressMode(getActivity().getApplicationContext(), Item, tbl);
				} else if ("8".equals(Item.getDatakind())) {
					this.createBlockLabelMode(getActivity().getApplicationContext(), Item, tbl);
				} else if ("9".equals(Item.getDatakind())) {
					this.createTextLabelMode(getActivity().getApplicationContext(), Item, tbl);
				} else if ("10".equals(Item.getDatakind())) {
					this.createTimeMode(getActivity().getApplicationContext(), Item, tbl);
				} else if ("11".equals(Item.getDatakind())) {
					this.createAddressMode2(getActivity().getApplicationContext(), Item, tbl);
				} else if ("12".equals(Item.getDatakind())) {
					this.createUrlMode(getActivity().getApplicationContext(), Item, tbl);
				}
			}
		}

        // Every call appends these four footer rows, in this order: editor, update time, creator,
        // creation time.
        InputItemModel updateUserItem = new InputItemModel();
        updateUserItem.setId(String.valueOf(BASIC_EDIT_USER));
        updateUserItem.setTitle("更新者");
        // Data kind "9" shows a read-only name and value pair. Here the value is the editor name
        // from mItemParam.
        updateUserItem.setDatakind("9");
        updateUserItem.setDef(mItemParam.editUser);

        this.createTextLabelMode(getActivity().getApplicationContext(), updateUserItem, tbl);

        InputItemModel updatetimeItem = new InputItemModel();
        updatetimeItem.setId(String.valueOf(BASIC_UPDATETIME));
        updatetimeItem.setTitle("更新日時");
        updatetimeItem.setDatakind("3");
        // Although this is a date-time row, createDateTimeMode recognises the BASIC_UPDATETIME id.
        // It shows mItemParam.updatetime and hides the picker button.
        this.createDateTimeMode(getActivity().getApplicationContext(), updatetimeItem, tbl);

        InputItemModel createUserItem = new InputItemModel();
        createUserItem.setId(String.valueOf(BASIC_CREATE_USER));
        createUserItem.setTitle("作成者");
        createUserItem.setDatakind("9");
        // The creator row's value comes from mItemParam.createUser.
        createUserItem.setDef(mItemParam.createUser);
        this.createTextLabelMode(getActivity().getApplicationContext(), createUserItem, tbl);

        InputItemModel datetimeItem = new InputItemModel();
        datetimeItem.setId(String.valueOf(BASIC_DATETIME));
        datetimeItem.setTitle("作成日時");
        datetimeItem.setDatakind("3");
        // The BASIC_DATETIME id makes createDateTimeMode show mItemParam.datetime as read-only.
        this.createDateTimeMode(getActivity().getApplicationContext(), datetimeItem, tbl);
    }

    /**
     * ブロックラベルモードを生成します。
     * 
     * @param context
     */
    public void createBlockLabelMode(Context context, InputItemModel Item, TableLayout tbl)
            throws Exception {
        // With multiline set to 1 the second label layout is used and no title text is set.
        // Otherwise the item's title is shown in the header row.
        View convertView = null;
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (Item.getMultiline() == 1) {
            convertView = layoutInflater.inflate(R.layout.input_mode_label2, null);
            convertView.setTag(Item.getId());
        } else {
            convertView = layoutInflater.inflate(R.layout.input_mode_label, null);
            convertView.setTag(Item.getId());
            TextView name = (TextView) convertView.findViewById(R.id.GENERAL_NAME);
            name.setText(Item.getTitle());
        }
        tbl.addView(convertView);
	}

    /**
     * テキストラベルモードを生成します。
     * 
     * @param context
     */
    public void createTextLabelMode(Context context, InputItemModel Item, TableLayout tbl)
			throws Exception {
		// Builds a read-only row: the title goes to the name view and the item's default value to
		// the value view.
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View convertView = null;
		convertView = layoutInflater.inflate(R.layout.input_mode_textlabel,
				null);
		convertView.setTag(Item.getId());
		TextView name = (TextView) convertView.findViewById(R.id.GENERAL_NAME);
        TextView value = (TextView) convertView.findViewById(R.id.GENERAL_VALUE);
		name.setText(Item.getTitle());
		value.setText(Item.getDef());
		tbl.addView(convertView);
	}

    /**
     * テキストモードを生成します。
     * 
     * @param context
     * @param item
     */
    public void createTextMode(Context context, InputItemModel item, TableLayout tbl)
			throws Exception {
		// Plain text row. In read mode the input type is set to TYPE_NULL, which stops the soft
		// keyboard from editing the field.
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View convertView = null;
		convertView = layoutInflater.inflate(R.layout.input_mode_text, null);
		convertView.setTag(item.getId());
		TextView name = (TextView) convertView.findViewById(R.id.GENERAL_NAME);
		EditText value = (EditText) convertView.findViewById(R.id.GENERAL_VALUE);
        if (item.getMultiline() == 1) {
			setMultiLine(item, value);
		}
        Utils.setEditTextKeyDownEvent(value);
		name.setText(item.getTitle());
		value.setText(item.getDef());
		if (mItemParam.readmode) {
            value.setInputType(InputType.TYPE_NULL);
        }
		// Applies the item's max length, if it is a positive number, as an input filter.
		setEditTextMaxLength(item.getMax(), value);
		tbl.addView(convertView);
	}

    /**
     * テキストボタンモード(音声認識対応用)を生成します。
     * 
     * @param context
     * @param item
     */
    public void createTextMicMode(Context context, final InputItemModel item, TableLayout tbl)
			throws Exception {
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View convertView = null;
        // Same as the plain text row, plus a microphone button that starts speech input for this
        // row.
        convertView = layoutInflater.inflate(R.layout.input_mode_text_with_mic, null);
		convertView.setTag(item.getId());

		TextView name = (TextView) convertView.findViewById(R.id.GENERAL_NAME);
		EditText value = (EditText) convertView.findViewById(R.id.GENERAL_VALUE);
        ImageButton micButton = (ImageButton) convertView.findViewById(R.id.micButton);

        if (item.getMultiline() == 1) {
			setMultiLine(item, value);
		}
        Utils.setEditTextKeyDownEvent(value);
		name.setText(item.getTitle());

		// 項目がタイトルの場合、名称ラベルと入力欄を保持する
		if (item.getId().equals(String.valueOf(BASIC_TITLE))) {
			titleLabelTextView = name;
			titleEditText = value;
		}

		value.setText(item.getDef());

		// The request code is the item id as an int. onActivityResult turns it back into a String
		// to find this row by tag. For example, the title id 55556 finds tag "55556". The support
		// Fragment only accepts request codes that fit in 16 bits, so ids must stay at or below
		// 65535.
		micButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startRecognizerIntent(Utils.str2Int(item.getId()));
			}
		});

		// Read mode blocks editing and hides the microphone, so speech input cannot change the
		// value.
		if (mItemParam.readmode) {
            value.setInputType(InputType.TYPE_NULL);
            micButton.setVisibility(View.GONE);
        }

		// For the title row this applies the limit of 30 set in createBasicInputItems.
		setEditTextMaxLength(item.getMax(), value);
		tbl.addView(convertView);
	}

    /**
     * 数値モードを生成します。
     * 
     * @param context
     * @param inputItem
     */
    public void createNumberMode(Context context, InputItemModel inputItem, TableLayout tbl)
            throws Exception {
        // Numeric row with a unit label. A multiline value of 1 is used here to show increment and
        // decrement buttons.
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = null;
        convertView = layoutInflater.inflate(R.layout.input_mode_number, null);
        convertView.setTag(inputItem.getId());
        TextView name = (TextView) convertView.findViewById(R.id.GENERAL_NAME);
        final EditText value = (EditText) convertView.findViewById(R.id.GENERAL_VALUE);
        TextView unitName = (TextView) convertView.findViewById(R.id.UnitName);
        Utils.setEditTextKeyDownEvent(value);
        if (inputItem.getMultiline() == 1) {
            ImageButton countUpButton = (ImageButton) convertView.findViewById(R.id.count_up_button);
            ImageButton countDownButton = (ImageButton) convertView.findViewById(R.id.count_down_button);
            countUpButton.setVisibility(View.VISIBLE);
            countDownButton.setVisibility(View.VISIBLE);
            // Each press parses the current text with Utils.str2Int and writes back the value plus
            // one. For example, "7" becomes "8".
            countUpButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentValue = Utils.str2Int(value.getText().toString());
                    int newValue = currentValue + 1;
                    value.setText(String.valueOf(newValue));
                }
            });
            // Same as the increment button but subtracts one, so "0" becomes "-1". No lower bound
            // is applied.
            countDownButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentValue = Utils.str2Int(value.getText().toString());
                    int newValue = currentValue - 1;
                    value.setText(String.valueOf(newValue));
                }
            });
        }
        name.setText(inputItem.getTitle());
        value.setText(inputItem.getDef());
        // The unit text comes from the item definition and is shown beside the value.
        unitName.setText(inputItem.getUnit());
        if (mItemParam.readmode) {
            value.setInputType(InputType.TYPE_NULL);
        }
        tbl.addView(convertView);
    }

	/**
	 * スピナー(選択リスト)モードを生成します。
	 * 
	 * @param context
	 * @param Item
	 */
	public void createSpinnerMode(Context context,
                                  final InputItemModel Item, TableLayout tbl) throws Exception {
        // A Button acts as a drop-down. Its tag holds the selected position as a String, and its
        // text shows the chosen label.
        LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = null;
        if (Item.getMultiline() == 1) {
            convertView = layoutInflater.inflate(R.layout.input_mode_spinner2, null);
        } else {
            convertView = layoutInflater.inflate(R.layout.input_mode_spinner, null);
        }
		convertView.setTag(Item.getId());
		TextView name = (TextView) convertView.findViewById(R.id.GENERAL_NAME);
		name.setText(Item.getTitle());
		final Button spinner = (Button) convertView
				.findViewById(R.id.SpinnerListItems);
		// Options are split on "¶" without a limit, so trailing empty options are dropped.
		final String[] values = Item.getSelectlist().split("¶");

        // A non-zero selectno becomes the tag; otherwise the tag starts as "0". For example,
        // selectno "2" gives tag "2".
        if (Utils.str2Int(Item.getSelectno()) != 0) {
            spinner.setTag(String.valueOf(Item.getSelectno()));
        } else {
            spinner.setTag("0");
        }

        // With multiline 1 only the first character of the selected label is shown. For example,
        // "Apple" shows as "A".
        if (Item.getMultiline() == 1) {
            String buf = values[Utils.str2Int(Item.getSelectno())];
            if (buf.length() > 0) {
                buf = buf.substring(0, 1);
            }
            spinner.setText(buf);
        } else {
            // Without multiline, the label is shown only when selectno is within the option count.
            if (values.length > Utils.str2Int(Item.getSelectno(), 0)) {
                spinner.setText(values[Utils.str2Int(Item.getSelectno())]);
            }
        }

        final boolean[] checkStateList = new boolean[Item.getSelectlist().split("¶").length];
		Arrays.fill(checkStateList, false);
		if (mItemParam.mode.equals("update")) {
            if (spinner.getTag() != null
					&& Utils.isConvertibleNumericValue(spinner.getTag()
							.toString())) {
				int index = Utils.str2Int(spinner.getTag().toString());
				checkStateList[index] = true;
			}
		}

		// The dialog preselects the position in the tag, or 0 when there is no tag. A choice
		// writes the tag before the text. The kind selector's TextWatcher depends on that order to
		// read the new position.
		spinner.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int currentItem = 0;
				if (spinner.getTag() != null) {
					currentItem = Utils.str2Int(spinner.getTag()
							.toString());
				}

				new AlertDialog.Builder(getActivity())
				        .setTitle(Item.getTitle())
						.setSingleChoiceItems(values, currentItem,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										spinner.setTag(String.valueOf(which));
                                        if (Item.getMultiline() == 1) {
                                            String buf = values[which];
                                            if (buf.length() > 0) {
                                                buf = buf.substring(0, 1);
                                            }
                                            spinner.setText(buf);
                                        } else {
                                            if (values.length > which) {
                                                spinner.setText(values[which]);
                                            }
                                        }
										dialog.dismiss();
									}
								}).show();
			}
		});
		// In read mode the button stops responding to clicks, so the selection cannot change.
		if (mItemParam.readmode) {
            spinner.setClickable(false);
        }

		// Only the BASIC_SPINNER row becomes dataKindSpinner, which saveEditData and updateViews
		// use.
		if (Item.getId().equals(String.valueOf(BASIC_SPINNER))) {
			dataKindSpinner = spinner;
		}
		
        tbl.addView(convertView);
	}

    /**
     * チェックリストモードを生成します。
     * 
     * @param context
     * @param Item
     */
    public void createCheckListMode(Context context, final InputItemModel Item,
            TableLayout tbl) throws Exception {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Checklist row. The value view holds the checked labels joined by "/", and the button
        // opens a multi-choice dialog.
        final View convertView = layoutInflater.inflate(R.layout.input_mode_checklist, null);
        convertView.setTag(Item.getId());
        TextView name = (TextView) convertView.findViewById(R.id.GENERAL_NAME);
        name.setText(Item.getTitle());
        ImageButton formCheckButton = (ImageButton) convertView.findViewById(R.id.ImageButton12);
        // This array lives as long as the row, so it is shared by every opening of the dialog.
        final boolean[] checkStateList = new boolean[Item.getSelectlist().split("¶").length];
        Arrays.fill(checkStateList, false);
        formCheckButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                final TextView value = (TextView) convertView.findViewById(R.id.GENERAL_VALUE);
                // Entries whose label appears among the "/"-separated parts of the current text
                // are set to true. Entries not found keep the state they had after earlier
                // openings.
                String[] selList = value.getText().toString().split("/");
                final String[] item_list = Item.getSelectlist().split("¶");
                for (int i = 0; i < item_list.length; i++) {
                    for (String selStr : selList) {
                        if (TextUtils.equals(item_list[i], selStr)) {
                            checkStateList[i] = true;
                            break;
                        }
                    }
                }
                // The dialog writes clicks straight into checkStateList, so this copy is what
                // Cancel restores.
                final boolean[] tmpCheckStateList = checkStateList.clone();
                new AlertDialog.Builder(getActivity())
                        .setTitle(Item.getTitle())
                        .setMultiChoiceItems(item_list, checkStateList,
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which, boolean isChecked) {
                                    }
                                })
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK joins the labels of checked entries with "/" and drops the
                                // last slash. For example, A, B and C with A and C checked give
                                // "A/C".
                                String viewString = "";
                                for (int i = 0; i < checkStateList.length; i++) {
                                    boolean checkState = checkStateList[i];
                                    if (checkState) {
                                        viewString = viewString + item_list[i] + "/";
                                    }
                                }
                                if (viewString.length() > 0) {
                                    viewString = viewString.substring(0, viewString.length() - 1);
                                }
                                value.setText(viewString);
                            }
                        }).setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancel copies the snapshot back, undoing the clicks made in this
                                // opening.
                                for (int i = 0; i < checkStateList.length; i++) {
                                    checkStateList[i] = tmpCheckStateList[i];
                                }
                            }
                        }).show();
            }
        });
        // In read mode the button is hidden, so the text cannot change through the dialog.
        if (mItemParam.readmode) {
            formCheckButton.setVisibility(View.GONE);
        }
        tbl.addView(convertView);
    }

    /**
     * リストモードを生成します。
     * 
     * @param context
     * @param Item
     */
    public void createListMode(Context context, final InputItemModel Item,
            TableLayout tbl) throws Exception {
        // List row: an edit field plus a button that opens a single-choice dialog.
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = null;
        convertView = layoutInflater.inflate(R.layout.input_mode_list, null);
        convertView.setTag(Item.getId());
        TextView name = (TextView) convertView.findViewById(R.id.GENERAL_NAME);
        final EditText value = (EditText) convertView.findViewById(R.id.GENERAL_VALUE);
        // The raw "¶" option list is kept on the value view's tag. setKeywordListValue reads it to
        // find the position of a restored value.
        value.setTag(Item.getSelectlist());
        name.setText(Item.getTitle());

        if (Item.getMultiline() == 1) {
            setMultiLine(Item, value);
        }

        final String[] selectList = Item.getSelectlist().split("¶");
        // The initial text is the option at selectno.
        value.setText(selectList[Utils.str2Int(Item.getSelectno())]);

        final boolean[] checkStateList = new boolean[Item.getSelectlist().split("¶").length];
        Arrays.fill(checkStateList, false);
        final ImageButton listBtn = (ImageButton) convertView
                .findViewById(R.id.SingleChoiceList);
        if (mItemParam.mode.equals("update")) {
            if (listBtn.getTag() != null)
                if (Utils.isConvertibleNumericValue(listBtn.getTag()
                        .toString())) {
                    int index = Utils.str2Int(listBtn.getTag().toString());
                    checkStateList[index] = true;
                }
        }
        // The dialog preselects the position held in the button's tag, or 0 when there is none. A
        // choice writes the label into the field and the position into the tag.
        listBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentItem = 0;
                if (listBtn.getTag() != null) {
                    currentItem = Utils.str2Int(listBtn.getTag()
                            .toString());
                }
                new AlertDialog.Builder(getActivity())
                        .setTitle(Item.getTitle())
                        .setSingleChoiceItems(selectList, currentItem,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        value.setText(selectList[which]);
                                        listBtn.setTag(String.valueOf(which));
                                        dialog.dismiss();
                                    }
                                }).show();
            }
        });

        // Read mode only blocks typing. The list button stays visible.
        if (mItemParam.readmode) {
            value.setInputType(InputType.TYPE_NULL);
        }

        tbl.addView(convertView);
    }

    /**
     * 日時モードを生成します。
     * 
     * @param context
     * @param Item
     */
	public void createDateTimeMode(Context context, final InputItemModel Item,
                                   TableLayout tbl) throws Exception {
        LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = null;
        // Date row shown as "year/month/day" text with a date-picker dialog. The item's default
        // value is not used here.
        convertView = layoutInflater.inflate(R.layout.input_mode_datetime, null);
		convertView.setTag(Item.getId());

        final TextView name = (TextView) convertView.findViewById(R.id.GENERAL_NAME);
        name.setText(Item.getTitle());

        final TextView value = (TextView) convertView.findViewById(R.id.GENERAL_VALUE);
        // The basic creation and update rows take their text from mItemParam. Every other date row
        // starts empty.
        if (TextUtils.equals(Item.getId(), String.valueOf(BASIC_DATETIME))) {
            value.setText(mItemParam.datetime);
        } else if (TextUtils.equals(Item.getId(), String.valueOf(BASIC_UPDATETIME))) {
            value.setText(mItemParam.updatetime);
        } else if (TextUtils.equals(Item.getId(), String.valueOf(BASIC_EDIT_USER))) {
            value.setText(mItemParam.editUser);
        } else {
            value.setText("");
        }
        final ImageButton dateSetButton = (ImageButton) convertView.findViewById(R.id.DateSetButton);

        dateSetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new DatePicker is created on each click. On API 11 and above its calendar view
                // is hidden so only the spinners show.
                final DatePicker datePicker = new DatePicker(getActivity());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    datePicker.setCalendarViewShown(false);
                }
                String selectDate = value.getText().toString();
                if (!TextUtils.isEmpty(selectDate)) {
                    // The limit -1 keeps empty parts, so only text with exactly three "/" parts
                    // initialises the picker. The text month is 1-based and the picker's is
                    // 0-based: text month 3 and day 5 initialise month index 2 and day 5.
                    String[] selectYMD = selectDate.split("/", -1);
                    if (selectYMD.length == 3) {
                        datePicker.init(Utils.str2Int(selectYMD[0]),
                                Utils.str2Int(selectYMD[1]) - 1, Utils.str2Int(selectYMD[2]), null);
                    }
                }
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setView(datePicker).setTitle(name.getText())
						.setPositiveButton("完了",
								new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Writes year/month/day with the month turned back to
                                        // 1-based and no zero padding. For example, month index 2
                                        // and day 5 end in "/3/5".
                                        value.setText(String.valueOf(datePicker.getYear()) + "/"
												+ String.valueOf(datePicker.getMonth() + 1) + "/"
                                                + String.valueOf(datePicker.getDayOfMonth()));
									}
								})
						.setNeutralButton("クリア",
								new DialogInterface.OnClickListener() {
                                    // The neutral button empties the field, which is stored as an
                                    // empty field.
                                    public void onClick(DialogInterface dialog, int which) {
                                        value.setText("");
                                    }
                                })
                        .setNegativeButton("キャンセル", null).create().show();
            }
        });

        // Rows are read-only with the picker hidden in read mode, and for the creation and update
        // timestamp rows in every mode.
        if (mItemParam.readmode || TextUtils.equals(Item.getId(), String.valueOf(BASIC_DATETIME))
                || TextUtils.equals(Item.getId(), String.valueOf(BASIC_UPDATETIME))
                || TextUtils.equals(Item.getId(), String.valueOf(BASIC_EDIT_USER))) {
            value.setInputType(InputType.TYPE_NULL);
            dateSetButton.setVisibility(View.GONE);
        }

		tbl.addView(convertView);
	}

    /**
     * 住所モードを生成します。
     * 
     * @param context
     * @param Item
     */
	public void createAddressMode(final Context context,
			final InputItemModel Item, TableLayout tbl) throws Exception {
        LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = null;
        // Address row: an edit field plus a button that fills it from the item's stored location
        // by reverse geocoding.
        convertView = layoutInflater.inflate(R.layout.input_mode_address, null);
		convertView.setTag(Item.getId());
		TextView name = (TextView) convertView.findViewById(R.id.GENERAL_NAME);
		final EditText value = (EditText) convertView.findViewById(R.id.GENERAL_VALUE);
        ImageButton btn = (ImageButton) convertView.findViewById(R.id.GetAddress);
		name.setText(Item.getTitle());
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationData applicationData = ApplicationData
                        .getInstance(getActivity().getApplicationContext());
                // The coordinates are read from ApplicationData at click time, not when the row is
                // built.
                Float latitude = applicationData.getItemLocationLatitude();
                Float longitude = applicationData.getItemLocationLongitude();

                // Reverse geocoding uses the Japanese locale and asks for up to five results. Only
                // the first result is used.
                Geocoder geocoder = new Geocoder(context, Locale.JAPAN);
                try {
                    List<Address> address_list = geocoder.getFromLocation(
                            latitude, longitude, 5);
                    if (!address_list.isEmpty()) {
                        String strAddress = "";
                        for (int i = 1;; i++) {
                            if (address_list.get(0).getAddressLine(i) != null) {
                                strAddress += address_list.get(0).getAddressLine(
										i);
                            } else {
                                break;
                            }
                        }
                        // The field is filled only when the geocoder returned at least one result.
                        // An empty result leaves the existing text.
                        value.setText(strAddress);
                        value.requestFocus();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Only an IOException from the geocoder is caught here. It shows a toast and
                    // leaves the field unchanged.
                    Toast.makeText(getActivity(), "位置情報の取得に失敗しました", Toast.LENGTH_LONG).show();
                }
            }
        });
		if (mItemParam.readmode) {
            value.setInputType(InputType.TYPE_NULL);
            btn.setVisibility(View.GONE);
        }
		tbl.addView(convertView);
	}

    /**
     * 時刻モードを生成します。
     * 
     * @param context
     * @param Item
     */
    public void createTimeMode(Context context, final InputItemModel Item,
            TableLayout tbl) throws Exception {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = null;
        // Time row shown as "HH:mm" text with a 24-hour TimePicker dialog.
        convertView = layoutInflater.inflate(R.layout.input_mode_time, null);
        convertView.setTag(Item.getId());
        TextView name = (TextView) convertView.findViewById(R.id.GENERAL_NAME);
        final TextView value = (TextView) convertView.findViewById(R.id.GENERAL_VALUE);
        name.setText(Item.getTitle());
        // Unlike date rows, a time row starts from the item's default value.
        value.setText(Item.getDef());
        ImageButton imageButton = (ImageButton) convertView.findViewById(R.id.btnTimePicker);
        imageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final TimePicker timePicker = new TimePicker(getActivity());
                timePicker.setIs24HourView(true);
                String currentTimeStr = value.getText().toString();
                if (!TextUtils.isEmpty(currentTimeStr)) {
                    // Existing text is split on ":", and both parts are parsed with
                    // Integer.valueOf. For example, "09:30" gives hour 9 and minute 30.
                    String[] currentHourAndMinute = currentTimeStr.split(":", -1);
                    timePicker.setCurrentHour(Integer.valueOf(currentHourAndMinute[0]));
                    timePicker.setCurrentMinute(Integer.valueOf(currentHourAndMinute[1]));
                } else {
                    // An empty field opens the picker at the current hour and minute.
                    Calendar c = Calendar.getInstance();
                    timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
                    timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(timePicker);
                builder.setPositiveButton("完了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int hourOfDay = timePicker.getCurrentHour();
                        int minute = timePicker.getCurrentMinute();
                        String hour = null;
                        String min = null;
                        // Hour and minute are zero-padded to two digits. For example, 7 and 5 give
                        // "07:05".
                        if (hourOfDay < 10) {
                            hour = "0" + hourOfDay;
                        } else {
                            hour = String.valueOf(hourOfDay);
                        }
                        if (minute < 10) {
                            min = "0" + minute;
                        } else {
                            min = String.valueOf(minute);
                        }
                        value.setText(hour + ":" + min);
                    }

                });
                builder.setNeutralButton("クリア", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing stores an empty field.
                        value.setText("");
                    }
                });
                builder.setNegativeButton("キャンセル", null);
                builder.create().show();
            }
        });
        if (mItemParam.readmode) {
            value.setInputType(InputType.TYPE_NULL);
            imageButton.setVisibility(View.GONE);
		}
		tbl.addView(convertView);
	}

    /**
     * 郵便番号＋住所モードを生成します。
     * 
     * @param context
     * @param Item
     */
    public void createAddressMode2(final Context context, InputItemModel Item,
            TableLayout tbl) throws Exception {
        // A single item expands into several rows: an address row with a geocode button, then one
        // text row per further title. The titles come from the item's "¶" select list.
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = layoutInflater.inflate(R.layout.input_mode_address, null);
        convertView.setTag(Item.getId());

        // The limit -1 keeps empty titles, so each "¶"-separated title gets its own row. For
        // example, "A¶B¶C" produces rows tagged id, id_1 and id_2.
        String[] titles = Item.getSelectlist().split("¶", -1);

        TextView name = (TextView) convertView.findViewById(R.id.GENERAL_NAME);
        final EditText value1 = (EditText) convertView.findViewById(R.id.GENERAL_VALUE);
        name.setText(titles[0]);
        Utils.setEditTextKeyDownEvent(value1);
        // The first row carries the plain item id as its tag, which is how getKeywordListValue and
        // setKeywordListValue find it.
        tbl.addView(convertView);

        View viewItem = layoutInflater.inflate(R.layout.input_mode_text, null);
        name = (TextView) viewItem.findViewById(R.id.GENERAL_NAME);
        final EditText value2 = (EditText) viewItem.findViewById(R.id.GENERAL_VALUE);
        value2.setSingleLine(false);
        Utils.setEditTextKeyDownEvent(value2);
        name.setText(titles.length >= 2 ? titles[1] : "");
        // The second row's tag adds "_1" to the item id. Both value methods look it up by that
        // suffix.
        viewItem.setTag(Item.getId() + "_1");
        tbl.addView(viewItem);

        if (titles.length >= 3) {
            int index = 0;
            // Titles at index 2 and above each get a row tagged id plus "_" plus the index. This
            // gives the same sequence the value methods rebuild.
            for (String s : titles) {
                if (index >= 2) {
                    View viewItem2 = layoutInflater.inflate(R.layout.input_mode_text, null);
                    name = (TextView) viewItem2.findViewById(R.id.GENERAL_NAME);
                    EditText value3 = (EditText) viewItem2.findViewById(R.id.GENERAL_VALUE);
                    Utils.setEditTextKeyDownEvent(value3);
                    value3.setSingleLine(false);
                    name.setText(titles[index]);
                    viewItem2.setTag(Item.getId() + "_" + index);
                    tbl.addView(viewItem2);
                    // Extra rows become read-only at creation. The first two rows are handled
                    // after the loop.
                    if (mItemParam.readmode) {
                        value3.setInputType(InputType.TYPE_NULL);
                    }
                }
                ++index;
            }
        }
        ImageButton imageButton = (ImageButton) convertView.findViewById(R.id.GetAddress);
        imageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationData applicationData = ApplicationData
                        .getInstance(getActivity().getApplicationContext());
                Float latitude = applicationData.getItemLocationLatitude();
                Float longitude = applicationData.getItemLocationLongitude();
                // Here the geocoder is asked for one result, and lines from index 1 on are joined
                // without separators.
                Geocoder geocoder = new Geocoder(getActivity().getApplicationContext(), Locale.JAPAN);
                try {
                    List<Address> address_list = geocoder.getFromLocation(latitude, longitude, 1);
                    if (!address_list.isEmpty()) {
                        String strAddress = "";
                        for (int i = 1;; i++) {
                            if (address_list.get(0).getAddressLine(i) != null) {
                                strAddress += address_list.get(0).getAddressLine(i);
                            } else {
                                break;
                            }
                        }
                        String value1Text = "";
                        String value2Text = "";
                        // Splits at the first "県": the text through "県" goes to the first field,
                        // and the rest to the second. For example, "X県Y市" gives "X県" and "Y市".
                        // Without "県" both fields are set to empty.
                        if (strAddress.indexOf("県") != -1) {
                            value1Text = strAddress.substring(0, strAddress.indexOf("県") + 1);
                            value2Text = strAddress.substring(strAddress.indexOf("県") + 1);
                        }
                        value1.setText(value1Text);
                        value2.setText(value2Text);
                        value1.requestFocus();
                    }
                } catch (IOException e) {
                    // Only an IOException is caught, showing a toast and leaving the fields as
                    // they were.
                    Toast.makeText(getActivity(), "位置情報の取得に失敗しました", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Read mode blocks the first two fields and hides the geocode button.
        if (mItemParam.readmode) {
            value1.setInputType(InputType.TYPE_NULL);
            value2.setInputType(InputType.TYPE_NULL);
            imageButton.setVisibility(View.GONE);
        }
    }

    /**
     * URLモードを生成します。
     * 
     * @param context
     * @param Item
     */
	public void createUrlMode(Context context, final InputItemModel Item,
                              TableLayout tbl) throws Exception {

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = null;
        // URL row: an edit field plus a button that opens the text in a viewer app.
        convertView = layoutInflater.inflate(R.layout.input_mode_urlmode, null);
        convertView.setTag(Item.getId());
        TextView name = (TextView) convertView.findViewById(R.id.GENERAL_NAME);
        final EditText value = (EditText) convertView.findViewById(R.id.GENERAL_VALUE);
        Utils.setEditTextKeyDownEvent(value);
        if (Item.getMultiline() == 1) {
            setMultiLine(Item, value);
        }

        name.setText(Item.getTitle());
        value.setText(Item.getDef());

        // The length limit is fixed at 250 characters, whatever max the item defines.
        setEditTextMaxLength("250", value);

        Button button = (Button) convertView.findViewById(R.id.btnUrl);
        button.setOnClickListener(new OnClickListener() {

            /** {@inheritDoc} */
            @Override
            public void onClick(View v) {
                try {
                    String urlPath = value.getText().toString();
                    if (urlPath.startsWith("http://") || urlPath.startsWith("https://")) {
                        Uri uri = Uri.parse(urlPath);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), "入力されたURLに問題があるためブラウザの起動に失敗しました", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // Failures when starting the viewer, such as no app handling the intent, are
                    // only logged.
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
        if (mItemParam.readmode) {
            value.setInputType(InputType.TYPE_NULL);
        }
		tbl.addView(convertView);
	}

	/**
	 * データ閲覧ビュー(仮)を生成します。
	 * 
	 * @param context
	 * @param Item
	 */
	public void createVideoMode(Context context, final InputItemModel Item,
			View parent) throws Exception {
		// Appends a video layout to the given parent without setting a tag, so tag lookups in this
		// class cannot find it.
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View convertView = null;
        convertView = layoutInflater.inflate(R.layout.input_mode_video, null);
		ViewGroup vg = (ViewGroup) parent;
		vg.addView(convertView);
	}

	private void setMultiLine(InputItemModel item, View view) {
		// Turns off single-line mode only when multiline is 1 and the view is an EditText.
		if (item.getMultiline() == 1 && view instanceof EditText) {
            ((EditText) view).setSingleLine(false);
        }
	}

    /** 音声入力の準備をします */
    private void startRecognizerIntent(int code) {
        // Starts free-form speech recognition with a prompt. The request code is the target row's
        // id, which onActivityResult uses to find the row.
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "お話ください");
            startActivityForResult(intent, code);
        } catch (ActivityNotFoundException e) {
            // Without an app to handle the intent, a toast is shown. Any other exception is
            // ignored.
            Toast.makeText(getActivity(), "音声検索アプリがインストールされていないため使用できません。", Toast.LENGTH_LONG).show();
        } catch (Exception e) {

        }
    }

    /** テキストボックスの入力最大値を設定します */
    private void setEditTextMaxLength(String maxLength, TextView view) {
		// A null, zero or negative length leaves the view's filters unchanged. A positive one
		// replaces all filters with a single LengthFilter. For example, "30" limits input to 30
		// characters.
		if (maxLength != null) {
            int maxLen = Utils.str2Int(maxLength);
            if (maxLen > 0) {
                InputFilter[] inputFilter = { new InputFilter.LengthFilter(maxLen) };
                view.setFilters(inputFilter);
			}
		}
	}

    /** キーワードリストから値を取得して返します */
    private String getKeywordListValue() {
        // Walks mInputItems in order and appends each row's text followed by "¶". Header rows
        // ("8") add nothing, and address-set rows ("11") add one field per row. The result is the
        // stored form of the kind rows. For example, text "a", a header and list "b" give "a¶b".
        String value = "";
        for (InputItemModel item : mInputItems) {
            TableRow row = (TableRow) mInputListTable.findViewWithTag(item.getId());
            if ("0".equals(item.getDatakind())) {
                EditText editTextValue = (EditText) row.findViewById(R.id.GENERAL_VALUE);
                // valueCheck removes "¶" from the typed text, so that a value cannot add fields
                // when the string is split again.
                value += valueCheck(editTextValue.getText().toString())
						+ "¶";
			} else if ("1".equals(item.getDatakind())) {
                EditText editTextValue = (EditText) row.findViewById(R.id.GENERAL_VALUE);
                value += valueCheck(editTextValue.getText().toString())
                        + "¶";
            } else if ("2".equals(item.getDatakind())) {
                EditText editTextValue = (EditText) row.findViewById(R.id.GENERAL_VALUE);
                value += valueCheck(editTextValue.getText().toString())
                        + "¶";
            } else if ("3".equals(item.getDatakind())) {
				TextView textViewValue = (TextView) row
						.findViewById(R.id.GENERAL_VALUE);
				value += valueCheck(textViewValue.getText().toString()) + "¶";
            } else if ("4".equals(item.getDatakind())) {
                // A drop-down contributes the label at its tag's position, not the possibly
                // shortened button text. A position outside the option list contributes an empty
                // field.
                int index = Utils.str2Int(((Button) row
                        .findViewById(R.id.SpinnerListItems)).getTag().toString());
                String[] selectList = item.getSelectlist().split("¶");
                if (selectList.length > index) {
                    value += selectList[index] + "¶";
                } else {
					value += "¶";
				}
            } else if ("5".equals(item.getDatakind())) {
                EditText editTextValue = (EditText) row.findViewById(R.id.GENERAL_VALUE);
                value += valueCheck(editTextValue.getText().toString())
						+ "¶";
            } else if ("6".equals(item.getDatakind())) {
                TextView textViewValue = (TextView) row.findViewById(R.id.GENERAL_VALUE);
                value += valueCheck(textViewValue.getText().toString()) + "¶";
            } else if ("7".equals(item.getDatakind())) {
                EditText editTextValue = (EditText) row.findViewById(R.id.GENERAL_VALUE);
                value += valueCheck(editTextValue.getText().toString())
                        + "¶";
            } else if ("8".equals(item.getDatakind())) {
                // 処理なし
            } else if ("9".equals(item.getDatakind())) {
                TextView textViewValue = (TextView) row
                        .findViewById(R.id.GENERAL_VALUE);
                value += valueCheck(textViewValue.getText().toString()) + "¶";
			} else if ("10".equals(item.getDatakind())) {
				TextView editTextValue = (TextView) row
						.findViewById(R.id.GENERAL_VALUE);
				value += valueCheck(editTextValue.getText().toString()) + "¶";
            } else if ("11".equals(item.getDatakind())) {
                // The field count for an address set follows its title count: one field for the
                // first row, one for "_1", and one for each index from 2 up.
                String[] selectLists = item.getSelectlist().split("¶", -1);
                // 1行目(郵便番号)
                EditText editTextValue = (EditText) row.findViewById(R.id.GENERAL_VALUE);
                value += valueCheck(editTextValue.getText().toString()) + "¶";
                // 2行目
                TableRow tmpRow = (TableRow) mInputListTable
                        .findViewWithTag(item.getId() + "_1");
                editTextValue = (EditText) tmpRow.findViewById(R.id.GENERAL_VALUE);
                value += valueCheck(editTextValue.getText().toString()) + "¶";
                if (selectLists.length >= 3) {
                    int index = 0;
                    for (String s : selectLists) {
                        if (index >= 2) {
                            // 3行目以降
                            tmpRow = (TableRow) mInputListTable
                                    .findViewWithTag(item.getId() + "_" + index);
                            editTextValue = (EditText) tmpRow
                                    .findViewById(R.id.GENERAL_VALUE);
                            value += valueCheck(editTextValue.getText().toString()) + "¶";
                        }
                        ++index;
                    }
                }
            } else if ("12".equals(item.getDatakind())) {
                EditText editTextValue = (EditText) row.findViewById(R.id.GENERAL_VALUE);
                value += valueCheck(editTextValue.getText().toString()) + "¶";
			}
		}
		// Drops the final separator. An empty last field survives: "a¶" plus "" plus "¶" becomes
		// "a¶" and splits back into "a" and "".
		if (value.length() > 0) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * 指定された値より、キーワードリストに内容を設定します
     * 
     * @param value
     */
    private void setKeywordListValue(String value) {
        // An absent or empty stored value leaves every row at its defaults.
        if (value == null || value.equals("")) {
            return;
        }

        // In update mode, when the stored comment contains a separator, its field count is checked
        // against the form's current count. For example, three stored fields against a form that
        // yields four fields restores nothing.
        if (mItemParam.mode.equals("update") && mItemParam.comment.matches(".*¶.*")) {
            String[] keywordListValues = mItemParam.comment.split("¶", -1);
            String[] tmp = getKeywordListValue().split("¶", -1);
            if (keywordListValues.length != tmp.length) {
                return;
            }
        }

        // The limit -1 keeps trailing empty fields. i advances once per field read, in the same
        // item order that getKeywordListValue writes.
        String[] values = value.split("¶", -1);
        int i = 0;
        for (InputItemModel item : mInputItems) {
            try {
                TableRow row = (TableRow) mInputListTable.findViewWithTag(item.getId());
                if ("0".equals(item.getDatakind())) {
                    EditText editTextValue = (EditText) row.findViewById(R.id.GENERAL_VALUE);
                    editTextValue.setText(values[i]);
                    ++i;
                } else if ("1".equals(item.getDatakind())) {
                    EditText editTextValue = (EditText) row.findViewById(R.id.GENERAL_VALUE);
                    editTextValue.setText(values[i]);
                    ++i;
                } else if ("2".equals(item.getDatakind())) {
                    EditText editTextValue = (EditText) row.findViewById(R.id.GENERAL_VALUE);
                    editTextValue.setText(values[i]);
                    ++i;
                } else if ("3".equals(item.getDatakind())) {
					TextView textViewValue = (TextView) row
							.findViewById(R.id.GENERAL_VALUE);
					textViewValue.setText(values[i]);
                    ++i;
                } else if ("4".equals(item.getDatakind())) {
                    Button spinner = (Button) row
                            .findViewById(R.id.SpinnerListItems);
                    String[] selectList = item.getSelectlist().split("¶", -1);
                    // Finds the stored label's position among the options, falling back to 0. It
                    // writes the tag before the text and shows the full stored label.
                    int index = 0;
                    for (int j = 0; j < selectList.length; j++) {
                        String text = selectList[j];
                        if (text.equals(values[i])) {
                            index = j;
                            break;
                        }
					}
					spinner.setTag(String.valueOf(index));
					spinner.setText(values[i]);
                    ++i;
                } else if ("5".equals(item.getDatakind())) {
                    ImageButton imgButton = (ImageButton) row.findViewById(R.id.SingleChoiceList);
                    EditText editTextValue = (EditText) row
                            .findViewById(R.id.GENERAL_VALUE);
                    // The position is looked up in the option list kept on the value view's tag. A
                    // value that is not found gives the option count, stored on the button as an
                    // Integer.
                    String[] listValues = editTextValue.getTag().toString().split("¶", -1);
                    int index = 0;
                    for (String text : listValues) {
                        if (text.equals(values[i])) {
                            break;
                        }
                        index++;
                    }
                    imgButton.setTag(index);
                    editTextValue.setText(values[i]);
                    ++i;
                } else if ("6".equals(item.getDatakind())) {
                    TextView textViewValue = (TextView) row.findViewById(R.id.GENERAL_VALUE);
                    textViewValue.setText(values[i]);
                    ++i;
                } else if ("7".equals(item.getDatakind())) {
                    EditText editTextValue = (EditText) row.findViewById(R.id.GENERAL_VALUE);
                    editTextValue.setText(values[i]);
                    ++i;
                } else if ("8".equals(item.getDatakind())) {
                    // 処理なし
                } else if ("9".equals(item.getDatakind())) {
                    TextView textViewValue = (TextView) row.findViewById(R.id.GENERAL_VALUE);
                    textViewValue.setText(values[i]);
                    ++i;
                } else if ("10".equals(item.getDatakind())) {
                    TextView editTextValue = (TextView) row.findViewById(R.id.GENERAL_VALUE);
                    editTextValue.setText(values[i]);
                    ++i;
                } else if ("11".equals(item.getDatakind())) {
                    // An address set consumes consecutive fields: one for the first row, one for
                    // "_1", then one per extra title.
                    String[] selectLists = item.getSelectlist().split("¶", -1);
                    EditText editTextValue = (EditText) row
                            .findViewById(R.id.GENERAL_VALUE);
                    editTextValue.setText(values[i]);
                    ++i;

                    TableRow tmpRow = (TableRow) mInputListTable.findViewWithTag(item.getId()
                            + "_1");
                    editTextValue = (EditText) tmpRow.findViewById(R.id.GENERAL_VALUE);
                    editTextValue.setText(values[i]);
                    ++i;

                    if (selectLists.length >= 3) {
                        int index = 0;
                        for (String s : selectLists) {
                            if (index >= 2) {
                                tmpRow = (TableRow) mInputListTable.findViewWithTag(item.getId()
                                        + "_" + index);
                                editTextValue = (EditText) tmpRow
                                        .findViewById(R.id.GENERAL_VALUE);
                                editTextValue.setText(values[i]);
                                ++i;
                            }
                            ++index;
                        }
                    }
                } else if ("12".equals(item.getDatakind())) {
                    EditText editTextValue = (EditText) row.findViewById(R.id.GENERAL_VALUE);
                    editTextValue.setText(values[i]);
                    ++i;
                }
            } catch (Exception e) {
                // Any failure while filling an item, such as too few stored fields or a missing
                // row, advances i by one and moves on to the next item.
                ++i;
			}
		}
	}

	/** 区切り文字「¶」を入力値から取り除きます */
	private String valueCheck(String editTextValue) {
		String text = editTextValue;
		// "¶" has no special meaning in a regex, so replaceAll removes every occurrence. For
		// example, "a¶b" becomes "ab".
		if (text.contains("¶")) {
			text = text.replaceAll("¶", "");
        }
		return text;
	}

    /** 音声認識によるテキスト変換結果を受け取ります */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only successful recognition results are handled. Any other result code leaves the field
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            try {
                // The request code is the row id as an int. It is turned back into the String tag
                // to find the field the microphone belongs to.
                final EditText value = (EditText) mInputListTable.findViewWithTag(
                        String.valueOf(requestCode)).findViewById(R.id.GENERAL_VALUE);

                final ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("検索結果");
                // The candidates are offered in a list. Tapping one writes it into the field,
                // after the current text when the voice-append setting is on, and replaces the
                // text otherwise.
                alert.setItems(results.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int idx) {
                        String oldText = "";
                        if (ApplicationData.getInstance(getActivity().getApplicationContext())
                                .isVoiceInputAppendString()) {
                            oldText = value.getText().toString();
                        }
                        value.setText(oldText + results.get(idx));
                        int currentTextLength = value.getText().toString().length();
                        // Puts the cursor after the inserted text.
                        value.setSelection(currentTextLength);
                    }
                });
                alert.setNegativeButton("キャンセル", null);
                alert.show();
            } catch (Exception e) {
                // A missing row or missing result data is only logged.
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * 編集の変更があるかどうか取得します。
     * 
     * @return 編集されている場合はtrue、されていない場合はfalse
     */
    public boolean isEdited() {
        boolean result = false;
        // In add mode the form counts as edited without any comparison.
        if (mItemParam.mode.equals("add")) {
            result = true;
        } else {
            // Otherwise the title plus the serialized kind values are compared with the saved
            // title plus comment. Because onPause saves the form, this detects changes made since
            // the last save.
            String currentData = titleEditText.getText() + getKeywordListValue();
            ItemEditInfo editInfo = Utils.getEditData(getActivity()
                    .getApplicationContext());
            String editData = editInfo.title + editInfo.comment;
            if (!TextUtils.equals(currentData, editData)) {
                result = true;
            }
        }

        return result;
    }

    /** 現在編集しているデータを保存します */
    public void saveEditData() {

        // Nothing is saved before mItemParam exists, while mode is "history", or when the rows
        // were never built (no kind data: createBasicInputItems closed the screen).
        if (mItemParam != null && titleEditText != null && !TextUtils.equals(mItemParam.mode, "history")) {
            // Builds the saved state from the form. The title and comment come from the views, and
            // the identity, timestamps and users are carried over from mItemParam.
            ItemEditInfo editInfo = new ItemEditInfo();
            editInfo.id = mItemParam.sid;
            editInfo.mode = mItemParam.mode;
            editInfo.title = titleEditText.getText().toString();
            // keyword stores the text shown on the kind selector. With the multiline layout this
            // is only the first character of the label.
            editInfo.keyword = dataKindSpinner.getText().toString();
            editInfo.comment = getKeywordListValue();
            // mCurrentItemKind is updated by createKeywordList, so it matches the kind whose rows
            // were serialized just above.
            editInfo.selectedDataKind = mCurrentItemKind;
            editInfo.datetime = mItemParam.datetime;
            editInfo.updatetime = mItemParam.updatetime;
            editInfo.createUser = mItemParam.createUser;
            editInfo.editUser = mItemParam.editUser;
            editInfo.createUserId = mItemParam.createuserid;
            editInfo.editUserId = mItemParam.edituserid;
            // What is written here is read back by createSerializableItemFromEditData on the next
            // creation and by isEdited.
            Utils.setEditData(getActivity().getApplicationContext(), editInfo);
        }
    }

    /** 各View(修正不可能項目は除く)を更新します */
    public void updateViews() {
        // Reapplies the history item, if one was passed in, to the kind selector and the title
        // without rebuilding the basic rows.
        try {
            if (getArguments() != null) {
                mItemParam = (SerializableItem) getArguments().getSerializable(ARGUMENTS_NAME_HISTORY_ITEM);
                mCurrentItemKind = mItemParam.itemKind;
            }

            // The tag must be set before the selector text below changes, because the TextWatcher
            // reads the tag to choose which kind rows to rebuild.
            if (mCurrentItemKind >= 1 && dataKindSpinner != null && mKindIds != null) {
                int index = 0;
                for (int i : mKindIds) {
                    if (mCurrentItemKind == i) {
                        dataKindSpinner.setTag(index);
                        break;
                    }
                    ++index;
                }
            }

            // An empty title clears the field's text instead of setting an empty string.
            if (TextUtils.isEmpty(mItemParam.title)) {
                titleEditText.getEditableText().clear();
            } else {
                titleEditText.setText(mItemParam.title);
            }

            if (!TextUtils.isEmpty(mItemParam.keyword)) {
                // Setting the selector text fires its TextWatcher. This rebuilds the kind rows
                // with their default values and updates the title label.
                dataKindSpinner.setText(mItemParam.keyword);
            }
        } catch (Exception e) {
            // Failures, such as views that were never built, are only logged.
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
