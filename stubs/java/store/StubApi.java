// Stand-in for the store platform (https://store.example) used by tests and the start command:
// the /stub/* endpoints, i.e. what the web dashboard, the storefront and the push service would do.
package store;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

final class StubApi {
    private final State state;

    StubApi(State state) { this.state = state; }

    JSONObject handle(String name, JSONObject request) throws Exception {
        switch (name) {
            case "pairing-code": return pairingCode(store(request));
            case "call": return call(request);
            case "order": return order(store(request), request);
            case "tone": return DeviceApi.tone(state, request);
            case "plan": return plan(store(request), request);
            case "edit": return edit(store(request), request);
            default: throw new StorePlatform.Failure(404, "NOT_FOUND");
        }
    }

    private State.Store store(JSONObject request) {
        State.Store store = state.stores.get(State.text(request, "storeId"));
        if (store == null) throw new StorePlatform.Failure(404, "NOT_FOUND");
        return store;
    }

    /** A single-use dashboard pairing code for the store, as its QR code carries it. */
    private JSONObject pairingCode(State.Store store) throws Exception {
        String token = State.hex(32);
        state.pairingCodes.put(token, store.id());
        String payload = new JSONObject().put("origin", StorePlatform.ORIGIN).put("token", token).toString();
        String code = "matjri-phone:v1:" + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("code", code).put("token", token);
    }

    /** Queues a call command for the live session of that device, as the dashboard's "call from phone" would. */
    private JSONObject call(JSONObject request) throws Exception {
        JSONObject session = state.sessionByDevice(State.text(request, "deviceId"));
        if (session == null) throw new StorePlatform.Failure(404, "NOT_FOUND");
        String phone = WorkApi.phone(State.text(request, "phone"), false);
        return new JSONObject().put("id", state.newCommand(session, phone, State.text(request, "customerName")).getString("id"));
    }

    /** A storefront order: a NEW order, and one push per registered token of the store's live sessions. */
    private JSONObject order(State.Store store, JSONObject request) throws Exception {
        int next = 0;
        for (JSONObject order : store.orders) next = Math.max(next, Integer.parseInt(order.getString("id")));
        String id = String.valueOf(next + 1), prefix = store.orders.get(0).getString("reference").split("-")[0];
        JSONArray items = new JSONArray(), sent = request.optJSONArray("items");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject item = sent.getJSONObject(i);
            if (!store.products.containsKey(State.text(item, "productId")) || item.optInt("quantity", 1) < 1) throw new StorePlatform.Failure(400, "VALIDATION");
            items.put(new JSONObject().put("productId", State.text(item, "productId")).put("quantity", item.optInt("quantity", 1)));
        }
        if (items.length() == 0) throw new StorePlatform.Failure(400, "VALIDATION");
        String governorate = new WorkApi(state).region(State.text(request, "address"));
        JSONObject seed = new JSONObject().put("id", id).put("reference", prefix + "-" + id).put("customerName", State.text(request, "customerName"))
            .put("phone", WorkApi.phone(State.text(request, "phone"), false)).put("address", State.text(request, "address"))
            .put("governorate", governorate).put("items", items).put("shipping", 7000).put("createdAt", Instant.now().toString());
        JSONObject order = state.record(store, seed, false);
        store.orders.add(order);
        JSONObject view = state.view(store, order);
        JSONArray pushes = new JSONArray();
        for (JSONObject session : state.sessions.values()) {
            if (session.optBoolean("revoked") || !session.getString("storeId").equals(store.id()) || session.isNull("pushToken")) continue;
            pushes.put(new JSONObject().put("token", session.getString("pushToken")).put("data", new JSONObject()
                .put("type", "NEW_ORDER").put("orderId", id).put("device", session.getString("deviceId")).put("storeId", store.id())
                .put("storeName", store.name()).put("reference", view.getString("reference")).put("customerName", view.getString("customerName"))
                .put("total", String.valueOf(view.getLong("total"))).put("tone", state.account.getString("tone"))));
        }
        return new JSONObject().put("order", view).put("pushes", pushes);
    }

    private JSONObject plan(State.Store store, JSONObject request) throws Exception {
        store.info.put("app", request.optBoolean("app", true));
        return new JSONObject().put("storeId", store.id()).put("app", store.app());
    }

    /** Changes an order or lead as the dashboard would: {storeId, id, lead?, set:{field: value}}; the revision goes up. */
    private JSONObject edit(State.Store store, JSONObject request) throws Exception {
        JSONObject record = state.order(store, State.text(request, "id"), request.optBoolean("lead"));
        JSONObject set = request.optJSONObject("set");
        for (int i = 0; set != null && set.names() != null && i < set.names().length(); i++) {
            String key = set.names().getString(i);
            record.put(key, set.get(key));
        }
        record.put("revision", record.getInt("revision") + 1);
        return new JSONObject().put("order", state.view(store, record));
    }
}
