/*
 * Declares the engine's native entry points; their bodies come from the native library, which must
 * be loaded before the first call or the call throws UnsatisfiedLinkError.
 */
package com.lorvibex.fuse;

import android.app.Activity;

import java.nio.ByteBuffer;

/**
 * The Java side of libtankriders, the native engine that tankriders loads.
 *
 * OnEvent(type, sub, ...) codes: 1/1 touch, 1/3 joystick; 3/1 pause, 3/2 resume, 3/3 leave,
 * 3/4 keypad or navigation change (the third value is FuseTouch.getKeypadChange's answer).
 * OnEventMessage(type, sub, ...) codes: 2/2 input dialog, 6/4 Facebook.
 */
public class Jni
{
	public static native void Start(Activity activity, FuseEgl egl, FuseAudio audio, String apkPath);
	public static native void Frame();
	public static native void OnEvent(int type, int sub, int a, int b, int c);
	public static native void OnEventMessage(int type, int sub, int a, int b, String message);
	/**
	 * frames counts audio frames, not bytes: FuseAudioTest expects 4 bytes per 16-bit stereo
	 * frame.
	 */
	public static native void AudioMix(ByteBuffer buffer, int frames);
}
