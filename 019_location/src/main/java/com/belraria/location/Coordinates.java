/*
 * Holds one position fix (latitude, longitude, altitude, both accuracies, velocity and heading),
 * set only through the package-private constructor and read through getters, with no setters.
 */
package com.belraria.location;

public class Coordinates {
    private double latitude; // (-90.0 to 90.0)
    private double longitude; // (-180.0 to 180.0, East positive, West negative)
    private double altitude; // (meters)
    private double horizAccuracy; // (accuracy of the latitude/longitude pair in meters)
    private double vertAccuracy; // (accuracy of the altitude in meters)
    private double velocity; // (meters per second)
    private double heading; // (0 to 360 degrees measured clockwise from True North) 


    static final double NOT_SET = -1;
    
    /**
     * Values are stored as given with no range checks, so the ranges noted on the fields are not
     * enforced here.
     */
    Coordinates(double latitude, double longitude, double altitude,
			double horizontalaccuracy, double verticalaccuracy, double velocity, double heading) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.horizAccuracy = horizontalaccuracy;
		this.vertAccuracy = verticalaccuracy;
		this.velocity = velocity;
		this.heading = heading;
	}

	/**
	 * Overloads rather than overrides Object.equals, so it is chosen only when the argument's
	 * static type is Coordinates; all seven fields are compared with ==, under which NaN never
	 * matches and 0.0 matches -0.0.
	 */
	public boolean equals(Coordinates that) {
        return ( this.longitude == that.longitude
              && this.latitude == that.latitude
              && this.altitude == that.altitude
              && this.heading == that.heading
              && this.velocity == that.velocity
              && this.horizAccuracy == that.horizAccuracy
              && this.vertAccuracy == that.vertAccuracy);
    }
    
    
    public double getLatitude() 
    {
    	return this.latitude;
    }

    public double getLongitude() 
    {
    	return this.longitude;
    }
    
    public double getAltitude()
    {
    	return this.altitude;
    }
    
    public double  getHorizontalAccuracy() 
    {
    	return this.horizAccuracy;
    }
    
    public double  getVerticalAccuracy() 
    {
    	return this.vertAccuracy;
    }

    public double getVelocity() 
    {
    	return this.velocity;
    }

    public double  getHeading() 
    {
    	return this.heading;
    }


}
