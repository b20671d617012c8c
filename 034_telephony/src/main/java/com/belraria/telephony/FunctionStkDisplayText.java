package com.belraria.telephony;

/**
 * This handles incoming Display Text messages.
 * If the message is an immediate response message type, then the
 * response is sent immediately (from this function), and an
 * advertisement is sent to any interested parties that a 
 * new display text message has been received.
 * If the message is a non-immediate response message, then this
 * function will enqueue the message for later response, and
 * an advertisement will again be sent to interested parties.
 */

public class FunctionStkDisplayText extends AbstractFunction{
	public static final String cmdName = "tel.stkdisplaytext";

	@Override
	public int execute(String whoAmI, String[] args) {
		QNDLogger log = TelephonyServer.getLog();
		log.logMessage("I am a FunctionStkDisplayText");
		
		// check how many params got over; if there are
		// fewer than 5, fail
		
		if(args.length < 5) {
			log.logErrorMessage("FunctionSTKDisplayText::execute(): invalid number of parameters: expected 5, got " + args.length + " of them");
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// create the STKDisplayTextMessage object
		STKDisplayTextMessage stkDtMsg = STKDisplayTextMessage.createSTKDisplayTextMessage(args[0], args[1], args[2], args[3], args[4]);
		
		// Only args[0] to args[4] reach the factory, so any extra arguments are ignored. A null
		// result means the fields did not form a valid message.
		if(stkDtMsg == null) {
			log.logErrorMessage("FunctionSTKDisplayText::execute(): invalid arguments; not a valid STK DT message");
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// handle message based on type; either send a response
		// immediately or enqueue the message
		
		if(stkDtMsg.getImmResponse() == STKDisplayTextMessage.ImmediateResponseType.yes) {
			// Immediate-response messages are answered here with an ok terminal response and are
			// never queued.
			LowLevelTILSTK.terminalResponseDT(LowLevelTILSTK.TerminalResponseArgDecision.ok, null);
			stkDtMsg.setResponseSent(true);
		}
		else {
			// Other messages are stored on the server to be answered later; responseSent false
			// marks them as pending.
			root.putSTKMessage(stkDtMsg);
			stkDtMsg.setResponseSent(false);
		}
		
		// send an advertisement to interested parties
		
		String eventString = CommonJSON.eventSTKDT(stkDtMsg.getMessageId(), stkDtMsg.getPriority().toString(),
				stkDtMsg.getDelayClear().toString(), stkDtMsg.getEncoding().toString(), stkDtMsg.getEncodedMessage(),
				stkDtMsg.getMessage());
		// Both paths advertise the message, after it has been answered or queued.
		root.getLbusNotifier().sendNotificationToSubscribers("stkdisplay", eventString);

		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}

}
