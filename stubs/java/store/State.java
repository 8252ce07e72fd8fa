// Stand-in for the store platform (https://store.example) used by tests and the start command:
// the in-memory state (account, stores, orders, leads, shipments, sessions, commands, telemetry)
// seeded from stubs/java/store/seed.json, and the shapes the platform answers with.
package store;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class State {
    static final ZoneId ZONE = ZoneId.of("Africa/Tunis");
    static final String MEDIA = StorePlatform.ORIGIN + "/media/";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One store of the account, with its catalogue and its orders. */
    static final class Store {
        JSONObject info;
        final Map<String, JSONObject> products = new LinkedHashMap<>();
        final Map<String, JSONObject> couriers = new LinkedHashMap<>();
        final List<JSONObject> orders = new ArrayList<>();
        final List<JSONObject> leads = new ArrayList<>();
        final List<JSONObject> shipments = new ArrayList<>();
        final TreeSet<String> finishedDays = new TreeSet<>();
        String id() { return info.optString("id"); }
        String name() { return info.optString("name"); }
        String role() { return info.optString("role"); }
        boolean app() { return info.optBoolean("app", true); }
    }

    JSONObject account;
    JSONObject version;
    JSONArray releases;
    final List<JSONObject> governorates = new ArrayList<>();
    final Map<String, Store> stores = new LinkedHashMap<>();
    final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    final Map<String, String> pairingCodes = new LinkedHashMap<>();
    final Map<String, JSONObject> tickets = new LinkedHashMap<>();
    final List<JSONObject> commands = new ArrayList<>();
    final JSONArray telemetry = new JSONArray();
    int nextId = 1;

    static State load(Path seedFile) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
        State state = new State();
        state.account = seed.getJSONObject("account");
        state.version = seed.getJSONObject("version");
        state.releases = seed.getJSONArray("releases");
        JSONArray governorates = seed.getJSONArray("governorates");
        for (int i = 0; i < governorates.length(); i++) state.governorates.add(governorates.getJSONObject(i));
        JSONArray stores = seed.getJSONArray("stores");
        for (int i = 0; i < stores.length(); i++) state.addStore(stores.getJSONObject(i));
        return state;
    }

    private void addStore(JSONObject seed) throws Exception {
        Store store = new Store();
        store.info = new JSONObject().put("id", seed.getString("id")).put("name", seed.getString("name"))
            .put("role", seed.getString("role")).put("app", seed.optBoolean("app", true));
        for (JSONObject product : list(seed.getJSONArray("products"))) store.products.put(product.getString("id"), product);
        for (JSONObject courier : list(seed.getJSONArray("couriers"))) store.couriers.put(courier.getString("id"), courier);
        for (JSONObject order : list(seed.getJSONArray("orders"))) store.orders.add(record(store, order, false));
        for (JSONObject lead : list(seed.getJSONArray("leads"))) store.leads.add(record(store, lead, true));
        for (JSONObject shipment : list(seed.getJSONArray("shipments"))) store.shipments.add(shipment.put("revision", 1));
        for (JSONObject call : list(seed.getJSONArray("calls"))) {
            Instant at = LocalDate.now(ZONE).minusDays(call.getInt("daysAgo")).atTime(11, 0).atZone(ZONE).toInstant();
            commands.add(new JSONObject().put("id", "cmd-" + nextId++).put("storeId", store.id()).put("deviceId", "dev-seed")
                .put("session", "").put("phone", "+21620000000").put("customerName", "").put("status", "STARTED")
                .put("createdAt", at.toString()).put("seconds", call.getInt("seconds")).put("startedAt", at.toString()));
        }
        stores.put(store.id(), store);
    }

    /** Fills the stored fields of an order or lead that the seed may leave out. */
    JSONObject record(Store store, JSONObject seed, boolean lead) throws Exception {
        JSONObject order = new JSONObject(seed.toString());
        String[][] text = {{"phone2", ""}, {"address", ""}, {"governorate", ""}, {"status", "NEW"}, {"attemptReason", ""},
            {"deliveryDate", ""}, {"paymentStatus", "UNPAID"}, {"paymentMethod", "COD"}, {"note", ""}, {"internalNote", ""},
            {"exchangeReference", ""}, {"exchangeItems", ""}, {"customerName", ""}};
        for (String[] field : text) if (!order.has(field[0])) order.put(field[0], field[1]);
        for (String field : new String[]{"shipping", "attemptCount", "exchangeQuantity"}) if (!order.has(field)) order.put(field, 0);
        for (String field : new String[]{"followUp", "exchange"}) if (!order.has(field)) order.put(field, false);
        if (!order.has("courierId")) order.put("courierId", JSONObject.NULL);
        if (!order.has("createdAt")) order.put("createdAt", Instant.now().toString());
        order.put("lead", lead).put("revision", order.optInt("revision", 1));
        JSONArray items = order.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!item.has("id")) item.put("id", order.getString("id") + "-" + (i + 1));
            if (!item.has("price")) item.put("price", store.products.get(item.getString("productId")).getInt("price"));
        }
        return order;
    }

    // ---- sessions ----

    JSONObject newSession(Store store, String name) throws Exception {
        JSONObject session = new JSONObject().put("token", hex(32)).put("deviceId", "dev-" + hex(8))
            .put("storeId", store.id()).put("name", name).put("revoked", false).put("pushToken", JSONObject.NULL)
            .put("createdAt", Instant.now().toString()).put("foreground", false).put("ready", false);
        sessions.put(session.getString("token"), session);
        return session;
    }

    /** The answer of pair and switch. */
    JSONObject sessionAnswer(JSONObject session) throws Exception {
        Store store = stores.get(session.getString("storeId"));
        return new JSONObject().put("token", session.getString("token")).put("deviceId", session.getString("deviceId"))
            .put("storeId", store.id()).put("storeName", store.name()).put("role", store.role()).put("tone", account.optString("tone"));
    }

    /**
     * The live session of a bearer token: 403 when unknown or revoked (not 401: the JDK's
     * HttpURLConnection drops a 401 body in streaming mode, where Android's keeps it), 402 (when
     * asked) when the plan lacks the app.
     */
    JSONObject session(String token, boolean planCheck) {
        JSONObject session = token == null ? null : sessions.get(token);
        if (session == null || session.optBoolean("revoked")) throw new StorePlatform.Failure(403, StorePlatform.SESSION_ENDED);
        if (planCheck && !store(session).app()) throw new StorePlatform.Failure(402, StorePlatform.PLAN_MESSAGE);
        return session;
    }

    Store store(JSONObject session) { return stores.get(session.optString("storeId")); }

    JSONObject sessionByDevice(String deviceId) {
        for (JSONObject session : sessions.values()) if (session.optString("deviceId").equals(deviceId) && !session.optBoolean("revoked")) return session;
        return null;
    }

    // ---- commands ----

    JSONObject newCommand(JSONObject session, String phone, String customerName) throws Exception {
        JSONObject command = new JSONObject().put("id", "cmd-" + nextId++).put("storeId", session.getString("storeId"))
            .put("deviceId", session.getString("deviceId")).put("session", session.getString("token"))
            .put("phone", phone).put("customerName", customerName).put("status", "QUEUED")
            .put("createdAt", Instant.now().toString());
        commands.add(command);
        return command;
    }

    static JSONObject commandAnswer(JSONObject command) throws Exception {
        return new JSONObject().put("id", command.getString("id")).put("phone", command.getString("phone"))
            .put("customerName", command.getString("customerName"));
    }

    // ---- orders ----

    static JSONObject find(List<JSONObject> records, String key, String value) {
        for (JSONObject record : records) if (record.optString(key).equalsIgnoreCase(value)) return record;
        return null;
    }

    JSONObject order(Store store, String id, boolean lead) {
        JSONObject order = find(lead ? store.leads : store.orders, "id", id);
        if (order == null) throw new StorePlatform.Failure(404, "NOT_FOUND");
        return order;
    }

    /** An order or lead as the app reads it: stored fields plus items, totals and statistics. */
    JSONObject view(Store store, JSONObject record) throws Exception {
        JSONObject order = new JSONObject(record.toString());
        JSONArray items = new JSONArray();
        long sum = 0;
        JSONArray stored = record.optJSONArray("items");
        for (int i = 0; stored != null && i < stored.length(); i++) {
            JSONObject item = stored.getJSONObject(i);
            JSONObject product = store.products.get(item.getString("productId"));
            int quantity = item.getInt("quantity"), price = item.getInt("price");
            sum += (long) quantity * price;
            items.put(new JSONObject().put("id", item.getString("id")).put("productId", item.getString("productId"))
                .put("name", product.getString("name")).put("displayName", product.getString("name"))
                .put("details", product.optString("details")).put("image", MEDIA + product.getString("id") + ".png")
                .put("quantity", quantity).put("units", quantity).put("price", price));
        }
        long total = sum + record.optInt("shipping");
        boolean lead = record.optBoolean("lead");
        order.put("items", items).put("itemCount", items.length()).put("total", total)
            .put("estimatedTotal", lead ? (Object) total : JSONObject.NULL)
            .put("reminder", "DEFERRED".equals(record.optString("status")) || record.optBoolean("followUp"))
            .put("customerStatistics", statistics(store, record.optString("phone")));
        order.remove("storeId");
        return order;
    }

    /** Percentages (0-100) over this customer's orders in the store; null when there is nothing to count. */
    private JSONObject statistics(Store store, String phone) throws Exception {
        int orders = 0, confirmed = 0, answered = 0, shipped = 0, delivered = 0;
        for (JSONObject order : store.orders) {
            if (!order.optString("phone").equals(phone)) continue;
            orders++;
            String status = order.optString("status");
            if (status.equals("CONFIRMED") || status.equals("DEFERRED")) confirmed++;
            if (!status.equals("ATTEMPT")) answered++;
            JSONObject shipment = find(store.shipments, "orderId", order.optString("id"));
            if (shipment != null) { shipped++; if (shipment.optString("status").equals("DELIVERED")) delivered++; }
        }
        return new JSONObject().put("deliveryRate", rate(delivered, shipped))
            .put("confirmationRate", rate(confirmed, orders)).put("answerRate", rate(answered, orders));
    }

    private static Object rate(int part, int whole) { return whole == 0 ? JSONObject.NULL : Math.round(part * 1000.0 / whole) / 10.0; }

    /** The version document as GET /api/phone/version answers it. */
    JSONObject versionDocument() throws Exception {
        JSONObject document = new JSONObject(version.toString());
        document.put("apkPath", "/downloads/matjri-phone-" + version.getString("version") + ".apk");
        document.put("sha256", Files.isRegularFile(StorePlatform.APK) ? sha256(Files.readAllBytes(StorePlatform.APK)) : "");
        return document;
    }

    int versionCode(String name) {
        for (int i = 0; i < releases.length(); i++) {
            JSONObject release = releases.optJSONObject(i);
            if (release.optString("version").equals(name)) return release.optInt("versionCode");
        }
        return 0;
    }

    /** What GET /stub/state shows. */
    JSONObject dump() throws Exception {
        JSONArray storeList = new JSONArray(), orders = new JSONArray(), leads = new JSONArray(), shipments = new JSONArray();
        for (Store store : stores.values()) {
            storeList.put(new JSONObject(store.info.toString()).put("finishedDays", new JSONArray(store.finishedDays)));
            for (JSONObject order : store.orders) orders.put(view(store, order).put("storeId", store.id()));
            for (JSONObject lead : store.leads) leads.put(view(store, lead).put("storeId", store.id()));
            for (JSONObject shipment : store.shipments) shipments.put(new JSONObject(shipment.toString()).put("storeId", store.id()));
        }
        return new JSONObject().put("account", new JSONObject().put("email", account.getString("email")).put("tone", account.getString("tone")))
            .put("stores", storeList).put("sessions", new JSONArray(sessions.values())).put("commands", new JSONArray(commands))
            .put("orders", orders).put("leads", leads).put("shipments", shipments).put("telemetry", telemetry);
    }

    // ---- small helpers ----

    static List<JSONObject> list(JSONArray array) throws Exception {
        List<JSONObject> values = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) values.add(array.getJSONObject(i));
        return values;
    }

    /** A string field where JSON null, a missing key and a non-string all read as "" (Android's optString gives "null"). */
    static String text(JSONObject value, String key) {
        Object field = value.opt(key);
        return field instanceof String ? ((String) field).trim() : "";
    }

    static String hex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return hex(random);
    }

    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    static String sha256(byte[] value) throws Exception { return hex(MessageDigest.getInstance("SHA-256").digest(value)); }

    static LocalDate today() { return LocalDate.now(ZONE); }

    static LocalDate day(String instant) { return Instant.parse(instant).atZone(ZONE).toLocalDate(); }
}
