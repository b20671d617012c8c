/*
 * Declares an empty package-private class with no fields, methods or state.
 */
package com.belraria.deviceprofile;

class DeviceProfileServiceClosure {

}
