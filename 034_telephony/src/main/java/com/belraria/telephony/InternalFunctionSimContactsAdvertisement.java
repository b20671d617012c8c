/*
 * Sends the SIM contacts to the contacts service. The SDN and ADN books are each rendered as JSON
 * list elements, then joined into one {"list":[...]} payload. The payload is posted to
 * setSIMContacts, and the reply is routed to contactsServiceResponse.
 */
package com.belraria.telephony;

public class InternalFunctionSimContactsAdvertisement extends AbstractClientFunction {
    public static final String cmdName = "internal_simContactsAdvertisement";

    public InternalFunctionSimContactsAdvertisement() {
    }

    public InternalFunctionSimContactsAdvertisement(TelephonyServer root) {
        super(root);
    }

    @Override
    public int execute(LunaBusMessage lbusMsg, String... optArgs) {
        final QNDLogger log = TelephonyServer.getLog();
        log.logMessage("I am a InternalFunctionSimContactsAdvertisement");

        final String adnElements = root.simBookContentsAsJsonElements(Simbook.Type.adn,0,1);
        final String sdnElements = root.simBookContentsAsJsonElements(Simbook.Type.sdn,-2,-1);
        // add a comma on the end, but only if there is content from both the SDN and the ADN
        final String jsonString =
                "{\"list\":[" + sdnElements + (sdnElements.length() > 0 && adnElements.length() > 0 ? "," : "") + adnElements+ "] }";
        // For example, SDN elements "a" with empty ADN give {"list":[a] }, and two empty books
        // give {"list":[] }.
        root.sendMessage("luna://com.belraria.contacts/setSIMContacts", jsonString, "contactsServiceResponse");
        log.logMessage("InternalFunctionSimContactsAdvertisement() sent SIM contacts to Contacts service");

        return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    }
}
