/*
 * Keeps a cached, name-sorted list of installed packages and answers service requests from it.
 * refresh runs a listing command through /bin/sh: dpkg-query when ConfigRoot reports hosted, ipkg
 * otherwise. It parses each output line with the matching ItemInfo parser and rebuilds
 * installedPackages. init calls it once at startup. list reads only that cache, so it shows the
 * most recent refresh. detail runs a file-listing command for one package on every call and leaves
 * the cache alone.
 */
package com.belraria.packageinfo.services;

import com.belraria.luna.LSException;
import com.belraria.luna.message.ErrorMessage;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.boot.ConfigRoot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

public class PackageInfo extends LunaServiceThread {

	/**
	 * refresh clears and refills this list and list reads it. Lines whose parser returned null
	 * never enter it.
	 */
	ArrayList<ItemInfo> installedPackages = new ArrayList<ItemInfo>();
	
	public class NameValue implements JSONString {
		String name;
		String value;
		public NameValue(String name, String value) {
			this.name = name;
			this.value = value;
		}
		
		public String toJSONString() {
			// Both parts are quoted, giving for example {"filename":"/usr/bin/x"}.
			return "{" + JSONObject.quote(name) + ":" + JSONObject.quote(value) + "}";
		}

	}
	
	@Override
	protected void init() {
		super.init();
		try {
			// A null message means no reply is sent. An LSException from this startup refresh is
			// ignored.
			refresh(null);
		}
		catch (LSException e) {
			
		}
	}
	
    public void refresh(ServiceMessage msg) throws LSException {
    	try {
    	    BufferedReader input = null;
    	    String shell = "/bin/sh";
    	    String option = "-c";
    	    String cmd = "/usr/bin/ipkg list_installed";

    	    if (ConfigRoot.isHosted()) {
    	    	cmd = "/usr/bin/dpkg-query -l";
    	    }

			// The list is emptied before the command starts, so an IOException from exec or
			// reading leaves it empty or partly filled.
			installedPackages.clear();

    		Process process =  Runtime.getRuntime().exec (new String [] {shell, option, cmd});
    		input = new BufferedReader( new InputStreamReader( process.getInputStream() ));
    		
    		String line = null;
    		while ((line =input.readLine()) != null) {
    			ItemInfo ii;
    			
    			if (ConfigRoot.isHosted()) {
    				ii = ItemInfo.fromDPkg(line);
    			}
    			else {
    				ii = ItemInfo.fromIPkg(line);
    			}
    			
    			if (ii != null) {
        			installedPackages.add(ii);
    			}
        	}
    		
    		// The list is sorted here so that list returns entries in name order.
    		Collections.sort(installedPackages);
    		
    		try {
	    		// A nonzero exit is only logged. The entries already read stay, and a success
	    		// reply is still sent.
	    		if (process.waitFor() != 0) {
	    			System.err.println("exit value = " + process.exitValue());
	       		}
    		}
    		catch (InterruptedException e) {
    			System.err.println(	e );
    		}
    		if (msg != null) {
    			msg.respond("{\"returnValue\":true}");
    		}
    	}
    	catch (IOException ie) {
    		if (msg != null) {
    			msg.respond(new ErrorMessage( "errIPkgFailed", "Problem talking to ipkg"));
    		}
    		return;
    	}
    }
    
    public void list(ServiceMessage msg) throws JSONException, LSException {
    	JSONObject payload = msg.getJSONPayload();
    	
    	// A missing filter yields null, and then the whole cached list is returned.
    	String filter = payload.optString("filter", null);
    	
    	List<ItemInfo> toReturn = installedPackages;
    	
    	if (filter != null) {
    		toReturn = new ArrayList<ItemInfo>();
    		for (ItemInfo itemInfo : installedPackages) {
				// The filter is a case-sensitive prefix match. An empty filter matches every
				// entry.
				if (itemInfo.name.startsWith(filter)) {
					toReturn.add(itemInfo);
				}
			}
    	}
    	
    	JSONObject object = new JSONObject();
    	// Each ItemInfo is written through its toJSONString, giving an array of name and
    	// submission objects.
    	object.put("list",toReturn);
    	msg.respond(object.toString());
    }
    
    public void detail(ServiceMessage msg) throws JSONException, LSException {
    	try {
    		JSONObject payload = msg.getJSONPayload();
			// A missing "item" key throws JSONException out of detail instead of sending an error
			// reply.
			String item = payload.getString("item");
			
			ArrayList<NameValue> files = new ArrayList<NameValue>();
			
    		BufferedReader input = null;
    		String shell = "/bin/sh";
    		String option = "-c";
			// The package name is passed as a positional parameter, not spliced into the script
			String cmd = "/usr/bin/ipkg files \"$1\"";
    		
			if (ConfigRoot.isHosted()) {
				cmd = "/usr/bin/dpkg-query -L \"$1\""; 
			}

    		// With sh -c, the argument after the script becomes $0. So the shell path fills $0 and
    		// the package name becomes $1, which the script quotes.
    		Process process =  Runtime.getRuntime().exec (new String [] {shell, option, cmd, shell, item});
    		input = new BufferedReader( new InputStreamReader( process.getInputStream() ));

    		JSONObject toReturn = new JSONObject();
    		
    		// For dpkg the first line is already a file path and is kept.
    		String line = input.readLine();
    		
    		if (!ConfigRoot.isHosted()) {
    			// First line is a header line for ipkg
    			line = input.readLine();
    		}
    		
    		while (line != null) {
    			// Each output line becomes one entry in the "files" array, with no check that the
    			// path exists.
    			files.add(new NameValue("filename", line));
        		line = input.readLine();
        	}
    		toReturn.put("files", files);
    		msg.respond(toReturn.toString());
    	}
    	catch (IOException ie) {
    		// A failure to start or read the command sends an error reply instead of a partial
    		// file list.
    		msg.respond(new ErrorMessage( "errIPkgFailed", "Problem talking to ipkg"));
    		return;
    	}
    }
}
