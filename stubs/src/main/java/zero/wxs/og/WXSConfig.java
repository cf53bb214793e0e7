// Stand-in for the grid configuration: the catalog servers kept at /appliance/catalogServers.
package zero.wxs.og;

import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;

public class WXSConfig {

    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> getCatalogServers() {
        return (List<Map<String, String>>) GlobalContext.zget("/appliance/catalogServers");
    }
}
