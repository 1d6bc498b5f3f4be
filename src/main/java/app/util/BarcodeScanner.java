/*
 * Shows the camera preview on a SurfaceView and decodes frames with zxing. startScanning opens the
 * camera and builds two tasks, and startPreview runs from whichever of startScanning and
 * surfaceCreated comes second. startPreview binds the preview to the surface and posts both tasks.
 * The focus task repeats every AUTO_FOCUS_INTERVAL, and the decode task asks for one frame at a
 * time. onPreviewFrame either reports a code, after which decoding stops, or asks for the next
 * frame.
 */
package app.util;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * The product barcode scanner's camera view: shows a camera's preview (android.hardware.Camera),
 * keeps it focused and decodes the part of each frame under the scan area with zxing until a code
 * is read, which goes to the listener once.
 */
public class BarcodeScanner extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /** Autofocus is asked for again after this many milliseconds. */
    public static final long AUTO_FOCUS_INTERVAL = 2000;

    /** A frame without a code asks for the next one after this many milliseconds. */
    public static final long DECODE_INTERVAL = 100;

    public interface BarcodeListener {
        void onBarcodeScanned(Result result);
    }

    public Camera camera;
    public MultiFormatReader decoder;
    public BarcodeListener scanListener;
    public Runnable autoFocusRunnable;
    public Runnable decodeRunnable;

    public final View scanArea;
    public final int rotation;
    public final int cameraId;
    /**
     * Set between surfaceCreated and surfaceDestroyed; startScanning starts the preview at once
     * only while it is true.
     */
    public boolean surfaceReady;

    public BarcodeScanner(Context context, View scanArea, int rotation, int cameraId) {
        super(context);
        this.scanArea = scanArea;
        this.rotation = rotation;
        this.cameraId = cameraId;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getHolder().addCallback(this);
    }

    public void setScanBarcodeListener(BarcodeListener listener) {
        scanListener = listener;
    }

    /** Opens the camera and starts the preview (at once, or when the surface is there). */
    public void startScanning() {
        camera = Camera.open(cameraId);
        // The preview turn is set only once, when the camera is opened.
        camera.setDisplayOrientation(getDisplayOrientation());
        decoder = new MultiFormatReader();
        autoFocusRunnable = new Runnable() {
            @Override
            public void run() {
                if (camera == null) return;
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera focused) {
                    }
                });
                // Reposts itself, so focusing repeats for as long as camera is non-null; the
                // result of each focus is ignored.
                postDelayed(this, AUTO_FOCUS_INTERVAL);
            }
        };
        decodeRunnable = new Runnable() {
            @Override
            public void run() {
                // A one-shot callback delivers a single frame, so every later frame has to be
                // asked for by posting this task again.
                if (camera != null) camera.setOneShotPreviewCallback(BarcodeScanner.this);
            }
        };
        if (surfaceReady) startPreview();
    }

    public void startPreview() {
        try {
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            b.y.w.W();
            return;
        }
        camera.startPreview();
        post(autoFocusRunnable);
        post(decodeRunnable);
    }

    /** The preview's clockwise turn that shows it upright at the display's rotation. */
    public int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = rotation * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera, whose preview is mirrored: the sum is taken and then reversed.
            // Orientation 270 at rotation 0 gives (360 - 270) % 360 = 90.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera: orientation 90 at rotation 0 gives 90, and at rotation 1 (90 degrees) it
        // gives 0.
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        // A frame that comes before startScanning, or while no listener is set, is dropped, and no
        // new frame is asked for.
        if (decoder == null || scanListener == null) return;
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        Result result = decode(data, size.width, size.height);
        if (result != null) {
            scanListener.onBarcodeScanned(result);
        } else if (decodeRunnable != null) {
            // After a hit the task is not posted again, so no more frames are decoded and the
            // listener gets only that one result.
            postDelayed(decodeRunnable, DECODE_INTERVAL);
        }
    }

    /**
     * Decodes the frame's brightness plane (NV21: width x height bytes first), turned as shown on
     * the screen and cut to the scan area's share of this view; null when no code is found.
     */
    public Result decode(byte[] data, int width, int height) {
        // Sideways preview (90 or 270 degrees): the plane is turned a quarter turn clockwise,
        // swapping width and height, so that its axes match the view's.
        if (getDisplayOrientation() % 180 != 0) {
            byte[] turned = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Source pixel (x, y) lands at row x, column height-1-y of a height-wide
                    // image.
                    turned[x * height + (height - 1 - y)] = data[y * width + x];
                }
            }
            data = turned;
            int w = width;
            width = height;
            height = w;
        }
        int left = 0, top = 0, cropWidth = width, cropHeight = height;
        // Until the view and the scan area are laid out, the whole frame is decoded.
        if (getWidth() > 0 && getHeight() > 0 && scanArea != null && scanArea.getWidth() > 0) {
            // View pixels are scaled to frame pixels. A 1080-wide view, a 720-wide frame and a
            // scan area at left 270 with width 540 give left 180 and crop width 360.
            left = Math.max(0, scanArea.getLeft() * width / getWidth());
            top = Math.max(0, scanArea.getTop() * height / getHeight());
            // min keeps the crop inside the frame when the scaled area would run past the frame's
            // edge.
            cropWidth = Math.min(width - left, scanArea.getWidth() * width / getWidth());
            cropHeight = Math.min(height - top, scanArea.getHeight() * height / getHeight());
        }
        // false: the cropped image is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, left, top,
                cropWidth, cropHeight, false);
        try {
            return decoder.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            // reset runs after every attempt, whether or not a code was found, so no state is
            // carried from one frame to the next.
            decoder.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // Starts the preview here when startScanning ran before the surface existed.
        if (camera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }
}
