/*
 * Downloads an app update package described by a JSON object, checks it, and hands it to the
 * Android package installer. start validates the descriptor and shows a non-cancelable progress
 * dialog. A single background thread then streams the file into a partial file while hashing it,
 * and after the SHA-256, package name, version code and signing certificates all match, renames it
 * to update.apk and runs install on the UI thread. The busy, closed, verified and
 * awaitingPermission flags are shared between the worker and UI-thread callbacks. The host must
 * call resume when it comes back from the install-permission settings screen, and close when it
 * goes away.
 */
package tn.matjri.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdater {

    /**
     * Cap of 80 MiB (83,886,080 bytes), checked against the declared Content-Length and again
     * against the running byte count.
     */
    private static final long MAX_BYTES = 80L * 1024 * 1024;
    private final Activity activity;
    /**
     * One worker thread, so download tasks run one after another; close interrupts it through
     * shutdownNow.
     */
    private final ExecutorService download = Executors.newSingleThreadExecutor();
    private final Runnable onFailure;
    private AlertDialog progress;
    /**
     * Set only on the UI thread once a download has passed every check; install does nothing while
     * it is null or the file is gone.
     */
    private File verified;
    /**
     * True from the moment start accepts a request until the worker's UI callback clears it, so a
     * second start in between returns false.
     */
    private boolean busy = false;
    private boolean awaitingPermission = false;
    /**
     * Never reset once set: start refuses, the download loop aborts, and UI callbacks and error
     * become no-ops.
     */
    private boolean closed = false;

    /**
     * The default failure callback does nothing.
     */
    AppUpdater(Activity activity) { this(activity, () -> {}); }

    AppUpdater(Activity activity, Runnable onFailure) {
        this.activity = activity;
        this.onFailure = onFailure;
        // Clear update files left over from earlier runs.
        new File(activity.getFilesDir(), "updates/download.part").delete();
        new File(activity.getFilesDir(), "updates/download.part.apk").delete();
        new File(activity.getFilesDir(), "updates/update.apk").delete();
    }

    /**
     * Returns true only when a download task was scheduled; a rejected descriptor also shows an
     * error dialog, while busy or closed just returns false. Missing keys come back from optString
     * as empty strings, which fail the patterns below.
     */
    boolean start(String apiBase, JSONObject update) {
        if (busy || closed) return false;
        String apkPath = update.optString("apkPath");
        String sha = update.optString("sha256");
        int versionCode = update.optInt("versionCode");
        // Only the fixed base URL, an apkPath of the form /downloads/matjri-phone-X.Y.Z.apk, a
        // lowercase 64-hex digest and a versionCode above this build's are accepted.
        if (!MainActivity.trustedOrigin(apiBase) || !apkPath.matches("/downloads/matjri-phone-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk") || !sha.matches("[a-f0-9]{64}") || versionCode <= BuildSettings.VERSION_CODE) {
            error(AppLanguage.translate(activity, "بيانات التحديث غير مكتملة. حاول مجددًا لاحقًا."));
            return false;
        }
        busy = true;
        // Cleared so install cannot pick up a file from an earlier run while this one is in
        // progress.
        verified = null;
        awaitingPermission = false;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // 24 dp converted to pixels, e.g. density 2.0 gives 48 px.
        int padding = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        TextView label = new TextView(activity);
        label.setText(AppLanguage.translate(activity, "جارٍ تنزيل التحديث… يمكنك متابعة التثبيت عند اكتماله."));
        content.addView(label);
        android.widget.ProgressBar bar = new android.widget.ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        // Stays indeterminate until the first progress post, and for the whole download if the
        // server sends no length.
        bar.setIndeterminate(true);
        content.addView(bar);
        progress = new AlertDialog.Builder(activity)
            .setTitle(AppLanguage.translate(activity, "تحديث Matjri · ") + update.optString("version"))
            .setView(content)
            .setCancelable(false)
            .create();
        progress.show();

        download.execute(() -> {
            File directory = new File(activity.getFilesDir(), "updates");
            // Bytes go to the partial name first, and the name that install's content URI points
            // at only exists after verification.
            File partial = new File(directory, "download.part.apk");
            File file = new File(directory, "update.apk");
            HttpURLConnection connection = null;
            try {
                if (!directory.exists() && !directory.mkdirs()) throw failure("STORAGE", AppLanguage.translate(activity, "تعذّر تجهيز مساحة التحديث داخل التطبيق."));
                if (file.exists() && !file.delete()) throw failure("STORAGE", AppLanguage.translate(activity, "تعذّر إزالة ملف التحديث السابق."));
                connection = (HttpURLConnection) new URL(apiBase + apkPath).openConnection();
                // A redirect response is not followed, so it fails the 200 check instead of being
                // fetched from another location.
                connection.setInstanceFollowRedirects(false);
                // Asks for an unencoded body so the declared length counts the same bytes that are
                // read, hashed and size-checked.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (connection.getResponseCode() != 200) throw failure("HTTP", AppLanguage.translate(activity, "خادم التحديث لم يُرجع الملف المطلوب. أعد المحاولة لاحقًا."));
                // This is -1 when the server sends no length; then only the running cap and the
                // non-empty check below apply.
                long length = connection.getContentLengthLong();
                if (length > MAX_BYTES) throw failure("SIZE", AppLanguage.translate(activity, "حجم ملف التحديث غير صالح."));
                if (length == 0) throw failure("SIZE", AppLanguage.translate(activity, "حجم ملف التحديث غير صالح."));
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[32 * 1024];
                    long downloaded = 0;
                    int previous = -1;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // close sets closed and interrupts this thread; the plain IOException
                        // lands in the catch, which deletes the files while its UI callback stops
                        // at the closed check.
                        if (closed || Thread.currentThread().isInterrupted()) throw new IOException();
                        downloaded += read;
                        if (downloaded > MAX_BYTES) throw failure("SIZE", AppLanguage.translate(activity, "ملف التحديث يتجاوز الحجم المسموح."));
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        if (length > 0) {
                            // Percentage of the declared length, e.g. 12,582,912 of 50,331,648
                            // bytes gives 25; comparing with previous posts to the UI thread only
                            // when the whole percent changes.
                            int value = (int) (downloaded * 100 / length);
                            if (value != previous) {
                                previous = value;
                                activity.runOnUiThread(() -> {
                                    if (closed) return;
                                    bar.setIndeterminate(false);
                                    bar.setProgress(value);
                                    label.setText(AppLanguage.translate(activity, "جارٍ تنزيل التحديث · ") + value + AppLanguage.translate(activity, "٪"));
                                });
                            }
                        }
                    }
                    // Forces the written bytes to storage before the file is verified and renamed.
                    output.getFD().sync();
                    // With an unknown length only an empty body is rejected; with a known length
                    // the byte count must match it exactly.
                    if (downloaded == 0 || (length > 0 && downloaded != length)) throw failure("INCOMPLETE", AppLanguage.translate(activity, "التنزيل غير مكتمل. تحقق من الاتصال وأعد التنزيل."));
                }
                StringBuilder checksum = new StringBuilder();
                // Masking with 0xff prints each byte as unsigned two-digit hex, e.g. -1 becomes
                // "ff" and 10 becomes "0a", giving 64 lowercase characters comparable with sha.
                for (byte value : digest.digest()) checksum.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                if (!sha.equals(checksum.toString())) throw failure("CHECKSUM", AppLanguage.translate(activity, "بصمة الملف لا تطابق التحديث. أعد تنزيله؛ لن يتم تثبيت هذا الملف."));
                // Package checks run on the partial file, so a failure leaves nothing under the
                // final name.
                verify(partial, versionCode);
                if (!partial.renameTo(file)) throw failure("STORAGE", AppLanguage.translate(activity, "تعذّر حفظ ملف التحديث بعد التحقق منه."));
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (closed) return;
                    if (progress != null) progress.dismiss();
                    verified = file;
                    install();
                });
            } catch (Exception failure) {
                // UpdateFailure messages get their diagnostic code appended; any other exception
                // (timeouts, stream errors, the abort above, package manager errors) gets one
                // generic message.
                String message = failure instanceof UpdateFailure ? ((UpdateFailure) failure).userMessage + AppLanguage.translate(activity, "\nرمز التشخيص: ") + ((UpdateFailure) failure).code
                    : AppLanguage.translate(activity, "تعذّر تنزيل التحديث. تحقق من الاتصال والمساحة المتاحة وأعد المحاولة.");
                // Both names are removed so no partial or unverified package survives a failure.
                partial.delete();
                file.delete();
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (closed) return;
                    if (progress != null) progress.dismiss();
                    error(message);
                });
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
        return true;
    }

    private UpdateFailure failure(String code, String message) { return new UpdateFailure(code, message); }

    @SuppressWarnings("deprecation")
    private Signature[] signatures(PackageInfo packageInfo) {
        if (packageInfo == null) return null;
        if (Build.VERSION.SDK_INT >= 28 && packageInfo.signingInfo != null) {
            Signature[] signers = packageInfo.signingInfo.getApkContentsSigners();
            if (signers != null && signers.length > 0) return signers;
        }
        return packageInfo.signatures;
    }

    @SuppressWarnings("deprecation")
    private void verify(File apk, int expectedVersionCode) throws Exception {
        PackageManager manager = activity.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo update = manager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), flags);
        // If the first query yielded no signers, both lookups are retried with GET_SIGNATURES
        // before the checks below.
        if (signatures(update) == null || signatures(update).length == 0) update = manager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (signatures(installed) == null || signatures(installed).length == 0) installed = manager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
        if (update == null) throw failure("PACKAGE_PARSE", AppLanguage.translate(activity, "تعذّر قراءة حزمة التحديث على نسخة Android الحالية."));
        if (!activity.getPackageName().equals(update.packageName)) throw failure("PACKAGE_NAME", AppLanguage.translate(activity, "الملف لا يخص تطبيق Matjri؛ لن يتم تثبيته."));
        // On API 28 and later the long version code is compared, so a file whose code differs only
        // in its upper bits still fails against the int expected value.
        long updateCode = Build.VERSION.SDK_INT >= 28 ? update.getLongVersionCode() : update.versionCode;
        if (updateCode != expectedVersionCode) throw failure("VERSION", AppLanguage.translate(activity, "نسخة الملف لا تطابق النسخة المعلنة. أعد التنزيل."));
        Signature[] updateSignatures = signatures(update);
        Signature[] installedSignatures = signatures(installed);
        if (updateSignatures == null || installedSignatures == null || updateSignatures.length == 0 || installedSignatures.length == 0) throw failure("CERTIFICATE_MISSING", AppLanguage.translate(activity, "تعذّر قراءة شهادة توقيع التطبيق أو التحديث على نسخة Android الحالية."));
        // Together with the loop, requires the same number of signers and every update signer to
        // be present among the installed ones.
        if (updateSignatures.length != installedSignatures.length) throw failure("CERTIFICATE_MISMATCH", AppLanguage.translate(activity, "التحديث موقّع بشهادة مختلفة عن النسخة المثبتة. لا تحذف التطبيق؛ تواصل مع الدعم."));
        for (Signature signature : updateSignatures) {
            if (!Arrays.asList(installedSignatures).contains(signature)) throw failure("CERTIFICATE_MISMATCH", AppLanguage.translate(activity, "التحديث موقّع بشهادة مختلفة عن النسخة المثبتة. لا تحذف التطبيق؛ تواصل مع الدعم."));
        }
    }

    /**
     * Without install permission it offers the settings screen; choosing "later" leaves verified
     * set, so a later resume or install can still use the file.
     */
    private void install() {
        if (verified == null || !verified.exists() || closed) return;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                .setTitle(AppLanguage.translate(activity, "السماح بتحديث التطبيق"))
                .setMessage(AppLanguage.translate(activity, "يلزم السماح لـ Matjri بتثبيت التحديث. بعد الرجوع ستظهر شاشة التثبيت، وتبقى بيانات حسابك محفوظة."))
                .setPositiveButton(AppLanguage.translate(activity, "فتح الإعدادات"), (dialog, which) -> {
                    try {
                        // Set before launching settings so resume knows to check the permission
                        // again when the activity returns.
                        awaitingPermission = true;
                        activity.startActivity(new android.content.Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
                    } catch (Exception fallback) {
                        awaitingPermission = false;
                            error(AppLanguage.translate(activity, "تعذّر فتح إعدادات التثبيت."));
                    }
                })
                .setNegativeButton(AppLanguage.translate(activity, "لاحقًا"), null)
                .show();
            return;
        }

        try {
            // Content URI built from the package name plus ".updates", naming update.apk; the
            // read-grant flag together with the ClipData passes read access to the installer.
            Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk");
            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(android.content.ClipData.newRawUri("Matjri update", uri));
            activity.startActivity(intent);
                Toast.makeText(activity, AppLanguage.translate(activity, "بعد اكتمال التثبيت اضغط «فتح»، أو افتح Matjri من تنبيه اكتمال التحديث."), Toast.LENGTH_LONG).show();
        } catch (Exception failure) {
            error(AppLanguage.translate(activity, "تعذّر فتح مثبت Android. يمكنك إعادة المحاولة."));
        }
    }

    /**
     * Acts only once after the settings screen was opened: installs if permission is now granted,
     * otherwise reports the refusal.
     */
    void resume() {
        if (!awaitingPermission) return;
        awaitingPermission = false;
        if (activity.getPackageManager().canRequestPackageInstalls()) install();
        else error(AppLanguage.translate(activity, "لم يُسمح بالتثبيت. يمكنك إعادة المحاولة من زر التحديث."));
    }

    /**
     * Shutting down the executor means start's later execute calls are never needed, since closed
     * already makes start return false.
     */
    void close() {
        closed = true;
        download.shutdownNow();
        if (progress != null) progress.dismiss();
    }

    /**
     * Suppressed after close; otherwise the failure callback runs before the dialog is shown.
     */
    private void error(String message) {
        if (closed) return;
        onFailure.run();
        new AlertDialog.Builder(activity)
            .setTitle(AppLanguage.translate(activity, "تحديث التطبيق"))
            .setMessage(message)
            .setPositiveButton(AppLanguage.translate(activity, "حسنًا"), null)
            .show();
    }

    /**
     * Extends IOException so it can be thrown inside the try-with-resources block and caught with
     * every other failure, with the code also serving as the exception message.
     */
    private static final class UpdateFailure extends IOException {
        final String code;
        final String userMessage;

        UpdateFailure(String code, String userMessage) {
            super(code);
            this.code = code;
            this.userMessage = userMessage;
        }
    }
}
