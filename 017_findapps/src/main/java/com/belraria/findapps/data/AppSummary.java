/*
 * Keeps one app's id, title, summary, icon bytes, modification time and rating, and writes part of
 * them as a JSON object string. toJSONString builds the text by hand and passes each text field
 * through escapeJSON.
 */
package com.belraria.findapps.data;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * One entry of an app list.
 */
public class AppSummary implements Serializable {

    private static final long serialVersionUID = 2L;
    private String id;
    private String title;
    private String summary;
    private byte[] appIcon;
    private Calendar lastModifiedTime;
    private Double averageRating;

    public AppSummary(String id, String title, String summary, byte[] appIcon,
            Calendar lastModifiedTime, Double averageRating) {
        super();
        this.id = id;
        this.title = title;
        this.summary = summary;
        this.appIcon = appIcon;
        this.lastModifiedTime = lastModifiedTime;
        this.averageRating = averageRating;
    }

    /**
     * Only id, title, summary and averageRating are written; the icon and time are left out. A
     * null field is written as the quoted text "null".
     */
    public  String toJSONString() {

        StringBuilder result = new StringBuilder();
        result.append("{");
        result.append("\"id\":\"");
        result.append(escapeJSON(id));
        result.append("\", ");
        result.append("\"title\":\"");
        result.append(escapeJSON(title));
        result.append("\", ");
        result.append("\"summary\":\"");
        result.append(escapeJSON(summary));
        result.append("\", ");
        // The rating is written unescaped inside quotes, so it comes out as a JSON string such as
        // "4.5".
        result.append("\"averageRating\":\"");
        result.append(averageRating);
        result.append("\"}");

        return result.toString();
    }

    /**
     * org.json quote escapes the text and wraps it in quotes, which the substring then strips,
     * since the caller adds its own quotes.
     */
    private static String escapeJSON(Object value) {
        String quoted = JSONObject.quote(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1);
    }
}
