/*
 * Holds one app's catalog data: text fields, rating and download counters, timestamps, three
 * scaled images, three full-size image slots addressed by index 1 to 3, and a display index.
 * toJSONString writes a subset of these fields as a JSON object whose values are all quoted
 * strings, escaping text through JSONObject.quote. Images, timestamps, summary and the display
 * index are left out of that output. FindAppsService sends the resulting text as its app-details
 * reply.
 */
package com.belraria.findapps.data;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONObject;

public class AppDetail implements Serializable {
    /**
     * Version of the serialized form; Java deserialization rejects a stream written under a
     * different value.
     */
    private static final long serialVersionUID = 2L;

    private String id;
    private String title;
    private String summary;
    private String description;
    private String creator;
    private String appLocation;

    /**
     * Nullable boxed numbers; toJSONString prints a null one as the text null inside quotes.
     */
    private Double averageRating;
    private Long userRating;
    private Calendar creationTime;
    private Calendar lastModifiedTime;
    private Long cntRating;
    private Long cntComments;
    private String tagString;

    /**
     * The scaled images are set only through the constructor or their own setters, and they are
     * independent of the indexed full-size slots below.
     */
    private byte[] appScaledImage1;
    private byte[] appScaledImage2;
    private byte[] appScaledImage3;
    private Long cntDownloads;
    private String locale;
    /**
     * Full-size image slots that are read and written by index through getAppImage and
     * setAppImage.
     */
    private byte[] appImage1;
    private byte[] appImage2;
    private byte[] appImage3;
    /**
     * Starts at 1, matching the first indexed slot; setCurrentDisplayImageIndex stores any int
     * exactly as given.
     */
    private int currentDisplayImageIndex = 1;
    private String homeURL;
    private String version;
    private Long appSize;

    /**
     * Takes a single full-size image and places it in slot 1; slots 2 and 3 stay null until
     * setAppImage fills them. All arrays are stored by reference, not copied.
     */
    public AppDetail(String id, String title, String summary,
            String description, String creator, String appLocation,
            Double averageRating, Long userRating, Calendar creationTime,
            Calendar lastModifiedTime, Long cntRating, Long cntComments,
            String tagString, byte[] appScaledImage1, byte[] appScaledImage2,
            byte[] appScaledImage3, Long cntDownloads, String locale, byte[] appImage,
            String homeURL, String version, Long appSize) {
        super();
        this.id = id;
        this.title = title;
        this.summary = summary;
        this.description = description;
        this.creator = creator;
        this.appLocation = appLocation;
        this.averageRating = averageRating;
        this.userRating = userRating;
        this.creationTime = creationTime;
        this.lastModifiedTime = lastModifiedTime;
        this.cntRating = cntRating;
        this.cntComments = cntComments;
        this.tagString  = tagString;
        this.appScaledImage1 = appScaledImage1;
        this.appScaledImage2 = appScaledImage2;
        this.appScaledImage3 = appScaledImage3;
        this.cntDownloads = cntDownloads;
        this.locale = locale;
        this.appImage1 = appImage;
        this.currentDisplayImageIndex = 1;
        this.homeURL = homeURL ;
        this.version = version;
        this.appSize = appSize;
    }

    /**
     * Leaves every field null except currentDisplayImageIndex, which its initializer sets to 1.
     */
    public AppDetail() {
        super();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String body) {
        this.description = body;
    }

    public Calendar getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Calendar creationtime) {
        this.creationTime = creationtime;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Long getUserRating() {
        return userRating;
    }

    public void setUserRatings(Long userRating) {
        this.userRating = userRating;
    }

    public String getAppLocation() {
        return appLocation;
    }

    public void setAppLocation(String appLocation) {
        this.appLocation = appLocation;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Calendar getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(Calendar lastModifiedtime) {
        this.lastModifiedTime = lastModifiedtime;
    }

    public Long getCntRating() {
        return cntRating;
    }

    public void setCntRating(Long cntRating) {
        this.cntRating = cntRating;
    }

    public Long getCntComments() {
        return cntComments;
    }

    public void setCntComments(Long cntComments) {
        this.cntComments = cntComments;
    }


    public Double getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(Double averageRating) {
        this.averageRating = averageRating;
    }

    public byte[] getAppScaledImage1() {
        return appScaledImage1;
    }

    public void setAppScaledImage1(byte[] appScaledImage1) {
        this.appScaledImage1 = appScaledImage1;
    }

    public byte[] getAppScaledImage2() {
        return appScaledImage2;
    }

    public void setAppScaledImage2(byte[] appScaledImage2) {
        this.appScaledImage2 = appScaledImage2;
    }

    public byte[] getAppScaledImage3() {
        return appScaledImage3;
    }

    public void setAppScaledImage3(byte[] appScaledImage3) {
        this.appScaledImage3 = appScaledImage3;
    }

    public Long getCntDownloads() {
        return cntDownloads;
    }

    public void setCntDownloads(Long cntDownloads) {
        this.cntDownloads = cntDownloads;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getTagString() {
        return tagString;
    }
    public void setTagString(String tagString) {
        this.tagString = tagString;
    }

    /**
     * Maps index 1, 2 or 3 to its slot; any other value, such as 0 or 4, returns slot 1.
     */
    public byte[] getAppImage(int index) {
        switch (index) {
          case 1:
            return appImage1;
          case 2:
            return appImage2;
          case 3:
            return appImage3;
          default:
            // Actually, should throw an illegal arg exc.
            return appImage1;
        }
    }

    /**
     * Writes the slot for index 1 to 3 and logs the index to standard output; an index outside
     * that range overwrites slot 1, so setAppImage(5, img) replaces the first image.
     */
    public void setAppImage(int index, byte[] appImage) {
       System.out.println("setAppImage(" + index +")");
        switch (index) {
          case 1:
              appImage1 = appImage;
              break;
          case 2:
              appImage2 = appImage;
              break;
          case 3:
              appImage3 = appImage;
              break;
          default:
              // Actually, should throw an illegal arg exc.
              appImage1 = appImage;
        }
    }
    public int getCurrentDisplayImageIndex() {
        return currentDisplayImageIndex;
    }

    public void setCurrentDisplayImageIndex(int index) {
        this.currentDisplayImageIndex = index;
    }

    public String getHomeURL() {
        return homeURL;
    }

    public void setHomeURL(String homeURL) {
        this.homeURL = homeURL;
    }

    public Long getAppSize() {
        return appSize;
    }

    public void setAppSize(Long appSize) {
        this.appSize = appSize;
    }

    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Fields appear in a fixed order with ", " between them. Numbers are quoted as well, so
     * averageRating 4.5 comes out as "averageRating":"4.5" and a null appSize as "appSize":"null".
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
        result.append("\"description\":\"");
        result.append(escapeJSON(description));
        result.append("\", ");
        result.append("\"creator\":\"");
        result.append(escapeJSON(creator));
        result.append("\", ");
        result.append("\"appLocation\":\"");
        result.append(escapeJSON(appLocation));
        result.append("\", ");
        result.append("\"averageRating\":\"");
        // Numeric fields skip escapeJSON because their text form holds no quote or backslash
        // characters that would need escaping.
        result.append(averageRating);
        result.append("\", ");
        result.append("\"userRating\":\"");
        result.append(userRating);
        result.append("\", ");
        result.append("\"cntRating\":\"");
        result.append(cntRating);
        result.append("\", ");
        result.append("\"cntComments\":\"");
        result.append(cntComments);
        result.append("\", ");
        result.append("\"tagString\":\"");
        result.append(escapeJSON(tagString));
        result.append("\", ");
        result.append("\"cntDownloads\":\"");
        result.append(cntDownloads);
        result.append("\", ");
        result.append("\"locale\":\"");
        result.append(escapeJSON(locale));
        result.append("\", ");
        result.append("\"homeURL\":\"");
        result.append(escapeJSON(homeURL));
        result.append("\", ");
        result.append("\"version\":\"");
        result.append(escapeJSON(version));
        result.append("\", ");
        result.append("\"appSize\":\"");
        result.append(appSize);
        result.append("\"}");

        return result.toString();


    }

    /**
     * JSONObject.quote escapes the text and adds surrounding quotes, and the substring strips
     * those quotes because the caller writes its own; for the text a"b the result is a\"b. A null
     * value becomes the text null through String.valueOf.
     */
    private static String escapeJSON(Object value) {
        String quoted = JSONObject.quote(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1);
    }

}
