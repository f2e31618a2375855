package com.co.aldefen.sococa;

import static com.co.aldefen.sococa.AppTestSupport.click;
import static com.co.aldefen.sococa.AppTestSupport.waitUntil;
import static com.co.aldefen.sococa.MainActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import com.co.aldefen.db.DbAccessManager;
import com.co.aldefen.fragment.SendListFragment;
import com.co.aldefen.models.ItemModel;
import com.co.aldefen.task.SendItemDataTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** Job 13: the send list (SendListFragment) from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class SendListFragmentTest extends LoggedInTest {

	private static int rows(MainActivity main) {
		ListView rows = ((SendListFragment) shown(main)).getListView();
		return rows.getAdapter() == null ? 0 : rows.getCount();
	}

	/** The threads of the timers that run now. */
	private static long timers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void queuedItemsAreListedRefreshedResentAndCleared() throws Exception {
		MainActivityTest.queueWhileOffline("未送信A");
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			long others = timers();
			MainActivityTest.sideMenu(main, "送信待ち");
			waitUntil(() -> rows(main) == 1);

			// The list follows the queue while it is shown.
			MainActivityTest.queueWhileOffline("未送信B");
			waitUntil(() -> rows(main) == 2);
			ListView rows = ((SendListFragment) shown(main)).getListView();
			assertEquals("未送信A", ((ItemModel) rows.getItemAtPosition(0)).getTitle());

			// Its resend button sends the item.
			int sentId = ((ItemModel) rows.getItemAtPosition(0)).getItemid();
			click(rows.getChildAt(0).findViewById(R.id.buttonReSend));
			waitUntil(() -> rows(main) == 1);
			assertEquals("未送信A", server.store().item(4).title);
			assertEquals("登録完了しました。", ShadowToast.getTextOfLatestToast());

			// A resend of an item that is no longer queued sends nothing and fails.
			int requests = server.requestCount("itemmgr2");
			SendItemDataTask.SendItemDataResult[] again = new SendItemDataTask.SendItemDataResult[1];
			new SOCOCAClient(main).sendItemData(null, sentId, r -> again[0] = r);
			waitUntil(() -> again[0] != null);
			assertFalse(again[0].isSuccessful());
			assertEquals(requests, server.requestCount("itemmgr2"));

			// One item leaving the queue while another comes in keeps the count: the list shows the new one.
			ItemModel queued = DbAccessManager.selectDbAllSendItem(main).get(0);
			DbAccessManager.deleteDbSendItem(main, queued.getItemid());
			queued.setTitle("未送信C");
			DbAccessManager.insertDBSendItem(main, queued, 0);
			waitUntil(() -> "未送信C".equals(((ItemModel) rows.getItemAtPosition(0)).getTitle()));

			// 送信待ちクリア empties the queue after the confirmation.
			MainActivityTest.menu(main, "送信待ちクリア");
			click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
			waitUntil(() -> rows(main) == 0);
			assertTrue(DbAccessManager.selectDbAllSendItem(main).isEmpty());

			// Leaving the send list ends its refresh.
			MainActivityTest.sideMenu(main, "一覧");
			waitUntil(() -> timers() == others);
	}
}
