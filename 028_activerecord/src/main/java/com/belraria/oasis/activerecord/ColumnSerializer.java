/*
 * Converts values between the fields of record objects, JDBC statement parameters, result-set
 * columns and JSON. The abstract base declares three hooks: bind a field to a parameter, load a
 * column into a field, and read a column without a target. It also supplies shared helpers that
 * map SQL NULL, detected through wasNull, and JSON null to Java null. Each nested subclass handles
 * one Java type, and the static get method picks a subclass from a column's declared type, name
 * and foreign-key flag. The chosen serializer is a lazily created instance shared by all callers,
 * so writes and reads of a column go through the same object.
 */
package com.belraria.oasis.activerecord;

import com.belraria.oasis.util.Base64;
import com.belraria.oasis.util.StringUtils;

import java.lang.reflect.Field;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every serializer; subclasses implement the three abstract hooks and may override the
 * JSON pair. None of them keeps per-call state, which is why one shared instance per type, handed
 * out by the getters at the end, serves all columns.
 */
abstract class ColumnSerializer {

    /**
     * Reads the field from the record object ar by reflection and binds it to the 1-based
     * parameter index column. It returns the boxed value bound, or null when SQL NULL was bound;
     * for example, a primitive int field holding 7 binds 7 and returns Integer 7.
     */
    abstract Object setFieldToPreparedStatement(Object ar, Field field,
            PreparedStatement statement, int column)
            throws IllegalArgumentException, ActiveRecordException,
            IllegalAccessException, SQLException;

    /**
     * Reads column from the current row of results, stores it into the field of ar, and returns
     * what was stored, so the caller gets both the assignment and the value.
     */
    abstract Object getFieldFromResultSet(Object ar, Field field,
            ResultSet results, int column) throws IllegalArgumentException,
            ActiveRecordException, IllegalAccessException, SQLException;

    /**
     * Reads column from the current row without touching any record object, for callers that need
     * the converted value but have no field to fill.
     */
    abstract Object getValueFromResultSet(ResultSet results, int column)
            throws ActiveRecordException, SQLException;

    /**
     * Default JSON read: the raw value under name, with JSON null mapped to Java null. Subclasses
     * override it when the type org.json produces differs from the field type.
     */
    Object getValueFromJson(JSONObject json, String name)
            throws ActiveRecordException, JSONException {
        return readObject(json, name);
    }

    /**
     * Default JSON text is the value's toString with no quoting, which suits numbers and booleans:
     * Integer 5 becomes 5 and Boolean true becomes true. Types written as JSON strings override
     * this to add quotes, and a null value throws NullPointerException here.
     */
    String valueToJSONString(Object value) throws ActiveRecordException {
        return value.toString();
    }

    /**
     * JDBC getLong returns 0 for SQL NULL, so wasNull is checked right after to tell a stored 0
     * (giving Long 0) from NULL (giving null). The check must follow the read directly because
     * wasNull reports on the last column read.
     */
    Long getLong(ResultSet results, int column) throws SQLException {
        long value = results.getLong(column);
        if (results.wasNull()) {
            return null;
        } else {
            return Long.valueOf(value);
        }
    }

    /**
     * Used by the boxed and object serializers before binding. It returns the field's current
     * value, and when that value is null it has already called setNull on the parameter, so
     * callers bind only non-null values and return the result unchanged.
     */
    Object handleNull(Object ar, Field field, PreparedStatement statement,
            int column) throws IllegalArgumentException, IllegalAccessException,
            SQLException {
        Object value = field.get(ar);
        if (value == null) {
            statement.setNull(column, column);
        }
        return value;
    }

    /**
     * Stores value into the field, or null when the column just read was SQL NULL, and returns
     * what it stored. The caller must read the column before calling, so wasNull refers to that
     * column; an Integer column that is NULL reads as 0 through getInt, and this replaces the 0
     * with null.
     */
    Object set(Object value, Object ar, Field field, ResultSet results)
            throws IllegalArgumentException, IllegalAccessException,
            SQLException {
        if (results.wasNull()) {
            field.set(ar, null);
            return null;
        } else {
            field.set(ar, value);
            return value;
        }
    }

    /**
     * Applies the same NULL rule as set without touching any field: the freshly read value is
     * returned unless the last column read was SQL NULL, in which case null is returned.
     */
    Object handleNull(Object value, ResultSet results) throws SQLException {
        if (results.wasNull()) {
            return null;
        } else {
            return value;
        }
    }

    /**
     * org.json represents JSON null with the sentinel JSONObject.NULL, compared here by identity
     * and turned into Java null. A missing name makes json.get throw JSONException rather than
     * return null.
     */
    Object readObject(JSONObject json, String name) throws JSONException {
        Object ret = json.get(name);
        if (ret == JSONObject.NULL) {
            return null;
        } else {
            return ret;
        }
    }

    /***************************************************************************
     * BelongsTo
     * 
     * A belongs-to association is stored as the Long id of its associate
     **************************************************************************/
    static class _BelongsTo extends ColumnSerializer {

        /**
         * The association object already held by the field decides how the id is obtained. A
         * BelongsToBase reports it through getId, and any other association is cast to BelongsTo
         * and reports it through getAssociateId.
         */
        @Override
        Object setFieldToPreparedStatement(Object ar, Field field,
                PreparedStatement statement, int column)
                throws IllegalArgumentException, IllegalAccessException,
                SQLException, ActiveRecordException {
            Association.To<? extends ActiveRecordBase> association = Association.getBase(ar,
                    field);
            // Id 0 means no associate. With id 42 the parameter is bound to 42 and Long 42 is
            // returned; with id 0 it is bound to SQL NULL of type INTEGER and null is returned.
            long id = 0;
            if (association instanceof BelongsToBase<?>) {
                @SuppressWarnings("unchecked")
                BelongsToBase<ActiveRecordBase> belongsTo = 
                (BelongsToBase<ActiveRecordBase>) association;
                id = belongsTo.getId();
            } else {
                @SuppressWarnings("unchecked")
                BelongsTo<ActiveRecordBase> belongsTo = 
                (BelongsTo<ActiveRecordBase>) association;
                id = belongsTo.getAssociateId();
            }
            if (id != 0) {
                statement.setLong(column, id);
                return Long.valueOf(id);
            } else {
                statement.setNull(column, Types.INTEGER);
                return (Long) null;
            }
        }

        /**
         * A NULL column gives null and any other value its Long. The association object is not
         * consulted, so this works without a record.
         */
        @Override
        Object getValueFromResultSet(ResultSet results, int column)
                throws ActiveRecordException, SQLException {
            long value = results.getLong(column);
            if (results.wasNull()) {
                return null;
            } else {
                return Long.valueOf(value);
            }
        }

        @Override
        Object getFieldFromResultSet(Object ar, Field field,
                ResultSet results, int column) throws IllegalArgumentException,
                ActiveRecordException, IllegalAccessException, SQLException {
            // A NULL column becomes id 0, matching the write side where id 0 binds NULL, so an
            // association with no associate keeps 0 across a save and load.
            long id = results.getLong(column);
            if (results.wasNull()) {
                id = 0;
            }
            // The id is pushed into the association object the field already holds rather than
            // replacing the field. BelongsToBase takes it through setCurrentAssociateId and other
            // associations through setAssociationId; the primitive id is returned boxed as Long.
            Association.To<? extends ActiveRecordBase> association = Association.getBase(ar,
                    field);
            if (association instanceof BelongsToBase<?>) {
                @SuppressWarnings("unchecked")
                BelongsToBase<ActiveRecordBase> belongsTo = 
                (BelongsToBase<ActiveRecordBase>) association;
                belongsTo.setCurrentAssociateId(id);
            } else {
                @SuppressWarnings("unchecked")
                BelongsTo<ActiveRecordBase> belongsTo = 
                (BelongsTo<ActiveRecordBase>) association;
                belongsTo.setAssociationId(id);
            }
            return id;
        }

        /**
         * Reading a belongs-to column from JSON is not supported, and every call throws
         * UnsupportedOperationException.
         */
        @Override
        Object getValueFromJson(JSONObject json, String name)
                throws ActiveRecordException, JSONException {
            throw new UnsupportedOperationException();
        }

    }

    /***************************************************************************
     * Regular primitive Types
     **************************************************************************/

    static class _Integer extends ColumnSerializer {

        /**
         * A primitive int field cannot hold null, so its value is always bound with setInt and
         * never as SQL NULL.
         */
        @Override
        Object setFieldToPreparedStatement(Object ar, Field field,
                PreparedStatement statement, int column)
                throws IllegalArgumentException, IllegalAccessException,
                SQLException, ActiveRecordException {
            int value = field.getInt(ar);
            statement.setInt(column, value);
            return Integer.valueOf(value);
        }

        /**
         * No wasNull check is made; JDBC getInt returns 0 for SQL NULL, so a NULL column reads as
         * Integer 0.
         */
        @Override
        Object getValueFromResultSet(ResultSet results, int column)
                throws ActiveRecordException, SQLException {
            return Integer.valueOf(results.getInt(column));
        }

        /**
         * A NULL column leaves 0 in the field, for the same reason as above.
         */
        @Override
        Object getFieldFromResultSet(Object ar, Field field,
                ResultSet results, int column) throws IllegalArgumentException,
                ActiveRecordException, IllegalAccessException, SQLException {
            int value = results.getInt(column);
            field.setInt(ar, value);
            return Integer.valueOf(value);
        }

        /**
         * org.json getInt converts the stored value to int and throws JSONException when the name
         * is missing or the value cannot be read as a number.
         */
        @Override
        Object getValueFromJson(JSONObject json, String name)
                throws ActiveRecordException, JSONException {
            return json.getInt(name);
        }
    }

    /**
     * Handles primitive long columns other than the one named id. As with _Integer, SQL NULL reads
     * as 0 because no wasNull check is made.
     */
    static class _Long extends ColumnSerializer {
        @Override
        Object setFieldToPreparedStatement(Object ar, Field field,
                PreparedStatement statement, int column)
                throws IllegalArgumentException, IllegalAccessException,
                SQLException , ActiveRecordException {
            long value = field.getLong(ar);
            statement.setLong(column, value);
            return Long.valueOf(value);
        }

        @Override
        Object getValueFromResultSet(ResultSet results, int column)
                throws ActiveRecordException, SQLException {
            return Long.valueOf(results.getLong(column));
        }

        @Override
        Object getFieldFromResultSet(Object ar, Field field,
                ResultSet results, int column) throws IllegalArgumentException,
                ActiveRecordException, IllegalAccessException, SQLException {
            // A NULL column is stored in the field as 0L.
            long value = results.getLong(column);
            field.setLong(ar, value);
            return Long.valueOf(value);
        }

        /**
         * org.json getLong converts the value and throws JSONException when it is missing or not
         * numeric.
         */
        @Override
        Object getValueFromJson(JSONObject json, String name)
                throws ActiveRecordException, JSONException {
            return json.getLong(name);
        }
    }

    /**
     * Chosen by get only for a primitive long column named exactly id. Column handling matches
     * _Long, but in JSON the id travels as a quoted string.
     */
    static class _Id extends ColumnSerializer {
        @Override
        Object setFieldToPreparedStatement(Object ar, Field field,
                PreparedStatement statement, int column)
                throws IllegalArgumentException, IllegalAccessException,
                SQLException, ActiveRecordException {
            long value = field.getLong(ar);
            statement.setLong(column, value);
            return Long.valueOf(value);
        }

        @Override
        Object getValueFromResultSet(ResultSet results, int column)
                throws ActiveRecordException, SQLException {
            return Long.valueOf(results.getLong(column));
        }

        @Override
        Object getFieldFromResultSet(Object ar, Field field,
                ResultSet results, int column) throws IllegalArgumentException,
                ActiveRecordException, IllegalAccessException, SQLException {
            long value = results.getLong(column);
            field.setLong(ar, value);
            return Long.valueOf(value);
        }

        /**
         * Expects the id as a JSON string and parses it with Long.valueOf, so "17" gives 17L. A
         * bare JSON number fails the String cast with ClassCastException, and non-numeric text
         * throws NumberFormatException.
         */
        @Override
        Object getValueFromJson(JSONObject json, String name)
                throws ActiveRecordException, JSONException {
            Object ret = json.get(name);
            if (ret == JSONObject.NULL) {
                return null;
            } else {
                return Long.valueOf((String) ret);
            }
        }

        /**
         * Writes the id's decimal text through StringUtils.quote, the string form that
         * getValueFromJson above reads back.
         */
        @Override
        String valueToJSONString(Object id) throws ActiveRecordException {
            return StringUtils.quote(id.toString());
        }
    }

    /**
     * Handles primitive short columns; SQL NULL reads as 0, since getShort returns 0 for NULL and
     * no wasNull check is made.
     */
    static class _Short extends ColumnSerializer {
        @Override
        Object setFieldToPreparedStatement(Object ar, Field field,
                PreparedStatement statement, int column)
                throws IllegalArgumentException, IllegalAccessException,
                SQLException, ActiveRecordException {
            short value = field.getShort(ar);
            statement.setShort(column, value);
            return Short.valueOf(value);
        }

        @Override
        Object getValueFromResultSet(ResultSet results, int column)
                throws ActiveRecordException, SQLException {
            return Short.valueOf(results.getShort(column));
        }

        @Override
        Object getFieldFromResultSet(Object ar, Field field,
                ResultSet results, int column) throws IllegalArgumentException,
                ActiveRecordException, IllegalAccessException, SQLException {
            short value = results.getShort(column);
            field.setShort(ar, value);
            return Short.valueOf(value);
        }

        /**
         * JSON has no short type, so the int from getInt is narrowed and keeps only its low 16
         * bits: 70000 becomes 4464.
         */
        @Override
        Object getValueFromJson(JSONObject json, String name)
                throws ActiveRecordException, JSONException {
            return (short) json.getInt(name);
        }
    }

    /**
     * Handles primitive float columns; unlike the integer serializers, it marks SQL NULL with NaN
     * when loading a field.
     */
    static class _Float extends ColumnSerializer {
        @Override
        Object setFieldToPreparedStatement(Object ar, Field field,
                PreparedStatement statement, int column)
                throws IllegalArgumentException, IllegalAccessException,
                SQLException, ActiveRecordException {
            // The field's value is bound as is, so a NaN placed there by getFieldFromResultSet is
            // written with setFloat and not as SQL NULL.
            float value = field.getFloat(ar);
            statement.setFloat(column, value);
            return Float.valueOf(value);
        }

        /**
         * No wasNull check is made here, so a NULL column gives Float 0.0 from this method, not
         * NaN.
         */
        @Override
        Object getValueFromResultSet(ResultSet results, int column)
                throws ActiveRecordException, SQLException {
            return Float.valueOf(results.getFloat(column));
        }

        @Override
        Object getFieldFromResultSet(Object ar, Field field,
                ResultSet results, int column) throws IllegalArgumentException,
                ActiveRecordException, IllegalAccessException, SQLException {
            // A primitive float cannot hold null, so Float.NaN marks a NULL column; a stored 0.0
            // stays 0.0.
            float value = results.getFloat(column);
            if (results.wasNull()) {
                value = Float.NaN;
            }
            field.setFloat(ar, value);
            return Float.valueOf(value);
        }

        /**
         * The JSON number is read as a double and narrowed to float, so digits beyond float
         * precision are dropped.
         */
        @Override
        Object getValueFromJson(JSONObject json, String name)
                throws ActiveRecordException, JSONException {
            return (float) json.getDouble(name);
        }
    }

    /**
     * Handles primitive double columns, with the same NaN marking of SQL NULL as _Float.
     */
    static class _Double extends ColumnSerializer {
        @Override
        Object setFieldToPreparedStatement(Object ar, Field field,
                PreparedStatement statement, int column)
                throws IllegalArgumentException, IllegalAccessException,
                SQLException, ActiveRecordException {
            double value = field.getDouble(ar);
            statement.setDouble(column, value);
            return Double.valueOf(value);
        }

        @Override
        Object getValueFromResultSet(ResultSet results, int column)
                throws ActiveRecordException, SQLException {
            // No wasNull check is made here, so a NULL column gives Double 0.0 rather than NaN.
            return Double.valueOf(results.getDouble(column));
        }

        @Override
        Object getFieldFromResultSet(Object ar, Field field,
                ResultSet results, int column) throws IllegalArgumentException,
                ActiveRecordException, IllegalAccessException, SQLException {
            // NaN stands in for SQL NULL in the primitive double field, while a stored 0.0 stays
            // 0.0.
            double value = results.getDouble(column);
            if (results.wasNull()) {
                value = Double.NaN;
            }
            field.setDouble(ar, value);
            return Double.valueOf(value);
        }

        @Override
        Object getValueFromJson(JSONObject json, String name)
                throws ActiveRecordException, JSONException {
            return json.getDouble(name);
        }
    }

    /**
     * Handles primitive boolean columns. Values are bound with setBoolean but read back as
     * integers and tested for non-zero.
     */
    static class _Boolean extends ColumnSerializer {
        @Override
        Object setFieldToPreparedStatement(Object ar, Field field,
                PreparedStatement statement, int column)
                throws IllegalArgumentException, IllegalAccessException,
                SQLException, ActiveRecordException {
            boolean value = field.getBoolean(ar);
            statement.setBoolean(column, value);
            return Boolean.valueOf(value);
        }

        /**
         * The column is read as an integer, so any non-zero value such as 1 or 2 gives TRUE. Both
         * 0 and SQL NULL, which getInt returns as 0, give FALSE.
         */
        @Override
        Object getValueFromResultSet(ResultSet results, int column)
                throws ActiveRecordException, SQLException {
            return results.getInt(column) == 0 ? Boolean.FALSE : Boolean.TRUE;
        }

        @Override
        Object getFieldFromResultSet(Object ar, Field field,
                ResultSet results, int column) throws IllegalArgumentException,
                ActiveRecordException, IllegalAccessException, SQLException {
            // The initial false is overwritten at once; the field receives the result of the
            // non-zero test described above.
            boolean value = false;
            value = results.getInt(column) != 0;
            field.setBoolean(ar, value);
            return Boolean.valueOf(value);
        }

        /**
         * org.json getBoolean accepts a JSON boolean or the strings true and false in any case,
         * and throws JSONException for anything else.
         */
        @Override
        Object getValueFromJson(JSONObject json, String name)
                throws ActiveRecordException, JSONException {
            return json.getBoolean(name);
        }
    }

    /**
     * Handles primitive byte columns. Values are bound with setByte but read back through getInt
     * and narrowed.
     */
    static class _Byte extends ColumnSerializer {
        @Override
        Object setFieldToPreparedStatement(Object ar, Field field,
                PreparedStatement statement, int column)
                throws IllegalArgumentException, IllegalAccessException,
                SQLException, ActiveRecordException {
            byte value = field.getByte(ar);
            statement.setByte(column, value);
            return Byte.valueOf(value);
        }

        @Override
        Object getValueFromResultSet(ResultSet results, int column)
                throws ActiveRecordException, SQLException {
            // The int is narrowed to byte, so a stored 200 comes back as -56, and SQL NULL reads
            // as 0.
            return (byte) results.getInt(column);
        }

        @Override
        Object getFieldFromResultSet(Object ar, Field field,
                ResultSet results, int column) throws IllegalArgumentException,
                ActiveRecordException, IllegalAccessException, SQLException {
            // Same narrowing as getValueFromResultSet; the field receives the low 8 bits of the
            // stored integer.
            byte value = (byte) results.getInt(column);
            field.setByte(ar, value);
            return Byte.valueOf(value);
        }

        @Override
        Object getValueFromJson(JSONObject json, String name)
                throws ActiveRecordException, JSONException {
            // Narrowing keeps the low 8 bits of the JSON int, so 300 becomes 44.
            return (byte) json.getInt(name);
        }
    }

    /**
     * JDBC has no char setter, so a char is stored as a one-character string and read back by
     * taking the first character of the stored text.
     */
    static class _Char extends ColumnSerializer {
        @Override
        Object setFieldToPreparedStatement(Object ar, Field field,
                PreparedStatement statement, int column)
                throws IllegalArgumentException, IllegalAccessException,
                SQLException, ActiveRecordException {
            char value = field.getChar(ar);
            statement.setString(column, String.valueOf(value));
            return Character.valueOf(value);
        }

        @Override
        Object getValueFromResultSet(ResultSet results, int column)
                throws ActiveRecordException, SQLException {
            // Only the first character of the stored text is kept, so "abc" reads as 'a'.
            String ret = results.getString(column);
            return Character.valueOf(ret.charAt(0));
        }

        @Override
        Object getFieldFromResultSet(Object ar, Field field,
                ResultSet results, int column) throws IllegalArgumentException,
                ActiveRecordException, IllegalAccessException, SQLException {
            // A NULL or empty column stores char 0 in the field; otherwise the first character is
            // stored, so "xy" gives 'x'.
            String ret = results.getString(column);
            char c = (char) 0;
            if (ret != null && ret.length() > 0) {
                c = ret.charAt(0);
            }
            field.setChar(ar, c);
            return Character.valueOf(c);
        }

        @Override
        Object getValueFromJson(JSONObject json, String name)
                throws ActiveRecordException, JSONException {
            // An empty JSON string gives char 0, and longer strings keep only their first
            // character.
            String ret = json.getString(name);
            char c = (char) 0;
            if (ret.length() > 0) {
                c = ret.charAt(0);
            }
            return c;
        }

        @Override
        String valueToJSONString(Object value) throws ActiveRecordException {
            // Quoted so the char appears in JSON as a string, the form getValueFromJson reads with
            // getString.
            return StringUtils.quote(value.toString());
        }
    }

    /***************************************************************************
     * Object types
     **************************************************************************/

    /***************************************************************************
     * String
     **************************************************************************/
    static class _String extends ColumnSerializer {
        /**
         * A null field is bound as SQL NULL by handleNull; any other string is bound unchanged
         * with setString.
         */
        @Override
        Object setFieldToPreparedStatement(Object ar, Field field,
                PreparedStatement statement, int column)
                throws IllegalArgumentException, IllegalAccessException,
                SQLException, ActiveRecordException {
            String value = (String) handleNull(ar, field, statement, column);
            if (value != null) {
                statement.setString(column, value);
            }
            return value;
        }

        @Override
        Object getValueFromResultSet(ResultSet results, int column)
                throws ActiveRecordException, SQLException {
            // JDBC getString already returns null for SQL NULL, so no wasNull check is needed.
            return results.getString(column);
        }

        @Override
        Object getFieldFromResultSet(Object ar, Field field,
                ResultSet results, int column) throws IllegalArgumentException,
                ActiveRecordException, IllegalAccessException, SQLException {
            // The field receives null directly when the column is NULL; an empty string stays an
            // empty string.
            String value = results.getString(column);
            field.set(ar, value);
            return value;
        }

        @Override
        String valueToJSONString(Object value) throws ActiveRecordException {
            // Strings are quoted for JSON. Reading uses the inherited readObject, so JSON null
            // comes back as null and a string comes back unchanged.
            return StringUtils.quote((String) value);
        }
    }

    /***************************************************************************
     * Date
     **************************************************************************/
    static class _Date extends ColumnSerializer {
        /**
         * A date is stored as a number, the millisecond count from getTime bound with setLong; a
         * null field becomes SQL NULL through handleNull.
         */
        @Override
        Object setFieldToPreparedStatement(Object ar, Field field,
                PreparedStatement statement, int column)
                throws IllegalArgumentException, IllegalAccessException,
                SQLException, ActiveRecordException {
            java.util.Date value = (java.util.Date) handleNull(ar, field,
                    statement, column);
            if (value != null) {
                statement.setLong(column, value.getTime());
            }
            return value;
        }

        @Override
        Object getValueFromResultSet(ResultSet results, int column)
                throws ActiveRecordException, SQLException {
            // The getLong helper keeps NULL apart from 0, so NULL gives null rather than a date at
            // 0 milliseconds. Any stored number gives a java.sql.Date, whatever the declared field
            // type.
            Long value = getLong(results, column);
            if (value != null) {
                return new java.sql.Date(value);
            } else {
                return null;
            }
        }

        @Override
        Object getFieldFromResultSet(Object ar, Field field,
                ResultSet results, int column) throws IllegalArgumentException,
                ActiveRecordException, IllegalAccessException, SQLException {

            // Here the date is built by Attribute.longToDate, which is given the field's declared
            // type; a NULL column leaves date null, and null is assigned to the field.
            Long value = getLong(results, column);
            java.util.Date date = null;
            if (value != null) {
                date = (java.util.Date) Attribute.longToDate(
                        field.getType(), value);
            }
            field.set(ar, date);
            return date;
        }

        @Override
        Object getValueFromJson(JSONObject json, String name)
                throws ActiveRecordException, JSONException {
            // The result is the millisecond count as a Long, not a Date. An Integer, as org.json
            // produces for numbers that fit in an int, is widened, so 1000 becomes 1000L; other
            // values are cast to Long.
            Object jsonVal = readObject(json, name);
            if (jsonVal == null) {
                return null;
            } else if (jsonVal.getClass().equals(Integer.class)) {
                return Long.valueOf((Integer) jsonVal);
            } else {
                return (Long) jsonVal;
            }
        }

        @Override
        String valueToJSONString(Object value) throws ActiveRecordException {
            // Written unquoted as the number Attribute.dateToLong produces, the numeric form
            // getValueFromJson reads back.
            return String.valueOf(Attribute.dateToLong((Date) value));
        }

    }

    /***************************************************************************
     * BLOB
     * 
     * With driver 2 the bytes are stored as a Base64 string, otherwise as
     * raw bytes
     **************************************************************************/
    static class _Blob extends ColumnSerializer {
        @Override
        Object setFieldToPreparedStatement(Object ar, Field field,
                PreparedStatement statement, int column)
                throws IllegalArgumentException, IllegalAccessException,
                SQLException, ActiveRecordException {

            // The storage format is chosen at each call from the static SqliteAccess.driver, so a
            // column written under one setting is decoded by this class only when read under the
            // same setting.
            byte[] value = (byte[]) handleNull(ar, field, statement, column);
            if (value != null) {
                if (SqliteAccess.driver == 2) {
                    statement.setString(column, Base64.encodeBytes(
                            value));
                } else {
                    statement.setBytes(column, value);
                }
            }
            return value;
        }

        @Override
        Object getValueFromResultSet(ResultSet results, int column)
                throws ActiveRecordException, SQLException {
            byte[] ret = null;

            // When driver is 2, a NULL column gives a null string and decode is skipped, so the
            // result stays null. Otherwise getBytes returns the raw bytes, or null for SQL NULL.
            if (SqliteAccess.driver == 2) {
                String str = results.getString(column);
                if (str != null) {
                    ret = Base64.decode(str);
                }
            } else {
                ret = results.getBytes(column);
            }
            return ret;
        }

        @Override
        Object getFieldFromResultSet(Object ar, Field field,
                ResultSet results, int column) throws IllegalArgumentException,
                ActiveRecordException, IllegalAccessException, SQLException {
            // getValueFromResultSet performs the column read first, so set's wasNull check
            // afterwards refers to this column and stores null for a NULL column.
            return set(getValueFromResultSet(results, column), ar, field,
                    results);
        }

        @Override
        Object getValueFromJson(JSONObject json, String name)
                throws ActiveRecordException, JSONException {
            // JSON null gives null. A JSON string is Base64-decoded into bytes, the inverse of
            // valueToJSONString below.
            Object jsonVal = readObject(json, name);
            if (jsonVal == null) {
                return null;
            } else if (jsonVal.getClass().equals(String.class)) {
                return Base64.decode((String) jsonVal);
            } else {
                return (Long) jsonVal;
            }
        }

        @Override
        String valueToJSONString(Object value) throws ActiveRecordException {
            // The bytes are Base64-encoded and quoted so they travel as a JSON string, which
            // getValueFromJson decodes.
            return StringUtils.quote(Base64.encodeBytes((byte[]) value));
        }
    }

    /***************************************************************************
     * URL
     **************************************************************************/
    static class _Url extends ColumnSerializer {
        /**
         * A URL is stored as the text of its external form; a null field becomes SQL NULL through
         * handleNull.
         */
        @Override
        Object setFieldToPreparedStatement(Object ar, Field field,
                PreparedStatement statement, int column)
                throws IllegalArgumentException, IllegalAccessException,
                SQLException, ActiveRecordException {
            URL value = (URL) handleNull(ar, field, statement, column);
            if (value != null) {
                statement.setString(column, value.toExternalForm());
            }
            return value;
        }

        @Override
        Object getValueFromResultSet(ResultSet results, int column)
                throws ActiveRecordException, SQLException {
            // wasNull is checked right after getString, so a NULL column leaves url null and
            // Attribute.stringToUrl is called only for stored text.
            String value = results.getString(column);
            URL url = null;
            if (!results.wasNull()) {
                url = Attribute.stringToUrl(value);
            }
            return url;
        }

        @Override
        Object getFieldFromResultSet(Object ar, Field field,
                ResultSet results, int column) throws IllegalArgumentException,
                ActiveRecordException, IllegalAccessException, SQLException {
            // Delegates to getValueFromResultSet so the field and the return value receive the
            // same URL object, or null for a NULL column.
            Object url = getValueFromResultSet(results, column);
            field.set(ar, url);
            return url;
        }

        @Override
        Object getValueFromJson(JSONObject json, String name)
                throws ActiveRecordException, JSONException {
            // JSON strings are converted with Attribute.stringToUrl; JSON null gives null, and any
            // other value is returned as org.json produced it.
            Object jsonVal = readObject(json, name);
            if (jsonVal == null) {
                return null;
            } else if (jsonVal.getClass().equals(String.class)) {
                return Attribute.stringToUrl((String) jsonVal);
            } else {
                return jsonVal;
            }
        }

        @Override
        String valueToJSONString(Object jsonVal) throws ActiveRecordException {
            // The URL's toString, quoted, so it is read back through the string branch of
            // getValueFromJson.
            return StringUtils.quote(jsonVal.toString());
        }
    }

    /***************************************************************************
     * Boxed Types
     **************************************************************************/

    static class _IntegerObject extends ColumnSerializer {
        /**
         * Boxed Integer fields may hold null, so SQL NULL round-trips as null. JSON reading and
         * writing use the inherited defaults.
         */
        @Override
        Object setFieldToPreparedStatement(Object ar, Field field,
                PreparedStatement statement, int column)
                throws IllegalArgumentException, IllegalAccessException,
                SQLException, ActiveRecordException {
            Integer value = (Integer) handleNull(ar, field, statement, column);
            if (value != null) {
                statement.setInt(column, value);
            }
            return value;
        }

        @Override
        Object getValueFromResultSet(ResultSet results, int column)
                throws ActiveRecordException, SQLException {
            // getInt gives 0 for NULL, and handleNull then replaces it with null, so a stored 0
            // gives Integer 0 and NULL gives null.
            return handleNull(Integer.valueOf(results.getInt(column)),
                    results);
        }

        @Override
        Object getFieldFromResultSet(Object ar, Field field,
                ResultSet results, int column) throws IllegalArgumentException,
                ActiveRecordException, IllegalAccessException, SQLException {
            int val = results.getInt(column);
            // val is boxed to Integer when passed; set stores it, or null when the column was
            // NULL.
            return set(val, ar, field, results);
        }
    }

    /**
     * Boxed Long fields; SQL NULL maps to null in both directions.
     */
    static class _LongObject extends ColumnSerializer {
        @Override
        Object setFieldToPreparedStatement(Object ar, Field field,
                PreparedStatement statement, int column)
                throws IllegalArgumentException, IllegalAccessException,
                SQLException, ActiveRecordException {
            Long value = (Long) handleNull(ar, field, statement, column);
            if (value != null) {
                statement.setLong(column, value);
            }
            return value;
        }

        @Override
        Object getValueFromResultSet(ResultSet results, int column)
                throws ActiveRecordException, SQLException {
            // A NULL column gives null and a stored 0 gives Long 0, because handleNull checks
            // wasNull right after getLong.
            return handleNull(Long.valueOf(results.getLong(column)),
                    results);
        }

        @Override
        Object getFieldFromResultSet(Object ar, Field field,
                ResultSet results, int column) throws IllegalArgumentException,
                ActiveRecordException, IllegalAccessException, SQLException {
            long val = results.getLong(column);
            return set(val, ar, field, results);
        }

        @Override
        Object getValueFromJson(JSONObject json, String name)
                throws ActiveRecordException, JSONException {
            // org.json yields Integer for numbers that fit in an int, and those are widened, so 5
            // becomes 5L; Long values pass through the cast, and JSON null gives null.
            Object jsonVal = readObject(json, name);
            if (jsonVal == null) {
                return null;
            } else if (jsonVal.getClass().equals(Integer.class)) {
                return Long.valueOf((Integer) jsonVal);
            } else {
                return (Long) jsonVal;
            }
        }
    }

    /**
     * Boxed Short fields; SQL NULL maps to null in both directions.
     */
    static class _ShortObject extends ColumnSerializer {
        @Override
        Object setFieldToPreparedStatement(Object ar, Field field,
                PreparedStatement statement, int column)
                throws IllegalArgumentException, IllegalAccessException,
                SQLException, ActiveRecordException {
            Short value = (Short) handleNull(ar, field, statement, column);
            if (value != null) {
                statement.setShort(column, value);
            }
            return value;
        }

        @Override
        Object getValueFromResultSet(ResultSet results, int column)
                throws ActiveRecordException, SQLException {
            // handleNull turns the 0 that getShort returns for NULL back into null.
            return handleNull(Short.valueOf(results.getShort(column)),
                    results);
        }

        @Override
        Object getFieldFromResultSet(Object ar, Field field,
                ResultSet results, int column) throws IllegalArgumentException,
                ActiveRecordException, IllegalAccessException, SQLException {
            short val = results.getShort(column);
            return set(val, ar, field, results);
        }

        @Override
        Object getValueFromJson(JSONObject json, String name)
                throws ActiveRecordException, JSONException {
            // An Integer from JSON is narrowed to short, so 70000 becomes 4464. A Short would pass
            // through the cast, and JSON null gives null.
            Object jsonVal = readObject(json, name);
            if (jsonVal == null) {
                return null;
            } else if (jsonVal.getClass().equals(Integer.class)) {
                return (short) ((Integer) jsonVal).intValue();
            } else {
                return (Short) jsonVal;
            }
        }
    }

    /**
     * Boxed Float fields. Unlike _Float, a NULL column is stored as null rather than NaN.
     */
    static class _FloatObject extends ColumnSerializer {
        @Override
        Object setFieldToPreparedStatement(Object ar, Field field,
                PreparedStatement statement, int column)
                throws IllegalArgumentException, IllegalAccessException,
                SQLException, ActiveRecordException {
            Float value = (Float) handleNull(ar, field, statement, column);
            if (value != null) {
                statement.setFloat(column, value);
            }
            return value;
        }

        @Override
        Object getValueFromResultSet(ResultSet results, int column)
                throws ActiveRecordException, SQLException {
            // handleNull turns the 0.0 that getFloat returns for NULL into null.
            return handleNull(Float.valueOf(results.getFloat(column)),
                    results);
        }

        @Override
        Object getFieldFromResultSet(Object ar, Field field,
                ResultSet results, int column) throws IllegalArgumentException,
                ActiveRecordException, IllegalAccessException, SQLException {
            float val = results.getFloat(column);
            return set(val, ar, field, results);
        }

        @Override
        Object getValueFromJson(JSONObject json, String name)
                throws ActiveRecordException, JSONException {
            Object jsonVal = readObject(json, name);
            if (jsonVal == null) {
                return null;
            } else if (jsonVal instanceof Number) {
                // JSON numbers parse as Double, Integer or Long and are converted to float here.
                return ((Number) jsonVal).floatValue();
            } else {
                return (Float) jsonVal;
            }
        }
    }

    /**
     * Boxed Double fields; a NULL column is stored as null rather than NaN.
     */
    static class _DoubleObject extends ColumnSerializer {
        @Override
        Object setFieldToPreparedStatement(Object ar, Field field,
                PreparedStatement statement, int column)
                throws IllegalArgumentException, IllegalAccessException,
                SQLException, ActiveRecordException {
            Double value = (Double) handleNull(ar, field, statement, column);
            if (value != null) {
                statement.setDouble(column, value);
            }
            return value;
        }

        @Override
        Object getValueFromResultSet(ResultSet results, int column)
                throws ActiveRecordException, SQLException {
            // A NULL column gives null, and a stored 0.0 gives Double 0.0.
            return handleNull(Double.valueOf(results.getDouble(column)), results);
        }

        @Override
        Object getFieldFromResultSet(Object ar, Field field,
                ResultSet results, int column) throws IllegalArgumentException,
                ActiveRecordException, IllegalAccessException, SQLException {
            double val = results.getDouble(column);
            return set(val, ar, field, results);
        }

        @Override
        Object getValueFromJson(JSONObject json, String name)
                throws ActiveRecordException, JSONException {
            Object jsonVal = readObject(json, name);
            // No separate null branch is needed: the null from readObject is not a Number and is
            // returned as is.
            if (jsonVal instanceof Number) {
                // JSON numbers parse as Double, Integer or Long and are converted to double here.
                return ((Number) jsonVal).doubleValue();
            }
            return jsonVal;
        }
    }

    /**
     * Boxed Boolean fields. Values are bound with setBoolean and read back as integers, with SQL
     * NULL kept as null.
     */
    static class _BooleanObject extends ColumnSerializer {
        @Override
        Object setFieldToPreparedStatement(Object ar, Field field,
                PreparedStatement statement, int column)
                throws IllegalArgumentException, IllegalAccessException,
                SQLException, ActiveRecordException {
            Boolean value = (Boolean) handleNull(ar, field, statement, column);
            if (value != null) {
                statement.setBoolean(column, value);
            }
            return value;
        }

        @Override
        Object getValueFromResultSet(ResultSet results, int column)
                throws ActiveRecordException, SQLException {
            // Non-zero reads as TRUE and zero as FALSE; SQL NULL gives null because handleNull
            // checks wasNull after getInt.
            return handleNull(Boolean.valueOf(results.getInt(column) != 0), results);
        }

        @Override
        Object getFieldFromResultSet(Object ar, Field field,
                ResultSet results, int column) throws IllegalArgumentException,
                ActiveRecordException, IllegalAccessException, SQLException {
            // val is boxed when passed to set, which stores null instead when the column was NULL.
            boolean val = results.getInt(column) != 0;
            return set(val, ar, field, results);
        }
    }

    /**
     * Boxed Byte fields, read through getInt and narrowed, with SQL NULL kept as null.
     */
    static class _ByteObject extends ColumnSerializer {
        @Override
        Object setFieldToPreparedStatement(Object ar, Field field,
                PreparedStatement statement, int column)
                throws IllegalArgumentException, IllegalAccessException,
                SQLException, ActiveRecordException {
            Byte value = (Byte) handleNull(ar, field, statement, column);
            if (value != null) {
                statement.setByte(column, value);
            }
            return value;
        }

        @Override
        Object getValueFromResultSet(ResultSet results, int column)
                throws ActiveRecordException, SQLException {
            // Narrowing keeps the low 8 bits, so a stored 200 gives Byte -56, while NULL gives
            // null.
            return handleNull(Byte.valueOf((byte) results.getInt(column)),
                    results);
        }

        @Override
        Object getFieldFromResultSet(Object ar, Field field,
                ResultSet results, int column) throws IllegalArgumentException,
                ActiveRecordException, IllegalAccessException, SQLException {
            byte val = (byte) results.getInt(column);
            return set(val, ar, field, results);
        }

        @Override
        Object getValueFromJson(JSONObject json, String name)
                throws ActiveRecordException, JSONException {
            // An Integer from JSON is narrowed to byte, so 300 becomes 44. JSON null gives null,
            // and other values are cast to Byte.
            Object jsonVal = readObject(json, name);
            if (jsonVal == null) {
                return null;
            } else if (jsonVal.getClass().equals(Integer.class)) {
                return (byte) ((Integer) jsonVal).intValue();
            } else {
                return (Byte) jsonVal;
            }
        }
    }

    /**
     * Boxed Character fields are stored as one-character strings, with SQL NULL kept as null.
     */
    static class _CharObject extends ColumnSerializer {
        @Override
        Object setFieldToPreparedStatement(Object ar, Field field,
                PreparedStatement statement, int column)
                throws IllegalArgumentException, IllegalAccessException,
                SQLException, ActiveRecordException {
            Character c = (Character) handleNull(ar, field, statement, column);
            if (c != null) {
                statement.setString(column, String.valueOf(c));
            }
            return c;
        }

        @Override
        Object getValueFromResultSet(ResultSet results, int column)
                throws ActiveRecordException, SQLException {
            // An empty string gives Character 0, while SQL NULL gives null: getString returns
            // null, c stays 0, and handleNull then discards it because wasNull is true.
            String ret = results.getString(column);
            char c = (char) 0;
            if (ret != null && ret.length() > 0) {
                c = ret.charAt(0);
            }
            return handleNull(Character.valueOf(c), results);
        }

        @Override
        Object getFieldFromResultSet(Object ar, Field field,
                ResultSet results, int column) throws IllegalArgumentException,
                ActiveRecordException, IllegalAccessException, SQLException {
            // As above, the empty-string case stores char 0 and the NULL case stores null through
            // set.
            String ret = results.getString(column);
            char c = (char) 0;
            if (ret != null && ret.length() > 0) {
                c = ret.charAt(0);
            }
            return set(c, ar, field, results);
        }

        @Override
        Object getValueFromJson(JSONObject json, String name)
                throws ActiveRecordException, JSONException {
            // A Character passes through unchanged. Any other non-null value is cast to String and
            // its first character is used, with an empty string giving char 0.
            Object jsonVal = readObject(json, name);
            if (jsonVal == null) {
                return null;
            } else if (jsonVal.getClass().equals(Character.class)) {
                return (Character) jsonVal;
            } else {
                String ret = (String) jsonVal;
                char c = (char) 0;
                if (ret.length() > 0) {
                    c = ret.charAt(0);
                }
                return c;
            }
        }

        @Override
        String valueToJSONString(Object value) throws ActiveRecordException {
            // Quoted like _Char, so the value reads back through the string branch of
            // getValueFromJson.
            return StringUtils.quote(value.toString());
        }
    }

    /***************************************************************************
     * Singleton managers
     **************************************************************************/

    static _Id idSerializer = null;
    /**
     * Each shared instance field starts null and is filled on the first call to its getter.
     */
    static _Integer intSerializer = null;

    /**
     * Like every getter below, it is a static synchronized method, so it locks the
     * ColumnSerializer class object. Concurrent first calls therefore create only one instance,
     * and later calls return that same object.
     */
    static synchronized ColumnSerializer getBelongsToSerializer() {
        if (belongsToSerializer == null) {
            belongsToSerializer = new _BelongsTo();
        }
        return belongsToSerializer;
    }

    static synchronized ColumnSerializer getIntSerializer() {
        if (intSerializer == null) {
            intSerializer = new _Integer();
        }
        return intSerializer;
    }

    /**
     * Shared _Long instance, created by getLongSerializer.
     */
    static _Long longSerializer = null;

    static synchronized ColumnSerializer getLongSerializer() {
        if (longSerializer == null) {
            longSerializer = new _Long();
        }
        return longSerializer;
    }
    
    /**
     * Shared instances for the remaining primitive types, each filled by its own getter below.
     */
    static _Short shortSerializer = null;
    static _Float floatSerializer = null;
    static _Double doubleSerializer = null;
    static _Boolean booleanSerializer = null;
    static _Byte byteSerializer = null;
    static _Char charSerializer = null;
    
    static synchronized ColumnSerializer getIdSerializer() {
        if (idSerializer == null) {
            idSerializer = new _Id();
        }
        return idSerializer;
    }

    static synchronized ColumnSerializer getShortSerializer() {
        if (shortSerializer == null) {
            shortSerializer = new _Short();
        }
        return shortSerializer;
    }
    
    static synchronized ColumnSerializer getFloatSerializer() {
        if (floatSerializer == null) {
            floatSerializer = new _Float();
        }
        return floatSerializer;
    }

    static synchronized ColumnSerializer getDoubleSerializer() {
        if (doubleSerializer == null) {
            doubleSerializer = new _Double();
        }
        return doubleSerializer;
    }

    static synchronized ColumnSerializer getByteSerializer() {
        if (byteSerializer == null) {
            byteSerializer = new _Byte();
        }
        return byteSerializer;
    }

    static synchronized ColumnSerializer getCharSerializer() {
        if (charSerializer == null) {
            charSerializer = new _Char();
        }
        return charSerializer;
    }

    static synchronized ColumnSerializer getBooleanSerializer() {
        if (booleanSerializer == null) {
            booleanSerializer = new _Boolean();
        }
        return booleanSerializer;
    }

    /**
     * Shared _String instance, created by getStringSerializer.
     */
    static _String stringSerializer = null;

    static synchronized ColumnSerializer getStringSerializer() {
        if (stringSerializer == null) {
            stringSerializer = new _String();
        }
        return stringSerializer;
    }

    static _Date dateSerializer = null;

    static synchronized ColumnSerializer getDateSerializer() {
        if (dateSerializer == null) {
            dateSerializer = new _Date();
        }
        return dateSerializer;
    }

    /**
     * Shared _Blob and _Url instances. Since _Blob reads SqliteAccess.driver at each call, sharing
     * one instance does not fix the storage format.
     */
    static _Blob blobSerializer = null;
    static _Url urlSerializer = null;

    static synchronized ColumnSerializer getBlobSerializer() {
        if (blobSerializer == null) {
            blobSerializer = new _Blob();
        }
        return blobSerializer;
    }

    static synchronized ColumnSerializer getUrlSerializer() {
        if (urlSerializer == null) {
            urlSerializer = new _Url();
        }
        return urlSerializer;
    }

    /**
     * Shared instances for the boxed types start here, one field and one getter per type.
     */
    static _IntegerObject integerObjectSerializer = null;

    static synchronized ColumnSerializer getIntegerObjectSerializer() {
        if (integerObjectSerializer == null) {
            integerObjectSerializer = new _IntegerObject();
        }
        return integerObjectSerializer;
    }

    static _LongObject longObjectSerializer = null;

    static synchronized ColumnSerializer getLongObjectSerializer() {
        if (longObjectSerializer == null) {
            longObjectSerializer = new _LongObject();
        }
        return longObjectSerializer;
    }
    
    static _ShortObject shortObjectSerializer = null;

    static synchronized ColumnSerializer getShortObjectSerializer() {
        if (shortObjectSerializer == null) {
            shortObjectSerializer = new _ShortObject();
        }
        return shortObjectSerializer;
    }

    static _DoubleObject doubleObjectSerializer = null;

    static synchronized ColumnSerializer getDoubleObjectSerializer() {
        if (doubleObjectSerializer == null) {
            doubleObjectSerializer = new _DoubleObject();
        }
        return doubleObjectSerializer;
    }

    static _FloatObject floatObjectSerializer = null;

    static synchronized ColumnSerializer getFloatObjectSerializer() {
        if (floatObjectSerializer == null) {
            floatObjectSerializer = new _FloatObject();
        }
        return floatObjectSerializer;
    }

    static _BooleanObject booleanObjectSerializer = null;

    static synchronized ColumnSerializer getBooleanObjectSerializer() {
        if (booleanObjectSerializer == null) {
            booleanObjectSerializer = new _BooleanObject();
        }
        return booleanObjectSerializer;
    }

    static _ByteObject byteObjectSerializer = null;

    static synchronized ColumnSerializer getByteObjectSerializer() {
        if (byteObjectSerializer == null) {
            byteObjectSerializer = new _ByteObject();
        }
        return byteObjectSerializer;
    }

    static _CharObject charObjectSerializer = null;

    static synchronized ColumnSerializer getCharObjectSerializer() {
        if (charObjectSerializer == null) {
            charObjectSerializer = new _CharObject();
        }
        return charObjectSerializer;
    }

    /**
     * This field is declared after getBelongsToSerializer, which uses it. Static fields are
     * initialized when the class loads, before any getter can run, so the position has no effect.
     */
    static _BelongsTo belongsToSerializer = null;

    /**
     * Picks the serializer from the column's declared type, and the first matching branch wins. A
     * primitive long is split by name: a column named exactly id gets _Id, while a long column
     * named count gets _Long.
     */
    static ColumnSerializer get(Column c) throws ActiveRecordException {
        final Class<?> type = c.getType();

        // Primitive types are compared with their wrappers' TYPE constants and boxed types with
        // their class objects. So int and Integer map to different serializers, with NULL read as
        // 0 for int and as null for Integer.
        if (type.isPrimitive()) {
            if (type == Integer.TYPE) {
                return getIntSerializer();
            } else if (type == Long.TYPE) {
                if (c.getName().equals("id")) {
                    return getIdSerializer();
                } else {
                    return getLongSerializer();
                }
            } else if (type == Double.TYPE) {
                return getDoubleSerializer();
            } else if (type == Float.TYPE) {
                return getFloatSerializer();
            } else if (type == Short.TYPE) {
                return getShortSerializer();
            } else if (type == Boolean.TYPE) {
                return getBooleanSerializer();
            } else if (type == Character.TYPE) {
                return getCharSerializer();
            } else if (type == Byte.TYPE) {
                return getByteSerializer();
            }
        } else {
            if (type == String.class) {
                return getStringSerializer();
            } else if (type == Integer.class) {
                return getIntegerObjectSerializer();
            } else if (type == Long.class) {
                return getLongObjectSerializer();
            } else if (type == Double.class) {
                return getDoubleObjectSerializer();
            } else if (java.util.Date.class.isAssignableFrom(type)) {
                return getDateSerializer();
            } else if (type == Float.class) {
                return getFloatObjectSerializer();
            } else if (type == Short.class) {
                return getShortObjectSerializer();
            } else if (type == Boolean.class) {
                return getBooleanObjectSerializer();
            } else if (type == Character.class) {
                return getCharObjectSerializer();
            } else if (type == Byte.class) {
                return getByteObjectSerializer();
            } else if (type == byte[].class) {
                return getBlobSerializer();
            } else if (type == URL.class) {
                return getUrlSerializer();
            } else if (c.isForeignKey()) {
                return getBelongsToSerializer();
            }
        }
        // Any type that reaches here raises ActiveRecordException with the type's name;
        // java.math.BigDecimal gives "UnsupportedType java.math.BigDecimal". A primitive type
        // outside the eight checked above also falls through to here.
        throw new ActiveRecordException("UnsupportedType "
                + (type.getName()));
    }
}
