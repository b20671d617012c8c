/*
 * Handles one row of a SIM phone-book read. Each call carries either one entry, which is stored
 * into the Simbook chosen by the type argument, or an end marker. On the end marker the book is
 * told reading is done and, if the status is success, marked ready. For the ADN book it also
 * queues an internal message so InternalFunctionSimContactsAdvertisement later sends both books'
 * contents to the contacts service.
 */
package com.belraria.telephony;

import java.util.logging.Level;

public class FunctionSimbookRead extends AbstractFunction {

    public static String cmdName = "tel.readsimbook";

    public static int RSP_STATUS = 0;
    public static int RSP_TYPE = 1;
    public static int RSP_INDEX = 2;
    public static int RSP_NAME = 3;
    /**
     * The name takes two argument slots, indexes 3 and 4, which are decoded together, so the
     * number sits at 5.
     */
    public static int RSP_NUMBER = 5;
    public static int FINAL_ENTRY = -1;

    public FunctionSimbookRead() {
    }

    public FunctionSimbookRead(TelephonyServer root) {
        super(root);
    }

    @Override
    public int execute(String cmdName, String[] args) {
        final QNDLogger log = TelephonyServer.getLog();
        log.logMessage("SIMBOOK READING");
        TelephonyServer.getLog().logMessage(Level.FINEST,"FunctionSimbookRead::execute");

        int index = Integer.parseInt(args[RSP_INDEX]);
        // The incoming index is decremented, so 1 becomes entry 0 and an incoming 0 becomes -1,
        // which matches FINAL_ENTRY and marks the end of the read.
        index--;

        TILReturnCode rc = null;
        Simbook.Type type = null;
        try {
            type = Simbook.Type.valueOf(args[RSP_TYPE]);
        }catch(IllegalArgumentException iea){
            TelephonyServer.getLog().
                    logMessage(Level.SEVERE,"FunctionSimbookRead::execute: unexpected value: " + args[RSP_TYPE]);
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }

        final Simbook book = root.getSimbook(type);
        // If no book exists for this type, the row is dropped and the call still reports OK.
        if (book == null) return TelephonyServer.HANDLE_METHOD_RETURN_OK;

        if (index == FINAL_ENTRY) {
            book.doneReading();
            TelephonyServer.getLog().logMessage("FunctionSimbookRead:: Done reading all entries for simbook " + type);
            try {
                // The status argument is read only for the end marker; regular entry rows never
                // parse it.
                rc = TILReturnCode.valueOf(args[RSP_STATUS]);
            } catch(IllegalArgumentException iea){
                TelephonyServer.getLog().
                        logMessage(Level.SEVERE,"FunctionSimbookRead::execute: unexpected value: " + args[RSP_STATUS]);
                return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
            }
            if (rc == TILReturnCode.success) {
                book.setReady(true);
                // post a notify with all numbers to Contacts service
                if (book.type == Simbook.Type.adn) {
                    // the advertisement carries both the SDN and ADN contents, so one message is enough
                    final LunaBusMessage selfPostMsg =
                            LunaBusMessage.createInternalLunaBusMessage(InternalFunctionSimContactsAdvertisement.cmdName, "{}");
                    root.enqueueLbusMessage(selfPostMsg);
                }
            }else {
                TelephonyServer.getLog().
                        logMessage(Level.SEVERE, "FunctionSimbookRead::execute: error returned: " + rc.toString());
            }
        }else {	 // a regular entry
            // A rejected entry is only logged, and the method still returns OK.
            if (!book.setEntry(index,
                    new Simbook.Entry(TILString.decodeString(args[RSP_NAME],args[RSP_NAME+1]),args[RSP_NUMBER]))){
                TelephonyServer.getLog().logMessage(Level.SEVERE,
                        "FunctionSimbookRead::execute: unable to set entry: " + type.toString() + " " + index + " " + args[RSP_NAME] + " " + args[RSP_NUMBER]);
            }
        }

        return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    }
}
