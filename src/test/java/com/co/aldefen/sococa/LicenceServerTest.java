/*
 * Drives the activation and deactivation screens under Robolectric against a local licence server
 * that is started before each test and stopped after it. Each test checks how many requests
 * reached the server, what was sent, which message or toast appeared, and that the stored
 * activation state did not change. Two helpers do the shared steps: one confirms the latest dialog
 * and waits for a toast, and the other clicks a preference row by its key. The activation test
 * ends by checking that the splash screen routes back to activation.
 */
package com.co.aldefen.sococa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import com.co.aldefen.utils.ActivationUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Jobs 2 (activation) and 3 (deactivation) against the licence server, which always refuses. */
@RunWith(RobolectricTestRunner.class)
public class LicenceServerTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		// A new server is started for every test and stopped in tearDown, so no test shares a
		// running server with another.
		server = AppTestSupport.startServer();
		AppTestSupport.deviceWithWifi();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Clicks the positive button of the most recent alert dialog, then blocks until any toast text
	 * exists. A second call only waits for a new toast if ShadowToast was reset first, as the
	 * preferences test does before its second click.
	 */
	private static void confirmAndWaitForToast() throws Exception {
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		AppTestSupport.click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
		AppTestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	/**
	 * Walks every adapter row and clicks each Preference whose key matches, at its list position.
	 * If no row matches, nothing is clicked.
	 */
	private static void clickRow(PreferenceActivity preferences, String key) {
		ListView list = preferences.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
				list.performItemClick(null, i, i);
			}
		}
	}

	/** What a device that once entered its serial keeps, activated as the tests begin. */
	private static ApplicationData activatedWithSerial() {
		ApplicationData data = AppTestSupport.behindLicence();
		// The serial is stored as a SHA-256 hash turned into an encrypted Base64 string, the same
		// form the activation test expects in the serialnumber parameter.
		data.setSerialNumberHashValue(ActivationUtils.string2EncryptedBase64String(
				ActivationUtils.generateAlgorithmSHA256HashValue("SERIAL-0001")));
		return data;
	}

	@Test
	public void aRefusedActivationLeavesTheAppUnactivated() throws Exception {
		// Set before building the activity, because setup() runs the activity's creation against
		// whatever is stored at that moment.
		ApplicationData.getInstance(AppTestSupport.context()).setLicenseAgreement(true);
		ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.editText)).setText("SERIAL-0001");
		AppTestSupport.click(activity.findViewById(R.id.okButton01));

		// Waits until the latest alert dialog is no longer the progress dialog shown while the
		// request runs, so the message read next is the result.
		AppTestSupport.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("端末情報を取得できませんでした。",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, server.requestCount("activation/add"));
		// The server gets the serial only in hashed and encrypted form, never as the typed text.
		assertEquals(ActivationUtils.string2EncryptedBase64String(ActivationUtils.generateAlgorithmSHA256HashValue("SERIAL-0001")),
				server.lastParams("activation").get("serialnumber"));
		assertFalse(ApplicationData.getInstance(activity).isActivated());

		// The splash screen sends the user to activation again.
		ApplicationData.getInstance(activity).setShowTitle(false);
		// getNextStartedActivity returns the intent the splash screen fired during setup().
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(ActivationActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRefusedDeactivationFromTheLoginMenuChangesNothing() throws Exception {
		ApplicationData data = activatedWithSerial();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Menu item id 0 is the one this test uses to start deactivation from the login screen.
		login.onOptionsItemSelected(new RoboMenuItem(0));
		confirmAndWaitForToast();

		assertEquals("ディアクティベーションに失敗しました", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.requestCount("activation/delete"));
		assertTrue(data.isActivated());
		// The server domain stays at the local address set up for the test, so a refused
		// deactivation leaves the connection settings in place.
		assertEquals("127.0.0.1:" + AppTestSupport.PORT, data.getServerDomain());
		assertFalse(login.isFinishing());
	}

	@Test
	public void aRefusedDeactivationFromThePreferencesChangesNothing() throws Exception {
		ApplicationData data = activatedWithSerial();
		PreferenceActivity preferences = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		clickRow(preferences, "deactivation");
		confirmAndWaitForToast();

		assertEquals("ディアクティベーションに失敗しました", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.requestCount("activation/delete"));
		assertTrue(data.isActivated());
		assertFalse(preferences.isFinishing());

		// Without a serial ever entered nothing is sent.
		data.setSerialNumberHashValue("");
		ShadowToast.reset();
		clickRow(preferences, "deactivation");
		confirmAndWaitForToast();
		assertEquals(1, server.requestCount("activation/delete"));
		assertTrue(data.isActivated());
	}
}
