/*
 * Implements MMS transport over HTTP. It decodes incoming PDUs through a translator, fetches
 * retrieved messages from their content locations, and posts notify-response, acknowledge and
 * send-request PDUs to the MMSC. init must run first to build the translator, and
 * initConnectionSettings then loads the phone number, size limit, MMSC URL and proxy host and
 * port; transportSetup checks those together with the interface IP. Every connection gets its
 * proxy from getMmsProxy, which caches it until resetProxy is set, wrapped by getBindProxy so the
 * socket binds to the interface IP. Uploads run on a background task that the caller polls,
 * aborting when the written byte count stops growing, and a 407 reply gets one retry with a digest
 * Proxy-Authorization header when a challenge username is set.
 */
package com.belraria.messaging.mms;

import com.belraria.data.carriernetworksettings.ActiveCarrierNetworkPrefs;
import com.belraria.data.carriernetworksettings.CarrierNetworkSettings;
import com.belraria.data.carriernetworksettings.IllegalMccMncException;
import com.belraria.data.carriernetworksettings.UnknownMccMncException;
import com.belraria.messaging.data.RichMessage;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.async.AsyncCallable;
import com.belraria.oasis.async.AsyncExecutor;
import com.belraria.oasis.async.AsyncFuture;
import com.belraria.oasis.util.DebugLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import net.sourceforge.jwap.util.Utils;
import net.sourceforge.jwap.wsp.header.HeaderParseException;

public class MmsTransportImpl implements MmsTransportInterface, MmsPduConstants
{
	/**
	 * Shared by all instances; the isFinestLoggable checks below use it to skip building log
	 * strings nobody will see.
	 */
	static final DebugLogger	logger					= new DebugLogger(MmsTransportImpl.class);
	
	/**
	 * When true, fetchMmsMesage keeps the received temp file and copies it into the message's
	 * attachment folder instead of deleting it; toggled only through setDebuggingMode.
	 */
	protected boolean	leaveMmsBufferFilesForDebugging		= false;
	
	/**
	 * All three are milliseconds: 60000 gives a 60 second limit to open the connection and to wait
	 * between reads.
	 */
	final static int	urlConenctionTimeout				= 60000;
	final static int	urlReadTimeout						= 60000;
	/**
	 * Poll interval for the upload watchdogs: each future.get waits up to 60 s, and a post is
	 * aborted if no new bytes were written in that window.
	 */
	final static int	asyncWriteTimeoutCheck				= 60000;
	
	/**
	 * Name of the HTTP header that carries the device number; while null, addXmdnHeader adds
	 * nothing.
	 */
	String				xMdnHeaderName						= null;
	
	/**
	 * Cached result of getMmsProxy; proxyAddress and proxyPort are filled by
	 * initConnectionSettings, with the port defaulting to 80.
	 */
	Proxy				mmsProxy							= null;
	String				proxyAddress;
	int					proxyPort;
	
	/**
	 * Used only to answer a 407 proxy challenge; a null username turns off every digest retry in
	 * this class.
	 */
	String				challengeUsername					= null;
	String				challengePassword					= null;
	
	/**
	 * Starts true so the first getMmsProxy call builds a proxy, and initConnectionSettings sets it
	 * again whenever the address may have changed.
	 */
	boolean				resetProxy							= true;
	
	/**
	 * Target of sendMmsMessage, and fallback target for notify and acknowledge responses whose
	 * message has no content location.
	 */
	String				mmsUrl								= null;
	/**
	 * Sent in the X-Mdn header and passed to the translator when a send request is built; empty
	 * means unknown.
	 */
	String				phoneNumber							= "";
	
	/**
	 * Size limit in bytes, set as the carrier value times 1000 (300 becomes 300000); zero or less
	 * disables the check in sendMmsMessage.
	 */
	long mmscMessageSizeLimit;
	
	/**
	 * Set true only at the end of a successful initConnectionSettings, when an MMSC URL is known.
	 */
	boolean isValidTransportSetup = false;
	/**
	 * Local address that getBindProxy binds outgoing sockets to; transportSetup refuses a null or
	 * empty value.
	 */
	String mmsInterfaceIp = null;
	
	/**
	 * Stays null when init fails; decodeMessage then returns null, while the send and fetch
	 * methods call it without a check.
	 */
	MmsMessageTranslator	translator					= null;
	
	/**
	 * Sent as the X-WAP-Profile and User-Agent headers; initConnectionSettings fills in defaults
	 * when the prefs leave them empty.
	 */
	String					uaProf						= null;
	String					uaString					= null;
	
	public void setXMdnHeaderName(String headerName)
	{
		xMdnHeaderName = headerName;
	}
	
	public void setChallengeUsername(String username)
	{
		challengeUsername = username;
	}
	
	public void setChallengePassword(String password)
	{
		challengePassword = password;
	}
	
	/**
	 * Any failure while building the translator is logged, not thrown, and leaves translator null,
	 * which makes transportSetup report false and decodeMessage return null.
	 */
	public void init()
	{
		try
		{
			translator = new MmsMessageTranslator();
		}
		catch(IllegalArgumentException ife)
		{
			logger.warning("unable to init mms translator, mms can not continue");
			translator = null;
		}
		catch(IOException ioe)
		{
			logger.warning("unable to init mms translator, mms can not continue");
			translator = null;
		}
		catch(NoSuchFieldException nfe)
		{
			logger.warning("unable to init mms translator, mms can not continue");
			translator = null;
		}
		catch(IllegalAccessException iae)
		{
			logger.warning("unable to init mms translator, mms can not continue");
			translator = null;
		}
		catch(RuntimeException re)
		{
			logger.warning("unable to init mms translator, mms can not continue");
			translator = null;
		}
		
	}
	
	public RichMessage decodeMessage(byte[] payload) throws HeaderParseException, ActiveRecordException
	{
		// A missing translator yields null rather than an exception, so callers must check the
		// result.
		if (null == translator)
		{
			return null;
		}
		
		RichMessage returnMessage = translator.decodeMessage(payload,null);
		//shortened content locations (http://mms/... or http://mmf/...) are expanded against the mmsc url
		if((returnMessage.getMmsRelayType()=="MMSNotifInd")&&
				(returnMessage.getMmsContentLocation().startsWith("http://mms/") ||
				  returnMessage.getMmsContentLocation().startsWith("http://mmf/"))&& 
				  mmsUrl.equals("http://mms.sprintpcs.com"))
		{
			logger.finest("!!!handling sprint shortened mms uri");
			returnMessage.setMmsContentLocation(mmsUrl + returnMessage.getMmsContentLocation().substring(10));
			// Persists only the changed content-location field of the decoded record.
			returnMessage.update(new String[]{"mmsContentLocation"});
		}
		logger.finest("content loc right now is " + returnMessage.getMmsContentLocation());
		
		return returnMessage;
	}
	
	/**
	 * All four must hold: a non-empty interface IP, settings marked valid, and a translator from
	 * init.
	 */
	public boolean transportSetup()
	{
		//verify we have a valid ip for the stack to bind to
		if(mmsInterfaceIp==null || mmsInterfaceIp.length()==0 || isValidTransportSetup==false || null==translator)
			return false;
		
		return true;
	}
	
	public void setMmsInterfaceIp(String ipString)
	{
		logger.finest("setting mmsSocketInterface " + ipString);
		mmsInterfaceIp = ipString;
	}
	
	private Proxy getMmsProxy()
	{
		logger.fine("+++++getMmsProxy");
		// The proxy is rebuilt only after initConnectionSettings sets resetProxy or on first use;
		// later calls return the cached object.
		if(resetProxy==true || null==mmsProxy)
		{
			logger.finer("making a new proxy object");
			// A null or empty address means the MMSC is reached directly through Proxy.NO_PROXY.
			if(null != proxyAddress && 0!=proxyAddress.length())
			{
				logger.finer("proxy set to " + proxyAddress + ":" + proxyPort);
				mmsProxy=new Proxy(Proxy.Type.HTTP,new InetSocketAddress(proxyAddress,proxyPort));
			}
			else
			{
				logger.finer("proxy set to direct conenction");
				mmsProxy = Proxy.NO_PROXY;
			}
			logger.finer("FINISHED CREATING PROXY OBJECT");
			// Cleared so that later calls reuse the same object until the settings change again.
			resetProxy = false;
		}

		return mmsProxy;
	}
	
	public void initConnectionSettings(ActiveCarrierNetworkPrefs carNetPrefs, MmsPrefs mmsPrefs)
	{
		phoneNumber = carNetPrefs.getPhoneNumber();
		// A missing number is only logged; the setup can still become valid, and addXmdnHeader
		// then leaves out the header.
		if(null == phoneNumber || 0==phoneNumber.length())
		{
			logger.finer("invalid user's device phone number");
		}
		
		CarrierNetworkSettings carNetSettings = null;
		try 
		{
			carNetSettings = carNetPrefs.getCarrierNetworkSettings();
			// Carrier settings give the limit in thousands of bytes, hence the factor 1000L, done
			// in long arithmetic.
			mmscMessageSizeLimit = carNetSettings.getMmscMessageSizeLimit() * 1000L;
		}
		catch (IllegalMccMncException e)
		{
			isValidTransportSetup = false;
			logger.finer("initConnectionSettings: unable to retrieve car net settings: " + e.getMessage());
			return;
		}
		catch (UnknownMccMncException e)
		{
			isValidTransportSetup = false;
			logger.finer("initConnectionSettings: unable to retrieve car net settings: " + e.getMessage());
			return;
		}
		catch (IOException e)
		{
			isValidTransportSetup = false;
			logger.finer("initConnectionSettings: unable to retrieve car net settings: " + e.getMessage());
			return;
		}
		
		// useMmscProxyPrefs can only be true when mmsPrefs is non-null, so the mmsPrefs calls in
		// the first branch cannot see a null.
		boolean useMmscProxyPrefs=false;
		if(null != mmsPrefs)
		{
			uaProf = mmsPrefs.getUaProf();
			uaString = mmsPrefs.getUaSring();
			useMmscProxyPrefs = mmsPrefs.getUseMmscProxyPrefs();
		}
		
		//first get mmsc and mms proxy address and port
		if(useMmscProxyPrefs==true)
		{
			logger.finer("initConnectionSettings: retrieving connection info from local prefs");
			proxyAddress = mmsPrefs.getProxy();
			mmsUrl = mmsPrefs.getMmscUrl();
		}
		else
		{
			logger.finer("initConnectionSettings: retrieving connection info from carrier db");
			// Reached only when the lookup returned null without throwing.
			if(null == carNetSettings)
			{
				logger.finer("initConnectionSettings: unable to retrieve car net settings, cant resolve mms proxy");
				isValidTransportSetup = false;
				return;
			}
			
			mmsUrl = carNetSettings.getMmscUrl();
			proxyAddress = carNetSettings.getMmsProxy();
		}
		
		
		logger.finer("initConnectionSettings: mmsUrl : " + mmsUrl);
		logger.finer("initConnectionSettings: proxyAddress : " + proxyAddress);
		
		
		//set uaProf
		if(uaProf==null || uaProf.length()==0)
		{
			uaProf = "http://downloads.example/profiles/GSM_GenericTreoUaProf.xml";
		}

		if(uaString==null || uaString.length()==0)
		{
			uaString = "GenericPalmModel";
		}
		logger.finer("uaProf " + uaProf);
		logger.finer("uaString " + uaString);
		
		//check if port is specified by user
		//assuming that a ':' separates the host from the port
		if(null != proxyAddress && proxyAddress.contains(":"))
		{
			//then we should have a port number here
			String[] splitUp = proxyAddress.split(":");
			proxyAddress = splitUp[0];
			if(splitUp.length > 1 && null != splitUp[1] && 0!=splitUp[1].length())
			{
				try
				{
					// The Integer is auto-unboxed into the int field; a non-numeric string throws
					// NumberFormatException, caught below.
					proxyPort = new Integer(splitUp[1]);
					logger.finer("initConnectionSettings: port set to : " + proxyPort);
				}
				catch(Exception e)
				{
					logger.warning("initConnectionSettings: invalid port number, try default 80");
					proxyPort = 80;
				}
			}
			else
			{
				logger.warning("initConnectionSettings: invalid port number, try default 80");
				proxyPort = 80;
			}
		}
		else
		{
			logger.finer("initConnectionSettings: no port specified, defaulting to port 80");
			proxyPort = 80;
		}
		
		// Forces getMmsProxy to rebuild with the newly parsed host and port.
		resetProxy = true;
		
		//finally, check that we actually have at least a mmsc
		if(null != mmsUrl)
		{
			//valid setup
			isValidTransportSetup = true;
		}
		else
		{
			isValidTransportSetup = false;
			logger.fine("initConnectionSettings: invalid conenction settings");
		}
		logger.info("done with initConnectionSettings");
	}
	
	/**
	 * Loads a proxy class by name through reflection and builds it with a local socket address on
	 * the interface IP and port 0 (any free port), wrapping the real proxy when there is one. Any
	 * failure, such as a missing class or constructor, prints the stack trace and returns the
	 * unwrapped proxy.
	 */
	private Proxy getBindProxy(String ip, Proxy proxy)
	{
		try
        {
		  	Class<?> c = Class.forName("com.belraria.net.PalmProxy");
		  	if (proxy == null || proxy == Proxy.NO_PROXY){
			  	Constructor<?> con = c.getConstructor(SocketAddress.class);
			  	SocketAddress addr = new InetSocketAddress(ip, 0);
			 	return (Proxy) con.newInstance(addr);
		  	}else{
			  	Constructor<?> con = c.getConstructor(SocketAddress.class,
			  			Proxy.class);
			  	SocketAddress addr = new InetSocketAddress(ip, 0);
			  	return (Proxy) con.newInstance(addr, proxy);        	  
		  	}
        }catch (Exception e){
        	e.printStackTrace();
        	return proxy;
        }
    }
	
	
	/**
	 * Add the X-Mdn user specific HTTP header to the URL connection
	 *
	 * @param connection The HTTPURLConnection to which the X-Mdn header should be added.
	 */
	private void addXmdnHeader(HttpURLConnection connection)
	{
		// The header needs both a known number and a configured header name.
		if ((null != phoneNumber) && phoneNumber.length() > 0 && xMdnHeaderName != null)
		{
		    // Prefix 10 digit numbers with a leading 1
		    String xMdnPhoneNumber = phoneNumber;
			// Example: "0123456789" is sent as "10123456789"; numbers of any other length are sent
			// unchanged.
			if (xMdnPhoneNumber.length() == 10)
			{
				xMdnPhoneNumber = "1" + xMdnPhoneNumber;
			}			
			logger.finest("adding x-mdn header " + xMdnHeaderName + xMdnPhoneNumber);
			connection.setRequestProperty(xMdnHeaderName, xMdnPhoneNumber);			
		}
		else
		{
			logger.finest("not adding x-mdn header as mdn is not known, or x-mdn header not requested");
		}
	}
	
	public RichMessage fetchMmsMesage(RichMessage notifyIndMessage,Batch batch) throws IOException, HeaderParseException, ActiveRecordException, MmsTransportException
	{
		logger.info("+++fetchMmsMesage");
		RichMessage msg = null;
		HttpURLConnection connection;
		URL recievedUrl;
		// The content location must be an absolute URL, since there is no base context to resolve
		// it against.
		recievedUrl = new URL(null,notifyIndMessage.getMmsContentLocation());
		logger.finer("uri : " + recievedUrl.toString());
		
		Proxy realProxy = getMmsProxy();
		// The same proxy chain as constructConnection, so the fetch also goes out over the
		// interface IP.
		Proxy proxy = getBindProxy(mmsInterfaceIp, realProxy);
		
		connection = (HttpURLConnection) recievedUrl.openConnection(proxy);
		
		connection.setConnectTimeout(urlConenctionTimeout);
		connection.setReadTimeout(urlReadTimeout);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		addXmdnHeader(connection);
		
		// Asks the server not to keep the connection alive, since each connection object serves
		// only one request here.
		connection.setRequestProperty("Connection", "close");
		
		if (null != uaProf)
		{
			logger.finer("uaProf " + uaProf);
			connection.setRequestProperty("X-WAP-Profile", uaProf);
		}
		
		if (null != uaString)
		{
			logger.finer("uaString " + uaString);
			connection.setRequestProperty("User-Agent",	uaString);
		}
		
		logger.fine("Recieving MMS Message");
		
		//write the stream to a file
		DataInputStream in;
		
		// getInputStream sends the GET; a 407 from the proxy surfaces here as an IOException.
		try
		{
			in = new DataInputStream(connection.getInputStream());
		}
		catch(IOException e)
		{
			// The status code is still readable after the failed stream, which decides between a
			// digest retry and rethrowing.
			if(connection.getResponseCode()==407 && challengeUsername!=null)
			{
				Map<String, List<String>> headers = connection.getHeaderFields();
				// Digest answer for method GET with "/" as the digest URI, taken from the
				// Proxy-Authenticate headers of the failed attempt.
				String digestString = generate407headers(headers, "GET", "/");
				
				//open a new connection
				connection = (HttpURLConnection)recievedUrl.openConnection(proxy);
				
				connection.setConnectTimeout(urlConenctionTimeout);
				connection.setReadTimeout(urlReadTimeout);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				// Compared against the unwrapped proxy, so this header is added only when an HTTP
				// proxy is configured.
				if(realProxy!=Proxy.NO_PROXY)
				{
					connection.setRequestProperty("Proxy-Connection", "Keep-Alive");
				}
				
				if (null != uaProf)
				{
					logger.finer("uaProf " + uaProf);
					connection.setRequestProperty("X-WAP-Profile", uaProf);
				}
				
				if (null != uaString)
				{
					logger.finer("uaString " + uaString);
					connection.setRequestProperty("User-Agent",	uaString);
				}
				addXmdnHeader(connection);
				
				connection.setRequestProperty("Proxy-Authorization", digestString);
				logger.finest("try fetch again");
				
				try
				{
					in = new DataInputStream(connection.getInputStream());
				}
				catch(IOException ioe) //catching just to log this error
				{
					logger.warning("failed fetch, unable to resolve 407 challenge ");
					// Rethrown after logging, so the caller still sees the second failure.
					throw ioe;
				}
			}
			else
			{
				// Any non-407 failure, or a 407 with no username set, goes straight to the caller.
				throw e;
			}
		}
		
		logger.finest("got input stream");
		logger.finer("data input stream created");
		// The body is spooled to a temp file because the translator decodes from a file.
		File recFile = File.createTempFile("mmsRec", ".tmp");
		FileOutputStream outStream = new FileOutputStream(recFile);
		
		int bytesRead=0;
		byte[] inByte = new byte[1024];
		//copy file into filesystem
		while(-1!=(bytesRead=in.read(inByte)))
		{
			outStream.write(inByte,0,bytesRead);
			bytesRead=0;
		}
		
		//cleanup
		in.close();
		outStream.flush();
		outStream.close();
		
		if(logger.isFinestLoggable)
		{
			logger.finest("Fetch file streamed in, size : " + recFile.length());
		}
		
		logger.fine("Decoding message to get MMSMessage object");
		// Only a notification in the delayed-download-now state is passed to the translator with
		// the file; otherwise the third argument is null.
		if(notifyIndMessage.getStatus() == RichMessage.STATUS_DELAYED_DOWNLOAD_NOW)
		{
			//pass the existing notification message along
			msg = translator.decodeMessage_File(recFile, batch, notifyIndMessage);			
		}else
		{
			msg = translator.decodeMessage_File(recFile, batch, null);			
		}
		
		//file cleanup
		if(leaveMmsBufferFilesForDebugging==false)
		{
			if(recFile.exists())
				recFile.delete();
		}
		else
		{
			logger.finest("copy debug copy of rec stream into attachments folder");
			String attachFolder = msg.getUniqueAttachmentFolderName();
			File debugFile = new File(attachFolder + "temp/tempRecBuffer.mms");
			if(debugFile.exists())
			{
				debugFile.delete();
			}
			
			debugFile.getParentFile().mkdirs();
			debugFile.createNewFile();
			
			RichMessage.copyfile(recFile, debugFile);
			if(!debugFile.exists())
			{
				logger.finest("unable to create debug file");
			}
		}
		logger.finest("---fetchMmsMesage");
		return msg;
	}
	
	
	/**
	 * Reads the whole response body into memory and returns it; the 64 KiB initial buffer grows as
	 * needed.
	 */
	private byte[] getReply(HttpURLConnection urlConn) throws IOException
	{
		logger.finer("+++++getreply");
		DataInputStream in;
		in = new DataInputStream(urlConn.getInputStream());
		
		logger.finer("got a data stream for reply");
		
		ByteArrayOutputStream segdata = new ByteArrayOutputStream(65536);
		int bytesRead=0;
		byte[] inByte = new byte[1024];
		
		while(-1!=(bytesRead=in.read(inByte)))
		{
			segdata.write(inByte,0,bytesRead);
			bytesRead=0;
		}
		logger.finer("read reply into segdata");
		
		in.close();
		logger.finer("connection closed");
	
		byte[] returnMsg = segdata.toByteArray();
		logger.finest(Utils.hexDump(returnMsg));
		return returnMsg;
	}
	
	/**
	 * Connection to the configured MMSC URL, used for send requests.
	 */
	private HttpURLConnection constructConnection() throws IOException
	{
		return constructConnection(mmsUrl);
	}
	
	/**
	 * Builds a connection ready for a POST of a WAP MMS PDU through the same bound proxy chain as
	 * the fetch. UA headers are added later by postMessage, and Content-Length by each caller.
	 */
	private HttpURLConnection constructConnection(String connectionUrlString) throws IOException
	{
		URL url = new URL(connectionUrlString);
		logger.fine("Opening MMS URL:" + url);
		HttpURLConnection urlConn;
		
		
		Proxy realProxy = getMmsProxy();
		Proxy proxy = getBindProxy(mmsInterfaceIp, realProxy);
		
		urlConn = (HttpURLConnection)url.openConnection(proxy);
		logger.finest("by the way " + urlConn.getClass().toString());
		
		// Open a connection of the type: application/vnd.wap.mms-message
		
		logger.finer("connection opened");
		
		urlConn.setDoInput(true);
		urlConn.setDoOutput(true);
		urlConn.setUseCaches(false);
		
		//translation and postage settings
		urlConn.setConnectTimeout(urlConenctionTimeout);
		urlConn.setReadTimeout(urlReadTimeout);
		urlConn.setRequestProperty("Connection","close");
		urlConn.setRequestProperty("Content-Type", "application/vnd.wap.mms-message");
		urlConn.setRequestProperty("Cache-Control", "no-cache");
		
		addXmdnHeader(urlConn);
		
		return urlConn;
	}
	/**
	 * Uploads a PDU held in memory on a background task while this thread watches progress,
	 * throwing IOException on write failure or stall. All headers must be set before
	 * getOutputStream, since that call connects and the request properties can no longer change.
	 */
	private void postMessage(HttpURLConnection urlConn, final byte[] rawMessage) throws IOException
	{
		if (null == rawMessage)
		{
			throw new NullPointerException();
		}
		
		//set uaProf
		if(null != uaProf)
		{
			logger.finer("uaProf " + uaProf);
			urlConn.setRequestProperty("X-WAP-Profile", uaProf);
			logger.finer("Setting uaProf:"+ uaProf);
		}
		
		if(null != uaString)
		{
			logger.finer("uaString " + uaString);
			urlConn.setRequestProperty("User-Agent", uaString);
			logger.finer("Setting uaString:" + uaString);
		}
		
		//write rawMessage
		final DataOutputStream os;
		os = new DataOutputStream(urlConn.getOutputStream());
		logger.finer("data output stream created");
		
		//store the original start time
		long currentTime = System.currentTimeMillis();
		logger.finer("sending " + currentTime);
		
		// Runs on the executor thread and shares os with the watchdog loop below, which reads its
		// byte counter.
		final AsyncCallable<Boolean> writeCall = new AsyncCallable<Boolean>() 
		{
		
			public Boolean call() throws Exception
			{
				try
				{
					logger.finer("async:: writing");
					
					//write in 1kb chunks
					int chunkStart = 0;
					// Writes whole 1024-byte chunks first. For a 2500-byte message, chunks start
					// at 0 and 1024, sizeFullWrites is 2048, and the 452 remaining bytes go out in
					// the partial write.
					for(; chunkStart<rawMessage.length-1024; chunkStart+=1024)
					{
						os.write(rawMessage, chunkStart, 1024);
					}
					
					int sizeFullWrites = (rawMessage.length / 1024) * 1024;
					
					if(logger.isFinestLoggable)
					{
						logger.finest("async:: wrote " + sizeFullWrites);
						logger.finer("async:: os.size first check " + os.size());
					}
					if(sizeFullWrites < rawMessage.length)
					{
						logger.finest("async:: finishing last partial chunk to write " + (rawMessage.length - sizeFullWrites));					
						os.write(rawMessage, sizeFullWrites, rawMessage.length - sizeFullWrites);
					}
					if(logger.isFinestLoggable)
					{
						logger.finer("async:: rawmessage size " + rawMessage.length);
						logger.finer("async:: os.size second check " + os.size());	
						logger.finer("async:: done writing");
					}
					os.flush();
					logger.finest("stream flushed");
					os.close();
					return true;
				}
				catch(Exception e)
				{
					// Exceptions become false, which the watchdog loop turns into IOException
					// "failed to write".
					logger.finer("async:: exception thrown while handling");
					return false;
				}
			}
			
		};

		// The writer is handed to AsyncExecutor, and the loop below polls the returned future.
		AsyncFuture<Boolean> future = AsyncExecutor.execute(writeCall, "MMS async DataOutputStream write");
		
		Boolean writeSuccess=null;
		
		//evaluates and returns true if write is done, false if not written yet
		//progress watch dog timers are checked within the block
		//block number check prevents the message from sitting in the proxy and timing out at that level, it should progress as it writes in chunks
		int lastWritten=os.size();
		logger.finest("before checking size is " + lastWritten);
		while(writeSuccess==null)
		{
			int written;
			try
			{
				// A null result after the wait means the write is still running; an exception from
				// the future is rethrown as IOException with its message.
				writeSuccess = future.get(asyncWriteTimeoutCheck);
				written = os.size();
			}
			catch(Exception e)
			{
				logger.finer("exception from async send " + e.getMessage());
				throw new IOException(e.getMessage());
			}
			
			if(writeSuccess==null)
			{
				if(logger.isFinestLoggable)
				{
					logger.finer("not finished sending, look at timeouts");
					logger.finest("!!!!!!!!!!!!!!written " + written);
					logger.finest("++++++++++++++lastWritten " + lastWritten);
					logger.finest("time is " + System.currentTimeMillis());
				}
				// Progress rule: for example, 40960 bytes at one poll against 0 before lets the
				// loop continue, but the same 40960 at the next poll cancels the task. A large
				// upload may take any total time as long as each 60 s window adds bytes.
				if(written > lastWritten)
				{
					lastWritten = written;
				}
				else
				{
					logger.warning("MmsMessagePostTimeoutError: message has stoped porgressing, timing out attempt to send");
					// Interrupts the writer thread through cancel(true) before failing the send.
					future.cancel(true);
					logger.finer("throwing exception");
					throw new IOException("not making progress towards send");
				}
			}
			else if(writeSuccess)
			{
				if(logger.isFinestLoggable)
				{
					logger.finest("!!!!!!!!!!!!!!done, written " + os.size());
					logger.finer("finished " + System.currentTimeMillis());
				}
			}
			else
			{
				if(logger.isFinestLoggable)
				{
					logger.finest("problem encountered while writing");
					logger.finest("throwing IO Exception");
				}
				throw new IOException("failed to write");
			}
		}

		logger.finer("message sent");
	}
	
	/**
	 * Lowercase hex with two digits per byte: adding 0x100 forces three digits and substring(1)
	 * drops the leading 1, so 0x0A gives "10a" then "0a", and -1 gives "1ff" then "ff".
	 */
	private String getHexString(byte[] b)
	{
	  String result = "";
	  for (int i=0; i < b.length; i++)
	  {
	    result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
	  }
	  return result;
	}
	
	/**
	 * Same upload and watchdog scheme as the byte-array version, but it streams the file from
	 * disk. On a stall it also disconnects the connection.
	 */
	private void postMessage(HttpURLConnection urlConn, final File file) throws IOException, MmsTransportException
	{
		if(null == file)
		{
			throw new NullPointerException();
		}
				
		//set uaProf
		if(null != uaProf)
		{
			logger.finer("uaProf " + uaProf);
			// HTTP header names are case-insensitive, so this lowercase name serves the same
			// purpose as X-WAP-Profile in the byte version.
			urlConn.setRequestProperty("x-wap-profile", uaProf);
			logger.finer("Setting uaProf:"+ uaProf);
		}
		
		if(null != uaString)
		{
			logger.finer("uaString " + uaString);
			urlConn.setRequestProperty("User-Agent", uaString);
		}
		
		//write send file to output stream
		final DataOutputStream os;
		os = new DataOutputStream(urlConn.getOutputStream());
		logger.finer("data output stream created");
		
		//store the original start time
		long currentTime = System.currentTimeMillis();
		logger.finer("sending " + currentTime);
		
		final AsyncCallable<Boolean> writeCall = new AsyncCallable<Boolean>() 
		{
		
			public Boolean call() throws Exception
			{
				try
				{
					logger.finer("async:: writing");
					int len;
					// The length is used only in the progress log lines.
					int fileLength = (int)file.length();
					InputStream in = new FileInputStream(file);
					try
					{
						byte[] buf = new byte[1024];
						// Copies in reads of up to 1024 bytes; the finally block closes the file
						// even if a write throws.
						while((len=in.read(buf))>0)
						{
							os.write(buf,0,len);
							if(logger.isFinestLoggable)
							{
								logger.finest("######### written " + os.size() + " of " + fileLength);
							}
						}
					}
					finally
					{
						in.close();
					}

					os.flush();
					os.close();
					return true;
				}
				catch(Exception e)
				{
					logger.finer("async:: exception thrown while handling");
					return false;
				}
			}
		};

		AsyncFuture<Boolean> future = AsyncExecutor.execute(writeCall, "MMS async DataOutputStream write");
		Boolean writeSuccess=null;
		
		//evaluates and returns true if write is done, false if not written yet
		//progress watch dog timers are checked within the block
		//block number check prevents the message from sitting in the proxy and timing out at that level, it should progress as it writes in chunks
		int lastWritten=os.size();
		logger.finest("before checking size is " + lastWritten);
		while(writeSuccess==null)
		{
			int written;
			try
			{
				writeSuccess = future.get(asyncWriteTimeoutCheck);
				written = os.size();
			}
			catch(Exception e)
			{
				logger.finer("exception from async send " + e.getMessage());
				throw new IOException(e.getMessage());
			}
			
			if(writeSuccess==null)
			{
				if(logger.isFinestLoggable)
				{
					logger.finer("not finished sending, look at timeouts");
					logger.finest("!!!!!!!!!!!!!!written " + written);
					logger.finest("++++++++++++++lastWritten " + lastWritten);
					logger.finest("time is " + System.currentTimeMillis());
				}
				if(written > lastWritten)
				{
					lastWritten = written;
				}
				else
				{
					logger.warning("MmsMessagePostTimeoutError: message has stoped porgressing, timing out attempt to send");
					future.cancel(true);
					logger.finest("attempting disconnect");
					// Disconnecting drops the underlying socket so the stalled writer thread is
					// not left blocked on it.
					urlConn.disconnect();
					logger.finer("throwing exception");
					throw new IOException("not making progress towards send");
				}
			}
			else if(writeSuccess)
			{
				if(logger.isFinestLoggable)
				{
					logger.finest("!!!!!!!!!!!!!!done, written " + os.size());
					logger.finer("finished " + System.currentTimeMillis());
				}
			}
			else
			{
				if(logger.isFinestLoggable)
				{
					logger.finest("problem encountered while writing");
					logger.finest("throwing IO Exception");
				}
				throw new IOException("failed to write");
			}
		}
		
		
		logger.finer("message sent");
	}
	
	/**
	 * Builds a Digest Proxy-Authorization value from the first Proxy-Authenticate challenge that
	 * starts with "Digest". The caller passes the method and URI.
	 */
	private String generate407headers(Map<String, List<String>> headers, String method, String Uri) throws IOException
	{
		//look for first digest option
		List<String> proxyAuthValues = headers.get("proxy-authenticate");
		String digest = null;
		for(String proxyAuthValue : proxyAuthValues)
		{
			if(proxyAuthValue.startsWith("Digest"))
			{
				digest = proxyAuthValue;
				break;
			}
		}
		if(null == digest)
		{
			logger.finest("no digest option");
			throw new IOException("407 unresolved - no digest");
		}
		
		logger.finest("digest back " + digest);
		
		/**
		 * Extract realm from the digest
		 */
		int realmStart = digest.indexOf("realm=") + ("realm=").length() + 1;
		String realm = digest.substring(realmStart, digest.indexOf("\"", realmStart));
		logger.finest("realm " + realm);
		
		/**
		 * Extract nonce from the digest
		 */
		int nonceStart = digest.indexOf("nonce=") + ("nonce=").length() + 1;
		String nonce = digest.substring(nonceStart, digest.indexOf("\"", nonceStart));
		
		/**
		 * Fixed client nonce
		 */
		String cnonce = "MDA0NjE0";		
		
		/**
		 * Extract the qop from the digest
		 */
		int qopStart = digest.indexOf("qop=") + ("qop=").length() + 1;
		String qop = digest.substring(qopStart, digest.indexOf("\"", qopStart));
		
		/**
		 * Set the nonce count
		 */
		String nonceCount = "00000001";
		
		/**
		 * Generate the response
		 * hash ( HEX(hash(<username>:<realm>:<passwd>)):< nonce>:< nc>:< cnonce>:< qop>:<hash(<method>:<digest-uri>) )
		 */
		
		/**
		 *  Hash the usernameRealmPassword string
		 */
		MessageDigest digester;
		try
		{
			digester = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			logger.warning("unable to get md5 algorithm for mms");
			throw new IOException("407 unresolved - no md5");
		}
		digester.reset();
	
		// First hash: MD5 of username:realm:password, as lowercase hex.
		digester.update((challengeUsername + ":" + realm + ":" + challengePassword).getBytes());
		String usernameRealmPassword = getHexString(digester.digest());
		logger.finest("usernameRealmPass " + usernameRealmPassword);
		
		/**
		 * Hash the methodUri string
		 */
		digester.reset();
		// Second hash: MD5 of method:uri, which must use the same method and URI that go into the
		// header below.
		digester.update((method + ":" + Uri).getBytes());
		String methodUri = getHexString(digester.digest());
		logger.finest("methodUri " + methodUri);
		/**
		 * Hash the response
		 */
		digester.reset();
		// Final response is MD5 over the first hash, nonce, nonce count, client nonce, qop and the
		// second hash, joined by colons.
		String before = usernameRealmPassword + ":" +
						nonce + ":" +
						nonceCount + ":" +
						cnonce + ":" +
						qop + ":" +
						methodUri;
		digester.update(before.getBytes());
		String response = getHexString(digester.digest());
		logger.finest("response " + response);
		
		// Echoes the values used in the hash so the proxy can recompute it; nc is written without
		// quotes, as in the digest header format.
		String digestString =
			"Digest username=\"" + challengeUsername + "\"" + "," +
			"realm=\"" + realm + "\"" + "," +
			"nonce=\"" + nonce + "\"" + "," +
			"uri=\"" + Uri + "\"" + "," +
			"cnonce=\"" + cnonce + "\"" + "," +
			"nc=" + nonceCount + "," +
			"qop=\"" + qop + "\"" + "," +
			"response=\"" + response + "\"";
		logger.finest(digestString);

		return digestString;
	}
	
	/**
	 * Posts a notify-response PDU to the message's content location, or to mmsUrl when that is
	 * null. The response body is never read; only a 407 status triggers one digest retry.
	 */
	public void sendNotifyResponseInd(RichMessage responseMessage) 
		throws HeaderParseException, IOException
	{
		HttpURLConnection urlConn;
		
		logger.finest("+++sendNotifyResponseInd");
		byte[] rawResponseMsg = translator.generateNotifyRespMessage(responseMessage);
		
		String mmscUrlForThisResponse = responseMessage.getMmsContentLocation();
		if(mmscUrlForThisResponse==null)
		{
			mmscUrlForThisResponse = mmsUrl;
		}
	
		urlConn = constructConnection(mmscUrlForThisResponse);
		
		urlConn.setRequestProperty("Content-Length", Long.toString(rawResponseMsg.length));
		
		postMessage(urlConn, rawResponseMsg);
		
		// getResponseCode completes the exchange and gives the status after the upload.
		int responseCode = urlConn.getResponseCode();
		logger.warning("response code on notifyRespInd send " + responseCode);
		if(responseCode==407 && challengeUsername!=null)
		{
			logger.finest("trying again");
			//generate a new one and try again, however now use the digest authentication to resolve the 407
			HttpURLConnection tryAgain;
			
			tryAgain = constructConnection(mmscUrlForThisResponse);
			
			tryAgain.setRequestProperty("Content-Length", Long.toString(rawResponseMsg.length));
			
			// The challenge comes from the first connection's headers, since the retry connection
			// has not been sent yet.
			Map<String, List<String>> headers = urlConn.getHeaderFields();
			
			String digestString = generate407headers(headers, "POST", "/");
			tryAgain.setRequestProperty("Proxy-Authorization", digestString);
			
			postMessage(tryAgain, rawResponseMsg);
			logger.finest("response code " + tryAgain.getResponseCode());
			// A second 407 fails the call; any other status ends the method normally.
			if(tryAgain.getResponseCode()==407)
			{
				logger.warning("could not resolve 407");
				throw new IOException("407 unresolved");
			}
		}
		
		logger.finest("---sendNotifyResponseInd");
	}
	
	/**
	 * Same flow as sendNotifyResponseInd, but the PDU comes from generateAcknowledgeInd.
	 */
	public void sendAcknowledgeInd(RichMessage ackIndMessage) 
		throws HeaderParseException, IOException
	{
		HttpURLConnection urlConn;
		logger.finest("+++sendAcknowledgeInd");
		byte[] rawResponseMsg = translator.generateAcknowledgeInd(ackIndMessage);
		
		String mmscUrlForThisResponse = ackIndMessage.getMmsContentLocation();
		if(mmscUrlForThisResponse==null)
		{
			mmscUrlForThisResponse = mmsUrl;
		}
		
		urlConn = constructConnection(mmscUrlForThisResponse);
		
		urlConn.setRequestProperty("Content-Length", Long.toString(rawResponseMsg.length));
		
		postMessage(urlConn, rawResponseMsg);
		
		int responseCode = urlConn.getResponseCode();
		logger.finest("response code " + responseCode);
		if(responseCode==407 && challengeUsername!=null)
		{
			logger.finest("trying again");
			//generate a new one and try again, however now use the digest authentication to resolve the 407
			HttpURLConnection tryAgain;
			
			tryAgain = constructConnection(mmscUrlForThisResponse);
			
			tryAgain.setRequestProperty("Content-Length", Long.toString(rawResponseMsg.length));
			
			Map<String, List<String>> headers = urlConn.getHeaderFields();
			
			String digestString = generate407headers(headers, "POST", "/");
			tryAgain.setRequestProperty("Proxy-Authorization", digestString);
			
			postMessage(tryAgain, rawResponseMsg);
			logger.finest("response code " + tryAgain.getResponseCode());
			if(tryAgain.getResponseCode()==407)
			{
				logger.warning("could not resolve 407");
				throw new IOException("407 unresolved");
			}
		}
		
		logger.finest("---sendAcknowledgeInd");
	}
	
	/**
	 * Builds or reuses the send-request file, checks it against the carrier size limit, posts it
	 * to mmsUrl with one digest retry on 407, then decodes the reply as the send confirmation.
	 */
	public RichMessage sendMmsMessage(RichMessage outgoingMessage, Batch batch) throws HeaderParseException, IOException, ActiveRecordException, MmsTransportException
	{
		HttpURLConnection urlConn;
		logger.info("+++sendMmsMessage :");
		
		RichMessage sendConf = null;
		File sendFile = new File(outgoingMessage.getUniqueAttachmentFolderName() + "temp/tempBuiltSend.mms");
		// The 0x4000000 bit of the message flags is tested here and set once the file is built.
		boolean builtFlagSet = ((outgoingMessage.getFlags() & 0x4000000) == 0x4000000);
		
		//build the message unless it has been built already
		if(!sendFile.exists() || !builtFlagSet)
		{
			logger.finer("temp/tempBuiltSend.mms not already built, build it ");
			sendFile = translator.generateSendReqMessage(outgoingMessage, phoneNumber);
			outgoingMessage.setFlag(0x4000000, true);
		}
		
		// A limit of 300000 rejects a 300000-byte file, since the test is >=. The exception marks
		// the message undeliverable before any connection is opened.
		if(mmscMessageSizeLimit > 0 && sendFile.length() >= mmscMessageSizeLimit)
	    {
			logger.info("message too large to send, marking as unsendable");
			logger.finer(sendFile.length() + " is greater than " + mmscMessageSizeLimit);
			
			MmsTransportException e = new MmsTransportException();
			e.setStatus(RichMessage.STATUS_UNDELIVERABLE);
			e.setCode(RichMessage.ERROR_MESSAGE_TOO_LARGE);
			throw e ;
		}
		
		urlConn = constructConnection();
		
		urlConn.setRequestProperty("Content-Length", Long.toString(sendFile.length()));
		
		postMessage(urlConn, sendFile);
		
		int responseCode = urlConn.getResponseCode();
		logger.finest("response code " + responseCode);
		if(responseCode==407 && challengeUsername!=null)
		{
			logger.finest("trying again");
			//generate a new one and try again, however now use the digest authentication to resolve the 407
			HttpURLConnection tryAgain;
			
			tryAgain = constructConnection();
			
			tryAgain.setRequestProperty("Content-Length", Long.toString(sendFile.length()));
			
			Map<String, List<String>> headers = urlConn.getHeaderFields();
			String digestString = generate407headers(headers, "POST", "/");
			tryAgain.setRequestProperty("Proxy-Authorization", digestString);
			
			postMessage(tryAgain, sendFile);
			logger.finest("response code " + tryAgain.getResponseCode());
			if(tryAgain.getResponseCode()==407)
			{
				logger.warning("could not resolve 407");
				throw new IOException("407 unresolved");
			}
			
			// The confirmation must be read from the retried connection, so urlConn is replaced.
			urlConn=tryAgain;
		}
		
		//read the sendConf message and parse it
		byte[] rawSendConf;
		logger.finer("getting return reply");
		
		try
		{
			// Up to three attempts on the same connection; the third IOException is passed to the
			// caller.
			rawSendConf = getReply(urlConn);
		}
		catch(IOException e)
		{
			logger.finer("getReply failed once, try again " + e.getMessage());
			try
			{
				rawSendConf = getReply(urlConn);
			}
			catch(IOException e2)
			{
				logger.finer("getReply failed a 2nd time, try again " + e.getMessage());
				try
				{
					rawSendConf = getReply(urlConn);
				}
				catch(IOException e3)
				{
					logger.info("returnMsg has failed 3 times, giving up and marking it as a failed send");
					throw e3;
				}
			}
		}
		
		// Only a received reply is decoded into the confirmation record within the caller's batch;
		// otherwise null is returned.
		if(null != rawSendConf)
		{
			sendConf = translator.decodeMessage(rawSendConf, batch);
		}

		logger.finest("---sendMmsMessage");
		return sendConf;
	}
	
	//debugging
	public void setDebuggingMode(boolean on)
	{
		// Controls whether fetchMmsMesage keeps copies of received streams.
		leaveMmsBufferFilesForDebugging=on;
	}

}
