// Stand-in for the store platform (https://store.example) used by tests and the start command:
// /api/phone/shipment-scan (access, lookup, confirm, undo) for OWNER and ADMIN sessions.
package store;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Answers shipment-scan actions for OWNER or ADMIN stores, finding the single shipment whose code
 * or order reference equals the scanned code in any case. Confirm moves it from the operation's
 * start status to its end status and bumps the revision, but only when the client's revision
 * matches; it then stores the code, prior status and new revision as the session's lastScan. Undo
 * restores that prior status only while the revision is still the recorded one, then clears
 * lastScan.
 */
final class ShipmentApi {
    /** operation -> {status it starts from, status it leads to} */
    private static final Map<String, String[]> OPERATIONS = Map.of("PACK", new String[]{"SENT", "PACKED"},
        "RETURN", new String[]{"RETURNED", "RETURN_RECEIVED"});
    private final State state;

    ShipmentApi(State state) { this.state = state; }

    JSONObject handle(JSONObject session, JSONObject request) throws Exception {
        State.Store store = state.store(session);
        if (!store.role().equals("OWNER") && !store.role().equals("ADMIN")) throw new StorePlatform.Failure(403, "FORBIDDEN");
        switch (State.text(request, "action")) {
            case "access": return new JSONObject().put("allowed", true).put("storeName", store.name());
            case "lookup": return lookup(store, request);
            case "confirm": return confirm(session, store, request);
            case "undo": return undo(session, store);
            default: throw new StorePlatform.Failure(400, "INVALID_REQUEST");
        }
    }

    private JSONObject lookup(State.Store store, JSONObject request) throws Exception {
        JSONObject shipment = match(store, State.text(request, "code"));
        String[] operation = operation(request);
        return new JSONObject().put("shipment", view(store, shipment))
            .put("allowed", shipment.getString("status").equals(operation[0]))
            .put("done", shipment.getString("status").equals(operation[1]));
    }

    private JSONObject confirm(JSONObject session, State.Store store, JSONObject request) throws Exception {
        JSONObject shipment = match(store, State.text(request, "code"));
        String[] operation = operation(request);
        String status = shipment.getString("status");
        if (status.equals(operation[1])) return new JSONObject().put("result", "ALREADY").put("shipment", view(store, shipment));
        if (request.optInt("revision", -1) != shipment.getInt("revision")) throw new StorePlatform.Failure(409, "STATUS_CHANGED");
        if (!status.equals(operation[0])) throw new StorePlatform.Failure(422, "STATUS_NOT_ALLOWED");
        shipment.put("status", operation[1]).put("revision", shipment.getInt("revision") + 1);
        session.put("lastScan", new JSONObject().put("code", shipment.getString("code")).put("previous", status)
            .put("revision", shipment.getInt("revision")));
        return new JSONObject().put("result", "SAVED").put("shipment", view(store, shipment));
    }

    /** Puts back the status from before this session's last saved confirm, unless the shipment changed since. */
    private JSONObject undo(JSONObject session, State.Store store) throws Exception {
        JSONObject last = session.optJSONObject("lastScan");
        JSONObject shipment = last == null ? null : State.find(store.shipments, "code", last.getString("code"));
        if (shipment == null) throw new StorePlatform.Failure(404, "NOT_FOUND");
        if (shipment.getInt("revision") != last.getInt("revision")) throw new StorePlatform.Failure(409, "STATUS_CHANGED");
        shipment.put("status", last.getString("previous")).put("revision", shipment.getInt("revision") + 1);
        session.remove("lastScan");
        return new JSONObject().put("result", "UNDONE").put("shipment", view(store, shipment));
    }

    private static String[] operation(JSONObject request) {
        String[] operation = OPERATIONS.get(State.text(request, "operation"));
        if (operation == null) throw new StorePlatform.Failure(400, "VALIDATION");
        return operation;
    }

    /** The one shipment whose tracking code or order reference is the code (any case). */
    private static JSONObject match(State.Store store, String code) {
        if (!code.matches("[A-Za-z0-9-]{4,40}")) throw new StorePlatform.Failure(400, "INVALID_CODE");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject shipment : store.shipments) {
            JSONObject order = State.find(store.orders, "id", shipment.optString("orderId"));
            if (shipment.optString("code").equalsIgnoreCase(code) || order != null && order.optString("reference").equalsIgnoreCase(code)) found.add(shipment);
        }
        if (found.size() != 1) throw new StorePlatform.Failure(404, "NOT_FOUND");
        return found.get(0);
    }

    private JSONObject view(State.Store store, JSONObject shipment) throws Exception {
        JSONObject order = state.view(store, State.find(store.orders, "id", shipment.getString("orderId")));
        JSONObject courier = store.couriers.get(shipment.optString("courierId"));
        return new JSONObject().put("code", shipment.getString("code")).put("orderId", order.getString("id"))
            .put("reference", order.getString("reference")).put("customerName", order.getString("customerName"))
            .put("phone", order.getString("phone")).put("total", order.getLong("total"))
            .put("courier", courier == null ? "" : courier.getString("name")).put("status", shipment.getString("status"))
            .put("revision", shipment.getInt("revision"));
    }
}
