/*
 * Tests LyMblApi against one BlogServerStub shared by all the tests, which knows alice (id 7) and
 * bob (id 8). The shared api uses a cookie taken straight from the server, so most tests never
 * touch the login route. Checks read back what the server recorded: articles, mails and login
 * request counts.
 */
package top.elvavia.codeBook.api.lyMbl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.BlogServerStub;
import top.elvavia.utils.dataContainer.KeyValue;

import static org.junit.jupiter.api.Assertions.*;

class LyMblApiTest {
    private static BlogServerStub server;
    private static LyMblApi api;

    @BeforeAll
    static void start() throws IOException {
        // Each array is {id, acc, name, password}; alice's non-ASCII name checks that cookie
        // decoding and the default mail title keep the characters intact.
        server = new BlogServerStub(new String[]{"7", "alice", "爱丽丝", "secret"}, new String[]{"8", "bob", "Bob", "pw"});
        // server.login hands out a cookie without going through the /login route, so loginRequests
        // counts only LyMblApi.login calls.
        api = LyMblApi.parse(server.login("alice", "secret"), server.systemToken());
    }

    @AfterAll
    static void stop() throws IOException {
        api.close();
        server.stop();
    }

    @Test
    void loginCountsEveryCallAndRefusesTheFourthBeforeSendingIt() throws IOException {
        // One counted request with a wrong password, which the server refuses.
        assertThrows(IOException.class, () -> LyMblApi.login("bob", "wrong", server.systemToken(), server.loginToken()));
        // Two successful logins make three counted calls in all, so the next call is the fourth.
        for (int i = 0; i < 2; i++) {
            try (LyMblApi bob = LyMblApi.login("bob", "pw", server.systemToken(), server.loginToken())) {
                assertEquals(8, bob.getUser().getId());
            }
        }
        int requests = server.loginRequests.get();
        assertThrows(IOException.class, () -> LyMblApi.login("bob", "pw", server.systemToken(), server.loginToken()));
        // An unchanged count shows the fourth login was refused without a request being sent.
        assertEquals(requests, server.loginRequests.get());
    }

    @Test
    void parseReadsTheUserOfASavedTokenAndRefusesAnUnknownOne() {
        assertEquals("alice", api.getUser().getAcc());
        assertEquals("爱丽丝", api.getUser().getName());
        // The server decodes an unknown cookie as the visitor account, and parse is expected to
        // reject that with IOException.
        assertThrows(IOException.class, () -> LyMblApi.parse("unknown", server.systemToken()));
    }

    @Test
    void sendMailToUsesTheGivenOrTheDefaultTitle() {
        assertTrue(api.sendMailTo("8", "<p>a</p>", "Hi"));
        assertTrue(api.sendMailTo("8", "<p>b</p>"));
        // The mail list is shared by all tests, so the two mails sent here are read from its end.
        Map<String, String> last = server.mails.get(server.mails.size() - 1);
        assertEquals("<p>b</p>", last.get("mailDate"));
        // With no title given, the title is built from the sender's name.
        assertEquals("来自 爱丽丝 的邮件", last.get("mailTitle"));
        assertEquals("Hi", server.mails.get(server.mails.size() - 2).get("mailTitle"));
    }

    @Test
    void generateIdGivesANewIdEachCall() throws IOException {
        assertNotEquals(api.generateId(), api.generateId());
    }

    @Test
    void saveArticleAppendsTheFooterThatNamesTheAuthor() throws IOException {
        // This overload takes the cover as a string and returns only the article id.
        long id = api.saveArticle("T", "D", 1, "cover", "topic", "正文", StandardCharsets.UTF_8);
        Map<String, String> article = server.articles.get(id);
        assertEquals("7", article.get("sender"));
        String text = article.get("article_data");
        // The footer follows the text after a blank line and a "------" rule, then names the
        // author.
        assertTrue(text.startsWith("正文\n\n------\n"), text);
        assertTrue(text.contains("作者：爱丽丝\n"), text);
        assertTrue(text.endsWith("每次保存都会自动的追加记录)"), text);
    }

    @Test
    void saveArticleWithACoverUploadsItToTheUserSpace() throws IOException {
        byte[] cover = {1, 2, 3, 4};
        KeyValue<Long, String> saved = api.saveArticle(api.getDiskMirrorApi(), "T", "D", 1,
                new ByteArrayInputStream(cover), "topic", "text", StandardCharsets.UTF_8, false);
        // The cover is stored under userId 7, type Binary, then Article/Image/{article
        // id}/cover.webp.
        assertTrue(saved.getValue().endsWith("/7/Binary/Article/Image/" + saved.getKey() + "/cover.webp"), saved.getValue());
        assertEquals(saved.getValue(), server.articles.get(saved.getKey()).get("cover_src"));
        // Reads the four bytes back from the server's download route and then expects end of
        // stream.
        try (InputStream in = new URL(saved.getValue()).openStream()) {
            assertArrayEquals(cover, new byte[]{(byte) in.read(), (byte) in.read(), (byte) in.read(), (byte) in.read()});
            assertEquals(-1, in.read());
        }
        String withSk = api.saveArticle(api.getDiskMirrorApi(), "T", "D", 1,
                new ByteArrayInputStream(cover), "topic", "text", StandardCharsets.UTF_8, true).getValue();
        assertTrue(withSk.contains("?sk="), withSk);
    }

    @Test
    void sendArticlePublishesASavedArticleAndFailsForAnUnknownId() throws IOException {
        long id = api.saveArticle("T", "D", 1, "cover", "topic", "text", StandardCharsets.UTF_8);
        api.sendArticle(id);
        assertEquals("true", server.articles.get(id).get("sent"));
        // An unknown id gets RES "no such article" rather than the ok value, and that is expected
        // to throw.
        assertThrows(IOException.class, () -> api.sendArticle(id + 1000));
    }

    @Test
    void refusedSavesAndSendsReleaseTheirConnections() throws IOException {
        String cookie = server.login("alice", "secret");
        // Logging out after parse ends the session on the server, so every later save or send gets
        // a 403.
        try (LyMblApi expired = LyMblApi.parse(cookie, server.systemToken())) {
            server.logout(cookie);
            // More refusals than the 20 connections of a route: a leaked one would block the next call.
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
                for (int i = 0; i < 21; i++) {
                    assertThrows(IOException.class, () -> expired.saveArticle("T", "D", 1, "cover", "topic", "text", StandardCharsets.UTF_8));
                    assertThrows(IOException.class, () -> expired.sendArticle(1));
                }
            });
        }
    }

    @Test
    void aGrantFromThirdPartyAuthChecksAndAForgedOneDoesNot() throws IOException {
        // whoAmI records a grant with a random key; its systemUserID is alice's id and its
        // thirdPartyUserID her acc.
        ThirdPartyAuth auth = api.thirdPartyAuth("github");
        assertEquals("7", auth.getSystemUserID());
        assertEquals("github", auth.getServiceProviderName());
        // The caller's own client routes the blog host to the stand-in.
        HttpHost stand = HttpHost.create(server.url(""));
        // The route planner sends every request to the local server, whatever host
        // checkThirdPartyAuth targets.
        try (CloseableHttpClient client = HttpClients.custom()
                .setRoutePlanner((target, request, context) -> new HttpRoute(stand)).build()) {
            assertTrue(LyMblApi.checkThirdPartyAuth(client, auth));
            // A key the server never issued fails /b/auth/check with 403.
            assertFalse(LyMblApi.checkThirdPartyAuth(client, new ThirdPartyAuth("7", "github", "alice", "forged")));
        }
    }

    @Test
    void getLoginAuthorizationLinkNamesTheProviderAndTheSuccessUrl() {
        // The successUrl is passed already encoded and appears in the link unchanged.
        assertEquals("https://www.blog-service.example/b/auth/create?ServiceProviderName=github&successUrl=https%3A%2F%2Fa.example",
                LyMblApi.getLoginAuthorizationLink("github", "https%3A%2F%2Fa.example"));
    }

    @Test
    void closeReleasesTheClient() throws IOException {
        LyMblApi closed = LyMblApi.parse(server.login("alice", "secret"), server.systemToken());
        closed.close();
        // After close, a call is expected to throw IllegalStateException instead of making a
        // request.
        assertThrows(IllegalStateException.class, closed::generateId);
    }
}
