/*
 * Keeps the context given at construction in a private field and exposes no methods.
 */
package com.selvonor.handprogramlession.view;

import android.content.Context;

/**
 * Loading helper of a list adapter; it keeps the adapter's context.
 */
public class LoadingHelper {

    private Context context;

    public LoadingHelper(Context context) {
        this.context = context;
    }
}
