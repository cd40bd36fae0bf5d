/*
 * Owns the SurfaceView, sends its surface callbacks to FuseEgl and its touches to FuseTouch, and
 * starts the game thread in the constructor. That thread calls Jni.Start once and then runs Frame
 * and a display update until onLeave clears mRunning; meanwhile the lifecycle methods send the
 * engine events 3/1 to 3/4 from whatever thread calls them.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * Creates the game's classes and joins them: the view and its surface, EGL, touch and audio.
 * The engine is started on the game thread, which then runs its frames.
 */
class MainTask implements SurfaceHolder.Callback, View.OnTouchListener, Runnable
{
	private SurfaceView mView;
	private FuseEgl mEgl;
	private FuseTouch mTouch;
	private FuseAudio mAudio;
	private Activity mActivity;
	private String mApkPath;
	private Configuration mConfig;
	private Thread mThread;
	/**
	 * volatile because onLeave clears it from another thread while the game thread reads it on
	 * each loop.
	 */
	private volatile boolean mRunning = true;
	private boolean mAudioPaused = false;

	public MainTask(Activity activity, String apkPath, Configuration config)
	{
		mActivity = activity;
		mApkPath = apkPath;
		mConfig = new Configuration(config);
		mView = new SurfaceView(activity);
		mView.getHolder().addCallback(this);
		mView.setOnTouchListener(this);
		mEgl = new FuseEgl(mView.getHolder());
		mTouch = FuseTouch.getInstance();
		mAudio = new FuseAudio(activity);
		mThread = new Thread(this, "game");
		mThread.start();
	}

	public View GetView()
	{
		return mView;
	}

	public void run()
	{
		Jni.Start(mActivity, mEgl, mAudio, mApkPath);
		while (mRunning)
		{
			Jni.Frame();
			mEgl.EglUpdateDisplay();
		}
	}

	public void onPause(boolean pause)
	{
		// Remembers whether audio was playing, so onResume restarts only what onPause stopped.
		mAudioPaused = mAudio.IsStarted();
		mAudio.AudioStop();
		Jni.OnEvent(3, 1, 0, 0, 0);
	}

	public void onResume()
	{
		if (mAudioPaused)
			mAudio.AudioPlay();
		mAudioPaused = false;
		Jni.OnEvent(3, 2, 0, 0, 0);
	}

	public void onLeave()
	{
		Jni.OnEvent(3, 3, 0, 0, 0);
		mRunning = false;
		try
		{
			// Waiting for the game thread means mEgl.end never runs while a frame is still
			// drawing.
			mThread.join();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		mEgl.end();
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		int change = mTouch.getKeypadChange(newConfig, mConfig);
		if (change != 0)
			Jni.OnEvent(3, 4, change, 0, 0);
		// A copy, so the next change is compared with the configuration that this call saw.
		mConfig = new Configuration(newConfig);
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		return mTouch.onTouchEvent(event);
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		mEgl.Activate(true);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		mEgl.Activate(false);
	}
}
