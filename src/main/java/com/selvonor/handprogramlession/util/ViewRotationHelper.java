package com.selvonor.handprogramlession.util;

import android.view.View;

import java.util.HashMap;

public class ViewRotationHelper
{
	/**
	 * Holds one entry per view so stopRotation can find it. Starting a view again replaces its
	 * entry, and stopRotation does not remove it.
	 */
	private static HashMap<View, com.b.a.a_2> animators = new HashMap();
	
	public static void startRotation(View view)
	{
		if (view != null)
		{
			com.b.a.k animator = com.b.a.g.a(view, "rotation", 
					new float[] { 0.0F, 359.0F });
			animator.b(500L);
			animator.a(-1);
			animator.b(1);
			animator.a();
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
				com.b.a.a_2 animator = (com.b.a.a_2)animators.get(view);
				if (animator != null) {
					animator.b();
				}
			}
		}
	}
}
