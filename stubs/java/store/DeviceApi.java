// Stand-in for the store platform (https://store.example) used by tests and the start command:
// /api/phone/device (pair, poll, presence, ack, revoke, push, tone), /api/phone/workspaces,
// /api/phone/telemetry, GET /api/phone/version and the APK download.
package store;

import java.nio.file.Files;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceApi {
    private static final long TICKET_LIFETIME_MS = 15 * 60 * 1000;
    private final State state;

    DeviceApi(State state) { this.state = state; }

    JSONObject handle(String token, JSONObject request) throws Exception {
        String action = State.text(request, "action");
        if (action.equals("pair")) return pair(request);
        if (action.equals("revoke")) return revoke(state.session(token, false));
        JSONObject session = state.session(token, true);
        switch (action) {
            case "poll": return poll(session, request);
            case "presence": return presence(session, request);
            case "ack": return ack(session, request);
            case "push": return push(session, request);
            case "tone": return tone(state, request);
            default: throw new StorePlatform.Failure(400, "INVALID_REQUEST");
        }
    }

    /** A dashboard pairing code pairs once without a verifier; a login ticket needs the verifier of its challenge. */
    private JSONObject pair(JSONObject request) throws Exception {
        String token = State.text(request, "token"), name = State.text(request, "name");
        if (!token.matches("[a-f0-9]{64}") || name.isEmpty() || name.length() > 120) throw new StorePlatform.Failure(400, "INVALID_REQUEST");
        String storeId = state.pairingCodes.remove(token);
        if (storeId == null) storeId = redeemTicket(token, State.text(request, "verifier"));
        State.Store store = state.stores.get(storeId);
        if (!store.app()) throw new StorePlatform.Failure(402, StorePlatform.PLAN_MESSAGE);
        return state.sessionAnswer(state.newSession(store, name));
    }

    /** The ticket is used up by any attempt; it pairs with the first store of the account. */
    private String redeemTicket(String ticket, String verifier) throws Exception {
        JSONObject entry = state.tickets.remove(ticket);
        boolean fresh = entry != null && System.currentTimeMillis() - entry.getLong("at") <= TICKET_LIFETIME_MS;
        boolean proven = verifier.matches("[0-9a-f]{64}")
            && entry != null && State.sha256(verifier.getBytes(java.nio.charset.StandardCharsets.US_ASCII)).equals(entry.getString("challenge"));
        if (!fresh || !proven) throw new StorePlatform.Failure(403, verifier.isEmpty() ? StorePlatform.PAIR_REFUSED : StorePlatform.LOGIN_EXPIRED);
        return state.stores.keySet().iterator().next();
    }

    private JSONObject poll(JSONObject session, JSONObject request) throws Exception {
        session.put("ready", request.optBoolean("ready")).put("lastPoll", Instant.now().toString());
        JSONObject answer = new JSONObject();
        for (JSONObject command : state.commands) {
            if (command.getString("session").equals(session.getString("token")) && command.getString("status").equals("QUEUED")) {
                answer.put("command", State.commandAnswer(command));
                break;
            }
        }
        long since = System.currentTimeMillis() - 24L * 3600 * 1000;
        int attempts = 0;
        for (JSONObject command : state.commands) {
            if (command.getString("storeId").equals(session.getString("storeId"))
                && Instant.parse(command.getString("createdAt")).toEpochMilli() >= since) attempts++;
        }
        answer.put("attempts24h", attempts);
        if (state.version.getInt("versionCode") > state.versionCode(State.text(request, "version"))) answer.put("update", state.versionDocument());
        return answer.put("tone", state.account.getString("tone"));
    }

    private JSONObject presence(JSONObject session, JSONObject request) throws Exception {
        session.put("foreground", request.optBoolean("foreground")).put("lastPresence", Instant.now().toString());
        return new JSONObject().put("foreground", session.getBoolean("foreground"));
    }

    /** Settles a command of this session once; a second ack answers the first status. */
    private JSONObject ack(JSONObject session, JSONObject request) throws Exception {
        String id = State.text(request, "id"), status = State.text(request, "status");
        if (!status.equals("STARTED") && !status.equals("FAILED")) throw new StorePlatform.Failure(400, "VALIDATION");
        JSONObject command = State.find(state.commands, "id", id);
        if (command == null || !command.getString("session").equals(session.getString("token"))) throw new StorePlatform.Failure(404, "NOT_FOUND");
        if (command.getString("status").equals("QUEUED")) command.put("status", status).put("ackedAt", Instant.now().toString());
        return new JSONObject().put("id", id).put("status", command.getString("status"));
    }

    private JSONObject revoke(JSONObject session) throws Exception {
        session.put("revoked", true);
        return new JSONObject().put("revoked", true);
    }

    private JSONObject push(JSONObject session, JSONObject request) throws Exception {
        String token = State.text(request, "token");
        if (token.isEmpty() || token.length() > 4096) throw new StorePlatform.Failure(400, "VALIDATION");
        session.put("pushToken", token);
        return new JSONObject().put("registered", true);
    }

    /** Saves the account's new-order tone (also used by /stub/tone). */
    static JSONObject tone(State state, JSONObject request) throws Exception {
        String tone = State.text(request, "tone");
        if (!tone.matches("[a-z0-9_-]{1,40}")) throw new StorePlatform.Failure(400, "VALIDATION");
        state.account.put("tone", tone);
        return new JSONObject().put("tone", tone);
    }

    /** list -> the account's stores; switch -> a new session in the other store, the old one ends. */
    JSONObject workspaces(JSONObject session, JSONObject request) throws Exception {
        String action = State.text(request, "action");
        if (action.equals("list")) {
            JSONArray stores = new JSONArray();
            for (State.Store store : state.stores.values()) stores.put(new JSONObject().put("id", store.id()).put("name", store.name()).put("role", store.role()));
            return new JSONObject().put("currentStoreId", session.getString("storeId")).put("stores", stores);
        }
        if (!action.equals("switch")) throw new StorePlatform.Failure(400, "INVALID_REQUEST");
        State.Store target = state.stores.get(State.text(request, "storeId"));
        if (target == null) throw new StorePlatform.Failure(404, "NOT_FOUND");
        if (!target.app()) throw new StorePlatform.Failure(402, StorePlatform.PLAN_MESSAGE);
        JSONObject next = state.newSession(target, session.getString("name"));
        session.put("revoked", true).put("replacedBy", next.getString("deviceId"));
        return state.sessionAnswer(next);
    }

    /** Stores any JSON report; the token is optional and only tags the report with its store. */
    JSONObject telemetry(String token, JSONObject report) throws Exception {
        JSONObject session = token == null ? null : state.sessions.get(token);
        state.telemetry.put(new JSONObject().put("receivedAt", Instant.now().toString())
            .put("storeId", session == null ? JSONObject.NULL : session.get("storeId")).put("report", report));
        return new JSONObject().put("accepted", true);
    }

    JSONObject version() throws Exception { return state.versionDocument(); }

    StorePlatform.Reply download(String path) throws Exception {
        if (!path.equals(state.versionDocument().getString("apkPath")) || !Files.isRegularFile(StorePlatform.APK)) throw new StorePlatform.Failure(404, "NOT_FOUND");
        return new StorePlatform.Reply(200, "application/vnd.android.package-archive", Files.readAllBytes(StorePlatform.APK), null);
    }

}
