/*
 * A video surface view that fills its parent layout and keeps a link back to the VideoSurfaceImpl
 * it was built for, which callers read through getJaltatiaVideoSurface. When the view leaves its
 * window while its owning Activity is finishing, that link is dropped.
 */
package com.jaltatia.clientplatform.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.widget.LinearLayout;

import com.jaltatia.vivaldi.internal.VideoSurfaceListener;
import com.jaltatia.vivaldi.internal.VideoSurfaceView;

public class AcbVsi extends VideoSurfaceView
{

    private VideoSurfaceImpl jaltatiaVideoSurface;

    public AcbVsi(Context context, Point size, VideoSurfaceListener videoSurfaceListener,
            VideoSurfaceImpl jaltatiaVideoSurface)
    {
        super(context, size, videoSurfaceListener);
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        this.jaltatiaVideoSurface = jaltatiaVideoSurface;
    }

    public VideoSurfaceImpl getJaltatiaVideoSurface()
    {
        return jaltatiaVideoSurface;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Only an Activity context can report finishing, so with any other context the link
        // survives detaching.
        if (Activity.class.isAssignableFrom(getContext().getClass()))
        {
            Activity activity = (Activity) getContext();
            if (activity.isFinishing())
            {
                // From here getJaltatiaVideoSurface() returns null.
                jaltatiaVideoSurface = null;
            }
        }
    }
}
