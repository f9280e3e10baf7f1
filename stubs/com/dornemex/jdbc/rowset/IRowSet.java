// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.jdbc.rowset;

import java.sql.SQLException;

/** The rows a query read. Columns are named in any letter case. */
public interface IRowSet {
	boolean next() throws SQLException;

	String getString(String column) throws SQLException;

	int size();
}
