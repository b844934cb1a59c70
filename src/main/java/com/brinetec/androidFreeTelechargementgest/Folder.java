/*
 * Shows the names of the files in the public Download folder as a list and, on a tap, starts an
 * ACTION_VIEW intent for the chosen file. The intent carries a file URI from Utils.getUri and a
 * MIME type that Utils.getMimeType guesses from the name. The files array is read once in
 * onCreate, so the list stays as it was when the screen opened.
 */
package com.brinetec.androidFreeTelechargementgest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;

/**
 * Lists the files of the Download folder; tapping one opens it in a viewer.
 */
public class Folder extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.folder);

		// archivos de la carpeta de descargas
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// A Download folder that does not exist yields an empty array, so the list shows no rows.
		final File[] files = folder.exists() ? folder.listFiles() : new File[0];
		String[] names = new String[files.length];
		// names[i] comes from files[i], so a list position is also an index into files.
		for (int i=0; i<files.length; i++) {
			names[i] = files[i].getName();
		}

		ListView listFiles = (ListView) findViewById(R.id.listFiles);
		listFiles.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));

		// abrir el archivo
		listFiles.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent myIntent = new Intent(Intent.ACTION_VIEW);
				// Lets the viewer that receives the intent read the URI it is handed.
				myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				myIntent.setDataAndType(Utils.getUri(Folder.this, files[position]), Utils.getMimeType(files[position]));
				startActivity(myIntent);
			}
		});

	} // termina onCreate

} // termina Folder
