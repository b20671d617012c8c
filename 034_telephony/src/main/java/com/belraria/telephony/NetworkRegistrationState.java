package com.belraria.telephony;

/**
 * Constant names are lowercase and spelled as shown.
 */
public enum NetworkRegistrationState {
	noservice, //no service
	home,  //home service (IDLE)
	searching, //searching new serving cell
	denied, //registration rejected
	unknown, //unknown
	roaming, //roaming (VISITED)
	roamblink //roaming blinking?
}
