package com.calletor.kenangan1001;

import android.content.Context;
import android.content.res.TypedArray;

public final class ThemeUtils {
	/** The colour that the context's theme gives the attribute, or -1 when it gives none. */
	public static int getAttrColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, -1);
		} finally {
			a.recycle();
		}
	}
}
