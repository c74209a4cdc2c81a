package com.jaltatia.vivaldi.internal;

import java.util.List;

/**
 * A MediaSession holds the set of global media parameters used during
 * call creation, as well as providing Call, the representation of individual
 * media streams.
 * 
 */
public interface MediaSession extends Listenable<MediaListener> {

    /**
     * For a video chat with more than two endpoints, gets the list of remote
     * streams to be viewed.
     *
     * @return a list of the remote streams.
     */
    public List<? extends Call> getRemoteStreams();

    /**
     * Applies a RendererView to the session, which is responsible for
     * handling of video streams.
     *
     * @param rendererView the RendererView to apply.
     */
    public void setLocalSurface(RendererView rendererView);

    /**
     * Sets the capture orientation of outgoing video.
     *
     * @param orientation the orientation in degrees.
     */
    @Deprecated
    public void setVideoOrientation(int orientation);
    
    /**
     * Selects the camera for outgoing video.
     * 
     * @param cameraIndex 0 for the back camera, 1 for the front camera.
     */
    void setCamera(int cameraIndex);

    /**
     * Controls whether audio is sent for new calls.
     *
     * @param enable true to send audio, false to not send audio.
     */
    public void setAudioEnabled(boolean enable);

    /**
     * Controls whether video is sent for new calls.
     *
     * @param enable true to send video, false to not send video.
     */
    public void setVideoEnabled(boolean enable);

    /**
     * Establish an outbound call to a remote party.
     *
     * @param remoteParty the party name to call.
     * @return a new Call object, representing the call.
     */
    public Call createStream(String remoteParty, boolean sendAudio, boolean sendVideo, CallListener callListener) throws MediaCreationException;

    /**
     * Each returned VideoFormat pairs a Resolution with a frame rate.
     */
    List<VideoFormat> getVideoFormats(int camera);

    /**
     * Only the fixed Resolution constants are accepted; map raw sizes with
     * Resolution.fromDimensions, which throws when nothing matches.
     */
    void setResolution(Resolution resolution);
    
    /**
     * Frame rate is kept separately from the resolution.
     */
    Resolution getResolution();
    
    /**
     * Gets the camera selected for outgoing video.
     * 
     * @return 0 for the back camera, 1 for the front camera.
     */
    int getCameraIndex();
}
