/*
 * Builds Yahoo login and provisioning request URLs from templates and holds the IMAP and SMTP
 * server settings, persisted as a prefs record. Each template field keeps placeholder tokens such
 * as PARTNER_ID. Each URL getter fills those tokens in turn through replace, taking the partner id
 * and name from getPartnerId and getPartnerName, which return fixed values when ConfigRoot reports
 * a hosted setup. handleMigration upgrades stored rows: older rows first get the newer columns and
 * their default values, and then their provisioning templates and hosts are rewritten from a fresh
 * instance's defaults.
 */
package com.belraria.mail.imap;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.PrefsRecord;
import com.belraria.oasis.boot.ConfigRoot;

import java.util.regex.Matcher;

public class YahooPrefs extends PrefsRecord
{
    private static final long serialVersionUID = 3L;
    
    /**
     * Placeholder tokens inside the URL templates; replace uses each one as a regular expression,
     * and since they hold only capitals and underscores they match literally.
     */
    private static final String REPLACE_PARTNER_ID = "PARTNER_ID";
    private static final String REPLACE_PARTNER_NAME = "PARTNER_NAME";
    private static final String REPLACE_LOGIN = "LOGIN";
    private static final String REPLACE_PASSWORD = "PASSWORD";
    private static final String REPLACE_DEVICE_ID = "DEVICE_ID";
    private static final String REPLACE_UNIX_TIME = "UNIX_TIME";
    private static final String REPLACE_CRUMB = "CRUMB";
    private static final String REPLACE_CONFIG_ID = "CONFIG_ID";
    private static final String REPLACE_OLD_HOST = "OLD_HOST";
    private static final String REPLACE_NEW_HOST = "NEW_HOST";
    private static final String REPLACE_DATA = "DATA";
    private static final String REPLACE_TOKEN = "TOKEN";
    
   

    /**
     * Stored partner settings; null until set, and ignored in hosted mode, where the getters
     * return fixed values instead.
     */
    private String partnerId = null;
    private String partnerName = null;
    /**
     * The login host comes from the yahoo.login.url system property, read when the instance is
     * created, so changing the property later does not alter an existing instance.
     */
    private String authUrl = System.getProperty("yahoo.login.url", "https://login.yahoo.com") + "/config/pwtoken_get?src=" + REPLACE_PARTNER_ID +
                             "&ts=" + REPLACE_UNIX_TIME +
                             "&login=" + REPLACE_LOGIN +
                             "&passwd=" + REPLACE_PASSWORD;
    private String cookieUrl = System.getProperty("yahoo.login.url", "https://login.yahoo.com") + "/config/pwtoken_login?src="+ REPLACE_PARTNER_ID+
                                 "&ts=" + REPLACE_UNIX_TIME +
                                 "&token=" + REPLACE_TOKEN;
   
    
    /**
     * Provisioning templates stay unexpanded in the field, so migrations can write them to the
     * table with their tokens intact while the getters expand them per request.
     */
    private String initialProvisionUrl = "http://api.palm.mobile.yahoo.com/dgw/provision?ver=1.2&app=palm" + REPLACE_PARTNER_NAME + "_mail&ygw=1.0.0&src=" + REPLACE_PARTNER_ID +
                                        "&imei=" + REPLACE_DEVICE_ID +
                                        "&c=" + REPLACE_CRUMB +
                                        "&a=mail";
    
    private String dailyProvisionUrl = "http://api.palm.mobile.yahoo.com/dgw/provision?ver=1.2&app=palm" + REPLACE_PARTNER_NAME + "_mail&ygw=1.0.0&src=" + REPLACE_PARTNER_ID +
                                        "&imei=" + REPLACE_DEVICE_ID +
                                        "&c=" + REPLACE_CRUMB +
                                        "&a=mail&type=daily" +
                                        "&config_id=" + REPLACE_CONFIG_ID;
    
    private String redirectProvisionUrl = "http://"+ REPLACE_NEW_HOST +"/dgw/provision?ver=1.2&app=palm" + REPLACE_PARTNER_NAME + "_mail&ygw=1.0.0&src=" + REPLACE_PARTNER_ID +
                                        "&imei=" + REPLACE_DEVICE_ID +
                                        "&c=" + REPLACE_CRUMB +
                                        "&a=mail" +
                                        "&data=" + REPLACE_DATA +
                                        "&old_host=" + REPLACE_OLD_HOST;
    
    private String retryProvisionUrl = "http://api.palm.mobile.yahoo.com/dgw/provision?ver=1.2&app=palm" + REPLACE_PARTNER_NAME + "_mail&ygw=1.0.0&src=" + REPLACE_PARTNER_ID +
                                        "&imei=" + REPLACE_DEVICE_ID +
                                        "&c=" + REPLACE_CRUMB +
                                        "&a=mail" +
                                        "&type=failure" +
                                        "&data=" + REPLACE_DATA + "%7D" + 
                                        "&old_host=" + REPLACE_OLD_HOST;
    
    
    
    public static final String TESTING_IMAP_HOST = "imap.test.mail.yahoo.com";
    public static final String STAGING_IMAP_HOST = "gamma.imap.mail.yahoo.com";
    /**
     * These defaults are also what upgradeVersion1 writes into existing rows that have a partner
     * id.
     */
    private String imapHost = "palm.imap.mail.yahoo.com";
    private int imapPort = 993;
    private boolean isImapSSL = true;
    
    public static final String STAGING_SMTP_HOST = "mobile-beta.smtp.mail.yahoo.com";
    private String smtpHost = "palm.smtp.mail.yahoo.com";
    private int smtpPort = 465;
    private boolean isSmtpSSL = true;
    
	public YahooPrefs()
	{
	}
  
	/**
	 * In hosted mode the partner id is a fixed string; otherwise a null, empty or whitespace-only
	 * id yields null, e.g. "  " gives null, while " abc" is returned unchanged, leading space
	 * included.
	 */
	public String getPartnerId(){
	    if(ConfigRoot.isHosted()){
	        return "partner-src-placeholder";
	    }else{
	        return (partnerId != null && partnerId.trim().length() > 0) ? partnerId : null;
	    }
	}
	
	public void setPartnerId(String partnerId){
	    this.partnerId = partnerId;
	}
	
	/**
	 * True whenever hosted, otherwise only when getPartnerId finds a non-blank id; the URL getters
	 * need this to hold, because a null partner id reaches Matcher.quoteReplacement, which rejects
	 * null.
	 */
	public boolean isPartnerIdAvailable()
	{
	   return (ConfigRoot.isHosted() || (getPartnerId() != null));
	}
	
	
    /**
     * Fills the tokens one after another; login and password go in exactly as given, with no URL
     * encoding in this method.
     */
    public String getAuthUrl(String unixTime,String login, String password) {
        String url = replace(authUrl,REPLACE_PARTNER_ID, getPartnerId());
        url = replace(url,REPLACE_UNIX_TIME,unixTime);
        url = replace(url,REPLACE_LOGIN, login);
        url = replace(url,REPLACE_PASSWORD, password);
        return url;
    }

    public String getCookieUrl(String unixTime, String token ) {
        String url = replace(cookieUrl,REPLACE_PARTNER_ID, getPartnerId());
        url = replace(url,REPLACE_UNIX_TIME,unixTime);
        url = replace(url,REPLACE_TOKEN, token);
        return url;
    }
    
	public String getInitialProvisionUrl(String deviceId, String crumb){
        String url = replace(initialProvisionUrl,REPLACE_PARTNER_ID, getPartnerId());
        url = replace(url,REPLACE_PARTNER_NAME,getPartnerName());
        url = replace(url,REPLACE_DEVICE_ID, deviceId);
        url = replace(url,REPLACE_CRUMB, crumb);
        return url;
    }
	
	public String getDailyProvisionUrl(String deviceId, String crumb, String configId){
        String url = replace(dailyProvisionUrl,REPLACE_PARTNER_ID, getPartnerId());
        url = replace(url,REPLACE_PARTNER_NAME,getPartnerName());
        url = replace(url,REPLACE_DEVICE_ID, deviceId);
        url = replace(url,REPLACE_CRUMB, crumb);
        url = replace(url,REPLACE_CONFIG_ID, configId);
        return url;
    }
	
	/**
	 * The new host replaces a token in the URL's authority, so the request goes to that host,
	 * while the old host and data travel as query values.
	 */
	public String getRedirectProvisionUrl(String deviceId, String crumb, String oldHost, String data, String newHost ){
        String url = replace(redirectProvisionUrl,REPLACE_PARTNER_ID, getPartnerId());
        url = replace(url,REPLACE_PARTNER_NAME,getPartnerName());
        url = replace(url,REPLACE_DEVICE_ID, deviceId);
        url = replace(url,REPLACE_CRUMB, crumb);
        url = replace(url,REPLACE_NEW_HOST, newHost);
        url = replace(url,REPLACE_OLD_HOST, oldHost);
        url = replace(url,REPLACE_DATA, data);
        return url;
    }
	
	/**
	 * Works like the redirect URL but is always sent to the fixed provisioning host with a failure
	 * type; the text after the data token stays as written in the template.
	 */
	public String getRetryProvisionUrl(String deviceId, String crumb, String oldHost, String data){
        String url = replace(retryProvisionUrl,REPLACE_PARTNER_ID, getPartnerId());
        url = replace(url,REPLACE_PARTNER_NAME,getPartnerName());
        url = replace(url,REPLACE_DEVICE_ID, deviceId);
        url = replace(url,REPLACE_CRUMB, crumb);
        url = replace(url,REPLACE_OLD_HOST, oldHost);
        url = replace(url,REPLACE_DATA, data);
        return url;
    }

	
	/**
	 * Replaces every occurrence of the token, not only the first.
	 */
	private String replace(String original, String replace, String value){
	    // values such as passwords may contain '$' or '\', which must not be treated as group references
	    return original.replaceAll(replace, Matcher.quoteReplacement(value));
	}

    /**
     * Hosted mode returns a fixed name; otherwise whatever was set, possibly null, which then
     * reaches quoteReplacement in the provisioning URL getters.
     */
    public String getPartnerName()
    {
        if(ConfigRoot.isHosted()){
            return "carrier"; 
        }
        else{
            return partnerName;
        }
    }

    public void setPartnerName(String partnerName)
    {
        this.partnerName = partnerName;
    }

    public String getImapHost()
    {
        return imapHost;
    }

    public int getImapPort()
    {
        return imapPort;
    }

    public String getSmtpHost()
    {
        return smtpHost;
    }

    public int getSmtpPort()
    {
        return smtpPort;
    }

    public boolean isImapSSL()
    {
        return isImapSSL;
    }

    public boolean isSmtpSSL()
    {
        return isSmtpSSL;
    }

    /**
     * Upgrades run cumulatively by stored version: a row stored at version 1 gets both
     * upgradeVersion1 and upgradeVersion2, version 2 gets only the second, and version 3 or later
     * gets neither. The order matters because the second step filters on initialProvisionUrl,
     * which the first step fills.
     */
    public static void handleMigration(Migration<YahooPrefs> migration)
            throws ActiveRecordException
    {
        if (migration.getOldVersion() < 2) {
            upgradeVersion1(migration);
        }
        if(migration.getOldVersion() < 3){
            upgradeVersion2(migration);
        }
    }
    
    private static void upgradeVersion1(Migration<YahooPrefs> migration)
    throws ActiveRecordException
    {
        Database db = migration.getDatabase();
        String tableName = ActiveRecord.tableName(YahooPrefs.class);
        // A fresh instance supplies the current defaults for templates and servers; its
        // partnerName is null.
        YahooPrefs prefs = new YahooPrefs();
        Batch batch = Batch.create(db);

        // Adds the columns for the settings introduced after version 1; they must exist before the
        // UPDATE statements below set them.
        batch.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN partnerName TEXT");
        batch.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN imapHost TEXT");
        batch.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN imapPort INTEGER");
        batch.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN isImapSSL INTEGER");
        batch.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN smtpHost TEXT");
        batch.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN smtpPort INTEGER");
        batch.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN isSmtpSSL INTEGER");
        
        // Defaults are written only to rows that have a partner id; in other rows the newly added
        // columns stay NULL.
        batch.sqlWrite("UPDATE " + tableName + " SET " + 
                "initialProvisionUrl='" + prefs.initialProvisionUrl + "' WHERE partnerId IS NOT NULL");
        
        batch.sqlWrite("UPDATE " + tableName + " SET " + 
        "dailyProvisionUrl='" + prefs.dailyProvisionUrl + "' WHERE partnerId IS NOT NULL");
        
        batch.sqlWrite("UPDATE " + tableName + " SET " + 
        "redirectProvisionUrl='" + prefs.redirectProvisionUrl + "' WHERE partnerId IS NOT NULL");
        
        batch.sqlWrite("UPDATE " + tableName + " SET " + 
        "retryProvisionUrl='" + prefs.retryProvisionUrl + "' WHERE partnerId IS NOT NULL");
        
        batch.sqlWrite("UPDATE " + tableName + " SET " + 
        "partnerName='" + prefs.partnerName + "' WHERE partnerId IS NOT NULL");
        
        batch.sqlWrite("UPDATE " + tableName + " SET " + 
        "imapHost='" + prefs.imapHost + "' WHERE partnerId IS NOT NULL");
        
        batch.sqlWrite("UPDATE " + tableName + " SET " + 
        "imapPort=" + prefs.imapPort + " WHERE partnerId IS NOT NULL");
        
        // Booleans are stored as integers, 1 for true and 0 for false; with the defaults both SSL
        // flags become 1.
        batch.sqlWrite("UPDATE " + tableName + " SET " + 
        "isImapSSL=" + (prefs.isImapSSL ? 1 : 0) + " WHERE partnerId IS NOT NULL");
        
        batch.sqlWrite("UPDATE " + tableName + " SET " + 
        "smtpHost='" + prefs.smtpHost + "' WHERE partnerId IS NOT NULL");
        
        batch.sqlWrite("UPDATE " + tableName + " SET " + 
        "smtpPort=" + prefs.smtpPort + " WHERE partnerId IS NOT NULL");
        
        batch.sqlWrite("UPDATE " + tableName + " SET " + 
        "isSmtpSSL=" + (prefs.isSmtpSSL ? 1 : 0) + " WHERE partnerId IS NOT NULL");
        
        batch.execute();
    }
    
    private static void upgradeVersion2(Migration<YahooPrefs> migration)
    throws ActiveRecordException
    {
        Database db = migration.getDatabase();
        String tableName = ActiveRecord.tableName(YahooPrefs.class);
        YahooPrefs prefs = new YahooPrefs();
        Batch batch = Batch.create(db);

        // Refreshes the initial, daily and retry templates plus both hosts in rows that already
        // have an initial provisioning URL; the redirect template, ports and SSL flags keep their
        // stored values.
        batch.sqlWrite("UPDATE " + tableName + " SET " + 
                "initialProvisionUrl='" + prefs.initialProvisionUrl + "' WHERE initialProvisionUrl IS NOT NULL");
        
        batch.sqlWrite("UPDATE " + tableName + " SET " + 
        "dailyProvisionUrl='" + prefs.dailyProvisionUrl + "' WHERE initialProvisionUrl IS NOT NULL");
        
        batch.sqlWrite("UPDATE " + tableName + " SET " + 
        "retryProvisionUrl='" + prefs.retryProvisionUrl + "' WHERE initialProvisionUrl IS NOT NULL");
        
        batch.sqlWrite("UPDATE " + tableName + " SET " + 
        "imapHost='" + prefs.imapHost + "' WHERE initialProvisionUrl IS NOT NULL");
        
        batch.sqlWrite("UPDATE " + tableName + " SET " + 
        "smtpHost='" + prefs.smtpHost + "' WHERE initialProvisionUrl IS NOT NULL");
        
        batch.execute();
    }
    
    
}
