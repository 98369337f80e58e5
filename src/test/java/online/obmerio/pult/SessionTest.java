/*
 * Tests for joining by code, reopening with a kept token, losing access and the update offer, each
 * against a fresh PultServer serving a temporary release directory. Device reads the token the app
 * stored, so tests can check whether it was saved or cleared. release writes latest.json into that
 * directory. answerTheOffer joins, waits for the update dialog and presses one of its buttons.
 */
package online.obmerio.pult;

import static online.obmerio.pult.Phone.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import server.PultServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private Path release;
    private PultServer server;

    @Before
    public void startServer() throws IOException {
        // A new directory for each test. latest.json and any APK file are written here and served
        // by the server.
        release = Files.createTempDirectory("release");
        server = Phone.server(release);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void joinByCodeOpensThePultWithTheToken() {
        MainActivity app = Phone.launch().get();
        Phone.enter(app, Phone.CODE);
        // The join stored a token, and the page URL carries it in the #t= fragment.
        String token = new Device(app).token();
        assertNotNull(token);
        WebView web = find(app, WebView.class);
        assertTrue(web.isShown());
        assertEquals("https://court-remote.example/join#t=" + token, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void refusedJoinsShowTheirMessage() throws IOException {
        ActivityController<MainActivity> phone = Phone.launch();
        MainActivity app = phone.get();
        // A code of spaces only gets the prompt to enter a code.
        Phone.enter(app, "  ");
        assertTrue(shows(app, "Введите код"));
        Phone.enter(app, "NOPE");
        assertTrue(shows(app, "Такого кода нет — проверьте его или попросите новый у администратора"));
        // With the server stopped, the connection fails and the no-connection message is expected.
        server.stop();
        Phone.enter(app, Phone.CODE);
        assertTrue(shows(app, "Нет связи с сервером. Проверьте интернет на телефоне."));

        // A separate HttpServer answers every path with 200 and "{}", a code accepted without a
        // token. The length 2 is the byte count of "{}".
        HttpServer noToken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        noToken.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        noToken.start();
        // The network handler reads pult.server on each request, so this redirects the next join
        // to the new server.
        System.setProperty(Phone.SERVER, "http://127.0.0.1:" + noToken.getAddress().getPort());
        Phone.enter(app, Phone.CODE);
        noToken.stop(0);
        assertTrue(shows(app, "Код принят, но доступ не выдан. Попросите администратора выдать код заново."));
        assertNull(new Device(app).token());

        // A partly typed code must survive recreate, as on rotation.
        find(app, EditText.class).setText("K0R");
        phone.recreate();
        assertEquals("K0R", find(phone.get(), EditText.class).getText().toString());
    }

    @Test
    public void keptTokenReopensThePultUnlessRefused() {
        // The first launch joins. The second launch reuses the stored token and shows the WebView
        // without the code screen.
        Phone.enter(Phone.launch().get(), Phone.CODE);
        MainActivity reopened = Phone.launch().get();
        assertTrue(find(reopened, WebView.class).isShown());

        Device device = new Device(RuntimeEnvironment.getApplication());
        // A token the server does not know is refused on launch. The app then clears it and asks
        // for a new code.
        device.setToken("stale");
        MainActivity refused = Phone.launch().get();
        assertFalse(find(refused, WebView.class).isShown());
        assertTrue(shows(refused, "Прежний доступ больше не действует — введите новый код"));
        assertNull(device.token());
    }

    @Test
    public void pageAsksForANewCode() {
        MainActivity app = Phone.launch().get();
        Phone.enter(app, Phone.CODE);
        WebView web = find(app, WebView.class);
        ((Bridge) shadowOf(web).getJavascriptInterface("ObmerioApp")).needCode(null);
        // Idling runs whatever the call posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(web.isShown());
        assertTrue(shows(app, "Доступ больше не действует"));
        assertNull(new Device(app).token());
    }

    @Test
    public void postponedReleaseIsNotOfferedAgain() throws IOException {
        // The offered versionCode 14 (0.3.2) is newer than the 0.3.1 the code screen shows.
        release("/app/pult-0.3.2.apk");
        MainActivity app = answerTheOffer(AlertDialog.BUTTON_NEGATIVE);
        // Postponing stores the offered versionCode under update.skipped in the "obmerio"
        // preferences.
        assertEquals(14, app.getSharedPreferences("obmerio", Context.MODE_PRIVATE).getInt("update.skipped", 0));

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // A relaunch is idled for a full second of wall time so that a late offer could show. The
        // identity check proves no new dialog appeared.
        Phone.launch();
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle();
        assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updateGoesToTheInstallerThroughFileProvider() throws IOException {
        release("/app/pult-0.3.2.apk");
        Files.write(release.resolve("pult-0.3.2.apk"), "APK".getBytes(StandardCharsets.UTF_8));
        // with camera access the pult starts no permission request of its own
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity app = answerTheOffer(AlertDialog.BUTTON_POSITIVE);
        // The download runs off the main thread, so the test polls until the installer intent has
        // started.
        Phone.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri apk = install.getData();
        // The URI's authority is the app's FileProvider. Reading it back through the
        // ContentResolver must give the bytes the server served.
        assertEquals("content://online.obmerio.pult.files", apk.getScheme() + "://" + apk.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(apk)) {
            assertEquals("APK", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void missingReleaseFileFailsTheDownload() throws IOException {
        // latest.json names a file absent from the release directory, so the download must fail
        // with an error dialog.
        release("/app/gone.apk");
        answerTheOffer(AlertDialog.BUTTON_POSITIVE);
        Phone.until(() -> "Не удалось скачать обновление".contentEquals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    private void release(String file) throws IOException {
        // latest.json carries versionCode, versionName and the path of the APK on the server.
        Files.write(release.resolve("latest.json"), ("{\"versionCode\":14,\"versionName\":\"0.3.2\",\"file\":\""
                + file + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    /** Opens the pult, waits for the release on offer and taps the button. */
    private static MainActivity answerTheOffer(int button) {
        MainActivity app = Phone.launch().get();
        Phone.enter(app, Phone.CODE);
        Phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Есть новая версия 0.3.2", shadowOf(offer).getTitle().toString());
        // The offer's title must name the version before a button is pressed. Idling then runs
        // what the click posted.
        offer.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    private static boolean shows(MainActivity app, String text) {
        // The trailing newline means the text must end one of the screen's lines.
        return Phone.screen(app.findViewById(android.R.id.content)).contains(text + "\n");
    }
}
