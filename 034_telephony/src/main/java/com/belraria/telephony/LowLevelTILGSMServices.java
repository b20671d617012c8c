package com.belraria.telephony;

import java.util.ArrayList;

/*
 * This class defines the low level TIL commands for the GSM
 * supplementary services: caller id, call forwarding, call waiting,
 * call barring, USSD and the voicemail number.
 */

public class LowLevelTILGSMServices {

    /**
     * Compared against index 1 of a TIL reply; the comparisons are exact and case-sensitive.
     */
    public static final String TIL_RESULT_SUCCESS          = "success";
    public static final String TIL_RESULT_FDNRESTRICTED    = "fdnrestricted";

    /**
     * Forwarding conditions (GSM 02.82); the names are sent to the TIL as they are.
     */
    public enum ForwardCondition {
        unconditional, busy, noreply, notreachable, allforwarding, allconditional
    }

    /**
     * Basic service groups a setting applies to; the names are sent to the TIL as they are.
     */
    public enum Bearer {
        /**
         * Bus callers pass these names and they are parsed with valueOf, so a renamed constant
         * changes both the bus arguments and the TIL words.
         */
        defaultbearer, voice, data, fax, sms, all
    }

    /**
     * Barring programs (GSM 02.88); the names are sent to the TIL as they are.
     */
    public enum BarringType {
        /**
         * Parsed from bus input with valueOf, so the names must match exactly.
         */
        alloutgoing, outgoinginternational, outgoinginternationalexhome, allincoming, incomingroaming, all
    }

    /**
     * One forwarding entry: ENABLED or DISABLED with its number and bearer, or a failure code
     * (FDNRESTRICTED, GENERAL_FAILURE) when the query failed.
     */
    public static class CallForwardingStatus {
        /**
         * A failed query fills phoneNumber with "" and bearer with the requested bearer.
         */
        public LowLevelReturnCode status;
        public String phoneNumber;
        public Bearer bearer;

        public CallForwardingStatus(LowLevelReturnCode status, String phoneNumber, Bearer bearer) {
            this.status = status;
            this.phoneNumber = phoneNumber;
            this.bearer = bearer;
        }
    }

    /**
     * @cmd tel.getclip
     * @return <provisioned|notprovisioned>
     */
    public static final String GSMSERVICES_getclip_PARAM_CMD = "tel.getclip";

    /**
     * @cmd tel.getclir
     * @return <provisioned|notprovisioned|temporaryrestricted|temporaryallowed>
     */
    public static final String GSMSERVICES_getclir_PARAM_CMD = "tel.getclir";

    /**
     * @cmd tel.getcnap
     * @return <notprovisioned|enabled|disabled>
     */
    public static final String GSMSERVICES_getcnap_PARAM_CMD = "tel.getcnap";

    /**
     * @cmd tel.getcallforwarding <condition> <bearer>
     * @cmd tel.getcallforwardingfromsim <condition> <bearer>
     * @return one triple per entry: <enabled|disabled> <bearer> <number|_>
     */
    public static final String GSMSERVICES_getcallforwarding_PARAM_CMD = "tel.getcallforwarding";
    public static final String GSMSERVICES_getcallforwardingfromsim_PARAM_CMD = "tel.getcallforwardingfromsim";

    /**
     * @cmd tel.setcallforwarding <condition> <bearer> <enable|disable>
     */
    public static final String GSMSERVICES_setcallforwarding_PARAM_CMD = "tel.setcallforwarding";

    /**
     * @cmd tel.registercallforwarding <number|""> <condition> <bearer> <no reply time in s>
     */
    public static final String GSMSERVICES_registercallforwarding_PARAM_CMD = "tel.registercallforwarding";

    /**
     * @cmd tel.setcallwaiting <bearer> <enable|disable>
     * @cmd tel.getcallwaiting <bearer> -> <enabled|disabled>
     */
    public static final String GSMSERVICES_setcallwaiting_PARAM_CMD = "tel.setcallwaiting";
    public static final String GSMSERVICES_getcallwaiting_PARAM_CMD = "tel.getcallwaiting";

    /**
     * @cmd tel.setcallbarring <type> <bearer> <enable|disable> <password>
     * @cmd tel.getcallbarring <type> <bearer> -> <enabled|disabled>
     * @cmd tel.changebarringpassword <old> <new>  (authfailed on a wrong old password)
     */
    public static final String GSMSERVICES_setcallbarring_PARAM_CMD = "tel.setcallbarring";
    public static final String GSMSERVICES_getcallbarring_PARAM_CMD = "tel.getcallbarring";
    public static final String GSMSERVICES_changebarringpassword_PARAM_CMD = "tel.changebarringpassword";

    /**
     * @cmd tel.sendussd <code>
     * The network's answer comes later as tel.ussdnotification.
     */
    public static final String GSMSERVICES_sendussd_PARAM_CMD = "tel.sendussd";

    /**
     * @cmd tel.setvoicemailnumber <number>
     */
    public static final String GSMSERVICES_setvoicemailnumber_PARAM_CMD = "tel.setvoicemailnumber";

    /**
     * Index 1 of a reply holds the result word and any payload starts at index 2; index 0 is not
     * read here.
     */
    private static final int RSP_INDEX_RESULT = 1;
    private static final int RSP_INDEX_PAYLOAD = 2;

    /**
     * The result word of a reply, or null when there was no usable reply.
     */
    private static String result(String[] rsp) {
        // A null reply, when there is no IPC instance, or a reply too short to hold a result word,
        // gives null. Every caller then reports a failure.
        if (rsp == null || rsp.length <= RSP_INDEX_RESULT) {
            return null;
        }
        return rsp[RSP_INDEX_RESULT];
    }

    /**
     * Maps a set command's reply: success, fdnrestricted, authfailed, badparam, else failure.
     */
    private static LowLevelReturnCode mapSetResult(String[] rsp) {
        String res = result(rsp);
        // The constant comes first, so a null result falls through to GENERAL_FAILURE without an
        // exception.
        if (TIL_RESULT_SUCCESS.equals(res)) {
            return LowLevelReturnCode.SUCCESS;
        } else if (TIL_RESULT_FDNRESTRICTED.equals(res)) {
            return LowLevelReturnCode.FDNRESTRICTED;
        } else if (TILReturnCode.authfailed.toString().equals(res)) {
            return LowLevelReturnCode.AUTH_FAILURE;
        } else if (TILReturnCode.badparam.toString().equals(res)) {
            return LowLevelReturnCode.BADPARAM;
        }
        return LowLevelReturnCode.GENERAL_FAILURE;
    }

    /**
     * Maps a query's reply: on success the status word after it (provisioned, notprovisioned,
     * temporaryrestricted, temporaryallowed, enabled, disabled) gives the code; an unknown word
     * or a failure gives GENERAL_FAILURE, fdnrestricted gives FDNRESTRICTED.
     */
    private static LowLevelReturnCode mapQueryResult(String[] rsp) {
        String res = result(rsp);
        // Checked before the success test so an FDN restriction is not reported as a general
        // failure.
        if (TIL_RESULT_FDNRESTRICTED.equals(res)) {
            return LowLevelReturnCode.FDNRESTRICTED;
        }
        // rsp.length is read only when res equals "success", which implies rsp is non-null.
        if (!TIL_RESULT_SUCCESS.equals(res) || rsp.length <= RSP_INDEX_PAYLOAD || rsp[RSP_INDEX_PAYLOAD] == null) {
            return LowLevelReturnCode.GENERAL_FAILURE;
        }
        try {
            // valueOf throws on a word that is not a TILReturnCode, caught below. TILReturnCode
            // values other than these six, such as authfailed, reach default.
            switch (TILReturnCode.valueOf(rsp[RSP_INDEX_PAYLOAD])) {
                case provisioned:
                    return LowLevelReturnCode.PROVISIONED;
                case notprovisioned:
                    return LowLevelReturnCode.NOTPROVISIONED;
                case temporaryrestricted:
                    return LowLevelReturnCode.TEMPORARYRESTRICTED;
                case temporaryallowed:
                    return LowLevelReturnCode.TEMPORARYALLOWED;
                case enabled:
                    return LowLevelReturnCode.ENABLED;
                case disabled:
                    return LowLevelReturnCode.DISABLED;
                default:
                    return LowLevelReturnCode.GENERAL_FAILURE;
            }
        } catch (IllegalArgumentException e) {
            return LowLevelReturnCode.GENERAL_FAILURE;
        }
    }

    private static String[] send(String cmd, String... args) {
        PalmIPCHandler ipc = TelephonyServer.getIpcInstance();
        // With no IPC instance nothing is sent; the null reply then maps to GENERAL_FAILURE, or to
        // one GENERAL_FAILURE entry for forwarding.
        if (ipc == null) {
            return null;
        }
        return ipc.sendSync(cmd, args);
    }

    /**
     * CLIP: whether the caller id of incoming calls is shown.
     * @return PROVISIONED, NOTPROVISIONED, FDNRESTRICTED or GENERAL_FAILURE
     */
    public static LowLevelReturnCode getIncomingCallerIdPresentationProvisioningStatus() {
        return mapQueryResult(send(GSMSERVICES_getclip_PARAM_CMD));
    }

    /**
     * CLIR: whether our caller id is withheld on outgoing calls.
     * @return PROVISIONED (permanently restricted), NOTPROVISIONED, TEMPORARYRESTRICTED,
     *         TEMPORARYALLOWED, FDNRESTRICTED or GENERAL_FAILURE
     */
    public static LowLevelReturnCode getOutgoingCallerIdRestrictionProvisioningStatus() {
        return mapQueryResult(send(GSMSERVICES_getclir_PARAM_CMD));
    }

    /**
     * CNAP: calling name presentation.
     * @return NOTPROVISIONED, ENABLED, DISABLED, FDNRESTRICTED or GENERAL_FAILURE
     */
    public static LowLevelReturnCode getCnapSettings() {
        return mapQueryResult(send(GSMSERVICES_getcnap_PARAM_CMD));
    }

    public static CallForwardingStatus[] getCallForwarding(ForwardCondition condition, Bearer bearer) {
        return parseCallForwarding(send(GSMSERVICES_getcallforwarding_PARAM_CMD, condition.toString(), bearer.toString()), bearer);
    }

    public static CallForwardingStatus[] getCallForwardingFromSim(ForwardCondition condition, Bearer bearer) {
        return parseCallForwarding(send(GSMSERVICES_getcallforwardingfromsim_PARAM_CMD, condition.toString(), bearer.toString()), bearer);
    }

    /**
     * A failed query gives one entry holding the failure code; a reply with no entries gives an
     * empty array.
     */
    static CallForwardingStatus[] parseCallForwarding(String[] rsp, Bearer bearer) {
        String res = result(rsp);
        if (!TIL_RESULT_SUCCESS.equals(res)) {
            // Callers always get at least one entry on failure, so they can read status without
            // checking for an empty array.
            LowLevelReturnCode code = TIL_RESULT_FDNRESTRICTED.equals(res) ? LowLevelReturnCode.FDNRESTRICTED : LowLevelReturnCode.GENERAL_FAILURE;
            return new CallForwardingStatus[] { new CallForwardingStatus(code, "", bearer) };
        }
        ArrayList<CallForwardingStatus> list = new ArrayList<CallForwardingStatus>();
        // Entries are triples starting at index 2, and a trailing partial triple is dropped. For
        // example, a length of 8 gives entries at 2 and 5, while a length of 7 gives only the one
        // at 2.
        for (int i = RSP_INDEX_PAYLOAD; i + 2 < rsp.length; i += 3) {
            // Any word other than "enabled", null included, counts as DISABLED.
            LowLevelReturnCode status = TILReturnCode.enabled.toString().equals(rsp[i]) ? LowLevelReturnCode.ENABLED : LowLevelReturnCode.DISABLED;
            Bearer entryBearer = bearer;
            try {
                // Catching Exception covers both an unknown name and a null word, for which
                // valueOf throws NullPointerException.
                entryBearer = Bearer.valueOf(rsp[i + 1]);
            } catch (Exception e) {
                // keep the bearer that was asked for
            }
            // "_" or null means no number is registered, reported as "".
            String number = (rsp[i + 2] == null || "_".equals(rsp[i + 2])) ? "" : rsp[i + 2];
            list.add(new CallForwardingStatus(status, number, entryBearer));
        }
        return list.toArray(new CallForwardingStatus[list.size()]);
    }

    public static LowLevelReturnCode setCallForwardingActivation(ForwardCondition condition, Bearer bearer, boolean activate) {
        // The TIL takes the imperative words "enable" or "disable", while queries answer with
        // "enabled" or "disabled".
        return mapSetResult(send(GSMSERVICES_setcallforwarding_PARAM_CMD, condition.toString(), bearer.toString(), activate ? "enable" : "disable"));
    }

    /**
     * An empty number erases the registration.
     * @param time no-reply time in seconds ("0" when not given)
     */
    public static LowLevelReturnCode registerCallForwarding(String number, ForwardCondition condition, Bearer bearer, String time) {
        // The number comes first here, unlike the other commands, which start with the condition
        // or type.
        return mapSetResult(send(GSMSERVICES_registercallforwarding_PARAM_CMD, number, condition.toString(), bearer.toString(), time));
    }

    public static LowLevelReturnCode setCallWaiting(Bearer bearer, boolean enable) {
        return mapSetResult(send(GSMSERVICES_setcallwaiting_PARAM_CMD, bearer.toString(), enable ? "enable" : "disable"));
    }

    /**
     * @return ENABLED, DISABLED, FDNRESTRICTED or GENERAL_FAILURE
     */
    public static LowLevelReturnCode getCallWaiting(Bearer bearer) {
        return mapQueryResult(send(GSMSERVICES_getcallwaiting_PARAM_CMD, bearer.toString()));
    }

    /**
     * @return SUCCESS, AUTH_FAILURE (wrong barring password), FDNRESTRICTED or GENERAL_FAILURE
     */
    public static LowLevelReturnCode setCallBarring(BarringType type, Bearer bearer, boolean enable, String password) {
        return mapSetResult(send(GSMSERVICES_setcallbarring_PARAM_CMD, type.toString(), bearer.toString(), enable ? "enable" : "disable", password));
    }

    /**
     * @return ENABLED, DISABLED, FDNRESTRICTED or GENERAL_FAILURE
     */
    public static LowLevelReturnCode getCallBarring(BarringType type, Bearer bearer) {
        return mapQueryResult(send(GSMSERVICES_getcallbarring_PARAM_CMD, type.toString(), bearer.toString()));
    }

    /**
     * @return SUCCESS, AUTH_FAILURE (wrong old password), FDNRESTRICTED or GENERAL_FAILURE
     */
    public static LowLevelReturnCode changeBarringPassword(String oldPassword, String newPassword) {
        return mapSetResult(send(GSMSERVICES_changebarringpassword_PARAM_CMD, oldPassword, newPassword));
    }

    public static LowLevelReturnCode sendUssd(String code) {
        // SUCCESS means only that the TIL accepted the code.
        return mapSetResult(send(GSMSERVICES_sendussd_PARAM_CMD, code));
    }

    public static LowLevelReturnCode setVoicemailNumber(String number) {
        return mapSetResult(send(GSMSERVICES_setvoicemailnumber_PARAM_CMD, number));
    }
}
