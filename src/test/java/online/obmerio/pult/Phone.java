package online.obmerio.pult;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.util.SizeF;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pedro.library.view.OpenGlView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Path;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import server.PultServer;

/**
 * The phone's part, and no more: starts MainActivity as the launcher does and prints what the
 * screen shows. Its network sends the app's https:// requests to the server stand-in named by
 * -Dpult.server=http://127.0.0.1:PORT; -Dpult.code=CODE types that code and taps «Войти».
 * The tests use the same parts.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    /** Where the app's https:// requests go. */
    static final String SERVER = "pult.server";
    /** The join code that the tests' server stand-in knows. */
    static final String CODE = "K0RT1";

    public static void main(String[] args) {
        // Switches off Robolectric's preinstrumented jars when the harness runs from main rather
        // than from the build's test setup.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Phone.class);
        // Each failure's trace goes to stderr; the exit code is 0 only when every test passed.
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        cameras(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> phone = launch();
        surface(phone.get());
        // pult.code is optional. Without it, the printed screen is the code screen after launch.
        String code = System.getProperty("pult.code");
        if (code != null) enter(phone.get(), code);
        System.out.println(screen(phone.get().findViewById(android.R.id.content)));
    }

    /** Starts the app as the launcher does; returns once the code screen takes a code. */
    static ActivityController<MainActivity> launch() {
        network();
        // setup drives the activity through create, start, resume and becoming visible, as a
        // launcher start would.
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
        // The button is looked up once here. The method reference then polls that same button
        // until the app lets it take a code.
        until(find(phone.get(), Button.class)::isEnabled);
        return phone;
    }

    /** Types the code and taps «Войти»; returns once the app has its answer. */
    static void enter(MainActivity app, String code) {
        find(app, EditText.class).setText(code);
        Button enter = find(app, Button.class);
        enter.performClick();
        // Returns once the button is enabled again after the click. The caller then checks what
        // the screen or the token shows.
        until(enter::isEnabled);
    }

    /** The server stand-in on a free port, with the phone's network pointed at it. */
    static PultServer server(Path release) throws IOException {
        // Port 0 takes a free port. The map holds the only join code the server accepts, with its
        // court name.
        PultServer server = new PultServer(0, Collections.singletonMap(CODE, "Корт 1"), release);
        // The handler in network reads this property on every connection, so a test may point it
        // elsewhere later, as SessionTest does.
        System.setProperty(SERVER, "http://127.0.0.1:" + server.port());
        return server;
    }

    /** Routes https:// to the server stand-in; once per JVM, since each sandbox reloads classes. */
    static void network() {
        // URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a
        // second call. A system property survives Robolectric's class reloading, where a static
        // flag would not.
        if (System.getProperty("pult.routed") != null) return;
        System.setProperty("pult.routed", "yes");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
                : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        return new URL(System.getProperty(SERVER) + url.getFile()).openConnection();
                    }
                });
    }

    /** The phone's WebView reads the picked file from a chooser's result. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Returns null for a result other than OK, for a missing intent or for a missing URI;
            // otherwise a one-element array with the picked URI.
            return resultCode != Activity.RESULT_OK || data == null || data.getData() == null
                    ? null : new Uri[]{data.getData()};
        }
    }

    /** The preview surface comes up. */
    static void surface(MainActivity app) {
        OpenGlView view = find(app, OpenGlView.class);
        // Calls surfaceCreated on each callback the view registered with its surface holder, as
        // Android does when the surface appears.
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(shadowOf(view).getFakeSurfaceHolder());
        }
    }

    /** The phone's cameras: 0 main, 2 ultra-wide and 3 tele at the back, 1 at the front. */
    static void cameras(Context context) {
        CameraManager manager = context.getSystemService(CameraManager.class);
        // The focal lengths, in mm, drive the angles in the camera names: the smallest, 2.2, is
        // the widest lens and 15 the narrowest.
        camera(manager, "0", CameraCharacteristics.LENS_FACING_BACK, 4.8f);
        camera(manager, "1", CameraCharacteristics.LENS_FACING_FRONT, 3f);
        camera(manager, "2", CameraCharacteristics.LENS_FACING_BACK, 2.2f);
        camera(manager, "3", CameraCharacteristics.LENS_FACING_BACK, 15f);
    }

    private static void camera(CameraManager manager, String id, int facing, float focal) {
        // Each camera gets a facing, a 6.4×4.8 mm sensor and a single focal length, and is added
        // to Robolectric's CameraManager under its id.
        CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(ch);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{focal});
        shadowOf(manager).addCamera(id, ch);
    }

    /** Runs the main looper until the condition holds; the app's threads work meanwhile. */
    static void until(BooleanSupplier condition) {
        // A 10-second wall-clock limit, with 10 ms sleeps between passes so background threads can
        // progress.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling runs everything posted to the main looper so far. The condition is checked
            // after each pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static <T extends View> T find(MainActivity app, Class<T> type) {
        return find(app.findViewById(android.R.id.content), type);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, returning the first match in child order, or null when the tree has none.
        if (type.isInstance(view)) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            T found = find(group.getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts the screen shows, a line each, or the page that the pult loaded. */
    static String screen(View view) {
        // A view that is not visible yields nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) return "";
        // A WebView is reported by the last URL it loaded, since its content is not rendered here.
        if (view instanceof WebView) return "пульт: " + shadowOf((WebView) view).getLastLoadedUrl() + "\n";
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Buttons and EditTexts are TextViews too. An empty field yields no line, so a hint
            // never appears in the output.
            return text.length() == 0 ? "" : text + "\n";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.append(screen(group.getChildAt(i)));
        }
        return out.toString();
    }
}
