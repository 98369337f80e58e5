package online.obmerio.pult;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.gl.render.filters.object.ImageObjectFilterRender;
import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.library.rtmp.RtmpCamera2;
import com.pedro.library.util.BitrateAdapter;
import com.pedro.library.view.OpenGlView;

import java.util.List;

/**
 * Трансляция: камера телефона → RTMP. Подготовка кодера, превью, выбор камеры,
 * табло поверх кадра и битрейт.
 */
final class Broadcast {

    /**
     * Pause before each reconnect attempt, handed to reTry() on every dropped connection.
     */
    private static final long RETRY_DELAY_MS = 3000L;

    /**
     * Serves as our own attempt limit and as the stream client's limit (see start()).
     */
    private static final int MAX_RETRIES = 5;

    //ключевой кадр раз в две секунды
    private static final int KEYFRAME_INTERVAL_SEC = 2;

    //0 — альбомная
    private static final int ROTATION_LANDSCAPE = 0;

    /**
     * Connection events for the UI. onRetry reports attempts 1..max, and onFailed ends the
     * retries.
     */
    interface Listener {
        void onConnected();

        void onRetry(int attempt, int max);

        void onFailed(String reason);

        void onDisconnected();
    }

    private final RtmpCamera2 camera;

    private final Listener listener;

    /** Табло поверх кадра. */
    private final ImageObjectFilterRender overlay = new ImageObjectFilterRender();

    /**
     * The filter is added to the GL interface once. After that setOverlay only swaps the bitmap.
     */
    private boolean overlayAttached = false;

    /**
     * Exists only between start() and stop(). While null, onNewBitrate reports are ignored.
     */
    private BitrateAdapter adapter;

    private String url;

    /**
     * Reconnect attempts since the last success. It is reset on success, on giving up and in
     * start().
     */
    private int retries = 0;

    /**
     * Defaults until setQuality. bitrate is in bit/s, not kbit/s.
     */
    private int width = 1920;
    private int height = 1080;
    private int fps = 30;
    private int bitrate = 6_000_000;

    //H.264-профиль, с которым подготовлен кодер; 0 — без явного профиля
    private int profile;

    //id выбранной камеры; null = не выбрана, текущей считается первая задняя
    private String selectedCamera;

    //реальный размер открытого превью
    private Size previewSize;

    Broadcast(OpenGlView view, Listener listener) {
        this.listener = listener;
        camera = new RtmpCamera2(view, new ConnectChecker() {
            @Override
            public void onConnectionStarted(String url) {
            }

            @Override
            public void onConnectionSuccess() {
                // A later drop gets the full set of attempts again.
                retries = 0;
                listener.onConnected();
            }

            // Our counter is checked first, so reTry is never called once the limit is reached.
            // reTry returning false also ends the attempts.
            @Override
            public void onConnectionFailed(String reason) {
                //сеть моргнула — сами перезайти до лимита
                boolean retry = retries < MAX_RETRIES
                        && camera.getStreamClient().reTry(RETRY_DELAY_MS, reason);
                Log.w("obmerio", "эфир оборвался (" + reason + "), попытка вернуться: " + retry);
                if (retry) {
                    retries++;
                    listener.onRetry(retries, MAX_RETRIES);
                } else {
                    // Giving up counts the next failure from zero.
                    retries = 0;
                    listener.onFailed(reason);
                }
            }

            @Override
            public void onDisconnect() {
                listener.onDisconnected();
            }

            @Override
            public void onAuthError() {
                // A rejected key goes straight to onFailed without any retries.
                listener.onFailed("Площадка не приняла ключ трансляции");
            }

            @Override
            public void onAuthSuccess() {
            }

            @Override
            public void onNewBitrate(long newBitrate) {
                if (adapter != null) {
                    adapter.adaptBitrate(newBitrate, camera.getStreamClient().hasCongestion());
                }
            }
        });
    }

    /**
     * Сменить качество. Если превью открыто — перезапустить его с новыми параметрами.
     * Возвращает null при успехе, иначе текст ошибки.
     */
    String applyQuality(int height, int bitrateKbps) {
        //во время эфира качество не меняем
        if (camera.isStreaming()) {
            return "идёт эфир";
        }
        setQuality(height, bitrateKbps);
        if (!camera.isOnPreview()) {
            return null;
        }
        // startPreview returns early while the preview is open. Stopping it first makes the
        // encoder get re-prepared with the new size.
        camera.stopPreview();
        return startPreview();
    }

    /** Табло поверх кадра; фильтр добавляется один раз, дальше меняется только картинка. */
    void setOverlay(Bitmap bmp) {
        try {
            overlay.setImage(bmp);
            if (!overlayAttached) {
                // 100% scale at position 0,0 means the overlay covers the whole frame.
                overlay.setScale(100f, 100f);
                overlay.setPosition(0f, 0f);
                camera.getGlInterface().addFilter(overlay);
                overlayAttached = true;
            }
        } catch (RuntimeException e) {
            Log.w("obmerio", "не удалось положить табло: " + e.getMessage());
        }
    }

    /** Битрейт вживую, в кбит/с. */
    void setBitrateOnFly(int bitrateKbps) {
        // kbit/s to bit/s, e.g. 4500 becomes 4_500_000.
        camera.setVideoBitrateOnFly(bitrateKbps * 1000);
    }

    /**
     * Высота кадра (ширина — по 16:9) и битрейт в кбит/с;
     * неположительные значения заменяются на 1080 и 6000.
     */
    void setQuality(int height, int bitrateKbps) {
        if (height <= 0) {
            height = 1080;
        }
        this.height = height;
        // 16:9 width, rounded: 1080 gives 1920, 720 gives 1280, 480 gives 853.
        width = Math.round(height * 16f / 9f);
        // 0 or a negative value means 6000 kbit/s, stored as 6_000_000 bit/s.
        bitrate = (bitrateKbps <= 0 ? 6000 : bitrateKbps) * 1000;
    }

    //готовим кодер видео и звука; null — успех, иначе текст ошибки
    private String prepareEncoder() {
        boolean ok;
        // 0 means neither High nor Main was found, so we skip straight to preparing without a
        // profile.
        profile = bestProfile();
        ok = profile > 0
                && camera.prepareVideo(width, height, fps, bitrate, KEYFRAME_INTERVAL_SEC,
                        ROTATION_LANDSCAPE, profile, 0);
        if (!ok) {
            //с профилем не вышло — готовим без профиля
            profile = 0;
            ok = camera.prepareVideo(width, height, fps, bitrate, KEYFRAME_INTERVAL_SEC,
                    ROTATION_LANDSCAPE);
        }
        if (!ok) {
            return "телефон не смог подготовить видео " + width + "×" + height;
        }
        // 128*1024 = 131072 bit/s at 44100 Hz.
        if (!camera.prepareAudio(128 * 1024, 44100, true)) {
            return "телефон не смог подготовить звук";
        }
        return null;
    }

    /**
     * Открыть выбранную камеру (если не выбрана — заднюю) с превью. Возвращает null при успехе,
     * иначе текст ошибки.
     */
    String startPreview() {
        // An open preview means the encoder is already prepared, so new quality settings are not
        // applied here.
        if (camera.isOnPreview()) {
            return null;
        }
        String error = prepareEncoder();
        if (error != null) {
            return error;
        }
        // The preview size can differ from the encoder's width×height. previewSize keeps the one
        // actually used.
        Size preview = pickPreviewSize();
        try {
            if (selectedCamera != null) {
                camera.startPreview(selectedCamera, preview.getWidth(), preview.getHeight(), fps,
                        ROTATION_LANDSCAPE);
            } else {
                camera.startPreview(CameraHelper.Facing.BACK, preview.getWidth(), preview.getHeight(), fps,
                        ROTATION_LANDSCAPE);
            }
        } catch (RuntimeException e) {
            // previewSize is left as it was when the camera fails to open.
            return e.getMessage() != null ? e.getMessage() : "камера не открылась";
        }
        previewSize = preview;
        return camera.isOnPreview() ? null : "камера не открылась";
    }

    /**
     * Размер превью из списка, который отдаёт камера (getResolutionsBack): точный, если есть;
     * иначе лучший из тех, что не больше заданного; иначе самый маленький.
     */
    private Size pickPreviewSize() {
        // Also the answer when the camera's list is unavailable or empty.
        Size best = new Size(width, height);
        List<Size> supported;
        try {
            supported = camera.getResolutionsBack();
        } catch (RuntimeException e) {
            return best;
        }
        if (supported == null || supported.isEmpty()) {
            return best;
        }
        Size fallback = null;
        for (Size s : supported) {
            if (s.getWidth() == width && s.getHeight() == height) {
                return s;
            }
            // E.g. with a 1920×1080 target, 1280×720 (16:9) beats 1440×1080 (4:3) despite the
            // smaller area.
            if (s.getWidth() <= width && s.getHeight() <= height) {
                //из тех, что не больше заданного, предпочитаем 16:9, затем больший
                if (fallback == null || betterFit(s, fallback)) {
                    fallback = s;
                }
            }
        }
        if (fallback != null) {
            return fallback;
        }
        // Nothing fits within the target, so take the smallest by area.
        for (Size s : supported) {
            if (fallback == null || area(s) < area(fallback)) {
                fallback = s;
            }
        }
        return fallback != null ? fallback : best;
    }

    //16:9 важнее площади
    private static boolean betterFit(Size a, Size b) {
        boolean aWide = isWide(a);
        boolean bWide = isWide(b);
        if (aWide != bWide) {
            return aWide;
        }
        return area(a) > area(b);
    }

    private static boolean isWide(Size s) {
        // 1920/1080 ≈ 1.778 counts as 16:9, while 1440/1080 ≈ 1.333 does not.
        float ratio = (float) s.getWidth() / s.getHeight();
        return Math.abs(ratio - 16f / 9f) < 0.05f;
    }

    private static long area(Size s) {
        // long, so width×height cannot overflow int.
        return (long) s.getWidth() * s.getHeight();
    }

    //High лучше Main лучше Baseline
    private int bestProfile() {
        // Stays 0 if the encoders offer only Baseline, and prepareEncoder then uses the path
        // without a profile.
        int best = 0;
        try {
            MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (MediaCodecInfo info : list.getCodecInfos()) {
                if (!info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (!android.media.MediaFormat.MIMETYPE_VIDEO_AVC.equalsIgnoreCase(type)) {
                        continue;
                    }
                    MediaCodecInfo.CodecCapabilities caps =
                            info.getCapabilitiesForType(type);
                    for (MediaCodecInfo.CodecProfileLevel level : caps.profileLevels) {
                        if (level.profile == MediaCodecInfo
                                .CodecProfileLevel.AVCProfileHigh) {
                            // High on any AVC encoder ends the search at once.
                            return level.profile;
                        }
                        if (level.profile == MediaCodecInfo
                                .CodecProfileLevel.AVCProfileMain) {
                            // Main is remembered, but the search goes on in case another encoder
                            // offers High.
                            best = level.profile;
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // On error we return whatever was found so far: Main or 0.
            Log.w("obmerio", "не удалось спросить профили кодера: " + e.getMessage());
        }
        return best;
    }

    /**
     * Список камер телефона в JSON: id, имя и признак текущей.
     */
    String camerasJson(Context context) {
        StringBuilder json = new StringBuilder("[");
        try {
            CameraManager manager = (CameraManager) context
                    .getSystemService(Context.CAMERA_SERVICE);
            // With no camera chosen, the first back-facing one is marked current, matching
            // selectedCamera == null.
            String current = selectedCamera;
            boolean first = true;
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics ch = manager.getCameraCharacteristics(id);
                Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
                if (current == null && facing != null
                        && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    current = id;
                }
                String name = nameFor(ch, facing);
                if (!first) {
                    json.append(',');
                }
                first = false;
                boolean selected = id.equals(current);
                json.append("{\"id\":\"").append(id)
                        .append("\",\"name\":\"").append(name) //имена без кавычек — экранировать не надо
                        .append("\",\"current\":").append(selected)
                        .append('}');
            }
        } catch (RuntimeException | CameraAccessException e) {
            // The JSON array is still closed, holding the entries gathered before the error.
            Log.w("obmerio", "не удалось перечислить камеры: " + e.getMessage());
        }
        return json.append(']').toString();
    }

    //как назвать камеру человеку: фронтальную — по стороне, остальные — по углу обзора
    private static String nameFor(CameraCharacteristics ch, Integer facing) {
        if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
            return "Фронтальная";
        }
        Integer angle = horizontalAngle(ch);
        if (angle == null) {
            return "Камера";
        }
        //поле зрения шире обычного — это и есть сверхширокая
        if (angle >= 85) {
            return "Сверхширокая · " + angle + "°";
        }
        if (angle >= 50) {
            return "Основная · " + angle + "°";
        }
        return "Длиннофокусная · " + angle + "°";
    }

    //угол обзора по физическим параметрам сенсора; null, если драйвер их не даёт
    private static Integer horizontalAngle(CameraCharacteristics ch) {
        try {
            SizeF sensor = ch.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            float[] focal = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            if (sensor == null || focal == null || focal.length == 0 || focal[0] <= 0) {
                return null;
            }
            // Only the first focal length is used. E.g. a 6.4 mm sensor width at 4.8 mm gives
            // 2·atan(6.4/9.6) ≈ 67°, "Основная".
            double angle = 2 * Math.atan(sensor.getWidth() / (2 * focal[0]));
            return Math.round((float) Math.toDegrees(angle));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Переключить камеру. Возвращает null при успехе, иначе текст ошибки.
     */
    String useCamera(String id) {
        try {
            camera.switchCamera(id);
            // Remembered only if the switch did not throw.
            selectedCamera = id;
            return null;
        } catch (Exception e) {
            return e.getMessage() != null ? e.getMessage() : "камера не переключилась";
        }
    }

    private String profileName() {
        // Profile 0 (no explicit profile) is shown as Baseline as well.
        switch (profile) {
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh:
                return "High";
            case MediaCodecInfo.CodecProfileLevel.AVCProfileMain:
                return "Main";
            default:
                return "Baseline";
        }
    }

    /** Короткая строка для экрана: разрешение, состояние превью, профиль и эфир. */
    String describe() {
        //превью ещё не открывалось — показываем заданное разрешение с пометкой
        String res = previewSize != null
                ? previewSize.getWidth() + "×" + previewSize.getHeight()
                : width + "×" + height + " (не выбрано)";
        // E.g. "1920×1080, идёт, High, эфир".
        return res
                + (camera.isOnPreview() ? ", идёт" : ", не идёт")
                + ", " + profileName()
                + (camera.isStreaming() ? ", эфир" : "");
    }

    /** Прямо сейчас идёт эфир. */
    boolean isStreaming() {
        return camera.isStreaming();
    }

    /** Прямо сейчас открыто превью. */
    boolean isPreviewing() {
        return camera.isOnPreview();
    }

    /** Гасим превью, если эфира нет. */
    void stopPreviewIfIdle() {
        // The preview stays open while streaming, since the broadcast runs through it.
        if (!camera.isStreaming() && camera.isOnPreview()) {
            camera.stopPreview();
        }
    }

    /**
     * Пуск: подготовка кодера (если превью не открыто) и открытие RTMP.
     * Возвращает null, если стучимся, или текст ошибки.
     */
    String start(String url) {
        if (camera.isStreaming()) {
            return null;
        }
        // Kept even if preparation fails below, and after stop(). currentUrl() returns it.
        this.url = url;

        //если превью уже открыто, кодер готов
        if (!camera.isOnPreview()) {
            String error = prepareEncoder();
            if (error != null) {
                return error;
            }
        }

        //адаптер подстраивает битрейт под сеть, не выше заданного
        adapter = new BitrateAdapter(newBitrate -> camera.setVideoBitrateOnFly(newBitrate));
        adapter.setMaxBitrate(bitrate);

        // The client's own retry limit matches our counter.
        camera.getStreamClient().setReTries(MAX_RETRIES);
        retries = 0;

        // null only means the connection has started. The outcome arrives through Listener.
        camera.startStream(url);
        return null;
    }

    /** Стоп эфира. */
    void stop() {
        if (camera.isStreaming()) {
            camera.stopStream();
        }
        // Late onNewBitrate reports after stop are ignored.
        adapter = null;
    }

    void release() {
        // The stream is stopped before the preview is closed.
        stop();
        if (camera.isOnPreview()) {
            camera.stopPreview();
        }
    }

    String currentUrl() {
        return url;
    }
}
