// Stand-in for the blog platform and its disk-mirror store, which can't be had here: a small
// in-memory server on 127.0.0.1 for the tests and the example. Sign-in is plain: a login hands out
// a random cookie for a known account.
package stubs;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the config, login, cookie decoding, ids, mail, articles, third-party grants and the
 * disk-mirror upload and download, keeping what it receives in memory.
 */
public class BlogServerStub extends NanoHTTPD {
    private static final String OK = "ok";
    private static final String[] VISITOR = {"0", "VISITOR", "visitor"};
    /** Accounts by acc, each {id, acc, name, password}. */
    private final Map<String, String[]> accounts = new HashMap<>();
    private final Map<String, String[]> cookies = new ConcurrentHashMap<>();
    private final Set<String> grants = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final int diskMirrorSk = 1 + ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE - 1);
    /** Saved articles by id, each with the fields it was posted with and "sent" once published. */
    public final Map<Long, Map<String, String>> articles = new ConcurrentHashMap<>();
    public final List<Map<String, String>> mails = new CopyOnWriteArrayList<>();
    public final AtomicInteger loginRequests = new AtomicInteger();

    /**
     * @param accounts the accounts it knows, each {id, acc, name, password}
     */
    public BlogServerStub(String[]... accounts) throws IOException {
        super("127.0.0.1", 0);
        for (String[] account : accounts) {
            this.accounts.put(account[1], account);
        }
        start(SOCKET_READ_TIMEOUT, true);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getListeningPort() + path;
    }

    /** The base64 URL of the config, as callers pass it. */
    public String systemToken() {
        return Base64.getEncoder().encodeToString(url("/config").getBytes(StandardCharsets.UTF_8));
    }

    /** The base64 URL of the login, as callers pass it. */
    public String loginToken() {
        return Base64.getEncoder().encodeToString(url("/login").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A new cookie for the account, or null when the name or password is wrong.
     */
    public String login(String acc, String password) {
        String[] account = accounts.get(acc);
        if (account == null || !account[3].equals(password)) {
            return null;
        }
        String cookie = UUID.randomUUID().toString();
        cookies.put(cookie, account);
        return cookie;
    }

    /** Ends the login of the cookie, as an expired session would. */
    public void logout(String cookie) {
        cookies.remove(cookie);
    }

    /**
     * Plain bodies: a gzip body is written after its headers, and a caller that closes a response
     * unread would leave it failing with a logged broken pipe.
     */
    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        return false;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> upload = new HashMap<>();
        Map<String, String> p;
        try {
            if (session.getMethod() == Method.POST) {
                session.parseBody(upload);
            }
            p = session.getParms();
            // Multipart parts that carry a content type arrive as files; all but the cover are text.
            for (Map.Entry<String, String> part : upload.entrySet()) {
                p.put(part.getKey(), new String(Files.readAllBytes(Paths.get(part.getValue())), StandardCharsets.UTF_8));
            }
        } catch (IOException | ResponseException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
        }
        String uri = session.getUri();
        switch (uri) {
            case "/config":
                return json(config());
            case "/login":
                loginRequests.incrementAndGet();
                String cookie = login(p.get("userName"), p.get("password"));
                return json(cookie == null ? res("wrong user name or password") : res("ok!!!!").fluentPut("cookie", cookie));
            case "/b/code/decodeCookie":
                String[] account = cookies.getOrDefault(p.getOrDefault("str", ""), VISITOR);
                return json(res(account[0] + '|' + account[1] + '|' + account[2]));
            case "/b/code/generateId":
                return json(res(ids.incrementAndGet()));
            case "/b/auth/check":
                return grants.contains(grant(p)) ? json(res(OK)) : forbidden();
            case "/diskMirror/upload":
                return upload(p, upload.get("file"));
            default:
        }
        if (uri.startsWith("/diskMirror/")) {
            byte[] bytes = files.get(uri);
            return bytes == null ? newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, uri)
                    : newFixedLengthResponse(Response.Status.OK, "image/webp", new ByteArrayInputStream(bytes), bytes.length);
        }
        String[] user = cookies.get(session.getHeaders().getOrDefault("codebooklymblcookie", ""));
        if (user == null) {
            return forbidden();
        }
        switch (uri) {
            case "/b/mail/mailTo":
                mails.add(p);
                return json(res(OK));
            case "/b/article/add":
                articles.put(Long.parseLong(p.get("id")), p);
                return json(res(OK));
            case "/b/article/send":
                Map<String, String> article = articles.get(Long.parseLong(p.get("id")));
                if (article == null) {
                    return json(res("no such article"));
                }
                article.put("sent", "true");
                return json(res(OK));
            case "/b/ThirdPartyAuth/whoAmI":
                JSONObject auth = res(OK)
                        .fluentPut("systemUserID", user[0])
                        .fluentPut("serviceProviderName", p.get("ServiceProviderName"))
                        .fluentPut("thirdPartyUserID", user[1])
                        .fluentPut("thirdPartyKey", UUID.randomUUID().toString());
                grants.add(grant(auth));
                return json(auth);
            default:
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, uri);
        }
    }

    private JSONObject config() {
        String root = url("");
        return new JSONObject()
                .fluentPut("WEB_ROOT_URL_SERVER_TERMINAL_HTTP_IP", root)
                .fluentPut("WEB_ROOT_URL_BACK_END_HTTP_IP", root)
                .fluentPut("WEB_ROOT_URL_BACK_END", "/b")
                .fluentPut("CONTROLLER_CODE", "code")
                .fluentPut("CONTROLLER_CODE_DECODE_COOKIE", "/decodeCookie")
                .fluentPut("CONTROLLER_CODE_GENERATE_ID", "/generateId")
                .fluentPut("CONTROLLER_MALI", "mail")
                .fluentPut("CONTROLLER_ARTICLE", "article")
                .fluentPut("CONTROLLER_ARTICLE_ADD", "/add")
                .fluentPut("CONTROLLER_ARTICLE_SEND", "/send")
                .fluentPut("RES_RETURN", "RES")
                .fluentPut("RES_RETURN_OK_VALUE", OK)
                .fluentPut("USER_COOKIE_SPLIT_CHAR", "|")
                .fluentPut("USER_DISK_MIRROR_SK", diskMirrorSk)
                .fluentPut("ARTICLE_DISk_MIRROR_HTTP", url("/diskMirror"));
    }

    private Response upload(Map<String, String> p, String file) {
        if (!String.valueOf(diskMirrorSk).equals(p.get("sk")) || file == null) {
            return forbidden();
        }
        try {
            files.put("/diskMirror/" + p.get("userId") + '/' + p.get("type") + p.get("fileName"), Files.readAllBytes(Paths.get(file)));
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
        return json(res(OK));
    }

    private static String grant(Map<String, ?> p) {
        return p.get("systemUserID") + "\n" + p.get("serviceProviderName") + "\n" + p.get("thirdPartyUserID") + "\n" + p.get("thirdPartyKey");
    }

    private static JSONObject res(Object value) {
        return new JSONObject().fluentPut("RES", value);
    }

    private static Response json(JSONObject body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8", JSON.toJSONString(body));
    }

    static Response forbidden() {
        return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "forbidden");
    }
}
