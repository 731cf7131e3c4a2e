/*
 * Shows the about screen. It puts the app name from resources and the package version name held by
 * DeviceInfo into two text views, and adds an up arrow to the action bar.
 */
package com.selvonor.handprogramlession;

import android.os.Bundle;
import android.widget.TextView;

import com.selvonor.handprogramlession.util.DeviceInfo;

/**
 * 关于我们：应用名称和版本
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setTitle("关于我们");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView nameView = (TextView) findViewById(R.id.about_app_name);
        nameView.setText(getString(R.string.app_name));
        TextView versionView = (TextView) findViewById(R.id.about_version);
        // DeviceInfo.init runs in MyApplication.onCreate, which comes before any activity starts.
        versionView.setText("版本 " + DeviceInfo.getInstance().packageVersionName);
    }
}
