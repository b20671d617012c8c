/*
 * Uploads a local image file to the Facebook REST photo-upload method and reports the outcome as a
 * JSON string. photoUpload checks the path, then builds a multipart form from the signed call
 * parameters that FacebookTransport produces. It streams the form as a fixed-length POST and
 * parses the one-line JSON reply. getCallParamByName picks single values out of that parameter
 * list. Exceptions inside the request are logged and returned as returnValue false strings instead
 * of being thrown.
 */
package com.belraria.photos;

import com.belraria.accounts.Account;
import com.belraria.pimsync.data.FacebookAccount;
import com.belraria.pimsync.transports.FacebookTransport;
import com.belraria.pimsync.transports.MimePart;
import com.belraria.pimsync.transports.MultipartMessage;
import com.belraria.pimsync.transports.Parameter;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONObject;

public class FacebookPhotoUploadService implements PhotoUploadService {
	FacebookAccount account = null;

	public String photoUpload(Account account, String path) {

		// A null path is answered before the file system or network is touched.
		if ( path == null ) {
			return "{\"returnValue\":false, \"errorCode\":\"internalError\", \"errorText\":\"File path is undefined.\"}";
		}

		File file = new File( path );
		boolean validFile = file.exists();
		if ( !validFile ) {
			return "{\"returnValue\":false, \"errorCode\":\"internalError\", \"errorText\":\"File " + path + " doesn't exist.\"}";
		}

		DataOutputStream printout;
		BufferedReader br;

		String user_id = null;
		try {
			// The endpoint can be overridden with the facebook.restserver.url system property and
			// otherwise falls back to the built-in default.
			URL url = new URL(System.getProperty("facebook.restserver.url", "https://api.facebook.com/restserver.php"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			
			// This boundary must be identical to the one given to the message at setBoundary
			// below, or the server cannot split the parts.
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=SoMeTeXtWeWiLlNeVeRsEe");
			connection.setRequestProperty("MIME-version", "1.0");
			connection.setRequestMethod("POST");
			connection.setDoOutput( true );
			
			// The signed parameter list is built once. The api_key, session_key, call_id, format
			// and sig parts below copy their values from it, so the signature covers exactly what
			// is sent.
			ArrayList<Parameter> callParams = FacebookTransport.generateParameters( (FacebookAccount)account, "facebook.photos.upload", null, true );
						
			MultipartMessage message = new MultipartMessage();
			message.setBoundary( "SoMeTeXtWeWiLlNeVeRsEe");

			MimePart m_part = new MimePart();
			m_part.setContentDisposition( "form-data" );
			m_part.setName("method");
			m_part.setContent( "facebook.photos.upload" );
			message.addPart( m_part );

			m_part = new MimePart();
			m_part.setContentDisposition( "form-data" );
			m_part.setName("v");
			m_part.setContent( "1.0" );
			message.addPart( m_part );

			m_part = new MimePart();
			m_part.setContentDisposition( "form-data" );
			m_part.setName("api_key");
			m_part.setContent( getCallParamByName( "api_key", callParams ).getValue() );
			message.addPart( m_part );

			m_part = new MimePart();
			m_part.setContentDisposition( "form-data" );
			m_part.setName("session_key");
			m_part.setContent( getCallParamByName( "session_key", callParams ).getValue() );
			message.addPart( m_part );
		
			m_part = new MimePart();
			m_part.setContentDisposition( "form-data" );
			m_part.setName("call_id");
			m_part.setContent( getCallParamByName( "call_id", callParams ).getValue() );
			message.addPart( m_part );

			m_part = new MimePart();
			m_part.setContentDisposition( "form-data" );
			m_part.setName("format");
			m_part.setContent( getCallParamByName( "format", callParams ).getValue() );
			message.addPart( m_part );

			m_part = new MimePart();
			m_part.setContentDisposition( "form-data" );
			m_part.setName("sig");
			m_part.setContent( getCallParamByName( "sig", callParams ).getValue() );
			message.addPart( m_part );

			// The photo part is added last. Its bytes are taken from the file at path, and the
			// content type is always image/jpg, whatever the file holds.
			m_part = new MimePart();

			m_part.setContentDisposition( "form-data" );
			m_part.setName("photo");
			m_part.setFileName( path );

			m_part.setContentType("image/jpg");
			m_part.setContentTransferEncoding("binary");

			m_part.setDataFilename( path );

			message.addPart( m_part );

			// The length is measured only after every part is added. Fixed-length streaming must
			// be set before getOutputStream, and the bytes written must match this count.
			int totalLen =message.getMessageLength();
			connection.setFixedLengthStreamingMode( totalLen );

			printout = new DataOutputStream( connection.getOutputStream() );
			
			message.writeMessage(printout);
			printout.flush();
			printout.close();

			//Get Response    
			br = new BufferedReader( new InputStreamReader( connection.getInputStream() ) );
			// Only the first line of the reply is read and parsed as JSON.
			String response = br.readLine();
			
			JSONObject jsonResponse = new JSONObject(response);
			// If the reply has no pid key, JSONObject.get throws. Control then goes to the catch
			// block, which answers PhotoUploadFailed.
			user_id = jsonResponse.get("pid").toString();

			if ( user_id == null ) {
				return "{\"returnValue\":false}";
			} else {
				return "{\"returnValue\":true}";
			}

		} catch ( Exception e ) {
			PhotoService.instanceLogger.warning( "", e);
			// An UnknownHostException gets its own error code, so callers can tell a missing
			// network apart from other failures.
			if ( e instanceof UnknownHostException ) {
				return "{\"returnValue\":false, \"errorCode\":\"UnknownHostException\"}";
			} else {
				return "{\"returnValue\":false, \"errorCode\":\"PhotoUploadFailed\", \"errorText\":\""
				+ "Photo upload failed\"}";
			}
		}

	}

	/**
	 * Does a linear scan and returns the first parameter whose name matches, or null if none does.
	 */
	private Parameter getCallParamByName( String name, ArrayList<Parameter> callParams ) {
		for ( int pi=0; pi < callParams.size(); pi++ ) {
			if ( callParams.get(pi).getName().equals( name ) ) return callParams.get(pi);
		}		
		return null;
	}
}
