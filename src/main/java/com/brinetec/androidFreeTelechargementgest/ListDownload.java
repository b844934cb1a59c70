package com.brinetec.androidFreeTelechargementgest;

import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The downloads in the order they were added; the index of an entry is also the id of its row.
 */
public class ListDownload extends ArrayList<HashMap<String, Object>> {

	/**
	 * Returns the index of the new entry, which is also its id.
	 */
	public int addDownload(String url, View view) {

		// el nombre del archivo es el ultimo segmento de la url
		Uri uri = Uri.parse(url);
		String name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : uri.getHost();

		// carpeta de descargas
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// Created before the destination is built, so the file's parent folder exists.
		folder.mkdirs();

		HashMap<String, Object> download = new HashMap<String, Object>();
		download.put("url", url);
		download.put("name", name);
		// Two URLs ending in the same segment get the same destination file.
		download.put("destination", new File(folder, name).getPath());
		download.put("view", view);
		// Every entry starts as preparing, with nothing downloaded and no known length.
		download.put("status", Main.PREPARING);
		download.put("downloaded", 0);
		download.put("length", 0);
		download.put("modified", null);

		// mostrar el nombre en la fila
		((TextView) view.findViewById(R.id.txtName)).setText(name);

		// The index stays equal to the id only as long as no entry is removed from this list.
		add(download);
		return size() - 1;
	}

} // termina ListDownload
