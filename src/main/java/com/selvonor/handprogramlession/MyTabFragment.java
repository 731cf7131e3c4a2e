/*
 * Builds the "My" tab: a header that shows either the logged-in user or a login prompt, and
 * entries that open collections, feedback, sharing, settings and about. The user is read from
 * AppPrefs in onCreate and again in each onResume, and refreshUserView redraws the header from
 * that field. Tapping the prompt starts a QQ login through QqLoginManager with this fragment as
 * listener. onLoginSuccess stores the returned user, posts a LoginEvent on the default EventBus
 * and redraws.
 */
package com.selvonor.handprogramlession;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.feedback.FeedbackAgent;
import com.bumptech.glide.Glide;
import com.selvonor.handprogramlession.b.UserBean;
import com.selvonor.handprogramlession.a.LoginEvent;
import com.selvonor.handprogramlession.event.ShareAppEvent;
import com.selvonor.handprogramlession.util.AppPrefs;
import com.selvonor.handprogramlession.util.AppUtils;
import com.selvonor.handprogramlession.util.EventTracker;
import com.selvonor.handprogramlession.util.QqLoginManager;
import com.selvonor.handprogramlession.util.ShareUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * “我的”页面
 */
public class MyTabFragment extends Fragment implements QqLoginManager.LoginListener{

    /**
     * Null means no user is logged in, and refreshUserView picks the header mode from it.
     */
    private UserBean userInfo;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userInfo = AppPrefs.getInstance(getContext()).getUserInfo();
    }

    /**
     * These header views stay null until onCreateView runs, and refreshUserView checks for that
     * before drawing.
     */
    private ImageView headImage;
    private TextView usernameView;
    private TextView accountView;
    private View loginContent;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.my_tab_fragment_layout, container, false);
        headImage = (ImageView) view.findViewById(R.id.my_tab_head_image);
        usernameView = (TextView) view.findViewById(R.id.my_tab_head_username);
        accountView = (TextView) view.findViewById(R.id.my_tab_head_account);
        loginContent = view.findViewById(R.id.my_tab_login_content);

        //我的收藏
        view.findViewById(R.id.my_tab_collect_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each entry acts only when AppUtils.checkClickInterval() returns true.
                if (AppUtils.checkClickInterval()) {
                    EventTracker.trackEvent(getContext(), "CLICK_MY_COLLECT_BUTTON");
                    Intent intent = new Intent(getContext(), MyCollectActivity.class);
                    AppUtils.startActivityWithAnim(getActivity(), intent);
                }
            }
        });
        //反馈建议
        view.findViewById(R.id.my_tab_suggest_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.checkClickInterval()) {
                    EventTracker.trackEvent(getContext(), "CLICK_SUGGEST_BUTTON");
                    //意见反馈
                    new FeedbackAgent(getContext()).startDefaultThreadActivity();
                }
            }
        });
        //分享应用
        view.findViewById(R.id.my_tab_share_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.checkClickInterval()) {
                    EventTracker.trackEvent(getContext(), "CLICK_APP_SHARE_BUTTON");
                    ShareUtil.share(getContext(), "分享应用", getString(R.string.share_app_content));
                    // Posts the same ShareAppEvent as the share button in BaseActivity's prompt,
                    // so subscribers treat both paths alike.
                    EventBus.getDefault().post(new ShareAppEvent());
                }
            }
        });
        //设置
        view.findViewById(R.id.my_tab_setting_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.checkClickInterval()) {
                    EventTracker.trackEvent(getContext(), "CLICK_SETTING_BUTTON");
                    Intent intent = new Intent(getContext(), SettingActivity.class);
                    AppUtils.startActivityWithAnim(getActivity(), intent);
                }
            }
        });
        //关于我们
        view.findViewById(R.id.my_tab_about_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.checkClickInterval()) {
                    EventTracker.trackEvent(getContext(), "CLICK_ABOUT_BUTTON");
                    Intent intent = new Intent(getContext(), AboutActivity.class);
                    AppUtils.startActivityWithAnim(getActivity(), intent);
                }
            }
        });

        return view;
    }

    /**
     * 当用户信息后，显示用户信息否则显示登录模块
     */
    private void refreshUserView(){
        // The views exist only after onCreateView() has inflated the layout. A login callback arriving
        // earlier just stores the user, and the refresh is skipped.
        if (headImage != null && usernameView != null && loginContent != null){
            // When logged in, the header loads the avatar with Glide, bound to this fragment's
            // lifecycle, and fills in the name and login type. Otherwise it shows the default head
            // and the login texts.
            if (userInfo != null) {
                //显示头像和昵称
                Glide.with(this).load(userInfo.getAvatarUrl()).into(headImage);
                usernameView.setText(userInfo.getUserName());
                accountView.setText("登录类型:" + userInfo.getFrom());
                // Each refresh replaces the header's click listener, so after a login the header
                // opens the profile instead of starting another login.
                loginContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // There is no login check here because UserInfoActivity reads AppPrefs
                        // itself and finishes at once if no user is stored.
                        Intent intent = new Intent(getActivity(), UserInfoActivity.class);
                        startActivity(intent);
                    }
                });
            }else {
                //点击登录
                headImage.setImageResource(R.mipmap.ic_common_default_head);
                usernameView.setText(getString(R.string.login_suggest_msg));
                accountView.setText(getString(R.string.click_to_login));
                loginContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AppUtils.checkClickInterval()) {
                            // setLoginListener returns the manager, so login() runs on that same
                            // instance, and the result comes back through onLoginSuccess or
                            // onLoginFailed.
                            QqLoginManager.getInstance(getActivity()).setLoginListener(MyTabFragment.this).login();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every onResume() so that a nickname saved by UserInfoActivity, which writes it to
        // AppPrefs, shows here too.
        userInfo = AppPrefs.getInstance(getContext()).getUserInfo();
        refreshUserView();
    }

    @Override
    public void onLoginSuccess(UserBean userInfo) {
        // A null user is ignored, which leaves the login prompt in place.
        if (userInfo != null){
            // The event is posted whether or not this fragment's header views exist yet.
            EventBus.getDefault().post(new LoginEvent(LoginEvent.LoginState.isLogin));
            // Only the field is set here, and the next onResume overwrites it with whatever
            // AppPrefs holds.
            this.userInfo = userInfo;
            String welcome = getResources().getString(R.string.welcome);
            // welcome is a format string, and the user name fills its placeholder.
            Toast.makeText(getContext(), String.format(welcome, this.userInfo.getUserName()), Toast.LENGTH_LONG).show();
            refreshUserView();
        }
    }

    @Override
    public void onLoginFailed() {

    }
}
