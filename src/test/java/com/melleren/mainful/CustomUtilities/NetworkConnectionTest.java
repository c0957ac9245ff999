/*
 * Tests NetworkConnection against an in-process HTTP server whose one handler records the latest
 * request's headers in a shared field. The handler answers with the status taken from the path and
 * echoes the body. Each test reads that field right after the call it checks.
 */
package com.melleren.mainful.CustomUtilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules every screen's request rests on, against a small server that answers the status
 * named in the path (/status/503) and echoes the POST body.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkConnectionTest
{
    private HttpServer server;
    private String base;
    /**
     * Overwritten by every request the server handles, so only the latest request's headers
     * survive and a test must read them right after the call in question.
     */
    private Headers lastHeaders;

    @Before
    public void StartServer() throws Exception
    {
        // Port 0 lets the system pick a free loopback port, so tests never clash over a fixed one;
        // the real port is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            lastHeaders = exchange.getRequestHeaders();
            String[] path = exchange.getRequestURI().getPath().split("/");
            // Splitting a path such as /status/503 gives an empty first piece, then status, then
            // 503, so the third piece is the status; a shorter path answers 200.
            int status = path.length > 2 ? Integer.parseInt(path[2]) : 200;
            // A GET sends no body, so its echo is just the answer: prefix.
            byte[] body = ("answer:" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/status/";
    }

    @After
    public void StopServer()
    {
        server.stop(0);
    }

    @Test
    public void AnswersBodyOn200_MaintenanceOn503_EmptyOtherwise() throws Exception
    {
        NetworkConnection connection = new NetworkConnection("", "spec");

        // The expected answer ends with a newline the server never sent.
        assertEquals("answer:{\"Page\":1}\n", connection.SendPostRequest(new JSONObject().put("Page", 1), base + "200", ""));
        // Only 503 maps to the Maintenance marker; 404 and 500 both become an empty string, so a
        // caller cannot tell them apart.
        assertEquals("Maintenance", connection.SendGetRequest(base + "503", ""));
        assertEquals("", connection.SendGetRequest(base + "404", ""));
        assertEquals("", connection.SendPostRequest(new JSONObject(), base + "500", ""));
        // Nothing listens there: an I/O error is an empty answer too.
        server.stop(0);
        assertEquals("", connection.SendGetRequest(base + "200", ""));
    }

    @Test
    public void SendsAuthorizationOnlyWithAToken_CityOnlyWhenGiven()
    {
        // A null token and an empty one both leave out Authorization, and an empty city leaves out
        // City, while PhoneSpec always carries the second constructor argument.
        new NetworkConnection(null, "spec").SendGetRequest(base + "200", "");
        assertNull(lastHeaders.getFirst("Authorization"));
        assertNull(lastHeaders.getFirst("City"));
        assertEquals("spec", lastHeaders.getFirst("PhoneSpec"));

        new NetworkConnection("", "spec").SendGetRequest(base + "200", "");
        assertNull(lastHeaders.getFirst("Authorization"));

        new NetworkConnection("abc", "spec").SendPostRequest(new JSONObject(), base + "200", "Bandung");
        assertEquals("Bearer abc", lastHeaders.getFirst("Authorization"));
        assertEquals("Bandung", lastHeaders.getFirst("City"));
        assertEquals("application/json", lastHeaders.getFirst("Content-Type"));
    }
}
