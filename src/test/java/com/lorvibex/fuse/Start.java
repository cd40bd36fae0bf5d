/*
 * Runs the game once from main: JUnit runs this class, and the result becomes the exit code, 0 on
 * success and 1 otherwise. The run waits, with no time limit, for ten frames. It then creates EGL
 * and audio, lets the audio tick for 200 ms of looper time, sends one touch, and takes the
 * activity through pause, resume, pause, stop and destroy.
 */
package com.lorvibex.fuse;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lorvibex.tankriders.tankriders;

import java.time.Duration;

import javax.microedition.khronos.egl.EGL10;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command: runs tankriders as Android does, under Robolectric with the stand-ins of
 * stubs/, and does the engine's part once it is started. Fuse.onDestroy ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	public static void main(String[] args)
	{
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception
	{
		ActivityController<tankriders> app = Robolectric.buildActivity(tankriders.class).setup();
		while (ShadowJni.frames < 10)
			Thread.sleep(10);
		System.out.println("engine: EglCreate " + ShadowJni.egl.EglCreate(new int[] { EGL10.EGL_RED_SIZE, 5, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE }));
		ShadowJni.audio.AudioCreate(22050, 2, 16, 32768);
		ShadowJni.audio.AudioStart();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		long now = SystemClock.uptimeMillis();
		app.get().getWindow().getDecorView().dispatchTouchEvent(
			MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120, 80, 0));
		app.pause().resume().pause().stop().destroy();
	}
}
