/*
 * Launches tankriders under Robolectric and checks how MainTask, FuseEgl and FuseTouch reach the
 * engine, through ShadowJni's list of engine calls and the static state of EGLContext. Each test
 * starts the real game thread and waits for its first frame. The @After call to onLeave stops that
 * thread again, so no thread outlives its test.
 */
package com.lorvibex.fuse;

import static javax.microedition.khronos.egl.EGL10.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.lorvibex.tankriders.tankriders;

import java.util.Arrays;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FuseTest
{
	private tankriders mApp;
	private MainTask mTask;

	@Before
	public void launch() throws InterruptedException
	{
		mApp = Robolectric.buildActivity(tankriders.class).setup().get();
		mTask = ReflectionHelpers.getField(mApp, "mMainTask");
		// Waits up to 500 × 10 ms for the game thread's first Frame, since the engine starts on
		// its own thread.
		for (int i = 0; i < 500 && ShadowJni.frames == 0; i++)
			Thread.sleep(10);
	}

	@After
	public void leave()
	{
		// Some tests have already left; a second onLeave then finds the thread ended and must do
		// no harm.
		mTask.onLeave();
	}

	@Test
	public void launchStartsTheEngineWithTheActivityAndRunsFrames()
	{
		assertTrue(ShadowJni.calls.contains("Start(" + mApp.getPackageCodePath() + ")"));
		assertEquals(mApp, ShadowJni.activity);
		assertTrue(ShadowJni.frames > 0);
	}

	@Test
	public void lifecycleReachesTheEngineAndTheAudio() throws InterruptedException
	{
		ShadowJni.audio.AudioCreate(22050, 2, 16, 32768);
		ShadowJni.audio.AudioStart();
		AudioTrack track = ReflectionHelpers.getField(ShadowJni.audio, "m_track");
		ShadowJni.calls.clear();
		mApp.onPause();
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
		mApp.onResume();
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		Configuration config = new Configuration(mApp.getResources().getConfiguration());
		config.navigationHidden = Configuration.NAVIGATIONHIDDEN_NO;
		mApp.onConfigurationChanged(config);
		// The second, identical change sends nothing, since MainTask now compares with its stored
		// copy; only one 3/4 event is expected.
		mApp.onConfigurationChanged(config);
		mTask.onLeave();
		int frames = ShadowJni.frames;
		// onLeave has joined the thread, so the frame count must not move during this sleep.
		Thread.sleep(50);
		assertEquals(Arrays.asList("OnEvent(3,1,0,0,0)", "OnEvent(3,2,0,0,0)", "OnEvent(3,4,2,0,0)", "OnEvent(3,3,0,0,0)"), ShadowJni.calls);
		assertEquals(frames, ShadowJni.frames);
	}

	private View view()
	{
		return ((ViewGroup) mApp.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static int[] config(FuseEgl egl)
	{
		return ((EGLContext.Config) ReflectionHelpers.getField(egl, "mEglConfig")).values;
	}

	@Test
	public void eglCreateChoosesAConfigByItsRules()
	{
		int[] list = { EGL_RENDERABLE_TYPE, 4, EGL_RED_SIZE, 5, EGL_MAX_PBUFFER_WIDTH, 1024, EGL_MAX_PBUFFER_HEIGHT, 768, EGL_ALPHA_SIZE, 0, EGL_NONE };
		assertTrue(ShadowJni.egl.EglCreate(list));
		// EglCreate edits the list in place: the pbuffer width and height pairs become EGL_NONE
		// and the rest stays.
		assertArrayEquals(new int[] { EGL_RENDERABLE_TYPE, 4, EGL_RED_SIZE, 5, EGL_NONE, EGL_NONE, EGL_NONE, EGL_NONE, EGL_ALPHA_SIZE, 0, EGL_NONE }, list);
		assertSame(EGLContext.CONFIGS[4], config(ShadowJni.egl));

		// Without a holder, a 32-bit depth request must still succeed, ending on the first config.
		FuseEgl fallback = new FuseEgl(null);
		assertTrue(fallback.EglCreate(new int[] { EGL_DEPTH_SIZE, 32, EGL_NONE }));
		assertSame(EGLContext.CONFIGS[0], config(fallback));
	}

	@Test
	public void surfaceFollowsTheViewUntilTheTaskLeaves()
	{
		FuseEgl egl = ShadowJni.egl;
		egl.EglCreate(new int[] { EGL_NONE });
		Object context = EGLContext.context, surface = EGLContext.surface;
		SurfaceHolder holder = ((SurfaceView) view()).getHolder();
		// Calls the view's callbacks as Android would when the surface goes away; MainTask's
		// callback deactivates EGL.
		for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view()).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceDestroyed(holder);
		assertNull(EGLContext.surface);
		// Without a surface, updating the display still reports success.
		assertTrue(egl.EglUpdateDisplay());
		for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view()).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
		// A new surface is made, but the context is kept across the loss of the surface.
		assertNotSame(surface, EGLContext.surface);
		assertSame(context, EGLContext.context);
		EGLContext.contextLost = true;
		// A lost context is what makes EglUpdateDisplay report false.
		assertFalse(egl.EglUpdateDisplay());

		mTask.onLeave();
		assertTrue(EGLContext.live.isEmpty());
		// onLeave releases every EGL object and terminates the display; a second end must make no
		// EGL call at all.
		assertTrue(EGLContext.calls.contains("eglTerminate"));
		EGLContext.calls.clear();
		egl.end();
		assertTrue(EGLContext.calls.isEmpty());
	}

	@Test
	public void touchesReachTheEngine() throws ClassNotFoundException
	{
		View view = view();
		ShadowJni.calls.clear();
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] xy = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		ids[0].id = 0;
		ids[1].id = 1;
		xy[0].x = 10; xy[0].y = 20;
		xy[1].x = 30; xy[1].y = 40;
		long now = SystemClock.uptimeMillis();
		// Two pointers in one move give one touch event each, each with its own coordinates.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, ids, xy, 0, 0, 1, 1, 0, 0, 0, 0));
		// A touchpad source is reported as a joystick event, 1/3, not as a touch; its lift gives a
		// second 1/3 event.
		MotionEvent pad = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 257, 0, 0);
		pad.setSource(InputDevice.SOURCE_TOUCHPAD);
		view.dispatchTouchEvent(pad);
		pad = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 800, 180, 0);
		pad.setSource(InputDevice.SOURCE_TOUCHPAD);
		view.dispatchTouchEvent(pad);
		// After pointer 0 went up, pointer 2 leaving at index 1 is reported with its own id and place.
		ids[0].id = 1;
		ids[1].id = 2;
		int up = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, up, 2, ids, xy, 0, 0, 1, 1, 0, 0, 0, 0));
		// The Eclair subclass is built directly and must report the same pointer-up event as the
		// touch object that the view uses.
		FuseTouch eclair = ReflectionHelpers.callConstructor(
			Class.forName("com.lorvibex.fuse.FuseTouch$EclairAndBeyond").asSubclass(FuseTouch.class));
		eclair.onTouchEvent(MotionEvent.obtain(now, now, up, 2, ids, xy, 0, 0, 1, 1, 0, 0, 0, 0));
		assertEquals(Arrays.asList("OnEvent(1,1,10,20,65538)", "OnEvent(1,1,30,40,131074)",
			"OnEvent(1,3,32768,65536,0)", "OnEvent(1,3,0,0,1)",
			"OnEvent(1,1,30,40,196614)", "OnEvent(1,1,30,40,196614)"), ShadowJni.calls);
	}
}
