// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes and reads the SDP text of the stand-in. A written description has a session part
 * ("v=", "o=", "s=", "t=") and one section per medium: an m= line with a port, a c= line, a=mid,
 * the direction, one codec and, unless the port is 0, a host candidate on 127.0.0.1. Lines end
 * in CRLF.
 */
final class Sdp {

    static final String AUDIO = "audio";
    static final String VIDEO = "video";

    private static final String HOST = "127.0.0.1";
    private static final String CRLF = "\r\n";
    private static final List<String> DIRECTIONS =
            Arrays.asList("sendrecv", "sendonly", "recvonly", "inactive");

    private Sdp() {
    }

    /**
     * One media section: its kind (the word after "m="), port, direction, mid and first candidate.
     */
    static final class Section {

        String kind;
        int port;
        String direction;
        String mid;
        String candidate;

        boolean sends() {
            return port != 0 && (direction.equals("sendrecv") || direction.equals("sendonly"));
        }

        boolean receives() {
            return port != 0 && (direction.equals("sendrecv") || direction.equals("recvonly"));
        }
    }

    /**
     * A section of our own, with its kind as mid. Port 0 marks a rejected section, which gets no
     * candidate.
     */
    static Section local(String kind, int port, boolean send, boolean receive) {
        Section section = new Section();
        section.kind = kind;
        section.port = port;
        if (send) {
            section.direction = receive ? "sendrecv" : "sendonly";
        } else {
            section.direction = receive ? "recvonly" : "inactive";
        }
        section.mid = kind;
        if (port != 0) {
            section.candidate = "candidate:1 1 udp 2122260223 " + HOST + " " + port
                    + " typ host generation 0";
        }
        return section;
    }

    /** Writes audio and video sections; sections of any other kind are left out. */
    static String write(long sessionId, long version, List<Section> sections) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0").append(CRLF);
        sdp.append("o=- ").append(sessionId).append(' ').append(version)
                .append(" IN IP4 ").append(HOST).append(CRLF);
        sdp.append("s=-").append(CRLF);
        sdp.append("t=0 0").append(CRLF);
        for (Section section : sections) {
            String payloadType;
            String codec;
            if (section.kind.equals(AUDIO)) {
                payloadType = "111";
                codec = "opus/48000/2";
            } else if (section.kind.equals(VIDEO)) {
                payloadType = "96";
                codec = "VP8/90000";
            } else {
                continue;
            }
            sdp.append("m=").append(section.kind).append(' ').append(section.port)
                    .append(" UDP/TLS/RTP/SAVPF ").append(payloadType).append(CRLF);
            sdp.append("c=IN IP4 ").append(HOST).append(CRLF);
            sdp.append("a=mid:").append(section.mid).append(CRLF);
            sdp.append("a=").append(section.direction).append(CRLF);
            sdp.append("a=rtpmap:").append(payloadType).append(' ').append(codec).append(CRLF);
            if (section.candidate != null) {
                sdp.append("a=").append(section.candidate).append(CRLF);
            }
        }
        return sdp.toString();
    }

    /**
     * Reads the media sections of any SDP text. A section without a direction of its own takes
     * the session's, and sendrecv when neither names one. An unreadable port counts as 0.
     */
    static List<Section> read(String sdp) {
        List<Section> sections = new ArrayList<>();
        String sessionDirection = "sendrecv";
        Section current = null;
        for (String rawLine : sdp.split("\n")) {
            String line = rawLine.trim();
            if (line.startsWith("m=")) {
                String[] fields = line.substring(2).split(" ");
                current = new Section();
                current.kind = fields[0];
                current.port = fields.length > 1 ? port(fields[1]) : 0;
                sections.add(current);
            } else if (line.startsWith("a=") && DIRECTIONS.contains(line.substring(2))) {
                if (current == null) {
                    sessionDirection = line.substring(2);
                } else {
                    current.direction = line.substring(2);
                }
            } else if (current != null && line.startsWith("a=mid:")) {
                current.mid = line.substring("a=mid:".length());
            } else if (current != null && current.candidate == null && line.startsWith("a=candidate:")) {
                current.candidate = line.substring(2);
            }
        }
        for (Section section : sections) {
            if (section.direction == null) {
                section.direction = sessionDirection;
            }
        }
        return sections;
    }

    private static int port(String field) {
        int slash = field.indexOf('/');
        try {
            return Integer.parseInt(slash < 0 ? field : field.substring(0, slash));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
