/*
 * Serves the session-grid REST resource. It reads a stored "sessions" record by id, enriches the
 * grid found under that record's application name, and routes delete, create and update requests
 * to the grid helpers of BaseResource. Creation either queues a task when the request asks for
 * async, or runs at once after an authorization check that answers 403 to users who are not admins
 * and lack permission 5. The application name serves as the grid's name and id throughout.
 */
package xsa.applications.sessions.resources;

import com.ibm.websphere.rest.RenderUtils;
import com.ibm.ws.xsa.datacaches.resources.BaseResource;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import xsa.sessiongrids.rest.resources.Sessiongrids;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.groovy.bindings.AccessControlsBindings;

public class Sessions extends BaseResource {

    private final static String CLASS_NAME = Sessions.class.getCanonicalName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME);

    public static Object getSession(final String id) {

        final String SESSIONS_RESOURCE = "sessions";
        Object session = null;

        final Map sessionResource = getResource(SESSIONS_RESOURCE, id);
        // appName stays null when no record exists, and the method then returns null.
        final String appName = sessionResource != null ? (String) sessionResource.get("appName") : null;

        String gridCap = null;

        if (sessionResource != null) {

            // retrieve the session grid keyed by application name
            session = Sessiongrids.getSessiongrid(appName);

            // look up the grid cap for this application
            final Integer storedGridCap = (Integer) GlobalContext.zget("/appliance/gridCaps/" + appName);
            if (storedGridCap != null) {
                gridCap = storedGridCap.toString();
            } else {
                // A missing cap is reported as the string "-1" instead of being left out, so an
                // enriched session always carries this field.
                gridCap = "-1";
            }

            // Extra fields are added only when the grid lookup returns a Map; any other result is
            // returned unchanged.
            if (session instanceof Map) {
                ((Map) session).put("name", appName);
                ((Map) session).put("id", appName);
                ((Map) session).put("ownerid", sessionResource.get("ownerid"));
                ((Map) session).put("external-securityChoices", sessionResource.get("security"));
                ((Map) session).put("external-replicationType", sessionResource.get("replication"));
                ((Map) session).put("external-gridCap", gridCap);

                final List catalogServers = (List) GlobalContext.zget("/appliance/catalogServers");
                if (catalogServers != null) {
                    final StringBuilder hoststring = new StringBuilder();
                    // hostSeen puts a comma before every entry but the first, so two servers give
                    // "h1:p1,h2:p2". An empty list gives an empty string.
                    boolean hostSeen = false;
                    for (final Map catalogServer : (List<Map>) catalogServers) {
                        if (hostSeen) {
                            hoststring.append(",");
                        } else {
                            hostSeen = true;
                        }
                        hoststring.append((String) catalogServer.get("hostName"));
                        hoststring.append(":");
                        hoststring.append((String) catalogServer.get("orbPort"));
                    }
                    ((Map) session).put("catalogHostPort", hoststring.toString());
                }
            }

        }

        return session;
    }

    public static Object deleteSession(final String id) {

        Object returnVal = null;
        final Map resource = getResource("sessions", id);
        if (resource != null) {
            // The delete task uses the record id and its appName. A missing record yields false
            // and creates no task.
            returnVal = Boolean.valueOf(createDeleteGridTask("session", "sessions", id, (String) resource.get("appName")));
        } else {
            returnVal = Boolean.valueOf(false);
        }
        return returnVal;
    }

    protected static boolean taskCreate(final Map<String, Object> resource, final Integer id) {
        boolean taskCreate = false;
        if (resource != null) {
            // id and name are written into the caller's map, so the map passed in is changed
            // before the task is created.
            resource.put("id", id);
            resource.put("name", resource.get("appName"));

            taskCreate = createCreateGridTask("session", "sessions", id, (String) resource.get("appName"),
                                              (List) GlobalContext.zget("/user/session#permissions"),
                                              resource);
        }

        return taskCreate;
    }

    protected static Object serialCreate(final Map<String, Object> resource, final Integer id) {

        final String method = "serialCreate";

        boolean userAuthorized = false;
        try {
            final List permissions = (List) GlobalContext.zget("/user/session#permissions");
            // Either source authorizes the user: the value 5 in the session's permission list, or
            // admin status.
            if (permissions != null && permissions.contains(Integer.valueOf(5))) {
                userAuthorized = true;
            }
            if ((Boolean) new AccessControlsBindings().isAdmin(GlobalContext.zget("/user/session#id"))) {
                userAuthorized = true;
            }
        } catch (Exception e) {
            LogHelper.log(
                    logger,
                    Level.SEVERE,
                    CLASS_NAME,
                    method,
                    "Could not determine if the user is authorized to create a data cache",
                    e);
        }
        if (userAuthorized == false) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, method, "The user {0} is not authorized to create a grid", new Object[] { GlobalContext.zget("/user/session#username") });
            return RenderUtils.renderError(403, "RM08008");
        }

        // These are the same id and name fields that taskCreate sets before it creates its task.
        resource.put("id", id);
        resource.put("name", resource.get("appName"));

        return Sessiongrids.createSessiongrid(resource, id, false);

    }

    public static Object createSession(final Map<String, Object> resource, final Integer id) {

        final String async = (String) resource.get("async");
        // Only the string "true", in any letter case, selects the task path, whose boolean result
        // is returned boxed. A missing or different value runs the authorized synchronous path.
        if (async != null && async.equalsIgnoreCase("true")) {
            return taskCreate(resource, id);
        } else {
            return serialCreate(resource, id);
        }
    }

    public static Boolean updateSession(final Map<String, Object> resource) {

        // Delegates entirely to updateResource with the same type and collection names that the
        // delete and create paths use.
        return updateResource("session", "sessions", resource);
    }
}
