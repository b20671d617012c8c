package com.belraria.oasis.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class contains file methods.
 *
 */
public abstract class FileUtil {
    /**
     * 64 KiB read buffer. A 150000 byte stream is copied in three writes: 65536, 65536, then
     * 18928.
     */
    private static final int COPY_BUFFER_SIZE = 65536;
    /**
     * The temp file sits beside the destination, so the rename stays within one directory.
     * Each writer gets its own temp name ending with this suffix.
     */
    private static final String TMP_SUFFIX = ".TMP_ATOMIC_COPY";


    /**
     * Strips the extension from the file name.
     * 
     * @param fileName
     *            The file name to remove the extension from.
     * @return The file name with no extension.
     */
    public static String removeExtension(String fileName) {
        // Only the last dot counts. "a.tar.gz" becomes "a.tar", and ".profile" becomes "".
        final int dot = fileName.lastIndexOf('.');

        if (dot != -1)
            fileName = fileName.substring(0, dot);

        return fileName;
    }
    

    /**
     * Returns the extension of the specified file.
     * 
     * @param fileName
     *            The name of the file.
     * @return The extension of the file, or an empty string ("") if no
     *         extension.
     */
    public static String getExtension(String fileName) {
        final int dot = fileName.lastIndexOf('.');

        // A trailing dot yields "" rather than an empty substring past the dot. "name." gives "",
        // and "a.tar.gz" gives "gz".
        if (dot == -1 || dot >= fileName.length() - 1)
            fileName = "";
        else
            fileName = fileName.substring(dot + 1);

        return fileName;
    }

    /**
     * Gets the canonical form of the specified path, with the optional option
     * of stripping the path of any quotes.
     * 
     * @param path
     *            The path to canonicalize.
     * @param stripQuotes
     *            True to strip any quotes from the path.
     * @return The canonical form of the path.
     * @throws IOException
     *             If the specified path is malformed.
     */
    public static String getCanonicalPath(String path, final boolean stripQuotes) throws IOException {
        // Don't try and process empty paths - otherwise File will
        // return the 'current directory'
        if (path.length() == 0)
            return path;

        // The empty check above guarantees that index 0 exists here.
        final char firstCh = path.charAt(0);

        // Strip the path of any quotes i.e. filename = "blah" --> filename =
        // blah
        if (stripQuotes && (firstCh == '\'' || firstCh == '"')) {

            // Path should at least contain opening and closing quotes
            if (path.length() <= 2)
                throw new IOException("malformed path " + path);

            // The last character must be the match for the first...
            final char lastCh = path.charAt(path.length() - 1);
            // A two-character input such as "''" is already rejected above, so the unquoted path
            // is never empty.
            if (lastCh != firstCh)
                throw new IOException("malformed path " + path);

            // Remove the quotes from the path
            path = path.substring(1, path.length() - 1);
        }

        // Get the canonical path from the Java File API
        return new File(path).getCanonicalPath();
    }


    /**
     * Ensures that the contents of the specified file are completely written
     * from the disk cache to the physical disk.
     * 
     * @param file
     *            The file to sync
     */
    private static void syncFileData(final File file) {
		FileInputStream inputStream = null;
		try {
			// A read-only open syncs the data without changing the file, and a missing file is
			// not created.
			inputStream = new FileInputStream(file);
			inputStream.getFD().sync();
		} catch (final Exception e) {
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (final IOException e) {
				}
			}
		}
    }
    
    /**
     * Ensures that the contents of the specified FileOutputStream are completely written
     * from the disk cache to the physical disk.
     * 
     * @param out
     *            The output stream to to sync
     */
    private static void flushStream(final FileOutputStream out) {
        try {
            out.flush();
    } catch (final IOException e) {} // Will fail if the output stream has already been closed, or if something
                                     // else bad happened. Either way, sync cannot be performed, so we can
                                     // just continue on.
    try {
            // The flush above only pushes Java buffers. sync() asks the OS to write its cache to
            // the device before the rename.
            out.getFD().sync();
    } catch (final IOException e) {} // Will fail if the output stream has already been closed, or if something
                                     // else bad happened. Either way, sync cannot be performed, so we can
                                     // just continue on.
    }    

    /**
     * Writes the contents of the input stream to the specified destination file. If
     * the destination file exists, it will NOT be modified.
     * 
     * @param inputStream
     *            The input stream to write to the file.
     * @param destinationFile
     *            The file to write out to.
     * @throws IOException
     *             On any file I/O error.
     */
    public static void writeFile(final InputStream inputStream, final File destinationFile) throws IOException {
        // set overwrite to false by default
        writeFile(inputStream, destinationFile, false);
    }    
    
	/**
	 * Writes the contents of the input stream to the specified destination file.
	 * If the destination file exists, it will NOT be modified. It the overwrite
	 * parameter is true, then an existing file will be replaced.
	 * 
	 * @param inputStream
	 *            The input stream to write to the file.
	 * @param destinationFile
	 *            The file to write out to.
	 * @param overwrite
	 *            If the destination file already exists, it will be replaced if
	 *            overwrite is true otherwise it will be left unchanged.
	 * @throws IOException
	 *             On any file I/O error.
	 */
    public static void writeFile(final InputStream inputStream, final File destinationFile, boolean overwrite) throws IOException {
        // When the destination exists and overwrite is false, nothing is read from the stream.
        FileOutputStream target = null;

        // If the destination file doesn't exist, write the resource out
        if (overwrite || !destinationFile.exists()) {

            // Write to a temporary file first, then rename it into place
            final File tmpDestinationFile = File.createTempFile("." + destinationFile.getName() + ".", TMP_SUFFIX, destinationFile.getAbsoluteFile().getParentFile());
            boolean complete = false;

            try {
                // A null stream, such as a resource that is not found, fails in read() after this
                // temp file is created. The finally block then deletes the temp file and leaves
                // the destination alone.
                target = new FileOutputStream(tmpDestinationFile);
                final byte bytes[] = new byte[COPY_BUFFER_SIZE];

                int numRead = 0;
                // read() returns 0 to n bytes per call. Only the numRead bytes are written, never
                // the whole buffer.
                while (((numRead = inputStream.read(bytes)) != -1)) {
                    target.write(bytes, 0, numRead);
                }
                complete = true;

            } finally {
                if (target != null) {
                	// The temp file is flushed and synced before the rename, so the destination
                	// never points at data still in the cache.
                	flushStream(target);

                    try {
                        target.close();
                    } catch (final IOException e) {
                    }

                }

                // Move the file only once every byte has been written
                try {
                    if (complete)
                        Files.move(tmpDestinationFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    tmpDestinationFile.delete();
                }
            }
        }
    }


    /**
     * Copies the source file to the destination file. If the destination file
     * exists, it will NOT be modified.
     * 
     * @param sourceFile
     *            The file to copy from.
     * @param destinationFile
     *            The file to copy to.
     * @throws FileNotFoundException
     *           If the source file does not exist or does not refer to a file.
     * @throws IOException
     *            On any file I/O error.
     */
    public static void copyFile(final File sourceFile, final File destinationFile) throws IOException {
        // set overwrite to false by default
        copyFile(sourceFile, destinationFile, false);
    }    
    

	/**
	 * Copies the source file to the destination file. If the destination file
	 * exists, it will NOT be modified. It the overwrite parameter is true, then
	 * an existing file will be replaced.
	 * 
	 * @param sourceFile
	 *            The file to copy from.
	 * @param destinationFile
	 *            The file to copy to.
	 * @param overwrite If the destination file already exists, it will be replaced if
	 *            overwrite is true otherwise it will be left unchanged.
     * @throws FileNotFoundException
     *           If the source file does not exist or does not refer to a file.
	 * @throws IOException
	 *             On any file I/O error.
	 */
    public static void copyFile(final File sourceFile, final File destinationFile, boolean overwrite) throws IOException {
        FileInputStream source = null;
        
        try {
            // Directories and missing paths are rejected before any stream is opened, so nothing
            // is left to close on that path.
            if (sourceFile.isFile()) {
                source = new FileInputStream(sourceFile);
                
                // writeFile reads the stream but never closes it. The caller owns the stream and
                // closes it in finally.
                writeFile(source, destinationFile, overwrite);
            } else {
                throw new FileNotFoundException(sourceFile.getAbsolutePath());
            }
        } finally {
            if (source != null) {
                try { 
                    source.close();
                } catch (final IOException e) {}
            }
        }
    }   
    

    /**
     * Copies the resource to the specified destination file if it doesn't
     * already exist. The copy is done in an atomic way, so that multiple
     * threads or processes that happen to be calling this method at the same
     * time for the same destination file won't cause problems.
     * 
     * @param baseClass
     *            The base class to treat the resource path as relative to.
     * @param resourcePath
     *            The path to the resource.
     * @param destinationFile
     *            The file to write out to.
     * @throws IOException
     *             On any file I/O error.
     * @throws NullPointerException
     *             If the resource cannot be found.
     */
    public static void copyResource(final Class<?> baseClass, final String resourcePath, final File destinationFile)       
    	throws IOException {
    	
        // use false for by default for overwrite
        copyResource(baseClass, resourcePath, destinationFile, false);    	
    }
    
    

	/**
	 * Copies the resource to the specified destination file if it doesn't
	 * already exist. The copy is done in an atomic way, so that multiple
	 * threads or processes that happen to be calling this method at the same
	 * time for the same destination file won't cause problems. if overwrite is true
	 * then existing files will be replaced.
	 * 
	 * @param baseClass
	 *            The base class to treat the resource path as relative to.
	 * @param resourcePath
	 *            The path to the resource.
	 * @param destinationFile
	 *            The file to write out to.
	 * @param overwrite
	 *            Existing files will be replaced if overwrite is true otherwise
	 *            it will be left unchanged.
	 * @throws IOException
	 *             On any file I/O error.
	 * @throws NullPointerException
	 *             If the resource cannot be found.
	 */
    public static void copyResource(final Class<?> baseClass, final String resourcePath, final File destinationFile, boolean overwrite)       
    	throws IOException {
    	InputStream resourceAsStream = null;
        try {
            // Read in the resource
            resourceAsStream = baseClass.getResourceAsStream(resourcePath);
            
            // getResourceAsStream returns null for an unknown path. That null reaches writeFile,
            // which only dereferences it when it actually writes.
            writeFile(resourceAsStream,destinationFile,overwrite);
        } finally {
            if (resourceAsStream != null) {
                try {
                    resourceAsStream.close();
                } catch (final IOException e) {
                }
            }
        }
    }


    /**
     * Copies the resource to the specified destination file if it doesn't
     * already exist. The copy is done in an atomic way, so that multiple
     * threads or processes that happen to be calling this method at the same
     * time for the same destination file won't cause problems.
     * 
     * @param classLoader
     *            The classLoader to treat the resource path as relative to.
     * @param resourcePath
     *            The path to the resource.
     * @param destinationFile
     *            The file to write out to.
     * @throws IOException
     *             On any file I/O error.
     * @throws NullPointerException
     *             If the resource cannot be found.
     */
    public static void copyResource(final ClassLoader classLoader, final String resourcePath, final File destinationFile)       
    	throws IOException {
    	
        // Default overwrite false
        copyResource(classLoader, resourcePath, destinationFile, false);    
    }

        
	/**
	 * Copies the resource to the specified destination file if it doesn't
	 * already exist. The copy is done in an atomic way, so that multiple
	 * threads or processes that happen to be calling this method at the same
	 * time for the same destination file won't cause problems. If overwrite is
	 * true existing files will be replaced.
	 * 
	 * @param classLoader
	 *            The classLoader to treat the resource path as relative to.
	 * @param resourcePath
	 *            The path to the resource.
	 * @param destinationFile
	 *            The file to write out to.
	 * @param overwrite
	 *            Existing files will be replaced if overwrite is true otherwise
	 *            it will be left unchanged.
	 * @throws IOException
	 *             On any file I/O error.
	 * @throws NullPointerException
	 *             If the resource cannot be found.
	 */
    public static void copyResource(final ClassLoader classLoader, final String resourcePath, final File destinationFile, boolean overwrite)       
    	throws IOException {
    	InputStream resourceAsStream = null;
        try {
            // Read in the resource
            resourceAsStream = classLoader.getResourceAsStream(resourcePath);
            
            // The same null rules apply as in the Class overload. Here resourcePath is resolved
            // against the loader root, not relative to a class package.
            writeFile(resourceAsStream,destinationFile,overwrite);
        } finally {
            if (resourceAsStream != null) {
                try {
                    resourceAsStream.close();
                } catch (final IOException e) {
                }
            }
        }
    }
    
    
    /**
     * Renames the source file to the destination file. Flushes the source file first.
     * 
     * @param sourceFile
     *            The file to copy from.
     * @param destinationFile
     *            The file to copy to.
     * @return true if the file was renamed
     */
    public static boolean renameTo(File sourceFile, File destinationFile)
    {
    	// The source data is synced before the rename so that the renamed file keeps its contents
    	// after a crash.
    	syncFileData(sourceFile);
    	return sourceFile.renameTo(destinationFile);
    }

    /**
     * Unzips the specified zip resource to the specified zip entry name and writes the unzipped file to the specified destination file if it doesn't
     * already exist. The copy is done in an atomic way, so that multiple
     * threads or processes that happen to be calling this method at the same
     * time for the same destination file won't cause problems.
     * 
     * @param baseClass
     *            The base class to treat the resourcePath as relative to.
     * @param resourcePath
     *            The path to the resource zip property.
     * @param zipEntryName
     *            The name of the zip entry to extract and write to the destinationFile
     * @param destinationFile
     *            The file to write out to.
     * @throws IOException
     *             On any file I/O error.
     * @throws NullPointerException
     *             If the resource cannot be found.
     */
    public static void unzipResource(final Class<?> baseClass, final String resourcePath, String zipEntryName, final File destinationFile)       
    	throws IOException {
        // Default overwrite false
    	unzipResource(baseClass, resourcePath, zipEntryName, destinationFile, false);    		
    }
    
    
	/**
	 * Unzips the specified zip resource to the specified zip entry name and writes the unzipped file to the specified destination file 
	 * if it doesn't already exist. The copy is done in an atomic way, so that multiple
	 * threads or processes that happen to be calling this method at the same
	 * time for the same destination file won't cause problems. If overwrite is true
	 * existing files will be replaced.
	 * 
	 * @param baseClass
	 *            The base class to treat the resourcePath as relative to.
	 * @param resourcePath
	 *            The path to the resource zip property.
	 * @param zipEntryName
	 *            The name of the zip entry to extract and write to the destinationFile
	 * @param destinationFile
	 *            The file to write out to.
	 * @param overwrite
	 *            Existing files will be replaced if overwrite is true otherwise it will be left unchanged.
	 * @throws IOException
	 *             On any file I/O error.
	 * @throws NullPointerException
	 *             If the resource cannot be found.
	 */
    public static void unzipResource(final Class<?> baseClass, final String resourcePath, String zipEntryName, final File destinationFile, boolean overwrite)       
    	throws IOException {
    	InputStream resourceAsStream = null;
    	ZipInputStream zipInputStream = null;
    	try {
    	    // Read in the resource
    	    resourceAsStream = baseClass.getResourceAsStream(resourcePath);
    	    
    	    // ZipInputStream wraps the resource stream. The finally block closes the wrapper,
    	    // which closes the inner stream too, so only one of them is closed.
    	    zipInputStream = new ZipInputStream(resourceAsStream);

    	    ZipEntry zipEntry = null;

    	    // Entries are scanned in order and the first name match wins. If no entry matches,
    	    // nothing is written and no error is raised.
    	    while((zipEntry = zipInputStream.getNextEntry()) != null) {
    	    	if (zipEntry.getName().equals(zipEntryName)) {
    	    	    // The zip stream reads -1 at the end of the current entry, so only that
    	    	    // entry's bytes are copied.
    	    	    writeFile(zipInputStream,destinationFile, overwrite);	
    	    		break;
    	    	}
    	    }
    	} finally {
    	    if (zipInputStream != null) {
    		try {
    		    zipInputStream.close();
    		} catch (final IOException e) {
    	    }   	
    	} else if (resourceAsStream != null) {
            try {
           	resourceAsStream.close();
            } catch (final IOException e) {
        	}
    	}
        }
    }

}
