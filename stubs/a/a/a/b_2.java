package a.a.a;

import android.support.v7.app.AppCompatActivity;

/**
 * Stand-in for the swipe-back library's activity base (BaseActivity's parent): an
 * AppCompatActivity that keeps the swipe-to-close switch; no gesture is wired to it.
 */
public class b_2 extends AppCompatActivity {

    private boolean swipeBackEnabled = true;

    /** Swipe-to-close on or off. */
    public void b(boolean enable) {
        swipeBackEnabled = enable;
    }
}
