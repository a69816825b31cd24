package com.mysql.jdbc;

import java.sql.SQLException;

/**
 * Lives in the driver's package to reach members it does not make public.
 */
public class PreparedStatementHack {
    /**
     * The statement's SQL with the bound parameters in place.
     */
    public static String asSql(PreparedStatement statement, boolean quoteStreamsAndUnknowns) throws SQLException {
        // Package-private access: this class must stay in com.mysql.jdbc for these calls to
        // compile.
        return statement.asSql(quoteStreamsAndUnknowns);
    }

    /**
     * Whether the connection was opened with autoReconnect.
     */
    public static boolean getHighAvailability(ConnectionImpl connection) {
        return connection.getHighAvailability();
    }
}
