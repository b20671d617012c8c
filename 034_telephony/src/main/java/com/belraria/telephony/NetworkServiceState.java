package com.belraria.telephony;

/**
 * Constant names are lowercase and spelled as shown.
 */
public enum NetworkServiceState {
	noservice, //no service
	limited,   //limited service
	service    //normal service
}
