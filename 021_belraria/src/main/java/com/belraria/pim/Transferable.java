package com.belraria.pim;

/**
 * Marks a contact point that can be handed to another application (IM addresses, for example).
 */
public interface Transferable {
}
