/*
 * Stand-in for psdi.iface.intertables.Column, which no registry serves: a column's name and its
 * java.sql.Types type, as Schema reads them.
 */
package psdi.iface.intertables;

import java.sql.Types;

public class Column
{
	private String name;
	private int type;

	Column(String name, int type)
	{
		this.name = name;
		this.type = type;
	}

	/** Returns the column's name. */
	public String name() { return name; }
	/** DATE. */
	public boolean isDate() { return type == Types.DATE; }
	/** TIMESTAMP. */
	public boolean isTimestamp() { return type == Types.TIMESTAMP; }
	/** TIME. */
	public boolean isTime() { return type == Types.TIME; }
	/** DOUBLE. */
	public boolean isDouble() { return type == Types.DOUBLE; }
	/** DECIMAL. */
	public boolean isDecimal() { return type == Types.DECIMAL; }
	/** REAL. */
	public boolean isReal() { return type == Types.REAL; }
	/** FLOAT. */
	public boolean isFloat() { return type == Types.FLOAT; }
	/** BIGINT. */
	public boolean isLong() { return type == Types.BIGINT; }
	/** NUMERIC. */
	public boolean isBigDecimal() { return type == Types.NUMERIC; }
	/** INTEGER, SMALLINT or TINYINT. */
	public boolean isInt() { return type == Types.INTEGER || type == Types.SMALLINT || type == Types.TINYINT; }
}
