package com.belraria.luna.textipc;

public interface PalmIpcMessage {
    /**
     * Type compares by identity, so only the shared constants below can be matched with ==; new
     * instances with the same name are distinct.
     */
    public static class Type {
    	/** Name of the type */
    	private final String name;
    	/** A connect method call */
    	public static Type ConnectMessage=new Type("ConnectMessage");
    	/** A disconnect method call */
    	public static Type DisconnectMessage=new Type("DisconnectMessage");
    	/** An async method return */
    	public static Type AsyncReplyMessage=new Type("AsyncReplyMessage");
    	public Type(String name) {
    		this.name=name;
    	}
    	public String toString() {
    		return name;
    	}
    }
    long getSerial();
    Type getType();
    String getSource();
    String getMethodName();
    public Object[] getParameters();
    public String toString();
}
