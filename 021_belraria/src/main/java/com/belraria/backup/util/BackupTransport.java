/*
 * Sends requests to a backup server over HttpURLConnection and returns the response body as a
 * string. The two-argument executeMethod issues a GET with data appended to the URL. The
 * three-argument one POSTs data as the body to url plus apiName and makes up to five tries. Both
 * keep their open connection in the static mConnection, which every instance shares, so
 * disconnect() aborts whichever request is in progress. Each call disconnects and clears that
 * field when it ends.
 */
package com.belraria.backup.util;

import com.belraria.oasis.util.DebugLogger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public class BackupTransport {

	private static final DebugLogger logger = DebugLogger
			.getLogger(BackupTransport.class.getName());
	/**
	 * Holds only the connection of the request in progress; each executeMethod sets it at the
	 * start and resets it to null when done.
	 */
	private static HttpURLConnection mConnection;

	/**
	 * Does nothing when no request is in progress, and any exception thrown by disconnect is
	 * swallowed.
	 */
	public static void disconnect() {
		try {
			if (mConnection == null)
				return;
			mConnection.disconnect();
		} catch (Exception e) {
		}
	}

	public String executeMethod(String url, String data) {
		URL urlGET = null;
		BufferedOutputStream wr = null;
		BufferedReader rd = null;
		StringBuilder sb = new StringBuilder();
		try {
			// data is joined to url unchanged, so any URL encoding must be done by the caller.
			urlGET = new URL(url + data);
			mConnection = (HttpURLConnection) urlGET.openConnection();
			mConnection.setDoInput(true);
			mConnection.setDoOutput(true);
			mConnection.setRequestMethod("GET");
			mConnection.setRequestProperty("Content-Type", "application/json");
			String line = null;
			if (logger.isFineLoggable) {
				logger.fine("response code = " + mConnection.getResponseCode());
			}
			// getResponseCode sends the request; the body is read only on 200, so other statuses
			// yield an empty string, as do the caught exceptions.
			if (mConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				rd = new BufferedReader(new InputStreamReader(
						mConnection.getInputStream()));
				// readLine drops line terminators, so a multi-line body is joined with no
				// separators.
				while ((line = rd.readLine()) != null) {
					sb.append(line);
				}
			}
		} catch (ProtocolException e) {
			logger.severe("Protocol exception:" + e.getMessage());
		} catch (IOException e) {
			logger.severe("I/O exception:" + e.getMessage());
		} finally {
			try {
				if (wr != null) {
					wr.close();
				}
				if (rd != null) {
					rd.close();
				}
			} catch (IOException e) {
				logger.severe("Could not close I/O streams:" + e.getMessage());
			}
		}
		if (mConnection != null) {
			mConnection.disconnect();
		}
		mConnection = null;
		return sb.toString();
	}

	public String executeMethod(String url, String data, String apiName) {
		URL urlPOST = null;
		OutputStream wr = null;
		InputStream rd = null;
		int attempt = 0;
		// attempt++ < 5 compares before incrementing, so the body runs at most five times, with
		// attempt 0 through 4 at the check.
		while (attempt++ < 5) {
			try {
				urlPOST = new URL(url + apiName);
				mConnection = (HttpURLConnection) urlPOST.openConnection();
				mConnection.setDoInput(true);
				mConnection.setDoOutput(true);
				mConnection.setRequestMethod("POST");
				// Both timeouts are 240000 ms, which is four minutes.
				mConnection.setReadTimeout(240000); 
				mConnection.setConnectTimeout(240000);
				mConnection.setRequestProperty("Connection", "close");
				mConnection.setRequestProperty("Content-Type", "application/json");
				if (logger.isFineLoggable) {
					logger.fine("message sent to server " + data);
				}

				System.out.println("request =" + data);

				wr = mConnection.getOutputStream();
				wr.write(data.getBytes());

				wr.flush();
			
			
				byte[] b=new byte[10];
				ByteArrayOutputStream bo=new ByteArrayOutputStream();
				int n = -1;
				
				rd=mConnection.getInputStream();
				// Reads in 10-byte chunks until read returns -1; the bytes are decoded with the
				// platform default charset, the same one getBytes used to encode the request.
				while (( n=rd.read(b)) > -1) {
					bo.write(b, 0, n);
				}

				String returnVal = new String(bo.toByteArray());
				logger.info("response from backup transport =  " + returnVal);
				return returnVal;
			} catch (Exception e) {
				// Only this exact message leads to another attempt; any other exception ends the
				// call with null.
				if (e.getMessage().equals("Connection has been closed")) {
					logger.severe("GENERIC exception:" + e.getMessage());
					continue;
				} else {
					logger.severe("GENERIC exception Outside:" + e.getMessage());
					return null;
				}

			} finally {
				// Runs before the return in either branch, so each attempt closes its streams and
				// clears mConnection; a failure while closing is logged, not rethrown.
				try {

					wr.close();
					rd.close();
					mConnection.disconnect();
					mConnection = null;
				} catch (Exception e) {
					logger.severe("Could not close I/O streams:"
							+ e.getMessage());
				}
			}
		}
		// Reached only after five attempts that each ended with the retryable message.
		logger.severe("Error in backup transport");
		return null;
	}
}
