// Stand-in for the web runtime's base class of bindings; it adds no variables of its own.
package zero.core.groovysupport.bindings;

import java.util.Map;

public class InvokeBindings {

    public void addVariables(Map<String, Object> variables) {
    }
}
