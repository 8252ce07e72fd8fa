// Stand-in for the store platform (https://store.example) used by tests and the start command:
// the phone sign-in page /phone/connect. A right login answers 302 to
// matjri-phone://login?token=<ticket>, the ticket bound to the page's challenge for 15 minutes.
package store;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class LoginPage {
    private LoginPage() { }

    static StorePlatform.Reply form(String rawQuery) {
        String challenge = fields(rawQuery).getOrDefault("challenge", "");
        if (!challenge.matches("[a-f0-9]{64}")) return StorePlatform.Reply.html(400, page("", "رابط الدخول غير صالح.", false));
        return StorePlatform.Reply.html(200, page(challenge, "", true));
    }

    static StorePlatform.Reply submit(State state, String body) throws Exception {
        Map<String, String> fields = fields(body);
        String challenge = fields.getOrDefault("challenge", "");
        if (!challenge.matches("[a-f0-9]{64}")) return StorePlatform.Reply.html(400, page("", "رابط الدخول غير صالح.", false));
        boolean right = fields.getOrDefault("email", "").trim().equalsIgnoreCase(state.account.getString("email"))
            && fields.getOrDefault("password", "").equals(state.account.getString("password"));
        if (!right) return StorePlatform.Reply.html(401, page(challenge, "البريد الإلكتروني أو كلمة المرور غير صحيحة.", true));
        String ticket = State.hex(32);
        state.tickets.put(ticket, new JSONObject().put("challenge", challenge).put("at", System.currentTimeMillis()));
        return new StorePlatform.Reply(302, "text/plain; charset=utf-8", new byte[0], "matjri-phone://login?token=" + ticket);
    }

    private static Map<String, String> fields(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null) return fields;
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) fields.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
        }
        return fields;
    }

    private static String decode(String value) { return URLDecoder.decode(value, StandardCharsets.UTF_8); }

    private static String page(String challenge, String message, boolean withForm) {
        String form = !withForm ? "" : "<form method=\"post\" action=\"/phone/connect\">"
            + "<label>البريد الإلكتروني <input type=\"email\" name=\"email\" required></label>"
            + "<label>كلمة المرور <input type=\"password\" name=\"password\" required></label>"
            + "<input type=\"hidden\" name=\"challenge\" value=\"" + challenge + "\">"
            + "<button type=\"submit\">دخول</button></form>";
        return "<!doctype html><html lang=\"ar\" dir=\"rtl\"><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>Matjri</title></head><body>"
            + "<h1>تسجيل الدخول إلى حساب Matjri</h1>" + (message.isEmpty() ? "" : "<p role=\"alert\">" + message + "</p>")
            + form + "</body></html>";
    }
}
