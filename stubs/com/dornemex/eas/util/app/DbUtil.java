// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.eas.util.app;

import com.dornemex.bos.Context;
import com.dornemex.jdbc.rowset.IRowSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * Runs SQL with its parameters through JDBC on the database that the system property
 * "dornemex.db.url" names; by default an in-process H2 database that runs schema.sql.
 */
public class DbUtil {
	public static final String DB_URL_PROPERTY = "dornemex.db.url";
	private static final String DEFAULT_URL = "jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";

	public static IRowSet executeQuery(Context ctx, String sql, Object[] params) throws SQLException {
		Connection conn = getConnection();
		try {
			final CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
			rows.populate(prepare(conn, sql, params).executeQuery());
			return new IRowSet() {
				public boolean next() throws SQLException {
					return rows.next();
				}

				public String getString(String column) throws SQLException {
					return rows.getString(column);
				}

				public int size() {
					return rows.size();
				}
			};
		} finally {
			conn.close();
		}
	}

	public static void execute(Context ctx, String sql, Object[] params) throws SQLException {
		Connection conn = getConnection();
		try {
			prepare(conn, sql, params).execute();
		} finally {
			conn.close();
		}
	}

	private static Connection getConnection() throws SQLException {
		return DriverManager.getConnection(System.getProperty(DB_URL_PROPERTY, DEFAULT_URL));
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
		PreparedStatement statement = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			statement.setObject(i + 1, params[i]);
		}
		return statement;
	}
}
