/*
 * Accepts a URL only when it uses https on the default port with no user info and its path starts
 * with /recaptcha/ on one of three fixed hosts; every other URL, including null, is rejected.
 */
package tn.matjri.phone;

import android.net.Uri;

final class LoginResourcePolicy {
    static boolean captcha(Uri url) {
        if (url == null || !"https".equals(url.getScheme()) || url.getUserInfo() != null) return false;
        int port = url.getPort();
        if (port != -1 && port != 443) return false;
        String host = url.getHost();
        String path = url.getPath();
        return ("www.google.com".equals(host) || "www.gstatic.com".equals(host)
                || "recaptcha.google.com".equals(host))
                && path != null && path.startsWith("/recaptcha/");
    }
}
