/*
 * Puts a dynamic proxy in front of a driver result set so that SQLExceptions from any of its calls
 * reach the connection diagnostics. wrap builds the proxy, and invoke forwards each call by
 * reflection.
 */
package app.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Delegates every call to the driver's result set and reports any SQLException to the connection
 * diagnostics before rethrowing it.
 */
public class ResultSetProxy implements InvocationHandler {
	final ReconnectingConnection connection;
	final ResultSet resultSet;

	ResultSetProxy(ReconnectingConnection connection, ResultSet resultSet) {
		this.connection = connection;
		this.resultSet = resultSet;
	}

	public static ResultSet wrap(ReconnectingConnection connection, ResultSet resultSet) {
		// Null and any proxy class, not only these, come back unchanged, so a wrapped result is
		// not wrapped again.
		if (resultSet == null || Proxy.isProxyClass(resultSet.getClass())) {
			return resultSet;
		}
		return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(),
				new Class<?>[] { ResultSet.class }, new ResultSetProxy(connection, resultSet));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(this.resultSet, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof SQLException) {
				ConnectionDiagnostics.logException(this.connection, (SQLException) e.getCause());
			}
			// Rethrows the underlying cause, so callers see the driver's own exception type; only
			// SQLExceptions are logged first.
			throw e.getCause();
		}
	}
}
