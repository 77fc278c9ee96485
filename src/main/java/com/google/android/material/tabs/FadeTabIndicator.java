/*
 * Moves the tab indicator by fading rather than sliding. Below fraction 0.5 it stays under the
 * start tab and fades from full to zero alpha, then it jumps to the end tab and fades back in. For
 * example, fraction 0.25 gives alpha 0.5, which is set as 127.
 */
package com.google.android.material.tabs;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.material.animation.AnimationUtils;

/**
 * Animates indicator fade in and out when moving between tabs
 */
public class FadeTabIndicator extends TabIndicatorInterpolator {
	@Override
	public void setIndicatorBoundsForOffset(
		TabLayout layout,
		View startTitle,
		View endTitle,
		float fraction,
		Drawable indicator) {
		
		RectF rect = TabIndicatorInterpolator.calculateIndicatorWidthForTab(layout, fraction < 0.5 ? startTitle : endTitle);
		float alpha = fraction < 0.5 ? AnimationUtils.lerp(1, 0, 0, 0.5f, fraction) : AnimationUtils.lerp(0, 1, 0.5f, 1, fraction);
		
		// Only left and right follow the tab; top and bottom keep the indicator's current bounds.
		indicator.setBounds((int) rect.left, indicator.getBounds().top, (int) rect.right, indicator.getBounds().bottom);
		indicator.setAlpha((int) (alpha * 255.0F));
		
	}
}
