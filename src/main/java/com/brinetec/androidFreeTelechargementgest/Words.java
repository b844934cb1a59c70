/*
 * Fixed English texts that the app shows, looked up by keys written in lower case with no spaces.
 * The static block fills the map once, when the class loads, and get only reads it. The tests
 * compare row and toast texts such as "Completed" and "Waiting in queue" with these values.
 */
package com.brinetec.androidFreeTelechargementgest;

import java.util.HashMap;

/**
 * The texts that the app shows, by key.
 */
public class Words {

	/**
	 * Written only in the static block below.
	 */
	private static final HashMap<String, String> words = new HashMap<String, String>();

	static {
		words.put("clean", "Clean");
		words.put("cleanthelist", "Clean the list");
		words.put("cancelleddownloads", "Cancelled downloads");
		words.put("completeddownloads", "Completed downloads");
		words.put("erroneousdownloads", "Erroneous downloads");
		words.put("cancel", "Cancel");
		words.put("exit", "Exit");
		words.put("alldownloadswillbecancelled", "All downloads will be cancelled");
		words.put("doyouwantcloseapp", "Do you want to close the app?");
		words.put("yes", "Yes");
		words.put("no", "No");
		words.put("adddownload", "Add download");
		words.put("download", "Download");
		words.put("urlincorrect", "URL incorrect");
		words.put("running", "Running");
		words.put("pause", "Pause");
		words.put("delete", "Delete");
		words.put("resume", "Resume");
		words.put("open", "Open");
		words.put("restart", "Restart");
		words.put("cancelled", "Cancelled");
		words.put("preparing", "Preparing");
		words.put("waitinginqueue", "Waiting in queue");
		words.put("permissiondenied", "Permission denied");
		words.put("completed", "Completed");
		words.put("paused", "Paused");
		words.put("cannotdownload", "Cannot download");
	}

	/**
	 * A key that is not in the map gives null, not a default text.
	 */
	public static String get(String key) {
		return words.get(key);
	}

} // termina Words
