/*
 * RecyclerView that drops its adapter once detached from the window, calling swapAdapter with a
 * null adapter and true so existing views are removed and recycled and the adapter is no longer
 * held.
 */
package com.calletor.kenangan1001;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(final Context context) { super(context); }
	public DetachingRecyclerView(final Context context, final AttributeSet attrs) { super(context, attrs); }
	public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) { super(context, attrs, defStyle); }
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		swapAdapter(null, true);
	}
}
