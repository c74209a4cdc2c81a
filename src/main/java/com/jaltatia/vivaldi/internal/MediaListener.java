/*
 * Callbacks for an added stream and for a changed video format.
 */
package com.jaltatia.vivaldi.internal;

public interface MediaListener {
	void onStreamAdded(Call call);
    void onVideoFormatChanged(VideoFormat videoFormat, int remoteBitrateForcedInKbps);
}
