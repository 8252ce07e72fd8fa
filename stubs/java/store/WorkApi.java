// Stand-in for the store platform (https://store.example) used by tests and the start command:
// /api/phone/work (overview, calculator, list, open, save, call, duration, finish, options, region).
package store;

import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers phone-work requests by switching on the request's "action" and reading or changing the
 * session's store in the shared State, meaning its orders, leads, couriers, products and
 * shipments, plus the shared call commands; any other action raises a 400 INVALID_REQUEST failure.
 * Saving checks the record's revision, validates every field, raises the revision by one, turns a
 * lead into a numbered order, and may add a SENT shipment for a confirmed order whose courier
 * takes uploads. A call request with the same requestId and session token returns the existing
 * command instead of queuing another, and recorded durations feed the seven-day call activity in
 * the overview.
 */
final class WorkApi {
    static final Set<String> STATUSES = Set.of("NEW", "CONFIRMED", "DEFERRED", "ATTEMPT", "REJECTED", "AUTO_CANCELLED");
    private static final Set<String> MANAGERS = Set.of("OWNER", "ADMIN");
    private final State state;

    WorkApi(State state) { this.state = state; }

    JSONObject handle(JSONObject session, JSONObject request) throws Exception {
        State.Store store = state.store(session);
        switch (State.text(request, "action")) {
            case "overview": return overview(store);
            case "calculator": return Calculator.answer(MANAGERS.contains(store.role()), request.optJSONObject("values"));
            case "list": return list(store, State.text(request, "bucket"));
            case "open": return new JSONObject().put("order", state.view(store, state.order(store, State.text(request, "id"), request.optBoolean("lead"))));
            case "save": return save(store, request);
            case "call": return call(session, store, request);
            case "duration": return duration(store, request);
            case "finish": return finish(store);
            case "options": return request.has("query") ? products(store, State.text(request, "query")) : options(store);
            case "region": return new JSONObject().put("governorate", region(State.text(request, "address")));
            default: throw new StorePlatform.Failure(400, "INVALID_REQUEST");
        }
    }

    // ---- queue ----

    private static String bucketOf(JSONObject record) {
        if (record.optBoolean("lead")) return "abandoned";
        String status = record.optString("status");
        return status.equals("ATTEMPT") ? "attempt" : status.equals("NEW") || status.equals("DEFERRED") ? "orders" : "";
    }

    private static int count(State.Store store, String bucket) {
        int count = 0;
        for (JSONObject order : store.orders) if (bucketOf(order).equals(bucket)) count++;
        return bucket.equals("abandoned") ? store.leads.size() : count;
    }

    /** Here pendingTotal counts orders and abandoned carts together (the dashboard subtracts abandonedTotal). */
    private JSONObject overview(State.Store store) throws Exception {
        return new JSONObject().put("pendingTotal", count(store, "orders") + count(store, "abandoned"))
            .put("abandonedTotal", count(store, "abandoned")).put("attemptTotal", count(store, "attempt"))
            .put("capabilities", new JSONObject().put("calculator", MANAGERS.contains(store.role())))
            .put("activity", activity(store));
    }

    /** Calls are the store's commands that were dialled (acked STARTED or measured), by creation day. */
    private JSONObject activity(State.Store store) throws Exception {
        LocalDate today = State.today();
        int[] calls = new int[7];
        int seconds = 0, measured = 0;
        for (JSONObject command : state.commands) {
            if (!command.getString("storeId").equals(store.id())) continue;
            boolean dialled = command.getString("status").equals("STARTED") || command.has("seconds");
            long age = today.toEpochDay() - State.day(command.getString("createdAt")).toEpochDay();
            if (dialled && age >= 0 && age < 7) calls[6 - (int) age]++;
            if (command.has("seconds") && State.day(command.getString("startedAt")).equals(today)) { seconds += command.getInt("seconds"); measured++; }
        }
        JSONArray days = new JSONArray();
        for (int i = 0; i < 7; i++) days.put(new JSONObject().put("date", today.minusDays(6 - i).toString()).put("calls", calls[i]));
        return new JSONObject().put("generatedAt", Instant.now().toString()).put("days", days)
            .put("today", new JSONObject().put("calls", calls[6]).put("seconds", seconds).put("measuredCalls", measured));
    }

    /** Buckets: orders (also "pending") = NEW and DEFERRED orders, attempt = ATTEMPT orders, abandoned = leads; oldest first. */
    private JSONObject list(State.Store store, String bucket) throws Exception {
        if (bucket.equals("pending")) bucket = "orders";
        if (!Set.of("orders", "attempt", "abandoned").contains(bucket)) throw new StorePlatform.Failure(400, "VALIDATION");
        List<JSONObject> chosen = new ArrayList<>();
        for (JSONObject record : bucket.equals("abandoned") ? store.leads : store.orders) if (bucketOf(record).equals(bucket)) chosen.add(record);
        chosen.sort((a, b) -> a.optString("createdAt").compareTo(b.optString("createdAt")));
        JSONArray orders = new JSONArray();
        for (JSONObject record : chosen) orders.put(state.view(store, record));
        return new JSONObject().put("orders", orders).put("total", orders.length())
            .put("pendingTotal", count(store, "orders")).put("abandonedTotal", count(store, "abandoned"))
            .put("attemptTotal", count(store, "attempt")).put("timezone", State.ZONE.getId());
    }

    // ---- save ----

    private static final String[] TEXT_FIELDS = {"customerName", "address", "governorate", "attemptReason", "deliveryDate",
        "note", "internalNote", "exchangeReference", "exchangeItems"};
    private static final String[] COUNT_FIELDS = {"shipping", "attemptCount", "exchangeQuantity"};

    /** Checks the revision (409) and every field (400 VALIDATION), then stores them; a saved lead becomes an order. */
    private JSONObject save(State.Store store, JSONObject request) throws Exception {
        boolean lead = request.optBoolean("lead");
        JSONObject record = state.order(store, State.text(request, "id"), lead);
        if (!request.has("revision") || request.optInt("revision", -1) != record.getInt("revision")) {
            throw new StorePlatform.Failure(409, StorePlatform.REVISION_CHANGED);
        }
        JSONObject changes = validated(store, request);
        for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext(); ) { String key = keys.next(); record.put(key, changes.get(key)); }
        record.put("revision", record.getInt("revision") + 1).put("updatedAt", Instant.now().toString());
        if (lead) record = promote(store, record);
        JSONObject answer = new JSONObject();
        String warning = ship(store, record);
        if (!warning.isEmpty()) answer.put("uploadWarning", warning);
        return answer.put("order", state.view(store, record));
    }

    private JSONObject validated(State.Store store, JSONObject request) throws Exception {
        JSONObject out = new JSONObject();
        for (String key : TEXT_FIELDS) out.put(key, State.text(request, key));
        for (String key : COUNT_FIELDS) out.put(key, count(request, key));
        out.put("followUp", request.optBoolean("followUp")).put("exchange", request.optBoolean("exchange"));
        String status = State.text(request, "status");
        out.put("status", status).put("phone", phone(State.text(request, "phone"), false)).put("phone2", phone(State.text(request, "phone2"), true));
        String courier = State.text(request, "courierId");
        out.put("courierId", courier.isEmpty() ? JSONObject.NULL : courier);
        out.put("items", items(store, request.optJSONArray("items")));
        boolean valid = STATUSES.contains(status)
            && (courier.isEmpty() || store.couriers.containsKey(courier))
            && (out.getString("governorate").isEmpty() || governorateNames().contains(out.getString("governorate")))
            && out.getString("customerName").length() <= 120
            && (!status.equals("DEFERRED") || isDate(out.getString("deliveryDate")))
            && (!status.equals("ATTEMPT") || !out.getString("attemptReason").isEmpty())
            && (!status.equals("CONFIRMED") || (!out.getString("customerName").isEmpty() && !out.getString("address").isEmpty() && !out.getString("governorate").isEmpty()))
            && (out.getJSONArray("items").length() > 0 || !(status.equals("CONFIRMED") || status.equals("DEFERRED")));
        if (!valid) throw new StorePlatform.Failure(400, "VALIDATION");
        if (!status.equals("DEFERRED")) out.put("deliveryDate", "");
        return out;
    }

    private static int count(JSONObject request, String key) {
        Object value = request.opt(key);
        if (value == null || value == JSONObject.NULL) return 0;
        boolean whole = value instanceof Number && ((Number) value).doubleValue() == ((Number) value).longValue();
        if (!whole || ((Number) value).longValue() < 0 || ((Number) value).longValue() > Integer.MAX_VALUE) throw new StorePlatform.Failure(400, "VALIDATION");
        return ((Number) value).intValue();
    }

    /** 8 local digits starting 2, 4, 5, 7 or 9, with or without +216 / 00216; stored as +216XXXXXXXX. */
    static String phone(String raw, boolean optional) {
        String local = raw.replaceAll("[^0-9+]", "").replaceFirst("^(\\+216|00216|216(?=[0-9]{8}$))", "");
        if (local.isEmpty() && optional) return "";
        if (!local.matches("[24579][0-9]{7}")) throw new StorePlatform.Failure(400, "VALIDATION");
        return "+216" + local;
    }

    private static JSONArray items(State.Store store, JSONArray sent) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject item = sent.optJSONObject(i);
            JSONObject product = item == null ? null : store.products.get(State.text(item, "productId"));
            if (product == null || count(item, "quantity") < 1) throw new StorePlatform.Failure(400, "VALIDATION");
            int price = item.has("price") ? count(item, "price") : product.getInt("price");
            String id = State.text(item, "id");
            items.put(new JSONObject().put("id", id.isEmpty() ? "i" + State.hex(4) : id).put("productId", product.getString("id"))
                .put("quantity", count(item, "quantity")).put("price", price));
        }
        return items;
    }

    private static boolean isDate(String value) {
        try { return value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") && LocalDate.parse(value) != null; } catch (Exception bad) { return false; }
    }

    /** Moves a saved lead into the orders with the next order id and reference "<prefix>-<id>". */
    private JSONObject promote(State.Store store, JSONObject lead) throws Exception {
        int next = 0;
        for (JSONObject order : store.orders) next = Math.max(next, Integer.parseInt(order.getString("id")));
        String id = String.valueOf(next + 1), prefix = store.orders.isEmpty() ? "M" : store.orders.get(0).getString("reference").split("-")[0];
        store.leads.remove(lead);
        JSONObject order = new JSONObject(lead.toString()).put("id", id).put("reference", prefix + "-" + id).put("lead", false)
            .put("fromLead", lead.getString("id")).put("createdAt", Instant.now().toString()).put("revision", 1);
        store.orders.add(order);
        return order;
    }

    /** A CONFIRMED order with a courier gets a SENT shipment when the courier takes uploads, else a warning. */
    private String ship(State.Store store, JSONObject order) throws Exception {
        JSONObject courier = order.isNull("courierId") ? null : store.couriers.get(order.getString("courierId"));
        if (!order.getString("status").equals("CONFIRMED") || courier == null) return "";
        if (!courier.optBoolean("upload")) return "COURIER_UPLOAD_PENDING";
        if (State.find(store.shipments, "orderId", order.getString("id")) == null) {
            store.shipments.add(new JSONObject().put("code", courier.getString("prefix") + "-" + (300000 + state.nextId++))
                .put("orderId", order.getString("id")).put("courierId", courier.getString("id")).put("status", "SENT").put("revision", 1));
        }
        return "";
    }

    // ---- calls ----

    /** Queues a call command for this session; the same requestId gives back the same command. */
    private JSONObject call(JSONObject session, State.Store store, JSONObject request) throws Exception {
        JSONObject record = state.order(store, State.text(request, "id"), request.optBoolean("lead"));
        String target = State.text(request, "target"), requestId = State.text(request, "requestId");
        if (!target.equals("primary") && !target.equals("secondary") || requestId.isEmpty()) throw new StorePlatform.Failure(400, "VALIDATION");
        for (JSONObject command : state.commands) {
            if (command.optString("requestId").equals(requestId) && command.getString("session").equals(session.getString("token"))) {
                return new JSONObject().put("command", State.commandAnswer(command));
            }
        }
        String phone = phone(State.text(record, target.equals("primary") ? "phone" : "phone2"), false);
        JSONObject command = state.newCommand(session, phone, record.optString("customerName"));
        command.put("requestId", requestId).put("orderId", record.getString("id")).put("lead", record.optBoolean("lead"));
        return new JSONObject().put("command", State.commandAnswer(command));
    }

    /** Records the measured length of a store's call command (a repeat replaces the earlier figure). */
    private JSONObject duration(State.Store store, JSONObject request) throws Exception {
        JSONObject command = State.find(state.commands, "id", State.text(request, "id"));
        if (command == null || !command.getString("storeId").equals(store.id())) throw new StorePlatform.Failure(404, "NOT_FOUND");
        int seconds = count(request, "seconds");
        String startedAt = State.text(request, "startedAt");
        try { Instant.parse(startedAt); } catch (Exception bad) { throw new StorePlatform.Failure(400, "VALIDATION"); }
        if (seconds > 86400) throw new StorePlatform.Failure(400, "VALIDATION");
        command.put("seconds", seconds).put("startedAt", startedAt);
        return new JSONObject().put("recorded", true);
    }

    private JSONObject finish(State.Store store) throws Exception {
        String today = State.today().toString();
        store.finishedDays.add(today);
        return new JSONObject().put("finished", true).put("date", today);
    }

    // ---- options and region ----

    private JSONObject options(State.Store store) throws Exception {
        JSONArray couriers = new JSONArray();
        for (JSONObject courier : store.couriers.values()) couriers.put(new JSONObject().put("id", courier.getString("id")).put("name", courier.getString("name")));
        return new JSONObject().put("governorates", new JSONArray(governorateNames())).put("couriers", couriers).put("staffRequired", false);
    }

    private JSONObject products(State.Store store, String query) throws Exception {
        JSONArray products = new JSONArray();
        String wanted = fold(query);
        for (JSONObject product : store.products.values()) {
            if (fold(product.getString("name")).contains(wanted)) {
                products.put(new JSONObject().put("id", product.getString("id")).put("name", product.getString("name")).put("price", product.getInt("price")));
            }
        }
        return new JSONObject().put("products", products);
    }

    private List<String> governorateNames() {
        List<String> names = new ArrayList<>();
        for (JSONObject governorate : state.governorates) names.add(governorate.optString("name"));
        return names;
    }

    /** The governorate whose Arabic or French name appears as a whole word in the address (longest wins), else "". */
    String region(String address) throws Exception {
        String text = fold(address), found = "";
        int longest = 0;
        for (JSONObject governorate : state.governorates) {
            List<String> names = new ArrayList<>(List.of(governorate.getString("name")));
            JSONArray aliases = governorate.optJSONArray("aliases");
            for (int i = 0; aliases != null && i < aliases.length(); i++) names.add(aliases.getString(i));
            for (String name : names) {
                String folded = fold(name);
                if (folded.length() > longest && Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(folded) + "(?![\\p{L}\\p{N}])").matcher(text).find()) {
                    longest = folded.length();
                    found = governorate.getString("name");
                }
            }
        }
        return found;
    }

    /** Lower case without accents or Arabic marks; hamza-carrying alefs, ta marbuta and alef maqsura folded. */
    static String fold(String value) {
        String stripped = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return stripped.toLowerCase(java.util.Locale.ROOT).replace('ة', 'ه').replace('ى', 'ي').replaceAll("\\s+", " ").trim();
    }
}
