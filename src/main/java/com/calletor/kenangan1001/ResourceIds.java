package com.calletor.kenangan1001;

/** Resource arrays that the views read by index. */
public final class ResourceIds {
	public static final class StyleableAttrs {
		/** adjust flags, heightRatio, referenceView, widthRatio (res/values/attrs.xml). */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
