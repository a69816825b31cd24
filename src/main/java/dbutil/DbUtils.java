/*
 * Null-tolerant close helpers for JDBC connections, result sets and statements. Each quiet variant
 * delegates to its checked counterpart and discards any SQLException, so it can run in cleanup
 * paths where a second exception would hide the first.
 */
package dbutil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class DbUtils {
    public static void closeConnection(Connection connection) throws SQLException {
        if (connection != null) {
            connection.close();
        }

    }

    public static void closeResultSet(ResultSet resultSet) throws SQLException {
        if (resultSet != null) {
            resultSet.close();
        }

    }

    public static void closeStatement(Statement statement) throws SQLException {
        if (statement != null) {
            statement.close();
        }

    }

    /**
     * Because the exception is swallowed, callers can use this inside catch or finally blocks
     * without masking the original failure.
     */
    public static void closeConnectionQuietly(Connection connection) {
        try {
            closeConnection(connection);
        } catch (SQLException e) {
            ;
        }

    }

    public static void closeResultSetQuietly(ResultSet resultSet) {
        try {
            closeResultSet(resultSet);
        } catch (SQLException e) {
            ;
        }

    }

    public static void closeStatementQuietly(Statement statement) {
        try {
            closeStatement(statement);
        } catch (SQLException e) {
           ;
        }

    }

}
