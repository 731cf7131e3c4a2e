/*
 * Tests call reset() in @Before and then drive screens through these helpers. click and idle drain
 * the main looper so store callbacks and posted work finish before assertions. save, find and
 * logIn go through the real store calls, while texts and findText search view trees. All
 * reflection goes through setStatic, which turns a missing field into an AssertionError so a
 * renamed field fails at once.
 */
package com.selvonor.handprogramlession;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.selvonor.handprogramlession.b.UserBean;
import com.selvonor.handprogramlession.util.AppPrefs;
import com.selvonor.handprogramlession.util.AppUtils;
import com.selvonor.handprogramlession.util.CounterCache;
import com.selvonor.handprogramlession.util.DeviceInfo;
import com.selvonor.handprogramlession.util.FlagStore;
import com.selvonor.handprogramlession.util.QqLoginManager;
import com.selvonor.handprogramlession.util.StringSetCache;
import com.tencent.tauth.Tencent;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests. Robolectric gives every test a new application but keeps static fields,
 * so reset() drops the app's process-wide singletons that would still hold the last test's
 * context, prefs or subscribers, and makes image loads fail at once instead of going out to the
 * internet.
 */
public final class AppFixture {

    private AppFixture() {
    }

    public static void reset() {
        // Each listed class must declare a static field named instance, or setStatic throws.
        // Nulling it drops the object tied to the previous test's application.
        for (Class<?> type : new Class<?>[]{AppPrefs.class, QqLoginManager.class, CounterCache.class,
                FlagStore.class, StringSetCache.class, DeviceInfo.class, CrashHandler.class}) {
            setStatic(type, "instance", null);
        }
        // EventBus.getDefault keeps its bus in defaultInstance. Clearing it drops subscribers left
        // by activities that a test never destroyed.
        setStatic(EventBus.class, "defaultInstance", null);
        // Put back to false so a state left by one test does not carry into the next.
        setStatic(BaseActivity.class, "shareDialogPending", false);
        // With no account set, a login click finds none, which
        // loginWithoutAccountKeepsTheLoginBlock relies on.
        Tencent.setAccount(null, null, null, null);
        noImageDownloads();
        allowClick();
    }

    /** Image loads fail at once instead of going to the internet. */
    private static void noImageDownloads() {
        // Uses AppUtils.appContext, so reset() only works after the application has set that
        // field. The registration replaces Glide's loader for URLs to streams.
        Glide.get(AppUtils.appContext).register(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @Override
            public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
                return (url, width, height) -> new DataFetcher<InputStream>() {
                    @Override
                    public InputStream loadData(Priority priority) throws IOException {
                        // Every load throws at once, so Glide ends each request as failed without
                        // any network traffic.
                        throw new IOException("offline: " + url);
                    }

                    @Override
                    public void cleanup() {
                    }

                    @Override
                    public String getId() {
                        // Using the URL as the id keeps different images apart in Glide's keys.
                        return url.toString();
                    }

                    @Override
                    public void cancel() {
                    }
                };
            }

            @Override
            public void teardown() {
            }
        });
    }

    /** Lets the next click pass AppUtils.checkClickInterval, as if 500 ms had gone by. */
    public static void allowClick() {
        setStatic(AppUtils.class, "lastClickTime", 0L);
    }

    /** Clicks a view as a user would and runs what the click posted. */
    public static void click(View view) {
        // Resetting first means two clicks in one test are not dropped for being too close
        // together.
        allowClick();
        view.performClick();
        idle();
    }

    /** Runs every callback waiting on the main looper (the store answers there). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves an object through the store's own calls: fields come as key, value pairs. */
    public static AVObject save(String className, Object... keyValues) {
        AVObject object = new AVObject(className);
        // The arguments are read two at a time: save("SsoUser", "userName", "a", "openId", "b")
        // puts two fields. An odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            object.put((String) keyValues[i], keyValues[i + 1]);
        }
        object.saveInBackground();
        // Runs the save's callback so callers can read getObjectId() from the returned object, as
        // logIn does.
        idle();
        return object;
    }

    /** Runs a query through the store and returns the rows it found. */
    public static List<AVObject> find(AVQuery<AVObject> query) {
        final List<AVObject> found = new ArrayList<>();
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // found is filled only inside this callback, so it stays empty until idle() runs.
                found.addAll(list);
            }
        });
        idle();
        return found;
    }

    /** Logs a user in as the app keeps it: a saved SsoUser and its UserBean in AppPrefs. */
    public static AVObject logIn(String name) {
        // The openId comes from the name, so "小红" gives "open-小红", and two logins with one name
        // share it.
        AVObject user = save("SsoUser", "userName", name, "openId", "open-" + name);
        UserBean bean = new UserBean();
        bean.setObjectId(user.getObjectId());
        bean.setUserName(name);
        // Storing the bean is what makes AppPrefs.getUserInfo() non-null, and that is what
        // SettingActivity and the tests treat as logged in.
        AppPrefs.getInstance(AppUtils.appContext).setUserInfo(bean);
        return user;
    }

    /** The texts of the visible views under root. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view is skipped together with all its children, so a hidden section
        // adds no texts.
        if (view.getVisibility() != View.VISIBLE) return;
        // EditText and Button are TextViews too, so their texts are collected as well.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The first TextView in the tree that shows text, or the first EditText when text is null. */
    public static TextView findText(View view, String text) {
        // With text null the first EditText found depth-first matches, whatever it shows.
        // Otherwise the text must be equal exactly, so "课程 " does not match "课程". Unlike texts(),
        // hidden views are searched too.
        if (text == null ? view instanceof EditText
                : view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        // The instanceof test in the condition also guards the cast, so a view that is not a group
        // runs no iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
