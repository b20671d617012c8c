package com.belraria.messaging.mms;

import java.util.HashMap;

import net.sourceforge.jwap.wsp.WSPDecoder;
import net.sourceforge.jwap.wsp.header.WAPCodePage;

/**
 * simple decoder for wsp content types.  decodes the mime type and splits its params.
 * decoded param values are available by name.
 */
public class ContentTypeDecoder {

    /**
     * the stored mime type
     */
    String mimeType = "";
    /**
     * the stored parameter map.  key is the parameter name, value is the parameter value.
     * if there are no parameters the map is empty.
     */
    HashMap<String, String> paramsMap = new HashMap <String, String>();

    /**
     * main constructor, takes the bytes to decode in a wsp decoder,
     * and the WAP code page used to decode the content type
     * @param decoder the decoder with the content type bytes to decode
     * @param codePage the wap code page to use to decode the content type
     */
    public ContentTypeDecoder(WSPDecoder decoder, WAPCodePage codePage) {
        decodeContentType(decoder, codePage);
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * gets a param value by name, params are of the form name=value
     * @param code the param name to get a value of
     * @return returns the value associated with a param or null if none exists
     */
    public String getParam(String code) {
        return paramsMap.get(code);
    }

    /**
     * returns the parameter map
     * @return the parameter map, key=the parameter name, value = the parameter value
     */
    public HashMap<String, String> getParams() {
        // the live map is returned, so callers' changes show up in later getParam calls.
        return paramsMap;
    }

    /**
     * this method does the main work of parsing the mime type and parsing
     * the parameters
     * @param decoder the decoder with the WSP encoded mime type to decode
     * @param codePage the wap code page to use while decoding the params
     */
    private void decodeContentType(WSPDecoder decoder, WAPCodePage codePage) {
        // mime type (may or may not have params)
        String contentType = codePage.decodeContentType(decoder);
        String subString;
        int lastSemiColon, equalsChar =0;
        String key , value;
        // process params
        boolean moreParams = true;
        do {
            // params are peeled from the right, one per pass, so "a/b; x=1; y=2" yields y first,
            // then x, leaving "a/b" as the mime type.
            lastSemiColon = contentType.lastIndexOf(';');
            if (lastSemiColon != -1) {
                // skips the semicolon and the one space assumed after it; min keeps a trailing ";"
                // from running past the end and yields "".
                subString = contentType.substring(
                        Math.min(lastSemiColon + 2, contentType.length()));
                contentType = contentType.substring(0, lastSemiColon);
                // a param with no '=' is dropped, but it is still cut from the content type.
                equalsChar = subString.indexOf('=');
                // ensure that it is a 'key=value' pair and split
                if (equalsChar != -1) {
                    key = subString.substring(0, equalsChar);
                    value = subString.substring(equalsChar + 1);
                    // a repeated name keeps the leftmost value, since pairs are read right to left
                    // and later puts overwrite earlier ones.
                    paramsMap.put(key, value);
                }
            }
            else {
                moreParams = false;
            }
        } while (moreParams);
        // whatever precedes the first semicolon, untrimmed.
        mimeType  = contentType;
    }
}
