/*
 * Converts active-record schema, column and attribute data to and from JSON with org.json, and
 * writes serialized tables and rows back into a database. On the writing side, classSchemaToJson
 * builds one object with a "fields" array from columnToJson and a "relationships" array from
 * relationshipToJson, while attributesToJson turns each non-null attribute value into a JSON
 * member through nameValueToJson. The reading side mirrors this: jsonToClassColumns rebuilds
 * columns from the same name/type pairs, and jsonToAttributes sets attributes by the same type
 * dispatch. fromSerializedRecord and fromSerializedTableString take a database Scope and a
 * Session, run the write, then release the session before leaving the scope.
 */
package com.belraria.oasis.activerecord;

import com.belraria.oasis.util.Base64;

import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

/**
 * Json serialization of meta operations.
 */
public class Serialization {
  /**
   * Object keys shared by the schema writers and jsonToClassColumns, so a schema written here can
   * be read back by the same keys.
   */
  static final String SCHEMA_FIELDS = "fields";
  static final String SCHEMA_RELATIONSHIPS = "relationships";

  /**
   * Returns the schema list from Table.getAllSchema on a fresh session; the finally block releases
   * the session whether the lookup succeeds or throws.
   */
  public static List<String> getAllSchemaObjects( Database database, String nameMatch)
    throws ActiveRecordException
  {
    Session session = null;
    try
    {
      session = database.getSession();
      return Table.getAllSchema(session, nameMatch);
    }
    finally
    {
      Session.release(session);
    }
  }

  /**
   * Convenience form that renders the schema into an in-memory StringWriter and returns the
   * resulting JSON text.
   */
  static String classSchemaToJson( ClassInfo classInfo)
    throws ActiveRecordException
  {
    StringWriter writer = new StringWriter();
    classSchemaToJson( writer, classInfo);
    return writer.toString();
  }

  /**
   * Writes one JSON object for the class: an optional "backup" flag, then plain columns, then
   * relationships; any JSONException is rethrown as ActiveRecordException.
   */
  static void classSchemaToJson( Writer writer, ClassInfo classInfo)
    throws ActiveRecordException
  {
    try
    {
      JSONWriter jsonWriter = new JSONWriter(writer);
      jsonWriter.object();
      Class<? extends ActiveRecordBase> arClass = classInfo.arClass;
      // Only interfaces that extend Annotation._Backup affect output; the flag is true only when
      // the interface is exactly Annotation.Backup, and false for any other _Backup subtype.
      Class<?>[] declaredClasses = arClass.getInterfaces();
      for (Class<?> declaredClass : declaredClasses) {
        if (Annotation._Backup.class.isAssignableFrom( declaredClass )) {
          jsonWriter.key("backup").value(Annotation.Backup.class.equals( declaredClass ));
        }
      }
      List<? extends Column> columns = classInfo.getClassColumns();
      if (columns != null)
      {
        boolean hasFields = false;
        for (Column column : columns)
        {
          // Columns whose type is an Association.To subtype are left out of "fields"; those links
          // are described under "relationships" instead.
          if (!Association.To.class.isAssignableFrom(column.getType()))
          {
            // The "fields" key and array are opened lazily on the first plain column, so a class
            // whose columns are all associations gets no "fields" key, and endArray runs only if
            // the array was opened.
            if (!hasFields)
            {
              hasFields = true;
              jsonWriter.key(SCHEMA_FIELDS);
              jsonWriter.array();
            }
            columnToJson( jsonWriter, column);
          }
        }
        if (hasFields)
          jsonWriter.endArray();
      }
      List<RelationshipBase> relationships = classInfo.getClassRelationships();
      // The relationships array is written only when there is at least one relationship, so an
      // empty list adds no key.
      if (relationships != null && !relationships.isEmpty())
      {
        jsonWriter.key(SCHEMA_RELATIONSHIPS);
        jsonWriter.array();
        for (RelationshipBase relationship : relationships)
          relationshipToJson( jsonWriter, relationship);
        jsonWriter.endArray();
      }
      jsonWriter.endObject();
    }
    catch (JSONException e)
    {
      throw new ActiveRecordException(e);
    }
  }

  /**
   * Parses a schema produced by classSchemaToJson or columnsToJson and returns one DynamicColumn
   * per "fields" entry, built from its "name" and the class that Column.Type.getType gives for its
   * "type".
   */
  static List<Column> jsonToClassColumns( String schema)
    throws ActiveRecordException
  {
    try
    {
      JSONObject json = new JSONObject(schema);
      JSONArray jsonFields = null;
      List<Column> details = new ArrayList<Column>();
      // getJSONArray throws when the key is missing; swallowing it lets a schema with no "fields"
      // yield an empty list instead of an error.
      try { jsonFields = json.getJSONArray(SCHEMA_FIELDS); } catch (JSONException e) {}
      if (jsonFields == null)
        return details;
      int fieldCount = jsonFields.length();
      for (int i = 0; i < fieldCount; i += 1)
      {
        // A field entry without "name" or "type" throws JSONException here, which aborts the whole
        // parse as an ActiveRecordException.
        JSONObject jsonField = jsonFields.getJSONObject(i);
        String columnName = jsonField.getString("name");
        Class<?> columnType = Column.Type.getType(jsonField.getString("type"));
        Column column = new DynamicColumn( columnName, columnType);
        details.add(column);
      }
      return details;
    }
    catch (JSONException e)
    {
      throw new ActiveRecordException(e);
    }
  }

  /**
   * Writes {type, class, name} for an association, with "type" from getName; "name" is omitted
   * when the base has none.
   */
  static void associationToJson( JSONWriter jsonWriter, AssociationInfo association)
    throws ActiveRecordException
  {
    try
    {
      jsonWriter.object();
      jsonWriter.key("type").value(getName(association.getAssociationClass()))
                .key("class").value(association.relationshipClass.getName());
      String name = association.base.getName();
      if (name != null)
      {
        jsonWriter.key("name").value(name);
      }
      jsonWriter.endObject();
    }
    catch (JSONException e)
    {
      throw new ActiveRecordException(e);
    }
  }

  /**
   * Same shape as associationToJson but for a relationship, with "type" chosen by getType from the
   * relationship kind and side.
   */
  static void relationshipToJson( JSONWriter jsonWriter, RelationshipBase relationship) 
    throws ActiveRecordException
  {
    try
    {
      jsonWriter.object();
      jsonWriter.key("type").value( getType( relationship))
                .key("class").value( relationship.getAssociateType().getName());
      if (relationship.name != null)
      {
        jsonWriter.key("name").value( relationship.name);
      }
      jsonWriter.endObject();
    } 
    catch (JSONException e) 
    { 
      throw new ActiveRecordException( e );
    }
  }

  /**
   * Writes one {"name", "type"} object; this is the entry format that jsonToClassColumns reads
   * back.
   */
  static void columnToJson( JSONWriter jsonWriter, Column column)
    throws ActiveRecordException
  {
    try
    {
      jsonWriter.object();
      jsonWriter.key("name").value(column.getName())
                .key("type").value(column.getTypeName());
      jsonWriter.endObject();
    } catch (JSONException e) { throw new ActiveRecordException( e ); }
  }

  /**
   * Writes {"fields": [...]} for the given columns; an empty list produces just {}, which
   * jsonToClassColumns reads as no columns.
   */
  static void columnsToJson( Writer writer, List<Column> columns)
    throws ActiveRecordException
  {
    JSONWriter jsonWriter = new JSONWriter( writer);
    try
    {
      jsonWriter.object();
      if (columns.size() > 0)
      {
        jsonWriter.key("fields");
        jsonWriter.array();
        for (Column column : columns)
          columnToJson( jsonWriter, column);
        jsonWriter.endArray();
      }
      jsonWriter.endObject();
    } catch (JSONException e) { throw new ActiveRecordException( e ); }
  }

  /**
   * Writes only a key/value pair, so the caller must already have opened a JSON object on the
   * writer.
   */
  static void fieldDefinitionToJson( JSONWriter jsonWriter, Field field)
    throws ActiveRecordException
  {
    try
    {
      jsonWriter.key( field.getName()).value( Column.Type.getName( field.getType()));
    }
    catch (JSONException e)
    {
      throw new ActiveRecordException(e);
    }
  }

  static void setDoubleValue( JSONWriter jsonWriter, Double value) throws JSONException
  {
    // JSON has no NaN or infinity, so those are written as strings
    if (value.isNaN() || value.isInfinite())
      jsonWriter.value(value.toString());
    else
      jsonWriter.value(value);

  }

  /**
   * Same rule as setDoubleValue, for example Float.NaN is written as the string "NaN" and positive
   * infinity as "Infinity".
   */
  static void setFloatValue( JSONWriter jsonWriter, Float value) throws JSONException
  {
    if (value.isNaN() || value.isInfinite())
      jsonWriter.value(value.toString());
    else
      jsonWriter.value(value);
  }

  /**
   * Writes name: value, picking the encoding from the declared type rather than the value's
   * runtime class; value must be the matching boxed class or the cast throws ClassCastException,
   * which is not wrapped.
   */
  static void nameValueToJson( JSONWriter jsonWriter, String name, Class<?> type, Object value)
   throws ActiveRecordException
  {
    try
    {
      // A null value writes neither key nor value, so the member is absent from the object rather
      // than present as JSON null.
      if (value == null)
        return;

      jsonWriter.key(name);
      // Primitive types arrive boxed, so each branch unboxes from the wrapper class; anything not
      // listed raises an UnsupportedType error.
      if (type.isPrimitive())
      {
       if (type.equals(long.class))
        jsonWriter.value(((Long)value).longValue());
      else if (type.equals(int.class))
        jsonWriter.value(((Integer)value).intValue());
      else if (type.equals(double.class))
        setDoubleValue(jsonWriter, (Double)value);
      else if (type.equals(boolean.class))
        jsonWriter.value(((Boolean)value).booleanValue());
      else if (type.equals(char.class))
        jsonWriter.value(String.valueOf(((Character)value)));
      else if (type.equals(float.class))
        setFloatValue(jsonWriter, (Float)value);
      else if (type.equals(double.class))
        jsonWriter.value(((Double)value).doubleValue());
      else if (type.equals(short.class))
        jsonWriter.value(((Short)value).shortValue());
      else if (type.equals(byte.class))
        jsonWriter.value(((Byte)value).byteValue());
      else
        throw new ActiveRecordException("UnsupportedType " + type.getName());
      }
      else
      {
      // Dates are written as the long from Attribute.dateToLong, and jsonToAttribute turns that
      // long back through Attribute.longToDate.
      if (type.equals(Long.class))
        jsonWriter.value((Long)value);
      else if (type.equals(Integer.class))
        jsonWriter.value((Integer)value);
      else if (type.equals(String.class))
        jsonWriter.value((String)value);
      else if (java.util.Date.class.isAssignableFrom(type))
        jsonWriter.value(Attribute.dateToLong((Date)value));
      else if (type.equals(Double.class))
        setDoubleValue(jsonWriter, (Double)value);
      else if (type.equals(Boolean.class))
        jsonWriter.value((Boolean)value);
      else if (type.equals(Character.class))
        jsonWriter.value(String.valueOf(((Character)value)));
      else if (type.equals(Float.class))
        setFloatValue(jsonWriter, (Float)value);
      else if (type.equals(Double.class))
        jsonWriter.value((Double)value);
      else if (type.equals(Short.class))
        jsonWriter.value(((Short)value).shortValue());
      else if (type.equals(Byte.class))
        jsonWriter.value(((Byte)value).byteValue());
      else if (type == byte[].class) {
        // Byte arrays become a Base64 string, which jsonToAttribute decodes with Base64.decode on
        // the way back.
        jsonWriter.value( Base64.encodeBytes((byte[])value));
      }
      else if (type == URL.class) {
        // URLs are written in external form and read back through Attribute.stringToUrl.
        jsonWriter.value(((URL)value).toExternalForm());
      }
      else if (Column.Type.class.isAssignableFrom(type))
      {
        // Column.Type values are stored as a Long, so value must be a Long here.
        jsonWriter.value(((Long)value).longValue());
      }
      else
        throw new ActiveRecordException("UnsupportedType " + type.getName());
      }
    }
    catch (JSONException me)
    {
      throw new ActiveRecordException(me);
    }
  }

  /**
   * Serializes one attribute using its column's declared type, so the type always comes from the
   * column, not from the value.
   */
  static void attributesToJson( JSONWriter jsonWriter, Attribute attribute) throws ActiveRecordException
  {
    nameValueToJson(jsonWriter, attribute.getName(), attribute.getColumn().getType(), attribute.getValue());
  }

  /**
   * Writes all attributes as members of one object; attributes with null values are skipped, so an
   * all-null list gives {}.
   */
  static void attributesToJson( Writer writer, List<Attribute> attributes) throws ActiveRecordException
  {
    try
    {
      JSONWriter jsonWriter = new JSONWriter(writer);
      jsonWriter.object();
      for ( Attribute attribute : attributes)
      {
        attributesToJson( jsonWriter, attribute);
      }
      jsonWriter.endObject();
    }
    catch (JSONException e)
    {
      throw new ActiveRecordException(e);
    }
  }

  /**
   * Reads the member named after the attribute and sets it using the same type dispatch as
   * nameValueToJson, so values written there round-trip here.
   */
  static void jsonToAttribute( JSONObject jsonRecord, Attribute attribute)
    throws ActiveRecordException
  {
    try
    {
      String name = attribute.getName();
      Class<?> type = attribute.getColumn().getType();
      if (type.isPrimitive())
      {
              // Narrow types are read through wider getters and cast, for example a stored 300
              // read into a byte attribute becomes (byte)300, which is 44.
              if (type.equals(long.class))
                attribute.setValue(jsonRecord.getLong(name));
              else if (type.equals(int.class))
                attribute.setValue(jsonRecord.getInt(name));
              else if (type.equals(double.class))
                attribute.setValue(jsonRecord.getDouble(name));
              else if (type.equals(boolean.class))
                attribute.setValue(jsonRecord.getBoolean(name));
              else if (type.equals(char.class))
              {
                // Chars were written as one-character strings, so the first character is taken.
                String value = jsonRecord.getString(name);
                attribute.setValue(value.charAt(0));
              }
              else if (type.equals(float.class))
                attribute.setValue((float)jsonRecord.getDouble(name));
              else if (type.equals(short.class))
                attribute.setValue((short)jsonRecord.getInt(name));
              else if (type.equals(byte.class))
                attribute.setValue((byte)jsonRecord.getInt(name));
              else
                throw new ActiveRecordException("UnsupportedType " + type.getName());
        }
        else
        {
              if (type.equals(Long.class))
                attribute.setValue(jsonRecord.getLong(name));
              else if (type.equals(Integer.class))
                attribute.setValue(jsonRecord.getInt(name));
              else if (type.equals(String.class))
                attribute.setValue(jsonRecord.getString(name));
              else if (java.util.Date.class.isAssignableFrom(type))
                attribute.setValue(Attribute.longToDate(type, jsonRecord.getLong(name)));
              else if (type.equals(Double.class))
                attribute.setValue(jsonRecord.getDouble(name));
              else if (type.equals(Boolean.class))
                attribute.setValue(jsonRecord.getBoolean(name));
              else if (type.equals(Character.class))
                attribute.setValue(jsonRecord.getString(name).charAt(0));
              else if (type.equals(Float.class))
                attribute.setValue((float)jsonRecord.getDouble(name));
              else if (type.equals(Short.class))
                attribute.setValue((short)jsonRecord.getInt(name));
              else if (type.equals(Byte.class))
                attribute.setValue((byte)jsonRecord.getInt(name));
              else if (type == byte[].class)
                attribute.setValue( Base64.decode( jsonRecord.getString( name)));
              else if (type == URL.class)
                attribute.setValue( Attribute.stringToUrl( jsonRecord.getString( name)));
              else if (Column.Type.class.isAssignableFrom(type))
                attribute.setValue(jsonRecord.getLong(name));
              else
                throw new ActiveRecordException("UnsupportedType " + type.getName());
        }
    }
    catch (JSONException e)
    {
      // a missing or mistyped value leaves the attribute unchanged
    }
  }

  /**
   * Parses the record once and fills each attribute in turn; invalid JSON text fails the whole
   * call, while a bad or missing member only skips that attribute.
   */
  static void jsonToAttributes( String jsonRecord, List<Attribute> attributes)
    throws ActiveRecordException
  {
    try
    {
      JSONObject jsonObject = new JSONObject(jsonRecord);
      for (Attribute attribute : attributes)
      {
        jsonToAttribute( jsonObject, attribute);
      }
    }
    catch (JSONException je)
    {
      throw new ActiveRecordException(je);
    }
  }
  
  /**
   * Linear scan for the first attribute whose column name equals the given name exactly
   * (case-sensitive); returns null when none matches.
   */
  private static Attribute getAttribute(List<Attribute> attributes, String colunmName)
  {
    for (Attribute attr : attributes)
    {
        if(attr.getColumn().getName().equals(colunmName))
        {
            return attr;
        }
    }
    return null;
  }
  /**
   * Inserts one row built from a column-name to value map after checking every key against the
   * table's real columns. For {a:1, b:"x"} into t it runs "INSERT INTO t(a,b) VALUES (?,?)" with
   * parameters [1, "x"].
   */
  private static void createSchemaRecord( Session session, String tableName, Map<String, Object> attributeValues)
    throws ActiveRecordException
  {
    try
    {
          Table table = new Table( tableName);
          List<Column> columns = table.getColumns( session.getDatabase());
          // Column metadata comes from the live database; no columns means the table is not there,
          // so nothing is written.
          if (columns == null || columns.isEmpty())
              throw new ActiveRecordException("Unknown table " + tableName);
          List<Attribute> attributes = Attribute.createList(columns);
          StringBuffer sbf = new StringBuffer("INSERT INTO " ) ;
          sbf.append(tableName);
          sbf.append("(");
          StringBuffer columnDetails= new StringBuffer(" VALUES (");
          List<Object> params = new ArrayList<Object>(attributeValues.size());
          // Column names and parameters are appended in the same loop, which keeps each "?"
          // aligned with its value in map iteration order.
          Iterator<String> iterator = attributeValues.keySet().iterator();
          while(iterator.hasNext())
          {
              String col = iterator.next();
              Attribute dbattr = getAttribute( attributes, col);
              // An unknown key aborts before any SQL runs, so a partly matching map writes
              // nothing.
              if (dbattr == null)
                  throw new ActiveRecordException("Unknown column " + col + " in table " + tableName);
              sbf.append(dbattr.getColumn().getName());
              sbf.append(",");
              // blob columns arrive Base64 encoded
              if(dbattr.getColumn().getType() == byte[].class)
              {           
                  // The map value for a blob column must be a String, or this cast throws
                  // ClassCastException.
                  String val = (String)attributeValues.get(col);
                  byte[] blobdata = Base64.decode( val);
                  params.add(blobdata);
              }
              else
              {
                  params.add(attributeValues.get(col));
              }
              columnDetails.append("?,");
          }
          // replace the trailing commas with closing parentheses
          sbf.setCharAt( sbf.length()-1, ')');
          columnDetails.setCharAt(columnDetails.length()-1, ')');
          sbf.append(columnDetails);
          // Values are bound as parameters rather than spliced into the SQL; SQLException is
          // wrapped as ActiveRecordException.
          WriteQuery.execute( session, sbf.toString(), params.toArray());
    }
    catch (SQLException e)
    {
          throw new ActiveRecordException(e);
    }
          
  }

  /**
   * Inserts one serialized row with the database's Scope active; the session is released before
   * the scope is left, in reverse order of acquisition.
   */
  public static void fromSerializedRecord( Database database, String tableName, Map<String, Object> values)
    throws ActiveRecordException
  {
    Scope scope = Scope.use(database);
    try
    {
      Session session = database.getSession();
      try
      {
        createSchemaRecord( session, tableName, values);
      }
      finally
      {
        session.release();
      }
    }
    finally
    {
      scope.leave();
    }

  }

  /**
   * Runs the given schema text as one SQL write statement inside the database Scope, with the same
   * release order as fromSerializedRecord.
   */
  static void fromSerializedTableString( Database database, String schema)
    throws ActiveRecordException
  {
    Scope scope = Scope.use(database);
    try
    {
      Session session = database.getSession();
      try
      {
        WriteQuery.execute( session, schema);
      }
      catch (SQLException se)
      {
        throw new ActiveRecordException( se);
      }
      finally
      {
        session.release();
      }
    }
    finally
    {
      scope.leave();
    }
  }

  /**
   * Maps an association class to its label by the first matching supertype check, so order matters
   * for a class that matches several; no match throws UnsupportedType.
   */
  static String getName( Class<? extends Association< ? extends ActiveRecordBase>> associationClass) throws ActiveRecordException
  {
      if (BelongsTo.class.isAssignableFrom( associationClass))
        return "BelongsTo";
      else if (HasOne.class.isAssignableFrom( associationClass))
        return "HasOne";
      else if (HasMany.class.isAssignableFrom( associationClass))
        return "HasMany";
      else if (HasAndBelongsToMany.class.isAssignableFrom( associationClass))
        return "HasAndBelongsToMany";
      else if (BelongsToAndHasMany.class.isAssignableFrom( associationClass))
        return "BelongsToAndHasMany";
      else
        throw new ActiveRecordException("UnsupportedType " + associationClass.getName());
  }

  /**
   * Maps relationship kind and side to a label: the owning side gets HasOne, HasMany or
   * HasManyToMany, and the other side gets BelongsTo or BelongsToManyToMany.
   */
  static String getType( RelationshipBase relationship) throws ActiveRecordException
  {
    int side = relationship.side;
    // side 1 is the owning side, side 2 the belonging side
    switch( relationship.info.type)
    {
      // An unknown type has a label only on the belonging side; any other combination breaks out
      // of the switch.
      case RelationshipBase.TYPE_UNKNOWN:
        if (side == RelationshipBase.RIGHT)
            return  "BelongsTo";
        break;
      case RelationshipBase.TYPE_HAS_ONE:
        if (side == RelationshipBase.LEFT)
            return  "HasOne";
        else if (side == RelationshipBase.RIGHT)
            return  "BelongsTo";
        break;
      case RelationshipBase.TYPE_HAS_MANY:
        if (side == RelationshipBase.LEFT)
            return  "HasMany";
        else if (side == RelationshipBase.RIGHT)
            return  "BelongsTo";
        break;
      case RelationshipBase.TYPE_MANY_TO_MANY:
        if (side == RelationshipBase.LEFT)
            return  "HasManyToMany";
        else if (side == RelationshipBase.RIGHT)
            return  "BelongsToManyToMany";
        break;
      }
    // Every combination without a label ends here, logging a warning and returning null, so
    // relationshipToJson then writes that null as the "type" value.
    ActiveRecordException.logAndFineStack("This is just a warning, let me (jordan) know if you see this");
    return null;
  }
}
