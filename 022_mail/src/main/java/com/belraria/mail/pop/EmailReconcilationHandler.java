package com.belraria.mail.pop;

import com.belraria.mail.Email;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.mail.pop.PopSyncSession.MessageInfo;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.util.ServiceLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*******************************************************************************
 * Handles assiting in the reconcilation of email between a POP and local email session.
 *
 *******************************************************************************/
public class EmailReconcilationHandler {
    private static final ServiceLogger  logger = PopConfig.logger;
            
    private PopSyncSession              syncSession;
    private PopFolder                   emailFolder;
    private Map<String, MessageInfo>    servMsgUIDMap;
    
    private List<MessageInfo>       newMsgs;            // these are new messages from the server
    private Set<String>             localDeletedMsgs;   // deleted messages on local pdb
    private List<String>            servDeletedMsgUIDs;
    private UIDMap                      uidCache;
    
    /**
     * @param map   Map of UIDs retrieved from POP server
     */
    EmailReconcilationHandler(PopSyncSession psp, PopFolder folder, Map<String, MessageInfo> map) {
        syncSession =   psp;
        emailFolder =   folder;
        servMsgUIDMap =   map;
        // The cache is shared with the session and is bound to this folder's account before any
        // lookups.
        uidCache =      psp.uidCache;           // used to verify that this email has not been processed before
        uidCache.setEmailAccount(folder.getAccount());
    }
    
    /**
     * Determines the new messages on the server and the local messages no longer on the server.
     * Duplicate message checking occurs here.
     * @throws SyncFailedException 
     */
    public void execute() throws SyncFailedException {
        Set<String> localUids =         getLocalUIDs();

        // Kept as a field as well so a UID the user deleted locally is not fetched again as new.
        localDeletedMsgs    =           getLocalDeletedUIDs();
        newMsgs             =           getNewMessageList(servMsgUIDMap, localUids, localDeletedMsgs);
        // A UID that is still local but missing from the server map ends up here; local deleted
        // UIDs are not checked, so they are never reported.
        servDeletedMsgUIDs  =           getServerDeletedMsgUIDs(servMsgUIDMap, localUids);
    }
    
    public List<MessageInfo> getNewMessages() {
        return newMsgs;
    }
    
    public List<String> getServerDeletedMessageUIDs() {
        return servDeletedMsgUIDs;
    }
    
    /**
     * Retrieve all the UIDs of non-deleted emails in this POP folder already in email db.
     * @throws SyncFailedException 
     */
    Set<String> getLocalUIDs() throws SyncFailedException {
        List<ActiveRecordSlice> sliceList =     null;
            
        try { 
            sliceList = ActiveRecord.find(
                                emailFolder.folderEntries
                                    .sqlAll(Email.class)
                                    .slices("serverId")
                                    .where("((flags & (1<< 8)) == 0)"));
            
            if (logger.isFinerLoggable)
                logger.finer(syncSession.getProcessName() + ", count = " + sliceList.size());
        }
        catch (ActiveRecordException e) {
            throw new SyncFailedException(e);
        }
        
        // A HashSet drops duplicate serverId values, so one UID is counted once even if several
        // rows share it.
        Set<String> uids =      new HashSet<String>();
        for (int ndx = 0; ndx < sliceList.size(); ndx++) {
            ActiveRecordSlice sl =  sliceList.get(ndx);
            String uid =            (String) sl.getField( "serverId"); 
            uids.add(uid);
        }
        
        return uids;
    }
    
    /**
     * Retrieve UIDs of deleted messages on local pdb.
     * 
     * @throws SyncFailedException 
     */
    Set<String> getLocalDeletedUIDs() throws SyncFailedException {
        List<ActiveRecordSlice> sliceList =    null;
            
        try { 
            sliceList = ActiveRecord.find(
                    emailFolder.folderEntries
                        .sqlAll(Email.class)
                        .slices("serverId")
                        .where("((flags & (1<<8)) != 0)"));
            
            if (logger.isFinerLoggable)
                logger.finer(syncSession.getProcessName() + ", deleted count = " + sliceList.size());
        }
        catch (ActiveRecordException e) {
            throw new SyncFailedException(e);
        }
        
        Set<String> uids = new HashSet<String>();
        for (int ndx = 0; ndx < sliceList.size(); ndx++) {
            ActiveRecordSlice sl =  sliceList.get(ndx);
            String uid =            (String) sl.getField( "serverId"); 
            uids.add(uid);
        }
        
        return uids;
    }
    
    /**
     * Create new POP3 protocol UIDs that need to be process by checking against
     * UIDs found on the server. Also uses UIDMap to verify that this email has
     * not been processed previously. The result is sorted in reverse order.
     * 
     * @param servMsgUIDMap       Map returned from PopProtocolClient.
     * @param localUids           Retrieved set of uids from local db.
     * @param localDeletedUids    Retrieved set of deleted uids from local db.
     * @return                  Reverse sorted list of new POP3 MessageInfo data.
     */
    List<MessageInfo> getNewMessageList(Map<String, MessageInfo> servMsgUIDMap, Set<String> localUids,
                                        Set<String> localDeletedUids) {
        List<MessageInfo> newMsgs =    new ArrayList<MessageInfo>();
        MessageInfo info;

        for (String servUID : servMsgUIDMap.keySet()) {
            // A UID in either local set is skipped before the cache lookup, so uidCache is only
            // consulted for UIDs absent from the db.
            if (localUids.contains(servUID)                 // skip if already in db
                    || localDeletedUids.contains(servUID) ) // skip if deleted on palm
                continue;
            
            // The cache catches messages processed before but no longer in the folder query, so
            // they are not downloaded twice.
            if (uidCache.isNewEmail(servUID)) {
                info =  servMsgUIDMap.get(servUID);
                newMsgs.add(info);
                // Logged once, on the first new message only.
                if (newMsgs.size() == 1 && logger.isFineLoggable)
                    logger.fine("Found emails that are not found in local repository...");

                if (logger.isFineLoggable)
                    logger.fine("MessageInfo: " + info.msgNum + " " + info.msgUID);
            }
        }

        // Sorted by MessageInfo's natural order and then reversed, so the caller gets the list in
        // descending order of that ordering.
        Collections.sort(newMsgs);
        Collections.reverse(newMsgs);
        return newMsgs;
    }
    
    /**
     * Return a list of UIDs on the local pdb that have not been found in the retrieve
     * UIDs from POP server.
     */
    List<String> getServerDeletedMsgUIDs(Map<String, MessageInfo> servMsgUIDMap, Set<String> localUids) {
        List<String> delMsgs =  new ArrayList<String>();
        
        for (String uid : localUids) {
           // Any local UID absent from the server map is reported, so an empty server map marks
           // every local UID as deleted on the server.
           if (!servMsgUIDMap.containsKey(uid))
               delMsgs.add(uid);
        }
        
        return delMsgs;
    }
}
