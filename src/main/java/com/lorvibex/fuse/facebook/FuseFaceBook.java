/*
 * Bridges Facebook sessions and Graph requests to native code, reporting every outcome through
 * Jni.OnEventMessage with a status of 0 for success or -1 for failure. Each public action stores
 * its arguments in fields, sets a single pending-event slot and calls Login. Login either runs the
 * pending action at once on an open session, or opens a session and runs the action after the user
 * lookup succeeds. The object also registers itself as a broadcast receiver so that activity
 * results reach the session, and it unregisters when a destroy message arrives.
 */
package com.lorvibex.fuse.facebook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.lorvibex.fuse.Jni;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// Native event codes: 6/4 = Facebook; 48 login, 49 logout, 50 friends, 51 post on wall, 52 like.
public class FuseFaceBook extends BroadcastReceiver {
	
	static final String LOG_TAG 			= "FuseFaceBook";
	static final boolean mDebug 			= false;

    /**
     * These read permissions are requested on every login through openActiveSession.
     */
    private String[] mPermissions = 
    	new String[]{"offline_access","read_stream", "email", "friends_birthday", "status_update"};
    
    /**
     * Set only after a successful /me lookup; Login needs both this and mbLoggedin before it skips
     * re-authentication.
     */
    private String mFBUID = null;
    private String mLikeID = null;
    
    /**
     * Filled by PostOnWall and used later by processPost, so a second post made before login
     * completes replaces the first.
     */
    private Bundle mPostBundle = null;
    private String mPostString = null;
    
    private boolean mbLoggedin = false;
    /**
     * Holds one of the k constants. Only one deferred action is kept, and a newer request
     * overwrites it before login finishes.
     */
    private int mPendingEvent = 0;
    private Activity mActivity;
    private Activity mContext;

    private static final int kNone = 0;
    private static final int kPostOnWall = 1;
    private static final int kLike = 2;
    private static final int kGetFriends = 3;

	/**
	 * Registers for the custom broadcast at once; the receiver stays registered until a destroy
	 * message arrives.
	 */
	public FuseFaceBook (Activity context, String szAppId) {
		mContext = context;
		Settings.setApplicationId(szAppId);
		mContext.registerReceiver(this, new IntentFilter("com.lorvibex.fuse.custom.message"));
	}
	
    public void Initialize(String szAppID) {
		Settings.setApplicationId(szAppID);
    }
    

	/**
	 * Builds a fresh session and opens it only if a cached token was loaded or login UI is
	 * allowed; otherwise it returns null and leaves the active session alone. The session must
	 * become the active one before openForRead, because the process methods and onReceive all read
	 * Session.getActiveSession().
	 */
	private static Session openActiveSession(Activity activity, boolean allowLoginUI,
	    Session.StatusCallback callback, List<String> permissions) {
	    Session.OpenRequest openRequest = new Session.OpenRequest(activity)
	        .setPermissions(permissions).setCallback(callback);
	    Session session = new Session.Builder(activity).build();
	    if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())
	        || allowLoginUI) {
	        Session.setActiveSession(session);
	        session.openForRead(openRequest);
	        return session;
	    }
	    return null;
	}
	
 	void login() {
		openActiveSession(mContext, true, new Session.StatusCallback() {
			@Override
			public void call(final Session session, SessionState state, Exception exception) {  
				if (session.isOpened())
				{
					// The /me request supplies the user ID that native code receives as the login
					// payload (event 48), before any deferred action runs.
					Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {  
						@Override  
						public void onCompleted(GraphUser user, Response response) {  
							if (user != null)
							{
								mFBUID = user.getId();
								mbLoggedin = true;
								Jni.OnEventMessage(6, 4, 48, 0, mFBUID);
								// Runs the action that caused this login, then clears the slot so
								// the action cannot repeat on a later state change.
								switch (mPendingEvent) 
								{
									case kPostOnWall:
										processPost();
										break;
									case kLike:
										processLike();
										break;
									case kGetFriends:
										processFriends();
										break;
									case kNone:
										break;
								}
								mPendingEvent = kNone;
							}
							else
							{
								mPendingEvent = kNone;
								mbLoggedin = false;
								Jni.OnEventMessage(6, 4, 48, -1, "login error");
							}
						}
					});	
				}
				else if (state.isClosed())
				{
					// A closed session counts as a failed login and drops the deferred action.
					mPendingEvent = kNone;
					mbLoggedin = false;
					Jni.OnEventMessage(6, 4, 48, -1, "login error");
				}
			}
		}, Arrays.asList(mPermissions));
	}

	public void Login()
	{
		// Runs on the UI thread because opening a session may show login UI; callers on other
		// threads post here and return at once.
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				Session session = Session.getActiveSession();
				// All four checks must hold. After Logout, mbLoggedin is false, so a fresh login
				// is forced even though mFBUID is still set.
				if (session != null && session.isOpened() && mFBUID != null && mbLoggedin) 
				{
					switch (mPendingEvent) 
					{
						case kPostOnWall:
							processPost();
							break;
						case kLike:
							processLike();
							break;
						case kGetFriends:
							processFriends();
							break;
						case kNone:
							break;
					}
					mPendingEvent = kNone;
				}
				else
				{
					login();
				}
			}
		});
	}
	
	public void Logout()
	{
		Session session = Session.getActiveSession();
		if (session != null) 
		{
			// Clears the cached token so that a later openActiveSession cannot reuse it through
			// CREATED_TOKEN_LOADED.
			session.closeAndClearTokenInformation();
		}
		mbLoggedin = false;
		// Logout is reported as successful whether or not a session existed.
		Jni.OnEventMessage(6, 4, 49, 0, "logout");
	}

	public void Like(String PostID)
	{
		// Stored in a field because processLike may run later, after login.
		mLikeID = PostID;
		mPendingEvent = kLike;
		Login();
	}

	public void GetFriends(boolean apponly)
	{
		mPendingEvent = kGetFriends;
		Login();
	}

	public void PostOnWall(String Message, String Description, String File, String Link, String Name) 
	{
		
		// A new bundle is built on each call; Message goes under the caption key.
		mPostBundle = new Bundle();
        mPostBundle.putString("name", Name);
        mPostBundle.putString("link", Link);
        mPostBundle.putString("caption", Message);
        mPostBundle.putString("description", Description);
        mPostBundle.putString("picture", File);
        
		mPendingEvent = kPostOnWall;
		Login();
	}

	/**
	 * Posts mPostBundle to me/feed asynchronously; with no active session nothing is sent and no
	 * event is reported.
	 */
	public void processPost() 
	{
		Session session = Session.getActiveSession();
		if (session != null) 
		{
			Request.Callback callback = new Request.Callback() 
			{
				@Override
				public void onCompleted(Response response) {
					JSONObject graphResponse = null;
					try
					{
						GraphObject go = response.getGraphObject();
						if (go != null)
							graphResponse = go.getInnerJSONObject();
						
					}
					catch (Exception ex)
					{
						Jni.OnEventMessage(6, 4, 51, -1, ex.getMessage());
					}
					
					// postId stays null when the response had no graph object or no id field.
					String postId = null;
					if (graphResponse != null) 
					{
						try 
						{
							postId = graphResponse.getString("id");
						}
						catch (JSONException e) 
						{
							Jni.OnEventMessage(6, 4, 51, -1, "JSON Error");
						}
					} 
					// The response error decides the outcome. On success the post ID is reported
					// as event 51 with status 0 and recorded in mPostString.
					FacebookRequestError error = response.getError();
					if (error != null) 
					{
						Jni.OnEventMessage(6, 4, 51, -1, error.getErrorMessage());
					} 
					else
					{
						mPostString = postId;
						Jni.OnEventMessage(6, 4, 51, 0, postId);
					}
				}
			};
			
			Request request = new Request(session, "me/feed", mPostBundle, HttpMethod.POST, callback);
			
			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		}
	}
	
	public void processLike() 
	{
		Session session = Session.getActiveSession();
		if (session != null) 
		{
			Request.Callback callback = new Request.Callback() 
			{
				@Override
				public void onCompleted(Response response) {
					FacebookRequestError error = response.getError();
					if (error != null) 
					{
						Jni.OnEventMessage(6, 4, 52, -1, error.getErrorMessage());
					} 
					else
					{
						Jni.OnEventMessage(6, 4, 52, 0, mLikeID);
					}
				}
			};
			
			// The Graph path is the stored post ID plus /likes, e.g. "123_456/likes"; on success
			// that same ID is reported as event 52.
			Request request = new Request(session, mLikeID + "/likes", null, HttpMethod.POST, callback);
			
			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		}
	}

	public void processFriends() 
	{
		final Session session = Session.getActiveSession();
		

		if (session != null) 
		{
			Request.Callback callback = new Request.Callback() 
			{
				@Override
				public void onCompleted(Response response) {
					FacebookRequestError error = response.getError();
					if (error != null) 
					{
						Jni.OnEventMessage(6, 4, 50, -1, error.getErrorMessage());
					} 
					else
					{
						// The response is read as a multi-result, and its data list is cast to
						// users.
						GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class);
				        GraphObjectList<GraphObject> data = multiResult.getData();
				        List<GraphUser> friends = data.castToListOf(GraphUser.class);
						// The payload starts with the user's own ID, and each friend's ID is
						// appended after a comma. For example, own ID 10 with friends 20 and 30
						// gives "me:10,20,30"; with no friends it is just "me:10".
						String returnString = "me:" + mFBUID;
						String retString = "me:" + mFBUID;
						for (GraphUser user : friends) 
						{
							boolean installed = false;
							if (user.getProperty("installed") != null) installed = (Boolean)user.getProperty("installed");
							retString = retString + ",";
							retString = retString + "name:";
							retString = retString + user.getName();
							retString = retString + "&installed:";
							retString = retString + installed;
							retString = retString + "&picture:";
							retString = retString + user.getProperty("picture");
							retString = retString + "&birthday:";
							retString = retString + user.getProperty("birthday");
							retString = retString + "&country:";
							retString = retString + user.getProperty("locale");
							retString = retString + "&link:";
							retString = retString + user.getProperty("link");
							retString = retString + "&devices:";
							retString = retString + user.getProperty("devices");
							retString = retString + "&email:";
							retString = retString + user.getProperty("email");
							
							returnString = returnString + ",";
							returnString = returnString + user.getId();
						}
						Jni.OnEventMessage(6, 4, 50, 0, returnString);
					}
					}
			};

			Bundle params = new Bundle();

			// Asks the Graph API for these fields on each friend.
			params.putString("fields", "name, id, locale, installed, picture, birthday, link, devices, email");
			
			Request request = new Request(session, "me/friends", params, HttpMethod.GET, callback);

			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		}
		
    }

    @Override
    public void onReceive( Context _context, Intent _intent ) 
    {
        // The action check mirrors the filter registered in the constructor.
        if (_intent.getAction().equals("com.lorvibex.fuse.custom.message")) 
        {
            String message = _intent.getStringExtra("type");
            if (message.equals("activityResult")) 
            {
                // Request and result codes default to 0 when absent, and the whole intent is
                // passed on as the result data.
                int requestCode = _intent.getIntExtra("requestCode", 0);
                int resultCode = _intent.getIntExtra("resultCode", 0);

                // Forwarding lets the open-for-read flow finish after the login activity returns;
                // without an active session the result is dropped.
                Session s = Session.getActiveSession();
                if (s != null) 
                {
                	s.onActivityResult(mContext, requestCode, resultCode, _intent);
                }
            }
            else if (message.equals("destroy")) 
            {
                // After this, no further activity results are forwarded to the session.
                mContext.unregisterReceiver(this);
            }
        }
    }

}
