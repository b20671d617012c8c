/*
 * Writes one part of a multipart HTTP body and reports its size in bytes. The part has an optional
 * Content-Disposition line and any added headers, followed either by a binary payload from a byte
 * array or a file (preceded by an optional transfer-encoding line, a Content-Type line and a blank
 * line) or by a text body after a single CRLF. getMimePartLength rebuilds the same header text and
 * adds the payload size without reading the payload, so a total length can be known before
 * writeMimePart runs; the two methods must produce matching header text.
 */
package com.belraria.pimsync.transports;

import com.belraria.oasis.util.DebugLogger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class MimePart {
    
    private static final String CONTENT_DISPOSITION = "Content-Disposition";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_TRANSFER_ENCODING = "Content-transfer-encoding";
    private static final String NAME = "name";
    private static final String FILENAME = "filename";
    
    private final String CRLF = "\r\n";
    private String      contentDisposition;
    private String      name;
    /**
     * Set by either setData or setDataFilename and never cleared; it selects the binary branch
     * over the text content.
     */
    private boolean     hasData;
    private byte[]      data;
    /**
     * When set, the file is streamed in place of the data array.
     */
    private String      dataFilename;
    private String      content;
    private String      fileName;
    private String      contentType;
    private String      contentTransferEncoding;
    /**
     * Extra header lines, written in insertion order after the disposition line; duplicates are
     * kept.
     */
    private ArrayList<Parameter> headers = new ArrayList<Parameter>();
    
static final DebugLogger logger = new DebugLogger(MimePart.class);
    
    public MimePart() {
        fileName = null;
        content = null;
        hasData = false;
    }

    public void setContentDisposition(String contentDisposition) {
        this.contentDisposition = contentDisposition;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setData(byte[] data) {
        hasData = true;
        this.data = data;
    }
    
    public void setDataFilename(String filename) {
        hasData = true;
        dataFilename = filename;
    }
    
    public void setContent(String content) {
        this.content = content;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setContentTransferEncoding(String transferEncoding) {
        this.contentTransferEncoding = transferEncoding;
    }

    public void setRequestHeader(String header, String value) {
        headers.add(new Parameter(header, value));
    }
    
    /**
     * Returns false and logs on an IOException; bytes written before the failure stay in the
     * stream.
     */
    public boolean writeMimePart(OutputStream os) {
        boolean success = true;
        try {
        	String message = "";
            
            if (contentDisposition != null) {
            	// Example: disposition form-data, name photo and file name a.jpg yield
            	// Content-Disposition: form-data; name="photo"; filename="a.jpg" followed by CRLF.
            	// Name and file name are quoted as given, without escaping.
            	message += CONTENT_DISPOSITION + ": " + contentDisposition + "; " + NAME + "=\"" + name + "\"";
                if (fileName != null) {
                	message += "; " + FILENAME + "=\"" + fileName + "\"" + CRLF;
                } else {
                	message += CRLF;
                }
            }
            
            Iterator<Parameter> iter = headers.iterator();
            while (iter.hasNext()) {
            	Parameter header = iter.next();
            	message += header.getName();
            	message += ": ";
            	message += header.getValue();
            	message += CRLF;
            }
            // getBytes uses the platform default charset in both methods, which keeps the computed
            // length equal to what is written.
            os.write(message.getBytes());
        
            if (hasData) {
                if (contentTransferEncoding != null) {
                	message = CONTENT_TRANSFER_ENCODING + ": " + contentTransferEncoding + CRLF;
                	os.write(message.getBytes());
                }
                
                // The double CRLF ends the header block before the raw payload.
                message = CONTENT_TYPE + ": " + contentType + CRLF + CRLF;
                os.write(message.getBytes());
                
                if (dataFilename != null) {
                    FileInputStream imgIs = new FileInputStream(dataFilename);
                    byte[] imgBuff = new byte[4096];
                    
                    int bytesRead;
                    // Copies the file in 4096-byte reads until read reports no more bytes.
                    while ((bytesRead = imgIs.read(imgBuff)) > 0) {
                        os.write(imgBuff, 0, bytesRead);
                    }
                    imgIs.close();
                } else {
                    // write the data in chunks of at most 1024 bytes
                    int index = 0; 
                    int size = 1024;
                    // Writes 1024-byte slices and shrinks the last one: for 2500 bytes it writes
                    // 1024, 1024 and 452. An empty array makes one zero-length write.
                    do {
                        if ((index + size) > data.length) {
                            size = data.length - index;
                        }
                        os.write(data, index, size);
                        index += size;
                    } while (index < data.length);
                }
            } else {
            	// The leading CRLF is the blank line that ends the headers; nothing is written
            	// after the content.
            	message = CRLF + content;
            	os.write(message.getBytes());
            }
                
        } catch (IOException e) {
            success = false;
            logger.warning(e.getMessage());
        }
        return success;
    }

    /**
     * Builds the header bytes in memory but only counts the payload: the array length, or
     * available() on a freshly opened file stream, which gives the file's remaining size.
     */
    public int getMimePartLength() {
        
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
        int fileSize = 0;
        String message = "";
        try {
            if (contentDisposition != null) {
            	message = CONTENT_DISPOSITION + ": " + contentDisposition + "; " + NAME + "=\"" + name + "\"";
                if (fileName != null) {
                	message += "; " + FILENAME + "=\"" + fileName + "\"" + CRLF;
                } else {
                	message += CRLF;
                }
            }
            
            Iterator<Parameter> iter = headers.iterator();
            while (iter.hasNext()) {
            	Parameter header = iter.next();
                message += header.getName();
            	message += ": ";
            	message += header.getValue();
                message += CRLF;
            }
            os.write(message.getBytes());
        
            if (hasData) {
                if (contentTransferEncoding != null) {
                	message = CONTENT_TRANSFER_ENCODING + ": " + contentTransferEncoding + CRLF;
                	os.write(message.getBytes());
                }
                
                message = CONTENT_TYPE + ": " + contentType + CRLF + CRLF;
                os.write(message.getBytes());
                
                if (dataFilename != null) {
                    FileInputStream imgIs = new FileInputStream(dataFilename);
                    fileSize = imgIs.available(); 
                    imgIs.close();
                } else {
                    fileSize = data.length;
                }
            } else {
            	message = CRLF + content;
            	os.write(message.getBytes());
            }
                
        } catch (IOException e) {
            logger.warning(e.getMessage());
        }
        // On an IOException the count stops at what was gathered so far, so the result can be
        // smaller than the real part.
        return fileSize + os.size();
    }
}
