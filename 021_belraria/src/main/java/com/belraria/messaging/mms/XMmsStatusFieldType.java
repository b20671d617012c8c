/*
 * Maps each X-Mms-Status value to the decimal string of its PDU code, 128 to 132, which
 * getPduString returns.
 */
package com.belraria.messaging.mms;

public enum XMmsStatusFieldType implements MmsPduConstants {
	
	EXPIRED ("128"),
	RETRIEVED ("129"),
	REJECTED ("130"),
	DEFERRED ("131"),
	UNRECOGNISED ("132");
	
    private final String value;
    
    XMmsStatusFieldType(final String pduStringValue) {
            value = pduStringValue;
    }
    
    public String getPduString() {
            return value;
    }

}
