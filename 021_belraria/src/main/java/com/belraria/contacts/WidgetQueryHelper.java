/*
 * Builds the SQL for a paged list of contact points joined to their person's name. The join runs
 * from ContactPoint through Contact to Person. where() builds the type list and the optional
 * filter, adding one bound value to its list for each filter placeholder. The count, offset-paged
 * and key-paged statements all share that clause. Key paging starts at a sort key and reads
 * forward or backward from it.
 */
package com.belraria.contacts;

import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.SqlFindBase;
import com.belraria.oasis.activerecord.SqlFindFilter;
import com.belraria.oasis.activerecord.SqlFindQueryHelper;
import com.belraria.pim.Contact;
import com.belraria.pim.ContactPoint;
import com.belraria.pim.EmailAddress;
import com.belraria.pim.IMName;
import com.belraria.pim.Person;
import com.belraria.pim.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The paged list of every contact point (phone numbers, e-mail and IM addresses) with its
 * person's name, in the persons' sort order, for the contact-point pickers (countAllContactPoints,
 * listAllContactPoints). The request picks the kinds (includePhones, includeEmails, includeIMs;
 * all when none is given) and may give a filter, matched as a prefix of the names and the value.
 */
public class WidgetQueryHelper implements SqlFindQueryHelper {

	/**
	 * The person's sortKeyIntl is returned as sortKey, the value the key-paged statements compare
	 * against.
	 */
	private static final String SELECT = "SELECT CP.id AS id, CP.type AS type, CP.value AS value, CP.label AS label, CP.customLabel AS customLabel, "
			+ "CP.serviceName AS serviceName, P.id AS personId, P.displayText AS displayText, P.firstName AS firstName, P.lastName AS lastName, "
			+ "P.companyName AS companyName, P.pictureLocSquare AS pictureLocSquare, P.sortKeyIntl AS sortKey";
	private static final String FROM = " FROM com_belraria_pim_ContactPoint AS CP JOIN com_belraria_pim_Contact AS C ON C.id = CP.com_belraria_pim_Contact_id"
			+ " JOIN com_belraria_pim_Person AS P ON P.id = C.com_belraria_pim_Person_id";
	/**
	 * The clause has five placeholders, and each is bound to the filter plus '%'. A filter of "jo"
	 * therefore matches any name or value starting with "jo".
	 */
	private static final String FILTER_WHERE = "(P.firstName LIKE ? OR P.lastName LIKE ? OR P.companyName LIKE ? OR P.displayText LIKE ? OR CP.value LIKE ?)";

	/**
	 * Lists the three tables the query reads, since a change to any of them can change the rows.
	 */
	public final List<Class<? extends ActiveRecordBase>> classesToObserve = new ArrayList<Class<? extends ActiveRecordBase>>();

	public WidgetQueryHelper() {
		classesToObserve.add(Person.class);
		classesToObserve.add(Contact.class);
		classesToObserve.add(ContactPoint.class);
	}

	/** The where clause (types and filter) and its parameters. */
	private String where(JSONObject params, List<Object> values) {
		boolean phones = params.optBoolean("includePhones");
		boolean emails = params.optBoolean("includeEmails");
		boolean ims = params.optBoolean("includeIMs");
		// When the request names no kind, all three kinds are listed rather than matching nothing.
		if (!phones && !emails && !ims) {
			phones = emails = ims = true;
		}
		StringBuilder sb = new StringBuilder(" WHERE CP.type IN (");
		String sep = "";
		if (phones) {
			// The type constants are written into the SQL as quoted literals, not bound
			// parameters, so only the filter adds to values.
			sb.append(sep).append("'").append(PhoneNumber.TYPE).append("'");
			sep = ",";
		}
		if (emails) {
			sb.append(sep).append("'").append(EmailAddress.TYPE).append("'");
			sep = ",";
		}
		if (ims) {
			sb.append(sep).append("'").append(IMName.TYPE).append("'");
		}
		sb.append(')');
		String filter = params.optString("filter", "").trim();
		if (filter.length() > 0) {
			sb.append(" AND ").append(FILTER_WHERE);
			// The loop counts the placeholders in FILTER_WHERE, so the bound values stay in step
			// if that clause changes.
			for (int i = 0; i < SqlFindFilter.countParams(FILTER_WHERE); i++) {
				values.add(filter + '%');
			}
		}
		return sb.toString();
	}

	public SqlFindBase getCountStatement(JSONObject params) {
		List<Object> values = new ArrayList<Object>();
		SqlFindFilter sql = new SqlFindFilter();
		sql.setCountStatement("SELECT COUNT(*)" + FROM + where(params, values));
		sql.setFilterParams(values.toArray());
		return sql;
	}

	public SqlFindBase getSimpleFindStatement(JSONObject params) {
		List<Object> values = new ArrayList<Object>();
		SqlFindFilter sql = new SqlFindFilter.SqlFindOffsetLimitFilter();
		// A person can own several contact points with the same sort key, so CP.id breaks ties and
		// keeps the page boundaries stable.
		sql.setFindStatement(SELECT + FROM + where(params, values) + " ORDER BY P.sortKeyIntl, CP.id LIMIT ? OFFSET ?");
		sql.setFilterParams(values.toArray());
		return sql;
	}

	public SqlFindBase getKeyedSameOffsetFindStatement(JSONObject params, Object key) {
		return keyed(params, key, ">=", "");
	}

	public SqlFindBase getKeyedSameEndFindStatement(JSONObject params, Object key) {
		// Rows at or before the key are read in descending order, so the rows ending at the key
		// come back nearest-first.
		return keyed(params, key, "<=", " DESC");
	}

	private SqlFindBase keyed(JSONObject params, Object key, String op, String direction) {
		List<Object> values = new ArrayList<Object>();
		SqlFindFilter sql = new SqlFindFilter.SqlFindSortKeyFilter();
		sql.setFindStatement(SELECT + FROM + where(params, values) + " AND P.sortKeyIntl " + op + " ? ORDER BY P.sortKeyIntl" + direction
				+ ", CP.id" + direction + " LIMIT ? OFFSET ?");
		sql.setFilterParams(values.toArray());
		Object[] p = sql.getParams();
		// the key goes three back: the last two are limit and offset
		p[p.length - 3] = key;
		return sql;
	}
}
