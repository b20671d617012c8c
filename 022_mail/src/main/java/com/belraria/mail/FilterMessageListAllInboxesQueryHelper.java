/*
 * Supplies the count, page and keyed-page queries for a text-filtered message list over emails
 * that are not invisible, in folders whose use column is 0. The setters store the two filter
 * strings, and each getter copies them into the first four parameter slots. The setters must
 * therefore run before a getter, or those slots receive null. Each getter fills the parameter
 * array of the statement built in setupStatements and returns that same object.
 */
package com.belraria.mail;

import com.belraria.oasis.activerecord.SqlFindBase;
import com.belraria.oasis.activerecord.SqlFindString;

import org.json.JSONObject;

public class FilterMessageListAllInboxesQueryHelper extends
		MessageListAllInboxesQueryHelper {
	/**
	 * Bound to the first and third LIKE placeholders (summary and recipient display name);
	 * regularWordFilter goes to the second and fourth.
	 */
	protected String firstWordFilter;
	protected String regularWordFilter;

	public FilterMessageListAllInboxesQueryHelper() {
		super();
	}

	public void setFirstWordFilterString(String filterString) {
		firstWordFilter = filterString;
	}

	public void setRegularWordFilterString(String filterString) {
		regularWordFilter = filterString;
	}

	@Override
	public SqlFindBase getCountStatement(JSONObject param) {
		// The count query has no paging placeholders, so these four slots are all it has.
		Object[] params = countStatement.getParams();
		params[0] = firstWordFilter;
		params[1] = regularWordFilter;
		params[2] = firstWordFilter;
		params[3] = regularWordFilter;
		return countStatement;
	}

	@Override
	public SqlFindBase getSimpleFindStatement(JSONObject param) {
		// Slots 4 and 5 remain for the LIMIT and OFFSET placeholders.
		Object[] params = simpleStatement.getParams();
		params[0] = firstWordFilter;
		params[1] = regularWordFilter;
		params[2] = firstWordFilter;
		params[3] = regularWordFilter;
		return simpleStatement;
	}

	@Override
	public SqlFindBase getKeyedSameOffsetFindStatement(JSONObject param,
			Object currentItem) {
		// Slot 4 takes the whole current item for the keyed condition. The text-sorted subclasses
		// override this to bind the key's text and timestamp separately.
		Object[] keyedParams = sameTopStatement.getParams();
		keyedParams[0] = firstWordFilter;
		keyedParams[1] = regularWordFilter;
		keyedParams[2] = firstWordFilter;
		keyedParams[3] = regularWordFilter;
		keyedParams[4] = currentItem;
		return sameTopStatement;
	}

	@Override
	public SqlFindBase getKeyedSameEndFindStatement(JSONObject param,
			Object currentItem) {
		Object[] keyedParams = sameEndStatement.getParams();
		keyedParams[0] = firstWordFilter;
		keyedParams[1] = regularWordFilter;
		keyedParams[2] = firstWordFilter;
		keyedParams[3] = regularWordFilter;
		keyedParams[4] = currentItem;
		return sameEndStatement;
	}

	@Override
	protected void setupStatementStrings() {
		// The inner join yields one row per recipient. The inner DISTINCT collapses those, so this
		// counts emails rather than email-recipient pairs. Emails with no recipient row are
		// dropped by the join.
		countStatementStr = ("SELECT count(*) FROM (SELECT DISTINCT J1.id"
				+ " FROM com_belraria_mail_Email AS J1"
				+ " INNER JOIN (SELECT id FROM com_belraria_pim_Folder WHERE use = 0)"
				+ " AS J2 ON J2.id = J1.com_belraria_accounts_ActiveRecordFolder_id"
				+ " AND J1.invisible=0 INNER JOIN com_belraria_pim_Recipient"
				+ " AS J3 ON J1.id  = J3.com_belraria_pim_FolderEntry_id WHERE"
				+ " J1.summary LIKE ? OR J1.summary LIKE ? OR J3.displayName LIKE ? OR J3.displayName LIKE ?)");

		// DISTINCT for the same reason as in the count; here OFFSET ? is bound directly, with no
		// -1 adjustment.
		simpleStatementStr = ("SELECT DISTINCT"
				+ " J1.id AS id,"
				+ " J1.displayName AS displayName,"
				+ " J1.sortDisplayName AS sortDisplayName,"
				+ " J1.flags AS flags,"
				+ " J1.summary AS summary,"
				+ " J1.sortSummary AS sortSummary,"
				+ "  previewText,"
				+ " J1.timeStamp AS timeStamp,"
				+ " J1.priority AS priority"
				+ " FROM com_belraria_mail_Email AS J1"
				+ " INNER JOIN (SELECT id FROM com_belraria_pim_Folder WHERE use = 0)"
				+ " AS J2 ON J2.id = J1.com_belraria_accounts_ActiveRecordFolder_id"
				+ " AND J1.invisible=0"
				+ " INNER JOIN com_belraria_pim_Recipient AS J3 ON J1.id  = J3.com_belraria_pim_FolderEntry_id"
				+ " WHERE J1.summary LIKE ?"
				+ " OR J1.summary LIKE ?"
				+ " OR J3.displayName LIKE ?"
				+ " OR J3.displayName LIKE ?"
				+ "REPLACE_PATTERN" + " LIMIT ? OFFSET ?");

		// The LIKE group is bracketed so any AND condition after it restricts the whole OR group,
		// not only the last LIKE.
		sameTopStatementStr = ("SELECT DISTINCT "
				+ "J1.id AS id, "
				+ "J1.displayName AS displayName, "
				+ "J1.sortDisplayName AS sortDisplayName, "
				+ "J1.flags AS flags, "
				+ "J1.summary AS summary, "
				+ "J1.sortSummary AS sortSummary, "
				+ " previewText, "
				+ "J1.timeStamp AS timeStamp, "
				+ "SORT_KEY_PATTERN, "
				+ "J1.priority AS priority "
				+ "FROM com_belraria_mail_Email AS J1 "
				+ "INNER JOIN (SELECT id FROM com_belraria_pim_Folder WHERE use = 0) AS J2 "
				+ "ON J2.id = J1.com_belraria_accounts_ActiveRecordFolder_id AND J1.invisible=0 "
				+ "INNER JOIN com_belraria_pim_Recipient AS J3 "
				+ "ON J1.id  = J3.com_belraria_pim_FolderEntry_id WHERE "
				+ "(J1.summary LIKE ? OR J1.summary LIKE ? OR J3.displayName LIKE ? OR J3.displayName LIKE ?)"
				+ "REPLACE_PATTERN" + " LIMIT ? OFFSET ?");
		sameEndStatementStr = ("SELECT DISTINCT "
				+ "J1.id AS id, "
				+ "J1.displayName AS displayName, "
				+ "J1.sortDisplayName AS sortDisplayName, "
				+ "J1.flags AS flags, "
				+ "J1.summary AS summary, "
				+ "J1.sortSummary AS sortSummary, "
				+ " previewText, "
				+ "J1.timeStamp AS timeStamp, "
				+ "SORT_KEY_PATTERN, "
				+ "J1.priority AS priority "
				+ "FROM com_belraria_mail_Email AS J1 "
				+ "INNER JOIN (SELECT id FROM com_belraria_pim_Folder WHERE use = 0) AS J2 "
				+ "ON J2.id = J1.com_belraria_accounts_ActiveRecordFolder_id AND J1.invisible=0 "
				+ "INNER JOIN com_belraria_pim_Recipient AS J3 "
				+ "ON J1.id  = J3.com_belraria_pim_FolderEntry_id WHERE "
				+ "(J1.summary LIKE ? OR J1.summary LIKE ? OR J3.displayName LIKE ? OR J3.displayName LIKE ?)"
				+ "REPLACE_PATTERN" + " LIMIT ? OFFSET ?");
	}

	@Override
	protected void setupStatements() {
		classesToObserve.add(Email.class);
		classesToObserve.add(EmailFolder.class);

		// Slot counts follow the placeholders: 4 for the count, 4 plus LIMIT and OFFSET for the
		// simple list, and one more for the current item in the keyed statements.
		countStatement = new SqlFindString();
		countStatement.setParams(new Object[4]);
		simpleStatement = new SqlFindString();
		simpleStatement.setParams(new Object[6]);

		sameTopStatement = new SqlFindString();
		sameTopStatement.setParams(new Object[7]);
		sameEndStatement = new SqlFindString();
		sameEndStatement.setParams(new Object[7]);
	}

}
