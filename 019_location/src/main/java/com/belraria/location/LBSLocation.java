package com.belraria.location;

import java.util.Date;

/**
 * This is an abstraction of Location 
 * This is what all clients would receive . 
 */
public class LBSLocation {

	/** True if specific error occured. */
	private boolean       hasError;

	/** Set to note the type of error that occured. */
	private int           errorType;

	/** Used on timeouts. */
	public final static int ERROR_TIMEOUT = 1;

	/** Used when error type is unknown. */
	public final static int ERROR_UNKNOWN = 3;


	private Coordinates coords;
	private CellStationID cellID;

	
	
	public LBSLocation(){
		// Timestamp is creation time in milliseconds since the epoch, kept as a double.
		this.timestamp = (new Date()).getTime();
	}
	
	public LBSLocation(boolean hasError, int errorType){
		this.hasError  = hasError;
		this.errorType = errorType;
		this.timestamp = (new Date()).getTime();
	}
	
	/**
	 * Returns true if a specific error occurred.
	 */
	public boolean hasError() { return hasError; }

	/**
	 * Returns the type of error that occurred.
	 */
	public int getErrorType() { return errorType; }
	
	private int fixType;
	private double timestamp; 
	
	
	public int getFixType() { return fixType; }
	public void setFixType(int fixType) {	this.fixType = fixType;	}
	
	public double getTimestamp() { return this.timestamp; }
	
	/**
	 * Checks to see if the instance has coordinate information
	 */
	public boolean hasCoords() {
		return coords != null;
	}
	
	/**
	 * Gets a Coordinates object which contains the lat/long/alt of this instance,
	 * or null if none is available.
	 */
	public Coordinates getCoords() throws IllegalArgumentException {
		// This branch is empty, so the method returns null whenever no coordinates were set, even
		// with a valid cell ID.
		if((coords == null) && (cellID != null) && (cellID.isOk())) {
		    
		}
		return coords;
	}
	
	protected void setCoords(Coordinates coords) {
		this.coords = coords;
	}

	/**
	 * Returns any cell station identification information available.
	 */
	public CellStationID getCellID() { return cellID; }

	protected void setCellID(CellStationID cellID) {
		this.cellID = cellID;
	}

}
