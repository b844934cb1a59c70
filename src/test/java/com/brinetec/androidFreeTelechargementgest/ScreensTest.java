/*
 * Robolectric tests of the screens Main starts, Browser, Folder and Options, and of how their
 * results come back to Main. Each test builds the started screen from the intent Main recorded,
 * following Main to screen to Main as the app would. Tests that download make their own TestApp
 * server and stop it at the end. No test here opens the gate, so only paths outside /slow and
 * /missing run to completion.
 */
package com.brinetec.androidFreeTelechargementgest;

import static com.brinetec.androidFreeTelechargementgest.TestApp.bar;
import static com.brinetec.androidFreeTelechargementgest.TestApp.info;
import static com.brinetec.androidFreeTelechargementgest.TestApp.row;
import static com.brinetec.androidFreeTelechargementgest.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void browserHandsAPageDownloadToMain() throws Exception {
		TestApp server = new TestApp();
		// The permission is granted first, so the intent coming back from Browser downloads
		// without a permission request.
		TestApp.grantStorage();
		ActivityController<Main> main = TestApp.start(new Intent(Intent.ACTION_MAIN));
		main.get().findViewById(R.id.btnBrowser).performClick();
		// The Browser button must start Browser.
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Browser.class.getName(), started.getComponent().getClassName());

		Browser browser = Robolectric.buildActivity(Browser.class, started).setup().get();
		((EditText) browser.findViewById(R.id.txtAddress)).setText(server.url("/page.html"));
		browser.findViewById(R.id.btnGo).performClick();
		WebView webView = (WebView) browser.findViewById(R.id.webView);
		// btnGo loads the trimmed address into the WebView.
		assertEquals(server.url("/page.html"), shadowOf(webView).getLastLoadedUrl());

		// Calls the WebView's download listener directly, as a page download would. Browser then
		// starts Main with ACTION_VIEW, and newIntent hands that intent to the running Main, which
		// must download the file to completion.
		shadowOf(webView).getDownloadListener().onDownloadStart(server.url("/w.bin"), "", "", "application/octet-stream", 8192);
		main.newIntent(shadowOf(browser).getNextStartedActivity());
		waitFor(() -> "Completed".equals(bar(row(main.get(), 0))));
		server.stop();
	}

	@Test
	public void folderListsTheDownloadsAndOpensOne() throws Exception {
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		folder.mkdirs();
		// Two files holding BODY, so the list has exactly two entries.
		Files.write(new File(folder, "one.txt").toPath(), TestApp.BODY);
		Files.write(new File(folder, "two.txt").toPath(), TestApp.BODY);
		TestApp.grantStorage();
		Main main = TestApp.start();
		main.findViewById(R.id.btnFolder).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(Folder.class.getName(), started.getComponent().getClassName());

		Folder screen = Robolectric.buildActivity(Folder.class, started).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listFiles);
		assertEquals(2, list.getCount());
		// listFiles returns no fixed order, so the position of two.txt is looked up.
		int two = "two.txt".equals(list.getItemAtPosition(0)) ? 0 : 1;
		shadowOf(list).performItemClick(two);
		Intent viewer = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(Uri.fromFile(new File(folder, "two.txt")), viewer.getData());
		// The type is guessed from the .txt extension.
		assertEquals("text/plain", viewer.getType());
	}

	@Test
	public void folderWithPermissionDeniedShowsAToast() {
		Main main = TestApp.start();
		main.findViewById(R.id.btnFolder).performClick();
		// Started activities are cleared, so the null check below proves a denied result starts no
		// Folder screen.
		assertEquals(20003, shadowOf(main).getLastRequestedPermission().requestCode);
		shadowOf(main).clearNextStartedActivities();
		main.onRequestPermissionsResult(20003, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void notificationsOptionTakesEffectOnResume() {
		ActivityController<Main> main = TestApp.start(new Intent(Intent.ACTION_MAIN));
		NotificationManager notifications = (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
		main.get().findViewById(R.id.btnConfig).performClick();
		Options options = Robolectric.buildActivity(Options.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
		// The preference is changed through the Options screen. Main applies it only when resumed,
		// hence pause().resume() after each change.
		CheckBoxPreference preference = (CheckBoxPreference) options.findPreference("opt_notifications");

		preference.setChecked(false);
		main.pause().resume();
		// Turning notifications off removes the running notification, and turning them on posts it
		// again.
		assertNull(shadowOf(notifications).getNotification(Main.NOTIFICATION_ALERTA_ID));

		preference.setChecked(true);
		main.pause().resume();
		assertNotNull(shadowOf(notifications).getNotification(Main.NOTIFICATION_ALERTA_ID));
	}

	@Test
	public void raisingTheMaximumStartsAWaitingDownload() throws Exception {
		TestApp server = new TestApp();
		// A maximum of "1" keeps m2 waiting behind m1, which is held by /slow.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("opt_maximumdownloads", "1").commit();
		ActivityController<Main> main = TestApp.start(new Intent(Intent.ACTION_MAIN));
		TestApp.add(main.get(), server.url("/slow/m1.bin"));
		TestApp.add(main.get(), server.url("/slow/m2.bin"));
		assertEquals("Waiting in queue", info(row(main.get(), 1)));

		Options options = Robolectric.buildActivity(Options.class).setup().get();
		((ListPreference) options.findPreference("opt_maximumdownloads")).setValue("2");
		main.pause().resume();
		waitFor(() -> info(row(main.get(), 1)).contains("50%"));
		server.stop();
	}

}
