/*
 * Robolectric tests that drive Main through its Add dialog, row menus and buttons against the
 * local TestApp HTTP server. They check row texts, button icons and the bytes written to the
 * Download folder. Each test gets a fresh server in setUp and stops it in tearDown. Stopping also
 * opens the gate, so any /slow or /missing handler still waiting returns. Downloads finish off the
 * main thread, so checks go through waitFor, which idles the main looper between polls.
 */
package com.brinetec.androidFreeTelechargementgest;

import static com.brinetec.androidFreeTelechargementgest.TestApp.bar;
import static com.brinetec.androidFreeTelechargementgest.TestApp.info;
import static com.brinetec.androidFreeTelechargementgest.TestApp.row;
import static com.brinetec.androidFreeTelechargementgest.TestApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * Its gate holds /slow responses after half the body and /missing requests before they answer,
	 * until a test or stop opens it.
	 */
	private TestApp server;

	@Before
	public void setUp() throws Exception {
		server = new TestApp();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The path where a download of this name lands: the Download folder plus the URL's last path
	 * segment, as ListDownload builds it.
	 */
	private static File file(String name) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
	}

	/**
	 * The resource id the pause button's drawable was created from, which tells the ic_open and
	 * ic_play icons apart.
	 */
	private static int image(View row) {
		return shadowOf(((ImageButton) row.findViewById(R.id.btnPause)).getDrawable()).getCreatedFromResId();
	}

	// the row's context menu, opened by tapping the row: its titles, then the one chosen
	private static List<String> menu(View row, String choice) {
		row.performClick();
		// Runs the posted click work, so the dialog exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		List<String> titles = new ArrayList<String>();
		for (int i=0; i<items.getCount(); i++) {
			titles.add(items.getItemAtPosition(i).toString());
		}
		// A null choice only dismisses the dialog, so the titles are read without acting on the
		// download.
		if (choice != null) {
			shadowOf(dialog).clickOnItem(titles.indexOf(choice));
		} else {
			dialog.dismiss();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return titles;
	}

	@Test
	public void openWithAsksPermissionThenDownloadsTheFile() throws Exception {
		// A VIEW intent carrying a URL, the way another app hands a link to Main.
		ActivityController<Main> controller = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/a.bin"))));
		Main main = controller.get();
		// 20001 is the request code expected for a download that arrives by intent. The Add button
		// uses 20002 and the Folder button 20003.
		assertEquals(20001, shadowOf(main).getLastRequestedPermission().requestCode);
		main.onRequestPermissionsResult(20001, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
		// row returns null when linearDownload has no child at that index, meaning no download was
		// added.
		assertNull(row(main, 0));

		// The shadow application is granted the permission as well, so the granted result is
		// backed by the actual permission state.
		TestApp.grantStorage();
		main.onRequestPermissionsResult(20001, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		View row = row(main, 0);
		waitFor(() -> "Completed".equals(bar(row)));
		assertEquals(R.drawable.ic_open, image(row));
		assertArrayEquals(TestApp.BODY, Files.readAllBytes(file("a.bin").toPath()));

		// A second VIEW intent is delivered to the running Main, and the test expects it to add no
		// row.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=a.b")));
		assertNull(row(main, 1));
	}

	@Test
	public void addDialogAsksAgainForAWrongUrlThenDownloads() throws Exception {
		Main main = TestApp.start();
		main.findViewById(R.id.btnAdd).performClick();
		assertEquals(20002, shadowOf(main).getLastRequestedPermission().requestCode);
		TestApp.grantStorage();
		main.onRequestPermissionsResult(20002, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Add download", shadowOf(dialog).getTitle());

		((EditText) shadowOf(dialog).getView()).setText("not a url");
		TestApp.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("URL incorrect", ShadowToast.getTextOfLatestToast());
		// After a wrong URL, a new Add dialog must be showing, not the one that was just answered.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(row(main, 0));

		TestApp.add(main, server.url("/b.bin"));
		waitFor(() -> "Completed".equals(bar(row(main, 0))));
		assertArrayEquals(TestApp.BODY, Files.readAllBytes(file("b.bin").toPath()));
	}

	@Test
	public void simultaneousModeQueuesPastTheMaximum() throws Exception {
		// The value is written as a string, the form a list preference stores.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("opt_maximumdownloads", "1").commit();
		Main main = TestApp.start();
		// /slow/q1 holds after half the body, so it keeps the single slot. q2 must wait with its
		// pause button disabled.
		TestApp.add(main, server.url("/slow/q1.bin"));
		TestApp.add(main, server.url("/q2.bin"));
		assertEquals("Waiting in queue", info(row(main, 1)));
		assertFalse(row(main, 1).findViewById(R.id.btnPause).isEnabled());

		// Opening the gate lets q1 finish and free the slot for q2.
		server.gate.countDown();
		waitFor(() -> "Completed".equals(bar(row(main, 0))) && "Completed".equals(bar(row(main, 1))));
		assertArrayEquals(TestApp.BODY, Files.readAllBytes(file("q2.bin").toPath()));
	}

	@Test
	public void queueModeRunsOneAndAFailedDownloadFreesItsSlot() throws Exception {
		// In queue mode only one download runs. /missing waits on the gate, so it holds that slot
		// while q3 and q4 wait.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("opt_downloadmode", "queue").commit();
		Main main = TestApp.start();
		TestApp.add(main, server.url("/missing.bin"));
		TestApp.add(main, server.url("/q3.bin"));
		TestApp.add(main, server.url("/q4.bin"));
		assertEquals("Waiting in queue", info(row(main, 1)));
		assertEquals("Waiting in queue", info(row(main, 2)));
		// A waiting download offers only Cancel and Delete.
		assertEquals(List.of("Cancel", "Delete"), menu(row(main, 2), "Cancel"));
		assertEquals("Cancelled", bar(row(main, 2)));

		// Once the gate opens, /missing answers 404, so row 0 fails and q3 takes the slot. The
		// cancelled q4 must stay cancelled and not start.
		server.gate.countDown();
		waitFor(() -> "Completed".equals(bar(row(main, 1))));
		assertEquals("Cannot download", info(row(main, 0)));
		assertEquals("Cancelled", bar(row(main, 2)));
	}

	@Test
	public void pauseAndResumeFromTheStoredOffset() throws Exception {
		Main main = TestApp.start();
		TestApp.add(main, server.url("/slow/p.bin"));
		// a server that sends no Last-Modified and answers the resume with the whole file
		TestApp.add(main, server.url("/slow/whole/w.bin"));
		View row = row(main, 0), whole = row(main, 1);
		// /slow sends 4096 of 8192 bytes and then waits, so both rows stop at 50%.
		waitFor(() -> info(row).contains("50%") && info(whole).contains("50%"));
		// With downloads running, the exit dialog's message must start with the cancel warning. It
		// is dismissed so the downloads go on.
		main.findViewById(R.id.btnExit).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("All downloads will be cancelled"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		assertEquals(List.of("Pause", "Cancel", "Delete"), menu(row, "Pause"));
		menu(whole, "Pause");
		server.gate.countDown();
		// The gate opens only after both pauses, so the held responses end while the rows are
		// paused.
		waitFor(() -> "Paused".equals(bar(row)) && "Paused".equals(bar(whole)));
		assertEquals(R.drawable.ic_play, image(row));
		// A file shorter than 8192 bytes shows the pause stopped writing before the end.
		assertTrue(file("p.bin").length() < TestApp.BODY.length);

		// The pause button now resumes. p.bin is served with a 206 from the stored offset. w.bin
		// gets the full 8192 bytes with a 200. Both files must still equal BODY, so the whole-file
		// answer must not be appended after the stored half.
		row.findViewById(R.id.btnPause).performClick();
		whole.findViewById(R.id.btnPause).performClick();
		waitFor(() -> "Completed".equals(bar(row)) && "Completed".equals(bar(whole)));
		assertArrayEquals(TestApp.BODY, Files.readAllBytes(file("p.bin").toPath()));
		assertArrayEquals(TestApp.BODY, Files.readAllBytes(file("w.bin").toPath()));
	}

	@Test
	public void cancelDeleteRestartOpenAndClean() throws Exception {
		Main main = TestApp.start();
		TestApp.add(main, server.url("/slow/x.bin"));
		TestApp.add(main, server.url("/slow/y.bin"));
		View x = row(main, 0), y = row(main, 1);
		waitFor(() -> info(x).contains("%") && info(y).contains("%"));

		// Cancelling x leaves its file and row. Deleting y removes both its file and its row's
		// children.
		menu(x, "Cancel");
		assertEquals("Cancelled", bar(x));
		menu(y, "Delete");
		assertFalse(file("y.bin").exists());
		assertEquals(0, ((LinearLayout) y).getChildCount());

		// After the gate opens, the cancelled x shows ic_play, and its menu offers Restart and
		// Delete.
		server.gate.countDown();
		waitFor(() -> image(x) == R.drawable.ic_play);
		assertEquals(List.of("Restart", "Delete"), menu(x, "Restart"));
		waitFor(() -> "Completed".equals(bar(x)));
		assertArrayEquals(TestApp.BODY, Files.readAllBytes(file("x.bin").toPath()));

		// A completed row offers Open and Clean. Open starts a viewer with the file URI and the
		// type "application/octet-stream", and Clean empties the row.
		assertEquals(List.of("Open", "Clean"), menu(x, "Open"));
		Intent viewer = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(Uri.fromFile(file("x.bin")), viewer.getData());
		assertEquals("application/octet-stream", viewer.getType());
		menu(x, "Clean");
		assertEquals(0, ((LinearLayout) x).getChildCount());
	}

	@Test
	public void failingServerOrUrlOffersRestart() throws Exception {
		// The gate is opened first so /missing answers 404 at once. /short announces 8192 bytes
		// but sends 4096, so it fails as well.
		server.gate.countDown();
		Main main = TestApp.start();
		TestApp.add(main, server.url("/short.bin"));
		waitFor(() -> "Cannot download".equals(info(row(main, 0))));
		TestApp.add(main, server.url("/missing.bin"));
		// With the server stopped, gone.bin cannot connect. The test expects every failed row to
		// show "Cannot download" and offer Restart and Delete.
		server.stop();
		TestApp.add(main, server.url("/gone.bin"));
		waitFor(() -> "Cannot download".equals(info(row(main, 1))) && "Cannot download".equals(info(row(main, 2))));
		assertEquals(List.of("Restart", "Delete"), menu(row(main, 2), null));
	}

	@Test
	public void cleanDialogEmptiesTheCheckedKinds() throws Exception {
		server.gate.countDown();
		Main main = TestApp.start();
		TestApp.add(main, server.url("/c.bin"));
		TestApp.add(main, server.url("/missing.bin"));
		waitFor(() -> "Completed".equals(bar(row(main, 0))) && "Cannot download".equals(info(row(main, 1))));

		// Clicking the Completed checkbox and then OK must empty the completed row and leave the
		// failed one showing "Cannot download".
		main.findViewById(R.id.btnClean).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.ckbCompletedDownloads).performClick();
		TestApp.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, ((LinearLayout) row(main, 0)).getChildCount());
		assertEquals("Cannot download", info(row(main, 1)));
	}

}
