package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;

import org.json.JSONObject;

/**
 * A note of the notes application: its text, a title (the text's first line), color, font and
 * position on the board.
 */
public class Memo extends ActiveRecordBase implements Annotation.Backup {

    private static final long serialVersionUID = 1L;

    protected String title;
    protected String text;
    protected String color;
    protected String font;
    protected long position;
    static Annotation._Sync _sync_backupID;
    private long backupID;

    public Memo() {
        // as the account models do: a record made on this device gets its backup id when it is made
        backupID = System.nanoTime();
    }

    @Override
    public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException {
        ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
    }

    /** Sets the text and takes the title from its first line. */
    public void setTextData(String text) {
        this.text = text;
        if (text == null) {
            // A null text also clears the title.
            title = null;
            return;
        }
        int nl = text.indexOf('\n');
        // "Shopping\nmilk" gives the title "Shopping". trim also drops a '\r' left by "\r\n" line
        // endings.
        title = (nl < 0 ? text : text.substring(0, nl)).trim();
    }

    public long getBackupID() {
        return backupID;
    }

    public void setBackupID(long backupID) {
        this.backupID = backupID;
    }

    public String toJSONString() {
        return toJSONObject().toString();
    }
}
