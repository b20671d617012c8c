package com.belraria.telephony;

import java.util.Hashtable;

/**
 * Maps numeric cause codes to error entries; subclasses fill the table in initTable, which must
 * run before lookups return anything but NO_ERROR.
 */
public abstract class NetworkErrorTable
{
	public static class NetworkError
	{
		public NetworkError(int code, String text, int toneIndex)
		{
			this.errorCode = code;
			this.errorText = text;
			this.errorToneIndex = toneIndex;
		}
		
		public final int errorCode;
		public final String errorText;
		public final int errorToneIndex;	
	}
	
	protected Hashtable<Integer,NetworkError> table = null;
	
	// returned when no cause code is given or the code is not in the table
	protected static final NetworkError NO_ERROR = new NetworkError(Integer.MAX_VALUE, "NO_ERROR", -1);
	
	public NetworkErrorTable()
	{
		table = new Hashtable<Integer,NetworkError>();
	}
	
	public abstract void initTable();
	
	// Main API
	public NetworkError getErrorByCauseCodeString(String causeCode)
	{
		int errorCode;
		if(causeCode == null)
			return NO_ERROR;
		
		try
		{
			// Try to get the int 
			errorCode = Integer.parseInt(causeCode);
			return getErrorById( errorCode );
 
		}
		catch( Exception e )
		{
			// It is not an integer!
			errorCode = translateCode( causeCode );
			return getErrorById( errorCode );
		}
	}
	
	/**
	 * The default maps every text code to Integer.MAX_VALUE, which matches NO_ERROR's code.
	 */
	protected int translateCode(String causeCode)
	{
		return Integer.MAX_VALUE;
	}
	
	/**
	 * Unknown codes yield the shared NO_ERROR entry rather than null, so callers need no null
	 * check.
	 */
	public NetworkError getErrorById(int errorCodeKey)
	{		
		NetworkError errReturn = table.get( new Integer(errorCodeKey) );
		
		if( errReturn == null )
			errReturn = NO_ERROR;
		           
		return errReturn;
	}
}
