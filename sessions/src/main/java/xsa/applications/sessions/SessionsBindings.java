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
        variables.putAll(METHOD_CLOSURES);
    }

    public Object _sessionsActions(final Object null1, final Object id) throws NoSuchMethodException, IOException {

        final List actionsArray = new ArrayList();
        boolean delete = !((Boolean) new AccessControlsBindings().isAdmin(GlobalContext.zget("/user/session#id")));
        Integer dcid = null;
        if (id instanceof Integer) {
            dcid = (Integer) id;
        } else if (id instanceof Long) {
            dcid = Long.valueOf((Long) id).intValue();
        }
        // actions are always enabled for the session grid with id 4
        if (4 == dcid.intValue()) {
            delete = false;
        }
        final Map actionElement = new HashMap();
        final String lang = (String) GlobalContext.zget("/user/lang");
        actionElement.put("name", MessageUtils.message(lang, "datacaches.base.deleteGrid"));
        actionElement.put("icon", "/images/delete-icon-large.gif");
        actionElement.put("state", "deleteResource");
        actionElement.put("disabled", delete);
        actionsArray.add(actionElement);

        final Map actionElement2 = new HashMap();
        actionElement2.put("name", MessageUtils.message(lang, "datacaches.base.clearGrid"));
        actionElement2.put("icon", "/images/ibm/Eraser-Clear_16.png");
        actionElement2.put("state", "clearResource");
        actionElement2.put("disabled", delete);
        actionsArray.add(actionElement2);

        return actionsArray;
    }
}
