package com.co.aldefen.sococa;

import static com.co.aldefen.sococa.AppTestSupport.click;
import static com.co.aldefen.sococa.AppTestSupport.waitUntil;
import static com.co.aldefen.sococa.MainActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.co.aldefen.fragment.TimeLineFragment;
import com.co.aldefen.models.ItemModel;
import com.co.aldefen.models.SerializableItem;
import com.co.aldefen.utils.StorageUtils;
import com.google.android.gms.maps.GoogleMap;

import java.io.File;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * Job 6: the item list (TimeLineFragment); then the rules the lists rest on: pending items, the
 * cache when offline or when the server fails, the server's refusals, and a new login when the
 * session has expired.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeLineFragmentTest extends LoggedInTest {

	private static ListView rows(MainActivity main) {
		return ((TimeLineFragment) shown(main)).getListView();
	}

	private static String title(ListView rows, int position) {
		return ((ItemModel) rows.getItemAtPosition(position)).getTitle();
	}

	/** Waits until the list shows this many items, the footer aside. */
	private static void waitForRows(MainActivity main, int count) throws Exception {
		waitUntil(() -> rows(main).getAdapter() != null
				&& rows(main).getCount() - rows(main).getFooterViewsCount() == count);
	}

	/** Waits for the dialog with this message and taps its positive button. */
	private static void confirm(String message) throws Exception {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
	}

	private static View row(ListView rows, int position) {
		return rows.getAdapter().getView(position, null, rows);
	}

	@Test
	public void listsItemsWithKindIconsSearchesFiltersPagesAndOpensARow() throws Exception {
		ApplicationData.getInstance(AppTestSupport.context()).setDownloadDataCount("2");
		MainActivityTest.queueWhileOffline("未送信A");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> new File(StorageUtils.getIconDir(main), "icon2.png").exists());
		waitForRows(main, 3);
		ListView rows = rows(main);
		assertEquals("一覧", main.getTitle());

		// もっと読む pages on past the pending row on top; each server item is listed once, and
		// with all of them shown the footer goes.
		View footer = row(rows, 3);
		assertEquals("もっと読む", ((TextView) footer.findViewById(R.id.TextView01)).getText());
		rows.performItemClick(footer, 3, 0);
		waitForRows(main, 4);
		assertEquals("2", server.lastParams("getitems").get("top"));
		assertEquals("未送信A", title(rows(main), 0));
		assertEquals(Set.of(1, 2, 3), Set.of(((ItemModel) rows(main).getItemAtPosition(1)).getItemid(),
				((ItemModel) rows(main).getItemAtPosition(2)).getItemid(), ((ItemModel) rows(main).getItemAtPosition(3)).getItemid()));
		assertEquals(0, rows(main).getFooterViewsCount());

		// Keyword search, and the row shows its kind's icon from the icon folder.
		((EditText) main.findViewById(R.id.EditText02)).setText("施設");
		click(main.findViewById(R.id.searchButton));
		waitForRows(main, 2);
		assertEquals("施設", server.lastParams("getitems").get("key"));
		ImageView icon = (ImageView) row(rows(main), 1).findViewById(R.id.imageViewKindColor);
		assertEquals(32, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

		// Kind filter 道路 and own items only.
		((EditText) main.findViewById(R.id.EditText02)).setText("");
		click(main.findViewById(R.id.kindButton));
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		ListView kinds = (ListView) options.findViewById(R.id.kindList);
		assertEquals("道路", ((TextView) row(kinds, 1).findViewById(R.id.title)).getText());
		kinds.performItemClick(row(kinds, 1), 1, 1);
		((CheckBox) options.findViewById(R.id.userIdCheckBox)).setChecked(true);
		click(options.getButton(DialogInterface.BUTTON_POSITIVE));
		// The keyword search also left two rows, so wait for the filtered item itself.
		waitUntil(() -> "1".equals(server.lastParams("getitems").get("kind"))
				&& rows(main).getCount() - rows(main).getFooterViewsCount() == 2
				&& ((ItemModel) rows(main).getItemAtPosition(1)).getItemid() == 1);
		assertEquals("1", server.lastParams("getitems").get("createuserid"));
		assertEquals("2", server.lastParams("getitems").get("div"));

		// Opening a row starts the item screen; its OK reloads the list.
		rows(main).performItemClick(row(rows(main), 1), 1, 1);
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ItemActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1", ((SerializableItem) open.getSerializableExtra(ItemActivity.ARGUMENTS_NAME_ITEM)).sid);
		int loads = server.requestCount("getitems");
		shadowOf(main).receiveResult(open, Activity.RESULT_OK, null);
		waitUntil(() -> server.requestCount("getitems") == loads + 1);
	}

	@Test
	public void pendingItemsComeFirstAndAreResentOrDiscardedAndServerItemsDeletedOnLongTap() throws Exception {
		MainActivityTest.queueWhileOffline("未送信A");
		MainActivityTest.queueWhileOffline("未送信B");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForRows(main, 5);
		ListView rows = rows(main);
		assertEquals("未送信B", title(rows, 0));
		assertEquals("未送信A", title(rows, 1));
		View pending = rows.getChildAt(0);
		assertEquals("投稿中", ((TextView) pending.findViewById(R.id.TextView04)).getText());

		// Resend: confirm, sent, reloaded.
		click(pending.findViewById(R.id.buttonReSend));
		confirm("データの送信を行いますか?");
		confirm("登録完了しました。");
		waitUntil(() -> title(rows(main), 1).equals("未送信B"));
		assertEquals("未送信A", title(rows(main), 0));
		assertEquals("未送信B", server.store().item(4).title);

		// Long tap on a pending item: discard it.
		rows(main).getChildAt(0).performLongClick();
		confirm("【未送信A】の変更を取り消しますか?");
		confirm("削除完了しました。");
		waitForRows(main, 4);
		assertEquals("未送信B", title(rows(main), 0));

		// Long tap on a server item: 削除.
		ShadowAlertDialog.reset();
		rows(main).getChildAt(0).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("削除", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		confirm("削除完了しました。");
		waitForRows(main, 3);
		assertNull(server.store().item(4));
	}

	@Test
	public void offlineTheCachedListIsShownAndServerErrorsShowTheirMessage() throws Exception {
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForRows(first, 3);

		// Offline start: the list comes from the cache, pending items on top, and nothing is asked.
		MainActivityTest.queueWhileOffline("未送信A");
		ConnectivityManager network = (ConnectivityManager) first.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForRows(offline, 4);
		assertEquals("未送信A", title(rows(offline), 0));
		assertEquals("落書き", title(rows(offline), 1));
		assertEquals(1, server.requestCount("getitems"));
		shadowOf(network).setActiveNetworkInfo(online);

		// The server refuses to delete another user's item.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForRows(main, 4);
		ShadowAlertDialog.reset();
		rows(main).getChildAt(2).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		confirm("削除に失敗しました。");
		assertEquals("公園の照明", server.store().item(2).title);

		// The server is down: its message, and the cached list.
		server.stop();
		click(main.findViewById(R.id.searchButton));
		String down = main.getString(R.string.error_msg_server_connection_timeout_at_list);
		waitUntil(() -> down.equals(ShadowToast.getTextOfLatestToast()));
		waitForRows(main, 4);
	}

	@Test
	public void anExpiredSessionLogsInAgainAndRetriesOnTheListAndBothMaps() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForRows(main, 3);
		server.expireSessions();
		click(main.findViewById(R.id.searchButton));
		waitUntil(() -> server.requestCount("auth/login") == 2 && server.requestCount("getitems") == 3);
		waitForRows(main, 3);

		MainActivityTest.menu(main, "一覧を地図に表示");
		GoogleMap map = MainActivityTest.mapOf(shown(main), R.id.map);
		server.expireSessions();
		MainActivityTest.menu(main, "更新");
		waitUntil(() -> server.requestCount("auth/login") == 3 && map.getMarkers().size() == 3);

		server.expireSessions();
		MainActivityTest.sideMenu(main, "周辺検索");
		GoogleMap around = MainActivityTest.mapOf(shown(main), R.id.map3);
		waitUntil(() -> server.requestCount("auth/login") == 4 && around.getMarkers().size() == 1);
	}
}
