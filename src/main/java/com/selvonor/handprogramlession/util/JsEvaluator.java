/*
 * Runs a queue of JavaScript statements against one WebView and calls the listener once the queue
 * is drained. Callers enqueue statements, optionally set a listener, then call evaluateAll. On
 * KITKAT and newer, statements run one at a time, and each result callback re-enters evaluateAll
 * to start the next. On older versions, every statement is handed to loadUrl in a single loop, and
 * completion is reported right after dispatch.
 */
package com.selvonor.handprogramlession.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.LinkedList;
import java.util.Queue;

public class JsEvaluator
{
	private final WebView webView;
	private final Queue<String> statements;
	private JsEvaluatorCallback listener;
	
	public JsEvaluator(WebView webView)
	{
		this.webView = webView;
		this.statements = new LinkedList();
	}
	
	public JsEvaluator setListener(JsEvaluatorCallback listener)
	{
		this.listener = listener;
		return this;
	}
	
	public JsEvaluator enqueue(String statement)
	{
		this.statements.offer(statement);
		return this;
	}
	
	public void evaluateAll()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			evaluateNext();
		} else {
			String statement;
			while ((statement = this.statements.poll()) != null) {
				this.webView.loadUrl(statement);
			}
			if (this.listener != null) {
				this.listener.onComplete();
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void evaluateNext()
	{
		// An empty queue, including a call to evaluateAll with nothing enqueued, goes straight to
		// onComplete.
		if (this.statements.isEmpty())
		{
			if (this.listener != null) {
				this.listener.onComplete();
			}
		}
		else
		{
			String jsExecutedStatement = this.statements.poll();
			Log.i("TAG", "ArticleJsEvaluator jsExecutedStatement: " + jsExecutedStatement);
			this.webView.evaluateJavascript(jsExecutedStatement, new ValueCallback()
			{
				public void onReceiveValue(Object value)
				{
					onJsResult((String)value);
				}
				
				public void onJsResult(String value)
				{
					Log.i("TAG", "ArticleJsEvaluator jsExecutedStatement currentTimeMillis: " + System.currentTimeMillis() + " value: " + value);
					// Starting the next statement only from this callback keeps the statements
					// strictly in order.
					evaluateAll();
				}
			});
		}
	}
	
	public static abstract interface JsEvaluatorCallback
	{
		public abstract void onComplete();
	}
}
