package com.calletor.kenangan1001;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

	@Override
	public final void a(GlideBuilder builder) {
		// Decoded images prefer full 32-bit ARGB_8888 bitmaps.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}

}
