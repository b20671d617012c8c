package com.belraria.pim;

import com.belraria.accounts.SingletonAccount;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;

/**
 * The device's own calendar, in the local account; there is one, made the first time it is asked for.
 */
public class LocalCalendar extends Calendar {

    private static final long serialVersionUID = 1L;

    public static final String SYNC_SOURCE = "Local";

    public LocalCalendar() {
        super("Local");
        syncSource = SYNC_SOURCE;
    }

    /** Callers use it where no ActiveRecordException may be thrown (service init, field initializers). */
    public static synchronized LocalCalendar get() {
        try {
            LocalCalendar cal = ActiveRecord.findFirst(LocalCalendar.class);
            if (cal == null) {
                cal = new LocalCalendar();
                // it is the local account's calendar, in its folder as the local contact set is
                SingletonAccount.get().getFolder().push(cal);
            }
            return cal;
        } catch (ActiveRecordException e) {
            // Wrapped in an unchecked exception because callers cannot declare the checked one.
            throw new IllegalStateException(e);
        }
    }
}
