/*
 * Builds the action entries shown for a cache row and hands them to Groovy scripts as a closure
 * named _dynacachesActions. addVariables puts that closure, bound to one shared instance, into
 * each variable map it is given. The actions are enabled for administrators or when the row status
 * is 4.
 */
package xsa.applications.dynacaches;

import com.ibm.websphere.rainmaker.logging.MessageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.context.GlobalContext;
import zero.core.groovysupport.bindings.InvokeBindings;
import zero.groovy.bindings.AccessControlsBindings;

public class DynacachesBindings extends InvokeBindings {

  /**
   * The one instance that the closure is bound to, so every script call runs against it.
   */
  private static final DynacachesBindings SINGLETON = new DynacachesBindings();
  
  /**
   * Variable name to closure map, filled once by the static block when the class loads.
   */
  private static final Map<String, Object> METHOD_CLOSURES = new HashMap<String, Object>();
  static {
    METHOD_CLOSURES.put("_dynacachesActions", new MethodClosure(SINGLETON, "_dynacachesActions"));
  }
  
  @Override
  public void addVariables(Map<String, Object> variables) {
    super.addVariables(variables);
    // Added after the inherited variables, so putAll replaces any inherited entry with the same
    // name.
    variables.putAll(METHOD_CLOSURES);
  }
  
  /**
   * Returns two maps in order, delete then clear, each with a localized name, icon path, state key
   * and the same disabled flag.
   */
  public Object _dynacachesActions(Object selection, Object status) throws NoSuchMethodException, IOException {
    List<Map<String, Object>> returnList = new ArrayList<Map<String, Object>>();
    boolean disabledFlag = true;
    // Non-administrators start with the actions disabled; the session id is looked up again on
    // every call.
    if (!(Boolean) new AccessControlsBindings().isAdmin(GlobalContext.zget("/user/session#id"))) {
      disabledFlag = true;
    } else {
      disabledFlag = false;
    }
    Integer statusValue = null;
    // The status may arrive as an Integer or a Long; a Long is narrowed with intValue.
    if (status instanceof Integer) {
      statusValue = (Integer) status;
    } else if (status instanceof Long) {
      statusValue = ((Long) status).intValue();
    }
    // Status 4 always enables the actions
    if (4 == statusValue.intValue()) {
      disabledFlag = false;
    }
    Map<String, Object> cacheRowObject = new HashMap<String, Object>();
    String currentLanguage = (String) GlobalContext.zget("/user/lang");
    String delete = MessageUtils.message(currentLanguage, "datacaches.base.deleteGrid");
    cacheRowObject.put("name", delete);
    cacheRowObject.put("icon", "/images/delete-icon-large.gif");
    cacheRowObject.put("state", "deleteResource");
    cacheRowObject.put("disabled", disabledFlag);
    returnList.add(cacheRowObject);

    // A new map is needed because the first one is already held in returnList.
    cacheRowObject = new HashMap<String, Object>();
    String clear = MessageUtils.message(currentLanguage, "datacaches.base.clearGrid");
    cacheRowObject.put("name", clear);
    cacheRowObject.put("icon", "/images/ibm/Eraser-Clear_16.png");
    cacheRowObject.put("state", "clearResource");
    cacheRowObject.put("disabled", disabledFlag);
    returnList.add(cacheRowObject);
    return returnList;
  }
}
