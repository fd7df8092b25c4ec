/*
 * Sizes an image view so its content box follows its drawable's aspect ratio, optionally capped by
 * the size of an ancestor view. The constructor reads the adjust flags, a reference view ID and
 * two ratios once from styled attributes. onMeasure first shrinks the available content width and
 * height to the scaled size of the first ancestor with that ID. It then scales both sides to fit,
 * derives one side from the other, or falls back to the normal ImageView measurement.
 */
package com.calletor.kenangan1001;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
An {@code ImageView} that can size itself to its drawable's aspect ratio. The available
width and height can be limited by the size of an ancestor view with a given ID, scaled
by a width ratio and a height ratio.
*/

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final double heightRatio;
	private final boolean adjustHeight;
	private final int referenceViewId;
	private final double widthRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableAttrs.AspectRatioImageView, defStyle, 0);
		// Bit 1 of the integer at index 0 turns on width adjustment and bit 2 turns on height
		// adjustment; a value of 3 sets both, which makes onMeasure scale the drawable to fit in
		// both directions.
		this.adjustWidth = (a.getInt(0, 0) & 1) == 0x01;
		this.adjustHeight = (a.getInt(0, 0) & 2 ) == 0x02;
		// A value of -1 means no reference view, and onMeasure then skips the ancestor search.
		this.referenceViewId = a.getResourceId(2, -1);
		this.widthRatio = a.getFloat(3, 1f);
		this.heightRatio = a.getFloat(1, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int paddingX = getPaddingLeft() + getPaddingRight();
		int paddingY = getPaddingTop() + getPaddingBottom();
		// The spec mode is never consulted, so the spec size is used as the limit in every mode;
		// the result is the content box, which goes negative when padding exceeds the size.
		double w = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double h = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
		
		// When both ratios are exactly 1 the reference view is ignored even if an ID is set.
		if (this.referenceViewId != -1 && (this.widthRatio != 1 || this.heightRatio != 1)) {
			ViewParent ancestor = getParent();

			mainloop:
			while (ancestor != null && ancestor instanceof View) {
				final View v = (View) ancestor;
				final int current = v.getId();
				
				if (current == this.referenceViewId) {
					final ViewGroup.LayoutParams p = v.getLayoutParams();
					if (p != null) {
						// A positive explicit layout size wins, otherwise the ancestor's last
						// measured size is used. For example, an ancestor 1000 wide with
						// widthRatio 0.5 and 20 of padding gives a cap of 480, which can only
						// shrink w.
						final double refWidth = ((double) (p.width > 0 ? p.width : v.getMeasuredWidth()) * this.widthRatio) - (double) paddingX;
						final double refHeight = ((double) (p.height > 0 ? p.height : v.getMeasuredHeight()) * this.heightRatio) - (double) paddingY;
						if (refWidth > 0 && w > refWidth) {
							w = refWidth;
						}
						if (refHeight > 0 && h > refHeight) {
							h = refHeight;
						}
					}
					// The search stops at the first match; with no match it ends once a parent is
					// not a View.
					break mainloop;
				} else {
					ancestor = v.getParent();
				}
			}
		}

		final Drawable d = getDrawable();
		if (d != null) {
			if (this.adjustWidth && this.adjustHeight) {
				final double iw = d.getIntrinsicWidth();
				final double ih = d.getIntrinsicHeight();
				if (iw > 0 && ih > 0) {
					// Picks the smaller scale so the image fits inside both limits: 480×800
					// available and a 200×100 drawable give min(2.4, 8) = 2.4, so 480×240.
					final double sw = Math.min(Math.abs(w / iw), Math.abs(h / ih));
					w = iw * sw;
					h = ih * sw;
				} else {
					// Drawables without an intrinsic size report -1, so they get the default
					// measurement.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (this.adjustWidth) {
				// height follows the given width
				final double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// The height is w·ih/iw rounded to the nearest pixel plus vertical padding,
					// for example 480·100/200 = 240, while the width spec passes through
					// unchanged.
					super.onMeasure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int) (0.5d + (w * (double) d.getIntrinsicHeight()) / intrinsicWidth) + paddingY, MeasureSpec.EXACTLY));
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (this.adjustHeight) {
				// width follows the given height
				final double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (0.5d + (h * (double) d.getIntrinsicWidth()) / intrinsicHeight) + paddingX, MeasureSpec.EXACTLY),
						heightMeasureSpec);
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
    	} else {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		return;
    	}
		
		// This is reached only when both sides are adjusted; it rounds to the nearest pixel and
		// adds the padding back.
		super.onMeasure(
			MeasureSpec.makeMeasureSpec((int) (w + 0.5d) + paddingX, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec((int) (h + 0.5d) + paddingY, MeasureSpec.EXACTLY));
	}
	
}
