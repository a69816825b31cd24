package app.res;

import org.apache.commons.lang3.time.FastDateFormat;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns JDBC rows into JSON text. Every column value is written as a string, whatever its SQL
 * type.
 */
public class ResultSetJson {
    public static final FastDateFormat DATE_TIME_FORMAT =
            FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    /**
     * Reads only the current row. Columns are keyed by label, so an alias in the query becomes the
     * JSON key. If two columns share a label, the later one overwrites the earlier.
     */
    private static JSONObject rowToJson(ResultSet rs, ResultSetMetaData rsmd) throws SQLException {
    	int cols = rsmd.getColumnCount();
    	JSONObject row = new JSONObject();
    	for (int i = 1; i < cols + 1; i++) {
    		String columnName = rsmd.getColumnLabel(i);
    		try {
				row.put(columnName, JSONObject.wrap(rs.getString(columnName)));
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
    	}
    	return row;
    }
    
    /**
     * Convierte un resultset en una cadena en formato JSON con todas las
     * columnas y filas especificadas en el resultset.
     * 
     * @param rs Un resultset.
     * @return Una cadena en formato JSON.
     */
    public static String toJson(ResultSet rs) {
    	// A result set with no rows produces "[]".
    	JSONArray rows = new JSONArray();
        try {
        	ResultSetMetaData rsmd = rs.getMetaData();
        	// The cursor is rewound before and after reading, so the caller's position is not
        	// used. The result set must therefore be scrollable, or beforeFirst fails.
        	rs.beforeFirst();
			while (rs.next()) {
				rows.put(rowToJson(rs, rsmd));
			}
			rs.beforeFirst();
		} catch(SQLException e) {
			throw new RuntimeException(e);
		}

    	try {
			// The output is indented by four spaces per level.
			return rows.toString(4);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
    }
}
