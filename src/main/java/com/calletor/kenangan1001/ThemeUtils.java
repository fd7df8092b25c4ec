package com.calletor.kenangan1001;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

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

	/** The resource (a theme, say) that the context's theme gives the attribute, or 0. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getResourceId(0, 0);
		} finally {
			a.recycle();
		}
	}

	public static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The colour of active controls on the theme's background: its primary text colour. */
	public static int getPrimaryColor(Context themed) {
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	/** The colour of inactive controls: the theme's secondary text colour, else the primary one at half strength. */
	public static int getSecondaryColor(Context themed, int primaryColor) {
		int color = getAttrColor(themed, android.R.attr.textColorSecondary);
		return color != -1 ? color : (primaryColor & 0x00ffffff) | 0x80000000;
	}
}
