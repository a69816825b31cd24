/*
 * Gives callers a CallableStatement whose OUT-parameter reads, OUT registrations and by-name
 * setters pass their arguments unchanged to the inherited statement field, cast to
 * CallableStatement, and log any SQLException against the inherited connection before rethrowing
 * it. The static wrap method decides whether a new wrapper is needed, and the constructor just
 * passes its arguments to PreparedStatementWrapper. This concrete class declares no indexed
 * setters or execute methods, so those come from the superclass. JDBC expects registerOutParameter
 * first, then execution, then the getters, each optionally followed by wasNull. Nothing is cached
 * here, so every call reaches the driver.
 */
package app.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Delegates every call to the wrapped callable statement and reports any
 * SQLException to the connection diagnostics before rethrowing it.
 */
public class CallableStatementWrapper extends PreparedStatementWrapper implements CallableStatement {

	/**
	 * Passes all three arguments straight to PreparedStatementWrapper and adds no checks of its
	 * own, so calling it directly skips the null test and the double-wrap test that wrap performs.
	 * The casts in every method below rely on the statement kept by the superclass being the
	 * CallableStatement given here.
	 */
	public CallableStatementWrapper(ReconnectingConnection connection, CallableStatement statement, String query) {
		super(connection, statement, query);
	}
	
	// Returns null for null and never wraps an already wrapped statement twice.
	public static CallableStatement wrap(ReconnectingConnection connection, CallableStatement statement, String query) {
		if (statement == null) {
			return null;
		}
		// An existing wrapper comes back as is, and the connection and query passed in this call
		// are ignored. For example, wrapping w, built with query q1, again with q2 returns w
		// itself, still built from q1. The instanceof test matches only this class and its
		// subclasses, so a statement wrapped by any other type gets wrapped again.
		if (statement instanceof CallableStatementWrapper) {
			return statement;
		}
		// Reached only for a non-null statement that is not already one of these wrappers. Each
		// call builds a fresh object, so calling wrap twice on the same plain driver statement
		// gives two distinct wrappers around it.
		return new CallableStatementWrapper(connection, statement, query);
	}

	/**
	 * Only SQLException is caught, so a ClassCastException from the cast, or any other runtime
	 * exception from the driver, reaches the caller without being logged. JDBC parameter indexes
	 * start at 1, so the first placeholder of {call p(?, ?)} is index 1.
	 */
	@Override
	public Array getArray(int parameterIndex) throws SQLException {
		try {
			// The returned Array is the driver's own object and is not wrapped, so SQLExceptions
			// raised later by its methods never pass through this logging. The same holds for the
			// Blob, Clob, NClob, Ref, RowId and SQLXML getters below.
			return ((CallableStatement)this.statement).getArray(parameterIndex);
		} catch (SQLException se) {
			// Logging runs before the rethrow, so the failure is recorded even if the caller later
			// swallows the exception. If logException itself threw, that exception would replace
			// se.
			ConnectionDiagnostics.logException(this.connection, se);
			// Rethrowing the caught object keeps its exact type, message, SQL state and stack
			// trace. A caller can therefore still catch a subclass such as SQLTimeoutException
			// that the driver threw.
			throw se;
		}
	}

	/**
	 * Named form of the read above. The name is the parameter name declared by the stored
	 * procedure and resolved by the driver, not a result-set column label.
	 */
	@Override
	public Array getArray(String parameterName) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getArray(parameterName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * Unlike the primitive getters, this one returns null for SQL NULL, so a null result already
	 * tells NULL apart from zero without wasNull.
	 */
	@Override
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getBigDecimal(parameterIndex);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * SuppressWarnings silences the warning for calling the deprecated driver method, while
	 * Deprecated keeps this override marked so that code calling it through the wrapper is still
	 * warned. scale is the number of digits to the right of the decimal point, for example 2 for a
	 * value such as 12.34.
	 */
	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getBigDecimal(parameterIndex, scale);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getBigDecimal(parameterName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public Blob getBlob(int parameterIndex) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getBlob(parameterIndex);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public Blob getBlob(String parameterName) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getBlob(parameterName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * For SQL NULL the driver returns false, so only a call to wasNull made right after this one
	 * tells a NULL apart from a stored false.
	 */
	@Override
	public boolean getBoolean(int parameterIndex) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getBoolean(parameterIndex);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public boolean getBoolean(String parameterName) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getBoolean(parameterName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * A byte holds only -128 to 127, so an OUT value such as 300 cannot be returned intact here.
	 * If the driver rejects the conversion, its SQLException is logged before it propagates.
	 */
	@Override
	public byte getByte(int parameterIndex) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getByte(parameterIndex);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public byte getByte(String parameterName) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getByte(parameterName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * Returns null for SQL NULL, so a NULL parameter and an empty array stay distinct without
	 * wasNull.
	 */
	@Override
	public byte[] getBytes(int parameterIndex) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getBytes(parameterIndex);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public byte[] getBytes(String parameterName) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getBytes(parameterName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * The Reader is the driver's own object, and it is read after this method has returned.
	 * IOExceptions raised while reading it are not SQLExceptions and never pass through this
	 * logging.
	 */
	@Override
	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getCharacterStream(parameterIndex);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public Reader getCharacterStream(String parameterName) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getCharacterStream(parameterName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public Clob getClob(int parameterIndex) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getClob(parameterIndex);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public Clob getClob(String parameterName) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getClob(parameterName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public Date getDate(int parameterIndex) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getDate(parameterIndex);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * The calendar supplies the time zone the driver uses to build the Date. The same stored date
	 * read with a UTC calendar and with the default one can give different millisecond values when
	 * the JVM default zone is not UTC; the overload above uses that default zone.
	 */
	@Override
	public Date getDate(int parameterIndex, Calendar calendar) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getDate(parameterIndex, calendar);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public Date getDate(String parameterName) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getDate(parameterName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public Date getDate(String parameterName, Calendar calendar) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getDate(parameterName, calendar);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * SQL NULL comes back as 0.0, the same value as a stored zero.
	 */
	@Override
	public double getDouble(int parameterIndex) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getDouble(parameterIndex);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public double getDouble(String parameterName) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getDouble(parameterName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public float getFloat(int parameterIndex) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getFloat(parameterIndex);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public float getFloat(String parameterName) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getFloat(parameterName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * Example: a NULL OUT value and a stored 0 both return 0 here, and calling wasNull next is the
	 * only way to tell them apart.
	 */
	@Override
	public int getInt(int parameterIndex) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getInt(parameterIndex);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public int getInt(String parameterName) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getInt(parameterName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public long getLong(int parameterIndex) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getLong(parameterIndex);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public long getLong(String parameterName) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getLong(parameterName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * National-character form of getCharacterStream, meant for NCHAR, NVARCHAR and LONGNVARCHAR
	 * parameters. As there, the returned Reader is read outside this try block, so its errors are
	 * not logged.
	 */
	@Override
	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getNCharacterStream(parameterIndex);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public Reader getNCharacterStream(String parameterName) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getNCharacterStream(parameterName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public NClob getNClob(int parameterIndex) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getNClob(parameterIndex);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public NClob getNClob(String parameterName) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getNClob(parameterName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * Returns null for SQL NULL, like getString.
	 */
	@Override
	public String getNString(int parameterIndex) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getNString(parameterIndex);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public String getNString(String parameterName) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getNString(parameterName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * The driver chooses the Java type from the SQL type given to registerOutParameter, so the
	 * runtime class of the result depends on that earlier registration. For example, a parameter
	 * registered as Types.INTEGER comes back as an Integer.
	 */
	@Override
	public Object getObject(int parameterIndex) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getObject(parameterIndex);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * The type map, keyed by SQL user-defined type name, is used by the driver for custom mapping
	 * of this one value instead of the connection's own map.
	 */
	@Override
	public Object getObject(int parameterIndex, Map<String, Class<?>> typeMap) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getObject(parameterIndex, typeMap);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public Object getObject(String parameterName) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getObject(parameterName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public Object getObject(String parameterName, Map<String, Class<?>> typeMap) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getObject(parameterName, typeMap);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * Asks the driver to convert to the given class, so getObject(1, Long.class) yields a Long or
	 * null. A conversion the driver does not support fails with SQLException, which is logged
	 * here.
	 */
	@Override
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getObject(parameterIndex, type);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * Same conversion rule as the indexed form, with the parameter found by its declared name.
	 */
	@Override
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getObject(parameterName, type);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public Ref getRef(int parameterIndex) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getRef(parameterIndex);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public Ref getRef(String parameterName) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getRef(parameterName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public RowId getRowId(int parameterIndex) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getRowId(parameterIndex);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public RowId getRowId(String parameterName) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getRowId(parameterName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getSQLXML(parameterIndex);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public SQLXML getSQLXML(String parameterName) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getSQLXML(parameterName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public short getShort(int parameterIndex) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getShort(parameterIndex);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public short getShort(String parameterName) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getShort(parameterName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public String getString(int parameterIndex) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getString(parameterIndex);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public String getString(String parameterName) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getString(parameterName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public Time getTime(int parameterIndex) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getTime(parameterIndex);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * Same time-zone rule as getDate with a Calendar: the calendar's zone, not the JVM default, is
	 * used to build the Time.
	 */
	@Override
	public Time getTime(int parameterIndex, Calendar calendar) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getTime(parameterIndex, calendar);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public Time getTime(String parameterName) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getTime(parameterName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public Time getTime(String parameterName, Calendar calendar) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getTime(parameterName, calendar);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getTimestamp(parameterIndex);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * With a calendar the driver builds the Timestamp in that calendar's zone. Without one, as in
	 * the overload above, the JVM default zone applies.
	 */
	@Override
	public Timestamp getTimestamp(int parameterIndex, Calendar calendar) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getTimestamp(parameterIndex, calendar);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public Timestamp getTimestamp(String parameterName) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getTimestamp(parameterName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public Timestamp getTimestamp(String parameterName, Calendar calendar) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getTimestamp(parameterName, calendar);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * A stored value that is not a well-formed URL surfaces as a SQLException from the driver, so
	 * it is logged here like any other read failure.
	 */
	@Override
	public URL getURL(int parameterIndex) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getURL(parameterIndex);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public URL getURL(String parameterName) throws SQLException {
		try {
			return ((CallableStatement)this.statement).getURL(parameterName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * Needed for each OUT parameter before the statement runs, or the getters above have nothing
	 * to read. sqlType is a java.sql.Types code such as Types.VARCHAR. Nothing is recorded in this
	 * wrapper, so the registration lives only in the driver's statement.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
		try {
			((CallableStatement)this.statement).registerOutParameter(parameterIndex, sqlType);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * scale is the number of digits to the right of the decimal point for DECIMAL and NUMERIC
	 * registrations and must be zero or more. This wrapper does not check it and leaves validation
	 * to the driver.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
		try {
			((CallableStatement)this.statement).registerOutParameter(parameterIndex, sqlType, scale);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * typeName is the fully qualified SQL type name, used for user-defined and REF parameters.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
		try {
			((CallableStatement)this.statement).registerOutParameter(parameterIndex, sqlType, typeName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * By-name registration. The three name overloads match the index ones above argument for
	 * argument.
	 */
	@Override
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
		try {
			((CallableStatement)this.statement).registerOutParameter(parameterName, sqlType);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
		try {
			((CallableStatement)this.statement).registerOutParameter(parameterName, sqlType, scale);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
		try {
			((CallableStatement)this.statement).registerOutParameter(parameterName, sqlType, typeName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * The driver reads the stream as needed until end of file. This wrapper neither reads, buffers
	 * nor closes it, so the caller must keep it open until the driver is done with it.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream stream) throws SQLException {
		try {
			((CallableStatement)this.statement).setAsciiStream(parameterName, stream);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * The int and long length overloads are chosen at compile time from the argument's type.
	 * setAsciiStream(n, in, 10) binds this one and 10L binds the long one below, and each forwards
	 * to the matching driver overload.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream stream, int length) throws SQLException {
		try {
			((CallableStatement)this.statement).setAsciiStream(parameterName, stream, length);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream stream, long length) throws SQLException {
		try {
			((CallableStatement)this.statement).setAsciiStream(parameterName, stream, length);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setBigDecimal(String parameterName, BigDecimal value) throws SQLException {
		try {
			((CallableStatement)this.statement).setBigDecimal(parameterName, value);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * With no length, the driver reads to end of stream. The same compile-time choice between int
	 * and long lengths applies to the two overloads after this one.
	 */
	@Override
	public void setBinaryStream(String parameterName, InputStream stream) throws SQLException {
		try {
			((CallableStatement)this.statement).setBinaryStream(parameterName, stream);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream stream, int length) throws SQLException {
		try {
			((CallableStatement)this.statement).setBinaryStream(parameterName, stream, length);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream stream, long length) throws SQLException {
		try {
			((CallableStatement)this.statement).setBinaryStream(parameterName, stream, length);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setBlob(String parameterName, InputStream stream) throws SQLException {
		try {
			((CallableStatement)this.statement).setBlob(parameterName, stream);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * A negative length, or a stream whose byte count differs from length, makes the driver throw
	 * SQLException, which is logged here.
	 */
	@Override
	public void setBlob(String parameterName, InputStream stream, long length) throws SQLException {
		try {
			((CallableStatement)this.statement).setBlob(parameterName, stream, length);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setBlob(String parameterName, Blob blob) throws SQLException {
		try {
			((CallableStatement)this.statement).setBlob(parameterName, blob);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * Each by-name setter fails with SQLException, logged here, when the name matches no parameter
	 * of the procedure.
	 */
	@Override
	public void setBoolean(String parameterName, boolean value) throws SQLException {
		try {
			((CallableStatement)this.statement).setBoolean(parameterName, value);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setByte(String parameterName, byte value) throws SQLException {
		try {
			((CallableStatement)this.statement).setByte(parameterName, value);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setBytes(String parameterName, byte[] value) throws SQLException {
		try {
			((CallableStatement)this.statement).setBytes(parameterName, value);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
		try {
			((CallableStatement)this.statement).setCharacterStream(parameterName, reader);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * For the Reader overloads the length counts characters, not bytes.
	 */
	@Override
	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
		try {
			((CallableStatement)this.statement).setCharacterStream(parameterName, reader, length);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
		try {
			((CallableStatement)this.statement).setCharacterStream(parameterName, reader, length);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setClob(String parameterName, Reader reader) throws SQLException {
		try {
			((CallableStatement)this.statement).setClob(parameterName, reader);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * A negative length makes the driver throw SQLException, which is logged here. Reading the
	 * Reader itself is left to the driver.
	 */
	@Override
	public void setClob(String parameterName, Reader reader, long length) throws SQLException {
		try {
			((CallableStatement)this.statement).setClob(parameterName, reader, length);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setClob(String parameterName, Clob clob) throws SQLException {
		try {
			((CallableStatement)this.statement).setClob(parameterName, clob);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setDate(String parameterName, Date date) throws SQLException {
		try {
			((CallableStatement)this.statement).setDate(parameterName, date);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * The calendar's time zone, instead of the JVM default used by the overload above, is applied
	 * when the driver converts the Date to an SQL DATE.
	 */
	@Override
	public void setDate(String parameterName, Date date, Calendar calendar) throws SQLException {
		try {
			((CallableStatement)this.statement).setDate(parameterName, date, calendar);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setDouble(String parameterName, double value) throws SQLException {
		try {
			((CallableStatement)this.statement).setDouble(parameterName, value);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setFloat(String parameterName, float value) throws SQLException {
		try {
			((CallableStatement)this.statement).setFloat(parameterName, value);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setInt(String parameterName, int value) throws SQLException {
		try {
			((CallableStatement)this.statement).setInt(parameterName, value);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setLong(String parameterName, long value) throws SQLException {
		try {
			((CallableStatement)this.statement).setLong(parameterName, value);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader reader) throws SQLException {
		try {
			((CallableStatement)this.statement).setNCharacterStream(parameterName, reader);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
		try {
			((CallableStatement)this.statement).setNCharacterStream(parameterName, reader, length);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * Sends national-character data from a Reader that the driver consumes. This wrapper does not
	 * read or close the Reader.
	 */
	@Override
	public void setNClob(String parameterName, Reader reader) throws SQLException {
		try {
			((CallableStatement)this.statement).setNClob(parameterName, reader);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
		try {
			((CallableStatement)this.statement).setNClob(parameterName, reader, length);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setNClob(String parameterName, NClob clob) throws SQLException {
		try {
			((CallableStatement)this.statement).setNClob(parameterName, clob);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setNString(String parameterName, String value) throws SQLException {
		try {
			((CallableStatement)this.statement).setNString(parameterName, value);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * sqlType is a java.sql.Types code, such as Types.INTEGER, that tells the driver the SQL type
	 * of the NULL being sent.
	 */
	@Override
	public void setNull(String parameterName, int sqlType) throws SQLException {
		try {
			((CallableStatement)this.statement).setNull(parameterName, sqlType);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * typeName matters only for user-defined and REF parameters; the driver ignores it for other
	 * types.
	 */
	@Override
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		try {
			((CallableStatement)this.statement).setNull(parameterName, sqlType, typeName);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * The driver chooses the SQL type from the Java class of value by the standard mapping, so an
	 * Integer is sent as INTEGER.
	 */
	@Override
	public void setObject(String parameterName, Object value) throws SQLException {
		try {
			((CallableStatement)this.statement).setObject(parameterName, value);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * targetSqlType is a java.sql.Types code that the driver converts value to before sending it.
	 */
	@Override
	public void setObject(String parameterName, Object value, int targetSqlType) throws SQLException {
		try {
			((CallableStatement)this.statement).setObject(parameterName, value, targetSqlType);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * scale is the number of digits after the decimal point for DECIMAL and NUMERIC targets and is
	 * ignored for other types.
	 */
	@Override
	public void setObject(String parameterName, Object value, int targetSqlType, int scale) throws SQLException {
		try {
			((CallableStatement)this.statement).setObject(parameterName, value, targetSqlType, scale);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setRowId(String parameterName, RowId id) throws SQLException {
		try {
			((CallableStatement)this.statement).setRowId(parameterName, id);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setSQLXML(String parameterName, SQLXML xml) throws SQLException {
		try {
			((CallableStatement)this.statement).setSQLXML(parameterName, xml);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setShort(String parameterName, short value) throws SQLException {
		try {
			((CallableStatement)this.statement).setShort(parameterName, value);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setString(String parameterName, String value) throws SQLException {
		try {
			((CallableStatement)this.statement).setString(parameterName, value);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setTime(String parameterName, Time time) throws SQLException {
		try {
			((CallableStatement)this.statement).setTime(parameterName, time);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * Same time-zone rule as setDate with a Calendar, applied to the SQL TIME value.
	 */
	@Override
	public void setTime(String parameterName, Time time, Calendar calendar) throws SQLException {
		try {
			((CallableStatement)this.statement).setTime(parameterName, time, calendar);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp timestamp) throws SQLException {
		try {
			((CallableStatement)this.statement).setTimestamp(parameterName, timestamp);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * With a calendar, the SQL TIMESTAMP is built in that calendar's zone; the overload above uses
	 * the JVM default zone.
	 */
	@Override
	public void setTimestamp(String parameterName, Timestamp timestamp, Calendar calendar) throws SQLException {
		try {
			((CallableStatement)this.statement).setTimestamp(parameterName, timestamp, calendar);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	@Override
	public void setURL(String parameterName, URL url) throws SQLException {
		try {
			((CallableStatement)this.statement).setURL(parameterName, url);
		} catch (SQLException se) {
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

	/**
	 * Reports on the last OUT parameter read by any getter above, not on a given index, so it must
	 * come right after that getter. After getInt(2), then getString(3), wasNull answers for
	 * parameter 3 only.
	 */
	@Override
	public boolean wasNull() throws SQLException {
		try {
			return ((CallableStatement)this.statement).wasNull();
		} catch (SQLException se) {
			// Even this status check logs on failure, for example when it is called on a closed
			// statement and the driver throws.
			ConnectionDiagnostics.logException(this.connection, se);
			throw se;
		}
	}

}
