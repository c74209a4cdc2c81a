// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

import java.util.Locale;

/**
 * An SDP offer or answer.
 */
public class SessionDescription {

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    /**
     * The kind of description.
     */
    public enum Type {
        OFFER, ANSWER;

        /** Accepts "offer" or "answer" in any case. */
        public static Type fromCanonicalForm(String canonical) {
            return valueOf(canonical.toUpperCase(Locale.ROOT));
        }
    }
}
