/*
 * Runs FuseFaceBook against GraphService on loopback, so the Facebook SDK makes real HTTPS
 * requests, and waits for the results that FuseFaceBook sends the engine as 6/4 messages. A
 * signed-in user is made by saving a token that GraphService issued into the SDK's
 * shared-preferences token cache. Without such a token, Login opens the SDK's login activity.
 */
package com.lorvibex.fuse.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.Settings;
import com.facebook.TokenCachingStrategy;
import com.lorvibex.fuse.ShadowJni;
import com.lorvibex.tankriders.tankriders;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FuseFaceBookTest
{
	private GraphService mService;
	private tankriders mGame;
	private FuseFaceBook mFb;

	@Before
	public void start() throws Exception
	{
		// The SDK's statics outlive Robolectric's reset of the application between tests.
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
		// No session from an earlier test may be reused.
		Session.setActiveSession(null);
		mService = new GraphService();
		Settings.setFacebookDomain(mService.start());
		// Built but not set up, so onCreate does not run and no game thread starts.
		mGame = Robolectric.buildActivity(tankriders.class).get();
		mFb = new FuseFaceBook(mGame, "4242");
	}

	@After
	public void stop()
	{
		mService.stop();
	}

	private void signIn()
	{
		Bundle token = new Bundle();
		TokenCachingStrategy.putToken(token, mService.issueToken());
		// Valid for an hour, well past the length of a test.
		TokenCachingStrategy.putExpirationMilliseconds(token, System.currentTimeMillis() + 3600000);
		// The cached session carries the permissions that FuseFaceBook asks for in mPermissions.
		TokenCachingStrategy.putPermissions(token, Arrays.asList((String[]) ReflectionHelpers.getField(mFb, "mPermissions")));
		new SharedPreferencesTokenCachingStrategy(mGame).save(token);
	}

	private void await(String call) throws InterruptedException
	{
		// Idles the main looper between 10 ms sleeps, for up to about 5 s, since SDK callbacks may
		// be posted there from request threads.
		for (int i = 0; i < 500 && !ShadowJni.calls.contains(call); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(call + " in " + ShadowJni.calls, ShadowJni.calls.contains(call));
	}

	@Test
	public void signedInUserGetsFriendsPostsLikesAndLogsOut() throws Exception
	{
		signIn();
		mFb.GetFriends(false);
		await("OnEventMessage(6,4,48,0,1001)");
		// With a cached session, GetFriends reports the user's id first, then the user and both
		// friends.
		await("OnEventMessage(6,4,50,0,me:1001,1002,1003)");
		mFb.PostOnWall("Won a battle", "Three tanks down", "http://example.com/tank.png", "http://example.com", "Tank Riders");
		await("OnEventMessage(6,4,51,0,1001_1)");
		// The feed keeps the parameters as the SDK sent them, so caption and name show how
		// PostOnWall maps its arguments.
		assertEquals("Won a battle", mService.feed.get(0).get("caption"));
		assertEquals("Tank Riders", mService.feed.get(0).get("name"));
		mFb.Like("1002_7");
		await("OnEventMessage(6,4,52,0,1002_7)");
		assertEquals(Arrays.asList("1002_7"), mService.likes);
		mFb.Logout();
		assertTrue(ShadowJni.calls.contains("OnEventMessage(6,4,49,0,logout)"));
	}

	@Test
	public void loginScreenCancelledIsALoginError() throws Exception
	{
		mFb.Login();
		Intent login = shadowOf(mGame).getNextStartedActivityForResult().intent;
		assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idle();
		// Opening the login screen alone must not be reported as an error.
		assertFalse(ShadowJni.calls.toString(), ShadowJni.calls.contains("OnEventMessage(6,4,48,-1,login error)"));
		// Hands back the cancelled result as Android would when the login activity closes.
		mGame.onActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_CANCELED, null);
		await("OnEventMessage(6,4,48,-1,login error)");
	}

	@Test
	public void refusedTokenGivesTheServicesMessage() throws Exception
	{
		signIn();
		mFb.Login();
		await("OnEventMessage(6,4,48,0,1001)");
		// Forgetting every token makes the next request fail, and the service's error text must
		// reach the engine.
		mService.tokens.clear();
		mFb.GetFriends(false);
		await("OnEventMessage(6,4,50,-1,Invalid OAuth access token.)");
	}
}
