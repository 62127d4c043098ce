// Stand-in for the corp auth / settings (config center) service, which can't be had: a local HTTP server.
package com.tencent.wecast.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Answers the two POSTs CorpAuthClient makes, on 127.0.0.1 with an ephemeral port. It has no
 * private key, so it only checks that a ticket is Base64 of whole 1024-bit RSA blocks and answers
 * from what the request carries in clear and the corp ids registered with addCorp:
 * <ul>
 * <li>corpAuthUrl() {"corp_id", "ticket"}: a registered corp gets retcode 0 with
 * corp_info.corp_name = corpName(id) and result = authCode(id); any other gets retcode 30006.</li>
 * <li>configCenterUrl() + "/corp/choose" {"version", "seq", "ticket"}: ret 0 with seq echoed and
 * data for the corp registered last (token sign = sign(corpId, seq)); ret 340027 when none is.
 * setChooseRet gives another ret with that data (340021: corp to bind, 340018: token expired), as
 * the service answers for tokens this stand-in can't read.</li>
 * </ul>
 * A body or ticket it can't read gets HTTP 400. Point the client at it with
 * CorpAuthClient.setCorpAuthUrl / setConfigCenterUrl or the "corpAuthUrl" / "configCenterUrl"
 * preferences.
 */
public final class CorpAuthServer {
    public static final String AUTH_PATH = "/tools/get_corp_auth_secure";
    public static final String CHOOSE_PATH = "/corp/choose";
    static final int RSA_BLOCK = 128;

    private final HttpServer server;
    private final Set<String> corps = new LinkedHashSet<>();
    private String lastCorp;
    private int chooseRet = 0;

    public CorpAuthServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(AUTH_PATH, e -> handle(e, this::corpAuth));
        server.createContext(CHOOSE_PATH, e -> handle(e, this::chooseCorp));
        server.start();
    }

    public static String corpName(String corpId) { return "Corp " + corpId; }

    public static String authCode(String corpId) { return "auth-" + corpId; }

    public static String sign(String corpId, int seq) { return "sign-" + corpId + "-" + seq; }

    public synchronized void addCorp(String corpId) {
        corps.add(corpId);
        lastCorp = corpId;
    }

    public synchronized void setChooseRet(int ret) { chooseRet = ret; }

    public String corpAuthUrl() { return configCenterUrl() + AUTH_PATH; }

    public String configCenterUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private synchronized JsonObject corpAuth(JsonObject request) {
        String corpId = request.get("corp_id").getAsString();
        JsonObject answer = new JsonObject();
        if (!corps.contains(corpId)) {
            answer.addProperty("retcode", 30006);
            return answer;
        }
        JsonObject info = new JsonObject();
        info.addProperty("corp_name", corpName(corpId));
        answer.addProperty("retcode", 0);
        answer.add("corp_info", info);
        answer.addProperty("result", authCode(corpId));
        return answer;
    }

    private synchronized JsonObject chooseCorp(JsonObject request) {
        int seq = request.get("seq").getAsInt();
        JsonObject answer = new JsonObject();
        answer.addProperty("seq", seq);
        if (lastCorp == null) {
            answer.addProperty("ret", 340027);
            answer.addProperty("msg", "corp not found");
            return answer;
        }
        JsonObject token = new JsonObject();
        token.addProperty("sign", sign(lastCorp, seq));
        token.addProperty("rest", 300);
        JsonObject data = new JsonObject();
        data.addProperty("corpid", lastCorp);
        data.add("token", token);
        answer.addProperty("ret", chooseRet);
        answer.addProperty("msg", "ok");
        answer.add("data", data);
        return answer;
    }

    private interface Route { JsonObject answer(JsonObject request); }

    private static void handle(HttpExchange exchange, Route route) throws IOException {
        int status = 400;
        byte[] body = new byte[0];
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject request = JsonParser.parseString(text).getAsJsonObject();
            byte[] ticket = Base64.getDecoder().decode(request.get("ticket").getAsString());
            if ("POST".equals(exchange.getRequestMethod())
                    && ticket.length > 0 && ticket.length % RSA_BLOCK == 0) {
                body = route.answer(request).toString().getBytes(StandardCharsets.UTF_8);
                status = 200;
            }
        } catch (RuntimeException e) {
            // unreadable body, missing field or ticket that is not Base64: 400
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
