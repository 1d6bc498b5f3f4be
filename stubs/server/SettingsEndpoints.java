// Stand-in for the backend's push settings and user icons (part of the stub API server, see
// ApiStubServer): get_push_status answers the member's two push flags ("0" on, "1" off), which
// regist_push_status sets; update_account's iconFile (Base64 JPEG, "" unchanged, "DELETE") sets or
// removes the member's icon, which the account then names as userIconImage and which is served
// at /icons/barcodeNo.jpg.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SettingsEndpoints {
    /** Icon bytes by barcode number. */
    public final Map<String, byte[]> icons = new ConcurrentHashMap<>();
    final ApiStubServer server;

    SettingsEndpoints(ApiStubServer server) {
        this.server = server;
    }

    /**
     * The reply of a settings endpoint, or null to leave the call to ApiStubServer.
     */
    Map<String, Object> answer(String endpoint, Map<String, String> form, Member member) {
        switch (endpoint) {
            case "get_push_status":
                return ApiStubServer.put(ApiStubServer.ok(), "remindMessageFlag", member.remindPush,
                        "campaignMessageFlag", member.campaignPush);
            case "update_account": {
                String icon = form.getOrDefault("iconFile", "");
                if (icon.equals("DELETE")) icons.remove(member.barcodeNo);
                else if (!icon.isEmpty()) icons.put(member.barcodeNo, Base64.getDecoder().decode(icon));
                return null;
            }
            case "get_account_info": {
                boolean set = icons.containsKey(member.barcodeNo);
                return ApiStubServer.put(member.toAccount(), "isUserIconImage", set ? 1 : 0, "userIconImage", set
                        ? "http://127.0.0.1:" + server.server.getAddress().getPort() + "/icons/" + member.barcodeNo + ".jpg" : "");
            }
        }
        return null;
    }

    /**
     * Serves GET /icons/barcodeNo.jpg.
     */
    void serveIcon(HttpExchange exchange, String path) throws IOException {
        byte[] icon = icons.get(path.replaceAll("^/icons/|\\.jpg$", ""));
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(icon == null ? 404 : 200, icon == null ? -1 : icon.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (icon != null) out.write(icon);
        }
    }
}
