/*
 * Holds one member's account read from a JSON object. The constructor hands the object to parse,
 * which copies each key into a public field through the JsonEntity helpers and keeps the object
 * itself for getJson. Missing or unreadable keys leave 0, an empty string or -1 instead of
 * throwing, so callers get defaults rather than errors. The nested Tier enum maps a tier index to
 * an RGBA float array, and the has* and isIconImageSet checks read the parsed fields, which the
 * constructor fills before returning.
 */
package app.loyalty.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account extends JsonEntity {

    /**
     * index runs 0 to 5 in declaration order, and getOpenGlColor switches on it.
     */
    public enum Tier {
        /**
         * BASE (index 0) and DIAMOND (index 5) have no case of their own in getOpenGlColor, so
         * both take its default color.
         */
        BASE (0),
        BASIC(1),
        SILVER(2),
        GOLD(3),
        PLATINUM(4),
        DIAMOND(5);

        public final int index;

        Tier(int index) {
            this.index = index;
        }

        /**
         * Returns a new four-element RGBA array on each call. The switch fills red, green and
         * blue, and alpha is then set to 1 for every tier; for example SILVER has index 2 and
         * yields 0.682, 0.682, 0.733, 1.
         */
        public float[] getOpenGlColor() {
            float[] color = new float[4];

            switch (index) {
                case 1:
                    color[0] = 0.86f;
                    color[1] = 0.01f;
                    color[2] = 0.07f;
                    break;

                case 2:
                    color[0] = color[1] = 0.682f;
                    color[2] = 0.733f;
                    break;

                case 3:
                    color[0] = 0.733f;
                    color[1] = 0.635f;
                    color[2] = 0.521f;
                    break;

                case 4:
                    color[0] = 0.737f;
                    color[1] = 0.764f;
                    color[2] = 0.87f;
                    break;

                default:
                    color[0] = 0.858f;
                    color[1] = 0.858f;
                    color[2] = 0.858f;
                    break;
            }
            color[3] = 1f;
            return color;
        }
    }

    /**
     * ニックネーム
     */
    public String nickName;
    /**
     * ユーザアイコン画像
     */
    public String userIconImage;
    /**
     * ステータス
     */
    public String officialUserStatus;
    /**
     * 国名
     */
    public String country;
    /**
     * 累計マイル
     */
    public long totalMile;
    /**
     * 累計ポイント
     */
    public int totalPoint;
    /**
     * 直近の前のギフト交換済みマイル
     */
    public long currentGiftMileFrom;
    /**
     * 次のギフトマイル
     */
    public long nextGiftMile;
    /**
     * 次のギフトポイント
     */
    public int nextGiftPoint;
    /**
     * 直近の有効期限
     */
    public String nearPointExpireDate;
    /**
     * 直近の有効期限のポイント
     */
    public int nearPointExpireAmount;
    /**
     * 有効期限
     */
    public String mileExpireDate;
    /**
     * 性別
     */
    public String gender;
    /**
     * 誕生日
     */
    public String birthday;
    /**
     * EC_メールアドレス
     */
    public String ecMailAddress;
    /**
     * クレジットカード番号
     */
    public String creditCardNo;
    /**
     * MGID
     */
    public String mgid;
    /**
     * MID
     */
    public String mid;
    /**
     * LINEユーザID
     */
    public String lineUserId;
    /**
     * デバイストークン
     */
    public String deviceToken;
    /**
     * 未読お知らせ件数
     */
    public int unreadNotice;
    /**
     * ステージ名
     */
    public String stageName;
    /**
     * ステージコード
     */
    public String stageCode;
    /**
     * 次のステージ名
     */
    public String nextStageName;
    /**
     * 次のステージコード
     */
    public String nextStageCode;
    /**
     * startPeriod and endPeriod come from mile_period.this_year and stay null until a parse finds
     * that object.
     */
    public String startPeriod;
    public String endPeriod;
    /**
     * lastStartPeriod and lastEndPeriod come from mile_period.last_year, and are set to null when
     * that entry reads as the text null.
     */
    public String lastStartPeriod;
    public String lastEndPeriod;
    public int stageUp;
    public String netstoreId;
    public String adid;
    public int unreadImportantNews;
    public int isUserIconImage;
    public String twitterId;
    public String googleId;
    public String appleId;
    public String milePushStage;
    public String tel;

    /**
     * The object last passed to parse, kept as given and returned by getJson.
     */
    public JSONObject json;

    @Override
    public void parse(JSONObject json) {
        this.json = json;

        nickName = getString(json, "nickName");
        userIconImage = getString(json, "userIconImage");
        officialUserStatus = getString(json, "officialUserStatus");
        country = getString(json, "country");

        // totalMile falls back to 0 both when the key is absent and when getLong throws because
        // the value cannot be read as a long.
        long getTotalMile = 0;
        if (json.has("totalMile")) {
            try {
                getTotalMile = json.getLong("totalMile");
            } catch (JSONException e) {
                getTotalMile = 0;
            }
        }
        totalMile = getTotalMile;

        totalPoint = getInt(json, "totalPoint");

        // Unlike the other mile fields the fallback here is -1, so an absent or unreadable
        // currentGiftMileFrom is told apart from a real 0.
        long getCurrentGiftMileFrom = -1;
        if (json.has("currentGiftMileFrom")) {
            try {
                getCurrentGiftMileFrom = json.getLong("currentGiftMileFrom");
            } catch (JSONException e) {
                getCurrentGiftMileFrom = -1;
            }
        }
        currentGiftMileFrom = getCurrentGiftMileFrom;

        long getNextGiftMile = 0;
        if (json.has("nextGiftMile")) {
            try {
                getNextGiftMile = json.getLong("nextGiftMile");
            } catch (JSONException e) {
                getNextGiftMile = 0;
            }
        }
        nextGiftMile = getNextGiftMile;

        nextGiftPoint = getInt(json, "nextGiftPoint");
        nearPointExpireDate = getString(json, "nearPointExpireDate");
        nearPointExpireAmount = getInt(json, "nearPointExpireAmount");
        mileExpireDate = getString(json, "mileExpireDate");
        gender = getString(json, "gender");
        birthday = getString(json, "birthday");
        ecMailAddress = getString(json, "ecMailAddress");
        creditCardNo = getString(json, "creditCardNo");
        mgid = getString(json, "mgid");
        mid = getString(json, "mid");
        // Several JSON keys differ from their field names (lineuserid, device_token,
        // unread_notice, stageCd, nextStageCd), so renaming a field must leave these key strings
        // as they are.
        lineUserId = getString(json, "lineuserid");
        deviceToken = getString(json, "device_token");
        unreadNotice = getInt(json, "unread_notice");
        stageName = getString(json, "stageName");
        stageCode = getString(json, "stageCd");
        nextStageName = getString(json, "nextStageName");
        nextStageCode = getString(json, "nextStageCd");
        stageUp = getInt(json, "stageUp");
        netstoreId = getString(json, "netstoreId");
        adid = getString(json, "adid");

        unreadImportantNews = getInt(json, "unread_important_news");
        isUserIconImage = getInt(json, "isUserIconImage");
        twitterId = getString(json, "twitterId");
        googleId = getString(json, "googleId");
        appleId = getString(json, "appleId");
        milePushStage = getString(json, "milePushStage");
        tel = getString(json, "tel");
        // Everything in this block hangs off mile_period. If it or this_year is missing or not an
        // object, getJSONObject throws, the empty catch swallows it, and the period fields keep
        // whatever they held before.
        try {

            startPeriod = getString(json.getJSONObject("mile_period").getJSONObject("this_year"), "start");
            endPeriod = getString(json.getJSONObject("mile_period").getJSONObject("this_year"), "end");
            // getString returns an empty string for a missing or JSON-null last_year, which does
            // not equal "null", so those cases reach the else branch, where getJSONObject throws
            // and the catch leaves lastStartPeriod and lastEndPeriod unchanged.
            if (getString(json.getJSONObject("mile_period"), "last_year").equals("null")) {
                lastStartPeriod = null;
                lastEndPeriod = null;
            } else {
                lastStartPeriod = getString(json.getJSONObject("mile_period").getJSONObject("last_year"), "start");
                lastEndPeriod = getString(json.getJSONObject("mile_period").getJSONObject("last_year"), "end");
            }


        } catch (JSONException e) {
        }
    }

    @Override
    public void parseArray(JSONArray jsonArray) {

    }

    /**
     * Parses at once, so every field is filled from json before the constructor returns; a null
     * json fails with a NullPointerException at the first key lookup inside parse.
     */
    public Account(JSONObject json) {
        this.parse(json);
    }

    /**
     * Fields read through getString are never null after parse, so the null check matters only for
     * fields set directly; an empty string counts as absent, as it does in hasGoogleId and hasTel.
     */
    public boolean hasAppleId() {
        return (appleId != null && appleId.length() > 0);
    }

    public boolean hasGoogleId() {
        return (googleId != null && googleId.length() > 0);
    }

    public boolean hasTel() {
        return (tel != null && tel.length() > 0);
    }

    /**
     * Only the exact value 1 counts; the 0 from a missing key and any other number mean no icon.
     */
    public boolean isIconImageSet() {
        return isUserIconImage == 1;
    }

    @Override
    public JSONObject getJson() {
        return json;
    }
    @Override
    public String toString() {
        // Builds a debug string of every parsed field plus the raw json, including personal values
        // such as ecMailAddress, creditCardNo and tel.
        return "Account{" +
                ", nickName='" + nickName + '\'' +
                ", userIconImage='" + userIconImage + '\'' +
                ", officialUserStatus='" + officialUserStatus + '\'' +
                ", country='" + country + '\'' +
                ", totalMile=" + totalMile +
                ", totalPoint=" + totalPoint +
                ", currentGiftMileFrom=" + currentGiftMileFrom +
                ", nextGiftMile=" + nextGiftMile +
                ", nextGiftPoint=" + nextGiftPoint +
                ", nearPointExpireDate=" + nearPointExpireDate +
                ", nearPointExpireAmount=" + nearPointExpireAmount +
                ", mileExpireDate=" + mileExpireDate +
                ", gender=" + gender +
                ", birthday='" + birthday + '\'' +
                ", ecMailAddress='" + ecMailAddress + '\'' +
                ", creditCardNo='" + creditCardNo + '\'' +
                ", mgid='" + mgid + '\'' +
                ", mid='" + mid + '\'' +
                ", lineuserId='" + lineUserId + '\'' +
                ", deviceToken='" + deviceToken + '\'' +
                ", unreadNotice=" + unreadNotice +
                ", stageName='" + stageName + '\'' +
                ", mStageCode='" + stageCode + '\'' +
                ", nextStageName='" + nextStageName + '\'' +
                ", mNextStageCode='" + nextStageCode + '\'' +
                ", startPeriod='" + startPeriod + '\'' +
                ", endPeriod='" + endPeriod + '\'' +
                ", lastStartPeriod='" + lastStartPeriod + '\'' +
                ", lastEndPeriod='" + lastEndPeriod + '\'' +
                ", mStageUp=" + stageUp +
                ", netstoreId='" + netstoreId + '\'' +
                ", adid='" + adid + '\'' +
                ", unread_important_news='" + unreadImportantNews + '\'' +
                ", isUserIconImage='" + isUserIconImage + '\'' +
                ", twitterId='" + twitterId + '\'' +
                ", googleId='" + googleId + '\'' +
                ", appleId='" + appleId + '\'' +
                ", milePushStage='" + milePushStage + '\'' +
                ", tel='" + tel + '\'' +
                ", mJsonObject=" + json +
                '}';
    }
}
