package com.selvonor.handprogramlession.util;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.avos.avoscloud.AVObject;
import com.selvonor.handprogramlession.AppFixture;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.main.ArticleContent.ArticleActivity;
import com.selvonor.handprogramlession.view.SuperToolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        AppFixture.reset();
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void push(String action, String data) {
        Intent intent = new Intent(action);
        intent.putExtra("com.avos.avoscloud.Data", data);
        app.sendBroadcast(intent);
        AppFixture.idle();
    }

    @Test
    public void pushPostsANotificationThatOpensTheArticle() {
        AVObject data = AppFixture.save("ArticleData", "CommentsCount", 0);
        AVObject article = AppFixture.save("Lession_2", "Title", "推送的文章", "Content", "<p>正文</p>",
                "ArticleData", AVObject.createWithoutData("ArticleData", data.getObjectId()));
        push("com.selvonor.handprogramlession", "{\"alert\":\"新文章上线\",\"article_id\":\"" + article.getObjectId() + "\"}");

        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("新文章上线", shadowOf(posted.get(0)).getContentText().toString());
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(ArticleActivity.class.getName(), tap.getComponent().getClassName());

        ArticleActivity opened = Robolectric.buildActivity(ArticleActivity.class, tap).setup().get();
        AppFixture.idle();
        assertEquals("推送的文章", ((SuperToolbar) opened.findViewById(R.id.article_content_toolbar)).getTitle().toString());
    }

    @Test
    public void onlyCompletePushesOfThisActionNotifyAndTheLatestWins() {
        push("other.action", "{\"alert\":\"a\",\"article_id\":\"1\"}");
        push("com.selvonor.handprogramlession", "{\"alert\":\"a\"}");
        push("com.selvonor.handprogramlession", "not json");
        assertTrue(notifications.getAllNotifications().isEmpty());

        push("com.selvonor.handprogramlession", "{\"alert\":\"a\",\"article_id\":\"first\"}");
        push("com.selvonor.handprogramlession", "{\"alert\":\"b\",\"article_id\":\"second\"}");
        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("second", shadowOf(posted.get(0).contentIntent).getSavedIntent().getStringExtra("article_id"));
    }
}
