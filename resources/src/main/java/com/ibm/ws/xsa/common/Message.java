package com.ibm.ws.xsa.common;

import com.ibm.websphere.rainmaker.logging.MessageUtils;

import java.text.MessageFormat;

import zero.core.context.GlobalContext;

/**
 * A message key with its variables; a null key stands for "no error".
 */
public class Message
{
    private final String key;
    private final Object[] variables;

    public Message(String key, Object... variables)
    {
        this.key = key;
        this.variables = variables;
    }

    public String getKey()
    {
        return key;
    }

    public Object[] getVariables()
    {
        return variables;
    }

    /**
     * The key's text in the user's language, formatted with the variables; null when the key is null.
     */
    @Override
    public String toString()
    {
        if (key == null) {
            return null;
        }
        return MessageFormat.format(MessageUtils.message((String) GlobalContext.zget("/user/lang"), key), variables);
    }
}
