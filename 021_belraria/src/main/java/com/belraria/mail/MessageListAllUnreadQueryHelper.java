package com.belraria.mail;

/**
 * MessageListAllUnreadQueryHelper returns the unread, visible Email rows of every folder whose use is
 * not 3, with the structure and sort orders of MessageListAllFlaggedQueryHelper: its statements, with
 * the unread filter (flag bit 1 clear) in place of the flagged one.
 */
public class MessageListAllUnreadQueryHelper extends MessageListAllFlaggedQueryHelper {

	@Override
	protected void setupStatementStrings() {
		// The parent's statements are built first; this class only edits their text.
		super.setupStatementStrings();
		countStatementStr = unread(countStatementStr);
		simpleStatementStr = unread(simpleStatementStr);
		sameTopStatementStr = unread(sameTopStatementStr);
		sameEndStatementStr = unread(sameEndStatementStr);
	}

	private static String unread(String statement) {
		// Plain text replacement: if a parent statement lacks this exact text, it is left as is
		// and keeps the flagged filter.
		return statement.replace("(flags&32)!=0", "(flags&1)=0");
	}
}
