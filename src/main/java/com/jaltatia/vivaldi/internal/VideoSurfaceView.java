/*
 * A video view that serves as its own frame sink and renderer-event handler. createCallbacks hands
 * the view itself to a video track and records which side it shows, and frame-size changes are
 * reported to the VideoSurfaceListener with that side. mInitCalled guards initialization, so
 * repeated init calls reach the superclass once per surface. surfaceDestroyed clears that guard,
 * and surfaceCreated initializes again with the shared EGL context. Renderer events come back to
 * this view and are forwarded to the handler supplied by the caller. onMeasure caps the size to
 * optional dimensions, and an internal mirroring path yields to explicit setMirror calls.
 */
package com.jaltatia.vivaldi.internal;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import org.acbrtc.EglBase;
import org.acbrtc.RendererCommon;
import org.acbrtc.VideoRenderer;

/**
 * The view class for video calls.
 *
 */
public class VideoSurfaceView extends RendererView implements SurfaceHolder.Callback,
      RendererCommon.RendererEvents, VideoRenderer.Callbacks {

  private static final String TAG = VideoSurfaceView.class.getSimpleName();
  private VideoSurfaceListener mVideoSurfaceListener;
  /**
   * Optional size cap in pixels for onMeasure; null leaves measurement to the parent's specs.
   */
  private Point mDimensions;
  private boolean mInitCalled;
  /**
   * The side passed to the last createCallbacks call. It is null until then and is forwarded as is
   * to onFrameSizeChanged.
   */
  private Side mEndpoint;
  private RendererCommon.RendererEvents mExternalRendererEvents;
  /**
   * Once true it is never reset, so setMirrorInternal stays without effect for the rest of the
   * view's life.
   */
  private boolean mSetMirrorUsed;

  public VideoSurfaceView(Context context, Point dimensions, VideoSurfaceListener videoSurfaceListener) {
    super(context);
    mDimensions = dimensions;
    mVideoSurfaceListener = videoSurfaceListener;
  }

  public VideoSurfaceView(Context context, AttributeSet attrs, Point dimensions, VideoSurfaceListener videoSurfaceListener) {
    super(context, attrs);
    mDimensions = dimensions;
    mVideoSurfaceListener = videoSurfaceListener;
  }

  @Override
  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    if (!mInitCalled) {
      try {
        // The superclass receives this view as its event handler, not the caller's, so events can
        // be forwarded and the listener notified. If the superclass is already initialised, its
        // IllegalStateException is logged and the view still counts as initialised.
        super.init(sharedContext, this);
      } catch (IllegalStateException e) {
        Log.d(TAG, "Swallowing IllegalStateException from SurfaceViewRenderer.init() since already initialised");
      }
      mInitCalled = true;
    }
    // Replaced on every call, even when init is skipped. surfaceCreated passes the events set
    // earlier, so they are kept.
    mExternalRendererEvents = rendererEvents;
  }

  @Override
  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents, int[] configAttributes, RendererCommon.GlDrawer drawer) {
    if (!mInitCalled) {
      try {
        super.init(sharedContext, this, configAttributes, drawer);
      } catch (IllegalStateException e) {
        Log.d(TAG, "Swallowing IllegalStateException from SurfaceViewRenderer.init() since already initialised");
      }
      mInitCalled = true;
    }
    mExternalRendererEvents = rendererEvents;
  }

  @Deprecated
  protected void init() {
    // Intentionally empty.
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {

    int desiredSpecX;
    int desiredSpecY;

    if (mDimensions != null) {
      switch (View.MeasureSpec.getMode(widthSpec)) {
        case View.MeasureSpec.AT_MOST:
        case View.MeasureSpec.EXACTLY:
          // Example: an AT_MOST or EXACTLY width of 1080 with mDimensions.x of 640 becomes EXACTLY
          // 640, while a width of 480 stays 480 as EXACTLY. With UNSPECIFIED, the cap itself, 640,
          // is used.
          desiredSpecX = View.MeasureSpec.makeMeasureSpec(Math.min(View.MeasureSpec.getSize(widthSpec), mDimensions.x), View.MeasureSpec.EXACTLY);
          break;
        default:
          desiredSpecX = View.MeasureSpec.makeMeasureSpec(mDimensions.x, View.MeasureSpec.EXACTLY);
      }

      switch (View.MeasureSpec.getMode(heightSpec)) {
        case View.MeasureSpec.AT_MOST:
        case View.MeasureSpec.EXACTLY:
          desiredSpecY = View.MeasureSpec.makeMeasureSpec(Math.min(View.MeasureSpec.getSize(heightSpec), mDimensions.y), View.MeasureSpec.EXACTLY);
          break;
        default:
          desiredSpecY = View.MeasureSpec.makeMeasureSpec(mDimensions.y, View.MeasureSpec.EXACTLY);
      }
    } else {
      // Without a cap, the parent's specs pass through unchanged.
      desiredSpecX = widthSpec;
      desiredSpecY = heightSpec;
    }

    super.onMeasure(desiredSpecX, desiredSpecY);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    EglBase.Context sharedEglBaseContext = PhoneImpl.getEglBase().getEglBaseContext();
    // Initialization runs before the superclass handles the new surface. Because surfaceDestroyed
    // resets mInitCalled, each new surface gets a fresh init with the previously stored events.
    init(sharedEglBaseContext, mExternalRendererEvents);
    super.surfaceCreated(holder);
    if (mVideoSurfaceListener != null) {
      mVideoSurfaceListener.onSurfaceRenderingStarted(this);
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    super.surfaceDestroyed(holder);
    // Cleared so that the next surfaceCreated initializes the superclass again.
    mInitCalled = false;
  }


  /**
   * Callback called when first frame is rendered.
   * Implementation of <code>RendererCommon.RendererEvents</code>
   */
  @Override
  public void onFirstFrameRendered() {
    if (mExternalRendererEvents != null) {
      mExternalRendererEvents.onFirstFrameRendered();
    }
  }

  /**
   * Callback called when render frame size changes.
   * Implementation of <code>RendererCommon.RendererEvents</code>
   * @param width
   * @param height
   * @param rotation
   */
  @Override
  public void onFrameResolutionChanged(int width, int height, int rotation) {
    if (mExternalRendererEvents != null) {
      mExternalRendererEvents.onFrameResolutionChanged(width, height, rotation);
    }

   if (mVideoSurfaceListener != null) {
      // The side comes from the last createCallbacks call and may still be null.
      mVideoSurfaceListener.onFrameSizeChanged(width, height, mEndpoint, this);
    }
  }

  @Override
  public VideoRenderer.Callbacks createCallbacks(Side endpoint) {
    // The view itself is the frame sink. A later call overwrites the side, so one view reports a
    // single side at a time.
    mEndpoint = endpoint;
    return this;
  }

  @Override
  public void destroy() {
    release();
  }

  public Side getEndpoint() {
    return mEndpoint;
  }

  public void setVideoSurfaceListener(VideoSurfaceListener videoSurfaceListener) {
    this.mVideoSurfaceListener = videoSurfaceListener;
  }

  @Override
  public void setDimensions(Point dimensions) {
    this.mDimensions = dimensions;

    // Request the new layout through the view's message queue.
    post(new Runnable() {
      @Override
      public void run() {
        // View.post runs this on the UI thread, so setDimensions can be called from other threads;
        // the new cap applies at the next measure pass.
        requestLayout();
      }
    });
  }

  /**
   * Internal use only.
   * Call <code>setMirror()</code> instead to control mirroring.
   * Applies the mirroring only as long as <code>setMirror()</code> has not been called directly.
   * @param mirror
   */
  void setMirrorInternal(boolean mirror) {
    // Example: setMirror(true) followed by setMirrorInternal(false) leaves the image mirrored.
    if (!mSetMirrorUsed) {
      Log.d(TAG, "setMirrorInternal: calling super.setMirror(" + mirror + ")");
      super.setMirror(mirror);
    } else {
      Log.w(TAG, "setMirrorInternal: not calling super.setMirror because setMirror has been used independently");
    }
  }

  /**
   * Mirror the rendered image. Afterwards internal mirror requests are ignored.
   * @param mirror
   */
  @Override
  public void setMirror(boolean mirror) {
    super.setMirror(mirror);
    mSetMirrorUsed = true;
  }
}
