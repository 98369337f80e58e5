/*
 * Stand-in for RootEncoder's RtmpCamera2 (the library is not served here). The camera and the
 * encoders are devices: this stand-in keeps their state and the bitrate and makes no picture
 * or sound. The stream client really connects to the RTMP address's host and port and watches that
 * connection; it sends no media.
 */
package com.pedro.library.rtmp;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.library.view.OpenGlView;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

public class RtmpCamera2 {

    /** What the stand-in back camera offers. */
    private static final List<Size> BACK_SIZES = Arrays.asList(new Size(1920, 1080),
            new Size(1440, 1080), new Size(1280, 720), new Size(960, 720), new Size(640, 480));

    private static final int DEFAULT_PORT = 1935;

    private final OpenGlView view;
    private final ConnectChecker checker;
    private final StreamClient client = new StreamClient();
    /** Retries are timed on the main looper. */
    private final Handler main = new Handler(Looper.getMainLooper());

    private volatile int bitrate;

    private boolean onPreview;
    private String cameraId;

    private volatile boolean streaming;
    private String url;
    /** The open connection; null while there is none. */
    private Socket socket;

    public RtmpCamera2(OpenGlView view, ConnectChecker checker) {
        this.view = view;
        this.checker = checker;
    }

    public boolean prepareVideo(int width, int height, int fps, int bitrate, int iFrameInterval,
            int rotation, int profile, int level) {
        return prepareVideo(width, height, fps, bitrate, iFrameInterval, rotation) && profile > 0;
    }

    public boolean prepareVideo(int width, int height, int fps, int bitrate, int iFrameInterval,
            int rotation) {
        this.bitrate = bitrate;
        return width > 0 && height > 0 && fps > 0 && bitrate > 0 && iFrameInterval >= 0;
    }

    /**
     * The isStereo flag is ignored and no microphone or encoder is set up; the library's
     * prepareAudio prepares both.
     */
    public boolean prepareAudio(int bitrate, int sampleRate, boolean isStereo) {
        return bitrate > 0 && sampleRate > 0;
    }

    /**
     * A fixed list whatever the phone's back camera supports, whereas the library reads the
     * supported sizes from the camera.
     */
    public List<Size> getResolutionsBack() {
        return BACK_SIZES;
    }

    /** Opens the first camera that the phone lists on that side. */
    public void startPreview(CameraHelper.Facing facing, int width, int height, int fps,
            int rotation) {
        int lens = facing == CameraHelper.Facing.FRONT ? CameraCharacteristics.LENS_FACING_FRONT
                : CameraCharacteristics.LENS_FACING_BACK;
        CameraManager manager = view.getContext().getSystemService(CameraManager.class);
        String first = null;
        try {
            for (String id : manager.getCameraIdList()) {
                Integer side = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (first == null && side != null && side == lens) {
                    first = id;
                }
            }
        } catch (CameraAccessException e) {
            throw new IllegalStateException("Cameras not available: " + e.getMessage());
        }
        startPreview(first, width, height, fps, rotation);
    }

    /** Opens the camera; without the CAMERA permission it throws, as the phone does. */
    public void startPreview(String cameraId, int width, int height, int fps, int rotation) {
        if (view.getContext().checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Camera permission not granted");
        }
        // The width, height, fps and rotation are ignored and no camera is opened, while the
        // library opens it and draws the preview on the view.
        this.cameraId = cameraId;
        onPreview = true;
    }

    public void stopPreview() {
        onPreview = false;
    }

    public boolean isOnPreview() {
        return onPreview;
    }

    /** Switches to a camera that the phone's CameraManager lists; throws for any other id. */
    public void switchCamera(String id) {
        CameraManager manager = view.getContext().getSystemService(CameraManager.class);
        try {
            if (!Arrays.asList(manager.getCameraIdList()).contains(id)) {
                throw new IllegalArgumentException("Camera " + id + " not found");
            }
        } catch (CameraAccessException e) {
            throw new IllegalStateException("Cameras not available: " + e.getMessage());
        }
        cameraId = id;
    }

    public void setVideoBitrateOnFly(int bitrate) {
        // Only the stored number changes; the library also retunes the running video encoder.
        this.bitrate = bitrate;
    }

    /** The video bitrate in force, in bit/s. */
    public int getBitrate() {
        return bitrate;
    }

    public OpenGlView getGlInterface() {
        return view;
    }

    public StreamClient getStreamClient() {
        return client;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** Connects off the main thread; the outcome arrives through the ConnectChecker. */
    public void startStream(String url) {
        this.url = url;
        streaming = true;
        connect();
    }

    public void stopStream() {
        Socket open;
        synchronized (this) {
            streaming = false;
            open = socket;
            socket = null;
        }
        main.removeCallbacksAndMessages(null);
        close(open);
        checker.onDisconnect();
    }

    private void connect() {
        String target = url;
        new Thread(() -> {
            checker.onConnectionStarted(target);
            Socket s;
            try {
                URI uri = new URI(target);
                if (uri.getHost() == null) {
                    throw new URISyntaxException(target, "no host");
                }
                s = target.startsWith("rtmps://")
                        ? SSLSocketFactory.getDefault().createSocket() : new Socket();
                s.connect(new InetSocketAddress(uri.getHost(),
                        uri.getPort() < 0 ? DEFAULT_PORT : uri.getPort()), 5000);
                // A read that waits a second is the tick for onNewBitrate.
                s.setSoTimeout(1000);
            } catch (IOException | URISyntaxException e) {
                if (streaming) {
                    checker.onConnectionFailed("Connection failed: " + e.getMessage());
                }
                return;
            }
            synchronized (this) {
                if (!streaming) {
                    close(s);
                    return;
                }
                socket = s;
            }
            client.triesLeft = client.reTries;
            // onAuthSuccess and onAuthError are never called here, unlike the library's RTMP
            // client, which reports the outcome when the server asks for credentials.
            checker.onConnectionSuccess();
            watch(s);
        }, "rtmp-connect").start();
    }

    /** Reads until the far end closes; reports the bitrate in force once a second meanwhile. */
    private void watch(Socket s) {
        byte[] buffer = new byte[4096];
        try {
            InputStream in = s.getInputStream();
            while (true) {
                try {
                    if (in.read(buffer) < 0) {
                        break;
                    }
                } catch (SocketTimeoutException tick) {
                    // The bitrate set through prepareVideo or setVideoBitrateOnFly is reported,
                    // not the measured rate the library reports.
                    checker.onNewBitrate(bitrate);
                }
            }
        } catch (IOException closed) {
            // closed by stopStream, or the connection broke: told apart below
        }
        synchronized (this) {
            if (socket != s) {
                return;
            }
            socket = null;
        }
        close(s);
        checker.onConnectionFailed("Connection closed by server");
    }

    private static void close(Socket s) {
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    /** The connection's retries. */
    public class StreamClient {

        private int reTries;
        private int triesLeft;

        public void setReTries(int reTries) {
            this.reTries = reTries;
            triesLeft = reTries;
        }

        /** Connects again after the delay while tries are left; false once they are used up. */
        public boolean reTry(long delay, String reason) {
            if (triesLeft <= 0 || !streaming) {
                return false;
            }
            triesLeft--;
            main.postDelayed(() -> {
                if (streaming) {
                    connect();
                }
            }, delay);
            return true;
        }

        /** Nothing is queued: the stand-in sends no media, so its queue never fills. */
        public boolean hasCongestion() {
            return false;
        }
    }
}
