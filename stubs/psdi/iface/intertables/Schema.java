/*
 * Stand-in for psdi.iface.intertables.Schema, which no registry serves: reads a table's columns and
 * their java.sql.Types from the connection's DatabaseMetaData.
 */
package psdi.iface.intertables;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class Schema
{
	private Vector columns = new Vector();

	/**
	 * Reads the columns of the table owned by schemaOwner, in their order in the table.
	 */
	public static Schema schema(Connection conn, String schemaOwner, String tableName) throws SQLException
	{
		Schema schema = new Schema();
		ResultSet rs = conn.getMetaData().getColumns(null, schemaOwner, tableName, null);
		while (rs.next())
			schema.columns.addElement(new Column(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE")));
		rs.close();
		return schema;
	}

	/**
	 * Returns the Column of each column of the table.
	 */
	public Vector getColumnInfo()
	{
		return columns;
	}
}
