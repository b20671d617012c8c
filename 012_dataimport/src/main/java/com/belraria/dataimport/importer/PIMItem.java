package com.belraria.dataimport.importer;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;

import java.io.IOException;
import java.io.Reader;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** both VCard and ICalendarEvent are migration items. */
public abstract class PIMItem {
    /**
     * Set by subclasses; PIMImporter compares it with "Contact", "Calendar", "Memo" and "Task".
     */
    protected String pimType;
	protected String[] lines;
	protected static final Pattern reLineBreak = Pattern.compile("\n",Pattern.MULTILINE);
	protected static final Pattern reCRLFfollowedBySingleWhiteSpace = Pattern.compile("\n[ \t]",Pattern.MULTILINE);

	// convert DOS line-endings to UNIX line-endings for simplicity of parsing
	protected static final Pattern regexConvertToUnixNewlines = Pattern.compile("\r\n",Pattern.MULTILINE);
	
	/**
	 * Per instance, so nesting state is never shared between items.
	 */
	protected Stack<String> stack = new Stack<String>();

	/** PIMItemMatcher contains a Class and a Pattern.  create new instances of Class if its Pattern matches. */
	protected static final class PIMItemMatcher {
		private Class<? extends PIMItem> itemClass;
		private Pattern regex;
		
		/** @param regexString 	regular expression used to determine if an unfoldedPIMItem is of type compiledItemClass
		 */
		public PIMItemMatcher(Class<? extends PIMItem> itemClass, String regexString) {
			this.itemClass = itemClass;
			// DOTALL lets ".*" span lines and MULTILINE lets ^ and $ match at each line, so the
			// matchers can find BEGIN lines anywhere after the first.
			regex = Pattern.compile(regexString,Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
		}
		
		/** @param unfoldedMigrationItemString - if unfoldedMigrationItemString can be matched against regex, return true */
		public boolean isMatch(String unfoldedMigrationItemString) {
			Matcher matcher = regex.matcher(unfoldedMigrationItemString);
			// matches() needs the whole string to fit, which the trailing ".*" in each pattern
			// allows.
			return matcher.matches();
		}
		
		public PIMItem newInstance(String unfoldedMigrationItemString) throws Exception {
			PIMItem result = null;
			try {
				// Needs an accessible no-argument constructor in each subclass.
				result = itemClass.newInstance();
			}
			catch(InstantiationException e) {
				throw new Exception(e.getMessage());
			} catch (IllegalAccessException e) {
				throw new Exception(e.getMessage());
			}
			
			result.setItemString(unfoldedMigrationItemString);
			return result;
		}
		
        public static void pause1() {
            try {
                System.in.read();
            } catch (IOException e) {
                
            }
        }
	}

	// set up list of available matchers.
	protected static final PIMItemMatcher[] matchers = {new PIMItemMatcher(VCard.class, "^BEGIN:\\s*VCARD\\s*$.*"),
													  new PIMItemMatcher(VTodo.class, "^BEGIN:\\s*VCALENDAR$.*^BEGIN:\\s*VTODO$.*"),
													  new PIMItemMatcher(VJournal.class, "^BEGIN:\\s*VCALENDAR$.*^BEGIN:\\s*VJOURNAL$.*"),
													  new PIMItemMatcher(ICalendarEvent.class, "^BEGIN:\\s*VCALENDAR$.*^BEGIN:\\s*VEVENT$.*") };
	
	/** attempt to create some kind of migration item based on this migration item's string.
	 * @return PIMItem of the appropriate class; throws if no matcher matches.
	 */
	public static PIMItem makePIMItem(String pimItemString) throws Exception {
		String unfoldedPIMItemString = null;
		
		unfoldedPIMItemString = unfold(pimItemString);
				
		for(PIMItemMatcher matcher : matchers) {
			if(matcher.isMatch(unfoldedPIMItemString))
				return matcher.newInstance(unfoldedPIMItemString);     
		}
		//invalid file
		throw new Exception("couldn't determine type of migration item: "+ unfoldedPIMItemString);
	}
	
	/** remove lines that are folded, effectively joining lines with preceding whitespace. */
	public static String unfold(String input) {
		Matcher replacer = reCRLFfollowedBySingleWhiteSpace.matcher(input);
		// Example: "NOTE:ab\n cd" becomes "NOTE:abcd"; only one space or tab after the newline is
		// removed.
		return replacer.replaceAll("");
	}
	
	/** set up an array of lines for each line of this migration pimType string. */
	public void setItemString(String unfoldedMigrationItemString) {
		// A trailing '\n' produces no empty last element, since split drops trailing empty
		// strings.
		lines = reLineBreak.split(unfoldedMigrationItemString);
	}
	
	/** save this item generically */
	public final void save() throws ActiveRecordException, Exception {
	    Batch batch = new Batch();
	    // Saves as "local" with no account, in a batch of its own.
	    saveItem(batch, "local", null);
	    batch.execute();	    
	}
	protected abstract void saveItem(Batch batch, String syncChoice, String accountId) throws ActiveRecordException, Exception ;
	
	/** Need to notify the system that a class had been refreshed */
	protected abstract void notifyClassRefreshEvent();
	
    /** convenience wrapper function to read an entire ficalendar events file into one monolithic String, in memory */
	public static String readAll(Reader in) {
		int			BUFFER_SIZE	= 1024;
		StringBuffer	contents	= new StringBuffer();
		char[]			buffer		= new char[BUFFER_SIZE];
		
        int len;
		try {
			// A read error is ignored, returning whatever was read so far.
			while((len = in.read(buffer)) > 0)
				contents.append(buffer, 0, len);
		}
		catch(IOException e) { 
		}
		
		// return string normalized with UNIX newlines
		Matcher  replacer = regexConvertToUnixNewlines.matcher(contents.toString());
		return replacer.replaceAll("\n");
	}
	
	/** macro function for parsing.  when BEGIN:<someString> or END:<someString> found into a MimeDirInfo,
	 *  push someString or pop someString onto the specified Stack.
	 */
	protected boolean adjustStack(MimeDirInfo mimeDirLine) throws Exception {
		if(mimeDirLine.getName().equals("BEGIN")) {
			// Stored upper-cased, while END compares ignoring case.
			stack.push(mimeDirLine.getValue().trim().toUpperCase());
			return true;
		}
		else if(mimeDirLine.getName().equals("END")) {
			String	endValue	= mimeDirLine.getValue().trim();
			
			if(!stack.isEmpty() && stack.peek().equalsIgnoreCase(endValue)) {
				stack.pop();
				return true;
			}
			else
				throw new Exception("invalid migration item: END:" + endValue + " after BEGIN:" + stack.peek());
		}
		
		return false;
	}
}
