/*
 * Shows two switches and a logout button. Each switch is read from AppPrefs when the page opens
 * and written back on every toggle, so a change is stored at once with no save step. Logging out
 * clears the stored user, posts a LoginEvent to whichever screens subscribe, and closes the page.
 */
package com.selvonor.handprogramlession;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import com.selvonor.handprogramlession.a.LoginEvent;
import com.selvonor.handprogramlession.util.AppPrefs;

import org.greenrobot.eventbus.EventBus;

/**
 * 设置：阅读进度、评论弹幕的开关，退出登录
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        getSupportActionBar().setTitle("设置");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //显示阅读进度
        SwitchCompat readPercentSwitch = (SwitchCompat) findViewById(R.id.setting_read_percent_switch);
        // The checked state is set before the listener is attached, so restoring the stored value
        // does not write it back.
        readPercentSwitch.setChecked(AppPrefs.getInstance(this).isNeedShowReadPercent());
        readPercentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.getInstance(SettingActivity.this).setNeedShowReadPercent(isChecked);
            }
        });

        //显示评论弹幕
        SwitchCompat commentBarrageSwitch = (SwitchCompat) findViewById(R.id.setting_comment_barrage_switch);
        commentBarrageSwitch.setChecked(AppPrefs.getInstance(this).isNeedShowCommentBarrage());
        commentBarrageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.getInstance(SettingActivity.this).setNeedShowCommentBarrage(isChecked);
            }
        });

        //退出登录，只在已登录时显示
        View logoutButton = findViewById(R.id.setting_logout_button);
        // A stored user is what counts as logged in here, and the visibility is decided only once,
        // when the page is created.
        logoutButton.setVisibility(AppPrefs.getInstance(this).getUserInfo() != null ? View.VISIBLE : View.GONE);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user is cleared before the event is posted, so a subscriber that reads
                // AppPrefs in its handler already sees no user.
                AppPrefs.getInstance(SettingActivity.this).setUserInfo(null);
                EventBus.getDefault().post(new LoginEvent(LoginEvent.LoginState.isLoginOut));
                // The page closes right after the event, returning to whichever screen opened it.
                finish();
            }
        });
    }
}
