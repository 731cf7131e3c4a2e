/*
 * Robolectric tests of ArticleListFragment in two modes. In the first it is the 教程 tab of
 * CourseDetailActivity, listing a tag's articles through Lession_Tag links ordered by createTime.
 * In the second it is a search list hosted in a bare FragmentActivity. Helpers seed linked
 * articles, find the fragment among the manager's fragments, read card titles from view holders,
 * and fetch stored records through a callback that AppFixture.idle flushes. The tests cover paging
 * in pages of 8, pull refresh, read marking and reading progress saved on stop, case-insensitive
 * title search, a superseded search, comment-count events and the retry view after a failed query.
 */
package com.selvonor.handprogramlession.main.Lession;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.GetCallback;
import com.selvonor.handprogramlession.AppFixture;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.a.NamedFlag;
import com.selvonor.handprogramlession.main.ArticleContent.ArticleActivity;
import com.selvonor.handprogramlession.main.CourseDetail.CourseDetailActivity;
import com.selvonor.handprogramlession.util.AppPrefs;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticleListTest {

    private AVObject tag;

    @Before
    public void setUp() {
        AppFixture.reset();
        // Every Lession_Tag link saved by these tests points at this tag.
        tag = AppFixture.save("Tag_2", "name", "Java", "themeColor", "#336699");
    }

    /** Saves an article of the tag; a larger age sorts it further down the list. */
    private AVObject saveArticle(String title, int age) {
        AVObject article = AppFixture.save("Lession_2", "Title", title, "Content", "<p>" + title + "</p>");
        // createTime is 1000000 ms minus age. Age 0 gives 1000000 and age 9 gives 999991; the list
        // puts the latest first, so A0 heads it and age -1 lands above every other article.
        AppFixture.save("Lession_Tag", "tag", tag, "lession", article, "createTime", new Date(1000000L - age));
        return article;
    }

    private static ArticleListFragment fragment(FragmentActivity activity) {
        // The detail screen holds several tabs, so the list is found by type instead of by id; if
        // no fragment is found the test fails at once.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ArticleListFragment) {
                return (ArticleListFragment) fragment;
            }
        }
        throw new AssertionError("no article list");
    }

    private static RecyclerView list(FragmentActivity activity) {
        return fragment(activity).getView().findViewById(R.id.recyclerView);
    }

    /** The course detail screen as the course list opens it; its 教程 tab is the article list. */
    private ActivityController<CourseDetailActivity> openCourse(AVObject course) {
        // These are the extra keys the course list uses. The course is optional, and without it
        // the tab still lists the tag's articles.
        Intent intent = new Intent().putExtra("tag_object_flag", tag);
        if (course != null) {
            intent.putExtra("course_object_flag", course);
        }
        ActivityController<CourseDetailActivity> controller = Robolectric.buildActivity(CourseDetailActivity.class, intent).setup();
        // Lets the background queries deliver before a test reads the list.
        AppFixture.idle();
        return controller;
    }

    private static ArticleListFragment search(String... keys) {
        // A bare host tests search mode apart from the detail screen.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ArticleListFragment fragment = new ArticleListFragment();
        fragment.setListType(ArticleListFragment.ListType.IS_SEARCH);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // All keys are submitted before idle, so with two keys the first query is still pending
        // when the second one starts.
        for (String key : keys) {
            fragment.search(key);
        }
        AppFixture.idle();
        return fragment;
    }

    private static String title(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for positions that are not laid out, so
        // this is only called for rows on screen.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.card_title)).getText().toString();
    }

    private static AVObject fetch(String className, String id) {
        // A one-element array lets the anonymous callback hand out its result, which is read only
        // after idle has run the callback.
        final AVObject[] found = new AVObject[1];
        new AVQuery<AVObject>(className).getInBackground(id, new GetCallback<AVObject>() {
            @Override
            public void done(AVObject object, AVException e) {
                found[0] = object;
            }
        });
        AppFixture.idle();
        return found[0];
    }

    @Test
    public void tagListPagesRefreshesAndRecordsReading() {
        // Ten articles aged 0 to 9, so A0 is the latest and A9 the oldest.
        for (int i = 0; i < 10; i++) {
            saveArticle("A" + i, i);
        }
        AVObject course = AppFixture.save("UserStudyCourse", "Tag", tag, "subjectFinishCount", 0);
        ActivityController<CourseDetailActivity> controller = openCourse(course);
        CourseDetailActivity activity = controller.get();
        RecyclerView list = list(activity);
        // The first page holds 8 of the 10 articles, with the latest on top.
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals("A0", title(list, 0));

        // Scrolling far down reaches the end of the list and loads the next page, which holds the
        // remaining 2, making 10.
        list.scrollBy(0, 100000);
        AppFixture.idle();
        assertEquals(10, list.getAdapter().getItemCount());

        AVObject newest = saveArticle("New", -1);
        list.scrollBy(0, -100000);
        // A refresh reloads from the first page, so the count falls back to 8 and the new article
        // (age -1) leads.
        fragment(activity).onRefresh();
        AppFixture.idle();
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals("New", title(list, 0));

        TextView title = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_title);
        // The colour is taken before the tap, because opening an article marks its row as read and
        // rebinds the row in another colour.
        int unread = title.getCurrentTextColor();
        AppFixture.click(list.findViewHolderForAdapterPosition(0).itemView);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ArticleActivity.class.getName(), started.intent.getComponent().getClassName());
        // The article screen gets the article id as a string extra and is started for a result.
        assertEquals(newest.getObjectId(), started.intent.getStringExtra("article_id"));
        assertEquals(272, started.requestCode);
        title = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_title);
        assertNotEquals(unread, title.getCurrentTextColor());

        // Pausing and stopping the activity is what writes the reading progress: the last read
        // article and readPercent go to the course record, and the article id goes to AppPrefs
        // keyed by the tag id.
        controller.pause().stop();
        AppFixture.idle();
        AVObject saved = fetch("UserStudyCourse", course.getObjectId());
        assertEquals(newest.getObjectId(), saved.getAVObject("lastReadLession").getObjectId());
        assertEquals("9%", saved.getString("readPercent"));
        assertEquals(newest.getObjectId(), AppPrefs.getInstance(activity).getCourseLessionHistory(tag.getObjectId()));
    }

    @Test
    public void searchFindsTitleWordIgnoringCase() {
        // "Learn JAVA fast" and "javascript basics" both contain "java" in some case, while
        // "Python" does not.
        AppFixture.save("Lession_2", "Title", "Learn JAVA fast");
        AppFixture.save("Lession_2", "Title", "javascript basics");
        AppFixture.save("Lession_2", "Title", "Python");
        RecyclerView list = search("Java").getView().findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Learn JAVA fast", title(list, 0));
        assertEquals("javascript basics", title(list, 1));
    }

    @Test
    public void searchSubmittedWhileOneRunsShowsOnlyItsOwnRows() {
        AppFixture.save("Lession_2", "Title", "Java");
        AppFixture.save("Lession_2", "Title", "Python");
        // Two searches submitted back to back: only the rows of the later one may remain, so the
        // results of the earlier query must be dropped.
        RecyclerView list = search("Java", "Python").getView().findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Python", title(list, 0));
    }

    @Test
    public void pagingStopsAfterAShortPage() {
        for (int i = 0; i < 10; i++) {
            saveArticle("A" + i, i);
        }
        // Without a course record the tab still pages through the tag's articles.
        RecyclerView list = list(openCourse(null).get());
        list.scrollBy(0, 100000);
        AppFixture.idle();
        assertEquals(10, list.getAdapter().getItemCount());
        // The second page held only 2 rows, fewer than 8, so the fragment must stop paging. This
        // older article (age 100) would otherwise be appended at the end.
        saveArticle("Late", 100);
        // A small upward scroll followed by a long downward one gives the scroll listener a second
        // chance to ask for more.
        list.scrollBy(0, -10);
        list.scrollBy(0, 100000);
        AppFixture.idle();
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void commentEventsMoveARowsCount() {
        // A comment count of 0 keeps the count label hidden.
        AVObject data = AppFixture.save("ArticleData", "CommentsCount", 0);
        AVObject article = AppFixture.save("Lession_2", "Title", "T", "ArticleData", data);
        AppFixture.save("Lession_Tag", "tag", tag, "lession", article, "createTime", new Date());
        RecyclerView list = list(openCourse(null).get());
        TextView count = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_comment_num);
        assertEquals(View.GONE, count.getVisibility());
        // Each NamedFlag for this article id with true adds one comment, so two posts give "评论:2".
        EventBus.getDefault().post(new NamedFlag(article.getObjectId(), true));
        EventBus.getDefault().post(new NamedFlag(article.getObjectId(), true));
        AppFixture.idle();
        // The row is rebound after the events, so the label is looked up again from the current
        // holder.
        count = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_comment_num);
        assertEquals("评论:2", count.getText().toString());
    }

    @Test
    public void badSearchOffersRetry() {
        AppFixture.save("Lession_2", "Title", "Java");
        // "[" is no valid pattern, so the query fails and the retry icon replaces the list.
        ViewGroup loading = search("[").getView().findViewById(R.id.article_fragment_avi);
        // The view at index 1 of the loading container is the retry view.
        assertEquals(View.VISIBLE, loading.getChildAt(1).getVisibility());
    }
}
