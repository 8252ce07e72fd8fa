package tn.matjri.phone;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

final class LoginScreen {
	interface Completion {
		void complete(Uri callback);
	}
	private final WebView web;
	private final TextView status;
	/**
	 * Base address that the first load and trusted() both use; the path, which starts with "/", is
	 * appended to it unchanged.
	 */
	private final String origin;
	/**
	 * Set true once the WebView is unusable or wiped; every callback, back() and close() check it
	 * first.
	 */
	private boolean closed;
	LoginScreen(Activity activity, String origin, String challenge, Completion completion, Runnable onBack, Runnable onRetry) {
		// The challenge is appended unencoded, so challenge "abc" loads origin +
		// "/phone/connect?challenge=abc".
		this(activity, origin, "/phone/connect?challenge=" + challenge, AppLanguage.translate(activity, "تسجيل الدخول إلى حساب Matjri"), completion, onBack, onRetry);
	}
	/**
	 * Installs the finished layout with setContentView itself; onBack and onRetry run only when
	 * their buttons are tapped.
	 */
	private LoginScreen(Activity activity, String origin, String path, String title, Completion completion, Runnable onBack, Runnable onRetry) {
		this.origin = origin;
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		AppTheme.apply(activity);
		root.setBackgroundColor(AppTheme.background(activity));
		Button back = new Button(activity);
		AppTheme.styleButton(back, false);
		back.setText(AppLanguage.translate(activity, "العودة إلى التطبيق"));
		back.setAllCaps(false);
		back.setOnClickListener(v -> onBack.run());
		back.setTextColor(AppTheme.ink(activity));
		root.addView(back);
		status = new TextView(activity);
		status.setText(title);
		status.setPadding(16, 12, 16, 12);
		status.setTextColor(AppTheme.muted(activity));
		root.addView(status);
		Button retryButton = new Button(activity);
		AppTheme.styleButton(retryButton, true);
		retryButton.setText(AppLanguage.translate(activity, "إعادة المحاولة"));
		retryButton.setAllCaps(false);
		// Stays hidden until a page load, SSL or render failure, or the outdated-WebView case
		// reveals it.
		retryButton.setVisibility(View.GONE);
		retryButton.setOnClickListener(v -> onRetry.run());
		root.addView(retryButton);
		ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		// -1 is MATCH_PARENT, so the bar spans the full width at 4 raw pixels high.
		root.addView(progress, new LinearLayout.LayoutParams(-1, 4));
		// A static switch, so remote debugging is turned off for every WebView in the process.
		WebView.setWebContentsDebuggingEnabled(false);
		web = new WebView(activity);
		web.setBackgroundColor(AppTheme.background(activity));
		// Zero height with weight 1 gives the WebView all space left below the controls.
		root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
		android.content.pm.PackageInfo provider = WebView.getCurrentWebViewPackage();
		int major = 0;
		// For a versionName such as "110.0.1", the major version is 110. A missing provider or an
		// unparsable name leaves 0, which skips the check below.
		try { if (provider != null) major = Integer.parseInt(provider.versionName.split("\\.")[0]); } catch (Exception ignored) {}
		// A known WebView major version below 111 is too old for the login page
		if (major > 0 && major < 111) {
			// The view is destroyed here, so closed must be set; back() and close() then return
			// early instead of touching it.
			root.removeView(web);
			web.destroy();
			closed = true;
			progress.setVisibility(View.GONE);
			status.setText(AppLanguage.translate(activity, "حدّث Android System WebView لإدارة حسابك داخل التطبيق."));
			TextView notice = new TextView(activity);
			notice.setText(AppLanguage.translate(activity, "نسخة متصفح النظام قديمة. بعد تحديث Android System WebView، ارجع إلى الحساب وافتح الإعدادات مجددًا. يمكنك مواصلة العمل في الطلبات وربط الهاتف."));
			notice.setTextColor(AppTheme.ink(activity));
			notice.setPadding(24, 24, 24, 24);
			root.addView(notice);
			Button updateButton = new Button(activity);
			AppTheme.styleButton(updateButton, true);
			updateButton.setText(AppLanguage.translate(activity, "تحديث Android System WebView"));
			updateButton.setAllCaps(false);
			updateButton.setOnClickListener(v -> {
				// Tries the store app's market: link first and then the web page. If neither can
				// be opened, the tap does nothing.
				try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.webview"))); }
				catch (ActivityNotFoundException ignored) {
					try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"))); }
					catch (ActivityNotFoundException ignored2) {}
				}
			});
			root.addView(updateButton);
			retryButton.setVisibility(View.VISIBLE);
			// Pads the root by the status and navigation bar insets so the controls are not drawn
			// under them.
			root.setOnApplyWindowInsetsListener((v, insets) -> {
				v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
				return insets;
			});
			activity.setContentView(root);
			root.requestApplyInsets();
			// Returns before any setting, client, cookie or load is applied; web keeps the
			// destroyed view.
			return;
		}
		WebSettings settings = web.getSettings();
		// JavaScript and DOM storage are needed for the page and for the localStorage theme key
		// read below.
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// File and content URLs, mixed content, script-opened windows and multiple windows are all
		// refused.
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setSupportMultipleWindows(false);
		settings.setSafeBrowsingEnabled(true);
		// Keeps the WebView and everything inside it out of autofill.
		web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
		CookieManager cookies = CookieManager.getInstance();
		cookies.setAcceptCookie(true);
		// First-party cookies are kept for the session, and third-party cookies are refused.
		cookies.setAcceptThirdPartyCookies(web, false);
		// Passkey and WebAuthn calls are enabled only where the installed WebView supports the
		// feature.
		if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION))
			WebSettingsCompat.setWebAuthenticationSupport(settings, WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
		web.setWebChromeClient(new WebChromeClient() {
			@Override public void onProgressChanged(WebView view, int progressValue) {
				progress.setProgress(progressValue);
				progress.setVisibility(progressValue == 100 ? View.GONE : View.VISIBLE);
			}
		});
		web.setWebViewClient(new WebViewClient() {
			@Override public void onPageFinished(WebView view, String url) {
				// Theme sync runs only on trusted pages and only while the screen is open.
				if (closed || !trusted(Uri.parse(url))) return;
				String key = "matjri-login-night";
				// The result is JSON, so a stored "true" arrives as "\"true\"" and a missing key
				// arrives as "null". Only the exact true or false values are saved, but the colors
				// are reapplied either way.
				view.evaluateJavascript("localStorage.getItem('" + key + "')", result -> {
					if (closed) return;
					if ("\"true\"".equals(result) || "\"false\"".equals(result)) AppTheme.save(activity, "\"true\"".equals(result));
					root.setBackgroundColor(AppTheme.background(activity));
					back.setTextColor(AppTheme.ink(activity));
					status.setTextColor(AppTheme.muted(activity));
					AppTheme.apply(activity);
				});
			}
			@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				Uri uri = request.getUrl();
				// The page currently shown must be trusted, not the link itself. Returning true
				// keeps the WebView from trying to load the custom scheme even when completion is
				// skipped.
				if (request.isForMainFrame() && "matjri-phone".equals(uri.getScheme()) && "login".equals(uri.getHost())) {
					Uri current = view.getUrl() == null ? Uri.EMPTY : Uri.parse(view.getUrl());
					if (trusted(current) && !closed) completion.complete(uri);
					return true;
				}
				// An untrusted main-frame navigation is blocked with a message. An untrusted
				// subframe navigation passes only if LoginResourcePolicy.captcha accepts it.
				if (!trusted(uri) && (request.isForMainFrame() || !LoginResourcePolicy.captcha(uri))) {
					status.setText(AppLanguage.translate(activity, "هذا الرابط خارج صفحة الدخول. تابع تسجيل الدخول هنا أو عد إلى التطبيق."));
					return true;
				}
				return false;
			}
			@Override public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				Uri uri = request.getUrl();
				// Applies the same rule to every resource: a blocked load gets an empty 403 body,
				// while null lets the WebView fetch normally.
				if (!trusted(uri) && (request.isForMainFrame() || !LoginResourcePolicy.captcha(uri))) return new android.webkit.WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.emptyMap(), new java.io.ByteArrayInputStream(new byte[0]));
				return null;
			}
			// Returning true marks the crash as handled so the app process survives. The dead view
			// is removed and destroyed, and the process-wide cookies and web storage are wiped.
			@Override public boolean onRenderProcessGone(WebView failedView, RenderProcessGoneDetail detail) {
				closed = true;
				root.removeView(failedView);
				failedView.destroy();
				CookieManager.getInstance().removeAllCookies(null);
				WebStorage.getInstance().deleteAllData();
				progress.setVisibility(View.GONE);
				status.setText(AppLanguage.translate(activity, "تعطلت شاشة الدخول. حدّث Android System WebView ثم أعد المحاولة."));
				retryButton.setVisibility(View.VISIBLE);
				return true;
			}
			@Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load; no error ever proceeds.
				handler.cancel();
				status.setText(AppLanguage.translate(activity, "تعذر التحقق من اتصال آمن. حاول مجددًا لاحقًا."));
				retryButton.setVisibility(View.VISIBLE);
			}
			@Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Failed subresources are ignored; only a main-frame failure shows the retry
				// button.
				if (request.isForMainFrame()) {
					status.setText(AppLanguage.translate(activity, "تعذر تحميل صفحة الدخول. تحقق من الاتصال ثم أعد المحاولة."));
					retryButton.setVisibility(View.VISIBLE);
				}
			}
		});
		// Polls every 1000 ms so a theme change made on the page without a reload still reaches
		// the app. The app saves and recolors only when the value differs from the current theme,
		// and rescheduling stops once closed is set.
		web.postDelayed(new Runnable() {
			@Override public void run() {
				if (closed) return;
				String current = LoginScreen.this.web.getUrl();
				if (current != null && LoginScreen.this.trusted(Uri.parse(current))) {
					LoginScreen.this.web.evaluateJavascript("localStorage.getItem('matjri-login-night')", value -> {
						if (closed || (!"\"true\"".equals(value) && !"\"false\"".equals(value))) return;
						boolean night = "\"true\"".equals(value);
						if (night != AppTheme.night(activity)) {
							AppTheme.save(activity, night);
							root.setBackgroundColor(AppTheme.background(activity));
							back.setTextColor(AppTheme.ink(activity));
							status.setTextColor(AppTheme.muted(activity));
							AppTheme.apply(activity);
						}
					});
				}
				LoginScreen.this.web.postDelayed(this, 1000);
			}
		}, 1000);
		// No download starts; the listener only shows a message.
		web.setDownloadListener((url, agent, disposition, mime, length) -> status.setText(AppLanguage.translate(activity, "أكمل الدخول أولًا. التنزيل متاح من شاشة التطبيق.")));
		root.setOnApplyWindowInsetsListener((v, insets) -> {
			v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
			return insets;
		});
		activity.setContentView(root);
		root.requestApplyInsets();
		// Clearing cookies is asynchronous, so the theme and locale cookies are set and the page
		// is loaded inside the callback, after the wipe. If the screen closed meanwhile, nothing
		// loads.
		cookies.removeAllCookies(ok -> {
			if (closed) return;
			cookies.setCookie(origin, "matjri-public-night=" + Boolean.toString(AppTheme.night(activity)) + "; Path=/; SameSite=Lax");
			// For the shop.example origin, the portal subdomain that trusted() also admits gets
			// the same cookie, always Secure.
			if ("https://shop.example".equals(origin)) cookies.setCookie("https://portal.shop.example", "matjri-public-night=" + Boolean.toString(AppTheme.night(activity)) + "; Path=/; SameSite=Lax; Secure");
			// The Secure attribute is added only when the origin is https.
			cookies.setCookie(origin, "matjri-public-locale=" + AppLanguage.locale(activity, "ar") + "; Path=/; SameSite=Lax" + (origin.startsWith("https:") ? "; Secure" : ""));
			if ("https://shop.example".equals(origin)) cookies.setCookie("https://portal.shop.example", "matjri-public-locale=" + AppLanguage.locale(activity, "ar") + "; Path=/; SameSite=Lax; Secure");
			web.loadUrl(origin + path);
		});
	}
	// Same scheme, host and effective port as the origin, without user info; the main https host also admits its portal subdomain
	private boolean trusted(Uri uri) {
		Uri trusted = Uri.parse(origin);
		int untrustedPort = uri.getPort() == -1 ? ("https".equals(uri.getScheme()) ? 443 : 80) : uri.getPort();
		int trustedPort = trusted.getPort() == -1 ? ("https".equals(trusted.getScheme()) ? 443 : 80) : trusted.getPort();
		return trusted.getScheme().equals(uri.getScheme()) && (trusted.getHost().equals(uri.getHost()) || ("https".equals(trusted.getScheme()) && "shop.example".equals(trusted.getHost()) && "portal.shop.example".equals(uri.getHost()))) && untrustedPort == trustedPort && uri.getUserInfo() == null;
	}
	/**
	 * Returns false when closed or when there is no history, so the caller can handle the back
	 * press itself.
	 */
	boolean back() { if (closed || !web.canGoBack()) return false; web.goBack(); return true; }
	/**
	 * Repeat calls do nothing. The view is stopped, blanked and cleared before destroy, and the
	 * cookie and web storage wipes apply to every WebView in the process.
	 */
	void close() {
		if (closed) return;
		closed = true;
		web.stopLoading();
		web.loadUrl("about:blank");
		web.clearHistory();
		web.clearCache(true);
		CookieManager.getInstance().removeAllCookies(null);
		WebStorage.getInstance().deleteAllData();
		web.destroy();
	}
}
