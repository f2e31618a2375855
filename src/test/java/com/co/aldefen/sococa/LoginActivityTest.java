/*
 * Drives the login screen under Robolectric against a local server started before each test and
 * stopped after it. A good login must store the account, id and admin flag, call the version check
 * once, open the main screen and prefill the account next time. The failure cases are a wrong
 * password, a blank field, a screen closed while its login runs, and a server that is down. Two
 * helpers type the credentials and click the login button, then wait for the first non-progress
 * alert and return its message.
 */
package com.co.aldefen.sococa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Job 4: login, from behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		AppTestSupport.behindLicence();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static LoginActivity typeAndLogin(String account, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.EditText01)).setText(account);
		((EditText) login.findViewById(R.id.EditText02)).setText(password);
		AppTestSupport.click(login.findViewById(R.id.Button01));
		return login;
	}

	private static String dialogAfterLogin(LoginActivity login) throws Exception {
		// The null check covers the time before any dialog exists. The instanceof check skips the
		// progress dialog that is shown while the request runs.
		AppTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void aGoodAccountIsSavedAndOpensTheMainScreen() throws Exception {
		LoginActivity login = typeAndLogin("admin", "admin123");
		// Login runs in the background, so the test waits for the screen to finish before reading
		// the next started activity.
		AppTestSupport.waitUntil(login::isFinishing);

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		ApplicationData data = ApplicationData.getInstance(login);
		assertTrue(data.isLoggedIn());
		assertEquals("admin", data.getUserInfoAccount());
		// These values come from the server's reply for "admin": id "2" and admin flag "1".
		assertEquals("2", data.getUserInfoId());
		assertEquals("1", data.getUserInfoIsAdmin());
		// A successful login makes exactly one version check request.
		assertEquals(1, server.requestCount("auth/versioncheck"));
		assertEquals("admin", server.lastParams("auth").get("useraccount"));

		// The login screen offers the kept account next time.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("admin", ((EditText) again.findViewById(R.id.EditText01)).getText().toString());
	}

	@Test
	public void aWrongPasswordAnEmptyFieldAndAServerThatIsDown() throws Exception {
		LoginActivity login = typeAndLogin("user", "wrong");
		assertEquals("ログインできません。ユーザ名またはパスワードが一致しませんでした。", dialogAfterLogin(login));
		assertFalse(login.isFinishing());
		assertFalse(ApplicationData.getInstance(login).isLoggedIn());

		// An empty field sends nothing and says nothing.
		ShadowAlertDialog.reset();
		// A whitespace-only password counts as empty, so auth/login stays at 1 from the
		// wrong-password attempt.
		typeAndLogin("user", "  ");
		assertEquals(1, server.requestCount("auth/login"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A screen closed (or turned) while its login runs shows nothing more on it.
		ShadowDialog.reset();
		ActivityController<LoginActivity> closed = Robolectric.buildActivity(LoginActivity.class).setup();
		((EditText) closed.get().findViewById(R.id.EditText01)).setText("user");
		((EditText) closed.get().findViewById(R.id.EditText02)).setText("wrong");
		closed.get().findViewById(R.id.Button01).performClick();
		// The screen is destroyed while its login request is still in flight.
		closed.pause().stop().destroy();
		// The app's background tasks run one after another: when this login is done, so is the closed screen's.
		boolean[] done = {false};
		new SOCOCAClient(AppTestSupport.context()).doLogin("user", "wrong", result -> done[0] = true);
		AppTestSupport.waitUntil(() -> done[0]);
		// ShadowDialog.reset() cleared earlier dialogs, so anything listed here came from the
		// closed screen, and only its progress dialog may appear.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertTrue(shown instanceof ProgressDialog);
		}

		// Stopping the server makes the next login fail to connect.
		server.stop();
		login = typeAndLogin("user", "user123");
		assertEquals("サーバに接続できないため、ログインできませんでした。", dialogAfterLogin(login));
		assertFalse(ApplicationData.getInstance(login).isLoggedIn());
		// A fresh server is started so that tearDown has a running server to stop.
		server = AppTestSupport.startServer();
	}
}
