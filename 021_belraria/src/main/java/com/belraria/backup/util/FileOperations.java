/*
 * Moves a file by copying it to the destination and then deleting the source, and can gunzip the
 * data on the way. The boolean overload hands off to the plain copy when no decompression is
 * wanted. Otherwise both overloads follow the same steps: create missing parent directories,
 * stream the bytes through a 100-byte buffer, mark success, then delete the source. They return
 * true once the copy completes, and false if opening, creating or copying throws.
 */
package com.belraria.backup.util;

import com.belraria.oasis.util.DebugLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class FileOperations {

    public static boolean moveFile(File sourceFile,File destinationFile, boolean shouldUncompress){

        if(!shouldUncompress){
            return moveFile(sourceFile,destinationFile);
        }


        DebugLogger logger = new DebugLogger(FileOperations.class);
        InputStream in = null;
        FileOutputStream out = null;
        boolean fSuccess =false;

        try{
            File destFileParentDir = destinationFile.getParentFile();


            in = new GZIPInputStream(new FileInputStream(sourceFile));


            // A failure to create parent directories is only logged; the copy still goes on and
            // fails if the output file cannot be opened.
            if(destFileParentDir.exists()==false) {
                boolean result = destFileParentDir.mkdirs();
                if(!result) {
                    logger.severe("Error creating the subfolders" + destFileParentDir.getAbsolutePath());
                }
            }

            out = new FileOutputStream(destinationFile);

            byte[] buffer = new byte[100];
            int bytesRead;

            // Copies decompressed bytes until read returns -1; a truncated source throws mid-copy,
            // leaving a partial destination and the source in place.
            while ((bytesRead = in.read(buffer)) > -1) {

                out.write(buffer, 0, bytesRead);
            }



            // Success is set before the source is deleted, so a move whose delete fails still
            // returns true; File.delete reports most failures by returning false, which is not
            // checked.
            fSuccess =true;


            try{
                sourceFile.delete();
            }catch (SecurityException ex){
                logger.severe("Failed to delete file" + ex.getMessage());
            }




        }catch(Exception ex){
            logger.severe("Failed to copy file" + ex.getMessage());
        }finally{
            try{
                in.close();
                out.close();
            }catch(Exception ex){
                in =null;
                out =null;
            }
        }

        return fSuccess;

    }


    /**
     * Same steps as the decompressing overload without the gzip layer; an existing destination is
     * overwritten by the FileOutputStream.
     */
    public static boolean moveFile(File sourceFile,File destinationFile){

        DebugLogger logger = new DebugLogger(FileOperations.class);
        InputStream in = null;
        FileOutputStream out = null;
        boolean fSuccess =false;

        try{
            File destFileParentDir = destinationFile.getParentFile();

            in = new FileInputStream(sourceFile);

            if(destFileParentDir.exists()==false) {
                boolean result = destFileParentDir.mkdirs();
                if(!result) {
                    logger.severe("Error creating the subfolders" + destFileParentDir.getAbsolutePath());
                }
            }

            out = new FileOutputStream(destinationFile);

            byte[] buffer = new byte[100];
            int bytesRead;

            while ((bytesRead = in.read(buffer)) > -1) {

                out.write(buffer, 0, bytesRead);
            }



            // Set only after the whole source has been copied, so a failure while copying returns
            // false and keeps the source file.
            fSuccess =true;

            try{
                sourceFile.delete();
            }catch (SecurityException ex){
                logger.severe("Failed to delete file" + ex.getMessage());
            }




        }catch(Exception ex){
            logger.severe("Failed to copy file" + ex.getMessage());
        }finally{
            try{
                in.close();
                out.close();
            }catch(Exception ex){
                in =null;
                out =null;
            }
        }

        return fSuccess;

    }


}
