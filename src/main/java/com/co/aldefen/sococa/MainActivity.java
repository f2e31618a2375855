/*
 * Hosts the main screen: a side-menu drawer in one container and, in another, one of the timeline,
 * list-to-map, nearby-map or send-list fragments, swapped through showFragment. On a fresh start
 * it adds the side menu and picks the first page from the stored top-page setting. On every create
 * it starts the location service and refreshes the kind data, downloading and unzipping icons only
 * when the stored icon time has grown. Fragment callbacks and menu choices end in showFragment or
 * startItemActivity. An OK result from the item screen refreshes the visible page.
 */
package com.co.aldefen.sococa;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;

import com.co.aldefen.Service.CurrentLocationService;
import com.co.aldefen.fragment.InfoAroundMapFragment;
import com.co.aldefen.fragment.List2MapFragment;
import com.co.aldefen.fragment.SendListFragment;
import com.co.aldefen.fragment.SideMenuFragment;
import com.co.aldefen.fragment.TimeLineFragment;
import com.co.aldefen.models.SerializableItem;
import com.co.aldefen.models.SideMenuModel;
import com.co.aldefen.task.AsyncTaskResult;
import com.co.aldefen.task.OnApiCompletionListener;
import com.co.aldefen.utils.StorageUtils;
import com.co.aldefen.utils.Utils;
import com.google.android.maps.MapView;

/**
 * メイン画面Activityクラス（一覧・地図・周辺検索とサイドメニュー）
 *
 */
public class MainActivity extends ActionBarActivity implements SideMenuFragment.OnSideMenuSelectedListener,
		TimeLineFragment.OnTimeLineActionListener, List2MapFragment.OnList2MapActionListener,
		InfoAroundMapFragment.OnItemSelectedListener {

	/**
	 * タブレット用の地図（Maps v1）を一覧画面に渡す
	 */
	public static class Exchanger {
		/**
		 * Static, so every instance shares this one MapView and it outlives the activity that
		 * stored it.
		 */
		public static MapView mMapView;
	}

	/** 項目画面の要求コード */
	private static final int REQUEST_CODE_ITEM = 1;
	/** 設定画面の要求コード */
	private static final int REQUEST_CODE_PREFERENCES = 2;

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Activityが開始された時に呼ばれる
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// サイドメニュー（ドロワー）をアクションバーのボタンで開閉する
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.side_menu_open, R.string.side_menu_close);
		// The same toggle is the drawer listener and, in onOptionsItemSelected, the home-button
		// handler, so the icon follows both drags and presses.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Recreated fragments come back from the saved state, so they are added only on a fresh start.
		if (savedInstanceState == null) {
			// Only the side menu is added here; the main page comes from the branch below, through
			// showFragment.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.sideMenuSpace, new SideMenuFragment(), SideMenuFragment.TAG)
					.commit();
			// 起動時画面の設定に従って最初の画面を表示する
			String topPageType = ApplicationData.getInstance(getApplicationContext()).getTopPageType();
			// Any other value, including null, falls back to the timeline, because
			// "map".equals(null) is false.
			if ("map".equals(topPageType)) {
				// No timeline fragment has been added yet at this point, so onList2Map finds none
				// and the map page starts without an item list.
				onList2Map();
			} else if ("around".equals(topPageType)) {
				showFragment(new InfoAroundMapFragment(), InfoAroundMapFragment.TAG);
			} else {
				showFragment(new TimeLineFragment(), TimeLineFragment.TAG);
			}
		}

		// 地図の中心に使う現在地を取得する
		startService(new Intent(this, CurrentLocationService.class));
		// 種別データとアイコンを取得する
		loadKindData();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Called after onCreate's restore, so the home icon matches whether the drawer came back
		// open.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets the toggle reload its resources for the new configuration.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * メニューが選択された時に呼ばれる（ホームボタンはサイドメニューの開閉、その他は各Fragmentへ）
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes home presses; anything it does not handle goes to the superclass,
		// which passes it on to the fragments.
		return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	/**
	 * 種別データを取得し、アイコンの更新日時が新しくなっていればアイコンを取得してアイコン格納ディレクトリに展開する
	 */
	private void loadKindData() {
		final ApplicationData applicationData = ApplicationData.getInstance(getApplicationContext());
		// Captured before the download so that the callback can tell whether the download stored a
		// newer icon time. For example, stored 100 and then 200 after the download means the icons
		// are fetched; 100 after the download means they are not.
		final long iconsUpdateTime = applicationData.getKindInfoIconsFileUpdateTime();
		final SOCOCAClient client = new SOCOCAClient(getApplicationContext());
		client.downloadKindData(new OnApiCompletionListener() {
			@Override
			public void onApiCompletion(AsyncTaskResult result) {
				// LoadKindDataTask stores a newer resourcedate; only then are the icons fetched.
				if (!result.isSuccessful() || applicationData.getKindInfoIconsFileUpdateTime() <= iconsUpdateTime) {
					return;
				}
				// The icons are extracted from the fixed zip path into the icon directory. On
				// failure the old time is written back, so the next start sees the server's time
				// as newer again and retries.
				client.downloadKindIcons(applicationData.getKindInfoIconsFileName(), new OnApiCompletionListener() {
					@Override
					public void onApiCompletion(AsyncTaskResult result) {
						if (result.isSuccessful()) {
							StorageUtils.unZip(StorageUtils.DOWNLOAD_ICON_ZIP_FILEPATH,
									StorageUtils.getIconDir(getApplicationContext()).getPath());
						} else {
							// 次回の起動時に取得し直す
							applicationData.setKindInfoIconsFileUpdateTime(iconsUpdateTime);
						}
					}
				});
			}
		});
	}

	/**
	 * メイン領域のFragmentを切り替える（接続状態を引数で渡す）
	 */
	private void showFragment(Fragment fragment, String tag) {
		// Reuses arguments the caller already set, such as onList2Map's item list, and only adds
		// the connection flag.
		Bundle args = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
		// The connection state is sampled once, when the page is created, not kept live.
		args.putBoolean("argsIsConnected", Utils.isNetworkConnected(getApplicationContext()));
		fragment.setArguments(args);
		// The tag lets onList2Map find the timeline later through findFragmentByTag.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragmentSpace, fragment, tag)
				.commit();
		// Menu-driven swaps close the drawer here; the call does nothing when the drawer is
		// already closed.
		mDrawerLayout.closeDrawers();
	}

	/**
	 * 項目画面を開く（itemがnullなら新規投稿）
	 */
	private void startItemActivity(SerializableItem item) {
		Intent intent = new Intent(this, ItemActivity.class);
		// A null item means a new post. Only that case passes the quick-photo setting.
		if (item != null) {
			intent.putExtra(ItemActivity.ARGUMENTS_NAME_ITEM, item);
		} else {
			intent.putExtra(ItemActivity.ARGUMENTS_NAME_IS_QUICK_TAKE_PHOTO,
					ApplicationData.getInstance(getApplicationContext()).isQuickTakePhoto());
		}
		// The request code routes the result to the refresh branch of onActivityResult.
		startActivityForResult(intent, REQUEST_CODE_ITEM);
	}

	/**
	 * サイドメニューが選択された時に呼ばれる
	 */
	@Override
	public void onSelected(SideMenuModel menu) {
		// An id that matches no case does nothing, because the switch has no default.
		switch (menu.getId()) {
		case SideMenuFragment.SIDE_MENU_ID_SEARCH:
			showFragment(new TimeLineFragment(), TimeLineFragment.TAG);
			break;
		case SideMenuFragment.SIDE_MENU_ID_AREA_SEARCH:
			showFragment(new InfoAroundMapFragment(), InfoAroundMapFragment.TAG);
			break;
		case SideMenuFragment.SIDE_MENU_ID_SEND_LIST:
			showFragment(new SendListFragment(), SendListFragment.TAG);
			break;
		case SideMenuFragment.SIDE_MENU_ID_ADD_ITEM:
			// This case and the next start an activity instead of calling showFragment, so they
			// close the drawer themselves.
			mDrawerLayout.closeDrawers();
			startItemActivity(null);
			break;
		case SideMenuFragment.SIDE_MENU_ID_PREFERENCES:
			mDrawerLayout.closeDrawers();
			startActivityForResult(new Intent(this, PreferenceActivity.class), REQUEST_CODE_PREFERENCES);
			break;
		case SideMenuFragment.SIDE_MENU_ID_LOGOUT:
			// アカウントは次回のログイン画面のために残す
			ApplicationData.getInstance(getApplicationContext()).setLoggedIn(false);
			// finish removes the main screen, so Back from the login screen does not return to it.
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			break;
		}
	}

	@Override
	public void onList2Map() {
		List2MapFragment list2MapFragment = new List2MapFragment();
		TimeLineFragment timeLineFragment = (TimeLineFragment) getSupportFragmentManager().findFragmentByTag(TimeLineFragment.TAG);
		// On tablets, or when no timeline is shown, the map page gets no item list.
		if (timeLineFragment != null && !Utils.isTablet(getApplicationContext())) {
			// 一覧に表示中の項目を地図に表示する
			Bundle args = new Bundle();
			// Hands the map the items currently loaded in the timeline.
			args.putSerializable(List2MapFragment.ARGUMENT_NAME_ITEM_LIST, timeLineFragment.getSerializableItemList());
			list2MapFragment.setArguments(args);
		}
		showFragment(list2MapFragment, List2MapFragment.TAG);
	}

	@Override
	public void onMap2List() {
		// A new instance each time, so the list loads afresh instead of keeping the earlier
		// timeline's state.
		showFragment(new TimeLineFragment(), TimeLineFragment.TAG);
	}

	@Override
	public void onAddItem() {
		startItemActivity(null);
	}

	@Override
	public void onItemSelected(TimeLineFragment timeLineFragment, SerializableItem selectedItem) {
		startItemActivity(selectedItem);
	}

	@Override
	public void onItemSelected(List2MapFragment fragment, SerializableItem selectedItem) {
		startItemActivity(selectedItem);
	}

	@Override
	public void onItemSelected(InfoAroundMapFragment fragment, SerializableItem selectedItem) {
		startItemActivity(selectedItem);
	}

	/**
	 * 項目画面・設定画面からの戻りを処理する
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both request codes need RESULT_OK; a cancelled result changes nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		// Refreshes the visible page, and the send list has no refresh branch. For the preferences
		// screen, only data whose deactivate_finish extra equals 1 finishes this screen; an absent
		// extra reads as 0.
		if (requestCode == REQUEST_CODE_ITEM) {
			// 表示中の画面を再読込する
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentSpace);
			if (fragment instanceof TimeLineFragment) {
				((TimeLineFragment) fragment).startRefresh();
			} else if (fragment instanceof List2MapFragment) {
				((List2MapFragment) fragment).startRefresh();
			} else if (fragment instanceof InfoAroundMapFragment) {
				((InfoAroundMapFragment) fragment).startRefresh();
			}
		} else if (requestCode == REQUEST_CODE_PREFERENCES && data != null
				&& data.getIntExtra("deactivate_finish", 0) == 1) {
			// 利用解除したのでメイン画面も閉じる
			finish();
		}
	}
}
