package com.belraria.location;

/**
 * Integer codes for positioning technologies, with readable names for logging.
 */
public class LBSTechnologyTypes {

	/**
	 * This implies standalone GPS technology
	 */
	public static final int STANDALONE_GPS = 0;
	
	/**
	 * This implies MS Based A-GPS technology
	 */
	public static final int MS_BASED = 1;
	
	/**
	 * This implies MS Assisted A-GPS technology
	 */
	public static final int MS_ASSISTED = 2;	
	
	/**
	 * This implies Cellid technology.
	 */
	public static final int CELLID = 3;
	
	/**
	 * This implies WiFi technology.
	 */
	public static final int WIFI = 4;
	
	/**
	 * This implies nothing officially, meant for use as a default.
	 */
	public static final int UNSPECIFIED_TYPE = 5; 

	/**
	 * Values outside 0 to 5 give "Unknown type " followed by the number instead of failing.
	 */
	public static String toString( int type ) {
		switch ( type ) {
		case STANDALONE_GPS :
			return "standalone";
		case MS_BASED :
			return "msbased";
		case MS_ASSISTED :
			return "msassisted";
		case CELLID:
			return "Station List";
		case WIFI:
			return "WiFi List";
		case UNSPECIFIED_TYPE :
			return "Unspecified";
		default :
			return "Unknown type " + Integer.toString( type );
		}
	}

	private LBSTechnologyTypes() {
	}

}
