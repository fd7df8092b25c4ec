/*
 * Opens the store page for a link kept in string resources. It picks Amazon Appstore, a web market
 * or Google Play from MarketUtils device checks, and each branch passes openMarket an intent URL
 * and a fallback URL.
 */
package com.calletor.kenangan1001;

import android.content.Context;
import android.widget.Toast;

public class Market302039 {
	public void runIntent(Context context) {
		/* get the sublink out of the resources */
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market302039_sublink);

		if (MarketUtils.isAmazonDevice()) { /* Amazon Appstore */
			String intentAppID = MarketUtils.toAmazonAppId(sublink);
			// An empty converted ID shows a toast instead of opening anything.
			if (intentAppID.length() > 0) {
				String clickMobileURL = "http://www.amazon.com/gp/mas/dl/" + intentAppID;
				String intentURL = "amzn://apps/" + intentAppID;
				MarketUtils.openMarket(context, intentURL, clickMobileURL);
			} else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();

		} else if (MarketUtils.isWebMarketDevice()) {
			/* the converted link is used both as the intent URL and as the fallback URL */
			String intentPackageName = MarketUtils.toWebMarketUrl(context, sublink);
			// A null or empty conversion opens nothing and shows no message.
			if (intentPackageName != null && !intentPackageName.equals("")) {
				String clickMobileURL = intentPackageName;
				MarketUtils.openMarket(context, intentPackageName, clickMobileURL);
			}
		} else /* otherwise assume Google Play */ {
			String url;
			if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
				url = "http://play.google.com/store/apps/" + sublink;
			else if (sublink.startsWith("dev?"))
				url = "https://play.google.com/store/apps/" + sublink;
			else
				url = "http://play.google.com/store/" + sublink;

			MarketUtils.openMarket(context,
					"market://" + sublink,
					url);
		}
	}
}
