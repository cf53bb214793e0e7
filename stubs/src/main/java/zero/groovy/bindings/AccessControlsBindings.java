// Stand-in for the web runtime's access controls: an admin is a user id in the list at /config/admins.
package zero.groovy.bindings;

import java.util.List;

import zero.core.context.GlobalContext;

public class AccessControlsBindings {

    public AccessControlsBindings() {
    }

    public Object isAdmin(Object userId) {
        List<?> admins = (List<?>) GlobalContext.zget("/config/admins");
        return Boolean.valueOf(admins != null && admins.contains(String.valueOf(userId)));
    }
}
