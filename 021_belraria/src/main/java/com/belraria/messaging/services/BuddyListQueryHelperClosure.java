/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.belraria.messaging.services;

class BuddyListQueryHelperClosure {}
