// Stand-in for the backend's member record (part of the stub API server, see ApiStubServer).
package server;

import java.util.Map;

public class Member {
    public final String barcodeNo;
    public final String salt;
    public String pin;
    public String mail = "";
    public String password = "";
    public String cardNo = "";
    public String tel = "";
    public String googleId = "";
    public String appleId = "";
    public String nickName = "";
    public String gender = "";
    public String birthday = "";
    public String deviceToken = "";
    public String adid = "";
    public String stageCode = "01";
    public String stageName = "Basic";
    public String remindPush = "0";
    public String campaignPush = "0";
    /** Miles: the total, where the current stage's count starts (-1 none) and the next stage's. */
    public long totalMile;
    public long currentGiftMileFrom = -1;
    public long nextGiftMile;
    /** 1 when the stage has just changed. */
    public int stageUp;
    public boolean deleted;
    /** Unread notices and unread important news, as the account reply counts them. */
    public int unreadNotice;
    public int unreadImportantNews;

    public Member(String barcodeNo, String salt, String pin) {
        this.barcodeNo = barcodeNo;
        this.salt = salt;
        this.pin = pin;
    }

    /**
     * The account as the get_account_info reply carries it.
     */
    public Map<String, Object> toAccount() {
        return ApiStubServer.map("resultCode", 0, "barcodeNo", barcodeNo, "nickName", nickName, "gender", gender,
                "birthday", birthday, "tel", tel, "googleId", googleId, "appleId", appleId, "device_token", deviceToken,
                "adid", adid, "unread_notice", unreadNotice, "unread_important_news", unreadImportantNews, "stageCd", stageCode, "stageName", stageName,
                "totalMile", totalMile, "currentGiftMileFrom", currentGiftMileFrom, "nextGiftMile", nextGiftMile, "stageUp", stageUp);
    }
}
