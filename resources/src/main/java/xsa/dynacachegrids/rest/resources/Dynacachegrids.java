package xsa.dynacachegrids.rest.resources;

import com.ibm.ws.xsa.datacaches.resources.BaseResource;

import java.util.Map;

import xsa.sessiongrids.rest.resources.Sessiongrids;

public class Dynacachegrids extends BaseResource
{

    /**
     * Used both as the path segment under each tenant and as the template name passed to
     * createGrid.
     */
    public static final String TEMPLATE = "dynacache";
    /**
     * Table name handed to createGrid for dynacache grids.
     */
    public static final String TABLE = "dynacaches";

    /**
     * Reads the dynacache grid of an application, as Sessiongrids reads a session grid.
     */
    public static Object getDynacachegrid(String appName)
    {
        return Sessiongrids.getTemplateGrid(TEMPLATE, appName);
    }

    /**
     * Creates a dynacache grid, as Sessiongrids creates a session grid.
     */
    public static Object createDynacachegrid(Map<String, Object> resource, Integer retryCount, Boolean syncOverride)
    {
        return Sessiongrids.createTemplateGrid(TABLE, TEMPLATE, resource, retryCount);
    }
}
