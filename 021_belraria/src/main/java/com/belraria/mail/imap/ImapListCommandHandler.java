/*
 * Turns the untagged responses of an IMAP LIST or XLIST command into ImapFolder objects and
 * appends them to the folders list that the caller passes in. Each "* LIST" or "* XLIST" line is
 * read in this order: attribute list, hierarchy delimiter, then folder name, and the name is
 * decoded before use. When a line names the inbox, the state machine's existing mail folder is
 * reused, and a changed folder id is saved to it. Any other name yields a new folder whose parent
 * or top-level status comes from the delimiter and the root prefix.
 */
package com.belraria.mail.imap;

import com.belraria.mail.EmailAccount;
import com.belraria.mail.EmailFolder;
import com.belraria.mail.EmailFolder.Use;
import com.belraria.mail.MessageParseException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.oasis.activerecord.ActiveRecordException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;

public class ImapListCommandHandler extends ImapCommandHandler {
	final ImapSyncStateMachine stateMachine;
	final List<ImapFolder> folders;
	final String root;
	final boolean xlist;
    /**
     * Position i in this array selects the i-th constant of EmailFolder.Use, so the order here
     * must follow that enum's declaration order.
     */
    String[] xlist_names = { "\\inbox", "\\sent", "\\drafts", "\\trash", "\\spam" };

	public ImapListCommandHandler(ImapSyncStateMachine state, 
			ImapProtocolClient client, 
			String root, 
			String cmd, List<ImapFolder> folders) 
	throws InterruptedIOException, IOException {
		super(client, cmd);
		this.stateMachine = state;
		this.folders = folders;
		this.root = root;
		// Fixes which untagged keyword the handler accepts; a command such as "XLIST \"\" *" sets
		// it true and "LIST \"\" *" leaves it false.
		xlist = cmd.toLowerCase().startsWith("xlist");
	}

	@Override
	boolean handleUntaggedResponse(String line) 
		throws SyncFailedException {
		if (line == null)
			return false;
		if (!line.startsWith("* ")) {
			return false;
		}
		line = fetchLiterals(line);
		if (line == null)
			return false;
		// The first word runs from index 2 up to the next space, so "* LIST (\\HasNoChildren) ..."
		// gives "list" after lowercasing.
		int tag_index = line.indexOf(' ', 2);
		String first_word_lower;
		if (tag_index > 0) {
			first_word_lower = line.substring(2, tag_index).toLowerCase();
		} else {
			first_word_lower = line.substring(2).toLowerCase();
		}
		if (!first_word_lower.equals( xlist ? "xlist" : "list" ))
			return false;
		ImapParser parser = new ImapParser(line);
		parser.skipChar(2); // skip "* "
		try {
			String s = parser.readAtom(-1);
			char delim = 0;
			if (!s.equalsIgnoreCase( xlist ? "xlist" : "list")) {
				logger.fine(( xlist ? "XLIST" : "LIST" ) + " expected but got " + line);
			}
			s = parser.readList(true);
			String properties = s.toLowerCase();
			// Attributes are matched on the lowercased list, so "\\Noselect" and "\\NoSelect" both
			// make the folder unselectable.
			boolean folderIsSelectable = (properties.contains("\\noselect") == false);
			s = parser.readString();
			if (s == null)
				delim = 0;
			else {
				if (s.length() > 1) {
					logger.fine("Delimiter longer than 1 char?" + line);
				}
				// A NIL delimiter comes back as null and leaves delim at 0, so lastIndexOf below
				// finds no delimiter and the folder becomes top level.
				delim = s.charAt(0);
			}
			s = parser.readFoldername();
			s = ImapProtocolClient.decodeFolderName(s);
			EmailAccount acct = stateMachine.acct;
			Use suggestedUse = EmailFolder.Use.GENERIC;
			if (xlist) {
			    for (int i=0; i<xlist_names.length; i++) {
			        if (properties.contains(xlist_names[i])) {
			            // The first matching attribute wins, so a list that holds both "\\inbox"
			            // and "\\sent" maps to the constant at index 0.
			            suggestedUse = Use.values()[i];
			            break;
			        }
			    }
			} else {
			    if (s.equalsIgnoreCase("inbox"))
			        suggestedUse = Use.INBOX;
			}
			if (suggestedUse == Use.INBOX) {
				ImapFolder f = stateMachine.mailFolder;
				if (logger.isFinerLoggable)
					logger.finer(client.getProcessName() + ", using existing inbox for: " + s);
				folders.add(f);
				// The id is rewritten and saved only when the server's inbox name differs from it;
				// a failed save is logged and the in-memory change is kept.
				if (!s.equals(f.getFolderId())) {
					logger.warning(client.getProcessName() 
							+ ", updating folderId for inbox from " + f.getFolderId() 
							+ " to: " + s);
					f.setFolderId(s);
					try {
						f.update(new String[] {"folderId"});
					} catch (ActiveRecordException e) {
						logger.warning("updating folderId", e);
					}
				}
			} else {
				ImapFolder f = new ImapFolder();
				f.setFolderName(s);
				f.setSelectable(folderIsSelectable);
				// With delim '/' and the name "Work/Projects", last is 4, the name becomes
				// "Projects" and the parent id "Work"; if root is "Work/", the folder is top level
				// instead.
				int last = s.lastIndexOf(delim);
				if (last > 0) {
					f.setName(s.substring(last + 1));
					String parentNameWithDelimiter = s.substring(0, last + 1);
					if (parentNameWithDelimiter.equals(root)) {
						f.setTopLevel(true);
					} else {
						f.setParentId(s.substring(0, last));
					}
				} else {
					f.setName(s);
					f.setTopLevel(true);
				}
                if (xlist)
                    f.useFor(suggestedUse);
				f.setSyncType(3);
				f.setSyncFrequencyMins(20);
				f.setInitialLoad(100000);
				// The id is the full decoded name, the same form that setParentId receives for
				// children, so a child's parent id equals its parent's folder id.
				f.setFolderId(f.getFolderName());
				if (logger.isFinerLoggable)
					logger.finer(client.getProcessName() + ", new folder in " + acct.getName() + "'s hierarchy: " + s);
				folders.add(f);
			}
		} catch (MessageParseException e) {
			logger.warning("", e);
		}
		// True marks the line as consumed even when a parse error was only logged.
		return true;
	}

}
