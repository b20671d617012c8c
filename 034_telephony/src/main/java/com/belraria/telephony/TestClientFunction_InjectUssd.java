/*
 * Queues a fixed USSD test message at the front of root's TIL queue, logging before and after.
 */
package com.belraria.telephony;

public class TestClientFunction_InjectUssd extends AbstractClientFunction {
    public static final String cmdName = "testclient_injectussd";

    public TestClientFunction_InjectUssd()
    {
        super();
    }

    @Override
    public int execute(LunaBusMessage lbusMsg, String... optArgs)
    {
        QNDLogger log = TelephonyServer.getLog();
        log.logMessage("TestClientFunction_InjectUssd: executing");

        TILMessage tilMsg = TILMessage.makeTILMessage_Ussd("fuckYou");
        root.enqueueTilMessageToFront(tilMsg, false);

        log.logMessage("TestClientFunction_InjectUssd: finished");
        return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
    }

}
