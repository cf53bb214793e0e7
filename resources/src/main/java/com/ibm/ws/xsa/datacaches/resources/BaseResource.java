package com.ibm.ws.xsa.datacaches.resources;

import com.ibm.ws.xsa.common.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * The common part of the data cache resources. Each table is a map of rows, keyed by the
 * row's id, kept in the global context at /appliance/tables/{table}.
 */
public class BaseResource
{

    // define logger name for tracing/logging
    private final static String CLASS_NAME = BaseResource.class.getCanonicalName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME);

    // Create and delete tasks run one after another on one background thread.
    private final static ExecutorService TASKS = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "grid-tasks");
        thread.setDaemon(true);
        return thread;
    });

    public BaseResource()
    {
    }

    /**
     * The value kept at path, or empty, stored there, when there is none.
     */
    @SuppressWarnings("unchecked")
    private static <T> T stored(String path, T empty)
    {
        Object value = GlobalContext.zget(path);
        if (value == null) {
            GlobalContext.zput(path, empty);
            value = empty;
        }
        return (T) value;
    }

    private static Map<String, Map<String, Object>> rows(String table)
    {
        return stored("/appliance/tables/" + table, new HashMap<String, Map<String, Object>>());
    }

    /**
     * The row of the table with that id, or null.
     */
    public static Map<String, Object> getResource(String table, String id)
    {
        return rows(table).get(String.valueOf(id));
    }

    /**
     * A message with a key when the name is empty or already names a grid in the list at
     * gridsPath; a message without a key when the name may be used.
     */
    public static Message validateName(String name, String gridsPath)
    {
        if (name == null || name.isEmpty()) {
            return new Message("datacaches.base.nameEmpty", name);
        }
        if (stored(gridsPath, new ArrayList<String>()).contains(name)) {
            return new Message("datacaches.base.nameInUse", name);
        }
        return new Message(null);
    }

    /**
     * Stores props' "resource" as a row of the table and the grid's tenant properties; null
     * when done, else the message of what is wrong. There is no grid server to retry against,
     * so retryCount is not used.
     */
    @SuppressWarnings("unchecked")
    public static synchronized Message createGrid(String table, Map<String, Object> props, String gridName, String template, Object unused, Integer retryCount)
    {
        final String METHOD_NAME = "createGrid";
        Map<String, Object> resource = (Map<String, Object>) props.get("resource");
        Map<String, Map<String, Object>> rows = rows(table);
        Object id = resource.get("id");
        if (id == null) {
            int next = 1;
            while (rows.containsKey(String.valueOf(next))) {
                next++;
            }
            id = Integer.valueOf(next);
            resource.put("id", id);
        }
        else if (rows.containsKey(String.valueOf(id))) {
            return new Message("datacaches.base.idInUse", String.valueOf(id));
        }
        resource.putIfAbsent("ownerid", GlobalContext.zget("/user/session#id"));
        rows.put(String.valueOf(id), resource);
        stored("/appliance/grids", new ArrayList<String>()).add(gridName);

        Map<String, String> tenant = new HashMap<String, String>();
        tenant.put("gridName", gridName);
        tenant.put("appName", (String) resource.get("appName"));
        GlobalContext.zput("/appliance/tenants/" + gridName + "/" + template, tenant);
        stored("/appliance/datacaches/" + template, new ArrayList<Object>()).add(resource);

        if (logger.isLoggable(Level.INFO))
            LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD_NAME, "created " + template + " grid " + gridName + " with id " + id);
        return null;
    }

    /**
     * Queues the creation of a grid: validated and created as the serial path does.
     */
    public static boolean createCreateGridTask(String template, String table, Integer id, String gridName, List permissions, Map<String, Object> body)
    {
        final String METHOD_NAME = "createCreateGridTask";
        // the requesting user is known now, not when the task runs
        body.putIfAbsent("ownerid", GlobalContext.zget("/user/session#id"));
        TASKS.execute(() -> {
            Message result = validateName(gridName, "/appliance/grids");
            if (result.toString() == null) {
                Map<String, Object> resourceProps = new HashMap<String, Object>();
                resourceProps.put("resource", body);
                result = createGrid(table, resourceProps, gridName, template, null, null);
            }
            if (result != null)
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD_NAME, "could not create " + gridName + ": " + result);
        });
        return true;
    }

    /**
     * Queues the deletion of a grid and of all that its creation stored.
     */
    public static boolean createDeleteGridTask(String template, String table, String id, String appName)
    {
        TASKS.execute(() -> deleteGrid(template, table, id, appName));
        return true;
    }

    private static synchronized void deleteGrid(String template, String table, String id, String appName)
    {
        final String METHOD_NAME = "deleteGrid";
        Map<String, Object> row = rows(table).remove(String.valueOf(id));
        String basePath = "/appliance/tenants/" + appName + "/" + template;
        GlobalContext.zput(basePath, null);
        GlobalContext.zput(basePath + "/objectgridXML", null);
        GlobalContext.zput(basePath + "/deploymentXML", null);
        stored("/appliance/grids", new ArrayList<String>()).remove(appName);
        stored("/appliance/datacaches/" + template, new ArrayList<Object>()).remove(row);
        if (logger.isLoggable(Level.INFO))
            LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD_NAME, "deleted " + template + " grid " + appName + " with id " + id);
    }

    /**
     * Replaces the entries of the row with the body's "id" by the body's; false when there is
     * no such row.
     */
    public static synchronized boolean updateResource(String template, String table, Map<String, Object> body)
    {
        Map<String, Object> row = getResource(table, String.valueOf(body.get("id")));
        if (row == null) {
            return false;
        }
        row.putAll(body);
        return true;
    }
}
