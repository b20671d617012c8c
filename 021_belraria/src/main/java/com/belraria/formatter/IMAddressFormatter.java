package com.belraria.formatter;

/**
 * Formats IM addresses. An IM address is compared unformatted, which is its lower-case form.
 */
public class IMAddressFormatter extends AddressFormatter {
}
