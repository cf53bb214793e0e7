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

        final String method = "getSession";
        final String SESSIONS_RESOURCE = "sessions";
        Object mbeanResponse = null;

        final Map sessionResource = getResource(SESSIONS_RESOURCE, id);
        final String uid = sessionResource != null ? (String) sessionResource.get("appName") : null;

        String storeName = "";
        String numapps = null;

        if (sessionResource != null) {

            // retrieve the session grid keyed by application name
            mbeanResponse = Sessiongrids.getSessiongrid(uid);

            // look up the grid cap for this application
            final Integer numappsint = (Integer) GlobalContext.zget("/appliance/gridCaps/" + uid);
            if (numappsint != null) {
                numapps = numappsint.toString();
            } else {
                numapps = "-1";
            }

            if (mbeanResponse != null && mbeanResponse instanceof Map) {
                ((Map) mbeanResponse).put("name", uid);
                ((Map) mbeanResponse).put("id", uid);
                ((Map) mbeanResponse).put("ownerid", sessionResource.get("ownerid"));
                ((Map) mbeanResponse).put("external-securityChoices", sessionResource.get("security"));
                ((Map) mbeanResponse).put("external-replicationType", sessionResource.get("replication"));
                ((Map) mbeanResponse).put("external-gridCap", numapps);

                final List catalogServers = (List) GlobalContext.zget("/appliance/catalogServers");
                if (catalogServers != null) {
                    final StringBuilder hoststring = new StringBuilder();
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
                    ((Map) mbeanResponse).put("catalogHostPort", hoststring.toString());
                }
            }

        }

        return mbeanResponse;
    }

    public static Object deleteSession(final String id) {

        Object returnVal = null;
        final Map resource = getResource("sessions", id);
        if (resource != null) {
            returnVal = Boolean.valueOf(createDeleteGridTask("session", "sessions", id, (String) resource.get("appName")));
        } else {
            returnVal = Boolean.valueOf(false);
        }
        return returnVal;
    }

    protected static boolean taskCreate(final Map<String, Object> resource, final Integer userId) {
        boolean taskCreate = false;
        if (resource != null) {
            resource.put("id", userId);
            resource.put("name", resource.get("appName"));

            taskCreate = createCreateGridTask("session", "sessions", userId, (String) resource.get("appName"),
                                              (List) GlobalContext.zget("/user/session#permissions"),
                                              resource);
        }

        return taskCreate;
    }

    protected static Object serialCreate(final Map<String, Object> resource, final Integer userId) {

        final String method = "serialCreate";

        boolean userAuthorized = false;
        try {
            final List permissions = (List) GlobalContext.zget("/user/session#permissions");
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

        resource.put("id", userId);
        resource.put("name", resource.get("appName"));

        return Sessiongrids.createSessiongrid(resource, userId, false);

    }

    public static Object createSession(final Map<String, Object> resource, final Integer userId) {

        final String async = (String) resource.get("async");
        if (async != null && async.equalsIgnoreCase("true")) {
            return taskCreate(resource, userId);
        } else {
            return serialCreate(resource, userId);
        }
    }

    public static Boolean updateSession(final Map<String, Object> resource) {

        final String method = "updateSession";
        return updateResource("session", "sessions", resource);
    }
}
