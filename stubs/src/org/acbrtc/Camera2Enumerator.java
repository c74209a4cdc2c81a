// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

import android.content.Context;

/**
 * Camera2 is never reported as supported by the stand-in. Should one be made anyway, it lists the
 * same cameras as Camera1Enumerator.
 */
public class Camera2Enumerator extends Camera1Enumerator {

    public Camera2Enumerator(Context context) {
        super(true);
    }

    public static boolean isSupported(Context context) {
        return false;
    }
}
