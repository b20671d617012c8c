/*
 * Base for query helpers that build four SQL statements for a mail message list: a count and three
 * paged finds. Subclasses fill the four template strings and create the four SqlFindBase objects;
 * setSortOrder then puts a sortKey column and an order-specific WHERE tail and ORDER BY into each
 * find template and hands the result to its statement. A sort order is an index from 0 to 5 into
 * parallel tables, one entry per order. The simple statement lists from an offset, while the
 * same-top and same-end statements continue from a given sort key, forward or backward.
 */
package com.belraria.mail;

import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.SqlFindBase;
import com.belraria.oasis.activerecord.SqlFindQueryHelper;
import com.belraria.oasis.boot.ConfigRoot;

import java.util.ArrayList;
import java.util.List;

public abstract class MailFolderQueryHelper implements SqlFindQueryHelper {
	// these must be filled in by subclasses!!!
	protected List<Class<? extends ActiveRecordBase>> classesToObserve; 
	
	/**
	 * Separates the text and timestamp parts of a text sort key; e.g. a sender sort builds "alice
	 * (*) 1000" from sortDisplayName alice and timeStamp 1000, and the ascending-text subclass
	 * splits keys again at this string.
	 */
	protected static final String SORT_KEY_DIVIDER = " (*) ";
	/**
	 * Length of the divider (5), used to step past it when taking the timestamp part of a key.
	 */
	protected static final int SORT_KEY_DIVIDER_LENGTH = SORT_KEY_DIVIDER.length();
	
	/**
	 * Placeholder in each find template that setSortOrder replaces with the chosen order's sortKey
	 * column expression.
	 */
	protected static final String SORT_KEY_PATTERN = "SORT_KEY_PATTERN";
	/**
	 * Placeholder inside the keyed WHERE tails that the order-by getters replace with
	 * LOCALIZED_SORT_STR before the tail is put into a template.
	 */
	protected static final String LOCALIZED_SORT_PATTERN = "LOCALIZED_SORT_PATTERN";
	/**
	 * Empty when ConfigRoot.isHosted() is true, so the sortKey comparison then carries no COLLATE
	 * clause. The tables below are indexed by the sort order, so each must keep six entries in the
	 * same order.
	 */
	protected static final String LOCALIZED_SORT_STR = (ConfigRoot.isHosted() ? "" : "COLLATE LOCALIZED_SECONDARY");
	
	// order of these must match sort keys
	protected static final String[] SORT_KEY_COLUMNS = {
		"timeStamp AS sortKey",																								// SORT_ARRIVAL_DESCENDING
		"timeStamp AS sortKey",																								// SORT_ARRIVAL_ASCENDING
		"sortDisplayName" + " || '" + SORT_KEY_DIVIDER + "' || " + "timeStamp AS sortKey",									// SORT_FROM_ASCENDING 
		"sortDisplayName" + " || '" + SORT_KEY_DIVIDER + "' || " + "timeStamp AS sortKey",									// SORT_FROM_DESCENDING
		"sortSummary" + " || '" + SORT_KEY_DIVIDER + "' || " + "timeStamp AS sortKey",										// SORT_SUBJECT_ASCENDING
		"sortSummary" + " || '" + SORT_KEY_DIVIDER + "' || " + "timeStamp AS sortKey",										// SORT_SUBJECT_DESCENDING
	};
	
	/**
	 * Placeholder where each find template receives its order's WHERE tail and ORDER BY. For order
	 * 0 and key 1000, same-top adds sortKey <= 1000 read newest first, and same-end adds timeStamp
	 * >= 1000 read oldest first; an entry of "" inserts nothing.
	 */
	protected static final String REPLACE_STR_PATTERN = "REPLACE_PATTERN";
		
	// order of these must match sort keys
	protected static final String[] SIMPLE_STATEMENT_ORDER_BY_STR = {
		" ORDER BY timestamp DESC " , 																					// SORT_ARRIVAL_DESCENDING
		" ORDER BY timestamp ASC " , 																						// SORT_ARRIVAL_ASCENDING
		" ORDER BY sortDisplayName ASC, timeStamp DESC " ,																	// SORT_FROM_ASCENDING 
		" ORDER BY sortDisplayName DESC, timeStamp DESC " ,																	// SORT_FROM_DESCENDING
		" ORDER BY sortSummary ASC, timeStamp DESC " ,																		// SORT_SUBJECT_ASCENDING
		" ORDER BY sortSummary DESC, timeStamp DESC " ,																		// SORT_SUBJECT_DESCENDING
	};
	
	// order of these must match sort keys
	protected static final String[] SAME_TOP_STATEMENT_ORDER_BY_STR = {
		" AND sortKey <= ? ORDER BY timestamp DESC " , 																	// SORT_ARRIVAL_DESCENDING
		" AND sortKey >= ? ORDER BY timestamp ASC " , 																	// SORT_ARRIVAL_ASCENDING
		"",																													// SORT_FROM_ASCENDING 
		" AND sortKey <= ? " + LOCALIZED_SORT_PATTERN + " ORDER BY sortDisplayName DESC, timeStamp DESC " ,					// SORT_FROM_DESCENDING
		"",																													// SORT_SUBJECT_ASCENDING
		" AND sortKey <= ? " + LOCALIZED_SORT_PATTERN + " ORDER BY sortSummary DESC, timeStamp DESC " ,						// SORT_SUBJECT_DESCENDING
	};
	// order of these must match sort keys
	protected static final String[] SAME_END_STATEMENT_ORDER_BY_STR = {
		" AND timeStamp >= ? ORDER BY timeStamp ASC " , 															// SORT_ARRIVAL_DESCENDING
		" AND timeStamp <= ? ORDER BY timeStamp DESC " , 															// SORT_ARRIVAL_ASCENDING
		"",																											// SORT_FROM_ASCENDING 
		" AND sortKey >= ? " + LOCALIZED_SORT_PATTERN + " ORDER BY sortDisplayName ASC, timeStamp ASC " ,				// SORT_FROM_DESCENDING
		"",																											// SORT_SUBJECT_ASCENDING
		" AND sortKey >= ? " + LOCALIZED_SORT_PATTERN + " ORDER BY sortSummary ASC, timeStamp ASC " ,					// SORT_SUBJECT_DESCENDING
	};
	
			
	/**
	 * Templates stay unchanged after subclasses set them, so setSortOrder can rebuild every
	 * statement from them for each new order.
	 */
	protected String countStatementStr;
	protected String simpleStatementStr;
	protected String sameTopStatementStr;
	protected String sameEndStatementStr;
	
	/**
	 * setSortOrder dereferences all four statements, so subclasses must create them before it is
	 * first called.
	 */
	protected SqlFindBase countStatement;
	protected SqlFindBase simpleStatement;
	protected SqlFindBase sameTopStatement;
	protected SqlFindBase sameEndStatement;
	
	/**
	 * Stays -1 until setSortOrder stores the chosen index.
	 */
	protected int sortOrder;
	
	
	protected MailFolderQueryHelper()
	{
		// Subclasses add the record classes whose changes affect their queries;
		// getClassesToObserve returns this same list object.
		classesToObserve = new ArrayList<Class<? extends ActiveRecordBase>>();
		
		countStatementStr = null;
		simpleStatementStr = null;
		sameTopStatementStr= null;
		sameEndStatementStr = null;
		
		countStatement = null;
		simpleStatement = null;
		sameTopStatement = null;
		sameEndStatement = null;
		
		sortOrder = -1;
	}
	
	public List<Class<? extends ActiveRecordBase>> getClassesToObserve()
	{
		return classesToObserve;
	}
	
	
	/**
	 * Takes an order from 0 to 5; any other value throws ArrayIndexOutOfBoundsException from the
	 * table lookups, after sortOrder has already been stored and the count statement refreshed.
	 */
	public void setSortOrder(int order)
	{
		sortOrder = order;
		// The count does not depend on the order, so its template is passed through unchanged.
		countStatement.setCountStatement(countStatementStr);
		
		String stmtStr;
		// The same sortKey column goes into all three find statements, so rows from any of them
		// carry keys of the same form.
		String sortColumnStr = getSortKeyColumn(order);
		// replaceFirst swaps only the first match, which is enough because each template holds
		// each placeholder once.
		stmtStr = simpleStatementStr.replaceFirst(SORT_KEY_PATTERN, sortColumnStr);
		stmtStr = stmtStr.replaceFirst(REPLACE_STR_PATTERN, getSimpleStatementOrderByString(order));
		simpleStatement.setFindStatement(stmtStr);
		
		// The tail comes from the overridable same-top getter, so a subclass can change the keyed
		// condition without touching this method.
		stmtStr = sameTopStatementStr.replaceFirst(SORT_KEY_PATTERN, sortColumnStr);
		stmtStr = stmtStr.replaceFirst(REPLACE_STR_PATTERN, this.getSameTopStatementOrderByString(order));
		sameTopStatement.setFindStatement(stmtStr);

		stmtStr = sameEndStatementStr.replaceFirst(SORT_KEY_PATTERN, sortColumnStr);
		stmtStr = stmtStr.replaceFirst(REPLACE_STR_PATTERN, this.getSameEndStatementOrderByString(order));
		sameEndStatement.setFindStatement(stmtStr);
	}
	
	
	/**
	 * Subclasses override these getters to read their own tables, which use table-qualified
	 * columns.
	 */
	protected String getSortKeyColumn(int order)
	{
		return SORT_KEY_COLUMNS[order];
	}
	
	protected String getSimpleStatementOrderByString(int order)
	{
		return SIMPLE_STATEMENT_ORDER_BY_STR[order];
	}
	
	/**
	 * replaceFirst is enough here because each base entry holds the collation placeholder at most
	 * once.
	 */
	protected String getSameTopStatementOrderByString(int order)
	{
		// replace the localized sort pattern
		return SAME_TOP_STATEMENT_ORDER_BY_STR[order].replaceFirst(LOCALIZED_SORT_PATTERN, LOCALIZED_SORT_STR);
	}

	protected String getSameEndStatementOrderByString(int order)
	{
		// replace the localized sort pattern
		return SAME_END_STATEMENT_ORDER_BY_STR[order].replaceFirst(LOCALIZED_SORT_PATTERN, LOCALIZED_SORT_STR);
	}
	
}
