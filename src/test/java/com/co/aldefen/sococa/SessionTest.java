/*
 * Robolectric test of how SOCOCAClient behaves after the server has ended the session. loadList
 * and send turn the client's callback calls into blocking calls: each stores the result in a
 * one-element array and polls until it is set. A list load only reports that the session has
 * expired. A send logs in again, counts as failed, and keeps the item in the local send queue, so
 * that a later send by id alone goes through.
 */
package com.co.aldefen.sococa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.co.aldefen.db.DbAccessManager;
import com.co.aldefen.models.ItemModel;
import com.co.aldefen.task.LoadItemListTask;
import com.co.aldefen.task.SendItemDataTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The session cookie that login captures, and a fresh login when the server has ended the session. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends LoggedInTest {

	private LoadItemListTask.LoadItemListResult loadList() throws Exception {
		final LoadItemListTask.LoadItemListResult[] result = new LoadItemListTask.LoadItemListResult[1];
		new SOCOCAClient(AppTestSupport.context()).loadItemList("", 30, 0, "", 0, r -> result[0] = r);
		AppTestSupport.waitUntil(() -> result[0] != null);
		return result[0];
	}

	private static SendItemDataTask.SendItemDataResult send(ItemModel item, int itemId) throws Exception {
		final SendItemDataTask.SendItemDataResult[] sent = new SendItemDataTask.SendItemDataResult[1];
		new SOCOCAClient(AppTestSupport.context()).sendItemData(item, itemId, r -> sent[0] = r);
		AppTestSupport.waitUntil(() -> sent[0] != null);
		return sent[0];
	}

	@Test
	public void anExpiredSessionIsReportedAndASendLogsInAgainAndStaysQueued() throws Exception {
		LoadItemListTask.LoadItemListResult list = loadList();
		// Three items are listed while the session is still valid.
		assertEquals(3, list.getLoadedItemList().size());
		ItemModel own = null;
		for (ItemModel item : list.getLoadedItemList()) {
			// Item 1 is the one deleted below. If it were missing, own would stay null and setMode
			// would throw.
			if (item.getItemid() == 1) {
				own = item;
			}
		}

		server.expireSessions();
		// After expiry, a list load reports isAuthExpired.
		assertTrue(loadList().isAuthExpired());

		// A send is answered "session": the client logs in again, the send counts as failed and the
		// item stays queued; resending it with the new session goes through.
		own.setMode("delete");
		assertFalse(send(own, own.getItemid()).isSuccessful());
		// The login count reaches 2 with the fresh login that the failed send triggered.
		assertEquals(2, server.requestCount("auth/login"));
		// The failed delete stays as the single entry in the local send queue.
		assertEquals(1, DbAccessManager.selectDbAllSendItem(AppTestSupport.context()).size());
		// A null item with an id makes the client send the queued copy stored under that id.
		assertTrue(send(null, own.getItemid()).isSuccessful());
		// There are two delete requests, the refused one and the resend.
		assertEquals(2, server.requestCount("itemmgr2/delete"));
		assertNull(server.store().item(1));
		assertEquals(0, DbAccessManager.selectDbAllSendItem(AppTestSupport.context()).size());
		// Three items minus the deleted one leaves two.
		assertEquals(2, loadList().getLoadedItemList().size());
	}
}
