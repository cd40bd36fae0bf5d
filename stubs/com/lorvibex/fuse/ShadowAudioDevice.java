/*
 * Stand-in for the audio device, which is not rebuilt here: a Robolectric shadow of AudioTrack
 * on top of Robolectric's own. It keeps the notification period and the volume that the track
 * sets. While the track plays, each period's time it plays a period of the written frames, if
 * they are there, and then posts the periodic notification to the track's listener, as a device
 * does.
 */
package com.lorvibex.fuse;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(AudioTrack.class)
public class ShadowAudioDevice extends ShadowAudioTrack
{
	/** AudioTrack's event for a new position period. */
	private static final int NATIVE_EVENT_NEW_POS = 4;

	@RealObject
	private AudioTrack mTrack;
	private final Handler mDevice = new Handler(Looper.getMainLooper());
	private int mPeriod;
	private int mUnplayed;
	public float left;
	public float right;

	private final Runnable mPlay = new Runnable() {
		public void run()
		{
			int bytes = mPeriod * mTrack.getChannelCount() * (mTrack.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT ? 2 : 1);
			mDevice.postDelayed(this, 1000L * mPeriod / mTrack.getSampleRate());
			if (mUnplayed >= bytes)
			{
				mUnplayed -= bytes;
				ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
					ClassParameter.from(Object.class, new WeakReference<AudioTrack>(mTrack)),
					ClassParameter.from(int.class, NATIVE_EVENT_NEW_POS), ClassParameter.from(int.class, 0),
					ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
			}
		}
	};

	@Implementation
	protected int native_set_pos_update_period(int period)
	{
		mPeriod = period;
		return AudioTrack.SUCCESS;
	}

	@Implementation
	protected int native_get_pos_update_period()
	{
		return mPeriod;
	}

	@Implementation
	protected void native_setVolume(float l, float r)
	{
		// Only records the gains for tests to read; on a device, AudioTrack applies them to the
		// output.
		left = l;
		right = r;
	}

	@Override
	@Implementation
	protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking)
	{
		mUnplayed += size;
		return super.native_write_byte(data, offset, size, format, blocking);
	}

	@Override
	@Implementation
	protected void play()
	{
		super.play();
		mDevice.removeCallbacks(mPlay);
		if (mPeriod > 0)
			mDevice.postDelayed(mPlay, 1000L * mPeriod / mTrack.getSampleRate());
	}

	@Implementation
	protected void native_stop()
	{
		mDevice.removeCallbacks(mPlay);
	}

	@Override
	@Implementation
	protected void flush()
	{
		super.flush();
		mUnplayed = 0;
	}
}
