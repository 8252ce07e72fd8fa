// Stand-in for the store platform (https://store.example) used by tests and the start command:
// the profit calculator of /api/phone/work "calculator". The app sends and shows dinars (TND with
// up to 3 decimals), so the figures are dinars rounded to the millime.
package store;

import org.json.JSONObject;

final class Calculator {
    static final String[] INPUTS = {"sellingPrice", "productCost", "deliveryCost", "returnCost", "fulfillmentCost",
        "leadCost", "leads", "confirmationRate", "deliveryRate"};

    private Calculator() { }

    /** {allowed:false} for a role without the calculator; {allowed:true} alone for an access check; else with result. */
    static JSONObject answer(boolean allowed, JSONObject values) throws Exception {
        JSONObject answer = new JSONObject().put("allowed", allowed);
        if (!allowed || values == null) return answer;
        double[] in = new double[INPUTS.length];
        for (int i = 0; i < INPUTS.length; i++) in[i] = input(values, INPUTS[i]);
        return answer.put("result", result(in[0], in[1], in[2], in[3], in[4], in[5], in[6], in[7], in[8]));
    }

    private static double input(JSONObject values, String key) {
        Object value = values.opt(key);
        if (value == null || value == JSONObject.NULL) return 0;
        double number = value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
        boolean rate = key.endsWith("Rate");
        if (!Double.isFinite(number) || number < 0 || number > 10_000_000 || (rate && number > 100)) throw new StorePlatform.Failure(400, "VALIDATION");
        return number;
    }

    /**
     * Of the leads, confirmationRate % are confirmed; of those, deliveryRate % are delivered and the
     * rest come back. Revenue is earned on delivered orders; ads are paid per lead, products and
     * delivery per delivered order, returns per returned order, fulfilment per confirmed order.
     */
    private static JSONObject result(double price, double productCost, double deliveryCost, double returnCost, double fulfillmentCost,
                                     double leadCost, double leads, double confirmationRate, double deliveryRate) throws Exception {
        double confirmed = leads * confirmationRate / 100, delivered = confirmed * deliveryRate / 100, returned = confirmed - delivered;
        double revenue = delivered * price, ads = leads * leadCost, products = delivered * productCost;
        double delivery = delivered * deliveryCost, returns = returned * returnCost, fulfillment = confirmed * fulfillmentCost;
        double profit = revenue - ads - products - delivery - returns - fulfillment;
        return new JSONObject().put("profit", round(profit)).put("revenue", round(revenue)).put("adExpense", round(ads))
            .put("productExpense", round(products)).put("deliveryExpense", round(delivery)).put("returnExpense", round(returns))
            .put("fulfillmentExpense", round(fulfillment)).put("confirmed", round(confirmed)).put("delivered", round(delivered))
            .put("returned", round(returned))
            .put("profitPerUnit", delivered > 0 ? round(profit / delivered) : JSONObject.NULL)
            .put("leadCostPerDelivered", delivered > 0 ? round(ads / delivered) : JSONObject.NULL)
            .put("breakEvenLeadCost", leads > 0 ? round((profit + ads) / leads) : JSONObject.NULL)
            .put("margin", revenue > 0 ? round(profit * 100 / revenue) : JSONObject.NULL);
    }

    private static Object round(double value) { return Math.round(value * 1000) / 1000.0; }
}
