/*
 * Parses JSON into an Account and a Gift and checks the field mapping. Some keys land in fields
 * with other names, absent keys take defaults, and a "null" string is read as no value. Gifts
 * compare equal by id alone.
 */
package app.loyalty.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

public class AccountTest {

    @Test
    public void parsesRenamedKeysDefaultsAndPeriods() throws Exception {
        // stageCd is read into stageCode, and mile_period holds this_year and last_year ranges;
        // here last_year is the string "null", not an object.
        Account account = new Account(new JSONObject("{\"nickName\":\"Hana\",\"stageCd\":\"03\","
                + "\"unread_notice\":2,\"totalMile\":1200,\"mile_period\":{\"this_year\":"
                + "{\"start\":\"2026/01/01\",\"end\":\"2026/12/31\"},\"last_year\":\"null\"}}"));

        assertEquals("Hana", account.nickName);
        assertEquals("03", account.stageCode);
        assertEquals(2, account.unreadNotice);
        assertEquals(1200, account.totalMile);
        // currentGiftMileFrom and tel are absent from the JSON, so they take their defaults of -1
        // and the empty string.
        assertEquals(-1, account.currentGiftMileFrom);
        assertEquals("", account.tel);
        assertEquals("2026/12/31", account.endPeriod);
        assertNull(account.lastStartPeriod);
    }

    @Test
    public void giftsAreEqualByIdOnly() throws Exception {
        Gift a = new Gift();
        a.parse(new JSONObject("{\"giftId\":\"G1\",\"giftName\":\"Tea\"}"));
        Gift b = new Gift();
        b.parse(new JSONObject("{\"giftId\":\"G1\",\"giftName\":\"Coffee\"}"));

        // The two gifts differ only in name, yet they are equal, and each keeps its own parsed
        // name.
        assertEquals(a, b);
        assertEquals("Tea", a.giftName);
    }
}
