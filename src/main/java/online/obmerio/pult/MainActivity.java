/*
 * Stacks three full-screen layers, back to front: a camera preview, a transparent WebView showing
 * the pult page, and a native code-entry screen; the WebView and the code screen are switched so
 * only one shows. At start, a stored token is checked on a worker thread: a live session opens the
 * page, otherwise the token is cleared and a code is asked for. A submitted code is exchanged for
 * a token the same way. The page calls back through Bridge.Host methods that arrive off the main
 * thread and are moved onto it with ui.post or runOnUiThreadBlocking. Broadcast and camera state
 * go back to the page as window CustomEvents through evaluateJavascript.
 */
package online.obmerio.pult;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pedro.library.view.OpenGlView;

/**
 * The whole app: full-screen WebView of the web pult over the camera preview, with a native
 * code entry screen in front of it.
 */
public class MainActivity extends Activity implements Bridge.Host {

    /**
     * Request codes that tell the permission prompt's result apart from the file picker's result
     * in the two result callbacks.
     */
    private static final int ASK_PERMISSIONS = 10;
    private static final int PICK_FILE = 11;
    /**
     * Bundle key under which a half-typed code survives activity recreation.
     */
    private static final String SAVED_CODE = "code";

    /**
     * Handler on the main looper; bridge threads and worker threads post through it so views and
     * the broadcast are only touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Supplies the id sent with a join code and the token read at start; the token is cleared
     * whenever access is reported lost.
     */
    private Device device;
    private Updates updates;
    private Broadcast broadcast;

    private WebView web;
    private View codeScreen;
    private EditText codeInput;
    private TextView codeError;
    private Button codeSubmit;
    /**
     * Bottom layer; surfaceReady mirrors its surfaceCreated and surfaceDestroyed callbacks and
     * gates every preview start.
     */
    private OpenGlView preview;
    private boolean surfaceReady;
    /** Set once the preview has been asked for, so a surface that arrives later starts it. */
    private boolean wantPreview;

    /** the page's file chooser callback; null when nobody is waiting */
    private ValueCallback<Uri[]> pendingFile;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        device = new Device(this);
        // The lambda lets Updates ask whether a stream is live; it checks for null because
        // broadcast is only assigned further down.
        updates = new Updates(this, () -> broadcast != null && broadcast.isStreaming());

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#0b0f14"));

        // Added first so it draws beneath the WebView, whose transparent background lets the
        // camera show through.
        preview = new OpenGlView(this);
        root.addView(preview, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // A preview requested before any surface existed only set wantPreview; it is
                // replayed here.
                surfaceReady = true;
                if (wantPreview) startPreviewAndReport();
            }

            @Override
            public void surfaceChanged(SurfaceHolder h, int f, int w, int hgt) {}

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // With the flag cleared, later startPreviewAndReport calls just record the wish
                // until a new surface arrives.
                surfaceReady = false;
                broadcast.stopPreviewIfIdle();
            }
        });

        // Turns stream events into 'obmerio-broadcast' page events; failure and disconnect also
        // stop BroadcastService, posted to the main thread.
        broadcast = new Broadcast(preview, new Broadcast.Listener() {
            @Override public void onConnected() { notifyWeb("connected", null); }
            @Override public void onFailed(String message) {
                notifyWeb("failed", message);
                ui.post(() -> BroadcastService.stop(MainActivity.this));
            }
            @Override public void onRetry(int attempt, int of) {
                // The detail reads as "attempt из of", so attempt 2 of 5 gives "2 из 5".
                notifyWeb("retry", attempt + " из " + of);
            }
            @Override public void onDisconnected() {
                notifyWeb("disconnected", null);
                ui.post(() -> BroadcastService.stop(MainActivity.this));
            }
        });

        web = buildWebView();
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Added last so that, when visible, it covers both the page and the preview.
        codeScreen = buildCodeScreen();
        root.addView(codeScreen, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(root);

        // Restores a code saved by onSaveInstanceState and puts the cursor after its last
        // character.
        if (saved != null) {
            String kept = saved.getString(SAVED_CODE);
            if (kept != null && !kept.isEmpty()) {
                codeInput.setText(kept);
                codeInput.setSelection(kept.length());
            }
        }

        // Even with a stored token the code screen stays up, with the button disabled, until the
        // token is confirmed; the page is never shown unchecked.
        String token = device.token();
        if (token == null) showCodeScreen(null);
        else {
            //check the saved token while the entry screen is up
            showCodeScreen(null);
            codeSubmit.setEnabled(false);
            codeSubmit.setText("Проверяем доступ…");
            // The network check runs on its own thread; its result is posted back to the main
            // thread before any view is touched.
            new Thread(() -> {
                boolean alive = Api.sessionAlive(token);
                ui.post(() -> {
                    codeSubmit.setEnabled(true);
                    codeSubmit.setText("Войти");
                    if (alive) openPult(token);
                    else {
                        // Clearing the stale token means the next launch goes straight to the code
                        // prompt.
                        device.setToken(null);
                        showCodeScreen("Прежний доступ больше не действует — введите новый код");
                    }
                });
            }).start();
        }
    }

    private WebView buildWebView() {
        WebView web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets the page play media without a tap on it.
        s.setMediaPlaybackRequiresUserGesture(false);
        web.setBackgroundColor(Color.TRANSPARENT);

        // The page reaches the Bridge under the global name "ObmerioApp".
        web.addJavascriptInterface(new Bridge(this), "ObmerioApp");

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                // Page console output goes to logcat with its line number; returning true marks
                // the message as handled.
                Log.i("obmerio-web", msg.message() + " (" + msg.lineNumber() + ")");
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // Only one chooser callback can wait at a time; an earlier one is answered with
                // null so the page sees it as cancelled before it is replaced.
                if (pendingFile != null) pendingFile.onReceiveValue(null);
                pendingFile = callback;
                // If no activity can take the chooser intent, the callback is dropped and false is
                // returned so the WebView treats the chooser as not shown.
                try {
                    startActivityForResult(params.createIntent(), PICK_FILE);
                } catch (RuntimeException e) {
                    pendingFile = null;
                    return false;
                }
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // The page gets every resource it asked for only when both camera and microphone
                // are already granted; otherwise it is denied and the system prompt is raised, so
                // the page must ask again afterwards.
                ui.post(() -> {
                    if (hasPermissions()) request.grant(request.getResources());
                    else {
                        request.deny();
                        askPermissions();
                    }
                });
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                    JsResult result) {
                // Every way out of the dialog settles the JsResult, a back-button cancel counting
                // as Cancel; returning true tells the WebView the dialog is handled here.
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setPositiveButton("Да", (d, w) -> result.confirm())
                        .setNegativeButton("Отмена", (d, w) -> result.cancel())
                        .setOnCancelListener(d -> result.cancel())
                        .show();
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                    JsResult result) {
                // Button and cancel both confirm, since an alert has only one outcome.
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setPositiveButton("Понятно", (d, w) -> result.confirm())
                        .setOnCancelListener(d -> result.confirm())
                        .show();
                return true;
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                //the pult stays on its own domain
                Uri url = req.getUrl();
                // Returning true blocks the navigation, so only https links to the pult's own host
                // load here; plain http to the same host is blocked as well.
                return !("https".equals(url.getScheme()) && "court-remote.example".equals(url.getHost()));
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req,
                    WebResourceError err) {
                // Only a failed main-frame load sends the user back to the code screen; failed
                // subresources are ignored.
                if (req.isForMainFrame()) {
                    showCodeScreen("Не удалось открыть пульт. Проверьте интернет и попробуйте снова.");
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        return web;
    }

    /**
     * Switches to the page, starts the preview or asks for permission first, checks for updates,
     * then loads the page with the token in the URL fragment, escaped by Uri.encode.
     */
    private void openPult(String token) {
        codeScreen.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        if (!hasPermissions()) askPermissions();
        else ui.post(this::startPreviewAndReport);
        updates.check();
        web.loadUrl("https://court-remote.example/join#t=" + Uri.encode(token));
    }

    private void showCodeScreen(String error) {
        web.setVisibility(View.GONE);
        codeScreen.setVisibility(View.VISIBLE);
        // A null error clears and hides the error line; any other string is shown.
        codeError.setText(error == null ? "" : error);
        codeError.setVisibility(error == null ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        // The code is kept only while the entry screen is visible; onCreate puts it back.
        super.onSaveInstanceState(out);
        //keep a half-typed code across recreation
        if (codeInput != null && codeScreen.getVisibility() == View.VISIBLE)
            out.putString(SAVED_CODE, codeInput.getText().toString());
    }

    private View buildCodeScreen() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setPadding(dp(28), dp(28), dp(28), dp(28));
        col.setBackgroundColor(Color.parseColor("#0b0f14"));

        TextView title = new TextView(this);
        title.setText("Пульт корта");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        title.setGravity(Gravity.CENTER);
        col.addView(title);

        TextView hint = new TextView(this);
        hint.setText("Введите код, который выдал администратор площадки");
        hint.setTextColor(Color.parseColor("#9fb0c3"));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(10), 0, dp(22));
        col.addView(hint);

        codeInput = new EditText(this);
        codeInput.setHint("Код из шести символов");
        codeInput.setTextColor(Color.WHITE);
        codeInput.setHintTextColor(Color.parseColor("#6b7c90"));
        codeInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        codeInput.setGravity(Gravity.CENTER);
        // Keyboard in capitals; the LengthFilter cuts input at 8 characters.
        codeInput.setInputType(android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | android.text.InputType.TYPE_CLASS_TEXT);
        codeInput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(8)});
        col.addView(codeInput, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));

        codeError = new TextView(this);
        codeError.setTextColor(Color.parseColor("#e5484d"));
        codeError.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        codeError.setGravity(Gravity.CENTER);
        codeError.setPadding(0, dp(12), 0, 0);
        codeError.setVisibility(View.GONE);
        col.addView(codeError);

        codeSubmit = new Button(this);
        codeSubmit.setText("Войти");
        codeSubmit.setAllCaps(false);
        codeSubmit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        codeSubmit.setOnClickListener(v -> submitCode());
        LinearLayout.LayoutParams btn = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        btn.topMargin = dp(20);
        col.addView(codeSubmit, btn);

        TextView version = new TextView(this);
        version.setText("Court Remote " + BuildConfig.VERSION_NAME);
        version.setTextColor(Color.parseColor("#4a5a6b"));
        version.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        version.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ver = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ver.topMargin = dp(24);
        col.addView(version, ver);
        return col;
    }

    private void submitCode() {
        // Surrounding spaces are trimmed; an empty code is refused locally, without a network
        // call.
        String code = codeInput.getText().toString().trim();
        if (code.isEmpty()) {
            showCodeScreen("Введите код");
            return;
        }
        // The button stays disabled until the worker posts back, so a second tap cannot start a
        // second join.
        codeSubmit.setEnabled(false);
        codeSubmit.setText("Проверяем…");
        new Thread(() -> {
            try {
                // Api.Failure carries the message shown under the input; the token is stored on
                // the worker thread before the page is opened.
                Api.Session session = Api.joinByCode(code, device.id());
                device.setToken(session.token);
                ui.post(() -> {
                    codeSubmit.setEnabled(true);
                    codeSubmit.setText("Войти");
                    openPult(session.token);
                });
            } catch (Api.Failure e) {
                ui.post(() -> {
                    codeSubmit.setEnabled(true);
                    codeSubmit.setText("Войти");
                    showCodeScreen(e.getMessage());
                });
            }
        }).start();
    }

    // region Bridge callbacks - these arrive off the main thread

    @Override
    public String startBroadcast(String url, int width, int height) {
        // Returns null when the stream started and a message for the page otherwise; without
        // permissions it returns at once while the prompt is posted.
        if (!hasPermissions()) {
            askPermissions();
            return "Сначала разрешите камеру и микрофон — телефон сейчас спросит, потом начните эфир заново";
        }
        final String[] result = new String[1];
        // Blocks so the result can be returned to the page: quality is set from the height, the
        // preview is started, then the stream; BroadcastService starts only when start returned
        // null.
        runOnUiThreadBlocking(() -> {
            broadcast.setQuality(height, 0);
            broadcast.startPreview();
            result[0] = broadcast.start(url);
            if (result[0] == null) BroadcastService.start(MainActivity.this);
        });
        return result[0];
    }

    @Override
    public void stopBroadcast() {
        // Returns only after the stream and its service are stopped, or after the 15 s wait in
        // runOnUiThreadBlocking.
        runOnUiThreadBlocking(() -> {
            broadcast.stop();
            BroadcastService.stop(MainActivity.this);
        });
    }

    @Override
    public boolean isStreaming() {
        // Read on the calling bridge thread, not the main thread.
        return broadcast.isStreaming();
    }

    @Override
    public void startPreview() {
        if (!hasPermissions()) {
            askPermissions();
            return;
        }
        // Without permissions the page gets no camera event here; a grant later leads to one
        // through onRequestPermissionsResult.
        ui.post(this::startPreviewAndReport);
    }

    @Override
    public void applyOverlay(Bitmap bitmap) {
        // Fire-and-forget: the call returns before the overlay is applied on the main thread.
        ui.post(() -> broadcast.setOverlay(bitmap));
    }

    @Override
    public String cameras() {
        // Runs on the calling thread; the JSON text comes from the broadcast.
        return broadcast.camerasJson(this);
    }

    @Override
    public String useCamera(String cameraId) {
        final String[] result = new String[1];
        runOnUiThreadBlocking(() -> result[0] = broadcast.useCamera(cameraId));
        return result[0];
    }

    @Override
    public String applyQuality(int bitrateKbps, int maxWidth) {
        // The height uses integer division, which truncates: a width of 1000 gives 9000 / 16 =
        // 562.
        final String[] result = new String[1];
        // 16:9 height from the width: 1280 gives 720.
        runOnUiThreadBlocking(() -> result[0] = broadcast.applyQuality(maxWidth * 9 / 16, bitrateKbps));
        return result[0];
    }

    @Override
    public void setBitrate(int bitrate) {
        // Not blocking, so the page gets no result for a bitrate change.
        ui.post(() -> broadcast.setBitrateOnFly(bitrate));
    }

    @Override
    public void needCode(String reason) {
        // Token cleared and code screen shown; a null or empty reason is replaced by a generic
        // message.
        ui.post(() -> {
            device.setToken(null);
            showCodeScreen(reason == null || reason.isEmpty()
                    ? "Доступ больше не действует" : reason);
        });
    }

    private void notifyWeb(String event, String detail) {
        // The event name is inserted as written while detail passes through jsQuote; a retry
        // dispatches detail {event:'retry',reason:'2 из 5'}.
        ui.post(() -> web.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('obmerio-broadcast',{detail:{event:'"
                        + event + "'" + (detail == null ? "" : ",reason:" + jsQuote(detail)) + "}}))", null));
    }

    private void startPreviewAndReport() {
        // The flag is set before the surface check and stays set, so each newly created surface
        // restarts the preview.
        wantPreview = true;
        if (!surfaceReady) return;
        // A null return counts as success and is reported as granted:true; any other return is
        // sent to the page as the reason with granted:false.
        String error = broadcast.startPreview();
        notifyCamera(error == null, error);
    }

    private void notifyCamera(boolean granted) {
        notifyCamera(granted, null);
    }

    private void notifyCamera(boolean granted, String reason) {
        // For a failure this dispatches detail {granted:false,reason:'...'} on the window.
        ui.post(() -> web.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('obmerio-camera',{detail:{granted:"
                        + granted + (reason == null ? "" : ",reason:" + jsQuote(reason)) + "}}))", null));
    }

    private boolean hasPermissions() {
        // Both camera and microphone are required; one alone counts as no access.
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void askPermissions() {
        // Posted so bridge threads can call it; the prompt is always raised on the main thread.
        ui.post(() -> requestPermissions(new String[]{
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, ASK_PERMISSIONS));
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] names,
            int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        // Results for other request codes are ignored; a grant starts the preview and reports it.
        if (code != ASK_PERMISSIONS) return;
        if (hasPermissions()) {
            ui.post(this::startPreviewAndReport);
            return;
        }
        // The page learns about the refusal before either dialog appears.
        notifyCamera(false);
        //without a rationale the system will not ask again, so only the settings can help
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                || shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
            // A rationale is still allowed, so the dialog can ask again directly.
            new AlertDialog.Builder(this)
                    .setTitle("Нужен доступ к камере")
                    .setMessage("Без камеры и микрофона пульт не сможет снимать матч. "
                            + "Счёт вести можно, эфир — нет.")
                    .setPositiveButton("Разрешить", (d, w) -> askPermissions())
                    .setNegativeButton("Позже", null)
                    .show();
            return;
        }
        // No rationale for either permission: only the system settings screen can turn access back
        // on.
        new AlertDialog.Builder(this)
                .setTitle("Доступ к камере запрещён")
                .setMessage("Разрешение отключено в настройках телефона. Откройте "
                        + "«Разрешения» и включите камеру и микрофон — иначе эфир не запустится.")
                .setPositiveButton("Открыть настройки", (d, w) -> openAppSettings())
                .setNegativeButton("Отмена", null)
                .show();
    }

    @Override
    public boolean hasCameraAccess() {
        return hasPermissions();
    }

    @Override
    public void askCameraAccess() {
        // If access is already granted, an idle preview is stopped and restarted so the page gets
        // a fresh camera report.
        if (!hasPermissions()) askPermissions();
        else ui.post(() -> {
            broadcast.stopPreviewIfIdle();
            startPreviewAndReport();
        });
    }

    @Override
    public void openSettings() {
        openAppSettings();
    }

    @Override
    public String cameraInfo() {
        // Joins the camera description, the permission state and, while no surface exists, a note
        // that the screen is not ready.
        return "камера " + broadcast.describe()
                + ", доступ " + (hasPermissions() ? "выдан" : "не выдан")
                + (surfaceReady ? "" : ", экран ещё не готов");
    }

    private void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens this app's own details page; a RuntimeException from startActivity is swallowed.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        try {
            startActivity(intent);
        } catch (RuntimeException ignored) {
        }
    }

    private void runOnUiThreadBlocking(Runnable task) {
        // On the main thread the task runs inline; posting and then waiting here would block the
        // very thread that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        final Object lock = new Object();
        final boolean[] done = {false};
        ui.post(() -> {
            try {
                task.run();
            } finally {
                synchronized (lock) {
                    done[0] = true;
                    lock.notifyAll();
                }
            }
        });
        //the web side must hear back, but never hang forever on a dead UI
        synchronized (lock) {
            // done is checked under the lock, so a task that finished before the wait began causes
            // no 15 s pause.
            if (!done[0]) {
                try {
                    // After 15000 ms the caller goes on with whatever the task has written so far;
                    // the posted task may still run later.
                    lock.wait(15_000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the calling thread can still see it.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private static String jsQuote(String value) {
        // Backslashes are escaped first so the escapes added for quotes are not doubled: It's
        // becomes 'It\'s', and newlines become spaces.
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ") + "'";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, and a picker result with no callback waiting.
        if (requestCode != PICK_FILE || pendingFile == null) return;
        // Any result other than RESULT_OK answers with null, which the page sees as a cancelled
        // chooser.
        Uri[] result = resultCode == Activity.RESULT_OK
                ? WebChromeClient.FileChooserParams.parseResult(resultCode, data) : null;
        pendingFile.onReceiveValue(result);
        // Cleared so a later chooser does not find an answered callback.
        pendingFile = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        //back from system settings after granting camera should light the preview without a relaunch
        if (web.getVisibility() != View.VISIBLE) return;
        if (hasPermissions() && !broadcast.isPreviewing()) startPreviewAndReport();
    }

    @Override
    protected void onDestroy() {
        // The broadcast is released before its foreground service is stopped.
        if (broadcast != null) broadcast.release();
        BroadcastService.stop(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // On the code screen Back keeps its default behaviour.
        if (web.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
            return;
        }
        //the page gets to handle Back first
        web.evaluateJavascript("window.obmerioBack ? window.obmerioBack() : false", value -> {
            // evaluateJavascript hands back the value as JSON text, so this matches exactly when
            // the page returned boolean true.
            if ("true".equals(value)) return;
            confirmExit();
        });
    }

    private void confirmExit() {
        // A live stream changes the warning, because finishing ends the stream through onDestroy.
        boolean live = broadcast != null && broadcast.isStreaming();
        String text = live
                ? "Идёт эфир. Если выйти, трансляция прервётся. Выйти?"
                : "Закрыть пульт?";
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton("Выйти", (d, w) -> finish())
                .setNegativeButton("Остаться", null)
                .show();
    }

    private int dp(int value) {
        // Rounds dp to pixels: 28 dp on a density of 2.75 gives 77 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
