package com.belraria.messaging.data;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.pim.EmailAddress;
import com.belraria.pim.PhoneNumber;
import com.belraria.pim.PhoneNumberFormatter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.logging.Level;

/**
 * Special extension of RichMessageRecipient used for SMS.
 *
 */
public class SMSRecipient extends RichMessageRecipient
{
	static final long serialVersionUID = 2L;
	/**
	 * Delivery and read time stamps use -1 for not requested, 0 for pending, and a positive value
	 * for the receipt time.
	 */
	static final int receiptNotRequested = -1;
	static final int receiptPending = 0;
	
	private long networkMsgID = 0;
	private long deliveryTimeStamp = receiptNotRequested;		// -1 means delivery report not requested or expected. 0 means delivery receipt pending
	private long readTimeStamp = receiptNotRequested;			// -1 means read report not requested or expected. 0 means read receipt pending
	
	public SMSRecipient()
	{
		super();
	}
	
	public SMSRecipient(ResultSet resultSet) throws SQLException {
		super(resultSet);
		// additional non String values from the database:
		networkMsgID = resultSet.getLong("networkMsgID");
		deliveryTimeStamp = resultSet.getLong("deliveryTimeStamp");
		readTimeStamp = resultSet.getLong("readTimeStamp");
	}
	
	public SMSRecipient(final int role, final String newAddress)
	{
		super(role, newAddress);
	}
	
	public SMSRecipient(final int role, final String firstName, final String lastName,
			final String newAddress)
	{
		super(role, firstName, lastName, newAddress);
	}

	public SMSRecipient(final int role, final String firstName, final String lastName,
			final String label, final String newAddress)
	{
		super(role, firstName, lastName, label, newAddress);
	}

	public void setAddress(String newAddress)
	{
		// Addresses are normalised so that stored values can be compared directly. Null becomes an
		// empty string, valid phone numbers lose their formatting, valid emails are kept as given,
		// and anything else is lowercased.
		if (newAddress == null || newAddress.equals(""))
			address = "";
		else
		{
			if (PhoneNumber.isValid(newAddress))
			{
				// Strip the formatting so that the phone numbers are comparable
				address = PhoneNumberFormatter.unformat(newAddress);
			}
			else if (EmailAddress.isValid(newAddress))
				address = newAddress;
			else
				address = newAddress.toLowerCase();
		}
	}
	
	public void setNetworkMsgID(long netMsgID) {
		networkMsgID = netMsgID;
	}

	public long getNetworkMsgID() {
		return networkMsgID;
	}
	
	// Overrides the property accessor to return a 'summary'
	// of the error information, which should be displayed.
	public Object getProperty(String propName) {
		if ("errorSummary".equals(propName)) {
			return getErrorSummary();
		}
		return super.getProperty(propName);
	}
		
	public String getErrorText()
	{
		if (hasError())
		{
			return new String("Error!");
		}

		return null;
	}
	
	public void setDeliveryTimeStamp(long delDate)
	{
		deliveryTimeStamp = delDate;
	}
	
	public long getDeliveryTimeStamp()
	{
		return deliveryTimeStamp;
	}
	
	public void setReadTimeStamp(long readDate)
	{
		readTimeStamp = readDate;

	}
	
	public long getReadTimeStamp()
	{
		return readTimeStamp;
	}
	
	public void setSMSError(SMSMessageError error)
	{
		causeCode 			= error.getCauseCode();
		errorCode 			= error.getErrorCode();
		networkErrorClass 	= error.getNetworkErrorClass();
		// Taking the error's network ID replaces any ID set earlier, which changes later receipt
		// matching.
		networkMsgID		= error.getNetworkMsgID();
		
	}
	
	protected String getErrorSummary() {
		String errCode = getErrorCode();
		// A real error code, meaning non-empty and not "Pending", gives a failure summary only if
		// hasError() also holds. Otherwise the owning message's status 1 is reported as "pending".
		if(null != errCode && !errCode.equals("") 
		  && !errCode.equals("Pending")) {
			int cc = getCauseCode();
			if (this.hasError())
				return "failed - " + this.getErrorText()  + ": " + "ErrCode: " + errCode + "Cause: " + cc;
			return "";
		} else { 
			try {
				RichMessage msg = (RichMessage) message.get();
				if(null != msg && msg.getStatus() == RichMessage.STATUS_PENDING) {
					
					return "pending";
				}else {
					return "";
				}
			} catch (ActiveRecordException e) {
				logger.log(Level.WARNING, "", e);
				return "";
			} 
		}
	}

	public int getCauseCode() {
		return causeCode;
	}
	
	public void setCauseCode(int causeCode) {
		this.causeCode = causeCode;
	}

	public int getCurrentRetry() {
		return currentRetry;
	}

	public void setCurrentRetry(int currentRetry) {
		this.currentRetry = currentRetry;
	}
	
	public long getNetworkErrorClass() {
		return networkErrorClass;
	}
	
	public void setNetworkErrorClass(int networkErrorClass) {
		this.networkErrorClass = networkErrorClass;
	}

	/**
	 * Gets the next valid time in the future a message to this recipient
	 * can be attempted again. The caller should set an alarm to start the sending
	 * of the message at that time.
	 */
	public long getNextRetryTime() {
		// Each call that schedules a retry uses up one entry of the wait list. For example, with
		// waits [30, 60] the first call returns now+30000 ms and the second now+60000 ms. After
		// that, or on a non-retryable error, the method returns 0 and the counter is reset.
		SMSMessageErrorParams params = SMSMessageErrorParams.getInstance();
		long retryTime = 0;

		if(hasError()) {
			if(params.canRetryError(errorCode, causeCode, networkErrorClass) &&
			   currentRetry < params.getRetryWait().size()) {
				Date now = new Date();
				retryTime = now.getTime();
				// Wait values are in seconds and are converted to milliseconds.
				retryTime += params.getRetryWait().get(currentRetry).longValue() * 1000L; 
				currentRetry++;
			} else {
				logger.warning("THIS IS A PERMANENT ERROR, NO RETRIES");
				currentRetry = 0;
			}
		} else {
			currentRetry = 0;
		}

		return retryTime;
	}
}
