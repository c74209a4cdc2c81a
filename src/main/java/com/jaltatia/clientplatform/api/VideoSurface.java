/*
 * Abstract LinearLayout, so it can sit in layouts. The two constructors match View's code and
 * XML-inflation constructors, and subclasses supply sizing and z-order.
 */
package com.jaltatia.clientplatform.api;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A view that shows the local or the remote video of a session.
 */
public abstract class VideoSurface extends LinearLayout
{
    public VideoSurface(Context context)
    {
        super(context);
    }

    public VideoSurface(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public abstract void setDimensions(Point dimensions);

    public abstract void setZOrderOnTop(boolean onTop);
}
