/*
 * Copies the charge status JSON once, in the constructor, into final strings. Non-string values
 * become text, so an amount of 500 becomes "500".
 */
package app.mobile.client.core.model.prepaid;

import org.json.JSONObject;

/**
 * The charge status reply: status ("complete" once the charge is made), error (null when the
 * reply has none), and the charge's time ("yyyyMMddHHmmss"), amount and new balance, "" when absent.
 */
public class ChargeResponse {

    public final String status;
    public final String error;
    public final String chargeDateTime;
    public final String chargeAmount;
    public final String currentBalance;

    public ChargeResponse(JSONObject object) {
        status = object.optString("status", "");
        // isNull is true both for a missing key and for a JSON null, so either one gives null.
        error = object.isNull("error") ? null : object.optString("error");
        chargeDateTime = object.optString("chargeDateTime", "");
        chargeAmount = object.optString("chargeAmount", "");
        currentBalance = object.optString("currentBalance", "");
    }
}
