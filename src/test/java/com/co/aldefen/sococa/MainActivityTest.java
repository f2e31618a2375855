/*
 * Robolectric tests that start MainActivity and check what the main screen shows, what its side
 * menu lists and opens, and that logout returns to the login screen. The static helpers are shared
 * with the other screen tests. shown reads the current screen from the fragmentSpace container.
 * sideMenu and menu tap a row or an options item, then idle the main looper so that posted
 * fragment changes and activity starts have run before the caller asserts. queueWhileOffline
 * clears the active network only for the length of one send, then restores it.
 */
package com.co.aldefen.sococa;

import static com.co.aldefen.sococa.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.co.aldefen.Service.CurrentLocationService;
import com.co.aldefen.fragment.InfoAroundMapFragment;
import com.co.aldefen.fragment.List2MapFragment;
import com.co.aldefen.fragment.SendListFragment;
import com.co.aldefen.fragment.TimeLineFragment;
import com.co.aldefen.models.ItemModel;
import com.co.aldefen.models.SideMenuModel;
import com.co.aldefen.utils.StorageUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;


/** Job 5 (the main screen and its side menu) and job 14 (logout). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends LoggedInTest {

	/**
	 * The fragment in the fragmentSpace container is what these tests treat as the current screen;
	 * it is null before any screen has been placed there.
	 */
	static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragmentSpace);
	}

	/**
	 * The id must be the one used by the shown screen's own map, R.id.map for the list map and
	 * R.id.map3 for the area search. A wrong id finds no child, and getMap then throws a
	 * NullPointerException.
	 */
	static GoogleMap mapOf(Fragment fragment, int mapId) {
		return ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(mapId)).getMap();
	}

	/** Taps the side menu row with this title. */
	static void sideMenu(MainActivity main, String title) {
		ListView rows = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.sideMenuSpace)).getListView();
		// The title must be in the menu: indexOf gives -1 otherwise, and the tap goes to no real
		// row.
		int row = sideMenuTitles(main).indexOf(title);
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, rows.getItemIdAtPosition(row));
		// Without this idle, the fragment transaction or activity start that the click posted
		// would not have run when the caller checks shown().
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Chooses the options menu item with this title: its own click listener, then the activity and its fragments. */
	static void menu(MainActivity main, String title) {
		RoboMenu menu = new RoboMenu(main);
		// A fresh menu is filled through onCreatePanelMenu, so that both the activity and its
		// fragments add their items, just as a real options panel would.
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		RoboMenuItem item = menu.findMenuItem(title);
		// Both dispatch paths are used. click() runs a listener set on the item itself, and
		// onMenuItemSelected reaches the activity and then its fragments, so the item works
		// whichever of them handles it.
		item.click();
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers a new item as the add-item screen does while the device is offline, so it stays queued. */
	static void queueWhileOffline(String title) throws Exception {
		ConnectivityManager network = (ConnectivityManager) AppTestSupport.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		ItemModel item = new ItemModel();
		item.setMode("add");
		item.setTitle(title);
		item.setItemKind(3);
		item.setKeyword("その他");
		// A lambda cannot assign to a local variable, so the callback sets a one-element array
		// instead, and waitUntil polls it.
		boolean[] done = new boolean[1];
		new SOCOCAClient(AppTestSupport.context()).sendItemData(item, item.getItemid(), result -> done[0] = true);
		waitUntil(() -> done[0]);
		shadowOf(network).setActiveNetworkInfo(online);
	}

	/**
	 * Titles come back in adapter order, so comparing the list checks the order of the side menu
	 * as well as its contents.
	 */
	private static List<String> sideMenuTitles(MainActivity main) {
		ListView rows = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.sideMenuSpace)).getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < rows.getCount(); i++) {
			titles.add(((SideMenuModel) rows.getItemAtPosition(i)).getTitle());
		}
		return titles;
	}

	@Test
	public void startsOnThePreferredPageFetchesKindsAndIconsAndTheSideMenuOpensEachScreen() throws Exception {
		ApplicationData.getInstance(AppTestSupport.context()).setTopPageType("map");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the start page set to "map", the first screen is the list map, and its three
		// markers show that the item list has loaded.
		waitUntil(() -> mapOf(shown(main), R.id.map).getMarkers().size() == 3);
		assertTrue(shown(main) instanceof List2MapFragment);
		waitUntil(() -> new File(StorageUtils.getIconDir(main), "icon1.png").exists());
		assertEquals(1, server.requestCount("getitemkind"));
		// One start makes exactly one request for the kinds and one download of the icon zip.
		assertEquals(1, server.requestCount("iconzip"));

		// The location service runs (Robolectric's LocationManager refuses its GpsStatus listener, so it is not created here).
		Intent service = shadowOf(main.getApplication()).getNextStartedService();
		assertEquals(CurrentLocationService.class.getName(), service.getComponent().getClassName());

		assertEquals(Arrays.asList("一覧", "周辺検索", "新規投稿", "送信待ち", "設定", "ログアウト"), sideMenuTitles(main));
		sideMenu(main, "周辺検索");
		assertTrue(shown(main) instanceof InfoAroundMapFragment);
		sideMenu(main, "送信待ち");
		assertTrue(shown(main) instanceof SendListFragment);
		// Opening the send list also sets the activity title to the menu title.
		assertEquals("送信待ち", main.getTitle());
		sideMenu(main, "一覧");
		assertTrue(shown(main) instanceof TimeLineFragment);

		sideMenu(main, "新規投稿");
		Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ItemActivity.class.getName(), add.getComponent().getClassName());
		// The add screen gets no item extra, which is what tells it apart from opening an existing
		// item.
		assertFalse(add.hasExtra(ItemActivity.ARGUMENTS_NAME_ITEM));
		sideMenu(main, "設定");
		Intent preferences = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(PreferenceActivity.class.getName(), preferences.getComponent().getClassName());
		// Coming back from a deactivation closes the main screen too.
		shadowOf(main).receiveResult(preferences, Activity.RESULT_OK, new Intent().putExtra("deactivate_finish", 1));
		assertTrue(main.isFinishing());
	}

	@Test
	public void kindIconsAreFetchedAgainOnlyWhenTheServerHasNewerOnes() throws Exception {
		// The first start downloads the icons, and the wait below confirms it.
		Robolectric.buildActivity(MainActivity.class).setup();
		waitUntil(() -> server.requestCount("iconzip") == 1);
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> ((TimeLineFragment) shown(again)).getSerializableItemList().size() == 3);
		// AsyncTasks run one after another: once this one is done, an icon download asked for on start has been made.
		boolean[] done = new boolean[1];
		new SOCOCAClient(again).downloadKindData(result -> done[0] = true);
		waitUntil(() -> done[0]);
		// There are three kind requests: one for each of the two starts, and one for the explicit
		// downloadKindData call. The icon zip count stays at 1 because the server's icons are no
		// newer than those already saved.
		assertEquals(3, server.requestCount("getitemkind"));
		assertEquals(1, server.requestCount("iconzip"));
	}

	@Test
	public void logoutGoesBackToLoginWithTheAccountKept() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		sideMenu(main, "ログアウト");
		assertTrue(main.isFinishing());
		// Logout clears the logged-in flag, but the next line shows it still starts the login
		// screen.
		assertFalse(ApplicationData.getInstance(main).isLoggedIn());
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		// The login field is filled with the account "user" that was used before logout.
		assertEquals("user", ((EditText) next.findViewById(R.id.EditText01)).getText().toString());
		// The login screen waits for input and does not route onward by itself.
		assertNull(shadowOf(next).getNextStartedActivity());
	}
}
