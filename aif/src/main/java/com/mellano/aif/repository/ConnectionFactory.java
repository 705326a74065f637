package com.mellano.aif.repository;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Each connection from getDbConnection is handed back through releaseDbConnection.
 */
public interface ConnectionFactory {
    /**
     * Return a database connection
     *
     * @exception SQLException
     */
    public Connection getDbConnection() throws SQLException;
    /**
     * Release a database connection
     *
     * @param con
     * @exception SQLException
     */
    public void releaseDbConnection(Connection con) throws SQLException;

}
