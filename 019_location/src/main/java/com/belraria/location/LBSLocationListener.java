package com.belraria.location;

import com.belraria.luna.service.ServiceMessage;

/**
 * 
 * LBSLocationListener interface used to register request for either for single shot scenario
 * Or for updated location based
 */
public interface LBSLocationListener {
	/*
    * handle updates once we receive
    */
	public void update(LBSLocation location);
    /*
    * Used to report errors back to the registering application
    */
    public void error(String message);
    /*
     * desired accuracy 
     */
    public int getAccuracy();
    /*
     * request type
     */
    public int getType();
    /*
     * Id of the service message associated with request
     */
    public String getSvsMessageId();
    
    /*
     * Service Message Associated with request
     */
    public ServiceMessage getSvsMessage();
    /*
     * Allowed Age
     */
    public int getMaximumAge();
}
