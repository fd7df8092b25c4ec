/*
 * LinearLayout that stores the largest bitmap size a hardware-accelerated canvas accepts in the
 * static TextureLimits fields. Both constructors turn drawing on so onDraw runs, and onDraw turns
 * it off again, so the check happens once.
 */
package com.calletor.kenangan1001;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Record the hardware canvas's maximum bitmap size on the first draw, then stop drawing.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (canvas.isHardwareAccelerated()) {
				TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
				TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
			}
		}

		// Runs even on software canvases and older devices, where the limits are not written and
		// no later draw tries again.
		this.setWillNotDraw(true);
	}
}
