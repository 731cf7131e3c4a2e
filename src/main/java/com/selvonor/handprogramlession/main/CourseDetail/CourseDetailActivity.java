/*
 * Shows one course tag with its colour, logo and a two-page pager, and lets the signed-in user add
 * or remove that course from their studyCourses relation on the AVOS cloud backend. onCreate takes
 * the tag and any study-course record from saved state or the intent extras, builds the header and
 * tabs, and for a signed-in user fetches the backend user record and calls syncStudyCourse(false)
 * to learn the current state. The action button, a StartCourseEvent or a completed QQ login lead
 * to syncStudyCourse(true), which adds or removes the enrolment depending on the studying flag.
 * Each result is pushed to the pager adapter through updateCourse and mirrored in the studying
 * flag and the button text.
 */
package com.selvonor.handprogramlession.main.CourseDetail;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVRelation;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.bumptech.glide.Glide;
import com.selvonor.handprogramlession.BaseActivity;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.b.UserBean;
import com.selvonor.handprogramlession.a.LoginEvent;
import com.selvonor.handprogramlession.a.NamedObject;
import com.selvonor.handprogramlession.event.StartCourseEvent;
import com.selvonor.handprogramlession.util.AppPrefs;
import com.selvonor.handprogramlession.util.AppUtils;
import com.selvonor.handprogramlession.util.QqLoginManager;
import com.selvonor.handprogramlession.util.TagUtils;
import com.selvonor.handprogramlession.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CourseDetailActivity extends BaseActivity implements QqLoginManager.LoginListener{

   private ViewPager viewPager;
    private TextView nameView;
    private ImageView iconView;
    private TextView actionButton;

    /**
     * Course tag being shown; onCreate stops before setContentView when it is null, so every later
     * step may assume it is set.
     */
    AVObject tagObject;
    /**
     * The user's UserStudyCourse record for this tag, or null when not enrolled; it is handed to
     * the pager and replaced after each sync.
     */
    AVObject courseObject;

    private View topContentView;

    private PagerSlidingTabStrip tabStrip;
    private CourseDetailPagerAdapter pagerAdapter;

    /**
     * Backend user record fetched by object id; syncStudyCourse does nothing until it is set.
     */
    private AVObject userObject;

    /**
     * Locally stored user info; null means logged out, which sends an action-button tap to the
     * login dialog instead of the enrol toggle.
     */
    private UserBean currentUser;

    /**
     * Whether the user is enrolled; it decides the button text and whether syncStudyCourse(true)
     * removes the course or adds it.
     */
    private boolean studying;

    /**
     * Both objects are stored as parcelables under the same keys the intent extras use, so
     * onCreate reads either source the same way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(tagObject!=null){
            outState.putParcelable("tag_object_flag", tagObject);
        }
        if(courseObject!=null){
            outState.putParcelable("course_object_flag", courseObject);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only fills fields that are still null, keeping any value onCreate already read.
        if(tagObject==null){
            tagObject = savedInstanceState.getParcelable("tag_object_flag");
        }
        if(courseObject==null){
            courseObject = savedInstanceState.getParcelable("course_object_flag");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        b(false);
        // Saved state wins over the intent: the extras are read only for objects that are still
        // null after restoring.
        if(savedInstanceState!=null){
            tagObject = savedInstanceState.getParcelable("tag_object_flag");
            courseObject = savedInstanceState.getParcelable("course_object_flag");
        }
        if(tagObject==null)
            tagObject = getIntent().getExtras().getParcelable("tag_object_flag");

        if(courseObject==null)
            courseObject = getIntent().getExtras().getParcelable("course_object_flag");


        // Without a tag there is nothing to show, so the activity stops here with no layout set.
        if(tagObject ==null){
            return;
        }
        // Starts as enrolled only when a study-course record was passed in; the server check below
        // can change this.
        studying = courseObject!=null;
        currentUser = AppPrefs.getInstance(this).getUserInfo();
        setContentView(R.layout.activity_course_detail);
        topContentView = findViewById(R.id.course_detail_top_content);
        // The tag's themeColor string, parsed with Color.parseColor, tints the header, the status
        // bar, the tab background and the tab dividers.
        String color = tagObject.getString("themeColor");
        topContentView.setBackground(new ColorDrawable(Color.parseColor(color)));
        setStatusBarColor(color);
        nameView = (TextView) findViewById(R.id.course_detail_name);
        nameView.setText(tagObject.getString("name"));
        iconView = (ImageView) findViewById(R.id.course_detail_icon);
        Glide.with(this)
                .load(tagObject.getString("logo"))
                .dontAnimate()
                .into(iconView);
        findViewById(R.id.course_detail_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.course_detail_viewpager);

        // The adapter gets the course record as it stands now, possibly null; later changes reach
        // the pages through updateCourse.
        pagerAdapter = new CourseDetailPagerAdapter(getSupportFragmentManager(), tagObject, courseObject);
        viewPager.setAdapter(pagerAdapter);

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.course_detail_tabstrip);
        tabStrip.setIndicatorColor(Color.parseColor("#ffffff"));
        tabStrip.setBackground(new ColorDrawable(Color.parseColor(color)));

        tabStrip.setShouldExpand(true);
        // Indicator height, underline height and text size are given in dp and turned into pixels
        // by AppUtils.dpToPx.
        tabStrip.setIndicatorHeight(AppUtils.dpToPx(this, 3));
        tabStrip.setTabPaddingLeftRight(0);
        tabStrip.setDividerColor(Color.parseColor(color));
        tabStrip.setUnderlineHeight(AppUtils.dpToPx(this, 3));
        tabStrip.setTextColor(Color.parseColor("#ffffff"));
        tabStrip.setTextSize(AppUtils.dpToPx(this, 15));

        // Binding the strip must follow setAdapter, because the strip reads page count and titles
        // from the pager's adapter.
        tabStrip.setViewPager(viewPager);

        actionButton = (TextView) findViewById(R.id.course_detail_add);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-out user is offered a QQ login; on success onLoginSuccess goes on to
                // confirmUnenroll, so the one tap still reaches the toggle.
                if(currentUser==null){
                    AlertDialog.Builder alertDialogBuilder = ToastUtils.createAlertDialog(CourseDetailActivity.this, "提示", "是否立即登录?");

                    alertDialogBuilder.setPositiveButton("立即登录",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            QqLoginManager.getInstance(CourseDetailActivity.this).setLoginListener(CourseDetailActivity.this).login();
                        }
                    });
                    alertDialogBuilder.setNegativeButton("下次吧",null);
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.show();
                }else{
                    confirmUnenroll();
                }
            }
        });
        // For a logged-in user, loads the backend record whose object id matches the stored user,
        // then syncs without user action, so only state, button and pager are refreshed.
        if(currentUser !=null){

            AVQuery<AVObject> query = new AVQuery<AVObject>(TagUtils.getSsoUserName(this));
            query.getInBackground(currentUser.getObjectId(), new GetCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException avException) {
                    if (avException != null){
                        ToastUtils.showToast(CourseDetailActivity.this,avException.getMessage());
                    }else{
                        userObject = avObject;
                        syncStudyCourse(false);
                    }

                }

            });
        }

        // Registers for StartCourseEvent posted from the subject list; onDestroy removes the
        // registration.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles the action button. When enrolled it asks first, because removing the course deletes
     * study progress. When not enrolled it goes straight to unenroll, which in that state adds the
     * course. It does nothing while logged out.
     */
    private void confirmUnenroll() {
        if(currentUser !=null){
            if(studying){
                AlertDialog.Builder alertDialogBuilder = ToastUtils.createAlertDialog(CourseDetailActivity.this, "提示", "取消课程将导致学习进度丢失，是否继续?");

                alertDialogBuilder.setPositiveButton("立即取消",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unenroll();
                    }
                });
                alertDialogBuilder.setNegativeButton("再考虑下",null);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.show();
            }else{
                unenroll();
            }
        }
    }

    /**
     * Makes sure userObject is loaded, fetching it first when needed, then runs
     * syncStudyCourse(true); that method chooses add or remove from the studying flag.
     */
    private void unenroll() {
        if(userObject ==null){

            AVQuery<AVObject> query = new AVQuery<AVObject>(TagUtils.getSsoUserName(this));
            query.getInBackground(currentUser.getObjectId(), new GetCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException avException) {
                    if (avException != null){
                        ToastUtils.showToast(CourseDetailActivity.this,avException.getMessage());
                    }else{
                        userObject = avObject;
                        syncStudyCourse(true);
                    }

                }

            });
        }else{
            syncStudyCourse(true);
        }

    }

    /**
     * Queries the user's studyCourses relation for records pointing at this tag. With userAction
     * false it only records the state. With userAction true it deletes every match when studying,
     * or creates one when not studying and none exists. When the server already matches the
     * requested change, only local state is aligned. Example: studying is true but the query
     * returns no rows, so it reports the course as already cancelled and resets to not studying.
     */
    private void syncStudyCourse(final boolean userAction) {
        if(userObject !=null){

            AVRelation<AVObject> relation = userObject.getRelation("studyCourses");
            AVQuery<AVObject> query = relation.getQuery();
            // The Tag field is matched against a pointer built from the tag's id in class Tag_2,
            // without fetching that object.
            query.whereEqualTo("Tag",AVObject.createWithoutData("Tag_2",tagObject.getObjectId()));
            query.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    if(e!=null){
                        ToastUtils.showToast(CourseDetailActivity.this, e.getMessage());
                    }else{
                        boolean isEmpty = list.size() ==0;
                        if(userAction){
                            // An existing record becomes courseObject before the branch, so later
                            // steps work on the server copy.
                            if(!isEmpty){
                                courseObject = list.get(0);
                            }
                            if(studying){

                                // The server already has no record, so local state is reset
                                // without deleting anything.
                                if(isEmpty){
                                    ToastUtils.showToast(CourseDetailActivity.this,"该课程已取消");
                                    courseObject = null;
                                    pagerAdapter.updateCourse(null);
                                    studying = false;
                                    updateActionButton();
                                }else{
                                    // For each matching record, the items of its subjectHistory
                                    // relation and the StudySubjectSet rows pointing at it are
                                    // deleted in the background; these callbacks ignore the
                                    // outcome, and the record deletion below does not wait for
                                    // them.
                                    for(int i = 0;i<list.size();i++){
                                        list.get(i).getRelation("subjectHistory").getQuery().deleteAllInBackground(new DeleteCallback() {
                                            @Override
                                            public void done(AVException e) {

                                            }
                                        });
                                        AVQuery<AVObject> query = new AVQuery<AVObject>("StudySubjectSet");
                                        query.whereEqualTo("studyCourse",AVObject.createWithoutData("UserStudyCourse", list.get(i).getObjectId()));
                                        query.deleteAllInBackground(new DeleteCallback() {
                                            @Override
                                            public void done(AVException e) {

                                            }
                                        });
                                    }

                                    ArrayList<AVObject> toDelete = new ArrayList<AVObject>();
                                    toDelete.addAll(list);
                                    // The records are deleted in one batch; local state changes
                                    // only when that batch succeeds.
                                    AVObject.deleteAllInBackground(toDelete, new DeleteCallback() {
                                        @Override
                                        public void done(AVException e) {
                                            if(e!=null){
                                                ToastUtils.showToast(CourseDetailActivity.this, e.getMessage());
                                            }else{

                                                // Local state is cleared only after the records are
                                                // gone, and a LoginEvent is posted, as
                                                // onLoginSuccess and addStudyCourse also do after a
                                                // change.
                                                courseObject = null;
                                                pagerAdapter.updateCourse(null);
                                                ToastUtils.showToast(CourseDetailActivity.this,"取消课程成功");
                                                EventBus.getDefault().post(new LoginEvent());
                                                studying = false;
                                                updateActionButton();
                                            }
                                        }
                                    });
                                }
                            }else{
                                // Not studying: an empty result means a new record is created; a
                                // non-empty result means the course already exists on the server,
                                // so only local state is updated.
                                if(isEmpty){
                                    addStudyCourse();
                                }else{
                                    ToastUtils.showToast(CourseDetailActivity.this,"该课程已添加");
                                    pagerAdapter.updateCourse(list.get(0));
                                    studying = true;
                                    updateActionButton();
                                }
                            }
                        }else{
                            // Passive sync makes the button follow the server. The pager is
                            // touched only while courseObject is null. Example: the intent gave a
                            // record and the server returns one, so studying becomes true, the
                            // pager keeps the passed record and courseObject is replaced by the
                            // server's.
                            studying = !isEmpty;
                            updateActionButton();
                            if(!isEmpty&&list.get(0)!=null&&courseObject==null){
                                pagerAdapter.updateCourse(list.get(0));
                            }else if(courseObject==null){
                                pagerAdapter.updateCourse(null);
                            }
                            if(!isEmpty){
                                courseObject = list.get(0);
                            }
                        }

                    }
                }
            });
        }
    }

    /**
     * Text depends only on studying; call this after every change to that flag.
     */
    private void updateActionButton() {
        if(studying){
            actionButton.setText(getString(R.string.lession_studying));
        }else{
            actionButton.setText(getString(R.string.lession_start));
        }
    }

    /**
     * Creates a UserStudyCourse for this tag with subjectFinishCount 0. Only after that save
     * succeeds is it added to the user's studyCourses relation and the user saved. Local state
     * changes only after the second save, so a failure at either step leaves studying false.
     */
    private void addStudyCourse() {
        final AVObject studyCourse = new AVObject("UserStudyCourse");
        studyCourse.put("Tag",AVObject.createWithoutData("Tag_2",tagObject.getObjectId()));
        studyCourse.put("subjectFinishCount",0);
        studyCourse.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if(e!=null){
                    ToastUtils.showToast(CourseDetailActivity.this, e.getMessage());
                }else{
                    // userObject is set here, since this method is only reached from
                    // syncStudyCourse, which requires it.
                    userObject.getRelation("studyCourses").add(studyCourse);
                    userObject.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if(e!=null){
                                ToastUtils.showToast(CourseDetailActivity.this, e.getMessage());
                            }else{
                                ToastUtils.showToastWithDuration(CourseDetailActivity.this,"添加课程成功,学习完后请到首页答题巩固学习效果",true);
                                courseObject = studyCourse;
                                pagerAdapter.updateCourse(studyCourse);
                                EventBus.getDefault().post(new LoginEvent());
                                studying = true;
                                updateActionButton();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Stores the user from the QQ login and carries on with the tap that started it; userObject is
     * still null here, so unenroll fetches it before syncing.
     */
    @Override
    public void onLoginSuccess(UserBean userBean) {
        this.currentUser = userBean;
        EventBus.getDefault().post(new LoginEvent());
        confirmUnenroll();
    }

    @Override
    public void onLoginFailed() {
        ToastUtils.showToast(this,"登录失败");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NamedObject event) {

    }
    /**
     * Posted when the user agrees to start the course from the subject list; it runs the toggle
     * directly, which adds the course while studying is false. It does nothing until userObject
     * has been loaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StartCourseEvent event) {
        syncStudyCourse(true);

    }
}
