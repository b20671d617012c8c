/*
 * Base for functions run by name with string arguments, returning the server's next state; root
 * can be set after construction.
 */
package com.belraria.telephony;

public abstract class AbstractFunction
{
	protected TelephonyServer 			root;
	
	public AbstractFunction()
	{
		root = null;
	}
	
	public AbstractFunction(TelephonyServer root)
	{
		this.root = root;
	}
	
	public void setRoot(TelephonyServer root)
	{
		this.root = root;
	}
	
	/**
	 * Return value is the TelephonyServer Next State.
	 */
	public abstract int execute(String name, String[] args);
}
