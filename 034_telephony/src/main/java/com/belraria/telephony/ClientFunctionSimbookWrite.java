/*
 * Writes a name and number into the SIM phonebook of the requested type, either at a given index
 * or in the first open slot. It parses the payload, requires both name and number, and checks
 * readiness before calling the matching writeEntry overload. The returned payload's code is mapped
 * to a standard response. When the slot was chosen by the simbook, the index it chose is added to
 * the success response.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * write to the simbook
 *
 */
public class ClientFunctionSimbookWrite extends AbstractClientFunction
{
    /**
     * function name
     */
    public static final String cmdName = "simbookWrite";

    /** arguments **/
    public static final String ARG_IN_TYPE = "type";
    public static final String ARG_IN_INDEX = "index"; // Index is optional. If omitted or set to Simbook.IDX_FIRST_OPEN_ENTRY, a new entry will be written and the index will be returned

    public static final String ARG_IN_NAME = "name";
    public static final String ARG_IN_NUMBER = "number";



    /** response params **/
    public static final String RSP_INDEX = "newIndex";

    /** constructors */
    public ClientFunctionSimbookWrite(){}
    public ClientFunctionSimbookWrite(TelephonyServer root){super(root);}

    @Override
    public int execute(LunaBusMessage lbusMsg, String ... optArgs)
    {
        int resultCode = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        QNDLogger log = TelephonyServer.getLog();
        JSONObject jsonin = null;
        // Starts at the sentinel that means "first open entry", so a missing index asks for a new
        // slot.
        int index = Simbook.IDX_FIRST_OPEN_ENTRY;
        Simbook.Type type = null;
        String name = null;
        String number = null;

        try
        {
            jsonin = lbusMsg.getSvcMsg().getJSONPayload();
            if(jsonin == null)
            {
                log.logMessage("ClientFunctionSimbookWrite::execute(): NULL payload!");
                return resultCode; // parameters weren't supplied
            }
            index = jsonin.optInt(ARG_IN_INDEX, Simbook.IDX_FIRST_OPEN_ENTRY);
            // valueOf throws before name and number are assigned. A bad type therefore leaves both
            // of them null.
            type = Simbook.Type.valueOf(jsonin.optString(ARG_IN_TYPE));

            name = jsonin.optString(ARG_IN_NAME);
            number = jsonin.optString(ARG_IN_NUMBER);
        }
        catch (JSONException jex)
        {
            if(jsonin == null)
                log.logMessage("ClientFunctionSimbookWrite::execute(): NULL payload!");
            else
                log.logMessage("ClientFunctionSimbookWrite::execute(): exception " + jex.toString() +
                        ", json string = " + jsonin.toString());
            return resultCode;
        }
        catch (java.lang.IllegalArgumentException e)
        {
            // So this means the type argument was not one of the pre-defined types
            JSONObject response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
            root.getLbusResponder().sendResponse(lbusMsg, response.toString());
            log.logMessage(Level.SEVERE, "ClientFunctionSimbookWrite::execute(): bad simbook type!");
        }

        // This check is also reached after the bad-type branch, which sends code 100 without
        // returning. Name and number are still null at that point, so the call ends here with the
        // error code and does not send a second response.
        if (name == null || number == null)
        {
            log.logMessage(Level.SEVERE, "ClientFunctionSimbookWrite::execute(): name or number are null!");
            return resultCode; // some required parameters weren't supplied
        }

        // A non-null readiness response is logged, sent as the reply, and the write is skipped.
        JSONObject response = root.getJSONResponseForSimbookReady(type);
        if (response != null)
        {
            log.logMessage(Level.SEVERE, "ClientFunctionSimbookWrite::execute(): simbook not ready!");
            root.getLbusResponder().sendResponse(lbusMsg, response.toString());
            return resultCode;
        }
        
        Simbook.WriteSimbookPayload rc;
        
        // The sentinel selects the overload without an index, which lets the simbook choose the
        // slot. Any other value writes at that exact index.
        if (index == Simbook.IDX_FIRST_OPEN_ENTRY) // If index is omitted, the index of the first available entry will be returned.
            rc =root.getSimbook(type).writeEntry(new Simbook.Entry(name, number));
        else
            rc =root.getSimbook(type).writeEntry(index, new Simbook.Entry(name, number));
        // rc.rc holds the outcome code, and rc.entry holds the slot used.
        switch(rc.rc)
        {
            case SUCCESS:
                response = LbusResponder.getNewStandardResponse(true, 0);
                // newIndex is only added for sentinel writes. If adding it throws a JSONException,
                // the exception is swallowed and the success response goes out without newIndex.
                if (index == Simbook.IDX_FIRST_OPEN_ENTRY)
		        {
                   try
                   {
                       response.put(RSP_INDEX, rc.entry);
                   }
                   catch (JSONException jex){}
                }
                break;
            // The failure codes are 104 for authorization, 105 for not ready, 109 for full memory
            // and 110 for an entry that is too long.
            case AUTH_FAILURE:
                response = LbusResponder.getNewStandardResponse(false, 104, "Authorization invalid");
                break;
            case NOT_READY_FAILURE:
                response = LbusResponder.getNewStandardResponse(false, 105, "Simbook not ready");
                break;
            case MEMORY_FULL:
                response = LbusResponder.getNewStandardResponse(false, 109, "SIM memory full");
                break;
            case SIMENTRYTOOLONG:
                response = LbusResponder.getNewStandardResponse(false, 110, "SIM entry too long");
                break;
            default:
                // Any other outcome is logged by its name and answered with code 101.
                log.logMessage(Level.SEVERE, "ClientFunctionSimbookWrite::execute(): other response: " + rc.rc.toString());
                response = LbusResponder.getNewStandardResponse(false, 101, "General error");
                break;
        }

        root.getLbusResponder().sendResponse(lbusMsg, response.toString());
        // OK is returned for every outcome that produced a response.
        return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    }
}
