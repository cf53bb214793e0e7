/*
 * Drives the example host over real HTTP, with one shared server on a free port, checking each
 * job's reply text, JSON or error key. All tests share the host's process-wide context, so rows
 * and grids that one test creates stay for the others. Create-now calls are checked at once, while
 * deletes and async creates run as background tasks and are checked by polling the read with
 * awaitRead. Users and permissions are passed as the headers the host's sign-in reads.
 */
package xsa.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import groovy.json.JsonSlurper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Each job that the README lists, and the user mistakes that it answers, through the example host. */
class ExampleHostTest {

    /**
     * User 7 with permissions 2 and 5, given as header name and value pairs.
     */
    private static final String[] CREATOR = { "X-User-Id", "7", "X-User-Permissions", "2,5" };
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static HttpServer server;

    @BeforeAll
    static void start() throws Exception {
        // Set before start, since start reads xsa.admins once; user 9 is the admin.
        System.setProperty("xsa.admins", "9");
        // Port 0 lets the system choose; send reads the real port from the server.
        server = ExampleHost.start(0);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * Headers come as name, value pairs; with none, no user header is set and the host sees no
     * user.
     */
    private static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + server.getAddress().getPort() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static Object json(HttpResponse<String> response) {
        return new JsonSlurper().parseText(response.body());
    }

    /**
     * The key is read from the error map's key entry, which the host sends as JSON.
     */
    private static void assertError(int status, String key, HttpResponse<String> response) {
        assertEquals(status, response.statusCode());
        assertEquals(key, ((Map<?, ?>) json(response)).get("key"));
    }

    /** Task jobs are checked by polling the read, for five seconds at most. */
    private static HttpResponse<String> awaitRead(String path, int status) throws Exception {
        HttpResponse<String> response = send("GET", path, null);
        // Fifty tries 100 ms apart give the five seconds; the last response is asserted whether or
        // not it matched.
        for (int i = 0; i < 50 && response.statusCode() != status; i++) {
            Thread.sleep(100);
            response = send("GET", path, null);
        }
        assertEquals(status, response.statusCode());
        return response;
    }

    @Test
    void sessionGrids() throws Exception {
        // A create answers the text true.
        assertEquals("true", send("POST", "/appliance/datacaches/session", "{\"appName\":\"shop\"}", CREATOR).body());
        assertEquals("shop", ((Map<?, ?>) ((List<?>) json(send("GET", "/appliance/datacaches/session", null))).get(0)).get("appName"));
        Map<?, ?> grid = (Map<?, ?>) json(send("GET", "/appliance/datacaches/session/shop", null));
        assertEquals("shop", grid.get("gridName"));
        // The catalog host and port come from the default catalog server setting, as
        // xsa.catalogServers is not set here.
        assertEquals("localhost:2809", grid.get("catalogHostPort"));
        HttpResponse<String> update = send("PUT", "/appliance/datacaches/session/shop", "{}");
        assertEquals(200, update.statusCode());
        assertEquals("{gridName=shop, appName=shop}", update.body().trim());

        // An empty body has no appName and is answered 404 XSA30002; creating shop a second time
        // gives 400 nameInUse.
        assertError(404, "XSA30002", send("POST", "/appliance/datacaches/session", "{}", CREATOR));
        assertError(400, "datacaches.base.nameInUse", send("POST", "/appliance/datacaches/session", "{\"appName\":\"shop\"}", CREATOR));
        assertError(404, "XSA30001", send("GET", "/appliance/datacaches/session/none", null));
        assertError(404, "XSA30010", send("PUT", "/appliance/datacaches/session/none", "{}"));
    }

    @ParameterizedTest
    @ValueSource(strings = { "sessions", "dynacaches" })
    void cachesCreateReadUpdateDelete(String kind) throws Exception {
        String path = "/resources/" + kind + "/";
        // Created now by user 7 at id 20, so ownerid reads back as the header's string 7.
        assertEquals("true", send("POST", path + "20", "{\"appName\":\"now-" + kind + "\"}", CREATOR).body());
        Map<?, ?> cache = (Map<?, ?>) json(send("GET", path + "20", null));
        assertEquals("now-" + kind, cache.get("name"));
        assertEquals("7", cache.get("ownerid"));
        assertEquals("true", send("PUT", path + "20", "{\"security\":\"ssl\"}").body());
        assertEquals("ssl", ((Map<?, ?>) json(send("GET", path + "20", null))).get("external-securityChoices"));
        // The delete is queued, so the read is polled until it answers 404.
        assertEquals("true", send("DELETE", path + "20", null).body());
        awaitRead(path + "20", 404);

        // async true queues the create; the read is polled until it finds the row.
        assertEquals("true", send("POST", path + "21", "{\"appName\":\"task-" + kind + "\",\"async\":\"true\"}", CREATOR).body());
        assertEquals("task-" + kind, ((Map<?, ?>) json(awaitRead(path + "21", 200))).get("name"));

        // Id 99 is never created: update and delete answer false, and the read gives 404.
        assertEquals("false", send("PUT", path + "99", "{}").body());
        assertEquals("false", send("DELETE", path + "99", null).body());
        assertEquals(404, send("GET", path + "99", null).statusCode());
    }

    /** Without permission 5 only an admin creates now; the cache id is no user id. */
    @ParameterizedTest
    @ValueSource(strings = { "sessions", "dynacaches" })
    void createNowNeedsPermissionOrAdmin(String kind) throws Exception {
        String path = "/resources/" + kind + "/9";
        // User 8 has only permission 2 and is not in xsa.admins, so the create is refused with 403
        // RM08008; user 9 is the admin and needs no permission header.
        assertError(403, "RM08008", send("POST", path, "{\"appName\":\"denied-" + kind + "\"}", "X-User-Id", "8", "X-User-Permissions", "2"));
        assertEquals("true", send("POST", path, "{\"appName\":\"admin-" + kind + "\"}", "X-User-Id", "9").body());
    }

    @Test
    void actions() throws Exception {
        // Actions for session 3 as user 7 in en-US: the first is Delete and the second, Clear, is
        // disabled; for session 4 the first is enabled.
        List<?> user = (List<?>) json(send("GET", "/resources/sessions/actions?id=3", null, "X-User-Id", "7", "Accept-Language", "en-US,en;q=0.8"));
        assertEquals("Delete", ((Map<?, ?>) user.get(0)).get("name"));
        assertEquals("Clear", ((Map<?, ?>) user.get(1)).get("name"));
        assertEquals(true, ((Map<?, ?>) user.get(1)).get("disabled"));
        assertEquals(false, ((Map<?, ?>) ((List<?>) json(send("GET", "/resources/sessions/actions?id=4", null, "X-User-Id", "7"))).get(0)).get("disabled"));
        // For a dynacache with status 3, the first action is disabled for user 7 but enabled for
        // admin 9.
        assertEquals(true, ((Map<?, ?>) ((List<?>) json(send("GET", "/resources/dynacaches/actions?status=3", null, "X-User-Id", "7"))).get(0)).get("disabled"));
        assertEquals(false, ((Map<?, ?>) ((List<?>) json(send("GET", "/resources/dynacaches/actions?status=3", null, "X-User-Id", "9"))).get(0)).get("disabled"));
    }
}
