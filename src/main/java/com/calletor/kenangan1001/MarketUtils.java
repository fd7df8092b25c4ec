package com.calletor.kenangan1001;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/** Store links: which store the device has, the link for it, and opening it. */
public final class MarketUtils {
	private static final String DETAILS = "details?id=";

	/** Amazon devices get the Amazon Appstore. */
	public static boolean isAmazonDevice() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** "details?id=pkg" becomes "android?p=pkg"; a link with no app id gives "". */
	public static String toAmazonAppId(String sublink) {
		return sublink.startsWith(DETAILS) ? "android?p=" + sublink.substring(DETAILS.length()) : "";
	}

	/** Barnes &amp; Noble devices have no store app: the store's web page is opened in the browser. */
	public static boolean isWebMarketDevice() {
		return "barnesandnoble".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** The store's web page for the sublink, or null when there is no sublink. */
	public static String toWebMarketUrl(Context context, String sublink) {
		if (sublink == null || sublink.length() == 0)
			return null;
		return "https://play.google.com/store/" + (sublink.startsWith(DETAILS) ? "apps/" : "") + sublink;
	}

	/** Opens intentUrl, or fallbackUrl when no app takes it; a toast says when neither opens. */
	public static void openMarket(Context context, String intentUrl, String fallbackUrl) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
		if (intent.resolveActivity(context.getPackageManager()) == null)
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
	}
}
