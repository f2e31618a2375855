/*
 * Shows a searchable, page-by-page list of items loaded through SOCOCAClient, with pending local
 * edits from the SQLite cache always placed on top, and on tablets mirrors the list in a map pane.
 * onActivityCreated chooses startRefresh (server) or startRefreshFromCache (cache) from the
 * connection argument. Server results arrive in mOnLoadItemListCompletionListener, which rewrites
 * or extends the cache, merges pending items and then rebuilds or notifies the adapter.
 * mLoadTopPosition is the shared paging state: 0 means a full reload behind a progress dialog, any
 * other value is a footer "more" load starting after mLoadedServerItemCount server rows. Taps,
 * long presses and menu actions either go to the host through OnTimeLineActionListener or start
 * delete or send tasks, and a successful task ends by calling startRefresh again.
 */
package com.co.aldefen.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.co.aldefen.db.DbAccessManager;
import com.co.aldefen.models.ItemModel;
import com.co.aldefen.models.SerializableFileInfo;
import com.co.aldefen.models.SerializableItem;
import com.co.aldefen.models.UserModel;
import com.co.aldefen.sococa.ApplicationData;
import com.co.aldefen.sococa.MainActivity;
import com.co.aldefen.sococa.R;
import com.co.aldefen.sococa.SOCOCAClient;
import com.co.aldefen.task.AsyncTaskResult;
import com.co.aldefen.task.DeleteEditItemDataTask;
import com.co.aldefen.task.LoadItemListTask;
import com.co.aldefen.task.LoginTask;
import com.co.aldefen.task.SendItemDataTask;
import com.co.aldefen.utils.BitmapUtils;
import com.co.aldefen.utils.Utils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;

/**
 * SOCOCAデータの一覧を表示するフラグメント
 */
public class TimeLineFragment extends ListFragment implements KindSelectDialogFragment.OnPositiveButtonClickListener, ItemListAdapter.OnListItemSelectedListener {
	/**
	 * Callbacks to the host activity. onAttach stores the activity only when it implements this
	 * interface, so every call site checks for null and does nothing without a listener.
	 */
	public interface OnTimeLineActionListener {
		public void onList2Map();
		public void onItemSelected(TimeLineFragment timeLineFragment, SerializableItem selectedItem);
		public void onAddItem();
	}
	
	public static final String TAG = TimeLineFragment.class.getSimpleName();

    /**
     * Request code matched in onActivityResult to pick out speech recognition results.
     */
    private static final int REQUEST_CODE_MIC = 0;
    /**
     * Menu ids are offset from Menu.FIRST, and onOptionsItemSelected compares against both of
     * them.
     */
    private static final int MENU_ID_ADD_ITEM = Menu.FIRST + 1;
    private static final int MENU_ID_LIST_2_MAP = Menu.FIRST + 2;
    private View mFragmentLayout;
    /**
     * Rows currently shown. A full load replaces it and a page load appends to it, while pending
     * send items are inserted at index 0. It is handed by reference to the adapter, the map
     * fragment and getSerializableItemList.
     */
    private ArrayList<ItemModel> mItems = new ArrayList<ItemModel>();
    private ArrayList<SerializableItem> mItemList = new ArrayList<SerializableItem>();
    /**
     * Shared by loads, deletes and sends. startRefresh and startRefreshFromCache return early
     * while it is showing, so a second full refresh during a load is ignored.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Set once in onActivityCreated; decides whether the map pane is rebuilt after each load.
     */
    private boolean mIsTablet;
    private EditText mSearchEditText;
    private ItemListAdapter mListAdapter;
	/**
	 * Offset sent to the server. It is 0 for a fresh search, or mLoadedServerItemCount when the
	 * footer is tapped, and it goes back to 0 when a page load finishes.
	 */
	private int mLoadTopPosition;
	/** 一覧のうちサーバから取得した件数（先頭に並ぶ送信待ちは数えない） */
	private int mLoadedServerItemCount;
	/**
	 * Created by updateListView when the list has no footer. Its tag holds the idle label, so taps
	 * while it reads "読み込み中..." are ignored.
	 */
	private View mFooterView;
	private OnTimeLineActionListener mOnTimeLineActionListener;
	/**
	 * Replaced with a new instance after every load on tablets.
	 */
	private List2MapFragment mList2MapFragment;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OnTimeLineActionListener) {
			mOnTimeLineActionListener = (OnTimeLineActionListener)activity;
		}
	}
	
	@Override
	public void onCreate(Bundle icicle) {
	   super.onCreate(icicle);
	   // Needed so the framework calls onCreateOptionsMenu for this fragment.
	   setHasOptionsMenu(true);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // The inflated view is kept so onActivityCreated and the speech result handler can look up
        // the search field inside it.
        super.onCreateView(inflater, viewGroup, bundle);
        //レイアウトのinflate
        mFragmentLayout = inflater.inflate(R.layout.fragment_timeline, null);
        return mFragmentLayout;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle("一覧");
		mIsTablet = Utils.isTablet(getActivity().getApplicationContext());
		// On tablets the second pane, which later holds the map fragment, is made visible.
		if (mIsTablet) {
			getActivity().findViewById(R.id.fragmentSpace2).setVisibility(View.VISIBLE);
		}
		//ソフトキーボードを常に非表示にする
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		//ソフトキーボードの決定ボタンの制御
		EditText searchEditText = (EditText)mFragmentLayout.findViewById(R.id.EditText02);
		// Kept in a field because startRefresh and the relogin path read the search key from it.
		mSearchEditText = searchEditText;
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only a real Enter key event starts a search; IME actions that arrive with a null
				// event do nothing. Returning false leaves default editor handling in place.
				if ((event != null) &&
					(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					//検索条件が変化したので最初から検索する
					mLoadTopPosition = 0;
					startRefresh();
				}
				return false;
			}
		});
        
        //検索ボタンの制御
        mFragmentLayout.findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager inpM = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inpM.hideSoftInputFromWindow(v.getWindowToken(), 0);
                //検索条件が変化したので最初から検索する
                mLoadTopPosition = 0;
                startRefresh();
			}
		});
	        
        //種別ボタンの制御
        mFragmentLayout.findViewById(R.id.kindButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog reports back through onPositiveButtonClick, which restarts the search
				// from the top.
				KindSelectDialogFragment kindSelectFragment = new KindSelectDialogFragment();
				kindSelectFragment.show(getFragmentManager(), KindSelectDialogFragment.TAG);
			}
		});
	        
        //最初は先頭から読みこむ
        mLoadTopPosition = 0;
        
        //接続状態を引数から取得する
        boolean isConnected = true;
		Bundle args = getArguments();
		// With no arguments, isConnected stays true and the list loads from the server.
		if (args != null) {
			isConnected = args.getBoolean("argsIsConnected", true);
		}
        if (isConnected) {
    		//接続可能なので、リストの一番上からリストビューを埋める
        	startRefresh();
        } else {
        	//未接続なので、キャッシュから画面データを取得
        	startRefreshFromCache();
        }
	}
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first means only this fragment's items remain. The map item is added only on
		// phones, because tablets already show the map beside the list.
		menu.clear();
		MenuItem itemAdd = menu.add(Menu.NONE,
									MENU_ID_ADD_ITEM, 
									Menu.NONE, 
									"新規投稿"
									)
									.setIcon(R.drawable.ic_action_add_item);
		MenuItemCompat.setShowAsAction(itemAdd, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		if (!Utils.isTablet(getActivity().getApplicationContext())) {
			// 地図表示はタブレット以外
			MenuItem itemMap = menu.add(Menu.NONE,
										MENU_ID_LIST_2_MAP, 
										Menu.NONE + 1, 
										"一覧を地図に表示"
										)
										.setIcon(R.drawable.ic_action_map);
			MenuItemCompat.setShowAsAction(itemMap, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both ids are consumed (true) even without a listener; other ids return false so others
		// can handle them.
		boolean ret = false;
		switch (item.getItemId()) {
		case MENU_ID_ADD_ITEM:
			if (mOnTimeLineActionListener != null) {
				mOnTimeLineActionListener.onAddItem();
			}
			ret = true;
			break;
		case MENU_ID_LIST_2_MAP:
			if (mOnTimeLineActionListener != null) {
				mOnTimeLineActionListener.onList2Map();
			}
			ret = true;
			break;
		}
		return ret;
	}
	
	/**
     * 音声認識画面からの戻りを処理するメソッド
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    	case REQUEST_CODE_MIC:
    		// Any exception while reading the results or building the dialog is caught and logged,
    		// and no dialog appears.
    		try {
    			final ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle("検索結果");
				// Each recognized phrase becomes a choice. The chosen phrase is appended to the
				// current text with no separator, so "駅" plus "前" gives "駅前".
				alert.setItems(results.toArray(new String[0]), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int idx) {
						//選択した結果をテキストフィールドに追加
						EditText searchEditText = (EditText)mFragmentLayout.findViewById(R.id.EditText02);
						if (searchEditText != null) {
							CharSequence str = searchEditText.getText();
							str = str.toString() + results.get(idx);
							searchEditText.setText(str);
						}
					}
				});
				alert.setNegativeButton("キャンセル", null);
				alert.show();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
    	}
	}
	
	/**
	 * SOCOACリストを再読込する
	 */
	public void startRefresh() {
		Log.d(TAG, "startRefresh開始");
		if(mProgressDialog != null && mProgressDialog.isShowing()){
        	//進捗ダイアログが表示中なら何もせず戻る
			return;
		}
		
		if (mLoadTopPosition == 0) {
			//最初から読み込むときは進捗ダイアログを表示
			mProgressDialog = new ProgressDialog(getActivity());
			//キャンセル不可に設定
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage("検索中…");
        	mProgressDialog.show();
		} else {
			//途中から読み込むときはview内プログレス表示
	        ((TextView)mFooterView.findViewById(R.id.TextView01)).setText("読み込み中...");
	        ((ProgressBar)mFooterView.findViewById(R.id.progressBar01)).setVisibility(View.VISIBLE);
		}
		String key = mSearchEditText.getText().toString().trim();
		int loadCount = Utils.str2Int(ApplicationData.getInstance(this.getActivity().getApplicationContext()).getDownloadDataCount());
		int loadTopPosition = mLoadTopPosition;
		String loadTargetKindIds = ApplicationData.getInstance(this.getActivity().getApplicationContext()).getLoadItemInfoTargetKindIds();
		int loadTargetUserId = Utils.str2Int(ApplicationData.getInstance(TimeLineFragment.this.getActivity().getApplicationContext()).getLoadItemInfoTargetUserId()); 
		SOCOCAClient client = new SOCOCAClient(this.getActivity().getApplicationContext());
		client.loadItemList(key, loadCount, loadTopPosition, loadTargetKindIds, loadTargetUserId, mOnLoadItemListCompletionListener);
	}
	
	/**
	 * Offline path that builds the same list as a successful load, but from SQLite. Every cached
	 * row is counted in mLoadedServerItemCount so that a later footer load starts after them.
	 */
	private void startRefreshFromCache(){
		Log.d(TAG, "startRefreshFromCache開始");
		if(mProgressDialog != null && mProgressDialog.isShowing()){
        	return;
		}
		
		mProgressDialog = new ProgressDialog(TimeLineFragment.this.getActivity());
        //キャンセル不可に設定
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage("検索中…");
        mProgressDialog.show();
		//キャッシュ情報（SQLite）から一覧情報取得
		if (getActivity() != null) {
			mItems = DbAccessManager.selectDbAllFindItem(this.getActivity().getApplicationContext());
			mLoadedServerItemCount = mItems.size();
			ArrayList<ItemModel> sendItemList = DbAccessManager.selectDbAllSendItem(this.getActivity().getApplicationContext());
			SparseArray<ArrayList<SerializableFileInfo>> fileInfoListMap = DbAccessManager.selectDbAllSendFileItem(this.getActivity().getApplicationContext());
			
			// Attaches pending file info, which is keyed by item id, to the matching pending item.
			for (ItemModel sendItem : sendItemList) {
				ArrayList<SerializableFileInfo> fileInfoList = fileInfoListMap.get(sendItem.getItemid());
				if (fileInfoList != null) {
					sendItem.fileInfoList = fileInfoList;
				}
			}
			//更新リストが一覧リストの要素に存在すれば一覧リストの要素は消す
			for (ItemModel sendListItem : sendItemList) {
				for (int i = 0; i < mItems.size(); i++) {
					if (sendListItem.getItemid() == mItems.get(i).getItemid()) {
						mItems.remove(i);
						break;
					}
				}
			}
			// Inserting each at index 0 reverses their order, so pending [A,B] end up as [B,A,...]
			// at the top.
			for (ItemModel sendListItem : sendItemList) {
				mItems.add(0, sendListItem);
			}
			try {
				//リストの先頭にフォーカスをあてない
				getListView().clearFocus();
				// The dialog is dismissed before the adapter is rebuilt; an exception in either
				// step is only logged.
				if(mProgressDialog != null && mProgressDialog.isShowing()){
		        	mProgressDialog.dismiss();
				}
				//リスト表示を更新
		        updateListView(mItems);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			return;
		}
		if(mProgressDialog != null && mProgressDialog.isShowing()){
        	mProgressDialog.dismiss();
		}
	}
	
	/**
	 * Shared by startRefresh and the relogin path for every load result. Full load versus page
	 * load is decided by the current value of mLoadTopPosition.
	 */
	LoadItemListTask.OnLoadItemListCompletionListener mOnLoadItemListCompletionListener = new LoadItemListTask.OnLoadItemListCompletionListener() {
		@Override
		public void onLoadCompletion(LoadItemListTask.LoadItemListResult result) {
			// After an expired login, the client logs in again with the stored account and repeats
			// the same request through this listener. The expired result itself carries no items,
			// so nothing below runs for it; a failed new login is handled as a failed load.
			if (result.isAuthExpired()) {
				// Relogin happens only while attached. If detached, control falls through to the
				// final branch, which only ends the progress display.
				if (TimeLineFragment.this.getActivity() != null) {
					// Account and password come from stored preferences.
					UserModel user = Utils.createUserFromPreferenceData(TimeLineFragment.this.getActivity().getApplicationContext());
					SOCOCAClient client = new SOCOCAClient(TimeLineFragment.this.getActivity().getApplicationContext());
					client.doLogin(user.getAccount(), user.getPassword(), new LoginTask.OnLoginFinishedListener() {
						@Override
						public void onLoginFinished(LoginTask.LoginResult loginResult) {
							if (TimeLineFragment.this.getActivity() != null) {
								if (loginResult.isLoginSeccesful()) {
									// Rebuilds the same request as startRefresh but skips its
									// dialog guard, since the dialog or footer progress from the
									// first request is still showing.
									String searchKey = mSearchEditText.getText().toString().trim();
									int loadCount = Utils.str2Int(ApplicationData.getInstance(TimeLineFragment.this.getActivity().getApplicationContext()).getDownloadDataCount());
									int loadTopPosition = mLoadTopPosition;
									String loadTargetKindIds = ApplicationData.getInstance(TimeLineFragment.this.getActivity().getApplicationContext()).getLoadItemInfoTargetKindIds();
									int loadTargetUserId = Utils.str2Int(ApplicationData.getInstance(TimeLineFragment.this.getActivity().getApplicationContext()).getLoadItemInfoTargetUserId()); 
									SOCOCAClient client = new SOCOCAClient(TimeLineFragment.this.getActivity().getApplicationContext());
									client.loadItemList(searchKey, loadCount, loadTopPosition, loadTargetKindIds, loadTargetUserId, mOnLoadItemListCompletionListener);
								} else {
									// A failed login re-enters this same listener with a fresh
									// result, so the spinner or footer state is cleared by the
									// normal path.
									mOnLoadItemListCompletionListener.onLoadCompletion(new LoadItemListTask.LoadItemListResult());
								}
							}
						}
					});
					return;
				}
			}
			if (TimeLineFragment.this.getActivity() != null) {
				// After a toast chosen by error kind, the list becomes the whole cache even on a
				// page load, and the server count is reset to its size.
				if (!result.isSuccessful()) {
					//エラー種別により表示内容の切り替え
					String errMsg;
					if (result.getErrorStatusKind() == AsyncTaskResult.ErrorStatusKind.NetworkNotAvailable) {
						errMsg = getResources().getString(R.string.error_msg_network_not_abailable_at_list);
					} else if (result.getErrorStatusKind() == AsyncTaskResult.ErrorStatusKind.ServerConnectionTimeout) {
						errMsg = getResources().getString(R.string.error_msg_server_connection_timeout_at_list);
					} else if (result.getErrorStatusKind() == AsyncTaskResult.ErrorStatusKind.ServerSocketTimeout) {
						errMsg = getResources().getString(R.string.error_msg_server_socket_timeout_at_list);
					} else {
						errMsg = getResources().getString(R.string.error_msg_etc);
					}
					Toast.makeText(TimeLineFragment.this.getActivity(), errMsg, Toast.LENGTH_LONG).show();
					//SOCOCAサーバから情報を取得できない場合、ローカルキャッシュのデータをすべて取得する
					mItems = DbAccessManager.selectDbAllFindItem(getActivity().getApplicationContext());
					mLoadedServerItemCount = mItems.size();
				} else {
					//キャッシュへの書き込み
					if (mLoadTopPosition != 0) {
						//追加だと同一キー（アイテムID）のものが追加されてしまうので注意
						ArrayList<ItemModel> tempItemList = new ArrayList<ItemModel>();
						for (ItemModel item : result.getLoadedItemList()) {
							//既存の最下行と同じキーのものは重複するのではじく
							if (item.getItemid() == mItems.get(mItems.size() - 1).getItemid()) {
								continue;
							}
							tempItemList.add(item);
						}
						
						//取得データをキャッシュに追加
				        DbAccessManager.insertDBFindItems(TimeLineFragment.this.getActivity().getApplicationContext(), tempItemList);
						//取得データを表示リストに追加
						mItems.addAll(tempItemList);
						mLoadedServerItemCount += tempItemList.size();
					} else {
						// Full load: the cached found items are wiped and rewritten with exactly
						// this result.
						mItems = result.getLoadedItemList();
						mLoadedServerItemCount = mItems.size();
						//既存データを破棄
						DbAccessManager.deleteDbAllFindItem(getActivity().getApplicationContext());
						//取得データをキャッシュに書き込む
				        DbAccessManager.insertDBFindItems(getActivity().getApplicationContext(), mItems);
					}
				}
				// Runs for success and failure alike, so pending edits always lead the list. On a
				// page load the pending rows prepended last time are the first matches found
				// below, so they are removed and re-added rather than doubled.
				ArrayList<ItemModel> sendItemList = DbAccessManager.selectDbAllSendItem(TimeLineFragment.this.getActivity().getApplicationContext());
				SparseArray<ArrayList<SerializableFileInfo>> fileInfoListMap = DbAccessManager.selectDbAllSendFileItem(TimeLineFragment.this.getActivity().getApplicationContext());
				for (ItemModel sendItem : sendItemList) {
					ArrayList<SerializableFileInfo> fileInfoList = fileInfoListMap.get(sendItem.getItemid());
					if (fileInfoList != null) {
						sendItem.fileInfoList = fileInfoList;
					}
				}
				//更新リストが一覧リストの要素に存在すれば一覧リストの要素は消す
				for (ItemModel sendListItem : sendItemList) {
					for (int i = 0; i < mItems.size(); i++) {
						if (sendListItem.getItemid() == mItems.get(i).getItemid()) {
							mItems.remove(i);
							break;
						}
					}
				}
				for (ItemModel sendListItem : sendItemList) {
					mItems.add(0, sendListItem);
				}
				try {
					//リストの先頭にフォーカスをあてない
					getListView().clearFocus();
					// A full load builds a new adapter. On a successful page load the rows were
					// appended to the list the adapter already holds, so notifyDataSetChanged is
					// enough.
					if (mLoadTopPosition == 0) {
						if(mProgressDialog != null && mProgressDialog.isShowing()){
				        	mProgressDialog.dismiss();
						}
						//リスト表示を更新
				        updateListView(mItems);
				        
						//サーバから取得した件数がサーバキャッシュの件数と同じならフッターを削除
				        if (result.getServerItemCount() == mLoadedServerItemCount) {
				        	getListView().removeFooterView(mFooterView);
				        }
					} else {
						((ProgressBar)mFooterView.findViewById(R.id.progressBar01)).setVisibility(View.INVISIBLE);
				        ((TextView)mFooterView.findViewById(R.id.TextView01)).setText("もっと読む");
				        // Reset so the next startRefresh from search or kind selection is a full
				        // load.
				        mLoadTopPosition = 0;
				        //途中から取得して一行も取得できなければ取得不可である
				        if (result.getLoadedItemList().size() == 0) {
							Toast.makeText(getActivity(), "これ以上読み込めません", Toast.LENGTH_SHORT).show();
							//フッター削除
							getListView().removeFooterView(mFooterView);
							return;
				        }
				        
						//サーバから取得した件数がサーバキャッシュの件数と同じならフッターを削除
				        if (result.getServerItemCount() == mLoadedServerItemCount) {
				        	getListView().removeFooterView(mFooterView);
				        }
				        //リスト表示を更新
				        mListAdapter.notifyDataSetChanged();
					}
					
					// The map fragment is recreated from the full list, including pending rows;
					// replace drops the previous map fragment.
					if (mIsTablet) {
						//リスト再取得時地図フラグメントの再生成をする
						getActivity().findViewById(R.id.fragmentSpace2).setVisibility(View.VISIBLE);
						mList2MapFragment = new List2MapFragment();
						Bundle bundle = new Bundle();
						bundle.putSerializable("mSerializableItemList", mItems);
						mList2MapFragment.setArguments(bundle);
						getActivity().getSupportFragmentManager()
		        		.beginTransaction()
		        		.replace(R.id.fragmentSpace2, mList2MapFragment)
		        		.commit();
					}
					
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			} else {
				//画面が破棄されている場合は読み込み中の表示のみ終了する
				if (mLoadTopPosition == 0) {
					if(mProgressDialog != null && mProgressDialog.isShowing()){
			        	mProgressDialog.dismiss();
					}
				} else {
					((ProgressBar)mFooterView.findViewById(R.id.progressBar01)).setVisibility(View.INVISIBLE);
			        ((TextView)mFooterView.findViewById(R.id.TextView01)).setText("もっと読む");
			        mLoadTopPosition = 0;
				}
			}
		}
	};
	
	/**
	 * リスト表示を更新する
	 * @param itemList
	 */
	private void updateListView(final ArrayList<ItemModel> itemList) {
		// A new adapter is built on each full refresh. The footer is inflated and added only once,
		// because the footer count is checked, and it is added before setAdapter, which older
		// ListView versions require.
		mListAdapter = new ItemListAdapter(getActivity().getApplicationContext(), this, itemList);
		ListView listView = getListView();
		if (listView.getFooterViewsCount() == 0) {
			//フッター追加
			LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        mFooterView = inflater.inflate(R.layout.itemlist_footer_, null);
	        TextView tv = (TextView)mFooterView.findViewById(R.id.TextView01);
	        // The footer's initial label is saved as its tag; the click handler compares against
	        // it to tell idle from loading.
	        mFooterView.setTag(tv.getText());
	        listView.addFooterView(mFooterView);
		}
		//リストにセット
		listView.setAdapter(mListAdapter);
		//リストのクリックに対する処理
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	//フッターなら
            	if (view == mFooterView) {
            		TextView tv = (TextView)view.findViewById(R.id.TextView01);
            		// Tapping the footer while it shows the loading text does nothing.
            		if (view.getTag().equals(tv.getText())) {
	            		//フッターをクリックしたら「もっと読む」でリストを追加取得する
	    				mLoadTopPosition = mLoadedServerItemCount;
	    				startRefresh();
            		}
            		return;
            	}
                
            	//クリックされたリストアイテムの情報を取り出す
                ItemModel item = (ItemModel)parent.getItemAtPosition(position);
                
                //リスト選択項目→コメント画面のデータ継受用パラメータクラス
                final SerializableItem selectedItem = new SerializableItem();
                selectedItem.sid = String.valueOf(item.getItemid());
                // Only "add" is kept as is; every other mode, including null, is passed as
                // "update".
                selectedItem.mode = TextUtils.equals(item.getMode(), "add") ? "add" : "update";
                selectedItem.fileName = item.getFilename();
                selectedItem.latitude = item.getLatitude();
                selectedItem.longitude = item.getLongitude();
                selectedItem.altitude =item.getAltitude();
                selectedItem.title = item.getTitle();
                selectedItem.comment = item.getComment();
                selectedItem.keyword = item.getKeyword();
                selectedItem.fileSize = Utils.str2Int(item.getFileSize());
                selectedItem.datetime = item.getDatetime();
                selectedItem.updatetime = item.getUpdatetime();
                selectedItem.fileInfoList = item.fileInfoList; //コメント画面を開くときに呼ばれる、ファイルIDやファイル種別などを引き継ぐ
                selectedItem.itemKind = item.getItemKind();
                selectedItem.createUser = item.getCreateUser();
                selectedItem.editUser = item.getEditUser();
                selectedItem.createuserid = item.getCreateuserid();
                selectedItem.edituserid = item.getEditUserId();
                //readOnlyモードの切替
                UserModel userModel = Utils.createUserFromPreferenceData(getActivity().getApplicationContext());
                // Admins ("1") can always write. Otherwise "rw" means writable and "r" read-only,
                // and any other value leaves readmode at its default.
                if (userModel.getAdmin().equals("1")) {
                	//管理者は常に読み書き可とする
                	selectedItem.readmode = false;
                } else {
                	if (item.getAc().equals("rw")) {
                		selectedItem.readmode = false;
                	} else if (item.getAc().equals("r")) {
                		selectedItem.readmode = true;
                	}
                }
                
                // With the map pane visible, a tap shows a balloon on the shared map instead of
                // opening the item; otherwise the host is told.
                if(getActivity().findViewById(R.id.fragmentSpace2).getVisibility() == View.VISIBLE) {
                	//一覧が地図上に出ているならば
                	for (Overlay overlay : new ArrayList<Overlay>(MainActivity.Exchanger.mMapView.getOverlays())) {
                		if (overlay instanceof MyBalloonOverlay) {
                			((MyBalloonOverlay) overlay).clearPoint();
                			MainActivity.Exchanger.mMapView.getOverlays().remove(overlay);
                		}
                	}
                	
                	FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    int count = fragmentManager.getBackStackEntryCount();
                    // Pops one back stack entry, if there is any, before the balloon is shown.
                    if (count > 0) {
                    	getActivity().getSupportFragmentManager().popBackStack();
        			}
                    
        			//アイコンがDPIに応じてリサイズされたものが返るようにする
        			Bitmap iconBitmap = BitmapUtils.getKindIcon(getActivity().getApplicationContext(), item.getItemKind(), Utils.getDensityDpi(getActivity()));
                    Drawable d = getActivity().getResources().getDrawable(R.drawable.pict_notfound);
                    MyBalloonOverlay balloonOverlay = new MyBalloonOverlay(d, MainActivity.Exchanger.mMapView, selectedItem);
                    // Raising the balloon by the icon height keeps it above the kind icon.
                    balloonOverlay.setBalloonBottomOffset(iconBitmap.getHeight());
                    // GeoPoint takes microdegrees, so latitude 35.681236 becomes 35681236 after
                    // the int cast truncates.
                    GeoPoint geoPoint = new GeoPoint((int)(item.getLatitude() * 1E6), (int)(item.getLongitude() * 1E6));
                    OverlayItem oi = new OverlayItem(geoPoint, item.getTitle(), item.getKeyword());
                    balloonOverlay.addItem(oi);
                    // Tapping programmatically opens the balloon at once, before the overlay is
                    // added to the map.
                    balloonOverlay.onTap(geoPoint, MainActivity.Exchanger.mMapView);
                    MainActivity.Exchanger.mMapView.getOverlays().add(balloonOverlay);
                	
                } else if (mOnTimeLineActionListener != null) {
    				mOnTimeLineActionListener.onItemSelected(TimeLineFragment.this, selectedItem);
                }
            }
        });
		//長押しでコンテキストメニューを表示する
        registerForContextMenu(listView);
	}
	
	/**
	 * Overlay holding a single point for the tapped item. Tapping its balloon opens the item
	 * through the host listener and then clears the overlay's point.
	 */
	public class MyBalloonOverlay extends BalloonItemizedOverlay<OverlayItem>{
		private ArrayList<OverlayItem> mItems = new ArrayList<OverlayItem>();
		private SerializableItem mSerializableItem;
		
		public MyBalloonOverlay(Drawable defaultMarker, MapView mapView, SerializableItem serializableItem) {
			super(boundCenter(defaultMarker), mapView);
			mSerializableItem = serializableItem;
			// ItemizedOverlay needs populate after its data changes; resetting the focused index
			// keeps it from pointing at a removed item.
			setLastFocusedIndex(-1);
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mItems.get(i);
		}

		@Override
		public int size() {
			return mItems.size();
		}
		
		public void addItem(OverlayItem oi) {
			mItems.add(oi);
			setLastFocusedIndex(-1);
			populate();
		}
		
		public void clearPoint() {
			hideAllBalloons();
			mItems.clear();
			setLastFocusedIndex(-1);
			populate();
		}

		@Override
		protected boolean onBalloonTap(int index, OverlayItem item) {
			if (mOnTimeLineActionListener != null) {
				mOnTimeLineActionListener.onItemSelected(TimeLineFragment.this, mSerializableItem);
			}
			clearPoint();
			return true;
		}
	}

	/**
	 * The position check skips the footer, whose position equals the adapter count. Pending rows
	 * ("add", "revision_add", "revision_update") get a discard confirmation; other rows get menu
	 * items 0 (delete) and 1 (cancel).
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    // 長押しされたリスト項目を取り出す
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	    if (info.position < mListAdapter.getCount()) {
			final ItemModel item = (ItemModel)mListAdapter.getItem(info.position);
			String title = item.getTitle();
			// An empty title is shown as a placeholder instead of empty brackets.
			if  (title.length() > 0) {
				title = "【" + title + "】";
			} else {
				title = "（タイトル無し）";
			}
	    	if (TextUtils.equals(item.getMode(), "add") || TextUtils.equals(item.getMode(), "revision_add") 
	    			|| TextUtils.equals(item.getMode(), "revision_update")) {
	    		//追加データまたは更新データは変更の取り消しを確認する
	    		new AlertDialog.Builder(getActivity()) 
			    .setMessage(title + "の変更を取り消しますか?") 
			    .setPositiveButton("はい", new DialogInterface.OnClickListener() { 
			        public void onClick(DialogInterface dialog, int whichButton) { 
			        	deleteEditItemData(item.getItemid());
			        } 
			    }) 
			    .setNegativeButton("いいえ", null) 
			    .show();
	    	} else {
				//メニュー項目追加
				menu.setHeaderTitle(title);
			    menu.add(Menu.NONE, 0, Menu.NONE, "削除");
			    menu.add(Menu.NONE, 1, Menu.NONE, "キャンセル");
	    	}
	    }
	}
		
	/**
	 * 変更・追加データを削除
	 * @param itemId
	 */
	public void deleteEditItemData(int itemId) {
		//プログレスダイアログを表示
    	mProgressDialog = new ProgressDialog(getActivity());
    	mProgressDialog.setMessage("削除中");
        mProgressDialog.show();
        SOCOCAClient client = new SOCOCAClient(getActivity());
        client.deleteEditItemData(itemId, new DeleteEditItemDataTask.OnDeleteEditItemDataCompletionListener() {
			@Override
			public void onDeleteEditItemDataCompletion(
					DeleteEditItemDataTask.DeleteEditItemDataResult result) {
				mProgressDialog.dismiss();
				if (result.isSuccessful()) {
					// 削除完了
					AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
					dialog.setTitle("削除");
					dialog.setMessage("削除完了しました。");
					dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startRefresh();
						}
					}).show();
				} else {
					// 削除失敗
					AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
					dialog.setTitle("削除");
					dialog.setMessage("削除に失敗しました。");
					dialog.setPositiveButton("OK", null).show();
				}
			}
        });
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// Id 0 deletes the row. Id 1 ("キャンセル") goes to super, so the menu just closes.
		boolean ret = true;
		switch(item.getItemId()){
		case 0:
	    	deleteSelectItem(info.position);
			break;
		default:
			ret = super.onContextItemSelected(item);
			break;
		}
		return ret;
	}
	
	/**
	 * 選択項目を削除する。
	 * @param position
	 */
	private void deleteSelectItem(int position) {
		//プログレスダイアログを表示
    	mProgressDialog = new ProgressDialog(getActivity());
    	mProgressDialog.setMessage("削除中");
        mProgressDialog.show();

    	ItemModel item = (ItemModel)mListAdapter.getItem(position);
    	item.setMode("delete");
        SOCOCAClient client = new SOCOCAClient(getActivity());
        client.sendItemData(item, item.getItemid(), new SendItemDataTask.OnSendItemDataCompletionListener() {
			@Override
			public void onSendItemCompletion(
					SendItemDataTask.SendItemDataResult result) {
				mProgressDialog.dismiss();
				if (result.isSuccessful()) {
					// 削除完了
					AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
					dialog.setTitle("削除");
					dialog.setMessage("削除完了しました。");
					dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startRefresh();
						}
					}).show();
				} else {
					// 削除失敗
					AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
					dialog.setTitle("削除");
					dialog.setMessage("削除に失敗しました。");
					dialog.setPositiveButton("OK", null).show();
				}
			}
        });
	}

    /**
     * Called from the kind dialog. A new filter always restarts paging from the top.
     */
    @Override
	public void onPositiveButtonClick() {
		//種別が選択されたので最初から検索する
		mLoadTopPosition = 0;
		startRefresh();
	}
	
	/**
	 * Returns the live list, not a copy, so changes show up here.
	 */
	public ArrayList<ItemModel> getSerializableItemList() {
		return mItems;
	}

	/**
	 * Called by the adapter for a modified row; on confirmation the pending data is sent via
	 * updateItemData.
	 */
	@Override
	public void onListItemSelected(final int position) {
		//修正が行われた項目が選択された
		new AlertDialog.Builder(getActivity()) 
	    .setMessage("データの送信を行いますか?") 
	    .setPositiveButton("はい", new DialogInterface.OnClickListener() { 
	        public void onClick(DialogInterface dialog, int whichButton) { 
	        	updateItemData(position);
	        } 
	    }) 
	    .setNegativeButton("いいえ", null) 
	    .show();
	}
	
	/**
	 * Sends the pending data by id only, passing no item object. A blocking spinner covers the
	 * send, and success reloads the list.
	 */
	public void updateItemData(int position) {
		//プログレスダイアログを表示
    	mProgressDialog = new ProgressDialog(getActivity());
    	mProgressDialog.setMessage("送信中");
    	mProgressDialog.setIndeterminate(false);
    	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	//キャンセル不可に設定
    	mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        
        final ItemModel item = (ItemModel)mListAdapter.getItem(position);
        SOCOCAClient client = new SOCOCAClient(getActivity());
        client.sendItemData(null, item.getItemid(), new SendItemDataTask.OnSendItemDataCompletionListener() {
			@Override
			public void onSendItemCompletion(SendItemDataTask.SendItemDataResult result) {
				mProgressDialog.dismiss();
				if (result.isSuccessful()) {
					// 本登録完了
					AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
					dialog.setMessage("登録完了しました。");
					dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startRefresh();
						}
					}).show();
				} else {
					// 登録失敗
		    		String errMsg;
	        		// A failed result that still reports NoError falls back to the generic
	        		// message.
	        		if (result.getErrorStatusKind() != AsyncTaskResult.ErrorStatusKind.NoError) {
						//エラー種別により表示内容の切り替え
		        		if (result.getErrorStatusKind() == AsyncTaskResult.ErrorStatusKind.NetworkNotAvailable) {
		        			errMsg = getResources().getString(R.string.error_msg_network_not_abailable);
		        		} else if (result.getErrorStatusKind() == AsyncTaskResult.ErrorStatusKind.ServerConnectionTimeout) {
		        			errMsg = getResources().getString(R.string.error_msg_server_connection_timeout);
		        		} else if (result.getErrorStatusKind() == AsyncTaskResult.ErrorStatusKind.ServerSocketTimeout) {
		        			errMsg = getResources().getString(R.string.error_msg_server_socket_timeout);
		        		} else {
		        			errMsg = getResources().getString(R.string.error_msg_etc);
		        		}
	        		} else {
	        			errMsg = getResources().getString(R.string.error_msg_etc);
	        		}
					AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
					dialog.setMessage(errMsg);
					dialog.setPositiveButton("OK", null).show();
				}
			}
		});
	}
}
