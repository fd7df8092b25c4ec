package com.calletor.kenangan1001;

import android.content.Context;

/** How podcast episodes play: streamed from their address (downloads go through the row menu). */
public final class PodcastPreferences {
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
