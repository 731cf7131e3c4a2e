/*
 * Adds no behaviour of its own. The parent's context-only constructor gives a vertical,
 * non-reversed layout.
 */
package com.selvonor.handprogramlession.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical LinearLayoutManager for the app's lists; LessionAdapter installs its load-more
 * listener only for this type.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }
}
