/*
 * Declares an empty class with no fields or methods.
 */
package com.belraria.backup.util;

public class BackupDataSerializer {
}
