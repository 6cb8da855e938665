/*
 * Static helpers that move JSON between files, byte arrays, attribute maps and JDBC rows. Parsing
 * goes through two ObjectReaders built once from a KindObjectMapper with JsonOrgModule, and each
 * parse failure is rethrown as JSONException with its cause attached. toJson and fromJson mirror
 * each other, keyed by java.sql.Types codes: a row becomes a JSONArray with dates and timestamps
 * as epoch milliseconds and blobs as Base64 text. fromJson binds such an array back to statement
 * parameters. getBaseType folds related type codes into one family.
 */
package com.jalretia.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.tordara.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.json.KindObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.sql.rowset.serial.SerialBlob;

import org.apache.commons.io.IOUtils;

public class JsonUtils
{

  public static final ObjectReader sJSONArrayReader;
  public static final ObjectReader sJSONObjectReader;

  static {
    // Jackson ObjectReaders are immutable and thread-safe, so these two shared readers serve every
    // call.
    final ObjectMapper om = new KindObjectMapper();
    om.registerModule(new JsonOrgModule());
    sJSONArrayReader = om.reader(JSONArray.class);
    sJSONObjectReader = om.reader(JSONObject.class);
  }

  public static JSONObject cloneJSONObject(JSONObject obj)
    throws JSONException
  {
    // Builds a new object from obj using the key names obj.getNames() reports; a null obj raises
    // NullPointerException.
    return new JSONObject(obj, obj.getNames());
  }

  public static JSONArray readJSONArray(final File file)
    throws JSONException
  {
    // File.length() is 0 both for an empty file and for a missing one, so exists() tells them
    // apart: an existing empty file gives an empty array, a missing path throws.
    if(file.length()==0) {
      if(file.exists())
        return new JSONArray();
      throw new JSONException("Error reading JSON file: doesn't exists: " + file.getAbsolutePath());
    }
    try {
      return sJSONArrayReader.readValue(file);
    } catch (Exception ex) {
      final JSONException newEx = new JSONException("Error reading JSON file: " + file.getAbsolutePath());
      newEx.initCause(ex);
      throw newEx;
    }
  }

  public static JSONArray readJSONArray(byte[] bytes)
    throws JSONException {
    // Empty input yields an empty array rather than a parse error; null bytes throw
    // NullPointerException at the length check.
    if(bytes.length > 0) {
      try {
        return sJSONArrayReader.readValue(bytes);
      } catch (final Exception ex) {
        final JSONException newEx = new JSONException("Error reading JSON file");
        newEx.initCause(ex);
        throw newEx;
      }
    } else
      return new JSONArray();
  }

  public static JSONObject readJSONObject(final byte[] bytes)
      throws JSONException
  {
    try {
      return sJSONObjectReader.readValue(bytes);
    } catch (final Exception ex) {
      final JSONException newEx = new JSONException("Error reading JSON file");
      newEx.initCause(ex);
      throw newEx;
    }
  }

  public static JSONObject readJSONObject(final File file)
      throws JSONException
  {
    try {
      return sJSONObjectReader.readValue(file);
    } catch (final Exception ex) {
      final JSONException newEx = new JSONException("Error reading JSON file: " + file.getAbsolutePath());
      newEx.initCause(ex);
      throw newEx;
    }
  }

  public static void writeJSONArray(final File file, final JSONArray array)
    throws IOException
  {
    // file must have a parent path, since getParentFile() is null for a bare name. mkdirs creates
    // missing directories. The file is overwritten with the UTF-8 bytes of array.toString(), and
    // the stream is closed in finally even if the write fails.
    file.getParentFile().mkdirs();
    FileOutputStream jsonFileWriter = new FileOutputStream(file);
    try {
      jsonFileWriter.write(array.toString().getBytes("UTF-8"));
    } finally {
      jsonFileWriter.close();
    }
  }

  public static void writeJSONObject(final File file, final JSONObject object)
      throws IOException
  {
    file.getParentFile().mkdirs();
    final FileOutputStream jsonFileWriter = new FileOutputStream(file);
    try {
      jsonFileWriter.write(object.toString().getBytes("UTF-8"));
    } finally {
      jsonFileWriter.close();
    }
  }

  /**
   * Given a JSON object which contains {attr_name: attr_value} pairs generate a map of attributes. Attributes in the
   * blacklist are excluded.
   */
  public static Map<String, Object> extractAttrMap(final JSONObject jsonAttrs, final Collection<String> blackList)
      throws JSONException
  {
    // Starting from an empty map means the result holds only the JSON attributes not in blackList.
    return makeAttrMap(Collections.<String, Object>emptyMap(), jsonAttrs, blackList);
  }

  /**
   * Return a new attr map where the all the attributes in the input map are also present and there is a new set, coming from
   * the given jsonAttrs.
   */
  public static Map<String, Object> makeAttrMap(final Map<String,Object> newAttrMap, final JSONObject jsonAttrs, final Collection<String> whitelist)
      throws JSONException
  {
    // Copying into a new HashMap leaves the caller's map unchanged; JSON values then replace any
    // entries with the same key.
    final Map<String,Object> attrs = new HashMap<String, Object>(newAttrMap);

    for (final Iterator<String> it = jsonAttrs.keys(); it.hasNext(); ) {
      final String key = it.next();
      // Keys found in whitelist are skipped, not kept: with {"a":"x","b":["1","2"],"c":"y"} and
      // whitelist [c], the result gains a -> "x" and b -> String[]{"1","2"}, while c keeps only
      // what newAttrMap had.
      if(whitelist.contains(key))
          continue;

      final Object obj = jsonAttrs.get(key);
      if(obj instanceof String) {
        attrs.put(key, obj);
        continue;
      }

      // Any value that is not a String is read as an array and each element taken with getString,
      // so values added from JSON are a String or a String[].
      final JSONArray array = jsonAttrs.getJSONArray(key);
      final String[] valList = new String[array.length()];
      for (int n = 0; n < array.length(); n++) {
        valList[n] = array.getString(n);
      }
      attrs.put(key, (Object) valList);
    }
    return attrs;
  }

  public static String[] jsonArrayToArray(final JSONArray jsonArray) {
    return jsonArray.toArray(new String[jsonArray.length()]);
  }

  protected static <T> void setValue(JSONArray json, int i, ResultSet rs, T value)
  {
    try {
      // wasNull reports on the column read last, so the caller must read this column first; Java
      // evaluates the getter argument before the call, which gives that order. An INTEGER column
      // holding SQL NULL reads as 0 from getInt but is stored here as null.
      if (rs.wasNull()) {
        json.set(i, null);
      } else {
        json.set(i, value);
      }
    } catch (SQLException e) {
      json.set(i, null);
    }
  }

  public static JSONArray toJson(ResultSet rs) throws IOException, SQLException, JSONException {
    // Reads only the row the cursor is on now; it never calls next(), so the caller positions rs.
    ResultSetMetaData rsmd = rs.getMetaData();
    int numColumns = rsmd.getColumnCount();
    int columnTypes[] = new int[numColumns];
    for (int i = 0; i < numColumns; i++) {
      // JDBC metadata columns are 1-based and the array is 0-based: column 1's type lands in
      // columnTypes[0].
      columnTypes[i] = rsmd.getColumnType(i + 1);
    }
    return toJson(columnTypes, rs);

  }

  public static JSONArray toJson(int[] columnTypes, ResultSet rs) throws IOException, SQLException, JSONException {
    int numColumns = columnTypes.length;

    JSONArray json = new JSONArray();
    // i is the JDBC column index and j the JSON array slot; slots are filled in order 0, 1, 2 and
    // onward.
    for (int i = 1; i <= numColumns; i++) {
      int j = i - 1;
      switch (columnTypes[j]) {
        case Types.LONGNVARCHAR:
        case Types.NVARCHAR:
        case Types.LONGVARCHAR:
        case Types.VARCHAR: {
          setValue(json, j, rs, rs.getString(i));
          break;
        }
        // DECIMAL, NUMERIC, binary, REF, ARRAY, DISTINCT, CLOB and STRUCT columns abort the whole
        // conversion with a RuntimeException.
        case Types.NUMERIC:
        case Types.DECIMAL: {
          throw new RuntimeException("ResultSetSerializer not yet implemented for SQL type DECIMAL");
        }
        case Types.BIT:
          setValue(json, j, rs, rs.getBoolean(i));
          break;
        case Types.TINYINT:
        case Types.SMALLINT: {
          setValue(json, j, rs, rs.getShort(i));
          break;
        }
        case Types.INTEGER: {
          setValue(json, j, rs, rs.getInt(i));
          break;
        }
        case Types.BIGINT: {
          setValue(json, j, rs, rs.getLong(i));
          break;
        }
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE: {
          setValue(json, j, rs, rs.getDouble(i));
          break;
        }
        case Types.BOOLEAN: {
          setValue(json, j, rs, rs.getBoolean(i));
          break;
        }
        case Types.LONGVARBINARY:
        case Types.BINARY:
        case Types.VARBINARY: {
          throw new RuntimeException("ResultSetSerializer not yet implemented for SQL type BINARY");
        }
        case Types.DATE: {
          try {
            // getDate returns null for SQL NULL, so the null test must come before getTime(); the
            // stored value is milliseconds since the epoch.
            Date date = rs.getDate(i);
            if (date != null) {
              setValue(json, j, rs, date.getTime());
            } else {
              json.set(j, null);
            }
          } catch (SQLException e) {
            json.set(j, null);
          }
          break;
        }
        case Types.TIMESTAMP: {
          try {
            Timestamp time = rs.getTimestamp(i);
            if (time != null) {
              setValue(json, j, rs, time.getTime());
            } else {
              json.set(j, null);
            }
          } catch (SQLException e) {
            json.set(j, null);
          }
          break;
        }
        case Types.REF: {
          throw new RuntimeException("ResultSetSerializer not yet implemented for SQL type REF");
        }
        case Types.ARRAY: {
          throw new RuntimeException("ResultSetSerializer not yet implemented for SQL type ARRAY");
        }
        case Types.DISTINCT: {
          throw new RuntimeException("ResultSetSerializer not yet implemented for SQL type DISTINCT");
        }
        case Types.CLOB: {
          throw new RuntimeException("ResultSetSerializer not yet implemented for SQL type CLOB");
        }
        case Types.STRUCT: {
          throw new RuntimeException("ResultSetSerializer not yet implemented for SQL type STRUCT");
        }
        case Types.BLOB: {
          // The blob's bytes are read fully into memory and stored as a Base64 string; the stream
          // is closed quietly whether or not encoding succeeds.
          Blob blob = rs.getBlob(i);
          try {
            if (blob != null) {
              final InputStream inputStream = blob.getBinaryStream();
              try {
                if (inputStream != null) {
                  setValue(json, j, rs, Base64.getEncoder().encodeToString(IOUtils.toByteArray(inputStream)));
                } else {
                  json.set(j, null);
                }
              } finally {
                ZEUtils.closeQuietly(inputStream);
              }
            } else {
              json.set(j, null);
            }
          } catch (SQLException e) {
            json.set(j, null);
          }
          break;
        }
        default: {
          // Types without a case fall back to getObject, so the JSON holds whatever object the
          // driver returns.
          setValue(json, j, rs, rs.getObject(i));
          break;
        }
      }
    }
    return json;
  }

  /**
   * Folds related type codes into one representative: NVARCHAR and LONGVARCHAR give VARCHAR, BIT
   * gives BOOLEAN, TINYINT gives SMALLINT, REAL and FLOAT give DOUBLE, NUMERIC gives DECIMAL, the
   * binary codes give BINARY; any other code, such as INTEGER, comes back unchanged.
   */
  public static int getBaseType(int type)
  {
    switch (type) {
      case Types.LONGNVARCHAR:
      case Types.NVARCHAR:
      case Types.LONGVARCHAR:
      case Types.VARCHAR:
        return Types.VARCHAR;
      case Types.NUMERIC:
      case Types.DECIMAL:
        return Types.DECIMAL;
      case Types.BIT:
      case Types.BOOLEAN:
        return Types.BOOLEAN;
      case Types.TINYINT:
      case Types.SMALLINT:
        return Types.SMALLINT;
      case Types.REAL:
      case Types.FLOAT:
      case Types.DOUBLE:
        return Types.DOUBLE;
      case Types.LONGVARBINARY:
      case Types.BINARY:
      case Types.VARBINARY:
        return Types.BINARY;
      default:
        return type;
    }
  }

  /**
   * Binds json slot i-1 to statement parameter i, so the statement's parameters must follow
   * columnTypes order; json is expected in the layout toJson produces for the same type codes.
   */
  public static void fromJson(PreparedStatement stmt, int[] columnTypes, JSONArray json) throws IOException, SQLException, JSONException {
    int numColumns = columnTypes.length;
    for (int i = 1; i <= numColumns; i++) {
      // A Types.NULL column is skipped outright: no setNull is issued, so this call leaves that
      // parameter untouched.
      if(columnTypes[i - 1] == Types.NULL)
        continue;
      if (json.isNull(i - 1)) {
        // A JSON null is bound with setNull using the column's own type code.
        stmt.setNull(i, columnTypes[i - 1]);
        continue;
      }

      switch (columnTypes[i - 1]) {
        case Types.LONGNVARCHAR:
        case Types.NVARCHAR:
        case Types.LONGVARCHAR:
        case Types.VARCHAR: {
          stmt.setString(i, json.getString(i - 1));
          break;
        }
        case Types.NUMERIC:
        case Types.DECIMAL: {
          throw new RuntimeException("ResultSetSerializer not yet implemented for SQL type DECIMAL");
        }
        case Types.BIT:
        case Types.BOOLEAN: {
          stmt.setBoolean(i, json.getBoolean(i - 1));
          break;
        }
        case Types.TINYINT:
        case Types.SMALLINT: {
          // The int is narrowed with a cast, which wraps out-of-range values: 40000 becomes
          // -25536.
          stmt.setShort(i, (short) json.getInteger(i - 1));
          break;
        }
        case Types.INTEGER: {
          stmt.setInt(i, json.getInteger(i - 1));
          break;
        }
        case Types.BIGINT: {
          stmt.setLong(i, json.getLong(i - 1));
          break;
        }
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE: {
          stmt.setDouble(i, json.getDouble(i - 1));
          break;
        }
        case Types.LONGVARBINARY:
        case Types.BINARY:
        case Types.VARBINARY: {
          throw new RuntimeException("ResultSetSerializer not yet implemented for SQL type BINARY");
        }
        case Types.DATE: {
          // Dates and timestamps are rebuilt from the epoch milliseconds toJson stored.
          stmt.setDate(i, new java.sql.Date(json.getLong(i - 1)));
          break;
        }
        case Types.TIMESTAMP: {
          stmt.setTimestamp(i, new java.sql.Timestamp(json.getLong(i - 1)));
          break;
        }
        case Types.REF: {
          throw new RuntimeException("ResultSetSerializer not yet implemented for SQL type REF");
        }
        case Types.ARRAY: {
          throw new RuntimeException("ResultSetSerializer not yet implemented for SQL type ARRAY");
        }
        case Types.DISTINCT: {
          throw new RuntimeException("ResultSetSerializer not yet implemented for SQL type DISTINCT");
        }
        case Types.CLOB: {
          throw new RuntimeException("ResultSetSerializer not yet implemented for SQL type CLOB");
        }
        case Types.STRUCT: {
          throw new RuntimeException("ResultSetSerializer not yet implemented for SQL type STRUCT");
        }
        case Types.BLOB: {
          // Reverses the Base64 encoding toJson applies to blobs.
          stmt.setBlob(i, new SerialBlob(Base64.getDecoder().decode(json.getString(i - 1))));
          break;
        }
        default: {
          // Other types bind the raw JSON value with setObject, leaving the conversion to the
          // driver.
          stmt.setObject(i, json.get(i - 1));
          break;
        }
      }
    }
  }
}
