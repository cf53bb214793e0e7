// Stand-in for the runtime's error rendering: puts the status and an error map where the host reads them.
package com.ibm.websphere.rest;

import com.ibm.websphere.rainmaker.logging.MessageUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import zero.core.context.GlobalContext;

public class RenderUtils {

    public static Object renderError(int status, String key) {
        return renderError(status, key, null, new Object[0]);
    }

    /** A null lang means the user's, at /user/lang. */
    public static Object renderError(int status, String key, String lang, Object[] variables) {
        if (lang == null) {
            lang = (String) GlobalContext.zget("/user/lang");
        }
        Map<String, Object> error = new HashMap<String, Object>();
        error.put("status", status);
        error.put("key", key);
        error.put("message", MessageFormat.format(MessageUtils.message(lang, key), variables));
        GlobalContext.zput("/request/status", status);
        GlobalContext.zput("/request/error", error);
        return error;
    }
}
