package com.belraria.mail.util;

import com.belraria.mail.FileCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Read side of a FileCache entry, the counterpart of FileCacheWriteAccessor. getInputStream
 * returns null when the entry has no file; close closes what was opened and releases the key.
 */
public class FileCacheReadAccessor
{
    private final FileCache cache;
    private final String key;
    private final File file;
    private InputStream in;
    private OutputStream out;

    public FileCacheReadAccessor(FileCache cache, String key)
    {
        this.cache = cache;
        this.key = key;
        // The file is looked up once, here; the accessor keeps using that File.
        this.file = cache.get(key);
    }

    public String getKey()
    {
        return key;
    }

    public File getFile()
    {
        return file;
    }

    public InputStream getInputStream() throws IOException
    {
        // A missing entry or a file that is gone gives null rather than an exception.
        if (file == null || !file.exists())
            return null;
        in = new FileInputStream(file);
        return in;
    }

    public OutputStream getOutputStream() throws IOException
    {
        if (file == null)
            return null;
        // Opening for writing truncates the file.
        out = new FileOutputStream(file);
        return out;
    }

    public void close()
    {
        // Both streams are closed here, so closing the accessor is enough.
        try {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        } catch (IOException e) {
            // nothing left to do with a stream that fails to close
        }
        in = null;
        out = null;
        // The key is released after the streams are closed, even when closing one failed.
        if (key != null)
            cache.release(key);
    }
}
