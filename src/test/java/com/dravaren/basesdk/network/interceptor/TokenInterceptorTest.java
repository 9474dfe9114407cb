/*
 * Runs TokenInterceptor inside a real OkHttp client against a loopback HttpServer. The server
 * records each request's token header and answers JSON whose code the test sets beforehand. The
 * message in that JSON carries the running request count. Each test sets code, calls get(), then
 * checks three things: the body the caller received, the tokens the server saw, and the
 * interceptor's log lines that Robolectric's ShadowLog captured.
 */
package com.dravaren.basesdk.network.interceptor;

import com.dravaren.basesdk.login.info.LoginInfoStore;
import com.solvevex.huiben.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TokenInterceptorTest {

    private HttpServer server;
    /** The token header of each request the server got (null: none). */
    private final List<String> tokens = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it.
     */
    private volatile int code;

    @Before
    public void setUp() throws IOException {
        TestSupport.device();
        // Port 0 lets the system choose a free port, and get() reads it back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            tokens.add(ex.getRequestHeaders().getFirst("token"));
            // The message shows which request produced the body: after the second request
            // tokens.size() is 2, so the msg reads "answer 2".
            byte[] body = ("{\"code\":" + code + ",\"msg\":\"answer " + tokens.size() + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            // Sending the exact length lets OkHttp read the body to its end without waiting for
            // the connection to close.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** A request carrying the token as the service calls do. */
    private String get() throws IOException {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new TokenInterceptor()).build();
        Request request = new Request.Builder().url("http://127.0.0.1:" + server.getAddress().getPort() + "/api")
                .header("token", "expired").build();
        // try-with-resources closes the response, which gives the connection back to the client.
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }

    @Test
    public void expiredTokenReLogsInAndRetriesOnceWithTheToken() throws IOException {
        // With code 1001 the interceptor logs in again and repeats the request with the stored
        // token. The caller gets the second answer, and "refreshToken" is logged exactly once.
        code = 1001;
        assertEquals("{\"code\":1001,\"msg\":\"answer 2\"}", get());
        assertEquals(Arrays.asList("expired", LoginInfoStore.getToken()), tokens);
        assertEquals(1, ShadowLog.getLogsForTag("TokenInterceptor").stream()
                .filter(log -> log.msg.equals("refreshToken")).count());
    }

    @Test
    public void otherAnswersPassThroughWholeWithoutReLogin() throws IOException {
        // With any other code, here 2001, the first answer comes back unchanged after a single
        // request and nothing is logged.
        code = 2001;
        assertEquals("{\"code\":2001,\"msg\":\"answer 1\"}", get());
        assertEquals(1, tokens.size());
        assertEquals(0, ShadowLog.getLogsForTag("TokenInterceptor").size());
    }
}
