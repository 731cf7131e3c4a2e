/*
 * Turns an incoming push broadcast into a status-bar notification that opens the referenced
 * article. Only intents carrying the app's own action are handled. The payload is a JSON string
 * under the push library's data extra, and it is read for the alert text and article_id. Tapping
 * the notification starts ArticleActivity with that id, and the notification then clears itself.
 */
package com.selvonor.handprogramlession.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.avos.avoscloud.AVOSCloud;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.main.ArticleContent.ArticleActivity;

import org.json.JSONObject;

public class CustomReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("push", "receive push");
		try {
			String action = intent.getAction();
			if (!action.equals("com.selvonor.handprogramlession")) {
				return;
			}
			Bundle bundle = intent.getExtras();
			// Missing extras, a missing payload or a missing JSON field throws here, and the empty
			// catch below drops the push without showing anything.
			JSONObject json = new JSONObject(bundle.getString("com.avos.avoscloud.Data"));
			String alert = json.getString("alert");
			String articleId = json.getString("article_id");
			
			Intent targetActivity = new Intent(AVOSCloud.applicationContext, ArticleActivity.class);
			targetActivity.putExtra("article_id", articleId);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
			// extras, so a tap always opens the latest article_id.
			PendingIntent contentIntent = PendingIntent.getActivity(AVOSCloud.applicationContext, 0, targetActivity,
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(AVOSCloud.applicationContext).setSmallIcon(R.mipmap.ic_launcher)
					.setContentTitle(AVOSCloud.applicationContext.getResources().getString(R.string.app_name)).setContentText(alert).setTicker(alert);
			builder.setContentIntent(contentIntent);

			builder.setAutoCancel(true);

			NotificationManager notificationManager = (NotificationManager) AVOSCloud.applicationContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Because the id is fixed, each new push replaces the notification already shown
			// instead of adding another.
			notificationManager.notify(10086, builder.build());
		} catch (Exception e) {
		}
	}
}
