/*
 * Holds the messaging settings in package-private fields, each with the default a new record
 * starts from, behind plain getters and setters. Implementing JSONString lets org.json embed the
 * record as the object the inherited toJSONObject builds, so it can be placed in a JSONObject
 * reply as is.
 */
package com.belraria.messaging.data;

import com.belraria.oasis.activerecord.PrefsRecord;

import org.json.JSONObject;
import org.json.JSONString;

/**
 * The messaging preferences: notifications and their ringtone, MMS retrieval, delivery reports,
 * the IM availability and custom message last chosen, and UI state (first use, history view,
 * platform type). One stored record, read through PrefsRecord.get(MessagingPrefs.class). It goes
 * into bus replies as its JSON object.
 */
public class MessagingPrefs extends PrefsRecord implements JSONString {
    private static final long serialVersionUID = 1L;

    boolean enableNotification = true;
    /** The notification sound setting as the UI numbers it (0: off). */
    int enableNotificationSound = 1;
    /**
     * Both stay null until setRingtoneName and setRingtonePath are called.
     */
    String notificationRingtoneName;
    String notificationRingtonePath;
    /**
     * A new record fetches MMS content immediately and does not offer the delayed retrieval
     * option.
     */
    boolean useImmediateMmsRetrieval = true;
    boolean supportDelayedRetrievalOption = false;
    /**
     * Starts false and has only a getter in this class.
     */
    boolean isDeliveryReportRequested = false;
    int lastAvailabilitySelection = 0;
    /**
     * Empty rather than null by default, so getCustomMessage on a new record returns an empty
     * string.
     */
    String customMessage = "";
    /**
     * True in a new record until setFirstUseMode(false) is called.
     */
    boolean firstUseMode = true;
    boolean isHistoryViewSelected = false;
    /**
     * Null until setPlatformType is called; there is no getter here.
     */
    String platformType;

    public MessagingPrefs() {
    }

    public String toJSONString() {
        JSONObject json = toJSONObject();
        // An empty object stands in when toJSONObject returns null, so callers get JSON text
        // instead of a null string.
        return json == null ? "{}" : json.toString();
    }

    public boolean isEnableNotification() {
        return enableNotification;
    }
    public void setEnableNotification(boolean enableNotification) {
        this.enableNotification = enableNotification;
    }
    /**
     * Returns the int setting itself, not a boolean, despite the is prefix.
     */
    public int isEnableNotificationSound() {
        return enableNotificationSound;
    }
    public void setEnableNotificationSound(int enableNotificationSound) {
        this.enableNotificationSound = enableNotificationSound;
    }
    public void setRingtoneName(String ringtoneName) {
        this.notificationRingtoneName = ringtoneName;
    }
    public void setRingtonePath(String ringtonePath) {
        this.notificationRingtonePath = ringtonePath;
    }
    public boolean getUseImmediateMmsRetrieval() {
        return useImmediateMmsRetrieval;
    }
    public void setUseImmediateMmsRetrieval(boolean useImmediateMmsRetrieval) {
        this.useImmediateMmsRetrieval = useImmediateMmsRetrieval;
    }
    public boolean getSupportDelayedRetrievalOption() {
        return supportDelayedRetrievalOption;
    }
    public void setSupportDelayedRetrievalOption(boolean supportDelayedRetrievalOption) {
        this.supportDelayedRetrievalOption = supportDelayedRetrievalOption;
    }
    public boolean getIsDeliveryReportRequested() {
        return isDeliveryReportRequested;
    }
    public int getLastAvailabilitySelection() {
        return lastAvailabilitySelection;
    }
    public void setLastAvailabilitySelection(int lastAvailabilitySelection) {
        this.lastAvailabilitySelection = lastAvailabilitySelection;
    }
    public String getCustomMessage() {
        return customMessage;
    }
    public void setCustomMessage(String customMessage) {
        this.customMessage = customMessage;
    }
    public boolean isFirstUseMode() {
        return firstUseMode;
    }
    public void setFirstUseMode(boolean firstUseMode) {
        this.firstUseMode = firstUseMode;
    }
    public boolean isHistoryViewSelected() {
        return isHistoryViewSelected;
    }
    public void setHistoryViewSelected(boolean historyViewSelected) {
        this.isHistoryViewSelected = historyViewSelected;
    }
    public void setPlatformType(String platformType) {
        this.platformType = platformType;
    }
}
