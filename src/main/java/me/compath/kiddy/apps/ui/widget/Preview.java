package me.compath.kiddy.apps.ui.widget;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

/**
 * Live camera preview: a SurfaceView centred in this group at the preview's aspect ratio. The
 * display is turned 90 degrees, as the camera screen is portrait. stopPreview also releases the
 * camera, since the fragment only drops its reference.
 */
public class Preview extends ViewGroup implements SurfaceHolder.Callback {

    private static final String TAG = Preview.class.getCanonicalName();

    private final SurfaceView surfaceView;
    private final SurfaceHolder holder;
    private Camera camera;
    private Camera.Size previewSize;
    private List<Camera.Size> supportedPreviewSizes;
    private boolean surfaceReady;
    /**
     * Set by startPreview; when the surface is not there yet, surfaceCreated starts the preview.
     */
    private boolean startRequested;

    public Preview(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
        holder = surfaceView.getHolder();
        holder.addCallback(this);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
        if (camera != null) {
            supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
            previewSize = null;
            camera.setDisplayOrientation(90);
            requestLayout();
        }
    }

    /**
     * The newly opened camera takes over the surface the previous one drew on.
     */
    public void switchCamera(Camera camera) {
        setCamera(camera);
        if (camera != null && surfaceReady) {
            attachSurface();
        }
    }

    public void startPreview() {
        startRequested = true;
        if (camera != null && surfaceReady) {
            attachSurface();
            applyPreviewSize();
            camera.startPreview();
        }
    }

    /**
     * Stops the preview and releases the camera.
     */
    public void stopPreview() {
        startRequested = false;
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        // The display is turned 90 degrees, so the camera's width runs along the view's height.
        if (supportedPreviewSizes != null) {
            previewSize = getOptimalPreviewSize(supportedPreviewSizes, height, width);
        }
        surfaceView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;

        final View child = surfaceView;
        if (previewSize == null) {
            child.layout(0, 0, width, height);
            return;
        }
        // Turned 90 degrees, so the camera's height is the preview's width on screen.
        final int previewWidth = previewSize.height;
        final int previewHeight = previewSize.width;

        // Centres the surface and keeps the preview's aspect ratio inside this view.
        if (width * previewHeight > height * previewWidth) {
            final int scaledChildWidth = previewWidth * height / previewHeight;
            child.layout((width - scaledChildWidth) / 2, 0,
                    (width + scaledChildWidth) / 2, height);
        } else {
            final int scaledChildHeight = previewHeight * width / previewWidth;
            child.layout(0, (height - scaledChildHeight) / 2,
                    width, (height + scaledChildHeight) / 2);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            attachSurface();
            if (startRequested) {
                applyPreviewSize();
                camera.startPreview();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        requestLayout();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    private void attachSurface() {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void applyPreviewSize() {
        if (previewSize != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            camera.setParameters(parameters);
        }
    }

    /**
     * The size closest in aspect ratio to w:h (within 0.1), then closest in height; any closest
     * height when none matches the ratio.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        if (sizes == null || w == 0 || h == 0) {
            return null;
        }
        double targetRatio = (double) w / h;
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            if (Math.abs(size.height - h) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - h);
            }
        }

        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - h) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - h);
                }
            }
        }
        return optimalSize;
    }
}
