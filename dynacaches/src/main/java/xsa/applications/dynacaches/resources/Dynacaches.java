/*
 * Static helpers that read, delete, create and update cache grid records kept through
 * BaseResource. getDynacache merges the stored record with the grid data from Dynacachegrids and
 * with appliance values read from GlobalContext. Creation runs at once through Dynacachegrids
 * after an authorization check, or is queued as a task when the body's async value is "true".
 * Deletion and update are passed to BaseResource helpers.
 */
package xsa.applications.dynacaches.resources;

import com.ibm.websphere.rest.RenderUtils;
import com.ibm.ws.xsa.datacaches.resources.BaseResource;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import xsa.dynacachegrids.rest.resources.Dynacachegrids;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.groovy.bindings.AccessControlsBindings;

public class Dynacaches extends BaseResource {

  private static final String CLASS_NAME = Dynacaches.class.getCanonicalName();
  private static final Logger logger = Logger.getLogger(CLASS_NAME);

  public Dynacaches() {
  }

  /**
   * Returns null when no record exists for id; otherwise it returns the Dynacachegrids object for
   * the record's appName, and adds the extra fields only when that object is a Map.
   */
  static public Object getDynacache(String id) {
    Object dynacache = null;
    Map<String, Object> dynacacheObj = getResource("dynacaches", id); 
    if (dynacacheObj != null) {
      String gridName = (String) dynacacheObj.get("appName");
      dynacache = Dynacachegrids.getDynacachegrid(gridName);
      // The grid capacity is stored as a string, for example 200 becomes "200", and "-1" is used
      // when no capacity is recorded for this grid.
      Integer tmpGridCap = (Integer) GlobalContext.zget("/appliance/gridCaps/" + gridName);
      String gridCap = "";
      if (tmpGridCap != null) {
        gridCap = tmpGridCap.toString();
      } else {
        gridCap = "-1";
      }
      if (dynacache instanceof Map) {
        ((Map) dynacache).put("name", gridName);
        ((Map) dynacache).put("id", gridName);
        ((Map) dynacache).put("ownerid", dynacacheObj.get("ownerid"));
        ((Map) dynacache).put("external-securityChoices", dynacacheObj.get("security"));
        ((Map) dynacache).put("external-replicationType", dynacacheObj.get("replication"));
        ((Map) dynacache).put("external-gridCap", gridCap);
      
        // The catalog servers are joined as host:port pairs separated by commas; for example,
        // hosts a and b with ports p and q give "a:p,b:q". The key is left out when the list is
        // absent.
        List<Map<String, Object>> catServers = (List<Map<String, Object>>) GlobalContext.zget("/appliance/catalogServers");
        if (catServers != null) {
          StringBuilder catalogHostPort = new StringBuilder();
          // The flag stays false until the first server is written, so a comma goes before every
          // entry except the first.
          boolean firstCatalogServer = false;
          for (Map<String, Object> catalogServer : catServers) {
            if (firstCatalogServer == false) {
              firstCatalogServer = true;
            } else {
              catalogHostPort.append(",");
            }
            catalogHostPort.append((String) catalogServer.get("hostName"));
            catalogHostPort.append(":");
            catalogHostPort.append((String) catalogServer.get("orbPort"));
          }
          ((Map) dynacache).put("catalogHostPort", catalogHostPort.toString());
        }
      }
    }
    return dynacache;
  }

  /**
   * Returns false when no record exists for id; otherwise it returns the result of queuing a
   * delete task for the record's appName.
   */
  static public Object deleteDynacache(String id) {
    boolean returnValue = false;
    Map<String, Object> gridObject = getResource("dynacaches", id);
    if (gridObject != null) {
      String appName = (String) gridObject.get("appName");
      returnValue = BaseResource.createDeleteGridTask("dynacache", "dynacaches", id, appName);
    }
    return returnValue;
  }

  /**
   * Changes body in place by adding id and a name copied from appName, then queues a create task
   * with it and the session permissions. Returns false for a null body.
   */
  protected static boolean taskCreate(Map<String, Object> body, Integer id) {
    boolean returnValue = false;
    if (body != null) {
      body.put("id", id);
      body.put("name", body.get("appName"));
      String gridName = (String) body.get("appName");
      returnValue = BaseResource.createCreateGridTask("dynacache", "dynacaches", id, gridName, (List) GlobalContext.zget("/user/session#permissions"), body);
    }
    return returnValue;
  }

  /**
   * The caller is authorized when the permission list contains 5 or the user is an administrator.
   * An exception is logged as SEVERE and keeps whatever was decided before it. Unauthorized
   * callers get a 403 error with code RM08008.
   */
  public static Object serialCreate(Map<String, Object> body, Integer id) {
    String methodName = "createDynacache";
    boolean isAuthorized = false;
    try {
      List<Integer> perms = (List<Integer>) GlobalContext.zget("/user/session#permissions");
      if((perms != null) && perms.contains(5)) {
        isAuthorized = true;
      }
      if((Boolean) new AccessControlsBindings().isAdmin(GlobalContext.zget("/user/session#id"))) {
        isAuthorized = true;
      }
    } catch (Exception e) {
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, "Could not determine if the user is authorized to create a data cache", e);
    }
    if (!isAuthorized) {
      LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "The user {0} is not authorized to create a grid", new Object[]{GlobalContext.zget("/user/session#username")});
      return RenderUtils.renderError(403, "RM08008");
    }

    // Fills id and name the same way as taskCreate before the synchronous create.
    body.put("id", id);
    body.put("name", body.get("appName"));

    return Dynacachegrids.createDynacachegrid(body, id, false);
  }

  public static Object createDynacache(Map<String, Object> body, Integer id) {
    String asyncType = (String) body.get("async");
    // A missing async value, or any value other than "true" in any letter case, means synchronous
    // creation.
    if ((asyncType == null) || (!asyncType.equalsIgnoreCase("true"))) {
      return serialCreate(body, id);
    } else {
      return taskCreate(body, id);
    }
  }

  public static Object updateDynacache(Map<String, Object> body) {
    boolean returnValue = false;
    // Returns true only when updateResource reports success.
    if (updateResource("dynacache", "dynacaches", body)) {
      returnValue = true;
    }
    return returnValue;
  }
}
