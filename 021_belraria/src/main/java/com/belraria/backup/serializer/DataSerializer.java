/*
 * Contract that each backup serializer implements: serialize turns a record into a
 * SerializedInfo.Data, deSerialize rebuilds a record of the given class from its JSON inside a
 * batch, and the other methods report timing and object counts.
 */
package com.belraria.backup.serializer;

import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;

import org.json.JSONObject;

public interface DataSerializer
{
	// Constants
	public final static String CLASS_IDENTIFIER = "ClassName";
	public final static String CLASS_VERSION = "_version";

	public <T extends ActiveRecordBase> com.belraria.backup.serializer.SerializedInfo.Data serialize(T arbase)
			throws ActiveRecordException;

	/**
	 * The implementations in this package call completeDeSerialization at the end of their own
	 * deSerialize.
	 */
	public ActiveRecordBase deSerialize(Batch b, Class<?> c, JSONObject data) throws Exception;

	public void completeDeSerialization();

	public float getAverageExecutionTime();

	public long getObjectCount();

	public long GetTotalParseTime();

}
