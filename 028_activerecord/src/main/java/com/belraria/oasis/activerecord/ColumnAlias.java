/*
 * Declares a package-private class that has no members at all.
 */
package com.belraria.oasis.activerecord;

class ColumnAlias {
}
