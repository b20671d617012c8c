/*
 * Reads the current TTY mode from the audio layer and, when the read succeeds, sends the status
 * object that ClientFunctionTtyQuery builds to ttyquery subscribers.
 */
package com.belraria.telephony;

import org.json.JSONObject;

public class InternalFunctionTtyUpdate extends AbstractClientFunction {
    public static final String cmdName = "internal_ttyUpdate";

    public InternalFunctionTtyUpdate() {
    }

    public InternalFunctionTtyUpdate(TelephonyServer root) {
        super(root);
    }

    @Override
    public int execute(LunaBusMessage lbusMsg, String... optArgs) {
        final QNDLogger log = TelephonyServer.getLog();
        log.logMessage("I am a InternalFunctionTtyUpdate");

        final LowLevelTILAudio.TtyModePayload rc = LowLevelTILAudio.getTtyMode();
        // On a failed read no notification is sent, and the method still returns OK.
        if (rc.status == LowLevelReturnCode.SUCCESS) {
            JSONObject notification = ClientFunctionTtyQuery.buildTtyStatus(rc.mode.toString(),true);
            if (notification != null)
                root.getLbusNotifier().sendNotificationToSubscribers(LbusNotifier.SUBKEY_ttyquery, notification.toString());
        }
        return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    }
}
