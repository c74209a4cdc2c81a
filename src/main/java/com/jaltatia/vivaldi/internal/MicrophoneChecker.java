package com.jaltatia.vivaldi.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class MicrophoneChecker
{
	private final static String logTag = MicrophoneChecker.class.getSimpleName();

	private MicrophoneChecker()
	{
	}

	/**
	 * Checks if the microphone is free (ie is not in use by another app)
	 * @see MicrophoneChecker#isMicrophoneAvailable(Context)
	 *
	 * @return true if the microphone exists and is not in use by another app
     */
	public static boolean isMicrophoneFree()
	{
		try
		{
			// Any exception, not only a permission failure, is reported as not free.
			return !isMicrophoneBusy();
		}
		catch (Exception e)
		{
			// RECORD_AUDIO permission was denied so default back to false
			Log.e(logTag, "Error whilst checking if the Mic is in use, assuming permission denied", e);
			return false;
		}
	}

	/**
	 * Checks if the microphone (a) exists, (b) permssion is not denied and (c) is free
	 * @see MicrophoneChecker#isMicrophoneFree()
	 *
	 * @param context application context
	 * @return true if the microphone exists, permssion is not denied and is free
     */
	public static boolean isMicrophoneAvailable(Context context)
	{
		// Before M the permission is granted at install, so only the probe decides.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
			{
				return false;
			}
		}
		return isMicrophoneFree();
	}

	/**
	 * Briefly records from the mic. Only the two error codes count as busy. release runs even if
	 * creation or startRecording throws, while stop runs only after a successful read.
	 */
	private static boolean isMicrophoneBusy()
	{
		AudioRecord audioRecord = null;
		boolean microphoneBusy = false;
		try
		{
			audioRecord = createAudioRecord();

			audioRecord.startRecording();
			// 20 bytes is ten 16-bit mono samples, enough to see whether a read succeeds.
			byte[] buf = new byte[20];
			int returnVal = audioRecord.read(buf, 0, buf.length);

			// Edge case scenarios that can happen if there are other apps using the mic
			if (returnVal == AudioRecord.ERROR_BAD_VALUE)
			{
				Log.d(logTag, "Got ERROR_BAD_VALUE whilst recording from the Mic - Microphone may be in use");
				microphoneBusy = true;
			}
			else if (returnVal == AudioRecord.ERROR_INVALID_OPERATION)
			{
				Log.d(logTag, "Got ERROR_INVALID_OPERATION whilst recording from the Mic - Microphone may be in use");
				microphoneBusy = true;
			}
			else
			{
				audioRecord.stop();
			}
		}
		finally
		{
			if (audioRecord != null)
			{
				audioRecord.release();
			}
		}
		return microphoneBusy;
	}

	private static AudioRecord createAudioRecord()
	{
		int sampleRate = 8000;
		// If getMinBufferSize returns an error code, the AudioRecord constructor rejects it, and
		// isMicrophoneFree reports false.
		int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

		return new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
												  AudioFormat.ENCODING_PCM_16BIT, bufferSize);
	}
}
