package com.brinetec.androidFreeTelechargementgest;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.net.URLConnection;
import java.util.regex.Pattern;

public class Utils {

	// verdadero si la expresion regular aparece en el texto
	public static boolean find(String text, String regex) {
		// Matches anywhere in the text, not the whole text; the pattern is compiled on every call.
		return Pattern.compile(regex).matcher(text).find();
	}

	// tamaño legible: 512 B, 1.5 KB, 2.0 MB, 1.2 GB
	public static String convertBytes(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		// unit is the power of 1024, e.g. 1536 gives 1 and "1.5 KB"; it is at least 1 here, so
		// charAt(unit - 1) stays in range.
		int unit = (int) (Math.log(bytes) / Math.log(1024));
		return String.format("%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
	}

	// el mimetype segun la extension del archivo
	public static String getMimeType(File file) {
		String mimetype = URLConnection.guessContentTypeFromName(file.getName());
		return mimetype != null ? mimetype : "*/*";
	}

	public static Uri getUri(Context context, File file) {
		return Uri.fromFile(file);
	}

} // termina Utils
