/*
 * Keeps one process-wide set of local media objects and assembles them into a single local stream.
 * A camera capturer feeds a video source, which feeds a video track in the stream, and the first
 * video track is drawn on the current view through a renderer; an audio source feeds an audio
 * track the same way. Pieces are created lazily and reused while their fields are set, so the
 * stream, capturer and video source last across calls until dispose or clearLocalStream.
 * usingFrontCamera is written when a capturer is created or a switch finishes, and it is copied to
 * a VideoSurfaceView as its mirror setting. createCameraEnumerator needs setContext to have run
 * first.
 */
package com.jaltatia.vivaldi.internal;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.acbrtc.AudioSource;
import org.acbrtc.AudioTrack;
import org.acbrtc.Camera1Enumerator;
import org.acbrtc.Camera2Enumerator;
import org.acbrtc.CameraEnumerator;
import org.acbrtc.CameraVideoCapturer;
import org.acbrtc.MediaConstraints;
import org.acbrtc.MediaStream;
import org.acbrtc.PeerConnectionFactory;
import org.acbrtc.VideoCapturer;
import org.acbrtc.VideoRenderer;
import org.acbrtc.VideoSource;
import org.acbrtc.VideoTrack;

public class LocalMediaManager
{
	// the single camera will be used for every call
	private CameraVideoCapturer videoCapturer;
	private AudioSource audioSource;
	private VideoSource videoSource;
	private MediaStream localStream;
	private RendererView localView;

	/**
	 * Filled by captureFormatFor before setupLocalVideo runs, because setupLocalVideo reads it to
	 * tell listeners the format.
	 */
	private CaptureFormat captureFormat;
	/**
	 * Only stored by getOrCreateLocalVideoStream, then passed to listeners through
	 * onVideoFormatChanged.
	 */
	private int cameraIndex;

	private Context context;
	/**
	 * Can differ from the face that was requested: createCapturer records the opposite face when
	 * the requested one is absent, and the switch callback overwrites it.
	 */
	private boolean usingFrontCamera;

	// adapter between the track and rendering surface
	private VideoRenderer videoRenderer;

	/**
	 * Created on the first getInstance call and kept for the life of the process; dispose releases
	 * the media objects but not this instance.
	 */
	private static LocalMediaManager instance;

	private LocalMediaManager()
	{
	}

	public static LocalMediaManager getInstance()
	{
		if (instance == null)
		{
			instance = new LocalMediaManager();
		}

		return instance;
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	/**
	 * Releases in a fixed order: the renderer, then the audio source, then the capturer, which is
	 * stopped before it is disposed, then the video source it fed. If stopCapture is interrupted,
	 * the exception is rethrown unchecked and the steps after it do not run.
	 */
	public void dispose()
	{
		Log.d("LocalMediaManager", "disposeVideoCapturer()");
		if (videoRenderer != null)
		{
			videoRenderer.dispose();
			videoRenderer = null;
		}
		
		Log.d("LocalMediaManager", "Closing audio source");
		if (audioSource != null)
		{
			audioSource.dispose();
			audioSource = null;
		}

		Log.d("LocalMediaManager", "Stopping capture");
		if (videoCapturer != null)
		{
			try
			{
				videoCapturer.stopCapture();
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}

			videoCapturer.dispose();
			videoCapturer = null;
		}

		Log.d("LocalMediaManager", "Closing video source");
		if (videoSource != null)
		{
			videoSource.dispose();
			videoSource = null;
		}
		// The stream is only dropped, not disposed; the next ensureLocalStream builds a new one.
		localStream = null;

		if (localView != null)
		{
			localView.destroy();
			localView = null;
		}
	}

// video source (e.g. camera)

// Returns the existing video capturer or creates one based on the parameter.
	CameraVideoCapturer getOrCreateVideoCapturer(boolean useFrontCameraEnumeration)
	{
		Log.d("LocalMediaManager", "getOrCreateVideoCapturer");

		// Once a capturer exists the argument is ignored, so getting the other face afterwards
		// needs switchCamera or dispose.
		if (videoCapturer == null)
		{
			videoCapturer = createCapturer(createCameraEnumerator(), useFrontCameraEnumeration);
			Log.d("LocalMediaManager", "mVideoCapturer = " + videoCapturer);

			// Mirroring follows usingFrontCamera, which createCapturer has just set.
			if (localView instanceof VideoSurfaceView)
			{
				((VideoSurfaceView)localView).setMirrorInternal(usingFrontCamera);
			}
		}

		return videoCapturer;
	}

	boolean isUsingFrontCamera()
	{
		return usingFrontCamera;
	}

	void switchCamera()
	{
		if (videoCapturer != null)
		{
			// The switch finishes asynchronously. usingFrontCamera and the mirror change only in
			// the success callback, and an error leaves both as they were.
			videoCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler()
			{
				@Override
				public void onCameraSwitchDone(boolean isFrontCamera)
				{
					usingFrontCamera = isFrontCamera;
					if (localView instanceof VideoSurfaceView)
					{
						((VideoSurfaceView) localView).setMirrorInternal(usingFrontCamera);
					}
					Log.d("LocalMediaManager", "Camera switch complete, mUsingFrontCamera=" + usingFrontCamera);
				}

				@Override
				public void onCameraSwitchError(String s)
				{
					Log.e("LocalMediaManager", "Camera switch error: " + s);
				}
			});
		}
		else
		{
			Log.e("LocalMediaManager", "Could not switch camera as video capturer is not yet instantiated");
		}
	}

	CameraEnumerator createCameraEnumerator()
	{
		CameraEnumerator cameraEnumerator;
		// Uses the context from setContext. Camera2 is chosen whenever it is supported; otherwise
		// the Camera1 enumerator is used.
		if (!Camera2Enumerator.isSupported(context))
		{
			Log.d("LocalMediaManager", "Using camera1");
			cameraEnumerator = new Camera1Enumerator(true);
		}
		else
		{
			Log.d("LocalMediaManager", "Using camera2");
			cameraEnumerator = new Camera2Enumerator(context);
		}

		return cameraEnumerator;
	}

	/**
	 * Returns a capturer for the first device that faces the requested way. For a front request on
	 * a device with only back cameras, no name matches, so usingFrontCamera becomes false and the
	 * first device is used. An empty device list makes the fallback throw.
	 */
	private CameraVideoCapturer createCapturer(CameraEnumerator enumerator, boolean useFrontCameraEnumeration)
	{
		String[] deviceNames = enumerator.getDeviceNames();

		Log.d("LocalMediaManager", "createCapturer(useFrontCamera=" + useFrontCameraEnumeration + ")");

		// use the camera as requested in the parameter, if available
		for (String deviceName : deviceNames)
		{
			if ((useFrontCameraEnumeration && enumerator.isFrontFacing(deviceName)) ||
					(!useFrontCameraEnumeration && enumerator.isBackFacing(deviceName)))
			{
				usingFrontCamera = useFrontCameraEnumeration;
				Log.d("LocalMediaManager", "createCapturer using desired face, mUsingFrontCamera=" + usingFrontCamera);
				return enumerator.createCapturer(deviceName, null);
			}
		}

		// none of the faces equal useFrontCameraEnumeration, so return the first in the list, indicating the reverse
		usingFrontCamera = !useFrontCameraEnumeration;
		Log.d("LocalMediaManager", "createCapturer COULD NOT use desired face, mUsingFrontCamera=" + usingFrontCamera);
		// The opposite face is recorded without checking which way this first device faces.
		return enumerator.createCapturer(deviceNames[0], null);
	}

	/**
	 * cameraNum is a position in getDeviceNames order, the same numbering the scanner's maps use,
	 * and it is not range checked.
	 */
	VideoCapturer createCapturerAt(CameraEnumerator enumerator, int cameraNum)
	{
		String[] deviceNames = enumerator.getDeviceNames();

		return enumerator.createCapturer(deviceNames[cameraNum], null);
	}

	/**
	 * Video is added only when the stream has no video track yet; otherwise the existing stream is
	 * returned untouched. cameraIndex 1 asks for a front camera and any other value for a back
	 * one, but an existing capturer is reused whatever its face.
	 */
	public MediaStream getOrCreateLocalVideoStream(PeerConnectionFactory factory, int cameraIndex, PhoneImpl callManager)
	{
		ensureLocalStream(factory);
		if (localStream.videoTracks.isEmpty())
		{
			this.cameraIndex = cameraIndex;
			videoCapturer = getOrCreateVideoCapturer(cameraIndex == 1);

			// Must come before setupLocalVideo, which reads captureFormat when it notifies
			// listeners.
			captureFormat = captureFormatFor(callManager);

			Log.d("LocalMediaManager", "getOrCreateLocalVideoStream: mVideoCapturer=" + videoCapturer + ", mCaptureFormat=" + captureFormat);

			setupLocalVideo(factory, callManager);
			// The format is applied after the track is built, using the resolution and frame rate
			// that PhoneImpl reports.
			videoCapturer.changeCaptureFormat(captureFormat.width, captureFormat.height, captureFormat.frameRate);
		}

		return localStream;
	}

	/**
	 * Creates one audio source and track the first time; later calls just return the stream.
	 */
	public MediaStream getOrCreateLocalAudioStream(PeerConnectionFactory factory)
	{
		ensureLocalStream(factory);
		if (localStream.audioTracks.isEmpty())
		{
			// audio source, track
			audioSource = factory.createAudioSource(new MediaConstraints());
			AudioTrack audioTrack = factory.createAudioTrack("audio_track_label", audioSource);
			localStream.addTrack(audioTrack);

			Log.d("LocalMediaManager", "getOrCreateLocalAudioStream: mLocalStream=" + localStream + ", AudioTrack=" + audioTrack);
		}

		return localStream;
	}

	/**
	 * Brings the stream in line with the two directions. A sending direction adds a track if none
	 * exists, and a non-sending one removes the first track. Removal keeps the capturer and video
	 * source, so a later video add reuses videoSource through setupLocalVideo's null check. A
	 * later audio add, by contrast, creates a new audio source and overwrites the field.
	 */
	public void updateTracks(PhoneImpl callManager, PeerConnectionFactory factory, MediaDirection audioDirection, MediaDirection videoDirection)
	{
		// audio source, track
		ensureLocalStream(factory);

		// audio
		List<AudioTrack> audioTracks = localStream.audioTracks;
		if (audioDirection.canSend())
		{
			if (audioTracks.isEmpty())
			{
				audioSource = factory.createAudioSource(new MediaConstraints());
				AudioTrack audioTrack = factory.createAudioTrack("audio_track_label", audioSource);
				localStream.addTrack(audioTrack);
			}
		}
		else
		{
			if (!audioTracks.isEmpty())
			{
				localStream.removeTrack(audioTracks.get(0));
			}
		}

		// video capturer, track
		List<VideoTrack> videoTracks = localStream.videoTracks;
		if (videoDirection.canSend())
		{
			if (videoTracks.isEmpty())
			{
				// Asks for the front camera; this only matters when no capturer exists yet.
				videoCapturer = getOrCreateVideoCapturer(true);

				captureFormat = captureFormatFor(callManager);
				setupLocalVideo(factory, callManager);
				videoCapturer.changeCaptureFormat(captureFormat.width, captureFormat.height, captureFormat.frameRate);
			}
		}
		else
		{
			if (!videoTracks.isEmpty())
			{
				localStream.removeTrack(videoTracks.get(0));
			}
		}
	}

	private void ensureLocalStream(PeerConnectionFactory factory)
	{
		if (localStream == null)
		{
			localStream = factory.createLocalMediaStream("local_media_stream");
		}
	}

	/**
	 * Builds a new video track on each call but creates the video source only once, reusing it
	 * afterwards. With no local stream, it returns after building the track, without adding it or
	 * notifying listeners.
	 */
	public void setupLocalVideo(PeerConnectionFactory factory, PhoneImpl callManager)
	{
		Log.d("LocalMediaManager", "setupLocalVideo " + localStream);

		if (videoCapturer != null)
		{
			if (videoSource == null)
			{
				videoSource = factory.createVideoSource(videoCapturer);
			}
			VideoTrack videoTrack = factory.createVideoTrack("video_track_label", videoSource);

			if (localStream == null)
			{
				return;
			}

			localStream.addTrack(videoTrack);
			addLocalVideoRenderer();

			VideoFormat videoSetting = new VideoCaptureFormat(Resolution.fromDimensions(captureFormat.width, captureFormat.height), captureFormat.frameRate);
			// Every registered listener receives the same format together with the stored
			// cameraIndex.
			for (MediaListener handler : callManager.mediaListeners)
			{
				handler.onVideoFormatChanged(videoSetting, cameraIndex);
			}
		}
		else
		{
			Log.e("LocalMediaManager", "Failed to create video capture device");
		}
	}

	/**
	 * Width and height come from the PhoneImpl's closest resolution and the frame rate from its
	 * closest frame rate; a 640x480 resolution, for example, gives width 640 and height 480.
	 */
	private CaptureFormat captureFormatFor(PhoneImpl callManager)
	{
		CaptureFormat format = new CaptureFormat();
		Resolution resolution = callManager.getClosestResolution();
		format.width = resolution.getWidth();
		format.height = resolution.getHeight();
		format.frameRate  = callManager.getClosestFrameRate();

		return format;
	}

	/**
	 * Renders only the first video track. Any previous renderer is detached from the track and
	 * disposed first, so at most one exists. Mirroring is reapplied because the view may be new.
	 */
	private void addLocalVideoRenderer()
	{
		Log.d("LocalMediaManager", "addLocalVideoRenderer");
		if (localView == null)
		{
			Log.d("LocalMediaManager", "UI local video view is null");
		}
		else if ((localStream.videoTracks != null) && (localStream.videoTracks.size() > 0))
		{
			VideoTrack vt = localStream.videoTracks.get(0);
			if (vt != null)
			{
				Log.d("LocalMediaManager", "Adding LOCAL video renderer " + localStream.videoTracks.size());

				VideoRenderer.Callbacks callbacks = localView.createCallbacks(RendererView.Side.LOCAL);
				if (videoRenderer != null)
				{
					vt.removeRenderer(videoRenderer);
					videoRenderer.dispose();
				}
				videoRenderer = new VideoRenderer(callbacks);

				vt.addRenderer(videoRenderer);

				if (localView instanceof VideoSurfaceView)
				{
					((VideoSurfaceView) localView).setMirrorInternal(usingFrontCamera);
				}
			}
			else
			{
				Log.w("LocalMediaManager", "the video track is null");
			}
		}
	}

	/**
	 * Callers must make sure localStream is non-null, as setLocalSurface does. Only the renderer
	 * on the first video track is detached and disposed.
	 */
	private void removeLocalVideoRenderer()
	{
		Log.d("LocalMediaManager", "removeLocalVideoRenderer");
		if ((localStream.videoTracks != null) && (localStream.videoTracks.size() > 0))
		{
			VideoTrack vt = localStream.videoTracks.get(0);
			if (vt != null)
			{
				vt.removeRenderer(videoRenderer);
				Log.d("LocalMediaManager", "*** Removed LOCAL video renderer " + videoRenderer);
				videoRenderer.dispose(); // only delete the renderer if we've removed it from the stream
				videoRenderer = null;
			}
			else
			{
				Log.w("LocalMediaManager", "the video track is null");
			}
		}
	}

	/**
	 * A null surface while a view exists detaches the renderer and destroys that view. Any other
	 * value is stored and gets the renderer attached when a stream exists. Null with no current
	 * view just stores null, and addLocalVideoRenderer then only logs.
	 */
	public void setLocalSurface(RendererView localSurface)
	{
		if (localSurface == null && localView != null)
		{
			if (localStream != null)
			{
				removeLocalVideoRenderer();
			}
			localView.destroy();
			localView = null;
		}
		else
		{
			localView = localSurface;
			if (localStream != null)
			{
				addLocalVideoRenderer();
			}
		}
	}

	public void setAudioEnabled(boolean enable)
	{
		if (localStream != null)
		{
			for (AudioTrack at : localStream.audioTracks)
			{
				Log.i("LocalMediaManager", "setting audio track " + at.id() + " as " + (enable ? "enabled" : "disabled"));
				at.setEnabled(enable);
			}
		}
	}

	public void setVideoEnabled(boolean enable)
	{
		if (localStream != null)
		{
			for (VideoTrack vt : localStream.videoTracks)
			{
				Log.i("LocalMediaManager", "setting video track " + vt.id() + " as " + (enable ? "enabled" : "disabled"));
				vt.setEnabled(enable);
			}
		}
	}

	/**
	 * Returns a snapshot keyed by track id, empty when there is no stream; setAudioTrackStates
	 * takes the same shape to restore it.
	 */
	public Map<String, Boolean> getAudioTrackStates()
	{
		Map<String, Boolean> audioTrackStates = new HashMap<String, Boolean>();

		if (localStream != null)
		{
			for (AudioTrack at : localStream.audioTracks)
			{
				Log.i("LocalMediaManager", "getting audio track " + at.id() + " enabled state as " + at.enabled());
				audioTrackStates.put(at.id(), at.enabled());
			}
		}

		return audioTrackStates;
	}

	public void setAudioTrackStates(Map<String, Boolean> audioTrackStates)
	{
		if (localStream != null)
		{
			for (AudioTrack at : localStream.audioTracks)
			{
				// Tracks whose id is absent from the map keep their current state.
				if (audioTrackStates.containsKey(at.id()))
				{
					Log.i("LocalMediaManager", "setting audio track ");
					at.setEnabled(audioTrackStates.get(at.id()));
				}
			}
		}
	}

	/**
	 * Drops only the reference; tracks, sources and the capturer are kept, and the next
	 * ensureLocalStream creates a new stream.
	 */
	void clearLocalStream()
	{
		localStream = null;
	}

	/**
	 * Holds the size and frame rate passed to changeCaptureFormat and reported to listeners.
	 */
	class CaptureFormat
	{
		int width;
		int height;
		int frameRate;
	}
}
