/*
 * Contact record that syncs over EAS: it adds a sync modification number, a client id and an extra
 * text column to the remote contact, maps the EasItem remote id onto the remote contact id, and
 * always reports itself as a top-level item.
 */
package com.belraria.mail.eas;

import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.pim.RemoteContact;

import java.sql.ResultSet;
import java.sql.SQLException;

public class EasContact extends RemoteContact implements EasItem
{

	private static final long serialVersionUID = 2L;
	
    protected Long syncModNum = 0L;
    
    /**
     * Matched by EasCollectionCommon.parseAddResponse against the ClientId the server echoes, so
     * the assigned ServerId can be stored on this contact.
     */
    protected String clientId;
    
    transient boolean setSync;
    
    protected String extraCrap;
    
    public static final String CONTACT_EAS = "eas"; 
    
    @Override
    public void afterCreate() throws ActiveRecordException
    {
      super.afterCreate();
      this.syncToModificationNumber(0L, "syncModNum");
    }
    
    public EasContact()
    {
        super(CONTACT_EAS);
    }

    public EasContact(ResultSet r) throws SQLException
    {
        super(r);
        syncModNum = r.getLong("syncModNum");
        clientId = r.getString("clientId");
        extraCrap = r.getString("extraCrap");

    }

    public String getClientId()
    {
        return clientId;
    }

    public void setClientId(String id)
    {
        clientId = id;
    }
    
    public String getExtraCrap()
    {
        return extraCrap;
    }

    public void setExtraCrap(String extraCrap)
    {
        this.extraCrap = extraCrap;
    }
    public String getRemoteId()
    {
        return getRemoteContactId();
    }

    public void setRemoteId(String id)
    {
        setRemoteContactId(id);
    }

	@Override
	public void updateRemoteId() {
		try {
			// Writes only the remoteContactId column, the one setRemoteId fills.
			update(new String[]{"remoteContactId"});
		} catch (ActiveRecordException e) {
		}
	}

    @Override
    public String getName(){
        return displayName;
    }
    
	public Class<? extends ActiveRecordBase> getItemClass() {
		return this.getClass();
	}
    
    @Override
    public boolean hasParent() {
    	// False makes a changed contact go out as its own Add or Change rather than as a queued
    	// parent update.
    	return false;
    }
    
    @Override
    public long getParentId () throws ActiveRecordException{
    	return 0;
    }
}
