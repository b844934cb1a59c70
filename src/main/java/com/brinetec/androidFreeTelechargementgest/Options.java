package com.brinetec.androidFreeTelechargementgest;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings that Main reads from the default preferences.
 */
public class Options extends PreferenceActivity {

	/**
	 * addPreferencesFromResource is deprecated, and the warning is silenced.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keys include opt_maximumdownloads, opt_downloadmode, opt_confirmexit and
		// opt_notifications.
		addPreferencesFromResource(R.xml.options);
	}

} // termina Options
