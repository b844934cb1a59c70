/*
 * Robolectric tests of Main's own screen: its buttons, the ongoing notification, the privacy
 * policy dialog stored through DBApp, and the exit and back behaviour. Tests that need the policy
 * accepted start through TestApp.start. The policy tests build Main directly, so the dialog is
 * still open when they look at it. Preferences are committed before Main is started.
 */
package com.brinetec.androidFreeTelechargementgest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * The system notification service, whose shadow records the notifications Main posts.
	 */
	private NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void startShowsTheButtonsAndPostsTheRunningNotification() {
		Main main = TestApp.start();

		int[] ids = {R.id.btnBrowser, R.id.btnFolder, R.id.btnClean, R.id.btnConfig, R.id.btnExit, R.id.btnAdd};
		for (int id : ids) {
			assertTrue(((Button) main.findViewById(id)).isShown());
		}
		// The notification must say "Running", be ongoing, and open Main when tapped.
		Notification notification = shadowOf(notifications()).getNotification(Main.NOTIFICATION_ALERTA_ID);
		assertEquals("Running", shadowOf(notification).getContentText());
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(Main.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void acceptedPolicyIsStoredAndLaterStartsLoadTheAdWithoutAsking() {
		// A first start on an empty database shows the policy dialog, and adView1 has no
		// background until the policy is accepted.
		Main first = Robolectric.buildActivity(Main.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Privacy Policy", shadowOf(dialog).getTitle());
		assertNull(first.findViewById(R.id.adView1).getBackground());

		TestApp.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertNotNull(first.findViewById(R.id.adView1).getBackground());
		// The same database name and version that Main is expected to use. Accepting the policy
		// must store "true" in row 1, which DBApp created with "false".
		Cursor c = new DBApp(first, "downloadmanager", null, 1).getReadableDatabase().rawQuery("SELECT policy FROM config WHERE idconfig = ?", new String[] {"1"});
		assertTrue(c.moveToFirst());
		assertEquals("true", c.getString(0));

		// Resetting means any dialog from the second start would be caught. None may appear, and
		// the ad must load at once.
		ShadowAlertDialog.reset();
		Main second = Robolectric.buildActivity(Main.class).setup().get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNotNull(second.findViewById(R.id.adView1).getBackground());
	}

	@Test
	public void cancelledPolicyClosesTheApp() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Declining the policy must finish Main.
		TestApp.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void exitAsksBeforeClosingAndCancelsTheNotification() {
		Main main = TestApp.start();
		main.findViewById(R.id.btnExit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The exit button asks first, and Main keeps running until the answer.
		assertEquals("Do you want to close the app?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertFalse(main.isFinishing());

		TestApp.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		// Confirming exit must also remove the running notification.
		assertNull(shadowOf(notifications()).getNotification(Main.NOTIFICATION_ALERTA_ID));
	}

	@Test
	public void exitWithoutConfirmationClosesAtOnce() {
		// With opt_confirmexit off, exit finishes Main at once with no dialog.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("opt_confirmexit", false).commit();
		Main main = TestApp.start();
		main.findViewById(R.id.btnExit).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void backKeepsMainRunning() {
		Main main = TestApp.start();
		// Back must leave Main running and not finish it.
		main.onBackPressed();
		assertFalse(main.isFinishing());
	}

}
