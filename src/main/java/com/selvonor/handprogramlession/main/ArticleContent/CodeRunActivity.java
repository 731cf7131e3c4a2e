/*
 * Shows a code snippet passed through intent extras in an editor and runs it. onCreate finishes if
 * run_code_string or run_code_language is missing. Otherwise it unescapes HTML entities, wraps the
 * snippet into a fuller program for the language and fills the editor. The run button either hands
 * HTML to RunHtmlActivity with request code 4112, or uses OkHttp to POST cmdline and language form
 * fields to the URL from AppPrefs and shows the JSON reply. The button stays disabled while a run
 * is pending and is re-enabled by the HTTP callbacks or by onActivityResult.
 */
package com.selvonor.handprogramlession.main.ArticleContent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.selvonor.handprogramlession.BaseActivity;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.util.AppPrefs;
import com.selvonor.handprogramlession.util.AppUtils;
import com.selvonor.handprogramlession.util.ToastUtils;
import com.selvonor.handprogramlession.view.RunHtmlActivity;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CodeRunActivity extends Activity implements View.OnClickListener{

    private EditText codeEdit;
    private EditText resultView;
    private Button runButton;
    /**
     * This is lowercased in onCreate and used both to pick the wrapping in wrapCode and as the
     * "language" form field.
     */
    private String language;
    private OkHttpClient httpClient;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_code_layout);
        codeEdit = (EditText)findViewById(R.id.run_code_edit_view);
        resultView = (EditText)findViewById(R.id.run_code_result_view);
        runButton = (Button)findViewById(R.id.run_code_button);
        httpClient = new OkHttpClient();
        findViewById(R.id.run_code_exit).setOnClickListener(this);
        Intent intent = getIntent();
        if(intent == null){
            finish();
            return;
        }
        String tempCode = intent.getStringExtra("run_code_string");
        language = intent.getStringExtra("run_code_language");
        if(TextUtils.isEmpty(tempCode)||TextUtils.isEmpty(language)){
            finish();
            return;
        }
        language = language.toLowerCase();

        // Decoding comes before wrapping so wrapCode's marker checks see real characters. For
        // example, "&lt;?php" becomes "<?php" and is not wrapped a second time.
        tempCode = wrapCode(decodeHtmlEntities(tempCode));

        codeEdit.setText(tempCode);
        // Puts the cursor at the end of the prefilled code.
        codeEdit.setSelection(tempCode.length());

        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whitespace-only input does nothing and leaves the button enabled.
                String code =codeEdit.getText().toString().trim();
                if(TextUtils.isEmpty(code)){
                    return;
                }
                // Disabling the button blocks a second concurrent run. Every outcome below, or
                // onActivityResult for HTML, restores it.
                runButton.setClickable(false);
                runButton.setText("运行中...");
                if("html".equals(language)){
                    Intent intent = new Intent(CodeRunActivity.this,RunHtmlActivity.class);
                    intent.putExtra("html_code_tag",code);
                    // Returns early with no network call. The button comes back in
                    // onActivityResult, which checks the same 4112.
                    AppUtils.startActivityForResultWithAnim(CodeRunActivity.this,intent,4112);
                    return;
                }
                FormBody requestBody = new FormBody.Builder()
                        .add("cmdline",code)
                        .add("language",language)
                        .build();
                Request request = new Request.Builder()
                        .url(AppPrefs.getInstance(CodeRunActivity.this).getCodeRunUrl())
                        .post(requestBody)
                        .build();
                // enqueue calls back on an OkHttp background thread, so view changes are posted
                // with runOnUiThread.
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(runButton != null){
                                    runButton.setClickable(true);
                                    runButton.setText("开始运行");
                                }

                            }
                        });
                        ToastUtils.showToast(CodeRunActivity.this,e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(runButton != null){
                                    runButton.setClickable(true);
                                    runButton.setText("开始运行");
                                }

                            }
                        });
                        // The reply is expected to be JSON with a "stat" field and a "result" that
                        // is either an array or a single value.
                        String rString = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(rString);
                            String stat = jsonObject.optString("stat");
                            StringBuilder sbBuilder = new StringBuilder("");
                            // Array elements are joined with newlines and no trailing one, so
                            // ["a","b"] becomes "a\nb". A non-array result is taken as a plain
                            // string.
                            JSONArray jsonArray = jsonObject.optJSONArray("result");
                            if(jsonArray == null){
                                sbBuilder.append(jsonObject.optString("result"));
                            }else {
                                for(int i=0;i<jsonArray.length();i++){
                                    sbBuilder.append(jsonArray.getString(i));
                                    if(i!=jsonArray.length()-1){
                                        sbBuilder.append("\n");
                                    }
                                }
                            }
                            final String result = sbBuilder.toString();
                            // Only a stat of "1" shows the text in resultView. Any other stat
                            // shows the same text as a toast instead.
                            if("1".equals(stat)){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(resultView != null){
                                            resultView.setText("运行结果:\n"+result);
                                        }

                                    }
                                });
                            }else {
                                ToastUtils.showToast(CodeRunActivity.this,result);
                            }
                        } catch (JSONException e) {
                            ToastUtils.showToast(CodeRunActivity.this, "返回结果解析错误");
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Each branch looks for a marker, ignoring case, and adds boilerplate only when it is missing.
     * Python gets a coding header, PHP gets open and close tags, and Java gets a bare main method
     * with no class. C checks for "main()", while C++ checks for "#include". For example, C code
     * printf("hi"); becomes a main with stdio.h and return 0. Any other language is returned
     * unchanged.
     */
    private String wrapCode(String code){
        if("python".equalsIgnoreCase(language)){
            if(!code.toLowerCase().contains("#coding")){
                code = "#coding=UTF-8\n" + code;
            }
        }else if("php".equalsIgnoreCase(language)){
            if(!code.toLowerCase().contains("<?php")){
                code = "<?php \n" + code;
                code = code +"\n?>";
            }
        }else if("java".equalsIgnoreCase(language)){
            if(!code.toLowerCase().contains("main(string[]")){
                code = "public static void main(String[] args) {\n"+code+"\n}";
            }
        }else if("c".equalsIgnoreCase(language)){
            if(!code.toLowerCase().contains("main()")){
                code = "#include <stdio.h>\n int main()\n{\n" + code +"\n  return 0;\n}";
            }
        }else if("c++".equalsIgnoreCase(language)){
            if(!code.toLowerCase().contains("#include")){
                code = "#include <iostream>\nusing namespace std;\n int main()\n{\n" + code +"\n  return 0;\n}";
            }
        }else if("html".equalsIgnoreCase(language)){
            // needBody is decided before wrapping. A fragment without <html> gets a document
            // skeleton, with a body added only if it had none.
            boolean needBody = !code.toLowerCase().contains("<body>");
            if(!code.toLowerCase().contains("<html>")){
                code = "<!DOCTYPE html>\n" +
                        "<html>\n" +
                        "<head>\n" +
                        "<meta charset=\"utf-8\">\n" +
                        "<title>Html测试</title>\n" +
                        "</head>\n" +
                        (needBody? "<body>\n"+code+"\n</body>":code) +
                        "\n</html>";
            }
        }
        return code;
    }

    /**
     * &amp; is replaced last, so "&amp;lt;" ends as "&lt;" rather than "<". <br> becomes a
     * newline.
     */
    private String decodeHtmlEntities(String code){
        return code.replaceAll("<br>", "\n").replaceAll("&gt;",">")
                .replaceAll("&lt;","<").replaceAll("&quot;","\"")
                .replaceAll("&nbsp;"," ")
                .replaceAll("&apos;","'").replaceAll("&amp;", "&");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the request code used for RunHtmlActivity and re-enables the button whatever the
        // result code.
        if(4112 == requestCode){
            if(runButton != null){
                runButton.setClickable(true);
                runButton.setText("开始运行");
            }
        }
    }

    /**
     * Only the exit view uses this listener. It hides the keyboard before closing.
     */
    @Override
    public void onClick(View view) {
        if(codeEdit != null){
            BaseActivity.HideKeyboard(codeEdit);
        }
        finish();
    }
}
