/*
 * Declares an empty package-private class with no members.
 */
package com.belraria.location;

class GPSDataEngineClosure {}
