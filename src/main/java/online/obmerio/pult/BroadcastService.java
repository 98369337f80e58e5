/*
 * Keeps the app in the foreground while a broadcast runs, so the process is not killed and the CPU
 * does not sleep. The static start and stop methods send intents to the service. Each
 * onStartCommand ensures the notification channel exists, builds an ongoing notification, calls
 * startForeground with it and takes a partial wake lock. onDestroy releases that lock; the
 * wakeLock field links the two.
 */
package online.obmerio.pult;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Фоновый сервис на время эфира: держит процесс на переднем плане с уведомлением
 * и не даёт CPU уснуть.
 */
public final class BroadcastService extends Service {

    private static final String CHANNEL = "broadcast";

    private static final int NOTIFICATION_ID = 1;

    /**
     * Set only by acquireWakeLock and cleared in onDestroy; null means this instance holds no
     * lock.
     */
    private PowerManager.WakeLock wakeLock;

    /** Поднять сервис. */
    static void start(Context context) {
        // After startForegroundService the service must call startForeground soon, and
        // onStartCommand does so on every start.
        context.startForegroundService(new Intent(context, BroadcastService.class));
    }

    /** Опустить сервис. */
    static void stop(Context context) {
        context.stopService(new Intent(context, BroadcastService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand can run more than once; the channel and wake lock steps skip work already
        // done, so a repeat start only re-posts the notification.
        createChannel();
        Notification notification = buildNotification();
        // From Android 14 the foreground service types must be passed; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            //камера и микрофон
            startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                            | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        acquireWakeLock();
        // START_STICKY lets the system recreate the service after a kill; the intent is then null,
        // and this method never reads it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The timed acquire may already have expired, and releasing a lock that is not held
        // throws, hence the isHeld check.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
        super.onDestroy();
    }

    private void acquireWakeLock() {
        if (wakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager the service stays in the foreground but holds no wake lock.
        if (pm == null) {
            return;
        }
        //только CPU, экран не держим
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "obmerio:broadcast");
        //не дольше шести часов; обычно отпускается в onDestroy
        wakeLock.acquire(6 * 60 * 60 * 1000L);
    }

    private void createChannel() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) {
            return;
        }
        // A channel is created once; later changes to these settings do not touch an existing
        // channel.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    "Прямой эфир",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Показывается, пока идёт трансляция матча");
            channel.setShowBadge(false);
            nm.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification() {
        //тап только возвращает к самой Activity, ничем больше не управляет
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent intent = PendingIntent.getActivity(this, 0, open, flags);

        return new Notification.Builder(this, CHANNEL)
                .setContentTitle("Идёт эфир")
                .setContentText("Матч транслируется. Нажмите, чтобы вернуться к пульту.")
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentIntent(intent)
                .setOngoing(true)
                .build();
    }
}
