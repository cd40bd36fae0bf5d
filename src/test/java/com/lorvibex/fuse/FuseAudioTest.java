/*
 * Drives FuseAudio on Robolectric's AudioTrack shadow and ShadowAudioDevice, recording every write
 * to the track. Setup makes a 22050 Hz, 2-channel, 16-bit track and computes the buffer size that
 * FuseAudio is expected to use, which is twice the platform minimum. The tests check priming with
 * silence, the period notification that makes FuseAudio ask the engine for a mix, restarting
 * without priming again, and the volume.
 */
package com.lorvibex.fuse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FuseAudioTest
{
	private final List<byte[]> mWritten = new ArrayList<byte[]>();
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final FuseAudio mAudio = new FuseAudio(mContext);
	private AudioTrack mTrack;
	private int mBuffer;

	@Before
	public void create()
	{
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> mWritten.add(data.clone()));
		mAudio.AudioCreate(22050, 2, 16, 32768);
		mTrack = ReflectionHelpers.getField(mAudio, "m_track");
		mBuffer = 2 * AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
	}

	@Test
	public void eachPeriodWritesTheEnginesMix()
	{
		mAudio.AudioStart();
		assertArrayEquals(new byte[mBuffer], mWritten.get(0));
		// Four bytes per 16-bit stereo frame and two periods per buffer: an 8000-byte buffer gives
		// 1000 frames.
		int period = mBuffer / (4 * 2);
		assertEquals(period, mTrack.getPositionNotificationPeriod());

		// One period plus a millisecond, so the device tick fires once: 1000 frames at 22050 Hz is
		// 45 ms after integer division, so the wait is 46 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000L * period / 22050 + 1));
		assertTrue(ShadowJni.calls.contains("AudioMix(" + period + ")"));
		assertEquals(2, mWritten.size());
		// The second write must be the first period of the mix buffer that AudioMix filled.
		byte[] mix = new byte[4 * period];
		((ByteBuffer) ReflectionHelpers.getField(mAudio, "m_mixbuf")).duplicate().get(mix);
		assertArrayEquals(mix, mWritten.get(1));
	}

	@Test
	public void playResumesWithoutPriming()
	{
		mAudio.AudioStart();
		mAudio.AudioStop();
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, mTrack.getPlayState());
		mAudio.AudioPlay();
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, mTrack.getPlayState());
		// Only the priming write from AudioStart; play must not write again.
		assertEquals(1, mWritten.size());
	}

	@Test
	public void volumeFollowsTheRingerAndThePercentages()
	{
		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		shadowOf(am).setStreamVolume(7);
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		assertEquals(0, mAudio.AudioGetVolume());
		am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		assertEquals(0, mAudio.AudioGetVolume());
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		assertEquals(7, mAudio.AudioGetVolume());

		// 0 and 100 are percentages, mapped to the track's minimum and maximum gain.
		mAudio.AudioSetVolume(0, 100);
		ShadowAudioDevice device = Shadow.extract(mTrack);
		assertEquals(AudioTrack.getMinVolume(), device.left, 0f);
		assertEquals(AudioTrack.getMaxVolume(), device.right, 0f);
	}
}
