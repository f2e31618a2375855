package com.co.aldefen.sococa;

import static com.co.aldefen.sococa.AppTestSupport.click;
import static com.co.aldefen.sococa.AppTestSupport.waitUntil;
import static com.co.aldefen.sococa.MainActivityTest.mapOf;
import static com.co.aldefen.sococa.MainActivityTest.menu;
import static com.co.aldefen.sococa.MainActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.EditText;

import com.co.aldefen.fragment.InfoAroundMapFragment;
import com.co.aldefen.fragment.List2MapFragment;
import com.co.aldefen.fragment.TimeLineFragment;
import com.co.aldefen.models.SerializableItem;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** Job 7 (the list on a map, List2MapFragment) and job 8 (the area search, InfoAroundMapFragment). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapFragmentsTest.ShadowPlaceSearch.class)
public class MapFragmentsTest extends LoggedInTest {

	/**
	 * The address search's geocoder. Robolectric's ShadowGeocoder keeps its results on the one
	 * Geocoder instance and answers only the listener form, while the screens make their own
	 * Geocoder and ask synchronously; this answers that form from the places a test sets.
	 */
	@Implements(Geocoder.class)
	public static class ShadowPlaceSearch {
		static List<Address> places = new ArrayList<>();

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			return places;
		}
	}

	private static Address place(String name, double latitude, double longitude) {
		Address address = new Address(Locale.JAPAN);
		address.setAdminArea("東京都");
		address.setFeatureName(name);
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		return address;
	}

	/** Runs what a tap posted with its 100 ms delay. */
	private static void afterDelay() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void assertAt(LatLng position, double latitude, double longitude) {
		assertEquals(latitude, position.latitude, 1e-6);
		assertEquals(longitude, position.longitude, 1e-6);
	}

	private static List<String> titles(GoogleMap map) {
		List<String> titles = new ArrayList<>();
		for (Marker marker : map.getMarkers()) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	private static SerializableItem openedItem(MainActivity main) {
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ItemActivity.class.getName(), open.getComponent().getClassName());
		return (SerializableItem) open.getSerializableExtra(ItemActivity.ARGUMENTS_NAME_ITEM);
	}

	@Test
	public void listedItemsAreMarkersAddressSearchMovesTheMapAndAMarkerOpensItsItem() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> ((TimeLineFragment) shown(main)).getSerializableItemList().size() == 3);
		menu(main, "一覧を地図に表示");
		assertTrue(shown(main) instanceof List2MapFragment);
		GoogleMap map = mapOf(shown(main), R.id.map);
		assertEquals(Arrays.asList("落書き", "公園の照明", "歩道の段差"), titles(map));

		// 更新 loads the list again from the server.
		synchronized (server.store()) {
			server.store().item(3).title = "更新後";
		}
		menu(main, "更新");
		waitUntil(() -> titles(map).contains("更新後"));

		// Address search: nothing found, one place, several places to choose from.
		EditText address = (EditText) main.findViewById(R.id.editTextAddress);
		address.setText("どこにもない");
		click(main.findViewById(R.id.imageButtonSearchGeoPoint));
		afterDelay();
		assertEquals("該当する場所が見つかりませんでした", ShadowToast.getTextOfLatestToast());
		ShadowPlaceSearch.places = Arrays.asList(place("東京駅", 35.681236, 139.767125));
		click(main.findViewById(R.id.imageButtonSearchGeoPoint));
		afterDelay();
		assertAt(map.getCameraPosition().target, 35.681236, 139.767125);
		ShadowPlaceSearch.places = Arrays.asList(place("上野駅", 35.713768, 139.777254), place("品川駅", 35.628471, 139.73876));
		click(main.findViewById(R.id.imageButtonSearchGeoPoint));
		afterDelay();
		ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, chooser.getItems().length);
		assertEquals("東京都品川駅", chooser.getItems()[1].toString().trim());
		chooser.clickOnItem(1);
		assertAt(map.getCameraPosition().target, 35.628471, 139.73876);

		// A marker tap lists the items under it; choosing one opens it.
		map.clickMarker(map.getMarkers().get(0));
		afterDelay();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("3", openedItem(main).sid);

		menu(main, "一覧画面を表示");
		assertTrue(shown(main) instanceof TimeLineFragment);
	}

	@Test
	public void areaSearchFindsItemsWithinTheChosenRadiusOfTheMapCentre() throws Exception {
		ApplicationData data = ApplicationData.getInstance(AppTestSupport.context());
		data.setTopPageType("around");
		// Where the location service last put the device: item 1, Tokyo station.
		data.setCurrentLocationLatitude(35.681236f);
		data.setCurrentLocationLongitude(139.767125f);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(shown(main) instanceof InfoAroundMapFragment);
		GoogleMap map = mapOf(shown(main), R.id.map3);
		waitUntil(() -> map.getMarkers().size() == 1);
		CircleOptions circle = map.getCircles().get(0);
		assertAt(circle.getCenter(), 35.681236f, 139.767125f);
		assertEquals(100, circle.getRadius(), 0);
		assertEquals("100", server.lastParams("getitems").get("flt"));

		// 範囲設定 300 m: kept, and the search runs again.
		menu(main, "範囲設定");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitUntil(() -> map.getMarkers().size() == 2);
		assertEquals(300, map.getCircles().get(0).getRadius(), 0);
		MainActivityTest.sideMenu(main, "周辺検索");
		GoogleMap reopened = mapOf(shown(main), R.id.map3);
		waitUntil(() -> reopened.getMarkers().size() == 2);
		assertEquals("300", server.lastParams("getitems").get("flt"));

		// The session has expired and the new login fails (the password was changed): the pins
		// found stay, and the progress goes.
		server.expireSessions();
		server.store().login("user", "user123").password = "changed";
		menu(main, "更新");
		waitUntil(() -> server.requestCount("auth/login") == 2 && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(2, reopened.getMarkers().size());

		// The list of all found, and opening one.
		click(main.findViewById(R.id.itemListButton));
		afterDelay();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("1", openedItem(main).sid);
	}
}
