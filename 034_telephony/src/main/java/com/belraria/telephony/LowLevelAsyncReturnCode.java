/*
 * Immutable pair of a low-level result code and the IPC message handle it refers to. Both are set
 * once in the constructor and read through getters.
 */
package com.belraria.telephony;

import com.belraria.luna.textipc.PalmIpcMessage;

public class LowLevelAsyncReturnCode {

	private final LowLevelReturnCode rCode;
	private final PalmIpcMessage ref;
	
	public LowLevelAsyncReturnCode(LowLevelReturnCode code,PalmIpcMessage referenceHandle)
	{
		this.rCode = code;
		this.ref = referenceHandle;
	}
	
	public LowLevelReturnCode getReturnCode()
	{
		return this.rCode;
	}
	
	public PalmIpcMessage getReferenceHandle()
	{
		return this.ref;
	}
	
	@Override
	public String toString()
	{
		// Prints as LowLevelAsyncReturnCode[code,handle].
		return new String("LowLevelAsyncReturnCode["+this.rCode.toString()+","+ref.toString()+"]");
	}
}
