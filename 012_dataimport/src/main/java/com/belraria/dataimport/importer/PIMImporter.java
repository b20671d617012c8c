/*
 * Imports a text stream of vCard and iCalendar entries. The constructor counts each item kind in
 * the source file with grep. importLineByLine splits the stream on blank lines, and importPIMItem
 * parses each chunk through PIMItem.makePIMItem and saves it into a Batch. Progress counts live in
 * the caller's PIMItems. The pending Batch, the first unflushed item and the last flush time are
 * static, so every instance shares them. The batch is executed and a class refresh is fired at
 * most once every five seconds, and once more for the final chunk.
 */
package com.belraria.dataimport.importer;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.pim.Contact;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

public class PIMImporter {
	protected static final Pattern reLineBreak = Pattern.compile("\n",Pattern.MULTILINE);
	protected static final Pattern reCRLFfollowedBySingleWhiteSpace = Pattern.compile("\n[ \t]",Pattern.MULTILINE);

    private static final DebugLogger logger = DebugLogger.getLogger(PIMImporter.class.getName());

	private PIMItems pimItems = null;
	/**
	 * Time in milliseconds of the last flush. A value of 0 makes the next counted item flush at
	 * once, because any current time minus 0 is far above 5000.
	 */
	private static long lastUpdate = 0;
	/**
	 * First item saved since the last flush. Only its notifyClassRefreshEvent is called when the
	 * batch is executed, and then it is cleared.
	 */
	private static PIMItem lastMigrationPIMItem;
	/**
	 * Collects saves across calls and instances until a flush executes it. importPIMItem creates
	 * it lazily.
	 */
	private static Batch currentBatch;
	private BaseStatusNotifier notifier = null;

	/**
	 * The totals are counted from fileName right away, so the file must be readable at
	 * construction. When no notifier is given the field stays null and every status call is
	 * skipped.
	 */
	public PIMImporter(String fileName, PIMItems pimItemValues, BaseStatusNotifier statusNotifier) {
		pimItems = pimItemValues;
		
		if (statusNotifier != null) {
		    notifier = statusNotifier;	
		}
			
		setPIMItems(fileName);
	}
	 
	/**
	 * Runs grep -ic once per pattern, which prints the number of lines containing that text in any
	 * letter case, and stores each number as the matching total. Returns null for a blank name or
	 * a null process, and a set with all totals 0 when the path is not a regular file.
	 */
	public static PIMItems getPIMItems(String fileName) {
		if(fileName == null || fileName.trim().length() == 0) {
			logger.severe("Null or empty file name");
			return null;
		}
		
		PIMItems items = new PIMItems();
		Runtime runTime = null;
		Process p = null;
		File f = null;
		BufferedReader input = null; 
		String line; 
		int total;
		String[] patterns = {"BEGIN:VCARD", "BEGIN:VEVENT", "BEGIN:VTODO", "BEGIN:VJOURNAL"};
		
		try {			
			f = new File(fileName);
			if(!f.exists() || !f.isFile())
					return items;
			
			runTime = Runtime.getRuntime();
					
			for(int i = 0; i < patterns.length; i++) {				
				p = runTime.exec(new String[] { "/bin/grep", "-ic", patterns[i], fileName });
							
				if (p == null) {
					logger.severe("Null process to count items in file: " + patterns[i]);
					return null;
				}

	        input = new BufferedReader(new InputStreamReader(p.getInputStream()));
	        line = null;
	        while ((line = input.readLine()) != null) {
	        	// A line that is not a number throws NumberFormatException, which is not caught
	        	// here and leaves getPIMItems.
	        	total = Integer.parseInt(line);
	        	if ("BEGIN:VCARD".equals(patterns[i]))
		        	items.setTotalContacts(total);
	        	else if ("BEGIN:VEVENT".equals(patterns[i]))
	        		items.setTotalEvents(total);
	        	else if ("BEGIN:VTODO".equals(patterns[i]))
	        		items.setTotalTasks(total);
	        	else if ("BEGIN:VJOURNAL".equals(patterns[i]))
	        		items.setTotalMemos(total);
	        }
	        try {
				// grep exits with 1 when no line matches, so a kind absent from the file also logs
				// this message, after its total of 0 has been stored.
				if (p.waitFor() != 0 && p.exitValue() != 0) {
					logger.severe("Could not count items: " + patterns[i]);
				}
			} catch (InterruptedException e) {
				logger.severe("Could not count items: " + patterns[i], e);
			}
			}
		} catch (IOException ioe) {
			logger.severe("Could not count items: " + fileName, ioe);
		} finally {
	        try {
	        	if (input != null) input.close();
	        }
	        catch(IOException ioe) {
	            logger.severe("Could not close bufferedreader");
	        }
		}
	    
		return items;
	}

	/**
	 * Copies only the four totals into the caller's object and leaves its saved counts untouched.
	 * On a null result the totals keep their earlier values.
	 */
	private void setPIMItems(String fileName){
		PIMItems items = getPIMItems(fileName);
		if (items != null) {
			pimItems.setTotalContacts(items.getTotalContacts());
			pimItems.setTotalEvents(items.getTotalEvents());
			pimItems.setTotalMemos(items.getTotalMemos());
			pimItems.setTotalTasks(items.getTotalTasks());
		}
	}

	/**
	 * True when each saved count equals its total. For example, totals of 3 contacts and 0 of
	 * everything else, with 3 contacts saved, give true. A saved count above its total gives
	 * false.
	 */
	private boolean isDataTransferDone() {
		if (pimItems.getSavedContacts() == pimItems.getTotalContacts() && 
		    pimItems.getSavedEvents() == pimItems.getTotalEvents() &&
		    pimItems.getSavedMemos() == pimItems.getTotalMemos() &&
		    pimItems.getSavedTasks() == pimItems.getTotalTasks())
			return true;
		
		return false;
	}
	
	/**
	 * An empty chunk skips parsing, yet with lastItem set it still flushes the pending batch. Both
	 * exception kinds are logged and rethrown, which ends the whole import in importLineByLine.
	 */
	protected void  importPIMItem(String pimItemString, String syncChoice, String accountId,  boolean lastItem) throws ActiveRecordException, Exception {
	    int currentTotal = -1;
	    int totalItems = -1;
		
	    if (pimItemString.length() != 0) {
			try {
				PIMItem migrationItem = PIMItem.makePIMItem(pimItemString);
				if (migrationItem != null) {
				    
				    // contacts and calendar events are not imported for yahoo
				    if((("Contact".equals(migrationItem.pimType) && "yahoo".equalsIgnoreCase(syncChoice)) ||
				       ("Calendar".equals(migrationItem.pimType) && "yahoo".equalsIgnoreCase(syncChoice)))) {
				        return;     
				        }
				    // The batch outlives this call, so saves accumulate here until a throttled
				    // flush or the final chunk executes it.
				    if (currentBatch == null) {
				        currentBatch = new Batch();
				    }
				    migrationItem.saveItem(currentBatch, syncChoice, accountId);				
				    // Raises the saved count for the item's kind. Any other type leaves
				    // currentTotal at -1, so it never triggers a flush by itself.
				    if ("Contact".equals(migrationItem.pimType)) {
	                    totalItems = pimItems.getTotalContacts();
	                    currentTotal = pimItems.getSavedContacts() + 1;
	                    pimItems.setSavedContacts(currentTotal);
	                } else if ("Calendar".equals(migrationItem.pimType)) {
	                    totalItems = pimItems.getTotalEvents();
	                    currentTotal = pimItems.getSavedEvents() + 1;
	                    pimItems.setSavedEvents(currentTotal);
	                } else if ("Memo".equals(migrationItem.pimType)) {
	                    totalItems = pimItems.getTotalMemos();
	                    currentTotal = pimItems.getSavedMemos() + 1;
	                    pimItems.setSavedMemos(currentTotal);
	                } else if ("Task".equals(migrationItem.pimType)) {
	                    totalItems = pimItems.getTotalTasks();
	                    currentTotal = pimItems.getSavedTasks() + 1;
	                    pimItems.setSavedTasks(currentTotal);
	                }	
				    if (lastMigrationPIMItem == null) {
				        lastMigrationPIMItem = migrationItem;
				    }
				    
				    // A kind whose grep total is 0 never passes this test, so its items wait in
				    // the batch until a later item or the final chunk flushes them. With
				    // lastUpdate at 0 the first counted item flushes at once; later ones flush
				    // only after another 5000 ms has passed.
				    if (currentTotal > 0 && totalItems > 0) {
    			        if ((System.currentTimeMillis() - lastUpdate) >= 5000) {
    			            lastUpdate = System.currentTimeMillis();
    			            if (notifier != null) {
    			                notifier.notifyCurrentStatus(currentTotal, totalItems, migrationItem.pimType, isDataTransferDone());
    			            }
    			            if (lastMigrationPIMItem != null) {
    			                lastMigrationPIMItem.notifyClassRefreshEvent();
    			                lastMigrationPIMItem = null;
    			            }
    			            if (currentBatch != null) {
    	                        currentBatch.execute();
    	                        currentBatch = null;
    	                    }
    			        }
        			    currentTotal = -1;
    			        totalItems = -1;
				    }
				}
			}
			catch(ActiveRecordException e) {
			    logger.severe("Could not import item", e);
			    throw e;
			} 
			catch(Exception e) {
			    logger.severe("Could not import item", e);
			    throw e;
			}
	    }
		if (lastItem) {
		    if (currentBatch != null) {
                currentBatch.execute();
                currentBatch = null;
            }
	        if (lastMigrationPIMItem != null) {
	            lastMigrationPIMItem.notifyClassRefreshEvent();
	            lastMigrationPIMItem = null;
	        }
		}
	}
	
	public void importPIMtems(BufferedInputStream pimItemsFile) throws Exception{
		importLineByLine(pimItemsFile, null, null);
	}
	
	public void importPIMtems (BufferedInputStream pimItemsFile, String syncChoice, String accountId)  throws Exception{
	    // Resets the throttle so the first counted item of this import reports and flushes
	    // immediately. The one-argument form keeps the previous import's time.
	    lastUpdate = 0;
	    importLineByLine(pimItemsFile, syncChoice, accountId);
	}
	/** import migration items line-by-line. */
	protected void importLineByLine(InputStream pimItemsStream, String syncChoice, String accountId) throws ActiveRecordException, IOException, Exception {
		String	line = "";
		String pimItemString = "";
		BufferedReader reader = new BufferedReader(new InputStreamReader(pimItemsStream));
		// An initial status of 0 of 0 is sent before anything is read.
		if (notifier != null)
		    notifier.notifyCurrentStatus(0,0,null,false);
		
		try {
			while((line = reader.readLine()) != null) {
			    // Chunks are separated by empty lines. Each nonempty line is kept with a trailing
			    // newline, so the fold pattern in PIMItem can still find a newline followed by a
			    // space or tab.
			    if (line.length() != 0) {
			        pimItemString += line + '\n';
			    }
			    else {
					// Consecutive blank lines pass an empty string here, which importPIMItem
					// skips.
					importPIMItem(pimItemString, syncChoice, accountId, false);
					pimItemString = "";
				}
			}
			// The remainder after the last blank line is imported with lastItem true. This
			// executes any pending batch and fires the pending refresh, even when the remainder is
			// empty.
			importPIMItem(pimItemString, syncChoice, accountId, true);	
			if(notifier != null)
			    notifier.notifyDoneStatus();
			
			// Reached only when every chunk was imported without an exception.
			Contact.postProcess(false);
		} catch(IOException e) {
            // Each failure is logged and reported as IMPORT_ERROR instead of being thrown, so the
            // caller sees no exception, and the done status and Contact.postProcess are skipped.
            logger.severe("Could not import item", e);
			if(notifier != null)
			    notifier.notifyError("IMPORT_ERROR");
		} 
		catch (ActiveRecordException e) {
		    logger.severe("Could not import item", e);
			if(notifier != null)
			    notifier.notifyError("IMPORT_ERROR");
		}
		catch (Exception e) {
		    logger.severe("Could not import item", e);
			if(notifier != null)
			    notifier.notifyError("IMPORT_ERROR");
		}
	}
	
}
