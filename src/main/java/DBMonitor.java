/*
 * Runs the monitor. main loads the settings file into the static settings, which Util and the
 * tests also read, and opens one connection through connect. It then loops forever calling
 * processData, logging a failed pass instead of stopping, and sleeping poll.interval milliseconds
 * after every pass. processDataOut prints a transaction, whose DATAKEY holds the rows, one line
 * each.
 */
import com.wm.util.Debug;
import com.wm.util.Values;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

public class DBMonitor
{

	/**
	 * The settings file that main loads. Util reads its mail settings from it too.
	 */
	static Properties settings = new Properties();

	/**
	 * Loads the settings file named by args[0], then drains the interface queue every poll
	 * interval until the program is stopped.
	 * @param args the settings file
	 */
	public static void main(String[] args) throws Exception
	{
		FileInputStream in = new FileInputStream(args[0]);
		settings.load(in);
		in.close();
		ProcessINInterfaceTables process = connect();
		// Read once before the loop, so a missing poll.interval makes parseLong throw
		// NumberFormatException and the program stops before its first pass.
		long interval = Long.parseLong(settings.getProperty("poll.interval"));
		while (true) {
			ProcessINInterfaceTables.getLogTime();
			try {
				process.processData();
			}
			catch (Exception e) {
				// processData has rolled back and marked the error already: the next poll retries.
				Debug.log(1, "DBMonitor: interface table processing failed: " + e.getMessage());
			}
			Debug.log(3, "DBMonitor: pass took " + ProcessINInterfaceTables.getLogTime() + " ms");
			Thread.sleep(interval);
		}
	}

	/**
	 * Opens the database of the settings, with auto-commit off, and the ProcessINInterfaceTables
	 * that drains its queue into a new DBMonitor.
	 */
	static ProcessINInterfaceTables connect() throws Exception
	{
		Connection conn = DriverManager.getConnection(settings.getProperty("db.url"),
			settings.getProperty("db.user"), settings.getProperty("db.password"));
		// With auto-commit off, nothing a pass writes is kept until it is committed, which is what
		// allows a failed pass to be rolled back.
		conn.setAutoCommit(false);
		return new ProcessINInterfaceTables(new DBMonitor(), conn, settings.getProperty("destination"),
			settings.getProperty("schema.owner"));
	}

	/**
	 * Hands a transaction on by printing it to standard output: the header, then each row, a line each.
	 * @param transaction DATAKEY holds the header and the rows
	 */
	public void processDataOut(Values transaction)
	{
		Values[] rows = (Values[]) transaction.get("DATAKEY");
		for (int i = 0; i < rows.length; i++)
			System.out.println(rows[i]);
	}
}
