/*
 * Holds one carrier's network settings, identified by mcc and mnc, as an ActiveRecord model: SMS
 * and MMS limits, voicemail, GPS and timer values, plus a one-to-many link to
 * DataConnectionSettings rows. Callers read single values through getters, or take groups of them
 * as JSON through getMessagingSettings and getEasSettings. getMmsProxy is the one getter that
 * derives a value, falling back from the stored proxy to the MMSC gateway and port.
 * handleMigration brings tables from older schema versions up to the current one, and
 * useThisOverrideRecord is the only field with a setter.
 */
package com.belraria.data.carriernetworksettings;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Migration;

import org.json.JSONException;
import org.json.JSONObject;

public class CarrierNetworkSettings extends ActiveRecordBase {
    static final long serialVersionUID = 2L;

    protected int mcc; // Mobile Country Code

    protected int mnc; // Mobile Network Code

    protected String qOperatorShortName;

    protected String qOperatorLongName;

    protected int gsmNumSimPDP;

    protected int umtsNumSimPDP;

    protected String        smsEmailGateway;

    protected long          smsMessageSizeLimit;

    protected long          maxTransitUnit;

    protected long          maxSegmentSize;

    protected long          maxSocketIdleTime;

    protected boolean       isSmscNumberOnSimCard;

    protected String        smscNumber;

    protected int           smsValidityPeriod;

    protected int           smsMaxPartsPerMessage;

    protected long          smsMaxRecipients;

    protected boolean       smsRequestDeliveryReceiptAvailable;

    protected boolean       smsCanSendBlank;
    
    protected int           smsHeaderSizeLimit;

    protected String        smsEncoding;

    protected String        smsTransportMethods;

    protected int           smsNumberSecondsWaitForSegment;

    /**
     * Declared as a boxed Boolean, unlike the other flags, so it can hold null;
     * getMessagingSettings then leaves the key out, since org.json's put removes a key whose value
     * is null.
     */
    protected Boolean       useVodaphoneVoicemail;

    protected String        voicemailNumber;

    protected boolean       useGpsSettingsInCarrierDb;

    protected boolean       gpsAllowed;

    protected boolean       msBasedAllowed;

    /**
     * Stored as an int, not a boolean like gpsAllowed and msBasedAllowed; the version 2 migration
     * turns NULL column values into 0.
     */
    protected int           msAssistedAllowed;

    protected String        agpsServerAddr;
    /**
     * The column for this field is added by the version 2 migration, so rows written before it
     * hold null until a value is set.
     */
    protected String        msAllowedApps;

    protected int           msfpTimerMin;
    protected int           msfpTimerMax;
    protected int           msfpTimerDefault;
    protected int           msfpTimerInterval;

    protected int           mmsApnId;
    protected String        mmscWapGateway;
    protected String        mmscUrl;
    /**
     * Zero is treated as "no port" by getMmsProxy, which substitutes port 80 in that case.
     */
    protected int           mmscPortNumber;
    protected long          mmscMessageSizeLimit;

    protected long          mmsMaxVideoSize;
    protected long          mmsDefaultPageDuration;

    protected long          mmsMaxAudioSize;

    protected int           mmsMaxPictureHeight;
    protected int           mmsMaxPictureWidth;

    protected int           mmsMaxRecipients;
    protected String        mmsProxy;
    protected boolean       mmsAckMessageRead;
    protected boolean       mmsEnableAutomaticDownloadWhenRoaming;
    protected int           mmsVersionNumber;
    protected boolean       mmsCanSendBlank;
    protected boolean       mmsCcBccSupported;
    protected boolean       mmsIsPictureResolutionLimited;
    protected boolean       mmsIsWavSupported;
    protected boolean       mmsRequestDeliveryReceiptAvailable;
    protected boolean       mmsAcknowledgeMsgReceipt;
    protected boolean       mmsSendLowResVideo;

    protected boolean       disableAutotext;

    /**
     * The only field here with a public setter; all other fields are exposed read-only through
     * getters.
     */
    protected boolean       useThisOverrideRecord;

    /**
     * One-to-many link to data connection rows; DataConnectionSettings declares the matching
     * belongsTo association, networkSetting.
     */
    public Association.Many<DataConnectionSettings> dataConnectSetting = hasMany(DataConnectionSettings.class);

    public String getVoicemailNumber() {
        return voicemailNumber;
    }

    public long getMmscMessageSizeLimit() {
        return mmscMessageSizeLimit;
    }
    public int getMmsApnId() {
        return mmsApnId;
    }

    public int getGsmNumSimPDP() {
        return gsmNumSimPDP;
    }
    public int getUmtsNumSimPDP() {
        return umtsNumSimPDP;
    }


    public String getMmscWapGateway() {
        return mmscWapGateway;
    }

    public long getMaxTransmissionUnit() {
        return maxTransitUnit;
    }

    public long getMaxSegmentSize() {
        return maxSegmentSize;
    }

    public long getMaxSocketIdleTime() {
        return maxSocketIdleTime;
    }

    public boolean getMmsSendLowResVideo() {
        return mmsSendLowResVideo;
    }

    public boolean getDisableAutotext() {
        return disableAutotext;
    }

    /**
     * An explicit proxy wins only when it is non-null and non-empty; otherwise the result is built
     * from mmscWapGateway and mmscPortNumber. For example, with mmsProxy "" and gateway "gw", port
     * 0 gives "gw:80" and port 8080 gives "gw:8080". A null gateway yields null even when a port
     * is set.
     */
    public String getMmsProxy() {
        if (null != mmsProxy && mmsProxy.length() > 0) {
            return mmsProxy;
        }
        if (null == mmscWapGateway) {
            return null;
        }
        if (mmscPortNumber == 0) {
            return mmscWapGateway + ":80";
        } else {
            return mmscWapGateway + ":" + mmscPortNumber;
        }
    }

    public String getMmscUrl() {
        return mmscUrl;
    }

    public int getMcc() {
        return mcc;
    }

    public int getMnc() {
        return mnc;
    }

    public String getQOperatorLongName() {
        return qOperatorLongName;
    }

    public String getQOperatorShortName() {
        return qOperatorShortName;
    }

    public String getSmscNumber() {
        return smscNumber;
    }

    public String getSmsEmailGateway() {
        return smsEmailGateway;
    }

    public long getSmsMessageSizeLimit() {
        return smsMessageSizeLimit;
    }

    public int getSmsValidityPeriod() {
        return smsValidityPeriod;
    }

    /**
     * Boxes a primitive field, so this never returns null; the same holds for the other Boolean
     * getters below.
     */
    public Boolean getSmsCanSendBlank() {
        return smsCanSendBlank;
    }

    public long getSmsMaxRecipients() {
        return smsMaxRecipients;
    }

    public Boolean getSmsRequestDeliveryReceiptAvailable() {
        return smsRequestDeliveryReceiptAvailable;
    }

    public Boolean getGpsAllowed() {
        return gpsAllowed;
    }
    public Boolean getMsBasedAllowed() {
        return msBasedAllowed;
    }
    public int getMsAssistedAllowed() {
        return msAssistedAllowed;
    }
    public String getAGpsServerAddr() {
        return agpsServerAddr;
    }
    public String getMsAllowedApps() {
        return msAllowedApps;
    }


    /**
     * Reads the schema version the table was at before the upgrade and applies each step whose
     * version is newer. The table name comes from the class rather than a literal, so the SQL
     * follows whatever name ActiveRecord maps this model to.
     */
    public static void handleMigration(Migration<CarrierNetworkSettings> migration) throws ActiveRecordException {
        long oldVersion = migration.getOldVersion();
        String tableName = ActiveRecord.tableName(CarrierNetworkSettings.class);
        // Tables already at version 2 or later skip this block, so the ADD COLUMN is not run a
        // second time on an upgraded table.
        if (oldVersion < 2) {
            Batch b = Batch.create();

            // Version 2 adds msAllowedApps and defaults missing msAssistedAllowed values to 0
            b.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN msAllowedApps TEXT", new Object[] {});
			b.sqlWrite("UPDATE " + tableName + " SET msAssistedAllowed = ? WHERE (msAssistedAllowed IS NULL)", new Object[] { 0 });

            // Both statements are queued on b and handed to the database together by this call.
            b.execute();
        }
    }

    /**
     * Builds a new object on each call from the SMS, MMS and voicemail-related fields, with
     * primitives boxed as JSON numbers and booleans. String fields that are null are dropped from
     * the result, because put removes a key whose value is null. Note that mmsProxy is written as
     * stored, not the gateway:port fallback that getMmsProxy computes. Any JSONException from put
     * is passed on to the caller.
     */
    public JSONObject getMessagingSettings() throws JSONException {
        JSONObject messageSettings = new JSONObject();

        messageSettings.put("qOperatorLongName",      qOperatorLongName);
        messageSettings.put("smsEmailGateway",        smsEmailGateway);
        messageSettings.put("smsMessageSizeLimit",    smsMessageSizeLimit);

        messageSettings.put("isSmscNumberOnSimCard",  isSmscNumberOnSimCard);
        messageSettings.put("smscNumber",             smscNumber);
        messageSettings.put("smsValidityPeriod",      smsValidityPeriod);
        messageSettings.put("smsMaxPartsPerMessage",  smsMaxPartsPerMessage);
        messageSettings.put("smsMaxRecipients",       smsMaxRecipients);
        messageSettings.put("smsRequestDeliveryReceiptAvailable", smsRequestDeliveryReceiptAvailable);
        messageSettings.put("smsCanSendBlank",        smsCanSendBlank);
        messageSettings.put("smsHeaderSizeLimit",     smsHeaderSizeLimit);
        messageSettings.put("smsEncoding",            smsEncoding);
        messageSettings.put("smsTransportMethods",    smsTransportMethods);
        messageSettings.put("smsNumberSecondsWaitForSegment",     smsNumberSecondsWaitForSegment);
        // Because this field is a nullable Boolean, the key is absent from the result when no
        // value has been stored.
        messageSettings.put("useVodaphoneVoicemail",  useVodaphoneVoicemail);

        messageSettings.put("mmsApnId",               mmsApnId);
        messageSettings.put("mmscWapGateway",         mmscWapGateway);
        messageSettings.put("mmscUrl",                mmscUrl);
        messageSettings.put("mmscPortNumber",         mmscPortNumber);
        messageSettings.put("mmscMessageSizeLimit",   mmscMessageSizeLimit);
        messageSettings.put("mmsMaxVideoSize",        mmsMaxVideoSize);
        messageSettings.put("mmsDefaultPageDuration", mmsDefaultPageDuration);
        messageSettings.put("mmsMaxAudioSize",        mmsMaxAudioSize);
        messageSettings.put("mmsMaxPictureHeight",    mmsMaxPictureHeight);
        messageSettings.put("mmsMaxPictureWidth",     mmsMaxPictureWidth);
        messageSettings.put("mmsMaxRecipients",       mmsMaxRecipients);
        messageSettings.put("mmsProxy",               mmsProxy);
        messageSettings.put("mmsAckMessageRead",      mmsAckMessageRead);
        messageSettings.put("mmsEnableAutomaticDownloadWhenRoaming", mmsEnableAutomaticDownloadWhenRoaming);
        messageSettings.put("mmsVersionNumber",       mmsVersionNumber);
        messageSettings.put("mmsCanSendBlank",        mmsCanSendBlank);
        messageSettings.put("mmsCcBccSupported",      mmsCcBccSupported);
        messageSettings.put("mmsIsPictureResolutionLimited", mmsIsPictureResolutionLimited);
        messageSettings.put("mmsIsWavSupported",      mmsIsWavSupported);
        messageSettings.put("mmsRequestDeliveryReceiptAvailable", mmsRequestDeliveryReceiptAvailable);
        messageSettings.put("mmsAcknowledgeMsgReceipt", mmsAcknowledgeMsgReceipt);

        return messageSettings;
    }

    /**
     * Packs only the four msfp timer values (minimum, maximum, default, interval) into a new
     * object; each is an int, so none of the keys can be dropped as null.
     */
    public JSONObject getEasSettings() throws JSONException {
        JSONObject easSettings = new JSONObject();

        easSettings.put("msfpTimerMin",     msfpTimerMin);
        easSettings.put("msfpTimerMax",     msfpTimerMax);
        easSettings.put("msfpTimerDefault", msfpTimerDefault);
        easSettings.put("msfpTimerInterval",msfpTimerInterval);

        return easSettings;
    }

    public boolean getUseThisOverrideRecord() {
        return useThisOverrideRecord;
    }
    /**
     * The parameter name starts with a capital letter, so the this. prefix is what tells the field
     * apart from the argument.
     */
    public void setUseThisOverrideRecord(boolean UseThisOverrideRecord) {
        this.useThisOverrideRecord = UseThisOverrideRecord;
    }
}
