/*
 * Robolectric tests for MainActivity's code screen and the way its WebView is wired. They cover
 * the startup text, the Bridge registered as "ObmerioApp", link filtering and load errors in the
 * WebViewClient, and the file chooser, JavaScript dialogs, permission requests and back handling
 * in the WebChromeClient. Each test launches the app through Phone.launch and takes the WebView's
 * clients from its Robolectric shadow. It then calls their callbacks directly with requests built
 * in this class, so no page content is ever loaded. Only the back test needs a PultServer to join.
 * stopServer stops that server after the test; the field stays null in the other tests.
 */
package online.obmerio.pult;

import static online.obmerio.pult.Phone.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import server.PultServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Set only by a test that must complete a real join. It stays null otherwise, which is why
     * stopServer checks before stopping.
     */
    private PultServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void startsOnTheCodeScreenWithTheBridgeOnThePage() {
        MainActivity app = Phone.launch().get();
        // Phone.screen prints each visible, non-empty text on its own line. The expected string
        // therefore fixes both the texts and their order, down to the version label at the bottom.
        String screen = Phone.screen(app.findViewById(android.R.id.content));
        assertEquals("Пульт корта\nВведите код, который выдал администратор площадки\nВойти\n"
                + "Court Remote 0.3.1\n", screen);
        assertTrue(find(app, EditText.class).isShown());
        WebView web = find(app, WebView.class);
        // The page reaches native code under this interface name, so the test checks both the name
        // and the object's type.
        assertTrue(shadowOf(web).getJavascriptInterface("ObmerioApp") instanceof Bridge);
    }

    @Test
    public void pageLinksAndLoadErrors() {
        MainActivity app = Phone.launch().get();
        WebView web = find(app, WebView.class);
        // A true result means the WebView must not navigate there itself. The second URL starts
        // with the pult's host but ends in another domain, so a plain prefix test on the host
        // would wrongly let it through.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                request("https://elsewhere.example/", false)));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                request("https://court-remote.example.elsewhere.example/", false)));
        // Only the pult's own host returns false, so the WebView keeps that navigation inside the
        // app.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                request("https://court-remote.example/score", false)));

        // The view is made visible first, so the isShown checks below reflect what onReceivedError
        // did and not the starting layout.
        web.setVisibility(View.VISIBLE);
        // A failed sub-resource such as an image (isForMainFrame false) must leave the page on
        // screen.
        shadowOf(web).getWebViewClient().onReceivedError(web, request("https://x.example/a.png", false), null);
        assertTrue(web.isShown());
        // A main-frame failure hides the WebView, and the code screen shows the connection message
        // instead.
        shadowOf(web).getWebViewClient().onReceivedError(web, request("https://court-remote.example/join", true), null);
        assertFalse(web.isShown());
        assertTrue(Phone.screen(app.findViewById(android.R.id.content))
                .contains("Не удалось открыть пульт. Проверьте интернет и попробуйте снова."));
    }

    @Test
    @Config(shadows = Phone.FileChooserResult.class)
    public void fileChooserIsAnsweredOnce() {
        MainActivity app = Phone.launch().get();
        WebChromeClient chrome = shadowOf(find(app, WebView.class)).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // Returning true tells the WebView that the app now owns this callback and will answer it.
        assertTrue(chrome.onShowFileChooser(null, v -> answers.add("a " + Arrays.toString(v)), chooser()));
        // A second chooser opens before the first is answered. The expected list shows that
        // callback "a" is answered with null and only the newest one, "b", receives the picked
        // file.
        assertTrue(chrome.onShowFileChooser(null, v -> answers.add("b " + Arrays.toString(v)), chooser()));
        // getNextStartedActivityForResult takes the picker intent the activity started. Delivering
        // RESULT_OK with a content URI completes chooser "b".
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/score.png")));
        chrome.onShowFileChooser(null, v -> answers.add("c " + Arrays.toString(v)), chooser());
        // A cancelled pick must still answer the waiting callback, with null; otherwise the page's
        // file input would stay pending.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // Every callback appears exactly once, so a callback answered twice, or never, would
        // change this list.
        assertEquals(Arrays.asList("a null", "b [content://files/score.png]", "c null"), answers);
    }

    @Test
    public void jsDialogsSettleTheirResult() {
        MainActivity app = Phone.launch().get();
        WebChromeClient chrome = shadowOf(find(app, WebView.class)).getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();
        // The JsResult's receiver adds getResult() to the list when the result is settled.
        // Pressing the confirm dialog's positive button must therefore add true.
        assertTrue(chrome.onJsConfirm(null, "", "Сбросить счёт?", new JsResult(r -> answers.add(r.getResult()))));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Сбросить счёт?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JsResult dismissedResult = new JsResult(r -> answers.add(r.getResult()));
        chrome.onJsConfirm(null, "", "Ещё раз?", dismissedResult);
        AlertDialog dismissed = ShadowAlertDialog.getLatestAlertDialog();
        // Dismissing the dialog runs its cancel listener, which must cancel the JsResult. WebView
        // holds the page's confirm() until its result is settled.
        shadowOf(dismissed).getOnCancelListener().onCancel(dismissed);
        assertTrue(shadowOf(dismissedResult).wasCancelled());
        chrome.onJsAlert(null, "", "Матч окончен", new JsResult(r -> answers.add(r.getResult())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs any work the clicks posted to the main looper before the final check.
        shadowOf(Looper.getMainLooper()).idle();
        // The two trues come from the confirmed dialog and the alert's OK. The cancelled confirm
        // is checked through wasCancelled instead.
        assertEquals(Arrays.asList(true, true), answers);
    }

    @Test
    public void pageCameraRequestNeedsTheAppsPermissions() {
        MainActivity app = Phone.launch().get();
        WebChromeClient chrome = shadowOf(find(app, WebView.class)).getWebChromeClient();
        String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        Request denied = new Request(asked);
        // Without the app's runtime permissions, the page's request is denied, and the app asks
        // Android for CAMERA first.
        chrome.onPermissionRequest(denied);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("denied", denied.answer);
        assertEquals(Manifest.permission.CAMERA, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);

        // Once both permissions are granted, the same request is granted with both resources.
        // "granted 2" counts the two strings passed to grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Request granted = new Request(asked);
        chrome.onPermissionRequest(granted);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("granted 2", granted.answer);
    }

    @Test
    public void backAsksThePageThenConfirmsExit() throws Exception {
        // A real join needs the server. The temporary directory is its release folder and stays
        // empty here.
        server = Phone.server(Files.createTempDirectory("release"));
        MainActivity app = Phone.launch().get();
        Phone.enter(app, Phone.CODE);
        WebView web = find(app, WebView.class);
        assertTrue(web.isShown());

        // Back first asks the page through evaluateJavascript. The expression yields false when
        // the page defines no window.obmerioBack handler.
        app.onBackPressed();
        assertEquals("window.obmerioBack ? window.obmerioBack() : false",
                shadowOf(web).getLastEvaluatedJavascript());
        // The callback receives the JavaScript result as a string. "true" means the page handled
        // back itself, so no dialog may appear.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // "false" leaves back to the app, which asks whether to close before exiting.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("Закрыть пульт?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * A minimal WebResourceRequest. Only the URL and isForMainFrame vary between tests; the rest
     * are fixed values the code under test may read.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebChromeClient.FileChooserParams chooser() {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            // The app starts this ACTION_GET_CONTENT intent for a result;
            // fileChooserIsAnsweredOnce reads it back from the shadow activity.
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
    }

    /** The page's request for camera and microphone. */
    private static final class Request extends PermissionRequest {
        private final String[] resources;
        /**
         * Holds the app's decision: "denied", or "granted " plus the number of resources granted.
         * It stays null until grant or deny is called.
         */
        String answer;

        Request(String[] resources) {
            this.resources = resources;
        }

        /**
         * The origin is fixed to the pult's own host, the only host whose links stay in the
         * WebView.
         */
        @Override public Uri getOrigin() { return Uri.parse("https://court-remote.example"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] granted) { answer = "granted " + granted.length; }
        @Override public void deny() { answer = "denied"; }
    }
}
