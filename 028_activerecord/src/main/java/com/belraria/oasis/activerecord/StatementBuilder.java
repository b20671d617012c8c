/*
 * Builds SQL text by appending to a StringBuilder. An instance wraps one buffer and returns itself
 * from each append so calls can be chained, while the static helpers write into a buffer the
 * caller passes in. The instance versions of appendLimit and appendOrder hand their own buffer to
 * the static versions, so both styles produce the same text. Most constant fragments carry their
 * surrounding spaces, so they can be joined with no extra separators. After invalidate, toString
 * yields null instead of the built text.
 */
package com.belraria.oasis.activerecord;

import java.util.StringTokenizer;

class StatementBuilder {

    /**
     * Every instance append writes here; getStringBuilder exposes it so static helpers can add to
     * the same text that toString returns.
     */
    StringBuilder sb = new StringBuilder(256);
    
    StatementBuilder() {
    }

    /**
     * True until invalidate is called; from then on toString returns null, although appends still
     * write to the buffer.
     */
    boolean valid = true;
    
    void invalidate() {
		valid = false;	// statement cannot be generated
	}
    
    StatementBuilder append(String str) {
        sb.append(str);
        return this;
    }
    
    StatementBuilder append(char chr) {
        sb.append(chr);
        return this;
    }
    
    StatementBuilder append(Column column) {
        return append(column.getSqlName());
    }
    
    StatementBuilder appendLimit(int offset, int limit)
    {
        appendLimit(sb, offset, limit);
        return this;
    }
    
    StringBuilder getStringBuilder()
    {
    	return sb;
    }

	StatementBuilder appendOrder(String order)
	{
        appendOrder(sb, order);
        return this;
	}

    static final String IMPOSSIBLE_WHERE = "0 = 1";
    /**
     * Text of Long.MAX_VALUE, 9223372036854775807, used as the LIMIT when only an offset is given,
     * because the OFFSET clause here is only written after a LIMIT.
     */
    static final String NO_LIMIT = String.valueOf(Long.MAX_VALUE);
    
    static final char space = ' ';
	static final char dot = '.';
	static final char comma = ',';
	static final char QUESTION_MARK = '?';
	static final char semicolon = ';';
    static final char star = '*';
    static final String all = String.valueOf('*');

	static final char EQUAL = '=';
	static final String _EQUALS_ = " = ";

	static final String ON = "ON";
	static final String AS = "AS";
	static final String _AS_ = " AS ";

    static final char PARENTHESIS_OPEN = '(';
    static final String _open = " (";
	static final char open = '(';
	static final char close = ')';
    static final char PARENTHESIS_CLOSE = ')';

    static final String FROM = "FROM";
    static final String _FROM_ = " FROM ";

    static final String WHERE = "WHERE";
    static final String _WHERE_ = " WHERE ";

    static final String SELECT = "SELECT";
    static final String SELECT_ = "SELECT ";
    static final String UPDATE = "UPDATE";
    static final String DELETE = "DELETE";
    static final String UPDATE_ = "UPDATE ";
    static final String DELETE_FROM_ = "DELETE FROM ";

    static final String COUNTALL = "COUNT(*)";

    static final String INSERT = "INSERT";
    static final String INSERT_INTO_ = "INSERT INTO ";
    static final String _VALUES_open = " VALUES (";
    static final String SET = "SET";
    static final String _SET_ = " SET ";
    static final String AND = "AND";
    static final String _AND_ = " AND ";
    static final String _EQUALS_PARAM = " = ?";
    static final String ID_EQUALS_PARAM = "id = ?";
    static final String comma_ = ", ";

    static final String LIMIT = "LIMIT";
    static final String _LIMIT_ = " LIMIT ";
    static final String _LIMIT_1 = " LIMIT 1";
    static final String OFFSET = "OFFSET";
    static final String _OFFSET_ = " OFFSET ";

    static final String ORDER_BY = "ORDER BY";
    static final String _ORDER_BY_ = " ORDER BY ";
    
    static final String _GROUP_BY_ = " GROUP BY ";

    static final String IF_NOT_EXISTS_ = "IF NOT EXISTS ";

	static final String CREATE = "CREATE";
    static final String ALTER = "ALTER";
    static final String ALTER_ = "ALTER ";
    static final String CREATE_ = "CREATE ";

    static final String TABLE = "TABLE";
    static final String VIEW = "VIEW";
    static final String TABLE_ = "TABLE ";
    static final String VIEW_ = "VIEW ";
    static final String TRIGGER_ = "TRIGGER ";
    static final String CREATE_TABLE_ = "CREATE TABLE ";
    static final String CREATE_VIEW_ = "CREATE VIEW ";
    static final String ALTER_TABLE_ = "ALTER TABLE ";
    static final String _ADD_COLUMN_ = " ADD COLUMN ";
    static final String _RENAME_TO_ = " RENAME TO ";
    static final String DROP_ = "DROP ";
    static final String DROP_TABLE_ = "DROP TABLE ";
	static final String CREATE_TRIGGER_ = "CREATE TRIGGER ";
    static final String DROP_TRIGGER_ = "DROP TRIGGER ";

	static final String BEFORE = "BEFORE";
	static final String AFTER = "AFTER";
	static final String _BEFORE_DELETE_ON_ = " BEFORE DELETE ON ";
    static final String _AFTER_DELETE_ON_ = " AFTER DELETE ON ";
    static final String _AFTER_INSERT_ON_ = " AFTER INSERT ON ";
    static final String _BEFORE_INSERT_ON_ = " BEFORE INSERT ON ";

	static final String NEWdot = "NEW.";
	static final String OLDdot = "OLD.";

	static final String BEGIN = "BEGIN";
    static final String _BEGIN_ = " BEGIN ";
    static final String END = "END";
    static final String _END = " END";
    static final String _UNION_ = " UNION ";

    static final String _UNIQUE = " UNIQUE";
    static final String _PRIMARY_KEY = " PRIMARY KEY";
    static final String _COLLATE_LOCALIZED = " COLLATE LOCALIZED";
    static final String _COLLATE_LOCALIZED_SECONDARY = " COLLATE LOCALIZED_SECONDARY";

    static StringBuilder appendSelectFrom(StringBuilder sb, String select, String from)
    {
    	return sb.append(SELECT_).append(select).append(_FROM_).append(from);
    }

    static StringBuilder appendSelectFrom(StringBuilder sb, StringBuilder select, StringBuilder from)
    {
    	return appendSelectFrom(sb, select.toString(), from.toString());
    }
    
    /**
     * A String is returned unchanged; any other argument is cast to Column, so a value that is
     * neither throws ClassCastException.
     */
    static String getSelectFieldName(Object field)
    {
        if(field.getClass().equals(String.class)) {
            return (String)field;
        }
        return ((Column)field).getSelectName();
    }

    static StringBuilder appendSelectIdAndRecordFields(StringBuilder sb, Object... fields)
    {
        sb.append("id");
        for(Object field : fields) {
            sb.append(comma_).append(getSelectFieldName(getSelectFieldName(field)));
        }
        return sb;
    }
    
    /**
     * Each field is preceded by ", ", so the buffer must already hold a selected item. The prefix
     * is applied only to String fields; Column fields supply their own select name. Example:
     * prefix "t." and field "a" gives ", t.a".
     */
    static StringBuilder appendSelectRecordFields(String prefix, StringBuilder sb, Object... fields)
    {
        for(Object field : fields) {
            sb.append(comma_);
            if(field.getClass().equals(String.class)) {
                sb.append(prefix).append((String)field);
            } else {
                sb.append(((Column)field).getSelectName());
            }
        }
        return sb;
    }

    /**
     * Writes the prefixed id aliased back to plain id, so prefix "t." gives "t.id AS id", then
     * appends the remaining fields through appendSelectRecordFields.
     */
    static StringBuilder appendSelectIdAndRecordFields(String prefix, StringBuilder sb, Object... fields)
    {
        sb.append(prefix).append("id AS id");
        appendSelectRecordFields(prefix, sb, fields);   
        return sb;
    }

    /**
     * addComma returns true after the first field, so separators go only between fields: "a", "b",
     * "c" gives "a, b, c", and no fields append nothing.
     */
    static StringBuilder appendFields(StringBuilder sb, String... fields)
    {
    	boolean add = false;
        for(String field : fields) {
        	add = addComma(sb, add);
            sb.append(field);
        }
        return sb;
    }
    
    static void appendOrder(StringBuilder sb, String order)
    {
        if(order != null) {
            sb.append(space).append(ORDER_BY).append(space).append(order);
        }    	
    }
    
    /**
     * Produces "_mod_num > ? AND _mod_num <= ?", a range that excludes the lower bound and
     * includes the upper one. Callers bind two parameters, lower first.
     */
    static void appendModNumWhere(StringBuilder sb)
    {
        sb.append("_mod_num").append(" > ").append(QUESTION_MARK)
            .append(_AND_).append("_mod_num").append(" <= ").append(QUESTION_MARK);
    }

    static void appendLimit(StringBuilder sb, int offset, int limit)
    {
        // Both zero writes no clause. Examples: limit 5 and offset 0 give " LIMIT 5"; limit 5 and
        // offset 10 give " LIMIT 5 OFFSET 10"; limit 0 and offset 10 give " LIMIT
        // 9223372036854775807 OFFSET 10".
        if(limit != 0 || offset != 0) {
            sb.append(_LIMIT_);
            if(limit != 0) {
                sb.append(limit);
            } else if(offset != 0) {
                sb.append(NO_LIMIT);
            }
            if(offset != 0) {
                sb.append(space).append(OFFSET).append(space).append(offset);
            }
        }
    }

	@Override
    public String toString() {
        if(valid) {
        	return sb.toString();
        } else {
        	return null;
        }
    }
    
    /**
     * The index name joins the column list and the table name, and the column text is copied
     * unchanged into the parentheses. Example: table "t" with column "a, b" gives "CREATE INDEX IF
     * NOT EXISTS a_b_idx_t ON t (a, b)", and column "a" gives "a_idx_t ON t (a)".
     */
    protected static String getCreateIndexString(String tableName, String columnName) {
		StringBuilder sb = new StringBuilder("CREATE INDEX IF NOT EXISTS ");

		int comma = columnName.indexOf(',');
		// Only a comma after the first character selects the multi-column naming; text that starts
		// with a comma takes the single-column branch.
		if (comma > 0) {
			// Splitting on both comma and space drops the blank after each comma, so "a, b" yields
			// the tokens a and b.
			StringTokenizer st = new StringTokenizer(columnName, ", ");
			int numColumns = st.countTokens();
			for (int i=0; i<numColumns; i++) {
				sb.append(st.nextToken());
				sb.append('_');
			}
			sb.append("idx_");
		} else {
			sb.append(columnName);
			sb.append("_idx_");
		}
		sb.append(tableName);

		sb.append(" ON ").append(tableName).
		append(_open).append(columnName).append(PARENTHESIS_CLOSE);

		return sb.toString();
    }
    
    /**
     * Separator flag: the first call, given false, appends nothing and returns true; each later
     * call, given true, appends ", ". Callers must pass the returned value back in each time.
     */
    static boolean addComma(StringBuilder sb, boolean addComma)
    {
        if(addComma) {
            sb.append(comma_);
        } else {
        	addComma = true;
        }
        return addComma;
    }
    
    boolean addComma(boolean addComma)
    {
        if(addComma) {
            append(comma_);
        } else {
        	addComma = true;
        }
        return addComma;
    }
    
    static StringBuilder appendFieldEqualParam(StringBuilder sb, String field)
    {
        return sb.append(field).append(_EQUALS_PARAM);
    }

    static String fieldEqualParam(String field)
    {
        StringBuilder sb = new StringBuilder(256);
        appendFieldEqualParam(sb, field);
        return sb.toString();
    }

    /**
     * The value is written as a literal rather than a placeholder, so field "id" with value 7
     * gives "id = 7".
     */
    static String fieldEqualValue(String field, long value)
    {
        StringBuilder sb = new StringBuilder(256);
        sb.append(field).append(_EQUALS_).append(value);
        return sb.toString();
    }

    /**
     * A null alias returns the table text as is; otherwise from "items" with alias "i" gives
     * "items AS i".
     */
    static String from(String from, String alias)
    {
    	if (alias == null) {
    		return from;
    	}
    	StringBuilder sb = new StringBuilder(256);
    	sb.append(from).append(_AS_).append(alias);
    	
    	return sb.toString();
    }
}
