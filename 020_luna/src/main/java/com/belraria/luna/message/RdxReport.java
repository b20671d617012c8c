/*
 * Writes a crash report for a throwable to a numbered file, unless running hosted. The number
 * comes from a counter kept in a small text file, which is read once and then held in memory. Each
 * step catches Throwable and prints it to the console instead of letting it propagate.
 */
package com.belraria.luna.message;

import com.belraria.oasis.boot.ConfigRoot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;

public class RdxReport {
  public static final void ReportAppFatal(Throwable x) {
    ReportAppFatal(x, Thread.currentThread());
  }
  
  public static final void ReportAppFatal(Throwable x, Thread t) {
    // If we are in simulator, ignore all the RDX reports as we dont want all this stuff
    // to be created in simulator environment.
    if (ConfigRoot.isHosted()) {
      return;
    }
    try {
      System.out.println("---- @@@ RdxReportAppFatal entered");
      String kReportDir = "/var/javadumps";
      // An exception with an empty stack trace makes index 0 throw; the outer catch prints that
      // and no file is written. With sequence 42 the name is java.42 followed by the class of the
      // top frame.
      String fileName = "java." + RdxGetSeqNumber() + "." + x.getStackTrace()[0].getClassName();
      String filePath = kReportDir + File.separator + fileName;
      try {
        System.out.println("---- @@@ RdxReportAppFatal creating rdx report file: " + filePath);
        // Only the sequence directory is ever created, so if the report directory is missing this
        // open fails and the error is printed.
        FileOutputStream fout = new FileOutputStream(filePath);
        PrintStream pout = new PrintStream(fout);
        pout.println("Thread: " + t.getName()); 
        pout.println("ServiceClass: " + x.getStackTrace()[0].getClassName());
        pout.println("Exception: " + x.getClass().getName());
        pout.println("Message: " + x.getMessage());
        pout.println();
        pout.println("StackTrace:");
        x.printStackTrace(pout);
        pout.println();
        pout.close();
      } catch (Throwable xx) {
        System.err.println("---- @@@ RdxReportAppFatal error writing report file:");
        xx.printStackTrace();
      }
      System.out.println("---- @@@ RdxReportAppFatal exiting");
    } catch (Throwable xxx) {
      System.err.println("---- @@@ RdxReportAppFatal exception:");
      xxx.printStackTrace();
    }
  }

  private RdxReport() {
  }

  private static int gReportSeq = 0;
  
  /**
   * Synchronized so concurrent reports cannot get the same number or interleave writes to the
   * counter file.
   */
  private static synchronized int RdxGetSeqNumber() {
    try {
      String rdxSeqFileDir = "/var/log/rdxd";
      File rdxDir = new File( rdxSeqFileDir );
      // mkdir creates only the last directory level and its result is not checked; a later failure
      // is caught below.
      if (!rdxDir.exists()) {
        // Create the directory, we may take a performance hit, but at least
        // we will get some stuff logged.
        rdxDir.mkdir();
      }
      String filePath = rdxSeqFileDir + File.separator + "rdxSeqNum.txt";
      FileReader fIn;
      BufferedReader dIn;
      String seqStr;
      FileOutputStream fOut;
      PrintStream dOut;

      File fileSpec = new File(filePath);
      // Zero means the counter is not loaded yet: the file is read on the first call, and read
      // again if it held 0 or could not be parsed.
      if (gReportSeq == 0) {
        try {
          if (fileSpec.exists()) { // this does not exist first time in
            fIn = new FileReader(fileSpec);
            dIn = new BufferedReader(fIn);
            seqStr = dIn.readLine();
            if (seqStr != null) {
              gReportSeq = Integer.parseInt(seqStr);
            } else {
              System.err.println("---- @@@ RdxGetSeqNumber readLine failed");
            }
            dIn.close();
          }
        } catch (Throwable xx) {
          System.err.println("---- @@@ RdxGetSeqNumber read file error:");
          xx.printStackTrace();
        }
      }
      // Example: if the file holds 41, the first call returns 42 and rewrites the file with 42;
      // with no file, the first number is 1.
      gReportSeq++;
      try {
        fOut = new FileOutputStream(fileSpec);
        dOut = new PrintStream(fOut);
        dOut.println(gReportSeq);
        dOut.close();
      } catch (Throwable xx) {
        System.err.println("---- @@@ RdxGetSeqNumber write file error:");
        xx.printStackTrace();
      }
    } catch (Throwable x) {
      System.err.println("---- @@@ RdxGetSeqNumber error:");
      x.printStackTrace();
    }
    // The value is returned even if the write failed, so numbers stay unique within this run.
    return gReportSeq;
  }

}
