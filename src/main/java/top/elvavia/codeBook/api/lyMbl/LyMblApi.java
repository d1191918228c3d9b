/*
 * Client for a blog back end that logs a user in, checks the user's token, and then posts
 * articles, mail and third-party authorization requests on that user's behalf. Construction
 * fetches a JSON config from a Base64-decoded address and validates the token against an endpoint
 * built from that config. It also builds every back-end URI from the same config, so every later
 * call depends on that first response. Each instance call goes through one pooled HTTP client,
 * sends the token in a header via addCookieTo, and must happen before close. Saving an article
 * chains generateId, an optional cover upload through DiskMirrorApi, and a multipart post checked
 * by checkJsonResponse.
 */
package top.elvavia.codeBook.api.lyMbl;

import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONReader;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import top.elvavia.diskMirror.core.Adapter;
import top.elvavia.diskMirror.core.DiskMirrorRequest;
import top.elvavia.utils.CacheUtils;
import top.elvavia.utils.StrUtils;
import top.elvavia.utils.StringFormatter;
import top.elvavia.utils.dataContainer.KeyValue;

public class LyMblApi implements Closeable {
    /**
     * Number of login attempts allowed per user name; with 3, attempts one to three go through and
     * the fourth throws.
     */
    private static final int maxCount = 3;
    /**
     * Per-name attempt counters shared by every login call in the process; the second argument is
     * 1000 * 60 * 60 = 3,600,000.
     */
    private static final CacheUtils CACHE_UTILS = CacheUtils.getCacheUtils("loginCount", 1000 * 60 * 60);
    private static final String lyMblUrl = "https://www.blog-service.example";
    /**
     * Built once in the static block below; a malformed address throws there and fails class
     * initialization.
     */
    private static final URI checkThirdPartyAuthURI;

    static {
        try {
            checkThirdPartyAuthURI = new URI(lyMblUrl + "/b/auth/check");
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Key/value map returned by the config endpoint; every back-end URI, the success marker and
     * the disk-mirror settings are read from it.
     */
    private final JSONObject webConfig;
    private final User user;
    /**
     * Each of these targets is joined as back-end host + back-end root + controller path taken
     * from webConfig; a key absent from the config is joined as the text null instead of raising
     * an error.
     */
    private final URI thirdPartyPost;
    private final URI mailControllerMailTo;
    private final URI articleAdd;
    private final URI articleSend;
    /**
     * Built once in the constructor and executed again on every generateId call.
     */
    private final HttpPost generateIdPost;
    /**
     * The user's cookie string; addCookieTo sends it as a header on every request it prepares.
     */
    private final String token;
    /**
     * The value that the "RES" field of a reply must equal for checkJsonResponse to accept it.
     */
    private final String RES_RETURN_OK_VALUE;
    private final CloseableHttpClient httpClient;
    private final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Footer appended to every saved article body; each %% run matches the %+ pattern and is
     * filled in order with author name, save time and a fixed place string, while the time zone id
     * comes from the JVM default when the instance is built.
     */
    private final StringFormatter articleFoot = StringFormatter.createFormat(
            "\n\n------\n" +
                    "***操作记录***\n" +
                    "作者：%%\n" +
                    "操作时间：%% 【时区：" + ZoneId.systemDefault().getId() + "】\n" +
                    "事件描述备注：使用码本API，保存/发布\n" +
                    "\ue9e7 %% \n" +
                    "[](如果不需要此记录可以手动删除，每次保存都会自动的追加记录)"
            , Pattern.compile("%+"));

    /**
     * Order matters: the config must be fetched before any URI can be built, and the token is
     * checked before the instance can be used, so a bad token or config makes construction fail
     * with IOException.
     */
    private LyMblApi(String token, String systemToken) throws IOException {
        // Up to 200 pooled connections overall and 20 per host, shared by all instance calls until
        // close.
        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
        connManager.setMaxTotal(200); // 设置连接池的最大连接数
        connManager.setDefaultMaxPerRoute(20); // 设置每个路由的最大连接数
        httpClient = HttpClients.custom()
                .setConnectionManager(connManager)
                .build();
        this.token = token;
        // 首先获取config
        String url = new String(Base64.getDecoder().decode(systemToken));
        HttpPost request = new HttpPost(url);
        // Sends the token both in the header and as the form field named cookie.
        addCookieTo(request, "cookie");
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                throw new IOException("Failed to get config, status code: " + statusCode);
            }
            webConfig = JSONObject.parse(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
        }
        // 获取用户信息，验证用户token是否有效
        String s = webConfig.getString("WEB_ROOT_URL_SERVER_TERMINAL_HTTP_IP") +
                webConfig.getString("WEB_ROOT_URL_BACK_END") + '/' +
                webConfig.getString("CONTROLLER_CODE") +
                webConfig.getString("CONTROLLER_CODE_DECODE_COOKIE");
        HttpPost httpPost = new HttpPost(s);
        httpPost.addHeader("User-Agent", "CodeBookApi");
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("str", token));
        httpPost.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                throw new IOException("Failed to get user, status code: " + statusCode + " from " + s);
            }
            JSONObject jsonObject = JSONObject.parse(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            // The reply field to read is itself named by the config key RES_RETURN.
            String string = jsonObject.getString(webConfig.getString("RES_RETURN"));
            // Only the first character of USER_COOKIE_SPLIT_CHAR is used as the separator, and at
            // least three parts are needed; for example "7|a|b" split on '|' gives id 7. A
            // non-numeric first part throws NumberFormatException rather than IOException.
            String[] strings = StrUtils.splitBy(string, webConfig.getString("USER_COOKIE_SPLIT_CHAR").charAt(0));
            if (strings.length < 3) {
                throw new IOException("Failed to get user: " + string);
            }
            user = new User(Integer.parseInt(strings[0]), strings[1], strings[2]);
            // A reply that parses but names the VISITOR account still counts as an invalid token.
            if ("VISITOR".equals(user.getAcc())) {
                throw new IOException("Failed to get user: 无效的用户 token！");
            }
        }
        // 初始化后台接口URI
        try {
            thirdPartyPost = new URI(webConfig.getString("WEB_ROOT_URL_BACK_END_HTTP_IP") +
                    webConfig.getString("WEB_ROOT_URL_BACK_END") + "/" + "ThirdPartyAuth/whoAmI");
            mailControllerMailTo = new URI(webConfig.getString("WEB_ROOT_URL_BACK_END_HTTP_IP") +
                    webConfig.getString("WEB_ROOT_URL_BACK_END") + '/' +
                    webConfig.getString("CONTROLLER_MALI") + "/mailTo");
            articleAdd = new URI(webConfig.getString("WEB_ROOT_URL_BACK_END_HTTP_IP") +
                    webConfig.getString("WEB_ROOT_URL_BACK_END") + '/' +
                    webConfig.getString("CONTROLLER_ARTICLE") +
                    webConfig.getString("CONTROLLER_ARTICLE_ADD"));
            articleSend = new URI(webConfig.getString("WEB_ROOT_URL_BACK_END_HTTP_IP") +
                    webConfig.getString("WEB_ROOT_URL_BACK_END") + '/' +
                    webConfig.getString("CONTROLLER_ARTICLE") +
                    webConfig.getString("CONTROLLER_ARTICLE_SEND"));
            generateIdPost = new HttpPost(new URI(webConfig.getString("WEB_ROOT_URL_BACK_END_HTTP_IP") +
                    webConfig.getString("WEB_ROOT_URL_BACK_END") + '/' +
                    webConfig.getString("CONTROLLER_CODE") +
                    webConfig.getString("CONTROLLER_CODE_GENERATE_ID")));
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        RES_RETURN_OK_VALUE = webConfig.getString("RES_RETURN_OK_VALUE");
    }

    /**
     * Counts the attempt before contacting the server, so successful logins also use up the
     * allowance; with maxCount 3, a fourth attempt for the same name throws until its cache entry
     * is gone. On success the returned cookie goes to parse, which builds a full instance.
     */
    public static LyMblApi login(String userName, String password, String systemToken, String loginToken) throws IOException {
        Object o = CACHE_UTILS.get(userName);
        if (o != null) {
            // Assumes the cached value is an Integer, as the puts below store.
            int count = (int) o;
            if (count >= maxCount) {
                throw new IOException("Failed to login: 请您稍等一会或重启应用再登录：" + userName);
            } else {
                CACHE_UTILS.put(userName, count + 1);
            }
        } else {
            CACHE_UTILS.put(userName, 1);
        }
        // A short-lived default client, separate from the pooled one each instance owns; it is
        // closed when login returns or throws.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            String url = new String(Base64.getDecoder().decode(loginToken));
            HttpPost request = new HttpPost(url);
            request.addHeader("User-Agent", "CodeBookApi");
            List<BasicNameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("userName", userName));
            params.add(new BasicNameValuePair("password", password));
            request.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != 200) {
                    throw new IOException("Failed to login, status code: " + statusCode);
                }
                JSONObject jsonObject = JSONObject.parse(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
                String res = jsonObject.getString("RES");
                // Any RES value other than this literal, including none at all, rejects the login
                // and reports the server's text.
                if (!"ok!!!!".equals(res)) {
                    throw new IOException("Failed to login: " + res);
                }
                return parse(jsonObject.getString("cookie"), systemToken);
            }
        }
    }
    /**
     * Wraps an existing user token and does the same network work that login does after it
     * authenticates, so it can also throw IOException.
     */
    public static LyMblApi parse(String userToken, String systemToken) throws IOException {
        return new LyMblApi(userToken, systemToken);
    }

    /**
     * The values are concatenated without URL encoding, so callers must pass strings that are
     * already safe in a query string.
     */
    public static String getLoginAuthorizationLink(String ServiceProviderName, String successUrl) {
        return lyMblUrl + "/b/auth/create?ServiceProviderName=" + ServiceProviderName + "&successUrl=" + successUrl;
    }

    /**
     * Static and uses the caller's client, so it works without an instance; the client must return
     * a CloseableHttpResponse or the cast throws. It returns true only for status 200, false for
     * any other status or an IOException, and never reads the body.
     */
    public static boolean checkThirdPartyAuth(HttpClient httpClient, ThirdPartyAuth thirdPartyAuth) throws UnsupportedEncodingException {
        HttpPost checkThirdPartyAuth = new HttpPost(checkThirdPartyAuthURI);
        checkThirdPartyAuth.setEntity(new UrlEncodedFormEntity(
                Arrays.asList(
                        new BasicNameValuePair("systemUserID", thirdPartyAuth.getSystemUserID()),
                        new BasicNameValuePair("serviceProviderName", thirdPartyAuth.getServiceProviderName()),
                        new BasicNameValuePair("thirdPartyUserID", thirdPartyAuth.getThirdPartyUserID()),
                        new BasicNameValuePair("thirdPartyKey", thirdPartyAuth.getThirdPartyKey())
                )
        ));
        try (CloseableHttpResponse response = (CloseableHttpResponse) httpClient.execute(checkThirdPartyAuth)) {
            return response.getStatusLine().getStatusCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The default title is built from the logged-in user's name.
     */
    public boolean sendMailTo(String userId, String mailDataHtml) {
        return sendMailTo(userId, mailDataHtml, "来自 " + user.getName() + " 的邮件");
    }

    /**
     * Succeeds on status 200 alone without reading the reply body; an IOException becomes false
     * instead of propagating.
     */
    public boolean sendMailTo(String userId, String mailDataHtml, String mailTitle) {
        try {
            HttpPost request = new HttpPost(mailControllerMailTo);
            // With key null, the token goes only in the header; the HTML body travels in the form
            // field mailDate.
            addCookieTo(request, null,
                    new BasicNameValuePair("systemUserID", userId),
                    new BasicNameValuePair("mailDate", mailDataHtml),
                    new BasicNameValuePair("mailTitle", mailTitle)
            );
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                int statusCode = response.getStatusLine().getStatusCode();
                return statusCode == 200;
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 可能会报错!检查IO错误!
     *
     * @return 生成的id
     */
    public String generateId() throws IOException {
        // Reuses the prebuilt generateIdPost and returns the reply's RES field as text; if RES is
        // absent, toString throws NullPointerException.
        try (CloseableHttpResponse response = httpClient.execute(generateIdPost)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                throw new IOException("Failed to generate id:" + statusCode);
            }
            // No charset is given here, unlike the explicit UTF-8 reads in the constructor.
            JSONObject jsonObject = JSONObject.parse(EntityUtils.toString(response.getEntity()));
            return jsonObject.get("RES").toString();
        }
    }

    /**
     * One generated id names both the cover folder and the article: id 42 uploads to
     * /Article/Image/42/cover.webp and saves article 42. Returns the article id paired with the
     * cover download URL.
     */
    public KeyValue<Long, String> saveArticle(DiskMirrorApi diskMirrorApi, String title, String description, int vis, InputStream coverStream,
                                              String topicName, String inputData, Charset charset, boolean coverNeedSk) throws IOException {
        String id = generateId();
        Adapter adapter = diskMirrorApi.getAdapter();
        DiskMirrorRequest diskMirrorRequest = diskMirrorApi.getDiskMirrorRequest().setFileName("/Article/Image/" + id + "/cover.webp");
        // The upload always carries the sk from getDiskMirrorRequest; only the link built next may
        // drop it.
        adapter.upload(coverStream, diskMirrorRequest);
        // When the cover need not carry the sk, sk is set to 0 before the download link is built.
        if (!coverNeedSk) {
            diskMirrorRequest.setSk(0);
        }
        String url = adapter.downLoadUrl(diskMirrorRequest);
        return new KeyValue<>(saveArticle(title, description, vis, url, topicName, inputData, charset, id), url);
    }

    /**
     * 保存文章
     *
     * @return 文章 id
     */
    public long saveArticle(String title, String description, int vis, String cover_src, String topicName, String inputData,
                            Charset charset) throws IOException {
        // Generates a fresh id, then delegates to the shared overload.
        String id = generateId();
        return saveArticle(title, description, vis, cover_src, topicName, inputData, charset, id);
    }

    /**
     * Shared by both public overloads; it posts a multipart form whose text fields use the given
     * charset and returns the id parsed as a long, so the id must be numeric.
     */
    private long saveArticle(String title, String description, int vis, String cover_src, String topicName, String inputData,
                             Charset charset, String id) throws IOException {
        HttpPost request = new HttpPost(articleAdd);
        ContentType contentType = ContentType.create("text/plain", charset);
        // Called only for its headers; the empty form entity it sets is replaced by the multipart
        // body below.
        addCookieTo(request, null);
        // sender is the id from the validated token, update is always false here, and article_data
        // is the input followed by the footer filled with user name, local time as yyyy-MM-dd
        // HH:mm:ss and a fixed place string.
        request.setEntity(
                MultipartEntityBuilder.create()
                        .addTextBody("id", id)
                        .addTextBody("title", title, contentType)
                        .addTextBody("description", description, contentType)
                        .addTextBody("sender", String.valueOf(getUser().getId()))
                        .addTextBody("vis", String.valueOf(vis))
                        .addTextBody("cover_src", cover_src, contentType)
                        .addTextBody("topicName", topicName, contentType)
                        .addTextBody("update", "false")
                        .addPart("article_data", new StringBody(inputData + articleFoot.function(user.getName(), dateTimeFormatter.format(LocalDateTime.now()), "地球"), contentType))
                        .setCharset(charset)
                        .build()
        );
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            // Throws unless the status is 200 and RES matches the configured OK value; the id is
            // returned only after that.
            checkJsonResponse(response);
        }
        return Long.parseLong(id);
    }

    /**
     * Publishes a saved article by its id; failures surface as IOException from checkJsonResponse.
     */
    public void sendArticle(long id) throws IOException {
        HttpPost request = new HttpPost(articleSend);
        addCookieTo(request, null, new BasicNameValuePair("id", String.valueOf(id)));
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            checkJsonResponse(response);
        }
    }

    /**
     * Reads the literal "RES" field, while thirdPartyAuth reads the field named by RES_RETURN; if
     * the field is absent the comparison fails and the whole body goes into the exception message.
     */
    public void checkJsonResponse(CloseableHttpResponse response) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != 200) {
            throw new IOException("Failed to get response: " + statusCode);
        }
        String string = EntityUtils.toString(response.getEntity());
        JSONObject jsonObject = JSONObject.parseObject(string);
        if (!RES_RETURN_OK_VALUE.equals(jsonObject.getString("RES"))) {
            throw new IOException("Failed to get response: " + string);
        }
    }

    /**
     * Sets the headers and always replaces the request entity with a UTF-8 form in which key=token
     * comes first, followed by the extra pairs. For example, thirdPartyAuth sends
     * user_cookie=<token>&ServiceProviderName=<name>, while key null with no pairs gives an empty
     * form.
     */
    public void addCookieTo(HttpPost request, String key, BasicNameValuePair... basicNameValuePairs) {
        // addHeader appends a value, while setHeader replaces any earlier token header on the same
        // request.
        request.addHeader("User-Agent", "CodeBookApi");
        request.setHeader("CodeBookLyMblCookie", token);
        List<BasicNameValuePair> params = null;
        if (key != null) {
            params = new ArrayList<>();
            params.add(new BasicNameValuePair(key, token));
        }
        if (basicNameValuePairs != null) {
            if (params != null)
                params.addAll(Arrays.asList(basicNameValuePairs));
            else
                params = Arrays.asList(basicNameValuePairs);
        } else {
            params = new ArrayList<>();
        }
        request.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
    }

    /**
     * Every failure, including IOException, is rethrown unchecked; the four fields of the JSON
     * reply become the returned ThirdPartyAuth.
     */
    public ThirdPartyAuth thirdPartyAuth(String ServiceProviderName) {
        HttpPost httpPost = new HttpPost(thirdPartyPost);
        addCookieTo(httpPost, "user_cookie", new BasicNameValuePair("ServiceProviderName", ServiceProviderName));
        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                throw new RuntimeException("Failed to third party auth, status code: " + statusCode);
            }
            JSONObject jsonObject = JSONObject.parse(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            String res = jsonObject.getString(webConfig.getString("RES_RETURN"));
            if (!res.equals(webConfig.getString("RES_RETURN_OK_VALUE"))) {
                throw new RuntimeException("Failed to third party auth: " + res);
            }
            return new ThirdPartyAuth(
                    jsonObject.getString("systemUserID"),
                    jsonObject.getString("serviceProviderName"),
                    jsonObject.getString("thirdPartyUserID"),
                    jsonObject.getString("thirdPartyKey")
            );
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The config value must be held as an Integer; if the key is absent this throws.
     */
    private int getDiskMirrorSk() {
        Object o = webConfig.get("USER_DISK_MIRROR_SK");
        if (o == null)
            throw new RuntimeException("Failed to get disk mirror sk");
        return (int) o;
    }

    private String getDiskMirrorSystemToken() {
        // The key is used exactly as spelled in the config.
        return webConfig.getString("ARTICLE_DISk_MIRROR_HTTP");
    }

    public User getUser() {
        return user;
    }

    /**
     * Builds a new DiskMirrorApi, and with it a new adapter, on each call.
     */
    public DiskMirrorApi getDiskMirrorApi() {
        return new DiskMirrorApi(getDiskMirrorSystemToken(), getDiskMirrorSk(), getUser());
    }

    @Override
    public void close() throws IOException {
        // Shuts down the pooled client; instance requests made after this fail.
        httpClient.close();
    }
}
