/*
 * Robolectric tests cover the code-run screen. It takes a language and code from its intent, shows
 * the prepared code in an editor and, on run, posts it to a code-run service or opens an HTML
 * page. Each test starts a local CodeRunServer and stores its URL in AppPrefs so the screen talks
 * to it, and tearDown stops the server. The run helper clicks run and polls until either output
 * text or a new snackbar appears. Other tests check how code is wrapped per language and that
 * missing input closes the screen.
 */
package com.selvonor.handprogramlession.main.ArticleContent;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.selvonor.handprogramlession.AppFixture;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.util.AppPrefs;
import com.selvonor.handprogramlession.view.RunHtmlActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import coderun.CodeRunServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CodeRunTest {

    private CodeRunServer server;

    @Before
    public void setUp() throws Exception {
        AppFixture.reset();
        server = new CodeRunServer().start();
        // The URL is stored before any screen opens, so every run in the test goes to this server.
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).setCodeRunUrl(server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Either extra may be null or empty, and the missing-input test relies on that.
     */
    private static CodeRunActivity open(String language, String code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CodeRunActivity.class);
        intent.putExtra("run_code_language", language);
        intent.putExtra("run_code_string", code);
        return Robolectric.buildActivity(CodeRunActivity.class, intent).setup().get();
    }

    private static String code(CodeRunActivity activity) {
        return ((EditText) activity.findViewById(R.id.run_code_edit_view)).getText().toString();
    }

    /** Clicks run and waits (at most 20 s) until the output or an error shows. */
    private static String run(CodeRunActivity activity) throws InterruptedException {
        EditText result = (EditText) activity.findViewById(R.id.run_code_result_view);
        // The snackbar shown before the click, which may be null, is remembered so that only a new
        // one counts as an answer.
        Snackbar before = SnackbarManager.getCurrentSnackbar();
        AppFixture.click(activity.findViewById(R.id.run_code_button));
        // 400 rounds of 50 ms give the 20 s limit. Each round idles first so callbacks can reach
        // the views.
        for (int i = 0; i < 400; i++) {
            AppFixture.idle();
            Snackbar snackbar = SnackbarManager.getCurrentSnackbar();
            // Output wins over a snackbar. An error comes back prefixed with "toast:" and followed
            // by the snackbar text.
            if (result.length() > 0) return result.getText().toString();
            if (snackbar != before) return "toast:" + snackbar.getText();
            Thread.sleep(50);
        }
        throw new AssertionError("no answer from the code-run service");
    }

    @Test
    public void eachServedLanguageRunsAndShowsItsOutput() throws Exception {
        // "<br>" becomes a line break and "&amp;" becomes "&" before sending. The output follows a
        // result label line.
        CodeRunActivity python = open("Python", "print(6*7)<br>print('a&amp;b')");
        assertEquals("运行结果:\n42\na&b", run(python));
        // Once the answer arrives, the button shows its idle label again.
        assertEquals("开始运行", ((Button) python.findViewById(R.id.run_code_button)).getText().toString());

        // Bare C and C++ statements get wrapped into a program, so they run as shown.
        assertEquals("运行结果:\n7", run(open("C", "printf(\"%d\\n\", 3 + 4);")));
        assertEquals("运行结果:\n7", run(open("C++", "cout << 3 + 4 << endl;")));
        assertEquals("运行结果:\n42", run(open("Java", "System.out.println(6 * 7);")));
    }

    @Test
    public void runErrorShowsAsToast() throws Exception {
        // The language name is matched regardless of case, and the service's error text ends up in
        // the snackbar.
        String answer = run(open("python", "raise ValueError('boom')"));
        assertTrue(answer, answer.startsWith("toast:") && answer.contains("ValueError: boom"));
    }

    @Test
    public void unreachableServiceShowsToastAndFreesTheButton() throws Exception {
        CodeRunActivity activity = open("python", "print(1)");
        // Stopping the server before clicking makes the request fail.
        server.stop();
        assertTrue(run(activity).startsWith("toast:"));
        Button button = (Button) activity.findViewById(R.id.run_code_button);
        assertEquals("开始运行", button.getText().toString());
        assertTrue(button.isClickable());
        // A fresh server is started so that tearDown has a running one to stop.
        server = new CodeRunServer().start();
    }

    @Test
    public void htmlOpensRunHtmlActivity() {
        CodeRunActivity activity = open("html", "<p>#1 100%</p>");
        AppFixture.click(activity.findViewById(R.id.run_code_button));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RunHtmlActivity.class.getName(), started.getComponent().getClassName());
        // Code without html or body tags is wrapped into a full page, with the code on its own
        // line inside body.
        assertTrue(started.getStringExtra("html_code_tag").contains("<body>\n<p>#1 100%</p>\n</body>"));
        RunHtmlActivity page = Robolectric.buildActivity(RunHtmlActivity.class, started).setup().get();
        assertFalse(page.isFinishing());
        // The code reaches the page whole, '#' and '%' included.
        assertEquals(started.getStringExtra("html_code_tag"),
                shadowOf((WebView) page.findViewById(R.id.run_html_webview)).getLastLoadDataWithBaseURL().data);
        Button button = (Button) activity.findViewById(R.id.run_code_button);
        // The button keeps its running label while the page is open. It returns to the idle label
        // when the page's result comes back, here cancelled with no data.
        assertEquals("运行中...", button.getText().toString());
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals("开始运行", button.getText().toString());
    }

    @Test
    public void missingLanguageOrCodeCloses() {
        // A null language or empty code makes the screen finish at once.
        assertTrue(open(null, "print(1)").isFinishing());
        assertTrue(open("python", "").isFinishing());
    }

    @Test
    public void codeIsWrappedPerLanguageOnlyWhenNeeded() {
        // Python gets a coding line in front unless it already has one, and that check ignores
        // case.
        assertEquals("#coding=UTF-8\nprint(1)", code(open("python", "print(1)")));
        assertEquals("#CODING=gbk\nx", code(open("python", "#CODING=gbk\nx")));
        // PHP is wrapped in open and close tags unless an opening tag is present in any case.
        assertEquals("<?php \necho 1;\n?>", code(open("php", "echo 1;")));
        assertEquals("<?PHP echo 1; ?>", code(open("php", "<?PHP echo 1; ?>")));
        // Java statements are wrapped in a main method, and code that already declares main is
        // kept as is.
        assertEquals("public static void main(String[] args) {\nf();\n}", code(open("java", "f();")));
        String javaMain = "class A { public static void main(String[] a) {} }";
        assertEquals(javaMain, code(open("Java", javaMain)));
        // C statements get the stdio include and a main that returns 0. Code with its own main is
        // left alone.
        assertEquals("#include <stdio.h>\n int main()\n{\nputs(\"x\");\n  return 0;\n}", code(open("c", "puts(\"x\");")));
        assertEquals("int main(){return 0;}", code(open("c", "int main(){return 0;}")));
        assertTrue(code(open("c++", "cout << 1;")).startsWith("#include <iostream>\nusing namespace std;\n int main()\n{\ncout << 1;"));
        // A C++ snippet that already has an include line is left as is even without main.
        assertEquals("#include <x>", code(open("C++", "#include <x>")));
        assertEquals("<html><p/></html>", code(open("html", "<html><p/></html>")));
        // A page that has only a body gets the doctype, head and html wrapper, while a full html
        // page is kept unchanged.
        String withBody = code(open("html", "<body>b</body>"));
        assertTrue(withBody.startsWith("<!DOCTYPE html>") && withBody.contains("</head>\n<body>b</body>\n</html>"));
        // Other languages only get HTML entities decoded.
        assertEquals("x < y", code(open("ruby", "x &lt; y")));
    }
}
