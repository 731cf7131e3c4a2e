/*
 * Shows the user stored in AppPrefs: the nickname and, when an avatar URL exists, the avatar. A
 * rename goes through a dialog, then fetches the user's "SsoUser" object from AVOS Cloud by
 * objectId, sets "userName" and saves it. Only after the save succeeds are the bean, the label and
 * AppPrefs updated. Tapping the avatar opens it in ShowImageActivity.
 */
package com.selvonor.handprogramlession;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.bumptech.glide.Glide;
import com.selvonor.handprogramlession.b.UserBean;
import com.selvonor.handprogramlession.main.ArticleContent.ShowImageActivity;
import com.selvonor.handprogramlession.util.AppPrefs;
import com.selvonor.handprogramlession.util.AppUtils;
import com.selvonor.handprogramlession.util.ToastUtils;

public class UserInfoActivity extends BaseActivity {

    private UserBean userInfo;
    private TextView nameView;
    private ImageView headIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userInfo = AppPrefs.getInstance(this).getUserInfo();
        // With no stored user the screen closes before any layout is set, so nothing below runs.
        if (userInfo == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_user_info_layout);
        getSupportActionBar().setTitle("个人信息");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        nameView = (TextView) findViewById(R.id.user_info_name);
        headIcon = (ImageView) findViewById(R.id.user_info_head_icon);
        nameView.setText(userInfo.getUserName());
        //昵称修改
        findViewById(R.id.user_info_name_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FrameLayout container = new FrameLayout(UserInfoActivity.this);
                // 30 dp on every side keeps the field clear of the dialog's edges.
                int top = AppUtils.dpToPx(UserInfoActivity.this, 30);
                int left = AppUtils.dpToPx(UserInfoActivity.this, 30);
                container.setPadding(left, top, left, top);
                final EditText edit = new EditText(UserInfoActivity.this);
                edit.setHint("请输入新昵称");
                // Input is capped at 20 characters.
                edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                edit.setMaxLines(1);
                container.addView(edit);
                AlertDialog.Builder builder = new AlertDialog.Builder(UserInfoActivity.this);
                builder.setTitle("修改昵称");
                builder.setView(container);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The input is trimmed first, so a name of only spaces counts as empty.
                        // The dialog closes either way, and an empty name only shows a toast.
                        String input = edit.getText().toString().trim();
                        if (TextUtils.isEmpty(input))
                            ToastUtils.showToast(UserInfoActivity.this, "昵称不能为空");
                        else {
                            // A final copy for use inside the nested callbacks.
                            final String name = input;
                            AVQuery<AVObject> query = new AVQuery<>("SsoUser");
                            // There are two background steps: fetch the current object by its id,
                            // then save the change. An error in either shows its message and
                            // leaves the local data as it was.
                            query.getInBackground(userInfo.getObjectId(), new GetCallback<AVObject>() {
                                @Override
                                public void done(AVObject object, AVException e) {
                                    if (e != null) {
                                        ToastUtils.showToast(UserInfoActivity.this, e.getMessage());
                                    } else {
                                        // Only the userName field of the fetched object is
                                        // changed.
                                        object.put("userName", name);
                                        object.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(AVException e) {
                                                if (e != null) {
                                                    ToastUtils.showToast(UserInfoActivity.this, e.getMessage());
                                                } else {
                                                    ToastUtils.showToast(UserInfoActivity.this, "修改成功");
                                                    // Local state follows the server only after a
                                                    // successful save. Writing the bean back to AppPrefs
                                                    // lets MyTabFragment show the new name on its next
                                                    // onResume.
                                                    userInfo.setUserName(name);
                                                    nameView.setText(name);
                                                    AppPrefs.getInstance(UserInfoActivity.this).setUserInfo(userInfo);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });
                builder.setNegativeButton("取消", null);
                builder.setCancelable(false);
                builder.show();
            }
        });
        final String avatarUrl = userInfo.getAvatarUrl();
        // With no avatar URL the head row gets no click listener, and headIcon keeps whatever the
        // layout sets.
        if (!TextUtils.isEmpty(avatarUrl)) {
            findViewById(R.id.user_info_head_content).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(UserInfoActivity.this, ShowImageActivity.class);
                    // The URL is passed under the "show_image_url" extra.
                    intent.putExtra("show_image_url", avatarUrl);
                    startActivity(intent);
                }
            });
            //显示头像
            Glide.with(this).load(avatarUrl).into(headIcon);
        }
    }
}
