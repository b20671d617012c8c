package com.belraria.oasis.activerecord;

/**
 * Generic representation of a reference to a class of objects in the ActiveRecord system.
 *
 * @param <T> is the type to specify as belonging to the ClassRef
 */
public interface ClassRef<T extends ActiveRecordBase> {

	/**
	 * Returns the class that is represented by this ClassRef.
	 * @return the class that is represented by this reference.
	 */
	public Class<T>	getType();
}
