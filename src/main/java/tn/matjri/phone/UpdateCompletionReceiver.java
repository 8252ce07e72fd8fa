/*
 * Reacts to the app being replaced by a new install. It records the running version in private
 * preferences, deletes the downloaded package file and, when notifications are allowed, posts a
 * silent notice that opens MainActivity. opened, called at app start, clears the unseen marker,
 * cancels that notice and shows a toast once. Both write the "completed-version" key, so whichever
 * runs first for a version stops the receiver from notifying again.
 */
package tn.matjri.phone;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import java.io.File;

/**
 * Handles this app's own reinstall. It records this version (VERSION_CODE) as completed and
 * posts one tap-to-open notice.
 */
public final class UpdateCompletionReceiver extends BroadcastReceiver {
    /**
     * The same id serves as the notification id and the PendingIntent request code, and opened
     * cancels the notice by it.
     */
    private static final int NOTICE = 7304;
    private static final String CHANNEL = "matjri-update-complete-v1";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("matjri-updates", Context.MODE_PRIVATE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast other than the package-replaced action is ignored, as is a null intent.
        if (intent == null || !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        SharedPreferences store = preferences(context);
        // Versions already recorded are skipped, so repeated deliveries for one install produce at
        // most one notice.
        if (store.getInt("completed-version", 0) >= BuildSettings.VERSION_CODE) return;
        // Stored synchronously before the notification is shown.
        if (!store.edit()
                .putInt("completed-version", BuildSettings.VERSION_CODE)
                .putInt("completion-unseen", BuildSettings.VERSION_CODE)
                .commit()) return;
        // The downloaded package is removed once the new version runs; delete just returns false
        // when the file is absent.
        new File(context.getFilesDir(), "updates/update.apk").delete();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return;
        // From API 33, posting needs the runtime notification permission; returning here still
        // leaves the stored markers, so opened can show the toast.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            return;
        // Creating a channel whose id already exists does not duplicate it, so this can run on
        // every update; sound and vibration are turned off below.
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                AppLanguage.translate(context, "تحديث التطبيق"), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(AppLanguage.translate(context, "اكتمال تحديث Matjri وفتح التطبيق"));
        channel.setSound(null, null);
        channel.enableVibration(false);
        manager.createNotificationChannel(channel);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking
        // another one.
        PendingIntent open = PendingIntent.getActivity(context, NOTICE,
                new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            manager.notify(NOTICE, new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_order_notification)
                    .setContentTitle(AppLanguage.translate(context, "اكتمل تحديث Matjri"))
                    .setContentText(AppLanguage.translate(context, "الإصدار ")
                            + BuildSettings.VERSION_NAME + AppLanguage.translate(context, " جاهز · اضغط لفتح التطبيق"))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setCategory(Notification.CATEGORY_STATUS)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .build());
        } catch (SecurityException ignored) {
            // Best effort: the notification is skipped.
        }
    }

    /**
     * Called when the app opens. The toast shows only if the receiver marked this version unseen,
     * and the notice is cancelled either way.
     */
    static void opened(Context context) {
        SharedPreferences store = preferences(context);
        // True only when the receiver marked exactly the running version, so a marker left by an
        // older version is cleared without a toast.
        boolean justCompleted = store.getInt("completion-unseen", 0) == BuildSettings.VERSION_CODE;
        // Recording completed-version here too means a package-replaced broadcast arriving after
        // this launch for the same version posts nothing; apply writes asynchronously.
        store.edit()
                .putInt("completed-version", BuildSettings.VERSION_CODE)
                .remove("completion-unseen")
                .apply();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The notice is cancelled whether or not it was ever shown.
        if (manager != null) manager.cancel(NOTICE);
        if (justCompleted) {
            Toast.makeText(context,
                    AppLanguage.translate(context, "تم تثبيت تحديث Matjri بنجاح"),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
