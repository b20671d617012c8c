/*
 * Moves the server log to the file path named by the mandatory "pathAndFile" payload property. A
 * missing payload or a missing property returns the error code without replying. Otherwise
 * QNDLogger.moveLog is called with the path and the standard true response is sent.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This sets the log target.
 * <pre>
 * {
 * "pathAndFile":"/tmp/atlog.txt"
 * }
 * </pre>
 */
public class zClientFunctionSetLog extends AbstractClientFunction {
    public static final String cmdName = "setLog";
    /**
     * The only key read from the payload.
     */
    private static final String ARG_IN_PATHANDFILE = "pathAndFile";

    public zClientFunctionSetLog() {
        super();
    }
    public zClientFunctionSetLog( TelephonyServer root )
    {
        super( root );
    }

    @Override
    public int execute(LunaBusMessage lbusMsg, String... optArgs)
    {
        QNDLogger log = TelephonyServer.getLog();
        JSONObject jsonin = null;
        String pathAndFile = null;

        try {
            jsonin = lbusMsg.getSvcMsg().getJSONPayload();
            if( jsonin == null )
            {
                log.logMessage("ClientFunctionClipSet::execute(): NULL payload!"	);
                return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
            } else {
                // getString throws JSONException when the key is absent, which is caught below and
                // returned as an error.
                pathAndFile = jsonin.getString(ARG_IN_PATHANDFILE); // This property is mandatory
            }
        } catch (JSONException jex) {
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }

        // The log is moved before the reply is sent, so the success response follows the switch.
        log = QNDLogger.moveLog(pathAndFile);

        String response = LbusResponder.getStandardTrueResponseAsString();
        root.getLbusResponder().sendResponse(lbusMsg,  response);
        return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    }
}
