/*
 * Stand-in for libtankriders, the native engine, which cannot be had here: a Robolectric shadow
 * of Jni. It prints each call that it receives and keeps it in calls; frames it counts, and only
 * the first is printed and kept. It keeps what Start hands it, so that a run or a test can do the
 * engine's part, and mixes a 440 Hz tone (16-bit stereo, the format that the stand-in engine asks
 * AudioCreate for) when AudioMix asks for frames.
 */
package com.lorvibex.fuse;

import android.app.Activity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Jni.class)
public class ShadowJni
{
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public static volatile Activity activity;
	public static volatile FuseEgl egl;
	public static volatile FuseAudio audio;
	public static volatile int frames;
	private static long sPhase;

	private static void keep(String call)
	{
		System.out.println("libtankriders: " + call);
		calls.add(call);
	}

	@Implementation
	protected static void Start(Activity a, FuseEgl e, FuseAudio au, String apkPath)
	{
		activity = a;
		egl = e;
		audio = au;
		keep("Start(" + apkPath + ")");
	}

	@Implementation
	protected static void Frame() throws InterruptedException
	{
		if (++frames == 1)
			keep("Frame()");
		// Renders nothing: the 16 ms sleep stands in for a frame's work and keeps the game loop
		// near 60 frames a second.
		Thread.sleep(16);
	}

	@Implementation
	protected static void OnEvent(int type, int sub, int a, int b, int c)
	{
		keep("OnEvent(" + type + "," + sub + "," + a + "," + b + "," + c + ")");
	}

	@Implementation
	protected static void OnEventMessage(int type, int sub, int a, int b, String message)
	{
		keep("OnEventMessage(" + type + "," + sub + "," + a + "," + b + "," + message + ")");
	}

	@Implementation
	protected static void AudioMix(ByteBuffer buffer, int n)
	{
		ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < n; i++, sPhase++)
		{
			short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * sPhase / 22050));
			out.putShort(4 * i, sample);
			out.putShort(4 * i + 2, sample);
		}
		keep("AudioMix(" + n + ")");
	}

	@Resetter
	public static void reset()
	{
		calls.clear();
		activity = null;
		egl = null;
		audio = null;
		frames = 0;
	}
}
