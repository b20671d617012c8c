/*
 * Holds one user's comment and score for an app, along with creator, account, locale and two flag
 * fields. isSameComment decides whether two ratings carry the same text from the same creator.
 * toJSONString writes every field except the creation time as a JSON object of quoted strings, and
 * FindAppsService uses it for its ratings reply.
 */
package com.belraria.findapps.data;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Represents an App user comment and rating.
 *
 */
public class UserRating implements Serializable {

    private static final long serialVersionUID = 2L;
    private Calendar creationtime;
    private String creator;
    /**
     * Boxed score; a null score appears as "score":"null" in the JSON output.
     */
    private Long score;
    private String comment;
    private String id;
    private String accountId;
    private String locale;
    /**
     * Boxed flags that may be null; toJSONString writes them as the quoted text true, false or
     * null.
     */
    private Boolean isAnonymous;
    private Boolean isInappropriate;

    public UserRating(Calendar creationtime, String creator, Long score,
            String comment, String id, String accountId, String locale,
            Boolean isAnonymous, Boolean isInappropriate) {
        super();
        this.creationtime = creationtime;
        this.creator = creator;
        this.score = score;
        this.comment = comment;
        this.id = id;
        this.accountId = accountId;
        this.locale = locale;
        this.isAnonymous = isAnonymous;
        this.isInappropriate = isInappropriate;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Boolean getIsAnonymous() {
        return isAnonymous;
    }

    public void setIsAnonymous(Boolean isAnonymous) {
        this.isAnonymous = isAnonymous;
    }

    public Boolean getIsInappropriate() {
        return isInappropriate;
    }

    public void setIsInappropriate(Boolean isInappropriate) {
        this.isInappropriate = isInappropriate;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public Long getScore() {
        return score;
    }

    public void setScore(Long score) {
        this.score = score;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * Leaves every field null so that setters can fill them.
     */
    public UserRating() {

    }

    public Calendar getCreationtime() {
        return creationtime;
    }

    public void setCreationtime(Calendar creationtime) {
        this.creationtime = creationtime;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Compares only creator and comment and ignores score, id and the rest, so two ratings by
     * creator u1 with the comment Nice match even when their scores differ. this.creator must be
     * non-null. Two null comments count as equal, but a null and a non-null comment do not.
     */
    public boolean isSameComment(UserRating that) {

        if (!this.creator.equals(that.creator)) {
            return false;
        }
        if (this.comment == null) {
            return (that.comment == null);
        }
        else {
            if (that.comment == null) {
                return false;
            } else {
                return this.comment.equals(that.comment);
            }
        }
    }

    /**
     * Uses the same framing as AppDetail.toJSONString: fixed field order, ", " separators, every
     * value quoted, and text fields passed through escapeJSON.
     */
    public  String toJSONString() {

        StringBuilder result = new StringBuilder();

        result.append("{");
        result.append("\"id\":\"");
        result.append(escapeJSON(id));
        result.append("\", ");
        result.append("\"creator\":\"");
        result.append(escapeJSON(creator));
        result.append("\", ");
        result.append("\"score\":\"");
        result.append(score);
        result.append("\", ");
        result.append("\"comment\":\"");
        result.append(escapeJSON(comment));
        result.append("\", ");
        result.append("\"accountId\":\"");
        result.append(escapeJSON(accountId));
        result.append("\", ");
        result.append("\"locale\":\"");
        result.append(escapeJSON(locale));
        result.append("\", ");
        result.append("\"isAnonymous\":\"");
        result.append(isAnonymous);
        result.append("\", ");
        result.append("\"isInappropriate\":\"");
        result.append(isInappropriate);
        result.append("\"}");

        return result.toString();

    }

    /**
     * Same helper as in AppDetail: it escapes through JSONObject.quote and drops the outer quotes,
     * so a comment containing a newline is sent as a backslash followed by n.
     */
    private static String escapeJSON(Object value) {
        String quoted = JSONObject.quote(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1);
    }
}
