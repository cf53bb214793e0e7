// Stand-in for the runtime's message lookup: reads the messages bundle that the resources part ships.
package com.ibm.websphere.rainmaker.logging;

import java.util.Locale;
import java.util.ResourceBundle;

public class MessageUtils {

    private static final String BUNDLE = "com.ibm.ws.xsa.common.messages";

    /** The key's text in that language, or else in the default one. */
    public static String message(String lang, String key) {
        Locale locale = lang == null ? Locale.ROOT : Locale.forLanguageTag(lang);
        return ResourceBundle.getBundle(BUNDLE, locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)).getString(key);
    }
}
