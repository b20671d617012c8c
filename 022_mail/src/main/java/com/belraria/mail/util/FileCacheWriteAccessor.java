package com.belraria.mail.util;

import com.belraria.mail.FileCache;
import com.belraria.oasis.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class FileCacheWriteAccessor
{
    public static final boolean SYNC_WRITE = true;
    
    private FileCache cache;
    private String key;
    private File cacheFile;
    private File tempFile = null;
    private long timestamp;
    
    public FileCacheWriteAccessor(FileCache cache, String key,
        long sizeEstimate, long timestamp) throws IOException
    {
        this.cache = cache;
        this.key = key;
        this.timestamp = timestamp;

        // The return value of cache.get is discarded and cacheFile is still unset, so the "already
        // in use" check below never throws.
        cache.get(key);
        if (cacheFile != null)
        {
            throw new IOException("Unable to store in file cache, key is already in use!");
        }
        cacheFile = cache.put(key, sizeEstimate);
        // Writes go to a ".tmp" sibling file. close() renames it over cacheFile, so readers never
        // see a partly written cache entry.
        tempFile = new File(cacheFile.getAbsolutePath() + ".tmp");
    }

    public FileCacheWriteAccessor(FileCache cache, long sizeEstimate, long timestamp, String filenameHint)
        throws IOException
    {
        this(cache, genNewKey(filenameHint), sizeEstimate, timestamp);
    }
    
    public FileCacheWriteAccessor(FileCache cache, String key)
    {
        this.cache = cache;
        this.key = key;
        this.cacheFile = cache.get(key);
        // This opens an existing entry, so cache.get must return non-null; timestamp stays 0 and
        // is passed to releaseWriter as such.
        tempFile = new File(cacheFile.getAbsolutePath() + ".tmp");
    }

    /**
     * truncateFilename truncates a filename such that the name takes no more than MAX_FILENAME_LENGTH bytes
     * plus a short extension. This is to avoid a filename that is too long for the filesystem to handle 
     * 
     * @param filename
     * @return filename truncated to MAX_FILENAME_LENGTH bytes plus its extension, or null on failure
     */
    protected static String truncateFilename(String filename) {
        //max_filename_length is measured in UTF-8 bytes.
        final int MAX_FILENAME_LENGTH = 200;  
        
        //MAX_EXTENSION_LENGTH is set to the maximum size of a file extension that we will keep.
        final int MAX_EXTENSION_LENGTH = 15; 
        
        //convert the filename to a UTF-8 byte array to get a real length
        byte[] utf8name; 
        try {
            utf8name = filename.getBytes("UTF-8");
        } catch(UnsupportedEncodingException e) {
            return null;
        }
        //if the filename is empty return null.
        if (utf8name.length == 0) return null;
        
        //if the filename is short enough, it's fine. return it.
        if (utf8name.length < MAX_FILENAME_LENGTH + MAX_EXTENSION_LENGTH) {
            return filename;
        }
        
        //at this point, we know that the filename is longer than the max.

        try {
            //find the extension by starting at the end and find the 
            // last '.' if it's too long, then ignore it. It's probably
            // not really a file extension and more likely just a '.' in the filename. 
            String extension = "";
            int lastPos = -1;
            for(int i=utf8name.length - 1; i >= 0; i--) {
                if (utf8name[i] == '.') {
                    lastPos = i;
                    break;
                }
            }
            // An extension is kept only when it is at most 14 bytes including the dot; a longer
            // tail is treated as part of the name. The 200-byte prefix is decoded separately, so
            // the kept extension is appended after it.
            if (lastPos >= 0 && utf8name.length - lastPos < MAX_EXTENSION_LENGTH) {
                extension = new String(utf8name, lastPos, utf8name.length - lastPos);
            }
            
            //Now that the extension is extracted, use a CharsetDecoder to decode only as much of
            //    the filename as will fit; incomplete trailing characters are left out by the decoder.
            
            //get a CharsetDecoder for utf-8
            CharsetDecoder utf8decoder = Charset.forName("UTF-8").newDecoder();
            //wrap the byte array (only MAX_FILENAME_LENGTH bytes of it)
            ByteBuffer in = ByteBuffer.wrap(utf8name, 0, MAX_FILENAME_LENGTH);
            //create a buffer to hold the decoded output and...
            CharBuffer out = CharBuffer.allocate(MAX_FILENAME_LENGTH);
            
            //decode!
            utf8decoder.decode(in, out, true);
            
            //finally flip the out CharBuffer and return the truncated filename.
            return out.flip().toString() + extension;
            
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    protected static String genNewKey(String filenameHint)
    {
        String part = "attachment.part";
        
    	if (filenameHint != null && filenameHint.length() > 0)
    	{
    		int slash = filenameHint.lastIndexOf(File.separator); 
    		if (slash >= 0)
    		{
    			part = filenameHint.substring(slash + 1);
    		}
    		else
    		{
    			part = filenameHint;
    		}
            //Strip windows path separators if we get any
            part = part.replace("\\", "");
            //finally make sure its not too long.
            String truncatedPart = truncateFilename(part);
            if(truncatedPart != null ){
                part = truncatedPart;
            }
    	}
    	
    	// The nanoTime directory makes keys for the same filename unique; a long hint of 300 bytes
    	// ending in ".pdf" becomes 200 bytes plus ".pdf".
    	return "part_" + String.valueOf(System.nanoTime()) + File.separator + part; 
    }
    
    public String getKey()
    {
    	return key;
    }
    
    public String getFilename()
    {
        return cacheFile.getAbsolutePath();
    }
    
    public OutputStream getOutputStream() throws FileNotFoundException
    {
        return new FileOutputStream(tempFile);
    }
    
    public OutputStream getAppendableOutputStream() throws FileNotFoundException
    {
    	if (cacheFile.exists())
    	{
    			// Create a copy so that appending will start from what is already cached
    			try
    			{
    				// If the copy fails, the exception is swallowed and appending starts from an
    				// empty or stale temp file.
    				FileUtil.copyFile(cacheFile, tempFile);
    			}
    			catch (IOException e)
    			{
    			}    				
    	}
        return new FileOutputStream(tempFile, true);
    }

    /**
     * Delete the temporary file.
     */
    public void delete()
    {
        tempFile.delete();
    }
    
    public void close()
    {
        if(tempFile.exists())
        {
            // Without a temp file, cacheFile is left as it was, yet the writer is still released.
            FileUtil.renameTo(tempFile, cacheFile);
        }

        cache.releaseWriter(key, timestamp);
    }
    
}
