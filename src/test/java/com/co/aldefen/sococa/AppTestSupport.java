package com.co.aldefen.sococa;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.ListView;

import com.co.aldefen.task.LoginTask;
import com.co.aldefen.utils.Utils;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.StandInServer;

/**
 * Shared steps of the tests: the stand-in server on this machine, the stored state that puts a
 * test behind the licence check, and waiting for the app's AsyncTasks.
 */
final class AppTestSupport {

	/** The port that the string activation_api_url names for the licence server. */
	static final int PORT = 8765;

	private AppTestSupport() {
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static StandInServer startServer() throws Exception {
		return StandInServer.start(PORT);
	}

	/** The device's Wi-Fi MAC address and Android id, which activation reads. */
	static void deviceWithWifi() {
		WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("02:1a:2b:3c:4d:5e");
		shadowOf(wifi).setConnectionInfo(info);
		Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1b2d4e6f70");
	}

	/** Activated, with the server settings pointing at the stand-in on this machine. */
	static ApplicationData behindLicence() {
		ApplicationData data = ApplicationData.getInstance(context());
		data.setLicenseAgreement(true);
		data.setActivated(true);
		data.setServerProtocolType(1);
		data.setServerDomain("127.0.0.1:" + PORT);
		data.setServerAppPath("demo/sococa");
		return data;
	}

	/** Logs in through the app's own client and stores the user as LoginActivity does. */
	static void loggedInAs(String account, String password) throws Exception {
		final LoginTask.LoginResult[] result = new LoginTask.LoginResult[1];
		new SOCOCAClient(context()).doLogin(account, password, loginResult -> result[0] = loginResult);
		waitUntil(() -> result[0] != null);
		if (!result[0].isLoginSeccesful()) {
			fail("login refused: " + account);
		}
		Utils.saveUserInfo(context(), result[0].getLoggedInUser());
		ApplicationData.getInstance(context()).setLoggedIn(true);
	}

	/** Opens the preferences and taps the row with this title, as a user ticks or unticks its box. */
	static void tapPreference(String title) {
		ListView rows = Robolectric.buildActivity(PreferenceActivity.class).setup().get().getListView();
		for (int i = 0; i < rows.getCount(); i++) {
			if (title.equals(String.valueOf(((Preference) rows.getItemAtPosition(i)).getTitle()))) {
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, rows.getItemIdAtPosition(i));
				return;
			}
		}
		fail("no preference " + title);
	}

	/** Clicks the view and runs what the click posted to the main looper. */
	static void click(android.view.View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, letting background tasks finish. */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting");
	}
}
