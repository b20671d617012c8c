/*
 * Describes one table column as a name plus a Java type supplied by subclasses through getType,
 * and turns that type into SQLite storage codes, stable type names and CREATE TABLE declarations.
 * The nested Type class holds the static lookup tables and converters, and Name holds the reserved
 * column and field names. Row values move between objects, prepared statements and result sets
 * through a ColumnSerializer that is fetched once and cached. Reflection, argument and SQL errors
 * from that serializer are rewrapped as ActiveRecordException. Alias reuses another column's type
 * and serializer under a new name, and Map indexes columns by name.
 */
package com.belraria.oasis.activerecord;

import java.lang.reflect.Field;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class Column {

	  /** column names reserved for ActiveRecord and SelectQueryBuilder use */
    public static abstract class Name {

        public static final String ID = "id";
        
    	  /** the field name for the primary key column */
        static final String _ID = "_" + ID;
        
        /** the field name for the immutable class id column */
        static final String _CLASS_ID = "_class_" + ID;
        
        /** bean property style class id */
        static final String CLASS_ID = "classId";

        /** modification number field name */
        public static final String _MOD_NUM = "_mod_num";
        
        /** internal flags field name */
        static final String _FLAGS = "_flags";
        
         // Association Relationship Values
        /** column name of left sided key (primary) in association */
        static final String LEFT_ID = "has_" + ID;
        
        /** column name of right sided key (foreign) in association */
        static final String RIGHT_ID = "belongs_" + ID;

        public static final String NAME = "name";
        public static final String TYPE = "type";
        
        static final String NUMBER = "number";
        
        /** column name that holds schema version metadata */
        static final String CLASS_SCHEMA = "schema";

        /** column name that holds short java class name */
        public static final String CLASS_NAME = "className";

        static final String TABLE_ID = "table_id";

        /** Hierarchical or directed graph parent reference */
        static final String PARENT_ID = "parent_id";

        /** Hierarchical or directed graph children reference */
        static final String CHILD_ID = "child_id";

        static final String DEPTH = "depth";

        /** Nested set model */
        static final String LEFT = "left";
        static final String RIGHT = "right";
    }

    /** Sqlite 3 types we support  */
    abstract static class Type {

        /**
         * Full declarations that getSqlCreateTableType returns for the PrimaryKeyAutoIncrement and
         * PrimaryKey marker types.
         */
        static final String SQL_INTEGER_PRIMARY_KEY_AUTOINCREMENT = "INTEGER PRIMARY KEY AUTOINCREMENT";
        static final String SQL_INTEGER_PRIMARY_KEY = "INTEGER PRIMARY KEY";

        /**
         * Codes returned by getSqlType, one for each SQLite storage class it can report.
         */
        static final int SQL_TYPE_INTEGER = 1;
        static final int SQL_TYPE_TEXT = 2;
        static final int SQL_TYPE_BLOB = 3;
        static final int SQL_TYPE_REAL = 4;
        
        /**
         * Exact, case-sensitive strings that getFromSql accepts; a declared type such as "INTEGER
         * PRIMARY KEY" matches none of them.
         */
        static final String SQL_REAL= "REAL";
        static final String SQL_TEXT= "TEXT";

        static final String SQL_INTEGER = "INTEGER";
        static final String SQL_BLOB = "BLOB";


        /**
         * Boxed classes that getFromSql returns for the four SQL names, so an INTEGER column comes
         * back as Long, never int.
         */
        static final Class<byte[]> BLOB = byte[].class;
        static final Class<Double> REAL = Double.class;
        static final Class<Long> INTEGER = Long.class;
        static final Class<String> TEXT = String.class;

        
        /**
         * For a primitive class toString yields just the keyword, so these hold "long", "int" and
         * so on. They stay distinct from the capitalised boxed names below because every
         * comparison is case-sensitive.
         */
        static final String NAME_LONG = long.class.toString();
        static final String NAME_INT = int.class.toString();
        static final String NAME_DOUBLE = double.class.toString();
        static final String NAME_FLOAT = float.class.toString();
        static final String NAME_CHAR = char.class.toString();
        static final String NAME_BOOLEAN = boolean.class.toString();
        static final String NAME_SHORT = short.class.toString();
        static final String NAME_BYTE = byte.class.toString();
        
        static final String NAME_LONG_OBJECT = Long.class.getSimpleName();
        static final String NAME_INTEGER_OBJECT = Integer.class.getSimpleName();
        static final String NAME_STRING_OBJECT = String.class.getSimpleName();
        static final String NAME_DATE_OBJECT = Date.class.getSimpleName();

        static final String NAME_DOUBLE_OBJECT = Double.class.getSimpleName();
        static final String NAME_FLOAT_OBJECT = Float.class.getSimpleName();
        static final String NAME_CHARACTER_OBJECT = Character.class.getSimpleName();
        static final String NAME_SHORT_OBJECT = Short.class.getSimpleName();
        static final String NAME_BYTE_OBJECT = Byte.class.getSimpleName();
        /**
         * byte[] and URL use fixed tokens rather than their simple names, which would be "byte[]"
         * and "URL"; getName and getType both rely on these tokens to round-trip.
         */
        static final String NAME_BLOB_OBJECT = "Blob";
        static final String NAME_URL_OBJECT = "Url";

        static final String NAME_BOOLEAN_OBJECT = Boolean.class.getSimpleName();

        /**
         * Marker classes used as a column's type to request a primary key declaration; getBaseType
         * maps both to long, and getSqlType stores them as INTEGER.
         */
        static abstract class PrimaryKey extends Type {}

        static abstract class PrimaryKeyAutoIncrement extends PrimaryKey {}

        /**
         * Any subclass of java.util.Date qualifies, so java.sql.Date and java.sql.Timestamp count
         * as dates too.
         */
        static boolean isSqlDate(Class<?> type) {
			
			return  Date.class.isAssignableFrom(type) ;
        	
        }

        /**
         * Maps a Java class to one of the SQL_TYPE codes: int, Boolean and any Date subclass give
         * SQL_TYPE_INTEGER, char and URL give SQL_TYPE_TEXT, and byte[] gives SQL_TYPE_BLOB. Any
         * other class, void.class included, falls through to an unchecked RuntimeException rather
         * than ActiveRecordException.
         */
        static int getSqlType(Class<?> type) {
           
        	if (type.isPrimitive()) {
                
            	if (type.equals(boolean.class) ||
                        type.equals(short.class) ||
                        type.equals(int.class) ||
                        type.equals(byte.class) ||
                        type.equals(long.class)) {
                    return SQL_TYPE_INTEGER;
                } else if (type.equals(float.class) || type.equals(double.class)) {
                    return SQL_TYPE_REAL;
                }else if (type.equals(char.class)) {
                    return SQL_TYPE_TEXT;
                } 
            } else {
                if (type.equals(Long.class) ||
                        type.equals(Integer.class) ||
                        
                        isSqlDate(type) ||
                        type.equals(Boolean.class) ||
                        type.equals(Byte.class) ||
                        type.equals(Short.class)) {

                    return SQL_TYPE_INTEGER;
                } else if (type.equals(String.class) || type.equals(URL.class) || type.equals(Character.class)) {
                    return SQL_TYPE_TEXT;
                } else if (type.equals(Float.class) || type.equals(Double.class)) {
                    return SQL_TYPE_REAL;
                } else if (type.equals(byte[].class)) {
                    return SQL_TYPE_BLOB;
                } else if (type.equals(BelongsTo.class)) {
                    return SQL_TYPE_INTEGER;
                } else if (PrimaryKey.class.isAssignableFrom(type)) {
                    return SQL_TYPE_INTEGER;
                }   
            }
            throw new RuntimeException("UnsupportedType " + type.getName());
        }
        
        /**
         * Only the primary key markers have a base type, long; every other Type subclass yields
         * null.
         */
        static Class<?> getBaseType(Class<? extends Type> type) {
            if (PrimaryKey.class.isAssignableFrom(type)) {
                return long.class;
            }
            return null;
        }

        
        /**
         * Turns the SQL type names back into boxed classes, so "REAL" gives Double, while "real"
         * or any unlisted name returns null rather than throwing.
         */
        static Class<?> getFromSql(String sqlType) {
            if(sqlType.equals(SQL_BLOB))
                return BLOB;
            else if(sqlType.equals(SQL_TEXT))
                return TEXT;
            else if(sqlType.equals(SQL_INTEGER))
                return INTEGER;
            else if(sqlType.equals(SQL_REAL))
                return REAL;
            else
                return null;
        }

        /**
         * Produces the stable name for a Java class, the inverse of getType. Primitives get
         * lowercase names such as "int", and wrappers get capitalised ones such as "Integer".
         * Classes with no mapping raise ActiveRecordException.
         */
        static String getName(Class<?> type) throws ActiveRecordException {

            if (type.isPrimitive()) {
                if (type.equals(long.class)) {
                    return NAME_LONG;
                } else if (type.equals(int.class)) {
                    return NAME_INT;
                } else if (type.equals(double.class)) {
                    return NAME_DOUBLE;
                } else if (type.equals(boolean.class)) {
                    return NAME_BOOLEAN;
                } else if (type.equals(char.class)){
                    return NAME_CHAR;
                } else if (type.equals(float.class)){
                    return NAME_FLOAT;
                } else if (type.equals(short.class)){
                    return NAME_SHORT;
                } else if (type.equals(byte.class)){
                    return NAME_BYTE;
                }
            } else {
                if (type.equals(Long.class)) return NAME_LONG_OBJECT;
                else if (type.equals(Integer.class)) return NAME_INTEGER_OBJECT;
                else if (type.equals(String.class)) return NAME_STRING_OBJECT;
                else if (Date.class.isAssignableFrom(type)) {
					
					return NAME_DATE_OBJECT;
				}
                else if (type.equals(Double.class)) return NAME_DOUBLE_OBJECT;
                else if (type.equals(Boolean.class)) return NAME_BOOLEAN_OBJECT;
                else if (type.equals(Character.class)) return NAME_CHARACTER_OBJECT;
                else if (type.equals(Float.class)) return NAME_FLOAT_OBJECT;
                else if (type.equals(Short.class)) return NAME_SHORT_OBJECT;
                else if (type.equals(Byte.class)) return NAME_BYTE_OBJECT;
                else if (type == byte[].class) return NAME_BLOB_OBJECT;
                else if (type == URL.class) return NAME_URL_OBJECT;
                else if (Type.class.isAssignableFrom(type)) return getName(getBaseType((Class<? extends Type>) type));
            }

           throw new ActiveRecordException("UnsupportedType " + type.getName());
        }

        /**
         * Unknown names return null instead of throwing. Matching is case-sensitive, so "Long"
         * gives Long.class while "long" gives long.class; "Url" gives URL.class and "Blob" gives
         * byte[].class.
         */
        static Class<?> getType(String name) throws ActiveRecordException {
            if (name.equals(NAME_LONG)) {
                return long.class;
            } else if (name.equals(NAME_INT) ){
                return int.class;
            } else if (name.equals(NAME_STRING_OBJECT)) {
                return String.class;
            } else if (name.equals(NAME_DATE_OBJECT)) {
				return Date.class;
			} else if (name.equals(NAME_LONG_OBJECT)) {
                return Long.class;
            } else if (name.equals(NAME_INTEGER_OBJECT)) {
                return Integer.class;
            } else if (name.equals(NAME_DOUBLE)) {
                return double.class;
            } else if (name.equals(NAME_DOUBLE_OBJECT)) {
                return Double.class;
            } else if (name.equals(NAME_URL_OBJECT)) {
                return URL.class;
            } else if (name.equals(NAME_BOOLEAN)) {
                return boolean.class;
            } else if (name.equals(NAME_CHAR)){
                return char.class;
            } else if (name.equals(NAME_FLOAT)){
                return float.class;
            } else if (name.equals(NAME_SHORT)){
                return short.class;
            } else if (name.equals(NAME_BYTE)){
                return byte.class;
            } else if (name.equals(NAME_BOOLEAN_OBJECT)) {
                return Boolean.class;
            } else if (name.equals(NAME_CHARACTER_OBJECT)) {
                return Character.class;
            } else if (name.equals(NAME_FLOAT_OBJECT)) {
                return Float.class;
            } else if (name.equals(NAME_SHORT_OBJECT)) {
                return Short.class;
            } else if (name.equals(NAME_BYTE_OBJECT)) {
                return Byte.class;
            } else if (name.equals(NAME_BLOB_OBJECT)) {
                return byte[].class;
            } else {
                return null;
            }
        }
    }

    /**
     * Combines getType with Type.getName, so a column typed as a PrimaryKey marker reports "long".
     */
    String getTypeName() throws ActiveRecordException {
        return Type.getName(getType());
    }    

    /**
     * Every mapping in this class, from storage code to CREATE TABLE text, starts from the class
     * returned here.
     */
    public abstract Class<?> getType();

    boolean isForeignKey() {
        return false;
    }

    /**
     * Base columns have no backing field; the field-based read and write methods pass whatever
     * this returns straight to the serializer.
     */
    Field getField() {
        return null;
    }

    /**
     * hashCode depends on this value, so a column must not be renamed while it is a key in a
     * hashed collection such as Map.
     */
    String name;

    /**
     * Assigns the name through setName, so a subclass that overrides setName runs its override
     * before its own fields are initialised.
     */
    protected Column(String name) {
        setName(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Text placed in a select list; Alias overrides it to produce "original AS alias".
     */
    public String getSelectName() {
        return getName();
    }

    String getSqlName() {
        return getName();
    }

    /**
     * Case-sensitive match against Name.ID, so only a column named exactly "id" counts, and "ID"
     * does not.
     */
    boolean isPrimaryKey() {
        return getName().equals(Name.ID);
    }
    
    
    boolean isAutoIncrement() {
      return false;
    }


    /**
     * Builds the type part of a column's CREATE TABLE definition. A null result means no table
     * column should be created, as for collection associations, and an unsupported class raises
     * ActiveRecordException.
     */
    String getSqlCreateTableType() throws ActiveRecordException {

        String sqlType = null;

        // Integer-like types are checked first: an int column named "count" yields "INTEGER",
        // while one named "id" returns "INTEGER PRIMARY KEY" at once and never reaches the UNIQUE
        // suffix below.
        if (isSqlInteger()) {
            sqlType = "INTEGER";
            if (isPrimaryKey())
                return sqlType + ' ' + "PRIMARY KEY";
        } else {

            Class<?> typeClass = getType();
            if (typeClass.isPrimitive()) {

	           
	            // TODO: Check out other primitives
	            
	            if (typeClass.equals(float.class) || typeClass.equals(double.class)) {
	            	
	                sqlType = "REAL";
	                
	            } 
	            
	            if(typeClass.equals(char.class)){
	            	
	                sqlType = "TEXT";
	                
	            }
	            
            } else {

	            if (typeClass.equals(String.class)) {
	                sqlType = "TEXT";
	
	                // The collation suffix is added only when the column reports localization and
	                // the extension is available, and LOCALIZED wins if both flags are set.
	                // Because the base flag methods return false, a plain String column gets a
	                // bare "TEXT".
	                if (isLocalized()) {
	                    if (SqliteAccess.isPalmExtensionAvailable())
	                        sqlType += " COLLATE LOCALIZED";
	                } else if(isLocalizedSecondary()) {
	                    if (SqliteAccess.isPalmExtensionAvailable())
	                        sqlType += " COLLATE LOCALIZED_SECONDARY";
	                }
	            }
	            
	            else if(typeClass.equals(URL.class) || typeClass.equals(Character.class)){
	            	
	            	sqlType = "TEXT";
	            	
	            }
	            
	            else if (typeClass.equals(Float.class) || typeClass.equals(Double.class))
	            {
	            	
	                sqlType = "REAL";
	                
	            } else if(typeClass.equals(byte[].class)){
	            	
	            	sqlType = "BLOB";
	            	
	            } else if (Association.One.class.isAssignableFrom(typeClass)) {
                
	                // This Association.One check comes before the general Association check, so a
	                // type matching both still gets a single INTEGER key column.
	                sqlType = "INTEGER"; 
                
            	} else if (Association.class.isAssignableFrom(typeClass)) {

            	    // iterating field. do not create column 
            	    sqlType = null;

	            } else if (Type.class.isAssignableFrom(typeClass)) {
	                // Only these two exact marker classes get a declaration; any other Type
	                // subclass leaves sqlType null, so no column is created.
	                if (typeClass.equals(Type.PrimaryKeyAutoIncrement.class)) {
	                    sqlType = Type.SQL_INTEGER_PRIMARY_KEY_AUTOINCREMENT;
	                } else if (typeClass.equals(Type.PrimaryKey.class)) {
	                    sqlType = Type.SQL_INTEGER_PRIMARY_KEY;
	                }
	            } else {
	                throw new ActiveRecordException("UnsupportedType: " + getType());
	            }
            }
        }

        // The base isUnique returns false, so only subclasses that override it get this suffix.
        if (isUnique()) {
            return sqlType + ' ' + "UNIQUE";
        }
        
        return sqlType;
    }

    /**
     * Uses only the name, which stays consistent with equals because equal columns always have
     * equal names.
     */
    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    /**
     * Compares name and type only, ignoring the concrete subclass, so an Alias and a plain column
     * with the same name and type are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (!(o instanceof Column))
            return false;
        final Column that = (Column) o;
        return Attribute.equal(getName(), that.getName()) && Attribute.equal(getType(), that.getType());
    }

    /**
     * Mirrors the integer cases of Type.getSqlType but leaves out BelongsTo and the primary key
     * markers, so getSqlCreateTableType declares those through its other branches.
     */
    boolean isSqlInteger() {
        Class<?> type = getType();

        if (type.isPrimitive()) {
            if (type.equals(boolean.class) ||
                    type.equals(short.class) ||
                    type.equals(int.class) ||
                    type.equals(byte.class) ||
                    type.equals(long.class)) {
            	
                return true;
            }
        } else {
            if (isSqlDate()) {
                return true;
            } else if(
                    type.equals(Boolean.class) ||
                    type.equals(Byte.class) ||
                    type.equals(Short.class) ||
                   

                    type.equals(Integer.class) ||
                    type.equals(Long.class)) {
                return true;
            }
        }
        return false;
    }

    boolean isSqlDate() {
		
		return  Date.class.isAssignableFrom(getType()) ;
 	
     }

    boolean isUnique() {
        // TODO: Implement @UniqueKey
        return false;
    }


    boolean isReadOnly() {
      return false;
    }

    boolean isSync() {
      return false;
    }

    boolean isLocalized() throws ActiveRecordException {
        return false;
    }

    boolean isLocalizedSecondary() throws ActiveRecordException {
        return false;
    }

    /**
     * Keyed by column name, so putting a second column with the same name replaces the first.
     */
    static class Map extends HashMap<String, Column> {

        private static final long serialVersionUID = 1L;

        void put(Column column) {
            put(column.getName(), column);
        }
    }

    /**
     * For columns [a, b, a2], where a2 shares a's name, the map ends with two entries and holds a2
     * under that name, because later columns win.
     */
    public static Map createMap(List<Column> columns) {
        Map map = new Map();
        for (Column column : columns) {
            map.put(column);
        }
        return map;
    }

    /**
     * Throws an unchecked RuntimeException for classes that have no storage mapping.
     */
    int getSqlType() {
        return Type.getSqlType(getType());
    }

    /**
     * Filled on the first getSerializer call and reused afterwards; Alias skips its own copy and
     * uses the original column's serializer.
     */
    ColumnSerializer serializer;

    ColumnSerializer getSerializer() throws ActiveRecordException{

        if (serializer == null)
            serializer = ColumnSerializer.get(this);

        return serializer;
    }

    /**
     * Writes this column's value from object into parameter index of ps through the serializer and
     * returns whatever the serializer returns. Argument errors get a message naming the index and
     * the field, while access and SQL errors are wrapped as they are. An ActiveRecordException
     * from getSerializer passes through unchanged because it is not caught.
     */
    Object setFieldToPreparedStatement(Object object, PreparedStatement ps, int index) throws ActiveRecordException
    {
        Field field = getField();
        try {

            ColumnSerializer serializer = getSerializer();
            return serializer.setFieldToPreparedStatement(object, field, ps, index);

        }

        catch(IllegalArgumentException e)
        {

            throw new ActiveRecordException("Settings column " + index + " from field " + object.getClass() + '.' + field.getName(), e);

        }
        catch(IllegalAccessException e)
        {

            throw new ActiveRecordException(e);

        }
        catch(SQLException e)
        {

            throw new ActiveRecordException(e);

        }
    }

    String valueToJSONString(Object value) throws ActiveRecordException {
        return getSerializer().valueToJSONString(value);
    }


    /**
     * Reverses setFieldToPreparedStatement: the serializer reads result column index into the
     * object's field. The same exceptions are wrapped, and the argument error's own message is
     * appended.
     */
    Object getFieldFromResultSet(Object object, ResultSet rs, int index) throws ActiveRecordException {

        Field field = getField();
        try {
            ColumnSerializer serializer = getSerializer();
            return serializer.getFieldFromResultSet(object, field, rs, index);

        } catch (IllegalArgumentException e) {
            throw new ActiveRecordException("Settings field " + object.getClass() + '.' + field.getName() + " from column " + index + ": " +e.getMessage(), e);
        }

        catch(IllegalAccessException e)
        {

            throw new ActiveRecordException(e);

        }
        catch(SQLException e)
        {

            throw new ActiveRecordException(e);

        }

    }
    
    /**
     * Reads a value without a target object, so no reflective access takes place and only argument
     * and SQL errors need wrapping.
     */
    Object getValueFromResultSet(ResultSet rs, int index) throws ActiveRecordException
    {

       
            try {

                return getSerializer().getValueFromResultSet(rs, index);
            } catch (IllegalArgumentException e) {
                throw new ActiveRecordException("Fail to get field " + getName() + " from column " + index + ": " +e.getMessage(), e);
            }

			
            catch(SQLException e)
            {

                throw new ActiveRecordException(e);

            }

      
    }

    /**
     * Returns a new column called name that shares this column's type and serializer, leaving this
     * column unchanged.
     */
    public Column alias(String name) {
        return new Alias(name, this);
    }

    /**
     * getField is not overridden here, so field-based reads and writes through an alias pass a
     * null field, and getSqlName returns the alias name.
     */
    static class Alias extends Column  {
        Column original;

        protected Alias(String name, Column original) {
            super(name);
            this.original = original;
        }

        public Class<?> getType() {
            return original.getType();
        }

        @Override
        ColumnSerializer getSerializer() throws ActiveRecordException {
            return original.getSerializer();
        }

        /**
         * For a column "title" aliased as "t", this yields "title AS t".
         */
        public String getSelectName() {
            StringBuilder sb = new StringBuilder(256);
            sb.append(original.getSelectName()).append( " AS ").append(super.getSelectName());
            return sb.toString();
        }
    }

    /**
     * Returns a DynamicColumn built from the given name and type.
     */
    public static Column create(String name, Class<?> type) {
        return new DynamicColumn(name, type);
    }

}
