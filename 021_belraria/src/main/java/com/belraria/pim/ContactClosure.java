/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.belraria.pim;

class ContactClosure {}
