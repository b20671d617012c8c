/*
 * Declares a class with no fields, methods or constructors, holding no state.
 */
package com.belraria.messaging.data;

public class IMPresenceManager {
}
