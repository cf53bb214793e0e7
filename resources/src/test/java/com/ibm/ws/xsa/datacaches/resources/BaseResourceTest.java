/*
 * Calls BaseResource directly against the process-wide context. One test checks that a clashing id
 * stores nothing. The other checks that the queued delete removes the row, the tenant entries and
 * the list entries a create added. Each test uses its own table name, but the grid and datacache
 * lists are shared by the whole process.
 */
package com.ibm.ws.xsa.datacaches.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import zero.core.context.GlobalContext;

class BaseResourceTest {

    /**
     * Wraps a row in the resource entry, the shape createGrid reads.
     */
    private static Map<String, Object> props(Object id, String appName) {
        Map<String, Object> resource = new HashMap<String, Object>();
        resource.put("id", id);
        resource.put("appName", appName);
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("resource", resource);
        return props;
    }

    @Test
    void aSecondRowWithOneIdChangesNothing() {
        assertNull(BaseResource.createGrid("t1", props(5, "first"), "first", "session", null, null));
        // Same id 5 gives idInUse, and neither the row, the grid name nor the tenant of second is
        // stored.
        assertEquals("datacaches.base.idInUse", BaseResource.createGrid("t1", props(5, "second"), "second", "session", null, null).getKey());
        assertEquals("first", BaseResource.getResource("t1", "5").get("appName"));
        assertNull(BaseResource.validateName("second", "/appliance/grids").getKey());
        assertNull(GlobalContext.zget("/appliance/tenants/second/session"));
    }

    @Test
    void theDeleteTaskRemovesAllThatACreateStored() throws Exception {
        // A null id makes createGrid take the lowest free id, 1 in the empty table t2.
        assertNull(BaseResource.createGrid("t2", props(null, "gone"), "gone", "dynacache", null, null));
        Object id = BaseResource.getResource("t2", "1").get("id");
        // Put by hand, as createGrid stores no XML, so the delete is seen to remove them.
        GlobalContext.zput("/appliance/tenants/gone/dynacache/objectgridXML", "<objectGrid/>");
        GlobalContext.zput("/appliance/tenants/gone/dynacache/deploymentXML", "<deployment/>");
        assertTrue(BaseResource.createDeleteGridTask("dynacache", "t2", String.valueOf(id), "gone"));
        for (int i = 0; i < 50 && BaseResource.getResource("t2", "1") != null; i++) {
            Thread.sleep(100);
        }
        // deleteGrid removes the row first and the other entries afterwards, so an absent row does
        // not yet mean the task has finished.
        Thread.sleep(100);
        assertNull(BaseResource.getResource("t2", "1"));
        assertNull(GlobalContext.zget("/appliance/tenants/gone/dynacache"));
        assertNull(GlobalContext.zget("/appliance/tenants/gone/dynacache/objectgridXML"));
        assertNull(GlobalContext.zget("/appliance/tenants/gone/dynacache/deploymentXML"));
        assertFalse(((List<?>) GlobalContext.zget("/appliance/grids")).contains("gone"));
        assertTrue(((List<?>) GlobalContext.zget("/appliance/datacaches/dynacache")).isEmpty());
    }
}
