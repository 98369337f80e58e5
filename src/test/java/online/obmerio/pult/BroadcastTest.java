/*
 * Robolectric tests for the camera preview and the RTMP broadcast, driven from the page side
 * through the Bridge. openPult starts a PultServer, registers four cameras, launches the app,
 * joins with the known code and keeps the Bridge. Tests then grant or refuse CAMERA and
 * RECORD_AUDIO, raise the preview surface with Phone.surface and call Bridge methods as the page
 * would. Results are read from cameraInfo's text, from the obmerio-broadcast and obmerio-camera
 * scripts the app evaluates in the WebView, and by reflection from the RtmpCamera2 inside
 * MainActivity's broadcast field. Network tests use a loopback ServerSocket as the RTMP peer and
 * wait for events with Phone.until.
 */
package online.obmerio.pult;

import static online.obmerio.pult.Phone.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import com.pedro.encoder.input.gl.render.filters.object.ImageObjectFilterRender;
import com.pedro.library.rtmp.RtmpCamera2;
import com.pedro.library.view.OpenGlView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.PultServer;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {

    /**
     * Order matters: assertArrayEquals compares against the request in this order, and the
     * grant-result arrays below are read in this order too.
     */
    private static final String[] ACCESS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private PultServer server;
    /**
     * The controller is kept so tests can pause and resume the same activity.
     */
    private ActivityController<MainActivity> phone;
    private MainActivity app;
    private Bridge page;

    /** The pult is open, without camera access yet; the page holds the bridge. */
    @Before
    public void openPult() throws IOException {
        server = Phone.server(Files.createTempDirectory("release"));
        // Cameras must be registered before launch so the app finds them when it starts.
        Phone.cameras(RuntimeEnvironment.getApplication());
        phone = Phone.launch();
        app = phone.get();
        Phone.enter(app, Phone.CODE);
        page = (Bridge) shadowOf(web()).getJavascriptInterface("ObmerioApp");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void previewStartsOnceAccessAndSurfaceAreThere() {
        // After joining without access, the app has already asked for both permissions, camera
        // first.
        assertArrayEquals(ACCESS, shadowOf(app).getLastRequestedPermission().requestedPermissions);
        assertFalse(page.hasCameraAccess());
        grant();
        // new int[2] holds two zeros, which is PackageManager.PERMISSION_GRANTED for both entries.
        app.onRequestPermissionsResult(10, ACCESS, new int[2]);
        shadowOf(Looper.getMainLooper()).idle();
        // With access granted but no surface yet, the info reports access given and the screen not
        // ready, and the preview is not running. The preview needs both.
        assertEquals("камера 1920×1080 (не выбрано), не идёт, Baseline, доступ выдан, экран ещё не готов",
                page.cameraInfo());
        // Only once the surface exists does the preview start and the page receive the
        // obmerio-camera event with granted true.
        Phone.surface(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.dispatchEvent(new CustomEvent('obmerio-camera',{detail:{granted:true}}))",
                shadowOf(web()).getLastEvaluatedJavascript());
        assertEquals("камера 1920×1080, идёт, Baseline, доступ выдан", page.cameraInfo());
    }

    @Test
    public void previewComesBackOnResumeAfterAccessInSettings() {
        // Here the surface comes first while access is still missing, so the preview stays off.
        Phone.surface(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.cameraInfo().contains("не идёт"));
        // Access is granted while paused, as if from system settings. resume must check again and
        // start the preview without a new request.
        phone.pause();
        grant();
        phone.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.cameraInfo().contains(", идёт"));
    }

    @Test
    public void refusedAccessOffersAskingAgainOrTheSettings() {
        PackageManager pm = app.getPackageManager();
        // In Robolectric, true from shouldShowRequestPermissionRationale means a plain refusal
        // where asking again is still allowed.
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ShadowActivity.PermissionsRequest first = shadowOf(app).getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED for both entries.
        app.onRequestPermissionsResult(10, ACCESS, new int[]{-1, -1});
        shadowOf(Looper.getMainLooper()).idle();
        // The page hears the refusal first, through the obmerio-camera event with granted false.
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("{granted:false}"));
        assertEquals("Нужен доступ к камере", title(ShadowAlertDialog.getLatestAlertDialog()));
        // The positive button asks again, so a new PermissionsRequest object replaces the first
        // one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, shadowOf(app).getLastRequestedPermission());

        // false after a refusal means the system will not show the prompt again, so the dialog
        // changes and only settings can help.
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        app.onRequestPermissionsResult(10, ACCESS, new int[]{-1, -1});
        assertEquals("Доступ к камере запрещён", title(ShadowAlertDialog.getLatestAlertDialog()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button now opens this app's page in system settings, addressed by a
        // package: URI.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:online.obmerio.pult", settings.getDataString());
    }

    @Test
    public void camerasAreListedByNameAndSwitched() throws Exception {
        // Cameras are listed in id order with the first marked current. The angles in the labels
        // match 2·atan(6.4 / (2·focal)) for the 6.4 mm sensor width set in Phone.camera: focal 4.8
        // gives 2·atan(0.667) ≈ 67.4°, shown as 67°; 2.2 gives ≈ 111°; 15 gives ≈ 24°. The front
        // camera carries no angle.
        assertEquals("[{\"id\":\"0\",\"name\":\"Основная · 67°\",\"current\":true},"
                + "{\"id\":\"1\",\"name\":\"Фронтальная\",\"current\":false},"
                + "{\"id\":\"2\",\"name\":\"Сверхширокая · 111°\",\"current\":false},"
                + "{\"id\":\"3\",\"name\":\"Длиннофокусная · 24°\",\"current\":false}]", page.cameras());
        // useCamera returns an empty string on success and a message otherwise. The choice moves
        // the current flag even before any preview runs.
        assertEquals("", page.useCamera("2"));
        assertTrue(page.cameras().contains("{\"id\":\"0\",\"name\":\"Основная · 67°\",\"current\":false}"));
        assertTrue(page.cameras().contains("{\"id\":\"2\",\"name\":\"Сверхширокая · 111°\",\"current\":true}"));
        assertEquals("Camera 9 not found", page.useCamera("9"));

        grant();
        Phone.surface(app);
        page.startPreview();
        shadowOf(Looper.getMainLooper()).idle();
        // The camera is switched while the preview runs and applyQuality then restarts the
        // preview. openCamera shows the encoder still holds camera 2 afterwards.
        page.useCamera("2");
        assertEquals("", page.applyQuality(4500, 1280));
        assertEquals("2", openCamera());
    }

    /** The camera that the encoder's preview holds open. */
    private String openCamera() throws ReflectiveOperationException {
        Field id = RtmpCamera2.class.getDeclaredField("cameraId");
        id.setAccessible(true);
        return (String) id.get(encoder());
    }

    @Test
    public void broadcastRunsInTheForegroundUntilStopped() throws Exception {
        grant();
        // Port 0 takes a free port, with a backlog of 1, on loopback only. The socket accepts TCP
        // but never speaks RTMP.
        try (ServerSocket rtmp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertEquals("Сервер вернул адрес, не похожий на RTMP", page.start("http://127.0.0.1/live", 1920, 1080));
            assertNull(page.start("rtmp://127.0.0.1:" + rtmp.getLocalPort() + "/live/key", 1280, 720));
            waitForEvent("{event:'connected'}");
            // The connection is dropped right after connecting. isStreaming stays true below
            // because the broadcast keeps going through its retries.
            rtmp.accept().close();
            assertTrue(page.isStreaming());
            assertTrue(page.cameraInfo().startsWith("камера 1280×720, идёт, Baseline, эфир"));
            // With no applyQuality call, the encoder runs at 6,000,000 bit/s for this 1280×720
            // start.
            assertEquals(6_000_000, encoder().getBitrate());

            // start launched BroadcastService. The test builds the service from that very intent
            // to check its foreground notification and its wake lock.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(BroadcastService.class.getName(), started.getComponent().getClassName());
            BroadcastService service = Robolectric.buildService(BroadcastService.class, started)
                    .create().startCommand(0, 1).get();
            assertNotNull(shadowOf(service).getLastForegroundNotification());
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

            // During a broadcast, the exit question, once the page declines back, warns that the
            // broadcast will be cut.
            app.onBackPressed();
            shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
            assertEquals("Идёт эфир. Если выйти, трансляция прервётся. Выйти?",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            // stop leads to the disconnected event and isStreaming false, and stops the same
            // service component that was started.
            page.stop();
            waitForEvent("{event:'disconnected'}");
            assertFalse(page.isStreaming());
            assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        }
    }

    @Test
    public void refusedAddressIsRetriedFiveTimesThenFails() throws IOException {
        grant();
        int closed;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        assertNull(page.start("rtmp://127.0.0.1:" + closed + "/live/key", 1920, 1080));
        for (int attempt = 1; attempt <= 5; attempt++) {
            // Each refusal dispatches a retry event counting "n из 5". Idling the main looper for
            // 3 seconds moves its clock so the next delayed attempt can run.
            waitForEvent("{event:'retry',reason:'" + attempt + " из 5'}");
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        }
        // After the fifth retry, the failure carries the connection error as its reason and the
        // service is stopped.
        waitForEvent("{event:'failed',reason:'Connection failed: Connection refused'}");
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void retriesCountAgainAfterASuccess() throws IOException {
        grant();
        try (ServerSocket rtmp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            page.start("rtmp://127.0.0.1:" + rtmp.getLocalPort() + "/live/key", 1920, 1080);
            // Each successful connect resets the count, so both drops report the first retry, "1
            // из 5".
            for (int drop = 0; drop < 2; drop++) {
                waitForEvent("{event:'connected'}");
                rtmp.accept().close();
                waitForEvent("{event:'retry',reason:'1 из 5'}");
                ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            }
        }
    }

    @Test
    public void qualityIsSetBeforeABroadcastAndBitrateDuringIt() throws Exception {
        grant();
        Phone.surface(app);
        page.startPreview();
        shadowOf(Looper.getMainLooper()).idle();
        // Before a broadcast, applyQuality returns an empty string, resizes the running preview
        // and sets the bitrate to kbps × 1000, here 4500 → 4,500,000.
        assertEquals("", page.applyQuality(4500, 1280));
        assertTrue(page.cameraInfo().startsWith("камера 1280×720, идёт"));
        assertEquals(4_500_000, encoder().getBitrate());

        try (ServerSocket rtmp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            page.start("rtmp://127.0.0.1:" + rtmp.getLocalPort() + "/live/key", 1280, 720);
            waitForEvent("{event:'connected'}");
            // During a broadcast, applyQuality refuses with a message, while setBitrate still
            // changes the live bitrate: 3000 → 3,000,000.
            assertEquals("идёт эфир", page.applyQuality(2500, 854));
            page.setBitrate(3000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3_000_000, encoder().getBitrate());
            page.stop();
        }
    }

    @Test
    public void previewSizeIsExactElseBestWideNotLargerElseSmallest() {
        grant();
        Phone.surface(app);
        page.startPreview();
        shadowOf(Looper.getMainLooper()).idle();
        page.applyQuality(6000, 1920);
        assertTrue(page.cameraInfo().startsWith("камера 1920×1080,"));
        page.applyQuality(6000, 1600);
        assertTrue(page.cameraInfo().startsWith("камера 1280×720,"));
        page.applyQuality(6000, 640);
        assertTrue(page.cameraInfo().startsWith("камера 640×480,"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void overlayImageGoesOverTheVideo() {
        // The live filter list held by the OpenGlView, so it reflects each later setOverlay call.
        List<ImageObjectFilterRender> filters = find(app, OpenGlView.class).getFilters();
        // Valid Base64 of bytes that are not an image: decoding fails and no filter may be added.
        page.setOverlay("data:image/png;base64," + Base64.encodeToString(
                "not an image".getBytes(), Base64.NO_WRAP));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(filters.isEmpty());

        Bitmap board = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        board.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A real 4×3 PNG adds exactly one image filter carrying a bitmap of that size.
        page.setOverlay("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, filters.size());
        assertEquals(4, filters.get(0).getImage().getWidth());
        assertEquals(3, filters.get(0).getImage().getHeight());
    }

    private WebView web() {
        return find(app, WebView.class);
    }

    private void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS);
    }

    /** Waits for the page's last obmerio-broadcast event to carry this detail. */
    private void waitForEvent(String detail) {
        // Compared with the exact script text, so the detail must match character for character,
        // quotes included. Only the last evaluated script is checked on each pass.
        String event = "window.dispatchEvent(new CustomEvent('obmerio-broadcast',{detail:" + detail + "}))";
        Phone.until(() -> event.equals(shadowOf(web()).getLastEvaluatedJavascript()));
    }

    private RtmpCamera2 encoder() throws ReflectiveOperationException {
        // Reaches MainActivity.broadcast and then Broadcast.camera by reflection. Renaming either
        // field breaks these tests only at run time.
        Field broadcast = MainActivity.class.getDeclaredField("broadcast");
        broadcast.setAccessible(true);
        Field camera = Broadcast.class.getDeclaredField("camera");
        camera.setAccessible(true);
        return (RtmpCamera2) camera.get(broadcast.get(app));
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }
}
