/*
 * Checks a server for a newer build of this app and, with the user's consent, downloads the APK
 * and hands it to the system installer. check() fetches the release description on a worker
 * thread. It drops the release unless its versionCode is above the running build and differs from
 * the stored skipped one, then posts offer() to the main thread. offer() either records the
 * version as skipped or calls download(). download() keeps a blocking dialog up while save()
 * writes the file on another thread, then, back on the main thread, calls install() or reports
 * failure.
 */
package online.obmerio.pult;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Проверка и установка обновлений самого приложения.
 *
 * На сервере лежит JSON с номером свежей версии и путём к APK. Телефон
 * спрашивает пользователя, качает файл сам и передаёт его системному
 * установщику, который просит подтвердить установку.
 */
final class Updates {

    /**
     * offer() writes the skipped version under this file and key, and check() reads it back on its
     * next run.
     */
    private static final String PREFS = "obmerio";
    /** Версия, от которой отказались кнопкой «Позже». */
    private static final String SKIPPED = "update.skipped";

    /**
     * Queried only inside offer(), on the main thread; returning true drops the offer without
     * recording a skip, so the next check() offers the same version again.
     */
    interface Host {
        /** Не предлагать обновление посреди эфира. */
        boolean isStreaming();
    }

    private final Activity activity;
    /**
     * Bound to the main looper so that dialogs started from the plain worker threads in check()
     * and download() are always shown on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Host host;

    Updates(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    /** Проверить в фоне; если на сервере версия новее моей — предложить поставить. */
    void check() {
        new Thread(() -> {
            Release r = fetch();
            // A null release covers every fetch failure. Example: server 42, build 41 continues;
            // server 41 or lower stops here.
            if (r == null || r.versionCode <= BuildConfig.VERSION_CODE) return;

            // The default 0 can never equal a release here, because fetch() rejects versionCode <=
            // 0.
            int skipped = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getInt(SKIPPED, 0);
            // Only the exact declined version is suppressed; a later one such as 43 after skipping
            // 42 passes.
            if (skipped == r.versionCode) return;

            ui.post(() -> offer(r));
        }).start();
    }

    /** Описание свежей версии с сервера. */
    private static final class Release {
        int versionCode;
        String versionName;
        String file;
    }

    private Release fetch() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("https://updates.example/app/latest.json").openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(10000);
            // getResponseCode() sends the request; any 4xx or 5xx status is treated the same as
            // having no update.
            if (conn.getResponseCode() >= 400) return null;

            String json = Api.readAll(conn.getInputStream());
            Release r = new Release();
            // The cast drops any fractional part of the number.
            r.versionCode = (int) Api.jsonNumber(json, "versionCode");
            r.versionName = Api.jsonString(json, "versionName");
            r.file = Api.jsonString(json, "file");
            // Без ссылки на файл версия бесполезна.
            if (r.versionCode <= 0 || r.file == null) return null;
            return r;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // Runs on every path, including the early returns above.
            if (conn != null) conn.disconnect();
        }
    }

    private void offer(Release r) {
        // Посреди эфира обновление не предлагаем.
        if (host.isStreaming()) return;

        // Closing the dialog with Back stores nothing, so the same version is offered again on the
        // next check().
        new AlertDialog.Builder(activity)
                .setTitle("Есть новая версия " + r.versionName)
                .setMessage("Сейчас установлена " + BuildConfig.VERSION_NAME + ". Обновить? "
                        + "Телефон спросит подтверждение установки, матч при этом прерывать "
                        + "не нужно — эфир не идёт.")
                .setPositiveButton("Обновить", (d, w) -> download(r))
                .setNegativeButton("Позже", (d, w) -> activity.getSharedPreferences(PREFS,
                        Context.MODE_PRIVATE).edit()
                        // Запоминаем именно эту версию: о следующей спросим снова.
                        .putInt(SKIPPED, r.versionCode).apply())
                .show();
    }

    private void download(Release r) {
        // Not cancellable, so it stays until the posted callback below dismisses it, whether or
        // not the download succeeded.
        AlertDialog ask = new AlertDialog.Builder(activity)
                .setTitle("Скачиваю обновление")
                .setMessage("Это займёт несколько секунд.")
                .setCancelable(false)
                .show();

        new Thread(() -> {
            File apk = save(r);
            ui.post(() -> {
                ask.dismiss();
                if (apk == null) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Не удалось скачать обновление")
                            .setMessage("Проверьте интернет и попробуйте позже — приложение "
                                    + "продолжит работать на этой версии.")
                            .setPositiveButton("Понятно", null)
                            .show();
                    return;
                }
                install(apk);
            });
        }).start();
    }

    private File save(Release r) {
        HttpURLConnection conn = null;
        try {
            // The path from the JSON is appended directly to the host. The 30-second read timeout
            // applies to each read, not to the whole download.
            conn = (HttpURLConnection) new URL("https://updates.example" + r.file).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() >= 400) return null;

            // Fixed name in the cache directory, so each download overwrites the previous file.
            File out = new File(activity.getCacheDir(), "obmerio-update.apk");
            try (InputStream in = conn.getInputStream();
                 FileOutputStream fos = new FileOutputStream(out)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
            }
            // Reached only after the stream ends; an exception during the copy goes to the catch
            // and returns null instead.
            return out;
        } catch (IOException | RuntimeException e) {
            Log.w("obmerio", "обновление не скачалось: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void install(File apk) {
        try {
            // The authority must match a FileProvider declared by the app; getUriForFile throws
            // IllegalArgumentException if it doesn't or if the file lies outside its configured
            // paths.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".files", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    // Установщику нужно право читать файл по этой ссылке.
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            // Both the provider's IllegalArgumentException and an ActivityNotFoundException from
            // startActivity land here and show the same dialog.
            new AlertDialog.Builder(activity)
                    .setTitle("Телефон не дал установить обновление")
                    .setMessage("Разрешите установку приложений из этого источника в "
                            + "настройках телефона и попробуйте снова.")
                    .setPositiveButton("Понятно", null)
                    .show();
        }
    }
}
