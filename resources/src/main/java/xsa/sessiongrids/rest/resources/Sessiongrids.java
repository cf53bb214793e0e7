package xsa.sessiongrids.rest.resources;

import com.ibm.websphere.rest.RenderUtils;
import com.ibm.ws.xsa.common.Message;
import com.ibm.ws.xsa.datacaches.resources.BaseResource;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.wxs.og.WXSConfig;

public class Sessiongrids extends BaseResource
{

    // define logger name for tracing/logging
    private final static String CLASS_NAME = Sessiongrids.class.getCanonicalName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME);
    /**
     * Used both as the path segment under each tenant and as the template name passed to
     * createGrid.
     */
    public static final String TEMPLATE = "session";
    /**
     * Table name handed to createGrid for session grids.
     */
    public static final String TABLE = "sessions";

    /**
     * GET handler of /appliance/datacaches/session
     */
    @SuppressWarnings("unchecked")
    public static Object getSessiongrids(Object list, Object args)
    {
        final String METHOD_NAME = "getSessiongrids-list";
        if (logger.isLoggable(Level.INFO))
            LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD_NAME, "getSessiongrids-list");

        String basePath = "/appliance/datacaches/session";

        // The list is kept in the global context under the base path, so every GET returns the
        // same stored instance.
        List<Object> sessiongrids = (List<Object>) GlobalContext.zget(basePath);

        // if not, create an 'empty' list
        if (sessiongrids == null) {
            // On the first call an empty list is stored, so later calls find it instead of
            // creating another.
            sessiongrids = new ArrayList<Object>();

            // and save it in the global context
            GlobalContext.zput(basePath, sessiongrids);
        }

        if (sessiongrids != null) {

            if (logger.isLoggable(Level.INFO))
                LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD_NAME, "returning " + sessiongrids);

            return sessiongrids;
        }

        return sessiongrids;
    }

    /**
     * POST handler of /appliance/datacaches/session
     */
    public static Object createSessiongrid(Map<String, Object> resource)
    {
        final String METHOD_NAME = "createSessiongrid";
        if (logger.isLoggable(Level.INFO))
            LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD_NAME, "createSessiongrid");
        // No retry count is given here, so createGrid receives null for it.
        return createSessiongrid(resource, null, true);
    }

    /**
     * POST handler of /appliance/datacaches/session
     */
    public static Object createSessiongrid(Map<String, Object> resource, Integer retryCount)
    {
        final String METHOD_NAME = "createSessiongrid";
        if (logger.isLoggable(Level.INFO))
            LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD_NAME, "createSessiongrid");
        return createSessiongrid(resource, retryCount, true);
    }

    /**
     * POST handler of /appliance/datacaches/session
     */
    public static Object createSessiongrid(Map<String, Object> resource, Integer retryCount, Boolean syncOverride)
    {
        return createTemplateGrid(TABLE, TEMPLATE, resource, retryCount);
    }

    /**
     * Creates a grid of the given table and template; Dynacachegrids creates its grids here too.
     */
    public static Object createTemplateGrid(String table, String template, Map<String, Object> resource, Integer retryCount)
    {
        final String METHOD_NAME = "createSessiongrid";
        if (logger.isLoggable(Level.INFO))
            LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD_NAME, "createSessiongrid with " + resource);

        // get appName from resource, validate it
        String appName = (String) resource.get("appName");
        // if null, something is wrong
        if (appName == null) {
            if (logger.isLoggable(Level.INFO))
                LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD_NAME, "Session grid creation must contain a value for appName in the POST");
            RenderUtils.renderError(404, "XSA30002");
            // Every create path returns a Boolean, with false only after an error has been
            // rendered.
            return false;
        }

        // The name is checked against the entries under /appliance/grids.
        Message valid = validateName(appName, "/appliance/grids");

        String msg = valid.toString();
        // A null text from the validation message means the name passed; any other text is
        // rendered as a 400 with the message key and variables.
        if (msg != null) {
            RenderUtils.renderError(400, valid.getKey(), null, valid.getVariables());
            return false;
        }
        // now create your new resource
        // the 'resource' property needs to be added to the create
        Map<String, Object> resourceProps = new HashMap<String, Object>();
        // The whole request body is nested under "resource" rather than merged into the top-level
        // properties.
        resourceProps.put("resource", resource);

        // call common method in BaseResource
        Message result = BaseResource.createGrid(table, resourceProps, appName, template, null, retryCount);

        // check for an error
        if (result == null) {
            // return okay
            return true;
        }
        else {
            // something is wrong with the request, something incorrect
            // render appropriate output
            RenderUtils.renderError(500, result.getKey(), null, result.getVariables());
            // createGrid returns null on success; any returned message is rendered as a 500.
            return false;
        }
    }

    /**
     * GET handler of /appliance/datacaches/session/{appName}
     */
    public static Object getSessiongrid(String appName)
    {
        return getTemplateGrid(TEMPLATE, appName);
    }

    /**
     * Reads a grid of the given template; Dynacachegrids reads its grids here too.
     */
    @SuppressWarnings("unchecked")
    public static Object getTemplateGrid(String template, String appName)
    {
        Map<String, String> props = null;
        final String METHOD_NAME = "getSessiongrid-get";
        if (logger.isLoggable(Level.INFO))
            LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD_NAME, "getSessiongrid-get");

        // get basic properties for this sessiongrid
        String basePath = "/appliance/tenants/" + appName + "/" + template;
        // Per-tenant path, e.g. appName "shop" gives "/appliance/tenants/shop/session", with the
        // XML files stored beneath it.
        Object tenantProps = GlobalContext.zget(basePath);
        // get ogxml and deploymentxml files too
        Object objectGridXML = GlobalContext.zget(basePath + "/objectgridXML");
        Object deploymentXML = GlobalContext.zget(basePath + "/deploymentXML");

        // if all null, there are no grids of that type. render message
        if ((tenantProps == null) && (objectGridXML == null) && (deploymentXML == null)) {
            if (logger.isLoggable(Level.INFO))
                LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD_NAME, "Error polling for grids.");
            // The grid counts as present if any one of the three entries exists; otherwise null is
            // returned after the 404.
            RenderUtils.renderError(404, "XSA30001");
            return props;
        }
        // build a minimal props map to return to the user
        props = new HashMap<String, String>();
        // The app name serves as both the grid name and the app name in the reply.
        props.put("gridName", appName);
        props.put("appName", appName);

        // get catalog servers
        List<Map<String, String>> catalogServers = WXSConfig.getCatalogServers();
        //catalogs are specified as comma separated list of host:port  e.g. localhost:4810,localhost:4811
        if (catalogServers != null) {
            boolean seenFirst = false;
            StringBuilder catalogStringBuilder = new StringBuilder();
            Iterator catIter = catalogServers.iterator();
            while (catIter.hasNext()) {
                // A comma goes before every entry but the first, so two servers give
                // "localhost:4810,localhost:4811".
                if (seenFirst) {
                    catalogStringBuilder.append(",");
                }
                else {
                    seenFirst = true;
                }

                // Each catalog entry must be a map holding "hostName" and "orbPort".
                Map<String, String> aCatalogServerInfo = (Map<String, String>) catIter.next();
                String aHostName = aCatalogServerInfo.get("hostName");
                catalogStringBuilder.append(aHostName);
                catalogStringBuilder.append(":");
                String aPort = aCatalogServerInfo.get("orbPort");

                // aPort is appended as is, even if null
                catalogStringBuilder.append(aPort);

            }
            // If getCatalogServers returns null, catalogHostPort is left out of the map; an empty
            // list gives an empty string.
            props.put("catalogHostPort", catalogStringBuilder.toString());
        }

        if (logger.isLoggable(Level.INFO))
            LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD_NAME, "returning " + props);

        return props;
    }

    /*
     * PUT handler; prints the existing sessiongrid properties to the request writer.
     */

    @SuppressWarnings("unchecked")
    public static Object updateSessiongrid(Map<String, Object> resource)
    {
        final String METHOD_NAME = "updateSessiongrid";
        if (logger.isLoggable(Level.INFO))
            LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD_NAME, "updateSessiongrid with resource " + resource);

        // What are the key attributes in this resource?
        String appName = (String) resource.get("id");

        boolean fullUpdate;

        if (resource.containsKey("fullUpdate")) {
            fullUpdate = ((Boolean) resource.get("fullUpdate")).booleanValue();
        }
        else {
            fullUpdate = false;
        }

        // Same per-tenant path that getSessiongrid reads.
        String basePath = "/appliance/tenants/" + appName + "/" + TEMPLATE;
        Map<String, String> tenantProps = (Map<String, String>) GlobalContext.zget(basePath);

        if (logger.isLoggable(Level.INFO))
            LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD_NAME, "the existing sessiongrid file is " + tenantProps);

        // If the sessiongrid is not there, we cannot update it.
        if (tenantProps == null) {
            final String msg = "sessiongrid props for " + appName + " not found.";
            if (logger.isLoggable(Level.INFO))
                LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD_NAME, msg);
            // The id must name a tenant whose session properties are already stored.
            RenderUtils.renderError(404, "XSA30010");
            return false;

        }

        ((PrintWriter) GlobalContext.zget("/request/writer")).println(tenantProps);

        return true;
    }

}
