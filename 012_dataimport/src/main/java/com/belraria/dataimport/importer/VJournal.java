/*
 * Turns one vJournal item, read whole from a Reader and unfolded, into a Memo. saveItem creates a
 * fresh Memo, parses each entry of the inherited lines array as a MimeDirInfo, copies only the
 * DESCRIPTION value into the memo text, and adds the memo to the caller's batch.
 */
package com.belraria.dataimport.importer;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.pim.Memo;

import java.io.Reader;

public class VJournal extends PIMItem {

    protected Memo memoData = null;

    protected VJournal() {
        super();

        this.pimType = "Memo";
    }

    public VJournal(Reader in) {
        super();

        setItemString(unfold(readAll(in)));
    }

    @Override
    protected void saveItem(Batch batch, String domain, String accountId)
            throws ActiveRecordException, Exception {
        // A new Memo per save keeps one import's text out of the next.
        memoData = new Memo();
        for (int i = 0; i < lines.length; i++) {
            MimeDirInfo mimeDirLine = new MimeDirInfo(lines[i]);
            writeToMemoData(mimeDirLine);
        }
        memoData.save(batch);
    }
    
    @Override
    protected void notifyClassRefreshEvent() {
        Database.notifyClassRefreshEvent(Memo.class);   
    }

    protected void writeToMemoData(MimeDirInfo mimeDirLine) {
        // With several DESCRIPTION lines, the last one wins.
        if (mimeDirLine.getName().equals("DESCRIPTION")) {
            memoData.setTextData(mimeDirLine.getValue());
        }
    }

};
