/*
 * Robolectric tests of SplashActivity's routing. With the title screen on, it shows its layout and
 * routes after about three seconds, or at once on a tap, and it routes only once. With the title
 * screen off, it shows nothing and routes at once: to activation unless activated, otherwise to
 * login or, when logged in, to the main screen. routeOf asserts that the splash is finishing and
 * returns the class name of the activity it started.
 */
package com.co.aldefen.sococa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the title screen and the routing by activation and login. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private static String routeOf(SplashActivity splash) {
		// If nothing was started this is null, and the class name lookup throws.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertTrue(splash.isFinishing());
		return next.getComponent().getClassName();
	}

	private static int shownViews(SplashActivity splash) {
		// The content view has one child when a layout has been set, and none when the title
		// screen is skipped.
		return ((ViewGroup) splash.findViewById(android.R.id.content)).getChildCount();
	}

	@Test
	public void titleScreenLeadsToActivationAfterThreeSeconds() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(1, shownViews(splash));

		// The two idles together take 2900 + 200 = 3100 ms, which brackets a three-second delay:
		// nothing has started at 2900 ms, and a route exists at 3100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(splash).getNextStartedActivity());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(ActivationActivity.class.getName(), routeOf(splash));
		// The timer that fires later starts nothing more.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Five more seconds pass with no second start.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void aTapEndsTheTitleScreenAtOnce() {
		AppTestSupport.behindLicence();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		long now = SystemClock.uptimeMillis();
		// An ACTION_UP at (10, 10), with its down time and event time both now, routes at once
		// without waiting for the delay.
		splash.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(LoginActivity.class.getName(), routeOf(splash));
	}

	@Test
	public void withoutTitleScreenRoutesByActivationAndLogin() {
		ApplicationData data = ApplicationData.getInstance(AppTestSupport.context());
		// This preference tap turns the title screen off, as the zero views below show.
		AppTestSupport.tapPreference("起動時のタイトル表示");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(0, shownViews(splash));
		assertEquals(ActivationActivity.class.getName(), routeOf(splash));

		AppTestSupport.behindLicence();
		// After behindLicence the route is to login, because no login has been recorded yet.
		assertEquals(LoginActivity.class.getName(), routeOf(Robolectric.buildActivity(SplashActivity.class).setup().get()));

		data.setLoggedIn(true);
		// Activated and logged in, the splash goes straight to the main screen.
		assertEquals(MainActivity.class.getName(), routeOf(Robolectric.buildActivity(SplashActivity.class).setup().get()));

		// Logged in but not activated still goes to activation.
		data.setActivated(false);
		assertEquals(ActivationActivity.class.getName(), routeOf(Robolectric.buildActivity(SplashActivity.class).setup().get()));
	}
}
