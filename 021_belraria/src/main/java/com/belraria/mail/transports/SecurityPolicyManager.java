package com.belraria.mail.transports;

import com.belraria.mail.SecurityPolicy;
import com.belraria.mail.exceptions.SecurityPolicyException;

/**
 * Defines the API for applying security policy to account
 *
 */
public interface SecurityPolicyManager {
	/** 
	 * Set the new security policy.
	 */
    public void setSecurityPolicy(SecurityPolicy data) throws SecurityPolicyException;
    
    /**
     * Declares no checked exception, unlike setSecurityPolicy.
     */
    public void performDeviceWipe();
}
