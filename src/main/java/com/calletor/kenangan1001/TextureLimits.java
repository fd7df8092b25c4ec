package com.calletor.kenangan1001;

/** The largest bitmap a hardware canvas takes, recorded by MaxTextureSizeLinearLayout (0 = not known yet). */
public final class TextureLimits {
	public static int maxBitmapWidth;
	public static int maxBitmapHeight;
}
