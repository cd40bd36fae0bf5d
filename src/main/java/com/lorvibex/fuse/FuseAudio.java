/*
 * Streams PCM audio from the native mixer through a streaming AudioTrack. AudioCreate builds the
 * track and both working buffers, so it must run before any call that touches the track.
 * AudioStart primes the track with one full buffer and registers this object for periodic position
 * callbacks. While m_started is true, each callback has Jni.AudioMix fill the direct buffer,
 * copies that into the byte array and writes it to the track, refilling half the buffer each time.
 */
package com.lorvibex.fuse;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class FuseAudio implements AudioTrack.OnPlaybackPositionUpdateListener
{
	static final boolean mDebug = false;
	static final String LOG_TAG = "FuseAudio";
	private AudioTrack m_track;
	private ByteBuffer m_mixbuf;
	private byte[] m_intbuf;
	private int m_bytesperframe;
	private int m_trackbuf_size;
	private boolean m_initialized;
	private int m_lastframe;
	public AudioManager m_am;
	public boolean m_started;

	public FuseAudio(Context context)
	{   
		m_am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	public int AudioCreate(int rate, int channels, int bits, int mixbufsize)
	{	
		m_started = false;
		m_initialized = false; 
		// Both working buffers below get this same doubled size, and each periodic refill needs
		// only half of it.
		m_trackbuf_size = AudioTrack.getMinBufferSize(rate, 
						 (channels == 1) ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO,
						 (bits == 16) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT);
		m_trackbuf_size*=2;//Use twice the minimum buffer size
		
		if (mixbufsize < m_trackbuf_size)
			Log.w("AudioCreate","WARNING: game internal buffer size smaller then min size:"+m_trackbuf_size);	
		m_track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, 
								(channels == 1) ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO, 
								(bits == 16) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT, 
								m_trackbuf_size, AudioTrack.MODE_STREAM);		
		// Example: stereo 16-bit audio gives 2*16/8 = 4 bytes per frame.
		m_bytesperframe = channels* bits/8;
		m_mixbuf = ByteBuffer.allocateDirect(m_trackbuf_size);
		m_intbuf = new byte[m_trackbuf_size];
		AudioSetVolume();
		return 0;		
	}

	boolean IsStarted()
	{
		return m_started;
	}
	

	public void AudioStop()
	{
		if (m_started)
		{
			m_started = false;
			m_track.flush();
	    	m_track.stop();
		
		}
	}
	
	public int AudioStart()
	{
		if (!m_started)
		{
			m_started = true;
			m_initialized = true;
			m_track.setPlaybackPositionUpdateListener(this);
			// The period is half the buffer, counted in frames: a 14208-byte buffer at 4 bytes per
			// frame gives 14208/8 = 1776 frames, or 7104 bytes per refill.
			m_track.setPositionNotificationPeriod(m_trackbuf_size/(m_bytesperframe*2));
			m_lastframe = 0;
			m_track.play();
			// Primes the track with a full buffer from m_intbuf, which is all zeros on the first
			// start, so there is data to play before the first callback arrives.
			m_track.write(m_intbuf, 0, m_trackbuf_size);	
			return 1;
		}
		return 0;		
	}
	
	void AudioPlay()
	{
		// Resumes playback without priming the track or setting the notification period again,
		// unlike AudioStart.
		if(!m_started)
		{
			m_track.play();
		}
		m_started = true;
	}
	
	
	public int AudioGetVolume()
	{
		int volume;
		int ringerMode = m_am.getRingerMode();
				
		switch (ringerMode)
		{
			case AudioManager.RINGER_MODE_SILENT:
			case AudioManager.RINGER_MODE_VIBRATE:
				// Silent and vibrate modes report zero whatever the music stream's level is.
				volume=0;
				break;
				
			case AudioManager.RINGER_MODE_NORMAL:
				volume=m_am.getStreamVolume(AudioManager.STREAM_MUSIC);
				break;
			default:
				volume=m_am.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		return volume;		
	}
	
	void AudioSetVolume()
	{
		// ORing each stream volume with 1 makes it odd and at least 1, so neither channel is set
		// to zero.
		m_track.setStereoVolume(m_am.getStreamVolume(AudioManager.STREAM_MUSIC)|1,m_am.getStreamVolume(AudioManager.STREAM_MUSIC)|1);
		return;
	}

	public void AudioSetVolume(int left, int right)
	{	
		// Maps a 0..100 percentage linearly onto the track's gain range; with the usual 0.0 to 1.0
		// range, left 50 gives 0.5.
		float fscale = (AudioTrack.getMaxVolume()-AudioTrack.getMinVolume());
		float fleft =  ((left*fscale)/100f);
		float fright = ((right*fscale)/100f);
		
		m_track.setStereoVolume(AudioTrack.getMinVolume()+fleft, AudioTrack.getMinVolume()+fright);
		return;		
	}
	
	public void onMarkerReached(AudioTrack track) 
    {		
    }

    public void onPeriodicNotification(AudioTrack track)
    {      	   	
    	if(m_started)
    	{
    		int periodicframes = track.getPositionNotificationPeriod();    	
    		// Asks the native mixer for periodicframes frames in m_mixbuf, then copies exactly
    		// that many bytes out.
    		Jni.AudioMix(m_mixbuf, periodicframes);
    		m_mixbuf.get(m_intbuf,0, m_bytesperframe*periodicframes);
    		((Buffer) m_mixbuf).position(0);
    		track.write(m_intbuf, 0, m_bytesperframe*periodicframes);
    	}
    }
}
