/*
 * Covers a tab with a semi-transparent layer that asks the user to share the app to unlock it.
 * Pressing the button opens a share sheet and clears the stored lock flag; three seconds later it
 * tells the listener. An UnlockEvent from the EventBus hides the layer and unlocks the same way.
 * The view is subscribed only while attached to a window, so events posted while it is detached
 * are not received.
 */
package com.selvonor.handprogramlession.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.event.UnlockEvent;
import com.selvonor.handprogramlession.util.AppPrefs;
import com.selvonor.handprogramlession.util.EventTracker;
import com.selvonor.handprogramlession.util.ShareUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 解锁View
 */

public class BaseTabUnlockView extends FrameLayout {

    private UnlockListener listener;

    public BaseTabUnlockView(Context context) {
        super(context);
        initView();
    }

    public BaseTabUnlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // Being clickable makes the layer consume taps, so views underneath do not react while it
        // is shown.
        setClickable(true);
        setBackgroundColor(Color.parseColor("#99ffffff"));

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView promptText = new TextView(getContext());
        promptText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.base_tab_unlock_text_size));
        promptText.setText(getResources().getString(R.string.dialog_base_tab_unlock_title));
        promptText.setGravity(Gravity.CENTER);
        linearLayout.addView(promptText);

        // Bottom padding on the prompt, rather than a margin, makes the gap above the button.
        promptText.setPadding(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.base_tab_unlock_margin_top));

        CommonButton shareButton = new CommonButton(getContext());
        shareButton.setText("马上解锁");
        shareButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.base_tab_unlock_button_text_size));
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker.trackEvent(getContext(), "CLICK_UNLOCK_BUTTON");
                ShareUtil.share(getContext(), "分享应用", getResources().getString(R.string.share_app_content));
                // The lock flag is cleared as soon as the share sheet opens, whether or not the
                // user goes on to share.
                AppPrefs.getInstance(getContext()).setLockBaseTab(false);
                AppPrefs.getInstance(getContext()).setShareDialogShown();
                // With no listener set, the preferences are still updated but nothing else changes
                // on screen.
                if (listener != null) {
                    // The listener is called 3000 ms later. The click does not hide this layer
                    // itself.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.onUnlock();
                        }
                    }, 3000);

                }
            }
        });
        linearLayout.addView(shareButton, new LayoutParams(LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelOffset(R.dimen.base_tab_unlock_button_height)));

        LayoutParams layoutParams = new LayoutParams(getResources().getDimensionPixelOffset(R.dimen.base_tab_unlock_content_width), LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        linearLayout.setGravity(Gravity.CENTER);
        addView(linearLayout, layoutParams);
    }

    public void setListener(UnlockListener listener) {
        this.listener = listener;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UnlockEvent event) {
        // Hidden at once, while the listener callback still waits 3000 ms.
        setVisibility(View.GONE);
        AppPrefs.getInstance(getContext()).setLockBaseTab(false);
        if (listener != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onUnlock();
                }
            }, 3000);

        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering and unregistering are paired with attach and detach, so delivery to this
        // view stops once it leaves the window.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called on the main thread through postDelayed, after an unlock.
     */
    public interface UnlockListener {
        void onUnlock();
    }
}
