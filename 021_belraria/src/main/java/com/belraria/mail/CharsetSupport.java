/*
 * Maps charset names and their aliases to one canonical name. A static block seeds four defaults
 * and then loads charsets.properties, whose keys are charset names and whose values are aliases.
 */
package com.belraria.mail;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class CharsetSupport
{
     private static HashMap<String, String> supported =
         new HashMap<String, String>();

     final static String [] defaultCharsets = {
         "US-ASCII",
         "UTF-8",
         "UTF-7",
         "ISO-8859-1"
    };

    static {
        // Keys are normalized, so "utf_8", "UTF-8" and "utf8" all look up the key "UTF8".
        for (String charset: defaultCharsets)
            supported.put(normalize(charset), charset);

        try {
            loadCharsetList();
        } catch (Exception e) {
            // If the resource fails to load, only the four defaults remain.
            e.printStackTrace();
        }
    }

    private static void loadCharsetList() throws IOException
    {
        InputStream is = CharsetSupport.class.getResourceAsStream("charsets.properties");
        Properties props = new Properties();
        props.load(is);
        for (Map.Entry<Object, Object> entry: props.entrySet())
        {
            String charset = (String)entry.getKey();
            String aliases = (String)entry.getValue();
            charset = charset.intern();

            supported.put(normalize(charset), charset);

            if ("".equals(aliases))
                continue;

            // Aliases must be separated by a comma and at least one whitespace character. An empty
            // value adds no aliases.
            for (String alias: aliases.split(",\\s+"))
                supported.put(normalize(alias), charset);
        }
    }

    public static Collection<String> getSupported()
    {
        // A charset reached by several aliases appears once for each mapping.
        return supported.values();
    }

    public static boolean isTransparent(String charset) {
        // Only these two exact names match, ignoring case.
        return charset.equalsIgnoreCase("US-ASCII")
            || charset.equalsIgnoreCase("UTF-8");
    }

    private static String normalize(String charset)
    {
        return charset.replace("-", "").replace("_", "").toUpperCase();
    }

    /**
     * Get the Java name of the charset, if it exists
     */
    public static String getCharsetName(String charset)
    {
        return supported.get(normalize(charset));
    }
}
