package com.selvonor.handprogramlession.main.course;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.selvonor.handprogramlession.AppFixture;
import com.selvonor.handprogramlession.MainActivity;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.main.CourseDetail.CourseDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CourseTabTest {

    @Before
    public void setUp() {
        AppFixture.reset();
    }

    /** Job 3: the 课程 tab lists the courses with IsSubject true; a tap opens that course's detail. */
    @Test
    public void listsSubjectCoursesAndOpensDetail() {
        AVObject java = AppFixture.save("Tag_2", "name", "Java", "themeColor", "#3F51B5", "IsSubject", true);
        AppFixture.save("Tag_2", "name", "随笔", "themeColor", "#009688", "IsSubject", false);
        MainActivity activity = openCourseTab();
        View list = activity.findViewById(R.id.course_tab_fragment_content);
        assertNull(AppFixture.findText(list, "随笔"));

        AppFixture.click((View) AppFixture.findText(list, "Java").getParent());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(java.getObjectId(), ((AVObject) intent.getParcelableExtra("tag_object_flag")).getObjectId());
        CourseDetailActivity detail = Robolectric.buildActivity(CourseDetailActivity.class, intent).setup().get();
        assertEquals("Java", ((TextView) detail.findViewById(R.id.course_detail_name)).getText().toString());
    }

    private static MainActivity openCourseTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppFixture.idle();
        AppFixture.click(AppFixture.findText(activity.findViewById(R.id.main_tab_strip), "课程"));
        return activity;
    }
}
