package org.json;

/**
 * An object that can give itself as a JSONObject as well as as JSON text.
 */
public interface JSONSerializable extends JSONString {

    /**
     * ServiceMessage's version returns null when its payload is not valid JSON.
     */
    public JSONObject toJSONObject();

}
