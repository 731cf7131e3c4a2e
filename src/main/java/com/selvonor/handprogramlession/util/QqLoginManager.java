/*
 * Runs a QQ login and then syncs the user to a cloud table. login() records a click event and
 * starts the SDK login. On ret 0 it stores the openid and token, fetches the profile, and looks up
 * a row with this openId in the table named by TagUtils.getSsoUserName. It updates the first
 * matching row or creates a new one, then re-reads the row and stores a UserBean in AppPrefs
 * before reporting success. An error at any stage reports onLoginFailed, while a cancel at either
 * SDK stage reports nothing.
 */
package com.selvonor.handprogramlession.util;

import android.app.Activity;
import android.util.Log;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.selvonor.handprogramlession.b.UserBean;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class QqLoginManager
{
	private Tencent tencent;
	private Activity activity;
	private static QqLoginManager instance;
	private LoginListener listener;
	
	/**
	 * The last Activity passed is the one the login runs with.
	 */
	public static synchronized QqLoginManager getInstance(Activity activity)
	{
		if (instance == null) {
			instance = new QqLoginManager(activity);
		}
		// Callbacks read this field when they run, so an Activity passed in after login() has
		// started is used by the later stages.
		instance.activity = activity;

		return instance;
	}
	
	private QqLoginManager(Activity activity)
	{
		// The SDK client is created once, from the application context of the first Activity, and
		// later getInstance calls reuse it.
		this.tencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity.getApplicationContext());

		this.activity = activity;
	}
	
	public void login()
	{
		HashMap<String, String> params = new HashMap();
		params.put("isLogin", "true");
		EventTracker.trackEvent(this.activity, "CLICK_LOGIN_BUTTON", params);

		this.tencent.login(this.activity, "all", new IUiListener()
		{
			public void onComplete(Object object)
			{
				Log.d("QQOpen", "onComplete");
				try
				{
					JSONObject json = (JSONObject)object;
					// A missing ret, openid, access_token or expires_in throws, and the outer
					// catch reports a failed login.
					int ret = json.getInt("ret");
					// A non-zero ret counts as a failed login.
					if (ret == 0)
					{
						String openId = json.getString("openid");
						String accessToken = json.getString("access_token");
						String expires = json.getString("expires_in");
						// The openid and token are stored on the SDK client so that getQQToken
						// carries them into the profile request, and getOpenId supplies the openId
						// that the queries below use.
						QqLoginManager.this.tencent.setOpenId(openId);
						QqLoginManager.this.tencent.setAccessToken(accessToken, expires);
						new UserInfo(QqLoginManager.this.activity, QqLoginManager.this.tencent.getQQToken()).getUserInfo(new IUiListener()
						{
							public void onComplete(Object response)
							{
								// A null profile response counts as a failure.
								if (response == null)
								{
									if (QqLoginManager.this.listener != null) {
										QqLoginManager.this.listener.onLoginFailed();
									}
									return;
								}
								try
								{
									JSONObject jsonResponse = (JSONObject)response;
									int ret = jsonResponse.getInt("ret");
									// A missing nickname or figureurl_2 throws JSONException,
									// which the catch below reports as a failure.
									final String nickname = jsonResponse.getString("nickname");
									final String figureUrl = jsonResponse.getString("figureurl_2");
									final UserBean userBean = new UserBean();
									userBean.setUserName(nickname);
									userBean.setAvatarUrl(figureUrl);
									userBean.setUniqueId(DeviceInfo.getInstance().deviceId);

									// The same table name is used for the lookup, the new row and
									// createWithoutData, so all three refer to one table.
									AVQuery<AVObject> query = new AVQuery(TagUtils.getSsoUserName(QqLoginManager.this.activity));
									query.whereEqualTo("openId", QqLoginManager.this.tencent.getOpenId());

									query.findInBackground(new FindCallback<AVObject>()
									{
										public void done(List<AVObject> entries, AVException e)
										{
											if (e != null)
											{
												if (QqLoginManager.this.listener != null) {
													QqLoginManager.this.listener.onLoginFailed();
												}
											}
											else
											{
												AVObject ob = new AVObject(TagUtils.getSsoUserName(QqLoginManager.this.activity));
												// When rows already exist, the first match becomes
												// the row to update, and createWithoutData points at
												// its objectId. Otherwise the save creates a new
												// row.
												if ((entries != null) && (entries.size() > 0)) {
													AVObject avOb = entries.get(0);
													ob = AVObject.createWithoutData(TagUtils.getSsoUserName(QqLoginManager.this.activity), avOb.getObjectId());
												}
												ob.put("userName", nickname);
												ob.put("openId", QqLoginManager.this.tencent.getOpenId());
												ob.put("avatarUrl", figureUrl);
												ob.put("udid", DeviceInfo.getInstance().deviceId);

												ob.saveInBackground(new SaveCallback()
												{
													public void done(AVException e)
													{
														if (e != null)
														{
															if (QqLoginManager.this.listener != null) {
																QqLoginManager.this.listener.onLoginFailed();
															}
														}
														else
														{
															// The row is re-read after saving to fill the bean's
															// objectId and from fields from the stored row.
															AVQuery<AVObject> query = new AVQuery(TagUtils.getSsoUserName(QqLoginManager.this.activity));
															query.whereEqualTo("openId", QqLoginManager.this.tencent.getOpenId());
															query.findInBackground(new FindCallback<AVObject>()
															{
																public void done(List<AVObject> entries, AVException e)
																{
																	// A null or empty result reports failure, and when
																	// rows are duplicated the first one is used.
																	if ((entries != null) && (entries.size() != 0))
																	{
																		AVObject avOb = entries.get(0);
																		userBean.setObjectId(avOb.getObjectId());
																		userBean.setFrom(avOb.getString("from"));
																		// The user is written to AppPrefs before
																		// onLoginSuccess, so the listener can read it from
																		// there.
																		AppPrefs.getInstance(QqLoginManager.this.activity).setUserInfo(userBean);
																		if (QqLoginManager.this.listener != null) {
																			QqLoginManager.this.listener.onLoginSuccess(userBean);
																		}
																	}
																	else
																	{
																		if (QqLoginManager.this.listener != null) {
																			QqLoginManager.this.listener.onLoginFailed();
																		}
																	}
																}
															});
														}
													}
												});
											}
										}
									});
								}
								catch (Exception e)
								{
									e.printStackTrace();
									if (QqLoginManager.this.listener != null) {
										QqLoginManager.this.listener.onLoginFailed();
									}
								}
							}
							
							public void onError(UiError error)
							{
								if (QqLoginManager.this.listener != null) {
									QqLoginManager.this.listener.onLoginFailed();
								}
							}
							
							// A cancelled profile request calls neither listener method.
							public void onCancel() {}
						});
					}
					else if (QqLoginManager.this.listener != null) {
						QqLoginManager.this.listener.onLoginFailed();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					if (QqLoginManager.this.listener != null) {
						QqLoginManager.this.listener.onLoginFailed();
					}
				}
			}
			
			public void onError(UiError error)
			{
				if (QqLoginManager.this.listener != null) {
					QqLoginManager.this.listener.onLoginFailed();
				}
			}
			
			// A cancelled login calls neither listener method.
			public void onCancel() {}
		});
	}
	
	public QqLoginManager setLoginListener(LoginListener listener)
	{
		// The listener lives on the shared instance, so setting it again replaces the receiver of
		// callbacks for any login already in flight.
		this.listener = listener;
		return instance;
	}
	
	public static abstract interface LoginListener
	{
		public abstract void onLoginSuccess(UserBean userBean);
		
		public abstract void onLoginFailed();
	}
}
