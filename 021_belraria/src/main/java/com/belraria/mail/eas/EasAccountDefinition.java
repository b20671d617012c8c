/*
 * Incoming account definition for EAS that adds a domain; the three constructors taking a host
 * name EasFolder as the folder class and fix the ports at 80 and 443.
 */
package com.belraria.mail.eas;

import com.belraria.mail.IncomingAccountDefinition;

import java.sql.ResultSet;
import java.sql.SQLException;

public class EasAccountDefinition extends IncomingAccountDefinition
{

	private static final long serialVersionUID = 1L;
	
	public String domain;
	
	public EasAccountDefinition(ResultSet r) throws SQLException {
		super(r);
		// The superclass reads its own columns first; domain comes from a column of the same name.
		domain = r.getString("domain");
	}
	
	public EasAccountDefinition(){
		super();
	}
	
	public EasAccountDefinition(String host, String domain)
	{
		super("EAS", EasFolder.class.getName(), host, 80, 443);
		this.domain = domain;
	}
	
	public EasAccountDefinition(String host, String domain, String remotePattern, String localReplacer){
		super("EAS", EasFolder.class.getName(), host, 80, 443, remotePattern, localReplacer);
		this.domain = domain;
	}
	
	/**
	 * Only this variant lets the caller choose the definition's name instead of "EAS".
	 */
	public EasAccountDefinition(String name, String host, String domain, String remotePattern, String localReplacer){
		super(name, EasFolder.class.getName(), host, 80, 443, remotePattern, localReplacer);
		this.domain = domain;
	}
}
