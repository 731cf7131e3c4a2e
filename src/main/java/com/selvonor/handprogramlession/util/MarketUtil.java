package com.selvonor.handprogramlession.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MarketUtil
{
	private static List<String> MARKET_PACKAGES = new ArrayList();
	static
	{
		MARKET_PACKAGES.add("com.lenovo.leos.appstore");
		MARKET_PACKAGES.add("com.android.vending");
		MARKET_PACKAGES.add("com.xiaomi.market");
		MARKET_PACKAGES.add("com.qihoo.appstore");
		MARKET_PACKAGES.add("com.wandoujia.phoenix2");
		MARKET_PACKAGES.add("com.baidu.appsearch");
		MARKET_PACKAGES.add("com.tencent.android.qqdownloader");
	}
	
	public static void openMarket(Context context)
	{
		try
		{
			Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// Needed when context is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// When no installed app handles the market URI, startActivity throws
			// ActivityNotFoundException, and the catch turns that into the toast.
			context.startActivity(intent);
		}
		catch (Exception e)
		{
			Toast.makeText(context, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
}
