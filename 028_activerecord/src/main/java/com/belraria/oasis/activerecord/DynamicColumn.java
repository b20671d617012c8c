package com.belraria.oasis.activerecord;

/**
 * Represents the name and type of columns in database tables. Each type
 * of column is represented by a unique instance of this class. Each class
 * acts as a container for the name of the column.
 */
public class DynamicColumn extends Column
{
    /**
     * The type of the column.
     */
    Class<?> typeClass;

    /**
     * Columns are shared static instances, so changing a type with setType affects every table
     * that uses them.
     */
    DynamicColumn(String name, Class<?> typeClass)
    {
        super(name);
        this.typeClass = typeClass;
    }

    /**
     * Changes the type of the column.
     */
    public void setType(Class<?> type)
    {
        // The shared static columns below are mutable; setting a type here changes them
        // everywhere.
        typeClass = type;
    }

    /**
     * The type of the column. Overrides the base method because this
     * instance of {@link DynamicColumn} may have a different type than
     * the generic one.
     *
     * @see com.belraria.oasis.activerecord.Column#getType
     */
    @Override
    public Class<?> getType()
    {
        return typeClass;
    }

    // Commonly used columns in tables

    /**
     * Record id column.
     */
    static final DynamicColumn id = new DynamicColumn("id", long.class);
    /**
     * Record id column as primary key.
     */
    static final DynamicColumn idPrimaryKey = new DynamicColumn(
            "id", Column.Type.PrimaryKey.class);
    /**
     * Record id column as auto-incremented primary key.
     */
    static final DynamicColumn idPrimaryKeyAutoIncrement = new DynamicColumn(
            "id", Column.Type.PrimaryKeyAutoIncrement.class);
    /**
     * Modification number column of synchronizable tables.
     */
    static final DynamicColumn modificationNumber = new DynamicColumn(
            "_mod_num", long.class);
    /**
     * Left-side ID in a join table.
     */
    static final DynamicColumn leftId = new DynamicColumn(
            "has_id", long.class);
    /**
     * Right-side ID in a join table.
     */
    static final DynamicColumn rightId = new DynamicColumn(
            "belongs_id", long.class);
    /**
     * Name column.
     */
    static final DynamicColumn name = new DynamicColumn(
            "name", String.class);
    /**
     * Name column, unique.
     */
    static final DynamicColumn uniqueName = new Unique(
            "name", String.class);
    /**
     * Type column.
     */
    static final DynamicColumn type = new DynamicColumn(
            "type", String.class);
    /**
     * Number column.
     */
    static final DynamicColumn number = new DynamicColumn(
            "number", long.class);

    // Class id, stored as a long.
    static final DynamicColumn classId = new DynamicColumn(
            "classId", long.class);

    /**
     * Column used for storing flags for records.
     */
    static final DynamicColumn flags = new DynamicColumn("_flags", long.class);

    /**
     * Stores a class schema as a string.
     */
    static final DynamicColumn classSchema = new DynamicColumn("schema", String.class);

    /**
     * Id of the table a record belongs to.
     */
    static final DynamicColumn tableId = new DynamicColumn("table_id", Long.class);
    
    static final DynamicColumn className = new DynamicColumn("className", String.class);

    public static DynamicColumn getModificationNumberColumn() {
        return modificationNumber;
    }

    public static DynamicColumn getIdColumn() {
        return id;
    }

    /**
     * Subclass that implements a unique version of {@link DynamicColumn}.
     */
    static class Unique extends DynamicColumn
    {
        /**
         * Constructor
         *
         * @param name The name of the column.
         * @param type The class of the type represented by {@code name}.
         */
        public Unique(String name, Class<?> type)
        {
            // Uniqueness comes only from the isUnique override; the constructor adds nothing.
            super(name, type);
        }

        /**
         * Whether this column is a unique column.
         *
         * @return Whether this column is a unique column.
         *
         * @see com.belraria.oasis.activerecord.Column#isUnique
         */
        @Override
        boolean isUnique()
        {
            return true;
        }
    }

    public static DynamicColumn getClassNameColumn() {
        return className;
    }

    public static DynamicColumn getClassSchemaColumn() {
        return classSchema;
    }
}
