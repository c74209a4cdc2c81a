// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

/**
 * An EGL base. The stand-in draws nothing, so this holds no GL state.
 */
public class EglBase {

    private final Context context = new Context();

    private EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    /**
     * An EGL context handle.
     */
    public static class Context {

        private Context() {
        }
    }
}
