// Stand-in for the backend's prepaid cards (part of the stub API server, see ApiStubServer): each
// member's prepaid card and balance, and the charge a cashier makes on the card while the app's
// charge screen polls its status. A run or test gives a member a card with issueCard and makes the
// charge with charge (or the cashier's call charge_prepaid with prepaidID and chargeAmount).
package server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PrepaidEndpoints {

    /**
     * A member's card; status is "waiting" until a charge is made, then "complete" until the app
     * reports the charge done (set_prepaid_charge_done), then "waiting" for the next charge. The
     * status reply carries the last charge's time and amount and the balance once there is one (the
     * complete screen reads them while it reports the charge done).
     */
    public static class Card {
        public final String prepaidId;
        public int balance;
        public String status = "waiting";
        public int chargeAmount;
        public String chargeDateTime = "";
        public boolean done;

        Card(String prepaidId, int balance) {
            this.prepaidId = prepaidId;
            this.balance = balance;
        }
    }

    public final Map<String, Card> cards = new ConcurrentHashMap<>();

    public Card issueCard(Member member, String prepaidId, int balance) {
        Card card = new Card(prepaidId, balance);
        cards.put(member.barcodeNo, card);
        return card;
    }

    /**
     * The cashier's charge: adds amount to the card's balance and completes its charge status.
     * Returns false when no member holds the card.
     */
    public synchronized boolean charge(String prepaidId, int amount) {
        for (Card card : cards.values()) {
            if (!card.prepaidId.equals(prepaidId)) continue;
            card.balance += amount;
            card.chargeAmount = amount;
            card.chargeDateTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            card.status = "complete";
            card.done = false;
            return true;
        }
        return false;
    }

    /**
     * The reply of a prepaid endpoint, or null when endpoint is not one.
     */
    synchronized Map<String, Object> answer(String endpoint, Map<String, String> form, Member member) {
        if (endpoint.equals("charge_prepaid")) {
            int amount;
            try {
                amount = Integer.parseInt(form.getOrDefault("chargeAmount", ""));
            } catch (NumberFormatException e) {
                return ApiStubServer.code(400);
            }
            return amount > 0 && charge(form.getOrDefault("prepaidID", ""), amount) ? ApiStubServer.ok() : ApiStubServer.code(404);
        }
        if (!endpoint.matches("get_prepaid_card_no|get_prepaid_balance|get_prepaid_charge_status|set_prepaid_charge_done")) return null;
        if (member == null) return ApiStubServer.code(201);
        Card card = cards.get(member.barcodeNo);
        if (card == null) {
            return endpoint.equals("get_prepaid_card_no") ? ApiStubServer.put(ApiStubServer.ok(), "prepaidID", "") : ApiStubServer.code(404);
        }
        switch (endpoint) {
            case "get_prepaid_card_no":
                return ApiStubServer.put(ApiStubServer.ok(), "prepaidID", card.prepaidId);
            case "get_prepaid_balance":
                return ApiStubServer.put(ApiStubServer.ok(), "prepaidBalance", card.balance);
            case "get_prepaid_charge_status":
                if (card.chargeDateTime.isEmpty()) return ApiStubServer.put(ApiStubServer.ok(), "status", card.status);
                return ApiStubServer.put(ApiStubServer.ok(), "status", card.status, "chargeDateTime", card.chargeDateTime,
                        "chargeAmount", String.valueOf(card.chargeAmount), "currentBalance", String.valueOf(card.balance));
            default:
                if (!card.status.equals("complete")) return ApiStubServer.code(404);
                card.done = true;
                card.status = "waiting";
                return ApiStubServer.ok();
        }
    }
}
