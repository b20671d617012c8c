/*
 * Flips the saved debug-unconnected property that the server reads at startup. execute reads the
 * current value from root, saves its opposite and logs which mode the next reboot will use. The
 * reply reports the new mode, and nothing changes until the server restarts.
 */
package com.belraria.telephony;

import org.json.JSONObject;

/**
 * This toggles the internal debugUnconnected flag that gets checked on start up
 */
public class zClientFunctionStartUnconnected extends AbstractClientFunction {
    public static final String cmdName = "startUnconnectedToggle";

    public zClientFunctionStartUnconnected() {
        super();
    }
    public zClientFunctionStartUnconnected( TelephonyServer root )
    {
        super( root );
    }


    @Override
    public int execute(LunaBusMessage lbusMsg, String... optArgs)
    {
        QNDLogger log = TelephonyServer.getLog();
        // This is the value before the toggle, and it is what the reply below reports.
        boolean mode = root.getPropertyDebugUnconnected();

        if( mode )
        {
            log.logMessage(">>> zClientFunctionStartUnconnected:: ...will start the server in CONNECTED (Normal) mode on next reboot");
            root.savePropertyDebugUnconnected(false);
        } else {
            log.logMessage(">>> zClientFunctionStartUnconnected:: ...will start the server in UNCONNECTED (Debug) mode on next reboot");
            root.savePropertyDebugUnconnected(true);
        }


        // Because mode is the old unconnected flag, it equals the new connected state: a flag of
        // true is saved as false, and the reply says connected = true.
        JSONObject response =  LbusResponder.getNewStandardResponse(true, 0, JSONObject.quote("Server will start in connected = "+mode+" on next reboot"));
        root.getLbusResponder().sendResponse(lbusMsg,  response.toString());
        return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    }
}
