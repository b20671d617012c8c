/*
 * Stands in for kSOAP2's org.ksoap2.transport.HttpTransportSE (library not served): one SOAP 1.1
 * exchange over HTTP POST (text/xml, SOAPAction header) with HttpURLConnection. The request and
 * the response text of the last call are kept in requestDump and responseDump.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class HttpTransportSE {

	protected String url;

	public String requestDump;
	public String responseDump;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/**
	 * Posts the envelope's bodyOut and reads the answer into its bodyIn (a SOAP fault, which
	 * servers send with status 500, is read the same way).
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		if (soapAction == null) {
			soapAction = "\"\"";
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XmlSerializer xw = new KXmlSerializer();
		xw.setOutput(bos, "UTF-8");
		envelope.write(xw);
		xw.flush();
		byte[] request = bos.toByteArray();
		// Both dumps are always filled here; kSOAP2 fills them only when its debug flag is set.
		requestDump = new String(request, StandardCharsets.UTF_8);
		responseDump = null;

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", "kSOAP/2.0");
			connection.setRequestProperty("SOAPAction", soapAction);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("Connection", "close");
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream os = connection.getOutputStream();
			os.write(request);
			os.close();

			InputStream is;
			try {
				is = connection.getInputStream();
			} catch (IOException e) {
				is = connection.getErrorStream();
				if (is == null) {
					throw e;
				}
			}
			byte[] response = is.readAllBytes();
			is.close();
			responseDump = new String(response, StandardCharsets.UTF_8);

			XmlPullParser xp = new KXmlParser();
			xp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			xp.setInput(new ByteArrayInputStream(response), null);
			envelope.parse(xp);
		} finally {
			connection.disconnect();
		}
	}
}
