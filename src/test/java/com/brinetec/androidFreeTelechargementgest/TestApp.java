package com.brinetec.androidFreeTelechargementgest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Helpers of the tests: Main started with the policy accepted, waits, and a small HTTP server on
 * 127.0.0.1 that sends BODY with Content-Length and Last-Modified and honours Range. Under /slow it
 * sends half the body and waits for the gate; /missing waits for the gate and answers 404. Under
 * /whole it sends no Last-Modified and ignores Range; /short ends after half the body.
 */
class TestApp {

	static final byte[] BODY = new byte[8192];

	static {
		for (int i=0; i<BODY.length; i++) {
			// Each byte depends on its position, so a resume at a wrong offset produces a
			// different file.
			BODY[i] = (byte) (i * 31 + i / 256);
		}
	}

	/**
	 * One gate per server: a single countDown releases every stalled /slow and /missing request,
	 * and it cannot be closed again.
	 */
	final CountDownLatch gate = new CountDownLatch(1);

	final HttpServer http;

	TestApp() throws Exception {
		// Port 0 takes a free port, which url reads back.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool, so a request stalled on the gate does not hold up the others.
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String range = path.contains("/whole") ? null : exchange.getRequestHeaders().getFirst("Range");
			// Keeps only the digits: "bytes=4096-" gives 4096.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			try {
				if (path.startsWith("/missing")) {
					gate.await();
					exchange.sendResponseHeaders(404, -1);
				} else if (path.startsWith("/short")) {
					// Declares 8192 bytes but writes 4096 before closing.
					exchange.sendResponseHeaders(200, BODY.length);
					exchange.getResponseBody().write(BODY, 0, BODY.length / 2);
				} else {
					if (!path.contains("/whole")) {
						exchange.getResponseHeaders().add("Last-Modified", "Sat, 01 Aug 2026 00:00:00 GMT");
					}
					// A resume gets 206 with the remaining length, e.g. 4096 bytes from offset
					// 4096.
					exchange.sendResponseHeaders(from == 0 ? 200 : 206, BODY.length - from);
					OutputStream out = exchange.getResponseBody();
					// Only a first request stalls; a resume is sent straight away.
					if (path.startsWith("/slow") && from == 0) {
						out.write(BODY, 0, BODY.length / 2);
						out.flush();
						gate.await();
						from = BODY.length / 2;
					}
					out.write(BODY, from, BODY.length - from);
				}
			} catch (Exception e) { }
			exchange.close();
		});
		http.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	void stop() {
		// The gate opens before the stop, so stalled handlers return; stop(0) does not wait for
		// them.
		gate.countDown();
		http.stop(0);
	}

	// Main started as the launcher starts it, with the privacy policy accepted
	static ActivityController<Main> start(Intent intent) {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent).setup();
		// Accepts the policy dialog that every fresh start shows.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		return controller;
	}

	static Main start() {
		return start(new Intent(Intent.ACTION_MAIN)).get();
	}

	static void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	// a URL typed in the Add dialog, with the storage permission granted
	static void add(Main main, String url) {
		grantStorage();
		main.findViewById(R.id.btnAdd).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(url);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the work the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about 10 seconds, idling the main looper so posts from
		// download threads run.
		for (int i=0; i<500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static View row(Main main, int index) {
		return ((LinearLayout) main.findViewById(R.id.linearDownload)).getChildAt(index);
	}

	static String info(View row) {
		return ((TextView) row.findViewById(R.id.txtInfo)).getText().toString();
	}

	static String bar(View row) {
		// Reads the field rather than a view's text.
		return ((ProgressBarText) row.findViewById(R.id.pbtDownload)).text;
	}

}
