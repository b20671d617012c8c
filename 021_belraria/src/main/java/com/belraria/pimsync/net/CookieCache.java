/*
 * Keeps HTTP cookies in memory as a singly linked list headed by cookieList, optionally mirrored
 * to a tab-separated file. SetCookie with a header string parses domain, path, name, value and
 * expiry, then the five-argument SetCookie inserts, updates or removes the entry and rewrites the
 * whole file. GetCookieString and FindCookie read the list for a request and unlink expired
 * entries as they walk. The constructor loads the file first, so later writes start from the saved
 * state.
 */
package com.belraria.pimsync.net;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CookieCache
{
	/**
	 * One list node; expires is epoch millis, and -1 means no expiry time, so such a cookie is
	 * never pruned.
	 */
	class Cookie
	{
		String domain;
		String path;
		String name;
		String value;
		long expires;
		Cookie next;
		
		public Cookie(String domain, String path, String name, String value, long expires)
		{
			this.domain = domain;
			this.path = path;
			this.name = name;
			this.value = value;
			this.expires = expires;
		}
		
		public boolean MatchesURL(URL url)
		{
			return MatchesURL(url.getHost(), url.getFile());
		}
		
		public boolean MatchesURL(String urlDomain, String urlPath)
		{
			int urlDomainLength = urlDomain.length();
			int offset = urlDomainLength - domain.length();
			if(offset < 0)
				return false;
			if(offset > 0 && !domain.startsWith(".") && urlDomain.charAt(offset - 1) != '.')
				return false;
			// Case-insensitive comparison of the host's tail against the cookie domain; a
			// leading-dot domain has its own dot compared here.
			for(int i = offset; i < urlDomainLength; ++i)
			{
				char ch1 = Character.toLowerCase(domain.charAt(i - offset));
				char ch2 = Character.toLowerCase(urlDomain.charAt(i));
				if(ch1 != ch2)
					return false;
			}
			// The path matches as a case-sensitive prefix, so "/a" matches "/a/b".
			int pathLength = path.length();
			if(pathLength > urlPath.length())
			{
				// An empty request path counts only for the root path "/".
				if(path.equals("/") && urlPath.length() == 0)
					return true;
				else
					return false;
			}
			for(int i = 0; i < pathLength; ++i)
			{
				if(path.charAt(i) != urlPath.charAt(i))
					return false;
			}
			return true;
		}
	}
	
	Cookie cookieList = null;
	
	String cookieFile;
	
	public CookieCache(String cookieFile) 
	{
		this.cookieFile = cookieFile;
		if(cookieFile != null) 
		{
			ReadCookies();
		}
	}
	
    /**
     * Builds a Cookie header value "n1=v1; n2=v2" from every unexpired cookie matching the URL, in
     * list order, or returns null when none match.
     */
    public synchronized String GetCookieString(URL url)
    {
        StringBuffer buffer = null;

        Cookie cookie = cookieList;
        Cookie prevCookie = null;
        while (cookie != null) 
		{
			// Expiry is checked against the clock at each node; -1 is excluded so cookies with no
			// expiry stay.
			if ((cookie.expires != -1) && (cookie.expires <= System.currentTimeMillis()))
			{
				// Remove the cookie because it has expired.
				if (prevCookie == null) 
				{
					cookieList = cookie.next;
				}
				else 
				{
					prevCookie.next = cookie.next;
				}
				// prevCookie is not advanced here, so it still points at the last kept node for
				// the next unlink.
				cookie = cookie.next;
				continue;
			}
			if(cookie.MatchesURL(url))
			{
	            if (buffer == null)
	            {
	                buffer = new StringBuffer();
	            }
	            else
	            {
	                buffer.append("; ");
	            }

	            buffer.append(cookie.name);
	            buffer.append("=");
	            buffer.append(cookie.value);
			}
			prevCookie = cookie;
			cookie = cookie.next;
        }

        if (buffer == null)
        {
            return null;
        }

        return buffer.toString();
    }
	
	/**
	 * Returns the value of the first unexpired cookie with this exact name whose domain and path
	 * match, or null; expired nodes are unlinked as in GetCookieString.
	 */
	public synchronized String FindCookie(String domain, String path, String cookieName)
	{
    	Cookie cookie = cookieList;
        Cookie prevCookie = null;
		while(cookie != null)
		{
			if ((cookie.expires != -1) && (cookie.expires <= System.currentTimeMillis()))
			{
				// remove cookie
				if(prevCookie == null)
				{
					cookieList = cookie.next;
				}
				else
				{
					prevCookie.next = cookie.next;
				}
				cookie = cookie.next;
				continue;
			}
	        if(cookieName.equals(cookie.name))
	        {
	        	if(cookie.MatchesURL(domain, path))
	        		return cookie.value;
	        }
			prevCookie = cookie;
	        cookie = cookie.next;
		}
		return null;
	}
	
	/**
	 * Parses ';'-separated label=value pairs: "SID=abc; path=/; domain=.example.com" gives name
	 * SID, value abc, path "/" and domain ".example.com". Labels domain, path and expires match
	 * ignoring case; the first other pair becomes the cookie and later ones are ignored.
	 */
	public void SetCookie(String cookieString, URL domainURL)
	{
        int offset = 0;
		int length = cookieString.length();
		
		String domain = null;
		String path = null;
		String expires = null;
		String name = null;
		String value = null;
		
		while(offset < length)
		{
			int equalsOffset = cookieString.indexOf("=", offset);
			// Text after the last '=' is dropped, and a '=' at the very end stops parsing, so "a="
			// never sets a name.
			if (equalsOffset < 0)
            {
                break;
            }

            String labelString = cookieString.substring(offset, equalsOffset);
            offset = equalsOffset + 1;

            if (offset >= length)
            {
                break;
            }

            int semiColonOffset = cookieString.indexOf(";", offset);
            if (semiColonOffset < 0)
            {
                semiColonOffset = length;
            }

            String valueString = cookieString.substring(offset, semiColonOffset);

            if (labelString.equalsIgnoreCase("domain"))
            {
                domain = valueString;
            }
            else if (labelString.equalsIgnoreCase("path"))
            {
                path = valueString;
            }
            else if (labelString.equalsIgnoreCase("expires"))
            {
                expires = valueString;
            }
            else if (name == null)
			{
				name = labelString;
				value = valueString;
			}

            // Strip off starting spaces.
            offset = semiColonOffset + 1;
            while (offset < length && cookieString.charAt(offset) == ' ')
            {
                offset++;
            }
		}
		// Without a domain attribute the request host is used; with one, the host must lie inside
		// that domain or the cookie is dropped.
		if(domain == null)
			domain = domainURL.getHost();
		else if(domainURL != null && !domainMatches(domainURL.getHost(), domain))
			return;
		if(path == null && domainURL != null)
		{
			// The default path is the request path up to its last '/': "/a/b/c.html" gives "/a/b",
			// while "/c.html" (slash at 0) or "" gives "/".
			path = domainURL.getPath();
			int slashOffset = path.lastIndexOf('/');
			path = slashOffset > 0 ? path.substring(0, slashOffset) : "/";
		}
		// A header with no name, or no path given or derived, is ignored.
		if(domain == null || path == null || name == null)
			return;
		
		// -1 stays when expires is absent or matches none of the three patterns tried in turn, so
		// such a cookie is never pruned by expiry.
		long expiresDate = -1;
		if(expires != null)
		{
			SimpleDateFormat dateFormatter = new SimpleDateFormat( "EEE, d-MMM-yyyy HH:mm:ss z");
			Date date = dateFormatter.parse(expires, new ParsePosition(0));
			if(date == null)
			{
				dateFormatter = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss z");
				date = dateFormatter.parse(expires, new ParsePosition(0));
			}
			if(date == null)
			{
				dateFormatter = new SimpleDateFormat( "EEE MMM dd HH:mm:ss yyyy z");
				date = dateFormatter.parse(expires, new ParsePosition(0));
			}
			if(date == null)
			{
				System.out.println("could not parse date: \"" + expires + "\"");
			}
			else
			{
				expiresDate = date.getTime();
			}
		}
		SetCookie(domain, path, name, value, expiresDate);
	}
	
	private static boolean domainMatches(String host, String domain)
	{
		String d = domain.startsWith(".") ? domain.substring(1) : domain;
		if(host == null || d.length() == 0)
			return false;
		if(host.equalsIgnoreCase(d))
			return true;
		int offset = host.length() - d.length();
		return offset > 0 && host.charAt(offset - 1) == '.' && host.regionMatches(true, offset, d, 0, d.length());
	}
	
	/**
	 * A cookie is keyed by domain (ignoring case), path and name together. A new key is prepended;
	 * an existing one is unlinked when the new value is empty, otherwise its value and expiry are
	 * replaced. Every call rewrites the file when one is set.
	 */
	synchronized void SetCookie(String domain, String path, String name, String value, long expires)
	{
		Cookie testCookie = cookieList;
		Cookie prevCookie = null;
		Cookie cookie = null;
		while(testCookie != null)
		{
			if(domain.equalsIgnoreCase(testCookie.domain) && path.equals(testCookie.path) && name.equals(testCookie.name))
			{
				cookie = testCookie;
				break;
			}
			prevCookie = testCookie;
			testCookie = testCookie.next;
		}
		if(cookie == null)
		{
			cookie = new Cookie(domain, path, name, value, expires);
			cookie.next = cookieList;
			cookieList = cookie;
		}
		else if(value.length() == 0)
		{
            if(prevCookie == null)
            {
                cookieList = cookie.next;
            }
            else
            {
                prevCookie.next = cookie.next;
            }
		}
        else
        {
		    cookie.value = value;
		    cookie.expires = expires;
        }
		if(cookieFile != null)
			WriteCookies();
	}
	
	/**
	 * Rebuilds the list in file order, turning each byte into one char; a tab moves input to the
	 * next field among domain, path, name, value and expires, and a newline ends a record.
	 */
	void ReadCookies()
	{
		FileInputStream stream = null;
		try
		{
			stream = new FileInputStream(cookieFile);
		}
		catch(FileNotFoundException e)
		{
			System.out.println("error creating stream in WriteCookies");
		}
		if(stream == null) {
			return;		// unable to read new file or there is no saved cookie state
		}
		StringBuffer domain = new StringBuffer();
		StringBuffer path = new StringBuffer();
		StringBuffer name = new StringBuffer();
		StringBuffer value = new StringBuffer();
		StringBuffer expires = new StringBuffer();
		StringBuffer buffer = domain;
		Cookie prevCookie = null;
		try
		{
			while(true)
			{
				int intValue = stream.read();
				// Text after the final newline never forms a record.
				if(intValue == -1)
					break;
				char ch = (char)intValue;
				if(ch == '\n')
				{
					// The expires field must be a decimal long, as WriteCookies writes it, for
					// example "-1".
					Long longValue = new Long(expires.toString());
					Cookie cookie = new Cookie(domain.toString(), path.toString(), name.toString(), value.toString(), longValue);
					// Appending at the tail keeps the list in the file's order.
					if(prevCookie == null)
						cookieList = cookie;
					else
						prevCookie.next = cookie;
					prevCookie = cookie;
					domain.setLength(0);
					path.setLength(0);
					name.setLength(0);
					value.setLength(0);
					expires.setLength(0);
					buffer = domain;
					continue;
				}
				else if(ch == '\t')
				{
					if(buffer == domain)
						buffer = path;
					else if(buffer == path)
						buffer = name;
					else if(buffer == name)
						buffer = value;
					else if(buffer == value)
						buffer = expires;
					else
						System.out.println("extra tab in ReadCookies");
				}
				else
				{
					buffer.append(ch);
				}
			}
		}
		catch(IOException e)
		{
			System.out.println("IOException in ReadCookies");
		}
	}
	
	/**
	 * Truncates the file and writes one line per cookie in list order, with domain, path, name,
	 * value and expires separated by tabs, the layout ReadCookies parses; getBytes uses the
	 * platform default charset.
	 */
	void WriteCookies()
	{
		FileOutputStream stream = null;
		try
		{
			stream = new FileOutputStream(cookieFile);
		}
		catch(FileNotFoundException e)
		{
			System.out.println("error creating stream in WriteCookies");
		}
		if(stream == null)
        {
			return;
        }
		Cookie cookie = cookieList;
		while(cookie != null)
		{
			byte[] domain = cookie.domain.getBytes();
			byte[] path = cookie.path.getBytes();
			byte[] name = cookie.name.getBytes();
			byte[] value = cookie.value.getBytes();
			byte[] expires = Long.toString(cookie.expires).getBytes();
			try
			{
				stream.write(domain);
				stream.write('\t');
				stream.write(path);
				stream.write('\t');
				stream.write(name);
				stream.write('\t');
				stream.write(value);
				stream.write('\t');
				stream.write(expires);
				stream.write('\n');
			}
			catch(IOException e)
			{
				System.out.println("error writing cookie in WriteCookies");
			}
			cookie = cookie.next;
		}
		try
		{
			stream.close();
		}
		catch(IOException e)
		{
			System.out.println("error closing stream in WriteCookies");
		}
	}
}
