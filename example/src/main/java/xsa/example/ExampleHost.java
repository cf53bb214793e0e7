// Example host: does the web runtime's part for the handlers and bindings, serving them over
// HTTP on localhost, with a sign-in stand-in that takes the user from request headers.
package xsa.example;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import groovy.json.JsonOutput;
import groovy.json.JsonSlurper;
import groovy.lang.Closure;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xsa.applications.dynacaches.DynacachesBindings;
import xsa.applications.dynacaches.resources.Dynacaches;
import xsa.applications.sessions.SessionsBindings;
import xsa.applications.sessions.resources.Sessions;
import xsa.sessiongrids.rest.resources.Sessiongrids;

import zero.core.context.GlobalContext;
import zero.core.groovysupport.bindings.InvokeBindings;

/**
 * Serves every path through one handler that fills the global context for the request, routes it
 * to the resource and binding code, and turns the outcome into a status and a text or JSON body.
 * The settings and the per-request values all live in the one GlobalContext, so start must run
 * before any request and requests must not overlap.
 */
public class ExampleHost {

    /**
     * Matches a single path segment after the grid collection: /appliance/datacaches/session/shop
     * gives group 1 shop. A trailing slash or a deeper path fails, since matches() needs the whole
     * path.
     */
    private static final Pattern GRID = Pattern.compile("/appliance/datacaches/session/([^/]+)");
    /**
     * Group 1 chooses the kind and group 2 is the id or the word actions, e.g.
     * /resources/dynacaches/20 gives dynacaches and 20.
     */
    private static final Pattern RESOURCE = Pattern.compile("/resources/(sessions|dynacaches)/([^/]+)");

    public static void main(String[] args) throws IOException {
        // Integer.getInteger gives 8080 when xsa.port is unset or not a number.
        HttpServer server = start(Integer.getInteger("xsa.port", 8080));
        System.out.println("serving on http://localhost:" + server.getAddress().getPort());
    }

    /** Reads the settings and serves on localhost at port (0 for a free one). */
    public static HttpServer start(int port) throws IOException {
        // Admin ids stay strings, e.g. xsa.admins=9 gives [9], which the access controls compare
        // with String.valueOf of the user id.
        GlobalContext.zput("/config/admins", split(System.getProperty("xsa.admins", "")));
        List<Map<String, String>> catalogServers = new ArrayList<Map<String, String>>();
        // Each item must be host:port and is cut at the last colon, so localhost:2809 gives
        // hostName localhost and orbPort 2809. An item with no colon makes substring throw, and
        // start fails.
        for (String hostPort : split(System.getProperty("xsa.catalogServers", "localhost:2809"))) {
            Map<String, String> catalogServer = new HashMap<String, String>();
            catalogServer.put("hostName", hostPort.substring(0, hostPort.lastIndexOf(':')));
            catalogServer.put("orbPort", hostPort.substring(hostPort.lastIndexOf(':') + 1));
            catalogServers.add(catalogServer);
        }
        GlobalContext.zput("/appliance/catalogServers", catalogServers);
        // Bound to the loopback address only; a backlog of 0 leaves the queue length to the
        // system.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // no executor: requests are handled one at a time, as the request context is global
        server.createContext("/", ExampleHost::handle);
        server.start();
        return server;
    }

    /**
     * Splits on commas, trims each item and skips blank ones, so " 2, 5,," gives [2, 5] and an
     * empty string gives an empty list.
     */
    private static List<String> split(String list) {
        List<String> items = new ArrayList<String>();
        for (String item : list.split(",")) {
            if (!item.isBlank()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    /**
     * Sets the request's user, language, writer and reply slots, routes, then picks the reply in
     * this order. A status set during routing wins, together with its error map. Next comes any
     * text written to the writer, then a null result as a 404 with no body, and otherwise the
     * result as JSON. Any exception, including a bad permission number or body, becomes a 500
     * carrying the exception's text.
     */
    private static void handle(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        List<Integer> permissions = new ArrayList<Integer>();
        int status = 200;
        Object reply;
        try {
            // the sign-in stand-in
            for (String permission : split(Objects.toString(headers.getFirst("X-User-Permissions"), ""))) {
                permissions.add(Integer.valueOf(permission));
            }
            String lang = headers.getFirst("Accept-Language");
            // A missing header gives null, which the context removes, so no user from an earlier
            // request is left behind.
            GlobalContext.zput("/user/session#id", headers.getFirst("X-User-Id"));
            GlobalContext.zput("/user/session#username", headers.getFirst("X-User-Name"));
            GlobalContext.zput("/user/session#permissions", permissions);
            // Only the first tag counts, e.g. en-US,en;q=0.8 gives en-US.
            GlobalContext.zput("/user/lang", lang == null ? null : lang.split("[,;]")[0].trim());
            StringWriter text = new StringWriter();
            // Status and error are cleared for each request so that one left by an earlier request
            // is not sent again.
            GlobalContext.zput("/request/writer", new PrintWriter(text, true));
            GlobalContext.zput("/request/status", null);
            GlobalContext.zput("/request/error", null);

            Object result = route(exchange);
            if (GlobalContext.zget("/request/status") != null) {
                status = (Integer) GlobalContext.zget("/request/status");
                reply = GlobalContext.zget("/request/error");
            } else if (text.getBuffer().length() > 0) {
                reply = text.toString();
            } else if (result == null) {
                status = 404;
                reply = null;
            } else {
                reply = result;
            }
        } catch (Exception e) {
            status = 500;
            reply = Map.of("status", 500, "message", String.valueOf(e));
        }
        // A String reply such as true is sent as it is, null as an empty body, and anything else
        // as JSON.
        byte[] bytes = (reply == null ? "" : reply instanceof String ? (String) reply : JsonOutput.toJson(reply)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply instanceof String ? "text/plain" : "application/json");
        // -1 tells the server that no body follows; 0 would ask for a chunked body.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Hands the request to its handler; null for a path that has none. */
    @SuppressWarnings("unchecked")
    private static Object route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        // An empty body becomes an empty mutable map so that the PUT branches can put the id. A
        // non-empty body must be a JSON object, or the cast throws and handle answers 500.
        byte[] content = exchange.getRequestBody().readAllBytes();
        Map<String, Object> body = content.length == 0 ? new HashMap<String, Object>() : (Map<String, Object>) new JsonSlurper().parse(content);
        Matcher matcher;
        if (path.equals("/appliance/datacaches/session")) {
            // POST creates; every other method lists.
            return method.equals("POST") ? Sessiongrids.createSessiongrid(body) : Sessiongrids.getSessiongrids(null, null);
        }
        if ((matcher = GRID.matcher(path)).matches()) {
            if (method.equals("PUT")) {
                // The id from the path replaces any id in the body.
                body.put("id", matcher.group(1));
                return Sessiongrids.updateSessiongrid(body);
            }
            return Sessiongrids.getSessiongrid(matcher.group(1));
        }
        if (!(matcher = RESOURCE.matcher(path)).matches()) {
            // handle turns this null into a 404.
            return null;
        }
        boolean sessions = matcher.group(1).equals("sessions");
        String id = matcher.group(2);
        // The word actions is taken here, before the method switch, so it cannot name a cache.
        if (id.equals("actions")) {
            // the actions, got the way the runtime gets a binding's closures
            InvokeBindings bindings = sessions ? new SessionsBindings() : new DynacachesBindings();
            Map<String, Object> variables = new HashMap<String, Object>();
            bindings.addVariables(variables);
            // With no query, String.valueOf gives "null", the pattern finds nothing and n stays
            // null. ?id=3 on sessions gives 3, while dynacaches read status= instead.
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            Matcher value = Pattern.compile((sessions ? "id" : "status") + "=(\\d+)").matcher(query);
            Long n = value.find() ? Long.valueOf(value.group(1)) : null;
            return ((Closure<Object>) variables.get(sessions ? "_sessionsActions" : "_dynacachesActions")).call(null, n);
        }
        switch (method) {
        case "POST":
            // A POST id that is not a whole number throws NumberFormatException and becomes a 500.
            return sessions ? Sessions.createSession(body, Integer.valueOf(id)) : Dynacaches.createDynacache(body, Integer.valueOf(id));
        case "PUT":
            body.put("id", id);
            return sessions ? Sessions.updateSession(body) : Dynacaches.updateDynacache(body);
        case "DELETE":
            return sessions ? Sessions.deleteSession(id) : Dynacaches.deleteDynacache(id);
        // GET and every method not named above read.
        default:
            return sessions ? Sessions.getSession(id) : Dynacaches.getDynacache(id);
        }
    }
}
