/*
 * Forwards store purchase requests from the web page to generalHandler. Each of the three
 * sub-commands first checks that the billing interface is enabled and otherwise answers with the
 * feature-not-implemented response. Valid requests are posted as messages: 601 with a copy of the
 * product ids, 602 with a product id and callback, and 603 with nothing. A successful answer here
 * only means the request was queued, not that the store has replied.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.os.Bundle;
import android.os.Message;

import de.pelrivo.webapp.library.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BillingCommands extends SubCommandInterface {
    @Override
    public Map<String, Object> handleSubCommand(String subcommand, Map<String, Object> data) {
        Map<String, Object> response;
        switch (subcommand.toLowerCase()) {
            case "getavailableproducts":
                response = getAvailableProducts(data);
                break;
            case "startpurchaseflow":
                response = startPurchaseFlow(data);
                break;
            case "getactivepurchases":
                response = getActivePurchases(data);
                break;
            default:
                response = getResponseNotFound(subcommand);
                break;
        }
        return response;
    }

    /**
     * query available products from the store
     *
     * @param data parameter from the API request
     * @return response body
     */
    private Map<String, Object> getAvailableProducts(Map<String, Object> data) {
        if (!(Application.getInstance().getBillingInterface().isEnabled())) {
            return getFeatureNotImplementedResponse("BILLING");
        }
        // Checks run in order (enabled, key present, value is a List), and each failure has its
        // own response so the caller learns which check failed.
        if (!data.containsKey("productIds")) {
            return getResponseMissingParameter("productIds");
        }

        if (!(data.get("productIds") instanceof List)) {
            return getResponseWrongParameterType("productIds", "Array<String>[]");
        }
        List<String> productsIds = (List) data.get("productIds");
        // An empty list is an error, not a no-op: [] gets the generic error map, while ["a"] posts
        // 601.
        if (productsIds != null && productsIds.size() > 0) {
            Message m = Message.obtain(generalHandler);
            m.what = 601;
            // The ids are copied into a new ArrayList, so later changes to the list in the request
            // map don't reach the queued message.
            m.obj = new ArrayList<>(productsIds);
            generalHandler.sendMessage(m);
            return getResponseSuccessful();
        }
        return getGenericErrorResponseMap("'productIds' is EMPTY and doesn't have any Product Ids!");
    }


    /**
     * start the purchase flow for given product
     *
     * @param data parameter from the API request
     * @return response body
     */
    private Map<String, Object> startPurchaseFlow(Map<String, Object> data) {
        if (!(Application.getInstance().getBillingInterface().isEnabled())) {
            return getFeatureNotImplementedResponse("BILLING");
        }
        if (!data.containsKey("productId")) {
            return getResponseMissingParameter("productId");
        }

        if (!(data.get("productId") instanceof String)) {
            return getResponseWrongParameterType("productId", "String");
        }
        String productId = convertToString(data.get("productId"));
        // The callback is optional and is put into the Bundle even when absent.
        String callback = convertToString(data.get("callback"));
        Bundle bundle = new Bundle();
        bundle.putString("callback", callback);
        // The type check above lets an empty String through, so a productId of "" is rejected here
        // with the generic error instead of being posted.
        if (StringUtils.isNotEmpty(productId)) {
            Message m = Message.obtain(generalHandler);
            m.what = 602;
            m.obj = productId;
            m.setData(bundle);
            generalHandler.sendMessage(m);
            return getResponseSuccessful();
        }
        return getGenericErrorResponseMap("'productId' field is EMPTY or NULL");
    }


    /**
     * query the user's current active purchases
     *
     * @param data parameter from the API request
     * @return response body
     */
    private Map<String, Object> getActivePurchases(Map<String, Object> data) {
        if (!(Application.getInstance().getBillingInterface().isEnabled())) {
            return getFeatureNotImplementedResponse("BILLING");
        }
        // No parameters are read. The handler is only told to run the query, and success confirms
        // the message was sent.
        generalHandler.sendEmptyMessage(603);
        return getResponseSuccessful();
    }
}
