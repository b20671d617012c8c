/*
 * Models an e-mail folder as a persisted Folder record. Its own columns (server folder name,
 * depth, sort order, visibility, sync time) are loaded from a ResultSet, and the selectable,
 * settings-changed and out-of-sync states are kept as bits in the inherited flags. Use classifies
 * a folder by matching its name against case-insensitive patterns, and the chosen constant is
 * stored as an ordinal. Subclasses supply append, onMoved and the delete hooks. The static move
 * calls append on the target first and notifies the previous folder only when append returns OK.
 * handleMigration adds the sortType column that the ResultSet constructor reads.
 */
package com.belraria.mail;

import com.belraria.accounts.ActiveRecordFolder;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.pim.Folder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class EmailFolder extends Folder {
	static final long serialVersionUID = 1;
	@SuppressWarnings("hiding")
	protected static final DebugLogger logger = DebugLogger.getLogger(Folder.class.getName());

	private String folderName;
	private boolean topLevel = false;
	private boolean invisible = false;
	private long syncTime = 0;
	private int depth = 0;
	private int sortIndex = 0;
	private int sortType = SORT_BY_DATE_DESC;

	/**
	 * Bit masks inside the inherited flags value; each setter below changes only its own bit and
	 * keeps every other bit as it was.
	 */
	public static final int NOTSELECTABLE       = 0x100;
	public static final int SETTINGSCHANGED    = 0x200;
	public static final int OUT_OF_SYNC       =   0x400;

	/**
	 * Result codes returned by append and onMoved; move treats only OK as success.
	 */
	public static final int NOT_PERMITTED = 0;
	public static final int OK = 1;
	public static final int FAILED = 2;

	/**
	 * Values held in sortType; handleMigration uses SORT_BY_DATE_DESC (0) as the column default,
	 * which matches the field's initial value.
	 */
	public static final int SORT_BY_DATE_DESC 	= 0;
	public static final int SORT_BY_DATE_ASC 	= 1;
	public static final int SORT_BY_SENDER_ASC  = 2;
	public static final int SORT_BY_SENDER_DESC = 3;
	public static final int SORT_BY_SUMMARY_ASC = 4;
	public static final int SORT_BY_SUMMARY_DESC= 5;
	
	// Smart folder names
	public static final String ALLINBOXES_FOLDER_NAME = "All inboxes";
	public static final String ALLUNREAD_FOLDER_NAME = "All unread";
	public static final String ALLFLAGGED_FOLDER_NAME = "All flagged";
		

	/**
	 * Each constant holds case-insensitive patterns that must match the whole folder name,
	 * optionally after leading whitespace; for example "Sent Items" matches SENT and "Deleted
	 * Messages" matches TRASH.
	 */
	public enum Use {
		INBOX(new String[] {"\\s*inbox.*"}),
		SENT(new String[] {"\\s*sent.*"}),
		DRAFTS(new String[] {"\\s*(draft|drafts).*", "\\s*(saved).*"}),
		TRASH(new String[] {"\\s*(trash|deleted messages).*"}),
		JUNK(new String[] {"\\s*(junk|spam).*"}),
		OUTBOX(new String[] {"\\s*outbox.*"}),
		GENERIC(new String[] {".*"}),
		ALLINBOXES(new String[] {"\\_tHiS_sHoUlD_nEvEr_MaTcH_aNyThInG_"});  /* hack! we need a way to always match the folder defined by ALLINBOXES_FOLDER_NAME */

		
		private Pattern[] patterns; 
		
		/**
		 * Patterns are compiled once when the enum is initialised, so each later match reuses
		 * them.
		 */
		Use(String[] patterns) {
			this.patterns = new Pattern[patterns.length];
			for (int i = 0; i < patterns.length; i++) {
				this.patterns[i] = Pattern.compile(patterns[i], Pattern.CASE_INSENSITIVE);
			}
		}
		
		/**
		 * Returns the first constant in declaration order whose patterns match, so earlier
		 * constants win: INBOX to OUTBOX are tried before GENERIC, whose ".*" accepts any name
		 * without a line break, and a name such as "Inbox" therefore never reaches GENERIC.
		 */
		static public Use matchUse(EmailFolder folder) {
			/* Looks at name and determines the use for the
			 * folder pretty much */
			for (Use use : Use.values()) {
				if (use.matches(folder.getName())) {
					return use;
				}
			}
			return GENERIC;
		}
		private boolean matches(String folderName) {
			for (int i = 0; i < patterns.length; i++) {
				Matcher matcher = patterns[i].matcher(folderName);
				if (matcher.matches()) return true;
			}
			return false;
		}
		
		/**
		 * Gives the index of the first matching pattern, or -1 when none match; for DRAFTS,
		 * "Drafts" scores 0 and "Saved items" scores 1.
		 */
		public int matchScore(String folderName) {
			// lower score is better match
			for (int i = 0; i < patterns.length; i++) {
				Matcher matcher = patterns[i].matcher(folderName);
				if (matcher.matches())return i;
			}
			return -1;

		}
	}

	/**
	 * Under the account named "Smart Folders", the three smart-folder display names get fixed
	 * negative backup IDs and other names keep the default. A failure to link the account is only
	 * printed; folderName, the GENERIC use and the EMAIL data type are set regardless.
	 */
	public EmailFolder(String displayName, EmailAccount account, String folderName) {
		super(displayName);
		
		try {
			if (account.getName().equals("Smart Folders")) {
								
				if (displayName.equals(ALLFLAGGED_FOLDER_NAME)) {
					setBackupID(-9999993);
				} else if (displayName.equals(ALLINBOXES_FOLDER_NAME)) {
					setBackupID(-9999991);
				} else if (displayName.equals(ALLUNREAD_FOLDER_NAME)) {
					setBackupID(-9999992);
				}
			}
			
			this.account.set(account);
			
		} catch (ActiveRecordException e) {

			e.printStackTrace();
		}
		this.folderName = folderName;
		useFor(Use.GENERIC);
		dataType = "EMAIL";
	}

	/**
	 * Sets the same use and data type as the main constructor, but no account or folder name.
	 */
	public EmailFolder() {
		useFor(Use.GENERIC);
		dataType = "EMAIL";

	}
	
	@Override
	public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException{
		super.setFromJSONObject(jsonObject);
		
		// Runs after super has applied the JSON, so the cleared sync key is not overwritten by the
		// restored value.
		if(this.creatingOnRestore) this.setSyncKey(null);
	}
	
	/**
	 * Reads each column by name, so all must exist in the row; sortType exists once
	 * handleMigration has run.
	 */
	public EmailFolder(ResultSet rs) throws SQLException {
		super(rs);
		folderName = rs.getString("folderName");
		topLevel = rs.getBoolean("topLevel");
		invisible = rs.getBoolean("invisible");
		depth = rs.getInt("depth");
		sortIndex = rs.getInt("sortIndex");
		syncTime = rs.getLong("syncTime");
		sortType = rs.getInt("sortType");
	}

	/**
	 * Returns null when the query cannot be built, so callers must check before using it.
	 */
	SqlFind<ActiveRecordSlice> getSqlFind(Object... slices) {
		try{
			return folderEntries.sqlAll(Email.class).slices(slices);
		} catch(ActiveRecordException e){
			return null;
		}
	}
	
	public String getFolderName() {
		return folderName;
	}
	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}
	/**
	 * Stores the ordinal, so reordering the Use constants would change the meaning of any ordinal
	 * already held.
	 */
	public void useFor(Use use) {
		this.use = use.ordinal();
	}

	/**
	 * Maps the stored ordinal back to its constant; an ordinal outside the enum gives null.
	 */
	public Use getUse() { 
		for (Use use : Use.values()) {
			if (this.use == use.ordinal()) {
				return use;
			}
		}
		return null;
	}

	@Override
	public EmailAccount getAccount() {
		EmailAccount acct;
		try {
			// Returns null when the lookup fails, after printing the error.
			acct = account.find();
			return acct;
		} catch (ActiveRecordException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void setAccount(EmailAccount account) {
		setAccount(account, null);
	}

	public void setAccount(EmailAccount account, Batch batch) {
		try {
			// Without a batch the link is set at once and a new record is saved; with a batch the
			// change is queued on it and nothing is saved here.
			if (batch == null) {
				this.account.set(account);
				if (isNewRecord())
					save(); // a folder new from the server is stored with its account
			} else {
				this.account.set(batch, account);
			}
		} catch (ActiveRecordException e) {
			e.printStackTrace();
		}
	}

	public boolean isInvisible() {
		return invisible;
	}
	public void setInvisible(boolean invisible) {
		this.invisible = invisible;
	}
	public boolean isTopLevel() {
		return topLevel;
	}
	public void setTopLevel(boolean topLevel) {
		this.topLevel = topLevel;
	}

	public abstract int onMoved(Email msg, EmailFolder folder) throws ActiveRecordException;
	public abstract int append(Email msg) throws ActiveRecordException;
	public abstract void deleteEmail(Email msg);
	public abstract void undeleteEmail(Email msg);

	
	public void delete(Email msg)
	{
		// A deleted message is also marked read, and only the flags and invisible columns are
		// written; a failed update is ignored, so the in-memory change stays.
		msg.setDeleted(true);
		if (!msg.isRead()) {
			msg.setRead(true);
		}
		try{
			msg.update(new String[] {"flags", "invisible"});
		} catch(ActiveRecordException e){
			// ignored
		}
	}

	/* Moves the email into the given folder and notifies the
	 * previous folder when the append succeeded.
	 */
	public static void move(Email msg, EmailFolder folder) throws ActiveRecordException {	
		// The previous folder is read before append runs, so it is still known when onMoved is
		// called afterward; onMoved's result is not used.
		EmailFolder oldFolder = (EmailFolder) msg.folder.get();

		if(folder.append(msg) == OK && oldFolder != null){
			oldFolder.onMoved(msg, folder);
		}
	}

	public static boolean inSameAccount(EmailFolder msgFolder,
			EmailFolder folder)
	{
		// Compares with equals on the first folder's account.
		return msgFolder.getAccount().equals(folder.getAccount());
	}

	public long getSyncTime() {
		return syncTime;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public int getSortIndex() {
		return sortIndex;
	}
	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}

	public int getSortType() {
		return sortType;
	}

	public void setSortType(int sortType) {
		this.sortType = sortType;
	}


	public void setSyncTime(long syncTime) {
		this.syncTime = syncTime;
	}

	public boolean canMoveToTrash()
	{

		return false;
	}
	
	public boolean isSelectable()
	{
		// For example, flags 0x301 have the NOTSELECTABLE bit set, so this returns false;
		// setSelectable(true) then clears that bit, leaving 0x201.
		boolean notSelectable = (this.getFlags() & NOTSELECTABLE) != 0;
		return !notSelectable ;
	}
	
	public void setSelectable(boolean selectable)
	{
		boolean notSelectable = !selectable;
		int flags = this.getFlags();
		if (notSelectable)
			flags |= NOTSELECTABLE;
		else
			flags &=  ~NOTSELECTABLE;

		this.setFlags(flags);
	}

	public boolean isSettingsChanged()
	{
		return (this.getFlags() & SETTINGSCHANGED) != 0;
	}

	public void setSettingsChanged(boolean settingsChanged)
	{
		int flags = this.getFlags();
		if (settingsChanged)
			flags |= SETTINGSCHANGED;
		else
			flags &=  ~SETTINGSCHANGED;

		this.setFlags(flags);
	}

	public void setOutOfSync(boolean outOfSync)
	{
		int flags = this.getFlags();
		if (outOfSync)
			flags |= OUT_OF_SYNC;
		else
			flags &=  ~OUT_OF_SYNC;

		this.setFlags(flags);
	}	

	/**
	 * @return Flag determining if the folder is out of sync
	 */
	public boolean isOutOfSync()
	{
		return (this.getFlags() & OUT_OF_SYNC) != 0;
	}
	
	public static void handleMigration(Migration<ActiveRecordFolder> migration) 
	throws ActiveRecordException
	{
		// The schema change runs only for databases older than version 1; later versions pass
		// through unchanged.
		long oldVersion = migration.getOldVersion();		
		String tableName = ActiveRecord.tableName(ActiveRecordFolder.class);
		if(oldVersion < 1){
			Batch batch = Batch.create(migration.getDatabase());
			// Rows that already exist get sortType 0, date descending, through the column default.
			batch.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN sortType INTEGER DEFAULT " + SORT_BY_DATE_DESC, new Object[0]);
			batch.execute();
		}			
				
	}

}
