package com.belraria.telephony;

/**
 * Base for bus-facing commands; execute returns the next server state, where 10 keeps the current
 * state and these subclasses return 11 on early error exits.
 */
public abstract class AbstractClientFunction
{
	protected TelephonyServer 		root;
	
	public AbstractClientFunction()
	{
		root = null;
	}
	
	public AbstractClientFunction(TelephonyServer root)
	{
		this.root = root;
	}
	
	public void setRoot(TelephonyServer root)
	{
		this.root = root;
	}
	
	/**
	 * Return value is the TelephonyServer Next State.
	 * Set to value "10" to stay in same state.
	 */
	public abstract int execute(LunaBusMessage lbusMsg, String ... optArgs);
	
	//Placeholder for a debug execute function
	// NOTE: Return 10 means "don't change state"
	// We pass the current Debug State as an argument in case it is relevant for answer/hangup
	public int debug_execute(LunaBusMessage lbusMsg, TelephonyServer.DebugState state, String ... optArgs)
	{
		// Default debug handler does nothing and leaves the state unchanged.
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}	
}
