package com.amazon.identity.snds.fb;

import android.content.Context;

import com.amazon.identity.snds.R;

import java.util.Locale;

public final class FacebookLocale {
	/*
	 * Get the locale to be use when fetching permission descriptions from Facebook or return the system default.
	 */
	public static String get(Context context) {
		String locale = null;
		try {
			locale = context.getString(R.string.fb_locale);
		} catch (Exception e) {}

		// If the fb_locale resource is missing or unreadable, this falls back to the default
		// locale string, such as "en_US".
		if (locale != null) {
			return locale;
		} else {
			return Locale.getDefault().toString();
		}
	}
}
