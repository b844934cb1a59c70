package com.brinetec.androidFreeTelechargementgest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

/**
 * The app's web browser; a download served by a page is handed to Main as a URL to open.
 */
public class Browser extends Activity {

	private EditText txtAddress;

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.browser);

		txtAddress = (EditText) findViewById(R.id.txtAddress);
		webView = (WebView) findViewById(R.id.webView);

		// los enlaces se abren en el mismo WebView
		webView.setWebViewClient(new WebViewClient());

		// enviar las descargas a Main
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// The URL goes to Main as an ACTION_VIEW intent, the same form an "open with" from
				// another app takes, so Main handles both the same way.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url), Browser.this, Main.class));
			}
		});

		// boton ir
		findViewById(R.id.btnGo).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// The trimmed text is loaded exactly as typed; no scheme is added.
				webView.loadUrl(txtAddress.getText().toString().trim());
			}
		});

	} // termina onCreate

} // termina Browser
