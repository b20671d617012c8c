package com.belraria.oasis.activerecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class for creating where or join clauses to associated with find operations using Declaritive Finders.
 * 
 */
public class Sql extends SqlStatement {

    String from; 
    String where;
    String order;
    String select;
    String groupBy;
    Class<? extends ActiveRecordBase> cl;
    String statement;
    String findStatement;
    String compiledFindStatement;
    String constrainToClass;
    Object[] findParams;
    String countStatement;
    Object[] countParams;
    boolean compiled;    
    List<Object> slice;
    boolean singleSlice;
    boolean joinSlice;
    boolean unique;
    boolean joinLock;
    boolean noClassCheck;
    boolean rsConstructor;
    boolean useOrderIndex;
    
    List<Object> params;
    List<Join> joins;
    protected List<Object> joinParams;

    List<String> updates;
    List<Object> updateParams;

    static final String IMPOSSIBLE_WHERE = "(0 = 1)";
    static final String TABLE_ALIAS_JOIN = "assoc";
    static final String COLUMN_ALIAS_CLASSNAME = "class";
    static final String TABLE_ALIAS_CLASSMAP = "class";

    public Sql() {
    }
    
    /**
     * Creates a new Sql object of the given class type.
     *
     * @param cl     The class whose table should be queried.
     */
    public Sql(Class<? extends ActiveRecordBase> cl) {
        setClass(cl);
    }

    /**
     * Creates a new, empty Sql object.
     *
     * @return A new Sql object with empty properties.
     */
    public static Sql empty() {
        return new Sql();
    }
    
    /**
     * Create a Sql object with a WHERE clause and its positional parameters.
     *
     * @param where         The WHERE SQL clause.
     * @param params        The list of parameters to fill in the positional '?' values of the <CODE>where</CODE> string.
     *
     * @return              A new Sql object.
     */
    public static Sql where(String where, Object... params) {
        return new Sql().setWhere(where, params);
    }

    /**
     * Create a Sql object with a clause on attributes of an ActiveRecord joined to the result
     * of a find.
     *
     * @param c             A class to join the result to.
     * @param where         The where clause to use.  Use the token THIS.field to refer to the field on the resulting table.
     * @param params        Paramters to fill in the '?' tokens in the where clause.
     *
     * @return              A new Sql object with a join clause.
     */
    public static Sql joinWhere(Class<? extends ActiveRecordBase> c, String where, Object... params) {
        return new Sql().addJoinWhere(c, where, params);
    }
    
    /**
     * Create a Sql object with a clause on attributes of an ActiveRecord joined to the result
     * of a find.
     *
     * @param name          Name of the join association.
     * @param c             A class to join the result to.
     * @param where         The where clause to use.  Use the token THIS.field to refer to the field on the resulting table.
     * @param params        Paramters to fill in the '?' tokens in the where clause.
     *
     * @return              A new Sql object with a join clause.
     */
    public static Sql joinWhere(String name, Class<? extends ActiveRecordBase> c, String where, Object... params) {
        return new Sql().addJoinWhere(name, c, where, params);
    }

    /**
     * Create a Sql object that joins another table.
     *
     * @param c             The table to join to the resulting class table.
     *
     * @return              A new Sql object to join these classes.
     */
    public static Sql join(Class<? extends ActiveRecordBase> c) {
        return new Sql().addJoin(c);
    }
    
    /**
     * Create a Sql object with an ORDER BY clause.
     *
     * @param order         The ORDER BY SQL clause.
     *
     * @return              A new Sql object.
     */
    public static Sql order(String order) {
        return new Sql().setOrder(order);
    }
    
    /**
     * Create a Sql object from an ActiveRecord class.
     *
     * @param cl            The class to use as the 'from' class for this query.
     *
     * @return              A new Sql object.
     */
    public static Sql fromClass(Class<? extends ActiveRecordBase> cl) {
        return new Sql().setClass(cl);
    }
    
    /**
     * Create a Sql object that constrains a find operation to names that have the filter
     * string embedded in them.  See addFilter.
     *
     * @param columnName    The name of the column to query against.
     * @param filter        The string to look for in the column field.
     *
     * @return              A new Sql object.
     */
    public static Sql filter(String columnName, String filter) {
        // A null or empty filter adds no constraint. The filter is not escaped, so '%' or '_'
        // inside it act as wildcards.
        if (filter != null && !filter.equals(""))
            return where(columnName + " LIKE ?", "%" + filter + "%");
        else
            return empty();
    }

    /**
     * Create a Sql object that constrains a find operation to names that have the filter
     * string at the beginning of the column field.  See addFilter.
     *
     * @param columnName    The name of the column to query against.
     * @param filter        The string to look for in the column field.
     *
     * @return              A new Sql object.
     */
    public static Sql startsWithFilter(String columnName, String filter) {
        if (filter != null && !filter.equals(""))
            return where(columnName + " LIKE ?", filter + "%");
        else
            return empty();
    }

    /**
     * Sets an order clause, replacing any order clause already set on this Sql object.
     * 
     * @param order The order clause in the form: <column>[, <column>][, ASC|DESC], for example: date DESC, name ASC
     * @return The same Sql object for method chaining.
     */
    public Sql setOrder(String order) {
        inval();
        this.order = order;
        return this;
    }

    /**
     * When an order is set, association where clauses are prefixed with '+'.
     * 
     * @return The same Sql object for method chaining.
     */
    public Sql useOrderIndex() {
        useOrderIndex = true;
        return this;
    }

    /**
     * Sets the columns to select in addition to the id column.
     * @param select   names of the columns to select
     * @return the same Sql object for method chaining
     */
    public Sql setSlice(Object... select) {
        inval();
        this.slice = Arrays.asList(select);
        return this;
    }

    /**
     * Sets the columns to select across joined tables, given as pairs of an ActiveRecord class
     * followed by a column name of that class.
     * @param select   alternating classes and column names
     * @return the same Sql object for method chaining
     */
    public Sql setJoinSlice(Object... select) {
        inval();
        this.slice = Arrays.asList(select);
        this.joinSlice = true;
        return this;
    }

    /**
     * Sets whether the result of this query should return unique rows only (disinct).
     *
     * @param unique        If true, return only unique results.
     *
     * @return The same Sql object.
     */
    public Sql setUnique(boolean unique) {
        inval();
        this.unique = unique;
        return this;
    }
    /**
     * This method is equivalent to <code>setUnique(true)</code>.
     * @return the same Sql object for method chaining
     */
    public Sql setUnique() {
        inval();
        this.unique = true;
        return this;
    }
    
    /**
     * This method is a more well named equivalent to <code>setUnique(true)</code>.
     * @return the same Sql object for method chaining
     */
    public Sql setDistinct() {
        inval();
        this.unique = true;
        return this;
    }
    
    /**
     * Sets the table contraint for this query statement.
     *
     * @param from The string to place after FROM
     * @return The same Sql object
     */
    public Sql setFrom(String from) {
        inval();
        this.from = from;
        return this;
    }

    /**
     * Sets the table contraint for this query statement by giving the table name of the
     * associated active record class.
     *
     * @param cl The activeRecord class used for this table.
     * @return The same Sql object
     */
    public Sql setClass(Class<? extends ActiveRecordBase> cl) {
        inval();
        this.cl = cl;
        this.from = ActiveRecord.tableName(cl);
        return this;
    }

    /**
     * Sets the GROUP BY constraint for this query statement.
     *
     * @param where The column to group by, a comma separated list of columns, or ROLLUP(<column>[, <column>]).
     * @return The same Sql object
     */
    public Sql setGroupBy(String where) {
        inval();
        this.groupBy = where;
        return this;
    }

    /**
     * Sets the WHERE constraint for this query statement.
     *
     * @param where The WHERE SQL clause
     * @param params The parameters for this clause.
     * @return The same Sql object for method chaining
     */
    public Sql setWhere(String where, Object... params) {
        inval();
        this.where = where;
        // The parameters are appended to any parameters already present; replacing the clause does
        // not clear earlier parameters.
        if (params != null && params.length > 0)
            addParams(params);
        return this;
    }
    
    /**
     * Set the UPDATE constraint and parameters for this query.  Implying UPDATE - WHERE is
     * only valid for the use of Sql in updates through the Database object. 
     * 
     * @param where The update set string: "SET field1 = ?, field2 = ?
     * @param params The parameters to bind to the update statement.
     * @return The same SQL object for method chaining
     */
    public Sql setUpdate(String where, Object... params) {
        // Replaces earlier SET strings, but updateParams are kept and appended to.
        this.updates = new ArrayList<String>();
        addUpdate(where, params);
        return this;
    }
    
    /**
     * Add an additional set in an update statement.  See Database.update(Sql)
     *
     * @param set           The set string: "col=?, col2=?"
     * @param params        The parameters to bind to the set clause.
     * @return The same SQL object for method chaining.
     */
    public Sql addUpdate(String set, Object... params) {
        // updates must already exist, which setUpdate ensures; calling this first throws a
        // NullPointerException.
        this.updates.add(set);
        if (params != null && params.length > 0)
            addUpdateParams(params);
        return this;
    }
    
    /**
     * Adds a filter clause to this Sql clause.  This is useful for searching.  It is the same
     * as addWhere(columnName LIKE ?, "%filter%).
     *
     * @param columnName The name of the column used for the search.
     * @param filter The string used to match in the column.  It will be surrounded on both sides by a % symbol.
     *
     * @return The current Sql object.
     */
    public Sql addFilter(String columnName, String filter) {
        if (filter != null && !filter.equals(""))
            return addWhere(columnName + " LIKE ?", "%" + filter + "%");
        else
            return this;
    }
    
    /**
     * Adds a where clause to this Sql clause.  To add matching parameters, simply add them
     * sequentially in the <CODE>params</CODE> array.  They will be bound in the order provided to the
     * '?' values in the <CODE>where</CODE> clause sequentially.
     *
     * @param where         The where clause as a string.
     * @param params        The parameters to bind to the '?' parts of the <CODE>where</CODE> clause.
     *
     * @return The current Sql object.
     */
    public Sql addWhere(String where, Object... params) {
        inval();
        // setWhere also calls inval; the existing clause is ANDed with the new one without extra
        // parentheses, so clauses using OR need their own brackets.
        if (this.where == null)
            setWhere(where);
        else
            setWhere(this.where + " AND " + where);
        return addParams(params);
    }

    /**
     * Association clauses go in front of the user WHERE, but their parameters are appended at the
     * end, so they match only if the association clause has no '?' of its own. The '+' prefix is
     * added only when an order is set and useOrderIndex is on.
     */
    protected Sql insertAssociationWhere(String where, Object... params) {
        inval();
        if (order != null && useOrderIndex)
            where = "+" + where;
        if (this.where == null)
            setWhere(where);
        else
            setWhere(where + " AND " + this.where);
        return insertParams(params);
    }

    /**
     * Class describing a Join operation, which includes both the class to join as well
     * as the join where clause and parameters.
     */
    protected static class Join {
        String joinWhere;
        List<Object> joinParams;
        Boolean newJoin = false;
        String selfJoinWhere;
        boolean notJoined = false;
        String notJoinedWhere;
        AssociationInfo associationInfo;
        
        Relationship<? extends ActiveRecordBase> relationship;
        
        Join(Relationship<? extends ActiveRecordBase> relationship, String where, Object... params) {
            this(relationship);
            this.joinWhere = where;
            this.joinParams = Arrays.asList(params);
        }

        Join(Class<? extends ActiveRecordBase> cl, String where, Object... params) {
            this(Relationship.create(cl), where, params);
        }
        
        Join(String name, Class<? extends ActiveRecordBase> cl, String where, Object... params) {
            this(Relationship.create(cl, name), where, params);
        }

        Join(Relationship<? extends ActiveRecordBase> relationship) {
            this.relationship = relationship;
        }

        Join(Class<? extends ActiveRecordBase> cl) {
            this(Relationship.create(cl));
        }

        Join(String name, Class<? extends ActiveRecordBase> cl) {
            this(Relationship.create(cl, name));
        }

    }

    /**
     * Adds a join to this Sql query.  The result of this find operation will return objects joined
     * to matching objectes in the <CODE>cl</CODE> table.
     *
     * @param cl The class of the table to join.
     *
     * @return The Sql object for method chaining.
     */
    public Sql addJoin(Class<? extends ActiveRecordBase> cl) {
        addJoin(new Join(cl));
        return this;
    }

    /**
     * Adds a join to this Sql query.  The result of this find operation will return objects joined
     * to matching objectes of the related class.
     *
     * @param relationship The relationship between two classes that causes the join.
     *
     * @return The Sql object for method chaining.
     */
    public Sql addJoin(Relationship<? extends ActiveRecordBase> relationship) {
        addJoin(new Join(relationship));
        return this;
    }

    /**
     * Adds a join to this Sql query.  The result of this find operation will return objects joined
     * to matching objectes in the <CODE>cl</CODE> table.
     *
     * @param name Name of the join association.
     * @param cl The class of the table to join.
     *
     * @return The Sql object for method chaining.
     */
    public Sql addJoin(String name, Class<? extends ActiveRecordBase> cl) {
        addJoin(new Join(name, cl));
        return this;
    }
    
    /**
     * Adds a join with a where clause to this Sql object.  The result of this find operation
     * will have the join where clause added as match criteria in the SQL statement.
     *
     * To refer to a column on the other table, use the tag THIS. as a prefix on a column name.
     * A where clause of "NULL" matches rows that have no joined object.
     *
     * @param name          Name of the join association.
     * @param cl            The class of the table to join to.
     * @param where         The match criteria to pre-pend with a WHERE clause to the SQL statement.
     * @param params        The parameters to put into the whereClause in the '?' positions.
     *
     * @return              The Sql object for method chaining.
     * @see Sql#joinWhere(String, Class, String, Object...)
     * @see Sql#joinWhere(Class, String, Object...)
     */
    public Sql addJoinWhere(String name, Class<? extends ActiveRecordBase> cl, String where, Object... params) {
        Join j = new Join(name, cl, where, params);
        // A where of exactly "NULL" means "has no joined object": no join is made and an IS NULL
        // test is used instead. A null where throws here.
        if (where.equals("NULL")) {
            j.notJoined = true;
            j.joinWhere = null;
        }
        addJoin(j);
        return this;
    }

    /**
     * Adds a join with a where clause to this Sql object.  The result of this find operation
     * will have the join where clause added as match criteria in the SQL statement.
     *
     * To refer to a column on the other table, use the tag THIS. as a prefix on a column name.
     * A where clause of "NULL" matches rows that have no joined object.
     *
     * @param relationship The relationship between two classes that causes the join.
     * @param where         The match criteria to pre-pend with a WHERE clause to the SQL statement.
     * @param params        The parameters to put into the whereClause in the '?' positions.
     *
     * @return              The Sql object for method chaining.
     * @see Sql#joinWhere(String, Class, String, Object...)
     * @see Sql#joinWhere(Class, String, Object...)
     */
    public Sql addJoinWhere(Relationship<? extends ActiveRecordBase> relationship, String where, Object... params) {
        Join j = new Join(relationship, where, params);
        if (where.equals("NULL")) {
            j.notJoined = true;
            j.joinWhere = null;
        }
        addJoin(j);
        return this;
    }

    /**
     * Adds a join with a where clause to this Sql object.  The result of this find operation
     * will have the join where clause added as match criteria in the SQL statement.
     *
     * To refer to a column on the other table, use the tag THIS. as a prefix on a column name.
     * A where clause of "NULL" matches rows that have no joined object.
     *
     * @param cl            The class of the table to join to.
     * @param where         The match criteria to pre-pend with a WHERE clause to the SQL statement.
     * @param params        The parameters to put into the whereClause in the '?' positions.
     *
     * @return              The Sql object for method chaining.
     * @see Sql#joinWhere(String, Class, String, Object...)
     * @see Sql#joinWhere(Class, String, Object...)
     */
    public Sql addJoinWhere(Class<? extends ActiveRecordBase> cl, String where, Object... params) {
        Join j = new Join(cl, where, params);
        if (where.equals("NULL")) {
            j.notJoined = true;
            j.joinWhere = null;
        }
        addJoin(j);
        return this;
    }

    
    /**
     * Like addJoinWhere(), but this join will start from the primary table object.  This can be used
     * if you need to join two tables that are themselves joined to a third table.
     *
     * @param n             Name of the join association.
     * @param cl            The class to join this one to.
     * @param where         The where clause to match with a WHERE clause pre-pended to the SQL statement.
     * @param params        The list of values to replace in the <CODE>where</CODE> clause's '?' positions.
     *
     * @return              The same Sql object, for method chaining.
     */
    public Sql newJoinWhere(String n, Class<? extends ActiveRecordBase> cl, String where, Object... params) {
        Join j = new Join(n, cl, where, params);
        j.newJoin = true;
        addJoin(j);
        return this;        
    }
    
    /**
     * Like addJoinWhere(), but this join will start from the primary table object.  This can be used
     * if you need to join two tables that are themselves joined to a third table.
     *
     * @param cl            The class to join this one to.
     * @param where         The where clause to match with a WHERE clause pre-pended to the SQL statement.
     * @param params        The list of values to replace in the <CODE>where</CODE> clause's '?' positions.
     *
     * @return              The same Sql object, for method chaining.
     */
    public Sql newJoinWhere(Class<? extends ActiveRecordBase> cl, String where, Object... params) {
        Join j = new Join(cl, where, params);
        j.newJoin = true;
        addJoin(j);
        return this;
    }

    /**
     * Like addJoin(), but this join will start from the primary table object rather than the 
     * previously joined object.
     *
     * @param cl            The class to join to the primary table for this Sql query.
     *
     * @return The same Sql object, for method chaining.
     */
    public Sql newJoin(Class<? extends ActiveRecordBase> cl) {
        Join j = new Join(cl);
        j.newJoin = true;
        addJoin(j);
        return this;
    }

    /**
     * Like addJoin(), but this join will start from the primary table object rather than the 
     * previously joined object.
     *
     * @param name            Name of the join association.
     * @param cl            The class to join to the primary table for this Sql query.
     *
     * @return The same Sql object, for method chaining.
     */
    public Sql newJoin(String name, Class<? extends ActiveRecordBase> cl) {
        Join j = new Join(name, cl);
        j.newJoin = true;
        addJoin(j);
        return this;
    }
    
    /**
     * Gets the class object of the primary table used in this operation.
     *
     * @return Class of the primary object in this Sql query.
     */
    Class<? extends ActiveRecordBase> getFromClass() {
        return cl;
    }

    /**
     * Get the WHERE clause string for this Sql object.
     *
     * @return A string that is inserted in a "WHERE " string in the create-query SQL statement.
     */
    String getWhere() {
        return where;
    }
    
    String getFrom() {
        return from;
    }

    /**
     * Do we have any kind of restriction on the find?
     */
    boolean hasRestriction() {
        return getWhere() != null || getOrder() != null;
    }
    
    /**
     * Get the ordered parameter list, to be used to fill the '?' positions in the
     * SQL statement.  The parameters are the primary parameters followed by the joined
     * parameters and, for statement types that use them, the limit and offset.
     *
     * @param type          The type of SQL statement to create.
     * @param limit         The maximum number of objects to retrieve from the table.
     * @param offset        The offset of the first object to retrieve from the table.
     *
     * @return              An array of the parameter bindings.
     */
    Object[] getParams(int type, int limit, int offset) {
        // Parameter order is the order the '?' markers appear in the statement: WHERE params
        // first, then join params gathered while the WHERE clause was appended, then LIMIT and
        // OFFSET.
        List<Object> allParams = new ArrayList<Object>();
        
        if (null != this.params)
        	allParams.addAll(this.params);
        if (null != this.joinParams)
        	allParams.addAll(this.joinParams);
        
        // Statement types 2 and 17 carry no LIMIT and OFFSET parameters
        if (type != 2 && type != 17) {
            // A limit of zero means no limit, so the largest 24-bit value (16777215) is bound in
            // its place, since the statement always carries "LIMIT ? OFFSET ?".
            if (limit == 0) 
                limit = 0x00ffffff;
            allParams.add(limit);
            allParams.add(offset);
        }
        return allParams.toArray(new Object[0]);
    }
    
    /**
     * Get the order clause string for this Sql object.
     *
     * @return A string used for the ORDER BY clause in the SQL statement.
     */
    String getOrder() {
        return order;
    }

    /**
     * Get the select part for this Sql object.
     *
     * @return A string used to create the select part in the SQL statement.
     */
    String getSelect() {
        return select;
    }

    /**
     * Set the select string to be used in the SQL statement. 
     *
     * @return The same Sql object.
     */
    Sql setSelect(String select) {
        this.select = select;
        return this;
    }

    /**
     * Get the columns selected by this query.
     *
     * @return A List of the slice entries.
     */
    List<Object> getSlice() {
        return slice;
    }

    /**
     * Get the unique flag. 
     *
     * @return unique flag.
     */
    boolean isUnique() {
        return unique;
    }

    /**
     * Adds a join clause to a private member list of join clauses.
     *
     * @param j A Join object.
     */
    private void addJoin(Join j) {
        inval();
        // While joins are locked and no list exists, joins stays null and add throws; a locked
        // list that already exists still accepts joins here, unlike setAssociationJoin.
        if (joins == null && !joinLock) {
            joins = new ArrayList<Join>();
        }
        joins.add(j);
    }

    /**
     * Sets the SELECT constraint for this query statement.  If not set, defaults to '*'.
     *
     * @param select        The column or a comma separated list of columns, in SQL syntax.
     *
     * @return              The object for method chaining.
     */
    protected static Sql select(String select) {
        return new Sql().setSelect(select);
    }
    
    /**
     * Operates like addJoin, but manages a single association join: any previous
     * association join is replaced by a new join to the association's parent class.
     * Nothing is changed while joins are locked.
     * 
     * @param associationInfo The information about this join.
     * @param where The where clause including the ? for the id.
     * @param id The id of the object in joined table.
     */
    protected Sql setAssociationJoin(AssociationInfo associationInfo, String where, Long id) {
        inval();
        // Only one association join is kept: the old one is removed before the new one is added. A
        // null id creates a join with no parameters.
        if (!joinLock) {
            // Remove old association join
            removeAssociationJoin();

            if (joins == null) {
                joins = new ArrayList<Join>();
            }
            Join j;
            if (id == null) {
                j = new Join(associationInfo.parentClass, where);
            }
            else {
                j = new Join(associationInfo.parentClass, where, id);
            }
            j.newJoin = true;
            j.associationInfo = associationInfo;
            joins.add(j);
        }
        return this;
    }

    /**
     * Remove association join.
     */
    protected void removeAssociationJoin() {
        if (joins == null) {
            return;
        }

        Join oldJoin = null;
        for (Join candidate : joins) {
            if (candidate.associationInfo != null) {
                oldJoin = candidate;
                break;
            }
        }
        if (oldJoin != null) {
            joins.remove(oldJoin);
            // An emptied list is set back to null, because joins == null is what tells the
            // builders there are no joins.
            if (joins.isEmpty()) {
                joins = null;
            }
        }
    }
    
    /**
     * Add more parameters.
     *
     * @param params        The parameters to add to the list of existing parameters.
     *
     * @return              The same Sql object, for method chaining.
     */
    public Sql addParams(Object... params) {
        if (this.params == null)
            this.params = new ArrayList<Object>();
        this.params.addAll(Arrays.asList(params));
        return this;
    }

    /**
     * Add the parameters to use when UPDATEing.
     *
     * @param params        The parameters to add to the list of existing parameters.
     *
     * @return The same Sql object, for method chaining
     */
    private Sql addUpdateParams(Object... params) {
        if (this.updateParams == null)
            this.updateParams = new ArrayList<Object>();
        this.updateParams.addAll(Arrays.asList(params));
        return this;
    }

    /**
     * Add parameters to the end of the parameter list.
     */
    private Sql insertParams(Object... params) {
        return addParams(params);
    }

    /**
     * Add join parameters to the join parameter list.
     *
     * @return The same Sql object, for method chaining
     */
    private Sql addJoinParams(Object... joinParams) {
        if (this.joinParams == null)
            this.joinParams = new ArrayList<Object>();
        this.joinParams.addAll(Arrays.asList(joinParams));
        return this;
    }
    
    /**
     * Append the ORDER BY part of the SQL statement.
     *
     * @param sb            The StringBuilder to append it to.
     */
    private void appendOrder(StringBuilder sb) {
        StatementBuilder.appendOrder(sb, getOrder());
    }

    /**
     * Special handling of THIS or TARGET in where clause.
     */
    private String doWhereSubstitution(String whereClause, Map<String, String> alias, Class<? extends ActiveRecordBase> targetClass, Class<? extends ActiveRecordBase> joinClass) throws ActiveRecordException {
        int pos;
        StringBuilder sb;
        while (whereClause != null) {
            // THIS. and TARGET. are replaced one occurrence per pass until none are left. THIS.
            // needs a join class, which the main WHERE clause never has. An alias missing from the
            // map is inserted as the text "null".
            if ((pos = whereClause.indexOf("THIS.")) >= 0) {
                if (joinClass != null) {
                    sb = new StringBuilder(64);
                    sb.append(whereClause.substring(0, pos));
                    sb.append(alias.get(ActiveRecord.tableName(joinClass)));
                    sb.append(".");
                    sb.append(whereClause.substring(pos + 5));
                    whereClause = sb.toString();
                } else {
                    throw new ActiveRecordException("THIS can only be used in a Join clause.");
                }
            } else if ((pos = whereClause.indexOf("TARGET.")) >= 0) {
                sb = new StringBuilder(64);
                sb.append(whereClause.substring(0, pos));
                sb.append(alias.get(ActiveRecord.tableName(targetClass)));
                sb.append(".");
                sb.append(whereClause.substring(pos + 7));
                whereClause = sb.toString(); 
            } else
                break;
        }
        return whereClause;
    }

    /**
     * Append the WHERE constraint for the SQL statement, including all joined clauses.
     *
     * @param sqlb          The SqlBuilder to append it to.
     * @param alias         The alias map to resolve which tables are aliased.
     */
    private void appendWhere(SqlBuilder sqlb, Map<String, String> alias, Map<String, String> jalias) throws ActiveRecordException {
        boolean where = false;
        if (getWhere() != null) {
            sqlb.append(" WHERE (").append(doWhereSubstitution(this.where, alias, this.cl, null)).append(")");
            where = true;
        }

        if (joins != null) {
            for (Join j : joins) {
                // Joined classes that are not at the top of the hierarchy are limited to their
                // subclass ids, unless the join is an association join or a not-joined test.
                if (!ClassInfo.isActiveRecordSuperclass(j.relationship.childClass) && j.associationInfo == null && !j.notJoined) {
                    String ja = alias.get(ActiveRecord.tableName(j.relationship.childClass));
                    if (addSubClassClause(sqlb, j.relationship.childClass, ja, '.', where)) {
                        where = true;
                    }
                }
                String w = j.joinWhere;
                if(j.notJoinedWhere != null){
                    where = addWhereOrAnd(sqlb.getStringBuilder(), where);
                    sqlb.append(j.notJoinedWhere);
                }
                else if (j.selfJoinWhere != null && (w.equals("THIS.id=?") || w.equals("THIS.id=#A"))) {
                    where = addWhereOrAnd(sqlb.getStringBuilder(), where);
                    sqlb.append(j.selfJoinWhere);
                    for (Object obj : j.joinParams) {
                        addJoinParams(obj);
                    }
                } else if (w != null && j.joinParams != null) {
                    where = addWhereOrAnd(sqlb.getStringBuilder(), where);
                    sqlb.append(" (");
                    // The substituted clause is stored back on the Join, so later builds see the
                    // alias-resolved text and not THIS./TARGET.
                    j.joinWhere = doWhereSubstitution(w, alias, this.cl, j.relationship.childClass);
                    sqlb.append(j.joinWhere).append(")");
                    for (Object obj : j.joinParams) {
                        addJoinParams(obj);
                    }
                }
            }
        }

        // With noClassCheck, the query only checks that the class is registered; an unknown class
        // gets the never-true clause, and the build fails.
        if (noClassCheck) {
            if (cl != null) {
                long classId = DatabaseClassInfo.getClassId(sqlb.session, cl);
                if (classId == 0) {
                    where = addWhereOrAnd(sqlb.getStringBuilder(), where);
                    sqlb.append("(0 = 1)");
                    sqlb.failed = true;
                }
            }
        } else {
            // Without joins the cheaper simple clause on _class_id is used; with joins the column
            // is qualified by the "left" alias.
            if (joins == null && cl != null && sqlb.session != null) {
                addSimpleSubClassClause(sqlb, cl, where);
            } else if (cl != null && sqlb.session != null && addSubClassClause(sqlb, cl, "left", '.', where)) {
                where = true;
            }
        }
        
        if (groupBy != null) {
            sqlb.append(" GROUP BY ");
            sqlb.append(groupBy);
        }
    }    
    
    private static boolean addWhereOrAnd(StringBuilder sb, boolean where) {
        if (where) sb.append(" AND ");
        else sb.append(" WHERE ");
        return true;
    }
    
    protected static boolean addSubClassClause(SqlBuilder sqlb, Class activeRecordClass, String alias, char sep, boolean where) throws ActiveRecordException {
        if (ClassInfo.isBaseSuperClass(activeRecordClass)) 
            return false;
        // Empty id array: IMPOSSIBLE_WHERE makes the query match nothing and marks the build as
        // failed. With no session, a single null id is listed.
        addWhereOrAnd(sqlb.getStringBuilder(), where);
        Long ids[];
        if (sqlb.session != null)
            ids = DatabaseClassInfo.getSubClassIds(sqlb.session, activeRecordClass);
        else
            ids = new Long[1];
        if (ids.length > 0) {
            sqlb.append(" (");
            if (alias != null) {
                sqlb.append(alias);
                sqlb.getStringBuilder().append(sep);
                // The '.' separator selects the _class_id column; any other separator tests the
                // class through the upper bits of id (id >> 40).
                if (sep == '.')
                    sqlb.append("_class_id");
                else
                    sqlb.append("id").append(" >> 40");
            } else
                sqlb.append("_class_id");
            sqlb.append(" IN (");
            int i;
            // Ids are written comma separated; for [3, 7, 9] this gives "_class_id IN (3, 7, 9)".
            // The last id is appended outside the loop to avoid a trailing comma.
            for (i = 0; i < ids.length - 1; ++i) {
                sqlb.append(String.valueOf(ids[i])).append(", ");
            }
            sqlb.append(String.valueOf(ids[i])).append("))");
        } else {
            sqlb.append(IMPOSSIBLE_WHERE);
            sqlb.failed = true;
        }
        return true;
    }
        
    protected boolean addSimpleSubClassClause(SqlBuilder sqlb, Class activeRecordClass, boolean where) throws ActiveRecordException {
        // A base superclass needs no IN list: it only needs to exist, and if its class id is 0 the
        // query is made to match nothing.
        if (ClassInfo.isBaseSuperClass(activeRecordClass) && constrainToClass == null) {
            long classId = DatabaseClassInfo.getClassId(sqlb.session, activeRecordClass);
            if (classId == 0) {
                where = addWhereOrAnd(sqlb.getStringBuilder(), where);
                sqlb.append("(0 = 1)");
                sqlb.failed = true;
                return true;
            } else {
                return false;
            }
        }
        Long ids[];
        if (sqlb.session != null)
            ids = DatabaseClassInfo.getSubClassIds(sqlb.session, activeRecordClass);
        else
            ids = new Long[1];
        // A compiled query without a fixed class adds no class clause at all.
        if (this instanceof CompiledSql && constrainToClass == null)
            return true;
        where = addWhereOrAnd(sqlb.getStringBuilder(), where);
        // constrainToClass is inserted into the SQL as raw text, not as a bound parameter.
        if (constrainToClass != null) {
            sqlb.append('(').append("_class_id").append(" = ").append(constrainToClass).append(')');
            return true;
        }
        if (ids.length > 0) {
            sqlb.append('(').append("_class_id").append(" IN (");
            int i;
            for (i = 0; i < ids.length - 1; ++i) {
                sqlb.append(String.valueOf(ids[i])).append(", ");
            }
            sqlb.append(String.valueOf(ids[i]));
            sqlb.append("))");
            return true;
        } else {
            sqlb.append(IMPOSSIBLE_WHERE);
            sqlb.failed = true;
            return true;
        }
    }
    
    /**
     * Look up the first association between the left class and the related class.
     */
    private AssociationInfo getAssociationInfo(Class<? extends ActiveRecordBase> left, Relationship<? extends ActiveRecordBase> relationship) throws ActiveRecordException {

        ClassInfo classInfo = ClassInfo.getClassAnalyzed(left);
        return classInfo.base.getFirstAssociationInfo(relationship);
    }
    
    /**
     * Append the SELECT and FROM parts of the SQL statement, including all joined tables.
     *
     * @param sqlb          The SqlBuilder to append it to.
     * @param alias         The map to put resolved table aliases.
     */
    private void appendSelectFrom(int type, SqlBuilder sqlb, Map<String, String> alias, Map<String, String> jalias, int aliasCount) throws ActiveRecordException {
        
        boolean fail = false;
        sqlb.append("SELECT ");
        // If we're doing a unique constraint with groupBy or unique is set, we do a distinct on the SQL statement
        if (unique || groupBy != null) {
            // For a count of a DISTINCT or grouped query, the real query is wrapped as a subquery
            // and counted; type is switched to 1 so the inner select lists columns rather than
            // COUNT(*). getStatement appends the closing parenthesis.
            if (type == 2) {
                sqlb.append("COUNT(*) FROM (SELECT ");
                type = 1;
            }
            if (unique)
                sqlb.append("DISTINCT ");
        }
        
        StringBuilder fromb = new StringBuilder(256);
        fromb.append(" FROM ");
        fromb.append(this.from);
        
        Class<? extends ActiveRecordBase> leftClass = cl;
        // Build from clause with biased aliases before we compute select fields
        if (joins != null) {
            fromb.append(" AS ");
            fromb.append("left");
            alias.put(ActiveRecord.tableName(leftClass), "left");
            for (Join j : joins) {
                // Has this class already been given an alias, either previously or during the this loop?
                Class joinClass = j.relationship.childClass;
                
                String joinClassTableName = ActiveRecord.tableName(joinClass);

                // A join class without a table in this session marks the whole build as failed for
                // slices but otherwise skips the join; any ActiveRecordException here is swallowed
                // and the loop goes on.
                try {
                    if (!(sqlb.session.classExists(joinClass)) && !ClassInfo.isActiveRecordSuperclass(joinClass)) {
                        fail = true;
                        continue;
                    }
                
                    // A new join starts again from the primary class instead of chaining from the
                    // class joined last.
                    if (j.newJoin)
                        leftClass = cl;
                    if (!j.notJoined) {
                        // A class that already has an alias is not joined again; it becomes the
                        // left side for the next link in the chain.
                        if (alias.get(joinClassTableName) != null)
                            leftClass = joinClass;
                        else if (!ClassInfo.isActiveRecordSuperclass(joinClass)) {
                            fromb.append(" INNER JOIN ");
                            fromb.append(joinClassTableName);
                            // Aliases are numbered J1, J2, ... from aliasCount, which is local to
                            // this call; the value is not passed back to the caller.
                            String tableAlias = "J" + ++aliasCount;
                            alias.put(joinClassTableName, tableAlias);
                            fromb.append(" AS ");
                            fromb.append(tableAlias);
                        }
                    }
                } catch(ActiveRecordException e) {

                }
                
                // Determine if this left and join class have an association.
                AssociationInfo info;
                if ((info = j.associationInfo) == null)
                    info = getAssociationInfo(leftClass, j.relationship);

                // The association may not be registered until the left class has been analyzed, so
                // a throwaway instance is created to trigger that, and the lookup is tried once
                // more.
                if (info == null) {
                    // Analyze the left class and try again
                    ActiveRecordBase leftTempObject = DatabaseClassInfo.newInstanceSafe(sqlb.session, leftClass);
                    leftTempObject.getClassInfo();
                    info = getAssociationInfo(leftClass, j.relationship);
                }
                if (info == null)
                    throw new ActiveRecordException("The classes " + leftClass.getName() + " and " + j.relationship.childClass.getName() + " are not associated, so cannot be Joined.");
                
                String leftClassTableName = ActiveRecord.tableName(leftClass);
                String joinClassAlias = alias.get(joinClassTableName);
                String leftClassAlias = alias.get(leftClassTableName);
                Class aClass = info.getAssociationClass();
                // A "NULL" join where adds no JOIN. It builds an IS NULL test on the foreign key:
                // on the left table for BelongsTo, or on the joined table for HasMany/HasOne.
                if (j.notJoined ) {
                    // A "NULL" join where clause matches rows whose foreign key is not set
                    StringBuilder notJoinedSb = new StringBuilder(64);
                    notJoinedSb.append("(");
                    if (aClass.equals(BelongsTo.class)) {
                        notJoinedSb.append(leftClassAlias);
                    } else if (aClass.equals(HasMany.class) || aClass.equals(HasOne.class)) {
                        notJoinedSb.append(joinClassAlias);
                    } else {
                        throw new ActiveRecordException("notJoined is unimplemented for ManyToMany associations.");
                    }
                    notJoinedSb.append(".");
                    notJoinedSb.append(AssociationInfo.getForeignKeyName(j.relationship.name, joinClassTableName));
                    notJoinedSb.append(" IS NULL)");
                    j.notJoinedWhere = notJoinedSb.toString();
                    continue;
                } else if (aClass.equals(BelongsTo.class)) {
                    fromb.append(" ON (");
                    fromb.append(leftClassAlias).append(".").append(AssociationInfo.getForeignKeyName(j.relationship.name, joinClassTableName)).append(" = ");
                    fromb.append(joinClassAlias).append(".").append("id").append(")");   
                } else if (aClass.equals(HasMany.class) || aClass.equals(HasOne.class)) {
                    fromb.append(" ON (");
                    fromb.append(joinClassAlias).append(".").append(AssociationInfo.getForeignKeyName(j.relationship.name, leftClassTableName)).append(" = ");
                    fromb.append(leftClassAlias).append(".").append("id").append(")");
                } else if (ManyToMany.class.isAssignableFrom(aClass)) {
                    String joinTableAlias = new String("J" + ++aliasCount);
                    String joinTableName = info.getJoinTableName();
                    joinTableName = info.getJoinTableName();
                    boolean leftIsHas = false;
                    // leftIsHas tells which side of the join table (has_id or belongs_id) the left
                    // class sits on, depending on whether the left class is the association's
                    // parent.
                    if (ClassInfo.sameClassTree(leftClass, info.parentClass)) {
                        if (HasAndBelongsToMany.class.isAssignableFrom(aClass))
                            leftIsHas = true;
                    } else {
                        if (BelongsToAndHasMany.class.isAssignableFrom(aClass))
                            leftIsHas = true;
                    }
                    // Reference equality is intended here: both aliases come from the same map
                    // entry only when the join is to the same table. The row is then constrained
                    // through selfJoinWhere, which binds the id as '?' or as the #A token when
                    // compiled.
                    if (joinClassAlias == leftClassAlias) {
                        if (HasAndBelongsToMany.class.isAssignableFrom(aClass))
                            if (this instanceof CompiledSql)
                                j.selfJoinWhere = " (" + joinTableAlias + ".has_id=#A)";
                            else
                                j.selfJoinWhere = " (" + joinTableAlias + ".has_id=?)";
                        else
                            if (this instanceof CompiledSql)
                                j.selfJoinWhere = " (" + joinTableAlias + ".belongs_id=#A)";
                            else
                                j.selfJoinWhere = " (" + joinTableAlias + ".belongs_id=?)";
                        fromb.append(" INNER JOIN ").append(joinTableName).append(" AS ").append(joinTableAlias);   
                    }
                    fromb.append(" ON (");
                    if (!ClassInfo.isActiveRecordSuperclass(joinClass)) {
                        fromb.append(joinTableAlias);
                        if (joinClassAlias == leftClassAlias) {
                            if (HasAndBelongsToMany.class.isAssignableFrom(aClass))
                                fromb.append(".belongs_id=");
                            else 
                                fromb.append(".has_id=");
                            fromb.append(joinClassAlias).append(".").append("id").append(")");  

                            continue;
                        }
                        fromb.append(".has_id=");
                        if (leftIsHas)
                            fromb.append(leftClassAlias);
                        else
                            fromb.append(joinClassAlias);
                        fromb.append(".").append("id").append(")");
                        fromb.append(" INNER JOIN ").append(joinTableName).append(" AS ").append(joinTableAlias);
                        fromb.append(" ON (");
                    }
                    fromb.append(joinTableAlias);
                    if (ClassInfo.isActiveRecordSuperclass(joinClass))
                        fromb.append(".has_id=").append("left").append(".").append("id").append(")");
                    else {
                        if (leftIsHas) {
                            fromb.append(".belongs_id=");
                            fromb.append(joinClassAlias).append(".").append("id").append(")");  
                        } else {
                            fromb.append(".belongs_id=");
                            fromb.append(leftClassAlias).append(".").append("id").append(")");  
                        }
                    }
                }
                // Links chain: the next join starts from this child class unless it is marked
                // newJoin.
                leftClass = j.relationship.childClass;
            }
        }
        StringBuilder selb = new StringBuilder(64);

        if (select == null) {
            if (type == 2) {
                selb.append("COUNT(*)");
            } else {
                // The id column always comes first, so result rows can be tied to records. With a
                // join slice and no joins, no id is selected.
                if (slice != null && (fail == false)) {
                    boolean first = true;
                    if (!joinSlice) {
                        if (joins != null) {
                            selb.append("left").append(".");
                        }
                        selb.append("id");
                        first = false;
                    } else {
                        if (joins != null) {
                            selb.append("left").append(".");
                            selb.append("id");
                            first = false;
                        }
                    }
                    if (joinSlice) {
                        // A join slice is read in pairs (Class, column name); an odd length or
                        // wrong types throw.
                        for(int i = 0; i < slice.size(); i+=2) {
                            if (first) first = false; else selb.append(", ");
                            Object column = slice.get(i);
                            Object value;
                            String columnAlias;
                            try {
                                value = slice.get(i + 1);
                            } catch (IndexOutOfBoundsException e) {
                                throw new ActiveRecordException("Slice list not formatted properly.");
                            }
                            if (!(column instanceof Class) || !(value instanceof String)) {
                                throw new ActiveRecordException("Slice list not formatted properly.");
                            }

                            columnAlias = alias.get(ActiveRecord.tableName((Class)column));
                            if (columnAlias != null) {
                                selb.append(columnAlias).append('.');
                            }
                            selb.append((String)value);
                        }
                    } else {
                        for(Object name : slice) {
                            if (first) first = false; else selb.append(", ");
                            if (joins != null) {
                                selb.append("left").append(".");
                            }
                            selb.append((String)name);
                        }
                    }
                } else {
                    // Update and type 9 statements select only ids, not whole rows.
                    if ((updates == null) && (type != 2) && (type != 9)) {
                        if (joins != null) {
                            selb.append("left").append(".*");
                        } else {
                            selb.append("*");
                        }
                    } else {
                        if (joins != null) {
                            selb.append("left").append(".");
                        }
                        selb.append("id");
                    }
                }
            }
        } else {
            selb.append(select);
        }
        sqlb.append(selb.toString());
        sqlb.append(fromb.toString());
    }

    /**
     * Get the statement from a create statement generator.  Use this statement with the getParams() method of the same
     * StatementCreator.
     *
     * @param type          The type of SQL statement to create (see the *CREATION constants of SqlStatement).
     * @param session The session for this find operation.
     *
     * @return              A SQL statement built off of supplied parameters.
     * @throws ActiveRecordException 
     */
    String getStatement(int type, Session session) throws ActiveRecordException {
        SqlBuilder sqlb = new SqlBuilder(type, session);

        this.appendStatement(type, sqlb);
        // Closes the "COUNT(*) FROM (SELECT" wrapper opened in appendSelectFrom for unique or
        // grouped counts.
        if (type == 2) {
            // Close count select statement wrapper if this is a unique query
            if (unique || groupBy != null)
                sqlb.append(")");
        }
        // If anything failed, just return null
        if (sqlb.failed)
            return null;
        else
            return sqlb.toString();
    }

    /**
     * Append the statement generated by statement creator to the SqlBuilder passed in.  This method can be used to combine several
     * sub-statements in a single larger query.
     *
     * @param type          The type of SQL statement to create (see the *CREATION constants of SqlStatement).
     * @param sqlb          The place to append the SQL statement to.
     * @throws ActiveRecordException 
     */
    void appendStatement(int type, SqlBuilder sqlb) throws ActiveRecordException {
        if (statement != null) {
            sqlb.append(statement);
        } else {
            appendBaseStatement(type, sqlb);
            if (type != 2)
                appendOrder(sqlb.getStringBuilder());
            if (type != 2)
                sqlb.append(" LIMIT ? OFFSET ?");
        }
    }

    String appendOffsetLimit(String statement, int offset, int limit) throws ActiveRecordException {
        StringBuilder sb = new StringBuilder(statement.length() + 32);
        sb.append(statement);
        StatementBuilder.appendLimit(sb, offset, limit);
        return sb.toString();
    }

    void appendBaseStatement(int type, SqlBuilder sqlb)  throws ActiveRecordException {
        // Build a map of tables to aliases for the WHERE, SELECT, and FROM constraints
        Map<String, String> alias = new HashMap<String, String>(11);
        Map<String, String> jalias = new HashMap<String, String>(5);
        int aliasCount = 0;
        // SELECT and FROM must be built before WHERE: this call fills the alias map that
        // THIS./TARGET. substitution reads, and sets notJoinedWhere and selfJoinWhere on each
        // Join, which appendWhere then uses.
        appendSelectFrom(type, sqlb, alias, jalias, aliasCount);
        
        // The join parameters are regenerated while appending the WHERE clause
        joinParams = null;
        appendWhere(sqlb, alias, jalias);
    }

    @Deprecated
    public Sql compile() throws ActiveRecordException {
        Session session = Database.getDatabase().getSession();
        try {
            return compile(session);
        } finally {
            Session.release(session);
        }
    }
    
    Sql compile(Session session) throws ActiveRecordException {
        // compile stops and returns null if the find statement fails, so a null result means the
        // class has no matching ids.
        findStatement = getStatement(1, session);
        if (findStatement == null)
            return null;
        findParams = getParams();
        countStatement = getStatement(2, session);
        countParams = getParams();
        compiled = true;
        return this;
    }
    
    public Sql setJoinLock() {
        joinLock = true;
        return this;
    }

    static<T extends ActiveRecordBase> void appendSubClassWhere(SqlBuilder sqlb, StringBuilder sb, Session session, Class<T> arClass) throws ActiveRecordException {
        int i;
        Long ids[] = DatabaseClassInfo.getSubClassIds(session, arClass);
        if (ids.length > 0) {
            sb.append(TABLE_ALIAS_CLASSMAP);
            sb.append(".");
            sb.append("id");
            sb.append(" IN (");
            for(i = 0; i < ids.length - 1; ++i) {
                sb.append(String.valueOf(ids[i]));
                sb.append(", ");
            }
            sb.append(String.valueOf(ids[i]));
            sb.append(")");
        } else {
            sb.append(IMPOSSIBLE_WHERE);
            sqlb.failed = true;
        }
    }
    
    static String getLoadSqlFrom(String originalSql) throws ActiveRecordException {
        StringBuilder sb = new StringBuilder(64);
        sb.append("(");
        sb.append(originalSql);
        sb.append(") AS ");
        sb.append("main");
        sb.append(", ");
        sb.append("_Class");
        sb.append(" AS ");
        sb.append(TABLE_ALIAS_CLASSMAP);
        return sb.toString();
    }
    
    /**
     * Every builder change must call this so cached statements and parameters are never reused
     * with the old shape. setSelect, setUpdate and setJoinLock do not call it.
     */
    void inval() {
        compiled = false;
        findStatement = null;
        countStatement = null;
        findParams = null;
        countParams = null;
    }
    
    /**
     * The clause ends in ')' with no '(' of its own, so it relies on the caller opening it.
     */
    static String getSqlClassWhere(Session session, Class activeRecordClass, boolean joins) throws ActiveRecordException {
        StringBuilder sb = new StringBuilder(64);
        sb.append("class");
        sb.append(".");
        sb.append("id");
        sb.append(" = ");
        sb.append("main");
        sb.append(".");
        if (joins)
            sb.append("left.").append("_class_id");
        else
            sb.append("_class_id");
        sb.append(")");
        // If the session adds no subclass clause, the never-true "0 = 1" is returned.
        if (session.addSubClassClause(sb, activeRecordClass))
            return sb.toString();
        else
            return "0 = 1";
    }

    @Override
    StatementBuilder appendStatement(StatementBuilder sb) throws ActiveRecordException {
        SqlBuilder sqlb = (SqlBuilder)sb;
        return sqlb.append(getStatement(sqlb.type, sqlb.session));
    }
    @Override
    Object[] getParams() {
        // A statement built with no caller values binds only the limit (no limit, 16777215) and
        // offset 0.
        return new Object[] { 0x00ffffff, 0 };
    }

    /**
     * Replace the positional parameter list with another list.  This OVERWRITES the parameters passed in in the find constructor or addWhere statements.  The new list must
     * be the same size as the origin list to be a valid swap.
     *
     * @param params        This array replaces the original parameter list.
     *
     * @throws ActiveRecordException If the size of the old and the new lists are not equal.
     */
    public void resetParamsList(Object[] params) throws ActiveRecordException {
        // Throws a NullPointerException if no parameters were ever set; the list that replaces
        // them is fixed size.
        if (this.params.size() != params.length)
            throw new ActiveRecordException("New parameter list must be the same size as old parameter list.");
        this.params = Arrays.asList(params);
    }
    
    /**
     * Replaces the #A and #1..#9 tokens of the compiled find statement with '?' and
     * collects the matching parameter values.
     */
    protected boolean getCompiledParams(long associationId, Object... params) throws ActiveRecordException {
        Database database = Database.getDatabase();
        Session session = database.getSession();
        try { 
            if (!DatabaseClassInfo.exists(session, cl) )
                return false;
        } finally {
            Session.release(session);
        }
        List<Object> list = new ArrayList<Object>();
        // Each "#x" token becomes "? " of the same length, so positions do not change while
        // scanning: #A binds associationId and #1..#9 bind params[x-1]. A Class argument is bound
        // as its class id, and an unknown class (id 0) aborts with false.
        char[] chars = findStatement.toCharArray();
        int i = 0;
   
        while (i < chars.length) {
            if (chars[i] == '#') {
                chars[i] = '?';
                ++i;
                char argc;
                // A '#' at the end of the statement would read past the array and throw.
                argc = chars[i];
                if (argc == 'A') {
                    list.add(associationId);
                } else if (argc >= '1' && argc <= '9') {
                    int idx = argc - 0x30;
                    // An index above the argument count binds nothing, which leaves fewer values
                    // than '?' markers.
                    if (idx <= params.length) {
                        Object obj = params[idx - 1];
                        if (obj instanceof Class) {
                            Class<? extends ActiveRecordBase> cl = (Class<? extends ActiveRecordBase>)obj;
                            session = database.getSession();
                            try {
                                obj = DatabaseClassInfo.getClassId(session, cl);
                                if (obj.equals(0L))
                                    return false;
                            } finally {
                                Session.release(session);
                            }    
                        }
                        list.add(obj);
                    }
                } else
                    throw new ActiveRecordException("Illegal parameter token in CompiledSql: #" + argc);
                chars[i] = ' ';
            }
            ++i;
        }
        compiledFindStatement = String.valueOf(chars);
        this.params = list;
        return true;
    }

    public String getConstrainToClass() {
        return constrainToClass;
    }

    public void setConstrainToClass(String constrainToClass) {
        this.constrainToClass = constrainToClass;
    }

    public Sql setNoClassCheck() {
        noClassCheck = true;
        return this;
    }

    boolean isRsConstructor() {
        return rsConstructor;
    }

    void setRsConstructor(boolean rsConstructor) {
        this.rsConstructor = rsConstructor;
    }

    /**
     * Alias in FROM clause a table (activeRecord class)
     * @param <T>
     * @param classRef       An ActiveClassRef<T>
     * @param alias         The new alias name
     * @return An SqlFind for use in queries of combined results or standalone
     */
    public static <T extends ActiveRecordBase> SqlFind<T> allAs(ClassRef<T> classRef, String alias) {
        return new AbstractStatement.SqlRecord<T>((ActiveClassRef<T>) classRef, alias);
    }

    /**
     * Alias in FROM clause a table (activeRecord class)
     * @param <T>
     * @param arClass       A class which extends ActiveRecordBase
     * @param alias         The new alias name
     * @return An SqlFind for use in queries of combined results or standalone
     */
    public static <T extends ActiveRecordBase> SqlFind<T> allAs(Class<T> arClass, String alias) {
        return allAs(ActiveClassRef.create(arClass), alias);
    }

    /**
     * Select all records of a table (activeRecord class) without an alias
     * @param <T>
     * @param classRef       An ActiveClassRef<T>
     * @return An SqlFind for use in queries of combined results or standalone
     */
    public static <T extends ActiveRecordBase> SqlFind<T> all(ClassRef<T> classRef) {
        return allAs(classRef, null);
    }

    /**
     * Select all records of a table (activeRecord class) without an alias
     * @param <T>
     * @param arClass       A class which extends ActiveRecordBase
     * @return An SqlFind for use in queries of combined results or standalone
     */
    public static <T extends ActiveRecordBase> SqlFind<T> all(Class<T> arClass) {
        return allAs(arClass, null);
    }

    public Sql setSingleSlice(boolean singleSlice) {
        this.singleSlice = singleSlice;
        return this;
    }

    /**
     * Return column name from relationship to be used in slice
     * @param relationship  A belongs_to relationship between ActiveRecordBase classes
     * @return The foreign key column name
     */
    public static String relationshipColumnName(Relationship<? extends ActiveRecordBase> relationship) throws ActiveRecordException {
        // Side 2 is the belongs_to side
        if (relationship.side != RelationshipBase.RIGHT) {
            throw new ActiveRecordException("relationshipColumnName only supported for belongs_to relationship");
        } else {
            ClassInfo classInfo = ClassInfo.getClassInfo(relationship.childClass);
            return RelationshipBase.generateForeignKeyName(classInfo, relationship.name);
        }
    }

    /**
     * Build the conditional clause matching rows whose foreign key for the relationship is not set
     * @param relationship  A belongs_to relationship between ActiveRecordBase classes
     * @return The conditional clause
     */
    public static String whereNone(Relationship<? extends ActiveRecordBase> relationship) throws ActiveRecordException {
        if (relationship.side != RelationshipBase.RIGHT) {
            throw new ActiveRecordException("whereNone only supported for belongs_to relationship");
        }
        StringBuilder sb = new StringBuilder(256);
        ClassInfo classInfo = ClassInfo.getClassInfo(relationship.childClass);
        sb.append(RelationshipBase.generateForeignKeyName(classInfo, relationship.name)).append(" IS NULL");
        return sb.toString();
    }

    /**
     * Build the conditional clause matching rows whose foreign key for the relationship equals the given id
     * @param relationship  A belongs_to relationship between ActiveRecordBase classes
     * @param id            Id of the related object the result should match
     * 
     * @return The conditional clause
     */
    public static String whereIs(Relationship<? extends ActiveRecordBase> relationship, long id) throws ActiveRecordException {
        if (relationship.side != RelationshipBase.RIGHT) {
            throw new ActiveRecordException("whereIs only supported for belongs_to relationship");
        }
        StringBuilder sb = new StringBuilder(256);
        ClassInfo classInfo = ClassInfo.getClassInfo(relationship.childClass);
        // The id is written into the SQL as a literal rather than bound, which is safe only
        // because it is a long.
        sb.append(RelationshipBase.generateForeignKeyName(classInfo, relationship.name)).append(" = ").append(id);
        return sb.toString();
    }

    /**
     * Build the conditional clause matching rows whose foreign key for the relationship differs from the given id
     * @param relationship  A belongs_to relationship between ActiveRecordBase classes
     * @param id            Id of an object the result should exclude
     * 
     * @return The conditional clause
     */
    public static String whereIsNot(Relationship<? extends ActiveRecordBase> relationship, long id) throws ActiveRecordException {
        if (relationship.side != RelationshipBase.RIGHT) {
            throw new ActiveRecordException("whereIs only supported for belongs_to relationship");
        }
        StringBuilder sb = new StringBuilder(256);
        ClassInfo classInfo = ClassInfo.getClassInfo(relationship.childClass);
        sb.append(RelationshipBase.generateForeignKeyName(classInfo, relationship.name)).append(" <> ").append(id);
        return sb.toString();
    }

    /**
     * Combine two SqlFind<T> statements using distinct union of results
     * 
     * @param <T>
     * @param leftFind  A find statement to combine results
     * @param rightFind A find statement to combine results
     * 
     * @return An SqlFind which joins results
     */
    public static <T extends ActiveRow> SqlFind<T> union(SqlFind<? extends T> leftFind, SqlFind<? extends T> rightFind) {
        return new SqlFindCompound<T>(leftFind, rightFind, "UNION");
    }

    /**
     * Combine two SqlFind<T> statements using union of results
     * 
     * @param <T>
     * @param leftFind  A find statement to combine results
     * @param rightFind A find statement to combine results
     * 
     * @return An SqlFind which joins results
     */
    public static <T extends ActiveRow> SqlFind<T> unionAll(SqlFind<? extends T> leftFind, SqlFind<? extends T> rightFind) {
        return new SqlFindCompound<T>(leftFind, rightFind, "UNION ALL");
    }

    /**
     * Combine two SqlFind<T> statements using Intersect of results
     * 
     * @param <T>
     * @param leftFind  A find statement to combine results
     * @param rightFind A find statement to combine results
     * 
     * @return An SqlFind which joins results
     */
    public static <T extends ActiveRow> SqlFind<T> intersect(SqlFind<? extends T> leftFind, SqlFind<? extends T> rightFind) {
        return new SqlFindCompound<T>(leftFind, rightFind, "INTERSECT");
    }

    /**
     * Combine two SqlFind<T> statements using Except of results
     * 
     * @param <T>
     * @param leftFind  A find statement to combine results
     * @param rightFind A find statement to combine results
     * 
     * @return An SqlFind which joins results
     */
    public static <T extends ActiveRow> SqlFind<T> except(SqlFind<? extends T> leftFind, SqlFind<? extends T> rightFind) {
        return new SqlFindCompound<T>(leftFind, rightFind, "EXCEPT");
    }

    /**
     * Combine two SqlFind<T> statements using a join of two classes
     * 
     * @param <T>
     * @param classLeft   A class to join result to
     * @param classRight A class to join result to
     * 
     * @return An SqlFind which joins results
     */
    static <T extends ActiveRecordBase> SqlFind<T> join(Class<T> classLeft, Class<? extends ActiveRecordBase> classRight) {
        return join(all(classLeft), all(classRight));
    }

    /**
     * Combine two SqlFind<T> statements using a join of results
     * 
     * @param <T>
     * @param sqlFindLeft  A find statement to join results
     * @param sqlFindRight A find statement to join results
     * 
     * @return An SqlFind which joins results
     */
    public static <T extends ActiveRow> SqlFind<T> join(SqlFind<T> sqlFindLeft, SqlFind<? extends ActiveRow> sqlFindRight) {
        return join(sqlFindLeft, (Relationship<? extends ActiveRecordBase>)null, sqlFindRight);
    }

    /**
     * Combine two SqlFind<T> statements using a join of results
     * 
     * @param <T>
     * @param left  A find statement to join results
     * @param relationship relationship between found objects
     * @param right A find statement to join results
     * 
     * @return An SqlFind which joins results
     */
    public static <T extends ActiveRow> SqlFind<T> join(SqlFind<T> left, Relationship<? extends ActiveRecordBase> relationship, SqlFind<? extends ActiveRow> right) {
        // A slice may only be joined when it is on the left; a plain left with a slice on the
        // right is rejected.
        if (left.getType().equals(ActiveRecordSlice.class)) {
            return (SqlFind<T>) (SqlFind) new AbstractStatement.SqlJoinSlice((SqlFind) left, relationship, right.slices());
        } else {
            if (right.getType().equals(ActiveRecordSlice.class)) {
                throw new UnsupportedOperationException("Left side must be a slice in order to join with a slice");
            }
            return new AbstractStatement.AbstractJoin<T>(left, relationship, right);
        }
    }

    /**
     * Clone an existing SqlFind
     * 
     * @param <T>
     * @param original original statement
     * 
     * @return An SqlFind
     */
    public static <T extends ActiveRow>  SqlFind<T> clone(SqlFind<T> original) {
        // Only a SqlFindStatement.Full can be cloned; any other SqlFind fails the cast.
        return ((SqlFindStatement.Full<T>)original).clone();
    }

    /**
     * Create new SqlFind, with the original set as a nested statement in FROM clause
     * 
     * @param <T>
     * @param original original statement
     * 
     * @return An SqlFind
     */
    public static <T extends ActiveRow> SqlFind<T> nest(SqlFind<T> original) {
        return new SqlFindNest<T>(original);
    }
}
