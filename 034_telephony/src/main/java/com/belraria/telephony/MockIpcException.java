/*
 * Unchecked exception with no fields or constructors of its own.
 */
package com.belraria.telephony;

public class MockIpcException extends RuntimeException
{

}
