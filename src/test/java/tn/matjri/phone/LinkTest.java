/*
 * Robolectric tests of how the phone gets linked to a store and what linking changes. Sign-in goes
 * through a WebView whose redirect back to the app is fed in by callback(); pairing codes are
 * pasted through a dialog; the companion mode turns queued platform calls into ACTION_CALL intents
 * and acknowledgements. Revocation, disconnect and the plan prompt are checked against the
 * platform's state through stateEntry. Results that arrive off the main thread are awaited with
 * waitUntil rather than asserted at once.
 */
package tn.matjri.phone;

import static android.Manifest.permission.CALL_PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import store.StorePlatform;

/** Sign in, pairing, companion calling, disconnect and the subscription prompt. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest extends TestSupport {
    @Test public void signInInsideTheAppOpensTheDashboardAndTheNextLaunchStartsLinked() throws Exception {
        // Starting unlinked, the sign-in button opens a confirmation dialog, and its positive
        // answer leads to the login WebView.
        MainActivity activity = launch();
        tap(activity, "الدخول إلى حسابي");
        answer(AlertDialog.BUTTON_POSITIVE);
        WebView web = webView(activity);
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/phone/connect", page.getPath());
        // The page's challenge is passed to StorePlatform.signIn to get a token the platform
        // issued, and that token is delivered through the app's own login redirect.
        callback(web, "matjri-phone://login?token=" + StorePlatform.signIn(page.getQueryParameter("challenge")));
        see(activity, "متجر الياسمين");
        // The saved session records the OWNER role, taken from the sign-in result.
        assertEquals("OWNER", SecureStore.load(activity).getString("role"));
        // The notification request shows first; the call request follows its answer, then the durations.
        assertEquals(31, grantPermission(activity));
        assertEquals(10, grantPermission(activity));
        see(activity, "مدة مكالمات العمل");
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Destroying the first activity and launching again shows the store at once, so the link
        // persists in SecureStore across launches.
        controllers.get(0).pause().stop().destroy();
        see(launch(), "متجر الياسمين");
    }

    @Test public void aLoginCallbackThatThePlatformDidNotIssueIsRefused() throws Exception {
        MainActivity activity = launch();
        tap(activity, "الدخول إلى حسابي");
        answer(AlertDialog.BUTTON_POSITIVE);
        // A well-formed 64-character token that the platform never issued must be rejected, and no
        // session is saved.
        callback(webView(activity), "matjri-phone://login?token=" + "ab".repeat(32));
        see(activity, "انتهت محاولة الدخول. حاول مجددًا.");
        assertNull(SecureStore.load(activity));
    }

    @Test public void pastingTheDashboardCodePairsAndForeignOrBrokenCodesAreRefused() throws Exception {
        MainActivity activity = launch();
        tap(activity, "ربط بواسطة QR");
        // The code is checked in order: first its origin, which must be the platform's own, and
        // only then its token, so each broken code gets its own message.
        paste(activity, code("https://other.example", "ab".repeat(32)));
        see(activity, "الربط متاح مع https://store.example فقط.");
        paste(activity, code(StorePlatform.ORIGIN, "not-a-token"));
        see(activity, "رمز الربط غير صالح.");
        // A real pairing code from the platform links the store in companion mode, and the
        // call-permission warning is not shown until the permission is asked for.
        paste(activity, StorePlatform.call("/stub/pairing-code", new JSONObject().put("storeId", StorePlatform.OWNER_STORE)).getString("code"));
        see(activity, "هاتفك مرتبط بالمتجر");
        assertTrue(shows(activity, "متجر الياسمين"));
        assertFalse(shows(activity, "إذن الاتصال ضروري"));
        assertEquals(31, grantPermission(activity));
        assertEquals(10, grantPermission(activity));
        assertEquals("companion", SecureStore.load(activity).getString("mode"));
    }

    @Test public void companionDialsTheDashboardsCallAndAcksIt() throws Exception {
        JSONObject session = link(StorePlatform.OWNER_STORE, "companion");
        Application application = (Application) context();
        shadowOf(application).grantPermissions(CALL_PHONE);
        // A dialer activity is registered with an ACTION_CALL filter for tel: URIs in the default
        // category, so the call intent resolves to an activity.
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.Call");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter calls = new IntentFilter(Intent.ACTION_CALL);
        calls.addCategory(Intent.CATEGORY_DEFAULT);
        calls.addDataScheme("tel");
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(dialer, calls);
        MainActivity activity = launch();
        see(activity, "هاتفك مرتبط بالمتجر");
        String id = queueCall(session);
        // peekNextStartedActivity leaves the intent queued while polling; it is consumed only once
        // the ACTION_CALL has appeared.
        waitUntil("the dialer", () -> {
            Intent started = shadowOf(activity).peekNextStartedActivity();
            return started != null && Intent.ACTION_CALL.equals(started.getAction());
        });
        // The queued number 20111222 is dialled as tel:+21620111222, with the +216 prefix added.
        assertEquals("tel:+21620111222", shadowOf(activity).getNextStartedActivity().getDataString());
        waitUntil("the STARTED ack", () -> "STARTED".equals(stateEntry("commands", "id", id).optString("status")));

        // With CALL_PHONE denied, the next queued call cannot be dialled and its command is
        // acknowledged as FAILED on the platform.
        shadowOf(application).denyPermissions(CALL_PHONE);
        String refused = queueCall(session);
        waitUntil("the FAILED ack", () -> "FAILED".equals(stateEntry("commands", "id", refused).optString("status")));
    }

    @Test public void aRevokedSessionUnlinksTheCompanion() throws Exception {
        JSONObject session = link(StorePlatform.OWNER_STORE, "companion");
        MainActivity activity = launch();
        see(activity, "هاتفك مرتبط بالمتجر");
        // The session is revoked on the platform directly; the phone learns of it only on its next
        // check, which clears the saved session.
        StorePlatform.call("/api/phone/device", new JSONObject().put("action", "revoke"), session.getString("token"));
        tap(activity, "فحص الاتصال الآن");
        see(activity, "انتهى الربط أو الصلاحية. اطلب رمزًا جديدًا.");
        assertNull(SecureStore.load(activity));
    }

    @Test public void disconnectClearsTheSavedSessionAndRevokesIt() throws Exception {
        JSONObject session = link(StorePlatform.OWNER_STORE, "companion");
        MainActivity activity = launch();
        tap(activity, "فصل الهاتف");
        answer(AlertDialog.BUTTON_POSITIVE);
        see(activity, "مرحبا بيك في متجري");
        assertNull(SecureStore.load(activity));
        String token = session.getString("token");
        // The revoke reaches the platform after the screen has already changed, so the session's
        // revoked flag is awaited rather than read once.
        waitUntil("the revoke", () -> stateEntry("sessions", "token", token).optBoolean("revoked"));
    }

    @Test public void aStoreWithoutThePhoneAppPromptsOnceUntilTheNextSuccess() throws Exception {
        link(StorePlatform.OWNER_STORE, "companion");
        // Turning off the store's app plan makes each platform poll refuse with PLAN_MESSAGE.
        StorePlatform.call("/stub/plan", new JSONObject().put("storeId", StorePlatform.OWNER_STORE).put("app", false));
        MainActivity activity = launch();
        waitUntil("the prompt", () -> shows(activity, StorePlatform.PLAN_MESSAGE));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After the prompt is dismissed, 4.5 seconds of further refused polls must not open
        // another dialog: the latest dialog stays the same object.
        long later = System.currentTimeMillis() + 4500;
        waitUntil("two more refused polls", () -> System.currentTimeMillis() > later);
        assertEquals(prompt, ShadowDialog.getLatestDialog());

        // One successful check with the plan restored resets the prompt, so the next refusal opens
        // a new dialog.
        StorePlatform.call("/stub/plan", new JSONObject().put("storeId", StorePlatform.OWNER_STORE).put("app", true));
        tap(activity, "فحص الاتصال الآن");
        see(activity, "الاتصال بالمنصة: متصل");
        StorePlatform.call("/stub/plan", new JSONObject().put("storeId", StorePlatform.OWNER_STORE).put("app", false));
        waitUntil("a second prompt", () -> ShadowDialog.getLatestDialog() != prompt && shows(activity, StorePlatform.PLAN_MESSAGE));
    }

    private static WebView webView(MainActivity activity) {
        // The login page is added to the window after the confirmation, so the WebView is awaited
        // before it is returned.
        waitUntil("the login page", () -> first(activity.getWindow().getDecorView(), WebView.class) != null);
        return first(activity.getWindow().getDecorView(), WebView.class);
    }

    /** The login page's redirect to the app, as the WebView hands it over. */
    private static void callback(WebView web, String url) {
        // A GET redirect in the main frame with no headers is passed to the WebView's client, the
        // same way a page's redirect would reach shouldOverrideUrlLoading.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return true; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    private static String code(String origin, String token) throws Exception {
        // Builds a code as "matjri-phone:v1:" plus the JSON {origin, token} in URL-safe Base64
        // without padding or line breaks, so a test can make codes the platform never issued.
        String json = new JSONObject().put("origin", origin).put("token", token).toString();
        return "matjri-phone:v1:" + Base64.encodeToString(json.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static void paste(MainActivity activity, String code) {
        // The code is typed into the paste dialog's EditText and confirmed with the positive
        // button.
        tap(activity, "لصق رمز الربط");
        first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(code);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    private static String queueCall(JSONObject session) throws Exception {
        // Queues a call to "20111222" for the session's device and returns the command id, which
        // stateEntry uses to follow its status.
        return StorePlatform.call("/stub/call", new JSONObject().put("deviceId", session.getString("deviceId"))
            .put("phone", "20111222").put("customerName", "Amira")).getString("id");
    }
}
