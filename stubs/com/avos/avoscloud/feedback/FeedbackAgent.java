package com.avos.avoscloud.feedback;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the cloud SDK's FeedbackAgent (我的 → 反馈建议): opens the stand-in feedback
 * screen (FeedbackActivity), which saves the user's text in the in-process store.
 */
public class FeedbackAgent {

    private final Context context;

    public FeedbackAgent(Context context) {
        this.context = context;
    }

    public void startDefaultThreadActivity() {
        context.startActivity(new Intent(context, FeedbackActivity.class));
    }
}
