package com.belraria.devicewipe;

import com.belraria.oasis.util.DebugLogger;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Holds one decoded device-wipe message: the function code, user token, device id and extended
 * command, as read from a '|'-separated payload.
 */
public class DMWapMessage {

    public static final String CMD_DEVICEWIPE="DW" ;
    public static final String CMD_BACKUP="BK";
	private String function	;
	private String deviceId ;
	private String userToken  ;
    private String extendedCommand  ;

	static final DebugLogger	logger		= new DebugLogger(DMWapMessage.class);
	

	/**
	 * @param function
	 * @param userToken
	 * @param deviceId
	 * @param extendedCmd
	 */
	public DMWapMessage(String function, String userToken, String deviceId,
			String extendedCmd) {
		super();
		this.function = function;
		this.userToken = userToken;
		this.deviceId = deviceId;
		this.extendedCommand = extendedCmd;
	}

	public static DMWapMessage decodeMessage(byte[] rawData) {

		if(null != rawData)
		{
			// Decodes with the platform default charset, so the payload is expected to be plain
			// ASCII text.
			String str = new String(rawData);
			// the message carries the user token, so only its size is logged
			logger.info("WAP String length="+str.length());
			// Delimiters are dropped and adjacent '|' characters produce no empty token, so an
			// empty field shifts every later field one place left.
			StringTokenizer tokens = new StringTokenizer(str, "|", false);
			int count = tokens.countTokens();

			// Five tokens are needed: a leading field that is ignored, then function, user token,
			// device id and extended command. Any tokens after the fifth are ignored.
			if(count < 5)
			{
				logger.severe("Error: Bad device wipe message, not enough tokens?");
				return null;
			}

				try
				{
					// The fields are read in wire order, which differs from the constructor's
					// parameter order (function, token, deviceId, extended).
					tokens.nextToken(); //skip first;
					String dw=tokens.nextToken();
					String token=tokens.nextToken();
					String deviceId=tokens.nextToken();
					String bk=tokens.nextToken();
					return (new DMWapMessage(dw,token,deviceId,bk)) ;
				}catch(NoSuchElementException e)
				{
					logger.severe("Error: Bad device wipe message"+e.getMessage());
				}
		}
		else
		{
			logger.severe("Error: Bad device wipe message: NULL");
		}
		// Null is the single failure result, and callers test for it before using the message.
		return null;
	}
	/**
	 * @return the function
	 */
	public String getFunction() {
		return function;
	}
	/**
	 * @param function the function to set
	 */
	public void setFunction(String function) {
		this.function = function;
	}
	/**
	 * @return the deviceId
	 */
	public String getDeviceId() {
		return deviceId;
	}
	/**
	 * @param deviceId the deviceId to set
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	/**
	 * @return the userToken
	 */
	public String getUserToken() {
		return userToken;
	}
	/**
	 * @param userToken the userToken to set
	 */
	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}
    /**
     * @return the extendedCommand
     */
    public String getExtendedCommand() {
        return extendedCommand;
    }
    /**
     * @param extendedCommand the extendedCommand to set
     */
    public void setExtendedCommand(String extendedCommand) {
        this.extendedCommand = extendedCommand;
    }	
	

	
}
