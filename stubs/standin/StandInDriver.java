/*
 * Stand-in for the Oracle and Microsoft SQL Server JDBC drivers: neither server runs here.
 * jdbc:standin:oracle:REST and jdbc:standin:sqlserver:REST hand every call on to the driver of
 * jdbc:REST (H2, e.g. jdbc:standin:oracle:h2:./interface) and change only two things: the
 * database product name is "Oracle" or "Microsoft SQL Server", and, for sqlserver,
 * execute("set rowcount N") on a statement, which H2 cannot run, becomes setMaxRows(N) on it.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class StandInDriver implements Driver, InvocationHandler
{
	private static final String PREFIX = "jdbc:standin:";
	private Object target;
	private String product;

	static {
		try {
			DriverManager.registerDriver(new StandInDriver());
		}
		catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public StandInDriver()
	{
	}

	private StandInDriver(Object target, String product)
	{
		this.target = target;
		this.product = product;
	}

	/**
	 * Opens the connection of the URL that follows the product, and wraps it.
	 */
	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return null;
		String rest = url.substring(PREFIX.length());
		String product = rest.startsWith("oracle:") ? "Oracle" : "Microsoft SQL Server";
		Connection conn = DriverManager.getConnection("jdbc:" + rest.substring(rest.indexOf(':') + 1), info);
		return (Connection) wrap(conn, Connection.class, product);
	}

	/**
	 * Accepts jdbc:standin:oracle: and jdbc:standin:sqlserver: URLs.
	 */
	public boolean acceptsURL(String url)
	{
		return url.startsWith(PREFIX + "oracle:") || url.startsWith(PREFIX + "sqlserver:");
	}

	private static Object wrap(Object target, Class type, String product)
	{
		return Proxy.newProxyInstance(StandInDriver.class.getClassLoader(), new Class[] { type }, new StandInDriver(target, product));
	}

	/**
	 * Hands a call on to the wrapped object, answers the product name, turns "set rowcount N" into
	 * setMaxRows(N), and wraps the statements and metadata that the call returns.
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		if (method.getName().equals("getDatabaseProductName"))
			return product;
		if (product.equals("Microsoft SQL Server") && method.getName().equals("execute") && args != null && args.length == 1
				&& args[0].toString().toLowerCase().matches("set rowcount \\d+")) {
			((Statement) target).setMaxRows(Integer.parseInt(args[0].toString().replaceAll("\\D", "")));
			return Boolean.FALSE;
		}
		Object result;
		try {
			result = method.invoke(target, args);
		}
		catch (InvocationTargetException e) {
			throw e.getCause();
		}
		Class type = method.getReturnType();
		if (result != null && (Statement.class.isAssignableFrom(type) || type == DatabaseMetaData.class))
			return wrap(result, type, product);
		return result;
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
