package com.selvonor.handprogramlession.util;

import android.view.View;

import java.util.HashMap;

public class ViewRotationHelper
{
	/**
	 * Holds one entry per view so stopRotation can find it. Starting a view again replaces its
	 * entry, and stopRotation removes it.
	 */
	private static HashMap<View, android.animation.Animator> animators = new HashMap();
	
	public static void startRotation(View view)
	{
		if (view != null)
		{
			android.animation.ValueAnimator animator = android.animation.ObjectAnimator.ofFloat(view, "rotation", 
					new float[] { 0.0F, 359.0F });
			animator.setDuration(500L);
			animator.setRepeatCount(-1);
			animator.setRepeatMode(1);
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
				android.animation.Animator animator = (android.animation.Animator)animators.remove(view);
				if (animator != null) {
					animator.cancel();
				}
			}
		}
	}
}
