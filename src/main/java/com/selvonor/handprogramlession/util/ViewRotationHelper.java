package com.selvonor.handprogramlession.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

import java.util.HashMap;

public class ViewRotationHelper
{
	/**
	 * Holds one entry per view so stopRotation can find it. Starting a view again replaces its
	 * entry, and stopRotation removes it.
	 */
	private static HashMap<View, Animator> animators = new HashMap();
	
	public static void startRotation(View view)
	{
		if (view != null)
		{
			ValueAnimator animator = ObjectAnimator.ofFloat(view, "rotation", 
					new float[] { 0.0F, 359.0F });
			animator.setDuration(500L);
			animator.setRepeatCount(ValueAnimator.INFINITE);
			animator.setRepeatMode(ValueAnimator.RESTART);
			animator.start();
			if (animators == null) {
				animators = new HashMap();
			}
			animators.put(view, animator);
		}
	}
	
	public static void stopRotation(View view)
	{
		if (view != null) {
			if (animators == null) {
				animators = new HashMap();
			} else {
				Animator animator = animators.remove(view);
				if (animator != null) {
					animator.cancel();
				}
			}
		}
	}
}
