/*
 * Builds one HTTP/1.1 request, sends it over a socket taken from HTTPSocketCache or made by
 * HTTPSocketFactory, and parses the status line and headers, following 301, 302 and 303 redirects
 * when asked. A constructor chooses the method and adds Connection, Host and body headers; callers
 * may add more headers before calling SendRequestWithRedirects, or StreamRequestWithRedirects for
 * a file body. Those fill responseHeaders and leave responseStream positioned at the body, which
 * GetResultString, ReadByteArray or ReadIntoStream then consume. Header parsing shares a
 * one-character pushback in peek and a line-ending width in lineEndingCount. Close or
 * ReleaseSocket then returns the socket to the cache or closes it.
 */
package com.belraria.pimsync.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds the state of one request and its response: URL, method, body, headers in both directions,
 * the socket in use and the parser's pushback character.
 */
public class HTTPClient {
    URL url;
    String method;
    String postData;
    File postFile;
    byte[] postBytes;
    /**
     * The socket for the current exchange, assigned by GetSocket inside the send methods and set
     * to null by ReleaseSocket.
     */
    HTTPSocket socket;
    /**
     * True when the socket came from HTTPSocketCache. An IOException during a send is then retried
     * on another socket; with a freshly created socket it is rethrown.
     */
    boolean usingCachedSocket;
    Vector<Header> requestHeaders = new Vector<Header>();
    Vector<Header> responseHeaders = new Vector<Header>();
    /**
     * Set after the request bytes are written and read directly by the body readers; null before
     * sending and after ReleaseSocket.
     */
    InputStream responseStream;
    StringBuffer lineBuffer = new StringBuffer();
    /**
     * Built again for each SendRequestWithRedirects pass only while debugPrint is true; Read
     * appends every character it pulls from the stream.
     */
    StringBuffer debugOutput;
    /**
     * 0xffff means no pushed-back character. Casting the -1 that InputStream.read returns at end
     * of stream to char gives the same value, which is why the parser treats 0xffff as end of
     * input.
     */
    char peek = 0xffff;
    /**
     * 2 means header lines end in CR LF. ReadResponseHeader drops it to 1 on seeing a
     * single-character ending and never raises it again, so later responses on this object are
     * parsed the same way.
     */
    int lineEndingCount = 2;
    boolean debugPrint = false;
    /**
     * Read by AddDefaultHeaders inside the constructors, so changing it afterwards leaves the
     * Connection header as it was but still changes whether GetSocket and ReleaseSocket use the
     * socket cache.
     */
    public boolean useKeepAlive = true;
    /**
     * Upper bound on buffer size for ReadByteArray with a known length and for file uploads.
     */
    final static int BUFFER_LENGTH = 65536;

    public final static String kGETMethod    = "GET";
    public final static String kPOSTMethod   = "POST";
    public final static String kPUTMethod    = "PUT";
    public final static String kDELETEMethod = "DELETE";

    /**
     * One name and value pair. Both lists keep insertion order and allow repeated names, so
     * several Set-Cookie or Cookie headers can coexist.
     */
    class Header {
        String name;
        String value;
    }

	/**
	 * Interned like the response header names parsed by ReadResponseHeader; the lookups in this
	 * class still compare with equals or equalsIgnoreCase.
	 */
	final static public String kAcceptHeader				= "Accept".intern();
	final static public String kAcceptCharsetHeader		    = "Accept-Charset".intern();
	final static public String kAcceptEncodingHeader		= "Accept-Encoding".intern();
	final static public String kAcceptLanguageHeader		= "Accept-Language".intern();
	final static public String kAuthorizationHeader		    = "Authorization".intern();
	final static public String kConnectionHeader			= "Connection".intern();
	final static public String kContentLengthHeader		    = "Content-Length".intern();
	final static public String kContentRangeHeader			= "Content-Range".intern();
	final static public String kContentTypeHeader			= "Content-Type".intern();
	final static public String kCookieHeader				= "Cookie".intern();
	final static public String kDateHeader					= "Date".intern();
	final static public String kExpiresHeader				= "Expires".intern();
	final static public String kHostHeader				    = "Host".intern();
	final static public String kLastModifiedHeader		    = "Last-Modified".intern();
	final static public String kLocationHeader             = "Location".intern();
	final static public String kRefererHeader				= "Referer".intern();
	final static public String kSetCookieHeader			    = "Set-Cookie".intern(); 
	final static public String kUserAgentHeader			    = "User-Agent".intern();
	final static public String kMethodOverrideHeader		= "X-HTTP-Method-Override".intern();

	/**
	 * Compared against the status code parsed from the response; only 301, 302 and 303 trigger
	 * redirect handling.
	 */
	public static final int kResultOK 						   = 200;
	public static final int kResultCreated					   = 201;
	public static final int kResultAccepted				       = 202;
	public static final int kResultNonAuthoritativeInformation = 203;
	public static final int kResultNoContent 				   = 204;
	public static final int kResultResetContent			       = 205;
	public static final int kResultPartialContent			   = 206;
	public static final int kResultMultipleChoices			   = 300;
	public static final int kResultMovedPermanently			   = 301;
	public static final int kResultFound					   = 302;
	public static final int kResultSeeOther					   = 303;
	public static final int kResultNotModified				   = 304;
	public static final int kResultUseProxy					   = 305;
	public static final int kResultTemporaryRedirect	       = 306;
	public static final int kResultBadRequest 				   = 400;
	public static final int kResultUnauthorized			       = 401;
	public static final int kResultPaymentRequired			   = 402;
	public static final int kResultForbidden				   = 403;
	public static final int kResultNotFound					   = 404;
	public static final int kResultMethodNotAllowed		       = 405;
	public static final int kResultNotAcceptable			   = 406;
	public static final int kResultProxyAuthenticationRequired = 407;
	public static final int kResultRequestTimeout				= 408;
	public static final int kResultConflict					    = 409;
	public static final int kResultGone						    = 410;
	public static final int kResultLengthRequired				= 411;
	public static final int kResultPreconditionFailed			= 412;
	public static final int kResultRequestEntityTooLarge	    = 413;
	public static final int kResultRequestURITooLong			= 414;
	public static final int kResultUnsupportedMediaType		    = 415;
	public static final int kResultRangeNotSatisfiable	        = 416;
	public static final int kResultExpectationFailed			= 417;
	public static final int kResultNeedsProvisioning			= 449;
	public static final int kResultInternalServerError			= 500;
	public static final int kResultNotImplemented				= 501;
	public static final int kResultBadGateway					= 502;
	public static final int kResultServiceUnavailable			= 503;
	public static final int kResultGatewayTimeout				= 504;
	public static final int kResultHTTPVersionNotSupported		= 505;

    // constructor for a GET
    public HTTPClient(URL url) {
        // Sends only the Connection and Host headers, with no body.
        this.url = url;
        this.method = kGETMethod;
        this.postData = null;
        AddDefaultHeaders(null, null);
    }

    // constructor for an automatic POST
    public HTTPClient(URL url, String postData) {
        this.url = url;
        // A null postData falls back to GET, and AddDefaultHeaders then adds no body headers.
        method = postData == null ? kGETMethod : kPOSTMethod;
        this.postData = postData;
        AddDefaultHeaders(postData, null);
    }

    // constructor for a POST with a custom content type
    public HTTPClient(URL url, String postData, String postContentType) {
        this.url = url;
        method = postData == null ? kGETMethod : kPOSTMethod;
        this.postData = postData;
        AddDefaultHeaders(postData, postContentType);
    }

    /**
     * The body is streamed only by StreamRequestWithRedirects. AddDefaultHeaders gets a null
     * postData here, so Content-Type is added below only when a type is given.
     */
    public HTTPClient(URL url, File postFile, String postContentType) {
        this.url = url;
        this.method = kPOSTMethod;
        this.postData = null;
        this.postFile = postFile;
        AddDefaultHeaders(this.postData, postContentType);
        // The length is taken now. StreamRequestWithRedirects reads postFile.length() again when
        // it copies the file.
        AddRequestHeader(kContentLengthHeader, Long.toString(postFile.length()));
        if (postContentType != null)
            AddRequestHeader(kContentTypeHeader, postContentType);
    }

    /**
     * Sent by SendRequestWithRedirects, which uses postBytes when postData is null. No
     * Content-Type is added, and postBytes must be non-null because its length is read here.
     */
    public HTTPClient(URL url, byte[] postBytes) {
        this.url = url;
        this.method = kPOSTMethod;
        this.postBytes = postBytes;
        AddDefaultHeaders(null, null);
        AddRequestHeader(kContentLengthHeader, Integer.toString(postBytes.length));
    }

    /**
     * Adds the headers every request carries, plus Content-Length and Content-Type when a string
     * body exists; form encoding is the default type.
     */
    void AddDefaultHeaders(String postData, String postContentType) {
        AddRequestHeader(kConnectionHeader, useKeepAlive ? "Keep-Alive" : "Close");
        AddRequestHeader(kHostHeader, url.getHost());
        if(postData != null) {
            // Counts UTF-8 bytes, not chars, to match the UTF-8 body that SendRequestWithRedirects
            // sends; for example "a=é" is 3 chars but 4 bytes.
            AddRequestHeader(kContentLengthHeader, Integer.toString(postData.getBytes(StandardCharsets.UTF_8).length));
			if(postContentType == null)			
			    postContentType = "application/x-www-form-urlencoded";
            AddRequestHeader(kContentTypeHeader, postContentType);
        }
    }

    /**
     * Changes only the request line. Headers added by the constructor stay, so turning a POST into
     * a PUT keeps its Content-Length and Content-Type.
     */
    public void SetMethod(String m) {
        method = m;
    }

    public InputStream GetInputStream() {
        return responseStream;
    }

    /**
     * Reads the whole body with no size limit and no progress callback.
     */
    public String GetResultString() {
        return GetResultString(0, null);
    }
    public String GetResultString(int max) {
        return GetResultString(max, null);
    }

    /**
     * Reads the body as text, stopping at Content-Length when the header is present, at max bytes
     * when max is positive, or at end of stream. The callback receives stage 1 for progress, 2
     * when done and 3 on IOException, together with bytes read and the expected total. Returns
     * null with no response stream or on IOException.
     */
    public String GetResultString(int max, HTTPClientReadCallback callback) {
        if (responseStream != null) {
            try {
                int contentLength = 0;
                int totalBytesRead = 0;
                int perCallBytesRead = 0;
                // read content length if available, 0 otherwise
                String lengthString = GetResponseHeader(kContentLengthHeader);
                if (lengthString != null) {
                    try {
                        // An unparsable value also becomes 0, so the method returns the empty
                        // string below without reading the body.
                        contentLength = Integer.parseInt(lengthString);
                    } catch (NumberFormatException nf) {
                        contentLength = 0;
                    }
                    // bail early on empty responses
                    totalBytesRead = contentLength;
                    if (contentLength == 0) {
                        return "";
                    }
                }

                if (callback != null) {
                    // Without a Content-Length header the expected total passed here and later is
                    // 0.
                    callback.notify(1, 0, totalBytesRead);
                }

                // allocate and read response
                int count;
                byte[] buf = new byte[4096];
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                boolean bail = false;

                while (!bail) {
                    // read in 4k chunks
                    count = buf.length;
                    // Each read asks for at most 4096 bytes, at most max and at most the bytes
                    // still expected; for example max 1000 with Content-Length 300 asks for 300.
                    if (max > 0 && count > max) {
                        count = max;
                    }
                    // don't read more than content length bytes
                    if (contentLength > 0 && count > contentLength) {
                        count = contentLength;
                    }
                    // if the count is zero just return what we have
                    if (count == 0) {
                        break;
                    }
                    int len = responseStream.read(buf, 0, count);
                    // if the length is -1, we've hit EOF
                    if (len < 0) {
                        break;
                    }
                    // if the content length is set, decrement and
                    // bail when it reaches 0
                    if (contentLength > 0) {
                        perCallBytesRead += len;
                        if (callback != null) {
                            callback.notify(1, perCallBytesRead, totalBytesRead);
                        }
                        contentLength -= len;
                        if (contentLength == 0) {
                            bail = true;
                        }
                    }
                    result.write(buf, 0, len);
                    if (max > 0 && result.size() >= max) {
                        // The rest of the body stays unread on the connection, so the socket is
                        // closed instead of being left for reuse.
                        socket.Close();
                        bail = true;
                    }
                }
                if (callback != null) {
                    callback.notify(2, perCallBytesRead, totalBytesRead);
                }
                // ByteArrayOutputStream.toString() decodes with the platform default charset.
                return result.toString();
            } catch (IOException e) {
                // Partial data read before the failure is discarded and the method falls through
                // to return null.
                System.out.println("HTTPClient: IOException in HTTPClient.GetResultString()");
                if (callback != null) {
                    callback.notify(3, 0, 0);
                }
            }
        }
        return null;

    }

    /**
     * Same as ReadByteArray(null): no progress callback.
     */
    public byte[] ReadByteArray() {
        return ReadByteArray(null);
    }

    /**
     * Copies the body into oStream and returns the number of bytes written, bounded by a positive
     * Content-Length, otherwise read until end of stream. IOException and a NumberFormatException
     * from an unparsable length propagate to the caller. Unlike GetResultString there is no final
     * stage 2 callback.
     */
    public int ReadIntoStream (HTTPClientReadCallback callback, OutputStream oStream) throws IOException {
        DataInputStream in = new DataInputStream (responseStream);
        int contentLength = 0;
        int totalBytesRead = 0;

        String lengthString = GetResponseHeader(kContentLengthHeader);

        // If content length was set, read the stream using it
        if (lengthString != null) {
            contentLength = Integer.parseInt(lengthString);
            totalBytesRead = contentLength;
        }

        if (callback != null) {
            callback.notify (1, 0, totalBytesRead);
        }
        // A Content-Length of 0 returns before any read, so no read is issued on a connection that
        // may stay open.
        if (lengthString != null && contentLength == 0) {
            return contentLength;
        }

        byte[] buf = new byte[1024];
        int bytesWritten = 0;
        int perCallBytesRead = 0;

        while (perCallBytesRead!=-1) {
                int toRead = buf.length;
                if (contentLength > 0) {
                    if (bytesWritten >= contentLength) {
                        break;
                    }
                    // With Content-Length 2500 the reads ask for 1024, 1024 and then 452 bytes.
                    toRead = Math.min(toRead, contentLength - bytesWritten);
                }
                perCallBytesRead = in.read(buf, 0, toRead);
                if (perCallBytesRead < 0) {
                    break;
                }
                oStream.write(buf, 0, perCallBytesRead);
                bytesWritten += perCallBytesRead;
                if (callback != null) {
                    callback.notify(1, bytesWritten, totalBytesRead);
                }
        }

        return bytesWritten;

    }

    /**
     * Returns the body as bytes. With a positive Content-Length it reads up to that many bytes and
     * returns fewer if the stream ends early; with no header, or with a value of 0, it reads until
     * read returns 0 or -1. An unparsable length throws NumberFormatException, and an IOException
     * yields null.
     */
    public byte[] ReadByteArray(HTTPClientReadCallback callback) {
        byte[] result = null;
        DataInputStream in = new DataInputStream (responseStream);
        int contentLength = 0;
        int totalBytesRead = 0;
        int perCallBytesRead = 0;

        String lengthString = GetResponseHeader(kContentLengthHeader);

        // If content length was set, read the stream using it
        if (lengthString != null) {
            contentLength = Integer.parseInt(lengthString);
            totalBytesRead = contentLength;
        }

        if (callback != null) {
            callback.notify (1, 0, totalBytesRead);
        }

        if (contentLength > 0 ) {
            // The buffer is sized to the body but capped at 64 KiB, so a 200000-byte body is read
            // in pieces of at most 65536 bytes.
            int chunkLength = Math.min(contentLength, BUFFER_LENGTH);
            ByteArrayOutputStream out = new ByteArrayOutputStream(chunkLength);
            byte[] buf = new byte[chunkLength];
            int bytesRead = 0;
            int perCallBytesLeft = contentLength;

            try {
                while (perCallBytesLeft > 0) {
                    perCallBytesRead = in.read(buf, 0, Math.min(perCallBytesLeft, buf.length));
                    if (perCallBytesRead <= 0) {
                        break;
                    }
                    out.write(buf, 0, perCallBytesRead);
                    bytesRead += perCallBytesRead;
                    perCallBytesLeft -= perCallBytesRead;

                    if (callback != null) {
                        callback.notify(1, bytesRead, totalBytesRead);
                    }
                }
                // Reached both when the count is met and when the stream ends early, so the array
                // may be shorter than Content-Length.
                result = out.toByteArray();

            } catch (IOException e) {
                System.out.println("HttpClient:" + e + " in HTTPClient.ReadByteArray");
            }
        } // no content length, read until EOF
        else {
            // End-of-stream branch: an IOException here is swallowed and result stays null.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];

                try {
                    while (true) {
                        perCallBytesRead = in.read(buf);
                        if (perCallBytesRead <=0) {
                            result = out.toByteArray();
                            break;
                        }
                        out.write(buf, 0, perCallBytesRead);
                    }

                } catch (IOException e) { }
        }

        return result;
    }
    /**
     * Builds the request line from the method and URL.getFile(), which includes any query string,
     * ending with CR LF for the headers that follow.
     */
    private StringBuffer MakeRequest()
    {
        // build the HTTP request
        StringBuffer request = new StringBuffer(method);
        request.append(" ");

        // strip any leading "/.." segments from the path
        String requestedFile = url.getFile();
        if( requestedFile.length() == 0 )
        {
            requestedFile = "/";
        }
        else
        {
            // Repeated stripping turns "/../../a" into "/../a" and then "/a".
            while(requestedFile.startsWith("/.."))
            {
                requestedFile = requestedFile.substring(3);
            }
        }

        // Only spaces are percent-encoded; every other character is copied unchanged.
        for( int i = 0; i < requestedFile.length(); i++ )
        {
            char ch = requestedFile.charAt(i);
            if( ch == ' ' )
            {
                request.append("%20");
            }
            else
            {
                request.append(ch);
            }
        }

    	request.append(" HTTP/1.1\r\n");
        return request;
    }

    // remove a named HTTP header
    public void RemoveRequestHeader(String name)
    {
        Header foundHeader = null;

        // Only the first header whose name matches exactly, case-sensitively, is removed; repeated
        // headers need repeated calls.
        for( Header h : requestHeaders )
        {
            if( h.name.equals(name) )
            {
                foundHeader = h;
                break;
            }
        }

        if( foundHeader != null )
        {
            requestHeaders.remove(foundHeader);
        }
    }

    // add an HTTP request header (Name: Value)
    public void AddRequestHeader(String name, String value) {
        // Always appends, never replaces, so adding a name twice sends two header lines.
        Header h = new Header();
        h.name = name;
        h.value = value;
        requestHeaders.addElement(h);
    }

    /**
     * Same as the String overload; the buffer's current contents are copied with toString().
     */
    public void AddRequestHeader(String name, StringBuffer value) {
        Header h = new Header();
        h.name = name;
        h.value = value.toString();
        requestHeaders.addElement(h);
    }

    // read a response header line (Name: Value). returns true if a header was
    // read, false at the blank line that ends the headers.
    public boolean ReadResponseHeader() throws IOException {
        // Must be called with the parser positioned at the start of a header line, as
        // SendRequestWithRedirects leaves it through peek.
        StringBuffer buf = new StringBuffer();
        char c = Read();
        if (c == '\r' || c == '\n') {
            if (lineEndingCount==2) { 
                // The body readers read responseStream directly and never look at peek, so the LF
                // of the final CR LF must be consumed here or it would appear as the body's first
                // byte.
                Read(); // assume that the last \n will be followed by the message body
            }  
	    return false;
        }

        Header h = new Header();
        // read the name
        while (c != ':' && c != '\n' && c!= '\r') {
            if (c == 0xffff) throw new IOException();
            buf.append(c);
            c = Read();
        }
        String strBufNameString = new String (buf);
        h.name = strBufNameString.intern();
        buf.setLength(0);

        // skip spaces
        c = SkipSpaces();

        // read the value
        do {
            // End of stream inside the value also throws.
            if (c == 0xffff) throw new IOException();
            buf.append(c);
            c = Read();
        } while (c != '\r' && c != '\n');
        char prev = c;
        c = Read();
        // One character past the terminator is read. If it is not a line-ending character, or it
        // repeats the terminator as in LF LF, the line ended with a single character: it is pushed
        // back into peek and lineEndingCount becomes 1. For "A: b\r\nC" the LF is consumed; for
        // "A: b\nC" the C is kept for the next call.
        if ((c != '\n' && c != '\r') || c == prev) {
            // single-character line endings: keep the next character for the next read
            peek = c;
            lineEndingCount = 1;
        }

        h.value = new String(buf);

        // insert both
        responseHeaders.addElement(h);
        return true;
    }

    /**
     * Returns the first matching header's value, or null.
     */
    public String GetResponseHeader(String name) {
        return GetResponseHeader(name, 0);
    }

    /**
     * Returns the value of the index-th header with that name, counting from 0 and ignoring case,
     * so index 1 gives the second Set-Cookie. Returns null when there are fewer matches. The name
     * must be non-null.
     */
    public String GetResponseHeader(String name, int index) {
        for (Enumeration<Header> iterator = responseHeaders.elements(); iterator.hasMoreElements(); ) {
            Header h = iterator.nextElement();
            // header names are compared case-insensitively
            if(name.equalsIgnoreCase(h.name)) {
                if (index-- == 0) {
                    return h.value;
                }
            }
        }
        return null;
    }


    public void SetUserAgent( String userAgent )
    {
        // Appends, so calling it twice sends two User-Agent headers.
        AddRequestHeader(kUserAgentHeader, userAgent);
    }

    public void SetUrl( URL url )
    {
        // Changes only the target URL; the Host header added by the constructor keeps the earlier
        // host.
        this.url = url;
    }

    public void SetReferer( String referer )
    {
        // Appends, like SetUserAgent.
        AddRequestHeader(kRefererHeader, referer);
    }

    /**
     * Hands every Set-Cookie value in the current response headers to cookieCache, each with the
     * given url.
     */
    public void SetCookies(CookieCache cookieCache, URL url) {
        for (Enumeration<Header> iterator = responseHeaders.elements(); iterator.hasMoreElements(); ) {
            Header h = iterator.nextElement();
            // header names are compared case-insensitively
            if(h.name.equalsIgnoreCase(kSetCookieHeader))
                cookieCache.SetCookie(h.value, url);
        }
    }

    HTTPSocket GetSocket() throws IOException
    {
        // The scheme decides SSL; a URL without an explicit port (getPort returns -1) gets 443 for
        // https and 80 otherwise.
        boolean useSSL = url.getProtocol().equals("https");
        String host = url.getHost();
        int port = url.getPort();

        if (port <= 0) {
            port = useSSL ? 443 : 80;
        }

        if (useKeepAlive) {
            HTTPSocket cachedSocket;
            // A cached socket must match host, port and SSL. Reuse is recorded so that a failure
            // on it is retried instead of thrown.
            cachedSocket = HTTPSocketCache.GetSocket(host, port, useSSL);
            if (cachedSocket != null) {
                if (debugPrint) System.out.println("HttpClient: Reusing socket " + host + ":" + port);
                usingCachedSocket = true;
                return cachedSocket;
            }
        }

        if (debugPrint) System.out.println("HttpClient: Creating socket " + host + ":" + port);
        usingCachedSocket = false;
        return CreateSocket(host, port, useSSL);
    }

    /**
     * All new sockets come from HTTPSocketFactory through this method.
     */
    HTTPSocket CreateSocket(String host, int port, boolean useSSL) throws IOException
    {
        return HTTPSocketFactory.createHTTPSocket(host, port, useSSL);
    }

    public int SendRequest() throws IOException
    {
        // One attempt with no redirects, no cookies and no read timeout.
        return SendRequestWithRedirects(0, null, 0);
    }

    /**
     * No read timeout.
     */
    public int SendRequestWithRedirects( int maxRedirects, CookieCache cookieCache ) throws IOException
    {
        return SendRequestWithRedirects(maxRedirects, cookieCache, 0);
    }
    // perform an HTTP request, following up to maxRedirects redirects.
    //
    // returns the HTTP status code, or -1 if no socket could be obtained.
    public int SendRequestWithRedirects( int maxRedirects, CookieCache cookieCache, int timeout ) throws IOException
    {
        // Builds the request bytes once per redirect hop, sends them, and parses the status code
        // and headers into result and responseHeaders.
        int result = 0;

        while (true) {
            // Added on every hop; the redirect branch removes Cookie headers first, so they do not
            // pile up.
            if( cookieCache != null )
            {
                String cookie = cookieCache.GetCookieString(url);
                if( cookie != null )
                {
                    AddRequestHeader(kCookieHeader, cookie);
                }
            }

            // build up the request now
            StringBuffer request = MakeRequest();

            // Headers are written in the order they were added.
            for (Enumeration<Header> iterator = requestHeaders.elements(); iterator.hasMoreElements();) {
                Header header = iterator.nextElement();
                request.append(header.name);
                request.append(": ");
                request.append(header.value);
                request.append("\r\n");
            }

            // final \r\n to signal end of request
            request.append("\r\n");

            // convert the request to bytes and append POST data (string data as UTF-8)
            if(postData != null)
                request.append(postData);

            if(debugPrint)
            {
                debugOutput = new StringBuffer();
                debugOutput.append("HTTPClient: debug output:\n");
                debugOutput.append(request.toString());
            }

            // postData was appended to request only so debug output shows it. The head length
            // excludes it because the body is encoded separately as UTF-8. For example a 120-char
            // head plus postData "é" gives request length 121, requestLength 120, a 2-byte body
            // and a 122-byte array.
            int requestLength = request.length() - (postData == null ? 0 : postData.length());
            // String data takes precedence over postBytes; a file body is never sent by this
            // method.
            byte[] bodyBytes = postData == null ? postBytes : postData.getBytes(StandardCharsets.UTF_8);
            byte[] requestBytes = new byte[requestLength + (bodyBytes == null ? 0 : bodyBytes.length)];
            int i;
            for (i = 0; i < requestLength; i++) {
                // The cast keeps only the low 8 bits of each char, so the head goes out as one
                // byte per character.
                requestBytes[i] = (byte) request.charAt(i);
            }

            if (bodyBytes != null) {
                for (int j = 0; j < bodyBytes.length; j++) {
                    requestBytes[i++] = bodyBytes[j];
                }
            }

            // perform the request

        	boolean bail = false;
        	// Repeats only when a cached socket fails: it is marked dead and released, and the
        	// next GetSocket returns another cached socket or a new one. A failure on a new socket
        	// is rethrown. The loop ends once a status line and headers are parsed.
        	while( !bail )
            {
                try
                {
                    // first have to consume the socket and input stream
                    socket = GetSocket();

                    if( socket != null )
                    {
                        if (timeout > 0) {
                            // The timeout applies to reads; a SocketTimeoutException is an
                            // IOException and takes the catch below.
                            socket.socket.setSoTimeout(timeout);
                        }
                        // this must be referenced after socket is assigned
                        OutputStream os = socket.getOutputStream();
                        os.write(requestBytes);
                        os.flush();

                        responseStream = socket.getInputStream();

                        // read response from server
                        if (ReadString("HTTP/", 100)) {
                            // Skips the version such as "1.1" and the space after it; SkipSpaces
                            // then returns the first status digit.
                            SkipNonWhitespace();
                            char c = SkipSpaces();
                            while (Character.isDigit(c)) {
                                // Accumulates the digits, so "200" gives 2, 20, then 200.
                                result = result * 10 + Character.getNumericValue(c);
                                c = Read();
                            }

                            // Skips the reason phrase, then every CR and LF, and pushes the first
                            // header character into peek for ReadResponseHeader.
                            while ( c != '\n' && c != '\r') {
                                c = Read();
                            }
                            while (c == '\n' || c == '\r') {
                                c = Read();
                            }
                            peek = c;

                            // Afterwards responseStream is positioned at the first body byte.
                            while( ReadResponseHeader() )
                                ;

                            if (cookieCache != null) {
                                // Cache cookies if requested.
                                SetCookies(cookieCache, url);
                            }

                            bail = true;

                            // The socket is marked reusable only if the server replies with
                            // Connection: Keep-Alive; otherwise ReleaseSocket closes it.
                            if (useKeepAlive) {
                                String keepAliveString = GetResponseHeader(kConnectionHeader);
                                if ("Keep-Alive".equalsIgnoreCase(keepAliveString)) {
                                    socket.keepAlive = true;
                                }
                            }
                        } else {
                            throw new IOException();
                        } 
                    }
                    else
                    {
                        return -1;
                    }
                } catch (IOException e) {
                    // The dead flag makes ReleaseSocket close the socket instead of returning it
                    // to the cache.
                    if(usingCachedSocket) {
                        // retry failures with pooled sockets
                        if (socket != null) socket.dead = true;
                        // Try again with if the connection fails
                        ReleaseSocket();
                    } else {
                        // But do not retry fresh connections
                        throw e;
                    }
                }
            }

            // should we redirect?
            if(debugPrint) 
                System.out.print(debugOutput);

            URL redirectURL = null;
            if (maxRedirects > 0 && (result == kResultMovedPermanently || result == kResultFound || result == kResultSeeOther)) {
                String redirectPage = GetResponseHeader(kLocationHeader);
                if (debugPrint) System.out.println("HttpClient: redirecting to " + redirectPage);
                if (redirectPage != null) {
                    try {
                        redirectURL = new URL(url, redirectPage);
                    } catch (MalformedURLException e) {
                        System.out.println("HttpClient: Bad URL while handling redirect");
                    }
                }
            }
            // A missing or malformed Location ends the loop and the 3xx code is returned.
            if(redirectURL == null)
            {
                // we're done
                break;
            }
            else
            {
                url = redirectURL;
                maxRedirects--;
                // Remove cookie headers and host header before next request.
                for (i = requestHeaders.size() - 1; i >= 0; i--) {
                    Header header = requestHeaders.elementAt(i);
                    if (header.name.equals(kCookieHeader) || header.name.equals(kHostHeader)) {
                        requestHeaders.removeElement(header);
                    }
                }
                // Readd the host header so it uses the redirect URL's host
                AddRequestHeader(kHostHeader, url.getHost());
                // the redirect body length is needed before the headers are dropped
                String contentLengthString = GetResponseHeader(kContentLengthHeader);
                // We should probably throw away all response header state
                responseHeaders.removeAllElements();
                // Reset because the status digits are added onto result on the next hop.
                result = 0;
                if (contentLengthString != null) {
                    // The old body is skipped so a socket returned to the cache is positioned at
                    // its next response. Without a length the body's end is unknown, so the socket
                    // is closed instead.
                    int contentLength = Integer.parseInt(contentLengthString);
                    // We need to read all the data to get to the
                    // next request.
                    socket.inputStream.skip(contentLength);
                    // Then cache or close the socket
                    ReleaseSocket();
                } else {
                    socket.Close();
                }
            }
        }

        // The status code of the last response received.
        return result;
    }
    /**
     * Same flow as SendRequestWithRedirects, but the head is written through an OutputStreamWriter
     * in the platform default charset and the body is copied from postFile. That makes it usable
     * only with the File constructor, since FileInputStream throws NullPointerException for a null
     * file. It takes no timeout.
     */
    public int StreamRequestWithRedirects( int maxRedirects, CookieCache cookieCache ) throws IOException
    {
        int result = 0;

        while (true) {
            if( cookieCache != null )
            {
                String cookie = cookieCache.GetCookieString(url);
                if( cookie != null )
                {
                    AddRequestHeader(kCookieHeader, cookie);
                }
            }

            boolean bail = false;
            while( !bail )
            {
                try
                {
                    // first have to consume the socket and input stream
                    socket = GetSocket();

                    if( socket != null )
                    {
                        // this must be referenced after socket is assigned
                        OutputStream os = socket.getOutputStream();
                        OutputStreamWriter out = new OutputStreamWriter(os);
                        out.write(MakeRequest().toString());
                        for (Header header : requestHeaders) {
                            out.write(header.name);
                            out.write(": ");
                            out.write(header.value);
                            out.write("\r\n");
                        }
                        
                        // final \r\n to signal end of request
                        out.write("\r\n");
                        out.flush();

                        // The file is reopened on each attempt, so a retry after a cached-socket
                        // failure sends the whole body again.
                        FileInputStream in = new FileInputStream(postFile);
                        long l = postFile.length();
                        byte[] b = new byte[BUFFER_LENGTH];
                        int s;
                        while (l > 0) {
                            // Reads at most 64 KiB at a time; a 150000-byte file goes out as
                            // 65536, 65536 and 18928 bytes. The cast is safe because the count
                            // never exceeds BUFFER_LENGTH.
                            s = in.read(b, 0, (int)(l > BUFFER_LENGTH ? BUFFER_LENGTH : l));
                            if (s < 0) break;
                            os.write(b, 0, s);
                            l -= s;
                        }
                        in.close();
                        os.flush();

                        responseStream = socket.getInputStream();
                        // read response from server
                        if (ReadString("HTTP/", 100)) {
                            SkipNonWhitespace();
                            char c = SkipSpaces();
                            while (Character.isDigit(c)) {
                                result = result * 10 + Character.getNumericValue(c);
                                c = Read();
                            }

                            while ( c != '\n' && c != '\r') {
                                c = Read();
                            }
                            while (c == '\n' || c == '\r') {
                                c = Read();
                            }
                            peek = c;

                            while( ReadResponseHeader() )
                                ;

                            if (cookieCache != null) {
                                // Cache cookies if requested.
                                SetCookies(cookieCache, url);
                            }

                            bail = true;

                            if (useKeepAlive) {
                                String keepAliveString = GetResponseHeader(kConnectionHeader);
                                if ("Keep-Alive".equalsIgnoreCase(keepAliveString)) {
                                    socket.keepAlive = true;
                                }
                            }
                        } else {
                            throw new IOException();
                        } 
                    }
                    else
                    {
                        return -1;
                    }
                } catch (IOException e) {
                    // Same retry rule as in SendRequestWithRedirects.
                    if (usingCachedSocket) {
                        // retry failures with pooled sockets
                        socket.dead = true;
                        // Try again with if the connection fails
                        ReleaseSocket();
                    } else {
                        // But do not retry fresh connections
                        throw e;
                    }
                }
            }

            // should we redirect?
            if(debugPrint) 
                System.out.print(debugOutput);

            URL redirectURL = null;
            if (maxRedirects > 0 && (result == kResultMovedPermanently || result == kResultFound || result == kResultSeeOther)) {
                String redirectPage = GetResponseHeader(kLocationHeader);
                if (debugPrint) System.out.println("HttpClient: redirecting to " + redirectPage);
                if (redirectPage != null) {
                    try {
                        redirectURL = new URL(url, redirectPage);
                    } catch (MalformedURLException e) {
                        System.out.println("HttpClient: Bad URL while handling redirect");
                    }
                }
            }
            if(redirectURL == null)
            {
                // we're done
                break;
            }
            else
            {
                // Redirect handling matches SendRequestWithRedirects, and the same file body is
                // sent to the new URL.
                url = redirectURL;
                maxRedirects--;
                // Remove cookie headers and host header before next request.
                for (int i = requestHeaders.size() - 1; i >= 0; i--) {
                    Header header = requestHeaders.elementAt(i);
                    if (header.name.equals(kCookieHeader) || header.name.equals(kHostHeader)) {
                        requestHeaders.removeElement(header);
                    }
                }
                // Readd the host header so it uses the redirect URL's host
                AddRequestHeader(kHostHeader, url.getHost());
                // the redirect body length is needed before the headers are dropped
                String contentLengthString = GetResponseHeader(kContentLengthHeader);
                // We should probably throw away all response header state
                responseHeaders.removeAllElements();
                result = 0;
                if (contentLengthString != null) {
                    int contentLength = Integer.parseInt(contentLengthString);
                    // We need to read all the data to get to the
                    // next request.
                    socket.inputStream.skip(contentLength);
                    // Then cache or close the socket
                    ReleaseSocket();
                } else {
                    socket.Close();
                }
            }
        }

        return result;
    }

    /**
     * With force true the socket is closed even if it could be cached, and usingCachedSocket is
     * cleared.
     */
    public void Close(boolean force) {
        ReleaseSocket(force);
    }

    void ReleaseSocket() {
        ReleaseSocket(false);
    }


    /**
     * Returns the socket to HTTPSocketCache only when keep-alive is on, the server agreed, it is
     * not dead and force is false; otherwise it is closed. The socket and responseStream are
     * cleared in both cases, so GetResultString called afterwards returns null.
     */
    void ReleaseSocket(boolean force) {
        if (force) {
            usingCachedSocket = false;
        }
    	if (socket != null) {
    		if (useKeepAlive && socket.keepAlive && !socket.dead && !force) {
    			HTTPSocketCache.ReturnSocket(socket);
    		} else {
    			socket.Close();
    		}
    		socket = null;
    	}
    	responseStream = null;
    }
    
    /**
     * Returns the pushed-back character if there is one, otherwise reads one byte and widens it to
     * a char, so each byte becomes one character and end of stream becomes 0xffff.
     */
    char Read() throws IOException {
        if (peek == 0xffff) {
            char c = (char)responseStream.read();
            if (debugPrint) {
                debugOutput.append(c);
            }
            return c;
        }
        char c = peek;
        peek = 0xffff;
        return c;
    }

    StringBuffer ReadLine() throws IOException {
        lineBuffer.setLength(0);
        return lineBuffer;
    }

    /**
     * Skips only ' ', not tabs. The returned non-space character is consumed, not pushed back.
     */
    char SkipSpaces() throws IOException {
        char c;
        do {
            c = Read();
        } while (c == ' ');
        return c;
    }

    /**
     * Returns the first whitespace character, which is consumed.
     */
    char SkipNonWhitespace() throws IOException {
        char c;
        do {
            c = Read();
        } while (!Character.isWhitespace(c));
        return c;
    }

    /**
     * Slides a window of s.length() characters over the input, comparing it once per offset. On a
     * match the matched characters are consumed. For "xxHTTP/" the windows are "xxHTT", "xHTTP"
     * and "HTTP/", matching at offset 2. Returns false at end of stream or when no window up to
     * offset maxOffset - 1 matches.
     */
    boolean ReadString(String s, int maxOffset) throws IOException {
        int len = s.length();
        char[] buf = new char[len];
        int i;
        for (i = 0; i < len; i++) {
            char c = Read();
            if (c == 0xffff) {
                return false;
            }
            buf[i] = c;
        }
        for (int offset = 0; offset < maxOffset; offset++) {
            boolean bail = true;
            for (i = 0; i < len && bail; i++) {
                if (buf[i] != s.charAt(i)) {
                    bail = false;
                }
            }
            if (bail) {
                return true;
            } else {
                // shift string over
                for (i = 0; i < len - 1; i++) {
                    buf[i] = buf[i + 1];
                }
                char c = Read();
                if (c == 0xffff) {
                    return false;
                }
                buf[len-1] = c;
            }
        }
        return false;
    }

}
