/*
 * Marks a named unit of network work to the ShutdownPreventer and collects the host URIs it
 * touched. start and stop pass this object to the preventer. Each distinct hostname parsed by
 * addHostUri joins a set that getUriCleanupList exposes.
 */
package com.belraria.mail.transports;

import com.belraria.mail.ShutdownPreventer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

public class NetworkActivityUser {

	final ShutdownPreventer shutdownPreventer;
	
	String lastUri; // put this here to prevent undo work
	HashSet<URI> uris;
	
	String name;
	
	public NetworkActivityUser(String name, ShutdownPreventer shutdownPreventer) {
		this.shutdownPreventer = shutdownPreventer;
		this.name = name;
	}
	
	@Override
	public String toString()
	{
		return "NetworkActivityUser-" + name;
	}
	
	public void start() {
		shutdownPreventer.networkActivityStart(this);
	}
	
	public void stop() {
		shutdownPreventer.networkActivityStop(this);
	}
	
	/**
	 * Returns null until the first addHostUri call creates the set.
	 */
	public Set<URI> getUriCleanupList() {
		return uris;
	}
	
	public void addHostUri(String hostname) {
		// we may be called with the same uri as last time
		if(lastUri != null && hostname.equals(lastUri)) return;
		
		// A call repeating the previous hostname returns before this point, so repeats are skipped
		// cheaply.
		if(uris == null) {
			uris = new HashSet<URI>();
		}
		try {
			// Set before parsing, so an unparseable hostname is also skipped if it is passed again
			// straight after.
			lastUri = hostname;
			URI uri = new URI(hostname);
			uris.add(uri);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

	}	
}
