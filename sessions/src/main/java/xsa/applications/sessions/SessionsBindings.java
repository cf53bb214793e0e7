/*
 * Exposes one Groovy-callable closure, "_sessionsActions", which builds the delete and clear
 * action descriptors for a session grid view. A single shared instance backs the closure.
 * addVariables merges the inherited variables with the closure map so scripts can call it by name.
 * Each call reads the current user and language from the global context to label the actions and
 * to decide whether they are disabled.
 */
package xsa.applications.sessions;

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

public class SessionsBindings extends InvokeBindings {

    private final static SessionsBindings SINGLETON = new SessionsBindings();

    /**
     * Filled once in the static block after SINGLETON is set, so the closure is bound to that
     * shared instance and not to whichever instance runs addVariables.
     */
    private final static Map<String, Object> METHOD_CLOSURES = new HashMap<String, Object>();
    static {

        METHOD_CLOSURES.put("_sessionsActions", new MethodClosure(SINGLETON, "_sessionsActions"));
    }

    public SessionsBindings() {
        super();
    }

    /**
     * Adds the Closure variables to the Map
     */
    @Override
    @SuppressWarnings("unchecked")
    public void addVariables(final Map<String, Object> variables) {


        super.addVariables(variables);
        // The closures are added after the superclass variables, so an inherited entry with the
        // same name is replaced.
        variables.putAll(METHOD_CLOSURES);
    }

    public Object _sessionsActions(final Object selection, final Object id) throws NoSuchMethodException, IOException {

        final List actionsArray = new ArrayList();
        // Actions start disabled for any user who is not an admin.
        boolean disabled = !((Boolean) new AccessControlsBindings().isAdmin(GlobalContext.zget("/user/session#id")));
        Integer gridId = null;
        // Only Integer and Long ids are converted, and a Long is narrowed with intValue, so 4L
        // becomes 4.
        if (id instanceof Integer) {
            gridId = (Integer) id;
        } else if (id instanceof Long) {
            gridId = ((Long) id).intValue();
        }
        // actions are always enabled for the session grid with id 4
        if (4 == gridId.intValue()) {
            disabled = false;
        }
        final Map deleteAction = new HashMap();
        final String lang = (String) GlobalContext.zget("/user/lang");
        deleteAction.put("name", MessageUtils.message(lang, "datacaches.base.deleteGrid"));
        deleteAction.put("icon", "/images/delete-icon-large.gif");
        deleteAction.put("state", "deleteResource");
        // Both actions share this flag, so they are always enabled or disabled together.
        deleteAction.put("disabled", disabled);
        actionsArray.add(deleteAction);

        final Map clearAction = new HashMap();
        clearAction.put("name", MessageUtils.message(lang, "datacaches.base.clearGrid"));
        clearAction.put("icon", "/images/ibm/Eraser-Clear_16.png");
        clearAction.put("state", "clearResource");
        clearAction.put("disabled", disabled);
        actionsArray.add(clearAction);

        return actionsArray;
    }
}
