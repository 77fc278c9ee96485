/*
 * Moves the tab indicator between two tabs so that it stretches and then contracts. The edge on
 * the side of travel follows a sine ease-out, and the trailing edge follows a sine ease-in. Both
 * curves map 0 to 0 and 1 to 1, so the indicator matches each tab at the ends. Vertical bounds
 * stay as they were.
 */
package com.google.android.material.tabs;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.material.animation.AnimationUtils;

public class StretchTabIndicator extends TabIndicatorInterpolator {
	@Override
	public void setIndicatorBoundsForOffset(
		TabLayout layout,
		View startTitle,
		View endTitle,
		float fraction,
		Drawable indicator) {
		
		RectF startRect = TabIndicatorInterpolator.calculateIndicatorWidthForTab(layout, startTitle);
		RectF endRect = TabIndicatorInterpolator.calculateIndicatorWidthForTab(layout, endTitle);
		
		boolean movingRight = startRect.left < endRect.left;
		
		float leftFraction, rightFraction;
		
		if (movingRight) {
			leftFraction = easeInSine(fraction);
			rightFraction = (float) Math.sin((fraction * Math.PI) / 2);
		} else {
			leftFraction = (float) Math.sin((fraction * Math.PI) / 2);
			rightFraction = easeInSine(fraction);
		}
		
		// At fraction 0.5 the eased values are about 0.29 and 0.71. Moving right from left 0 to
		// 100, the left edge is near 29 while the right edge has covered about 71% of its
		// distance.
		int newLeft = AnimationUtils.lerp((int) startRect.left, (int) endRect.left, leftFraction);
		int newRight = AnimationUtils.lerp((int) startRect.right, (int) endRect.right, rightFraction);
		int currentTop = indicator.getBounds().top;
		int currentBottom = indicator.getBounds().bottom;
		
		indicator.setBounds(newLeft, currentTop, newRight, currentBottom);
		
	}
	
	public static float easeInSine(float fraction) {
		return (float) (1 - Math.cos((fraction * Math.PI) / 2));
	}
}
