/*
 * Contract for an EAS-synced collection: it names its item class, its relationship to items and
 * their remote-id column, writes pending local changes to a WBXML serializer, and applies server
 * Add, Change, Delete and Responses elements read from a WBXML parser. The static helpers in
 * EasCollectionCommon do the shared work through these accessors and call serializeItem for each
 * item body.
 */
package com.belraria.mail.eas;

import com.belraria.mail.MessageParseException;
import com.belraria.mail.transports.SyncListener;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Relationship;
import com.belraria.oasis.activerecord.SyncSession;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public interface EasCollection
{
    public String getSyncKey();
    public void setSyncKey(String syncKey) throws ActiveRecordException;
    public long getId();
    public String getServerId();
    public String getCollectionName();
    public Class<? extends ActiveRecordBase> getCollectionClass();
    /**
     * The helper version returns the session's current modification number, the upper bound of the
     * events it looked at.
     */
    public long serializeLocalChanges(WbxmlSerializer s, Double protocolVersion, SyncSession session)
                               throws ActiveRecordException, IOException, XmlPullParserException;
    public void purgeLocalChanges() throws ActiveRecordException;
    public void parseAdd(WbxmlParser xpp)
                                    throws ActiveRecordException, IOException,
                                    XmlPullParserException, MessageParseException;
    public void parseChange(WbxmlParser xpp, String type)
                            throws ActiveRecordException, IOException,
                            XmlPullParserException, MessageParseException;
    public void parseDelete(WbxmlParser xpp, String type)
                           throws ActiveRecordException, IOException, XmlPullParserException ;

    public void parseResponses(WbxmlParser xpp)
                               throws ActiveRecordException, IOException,
                               XmlPullParserException;
    
    public void serializeItem(EasItem item, WbxmlSerializer s, Double protocolVersion)
    throws ActiveRecordException, XmlPullParserException, IOException;
    
    public Association.Many<? extends ActiveRecordBase> getAssociation();
    public Class<? extends ActiveRecordBase> getItemClass();
    /**
     * Name of the column holding the server id; the shared helpers splice it straight into SQL
     * where clauses.
     */
    public String getItemClassRemoteIdField();
    /**
     * Its foreign key column ties items to this collection's id, and the item lookups filter on
     * it.
     */
    public Relationship<? extends ActiveRecordBase> getItemRelationship();
    public void setSyncListener(SyncListener listener);
    public boolean hasLocalChangesPending(SyncSession session) throws ActiveRecordException;
    
}
