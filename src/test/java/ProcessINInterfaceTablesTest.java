import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ProcessINInterfaceTablesTest
{
	/**
	 * Numbers each test's database. With DB_CLOSE_DELAY=-1 an in-memory database outlives its
	 * connections, so a reused name would carry rows over from an earlier test.
	 */
	private static int databases = 0;
	private ProcessINInterfaceTables process;
	private Statement sql;

	/**
	 * Opens a new in-memory database with schema.sql through the stand-in for the product, and
	 * the monitor on it as DBMonitor.main does, with the shipped settings.
	 */
	private void open(String product) throws Exception
	{
		String h2 = "h2:mem:test" + (++databases) + ";DB_CLOSE_DELAY=-1";
		sql = DriverManager.getConnection("jdbc:" + h2, "sa", "").createStatement();
		sql.execute("runscript from 'schema.sql'");
		// load replaces keys without clearing the static settings, so a property set by an earlier
		// test, such as mail.smtp.port, stays unless the file sets it too.
		DBMonitor.settings.load(new FileInputStream("dbmonitor.properties"));
		DBMonitor.settings.setProperty("db.url", "jdbc:standin:" + product + ":" + h2);
		process = DBMonitor.connect();
	}

	/**
	 * Runs one processData() and returns what it printed.
	 */
	private String run() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			process.processData();
		}
		finally {
			// Restored in finally so that a failing pass does not leave standard output captured
			// for later tests.
			System.setOut(stdout);
		}
		return out.toString();
	}

	/**
	 * Runs one processData() that must fail and returns its error message.
	 */
	private String failure() throws Exception
	{
		try {
			run();
		}
		catch (Exception e) {
			return e.getMessage();
		}
		fail("processData() did not throw");
		return null;
	}

	/**
	 * Returns the APISEQs of each printed transaction.
	 */
	private static Vector<Vector<String>> transactions(String printed)
	{
		Vector<Vector<String>> transactions = new Vector<Vector<String>>();
		// A line counts as a row only when APISEQ is the first key printed, and only headers start
		// a new list, so a row line before any header makes lastElement throw.
		Matcher row = Pattern.compile("^\\{APISEQ=(\\d+)").matcher("");
		for (String line : printed.split("\\R")) {
			if (line.startsWith("{INTERFACE="))
				transactions.add(new Vector<String>());
			else if (row.reset(line).find())
				transactions.lastElement().add(row.group(1));
		}
		return transactions;
	}

	private String query(String select) throws Exception
	{
		ResultSet rs = sql.executeQuery(select);
		rs.next();
		return rs.getString(1);
	}

	@Test
	public void pendingTransactionsAreHandedOnMarkedDoneAndDeleted() throws Exception
	{
		open("oracle");
		// Rows 1 and 2 share TRANSID 1 though their table names differ in case, and are expected
		// as one transaction; row 3 has no EXTSYS and is expected with DESTINATION=EXTSYS1 rather
		// than ERP.
		sql.execute("insert into mxin_inter_trans (tablename, extsys, apiseq, transid) values"
			+ " ('MAX_PO_INTERFACE', 'ERP', 1, 1), ('max_po_interface', 'ERP', 2, 1), ('MAX_PO_INTERFACE', null, 3, 2)");
		sql.execute("insert into max_po_interface (apiseq, ponum, sendersysid) values (1, 'P1', 'S1'), (2, 'P1', 'S1'), (3, 'P2', 'S2')");
		String printed = run();
		assertEquals("[[1, 2], [3]]", transactions(printed).toString());
		assertTrue(printed, printed.matches("(?s)\\{INTERFACE=MAX_PO_INTERFACE, [^\n]*TRANSID=1, TRANSORDER=1,"
			+ " [^\n]*SENDER=S1, DESTINATION=ERP, .*\\{INTERFACE=MAX_PO_INTERFACE, [^\n]*TRANSID=2, TRANSORDER=3,"
			+ " [^\n]*SENDER=S2, DESTINATION=EXTSYS1, .*"));
		assertEquals("3", query("select count(*) from max_po_interface where importstatus = 'DONE' and importtimestamp is not null"));
		assertEquals("0", query("select count(*) from mxin_inter_trans"));
	}

	@Test
	public void sqlServerPassesReadAtMostOneThousandRows() throws Exception
	{
		open("sqlserver");
		// All 1200 rows share TRANSID 1, yet one pass is expected to hand them on as 1000 rows and
		// then 200, so the split comes from the cap per read, not from the keys.
		sql.execute("insert into mxin_inter_trans (tablename, apiseq, transid) select 'MAX_PO_INTERFACE', x, 1 from system_range(1, 1200)");
		sql.execute("insert into max_po_interface (apiseq, ponum, sendersysid) select x, 'P1', 'S1' from system_range(1, 1200)");
		Vector<Vector<String>> transactions = transactions(run());
		assertEquals(2, transactions.size());
		assertEquals(1000, transactions.get(0).size());
		assertEquals(200, transactions.get(1).size());
		assertEquals("0", query("select count(*) from mxin_inter_trans"));
	}

	@Test
	public void failedTransactionIsMarkedErrorAndMailedOnce() throws Exception
	{
		open("oracle");
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
		smtp.start();
		DBMonitor.settings.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
		sql.execute("insert into mxin_inter_trans (tablename, apiseq, transid) values ('MAX_PO_INTERFACE', 1, 1), ('MAX_PO_INTERFACE', 2, 1)");
		sql.execute("insert into max_po_interface (apiseq, ponum, sendersysid) values (1, 'P1', 'S1')");
		// APISEQ 2 is queued but has no row in max_po_interface, so every pass fails with this
		// message.
		String message = "No records found in MAX_PO_INTERFACE for APISEQ 2";
		try {
			// Two passes but still one mail: the first pass sets FLAG 'Y' on the queue, checked
			// below, and the second must not mail again.
			for (int pass = 0; pass < 2; pass++) {
				assertEquals(message, failure());
				assertEquals(1, smtp.getReceivedMessages().length);
			}
			assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).contains(message));
		}
		finally {
			smtp.stop();
		}
		// The row that exists is marked ERROR with the message, and both queue entries are kept.
		assertEquals("ERROR " + message, query("select importstatus || ' ' || importmessage from max_po_interface where apiseq = 1"));
		assertEquals("Y", query("select flag from mxin_inter_trans where apiseq = 1"));
		assertEquals("2", query("select count(*) from mxin_inter_trans"));
	}

	@Test
	public void errorIsMarkedInTheTableOfTheFailedGroup() throws Exception
	{
		open("oracle");
		// FLAG 'Y': this error was mailed on an earlier pass, so none is sent now.
		sql.execute("insert into mxin_inter_trans (tablename, apiseq, transid, flag) values ('MAX_PO_INTERFACE', 1, 1, 'Y'), ('MAX_PR_INTERFACE', 2, 2, 'Y')");
		sql.execute("insert into max_po_interface (apiseq, ponum, sendersysid) values (1, 'P1', 'S1')");
		// The message names MAX_PR_INTERFACE, where APISEQ 2 has no row, while the check is on the
		// MAX_PO_INTERFACE row with APISEQ 1.
		assertEquals("No records found in MAX_PR_INTERFACE for APISEQ 2", failure());
		assertEquals("ERROR", query("select importstatus from max_po_interface where apiseq = 1"));
	}

	@Test
	public void rowsAreGroupedIntoTransactionsByTheirKeys() throws Exception
	{
		open("oracle");
		// Unlike the PO and ITM tables, this table has no PONUM, ITEMNUM or UTRANSTYPE column.
		sql.execute("create table max_gl_interface (apiseq int, sendersysid varchar(30), importstatus varchar(10),"
			+ " importmessage varchar(254), importtimestamp timestamp)");
		sql.execute("insert into mxin_inter_trans (tablename, utranstype, apiseq, transid) values ('MAX_PO_INTERFACE', null, 5, null),"
			+ " ('MAX_PO_INTERFACE', null, 1, 1), ('MAX_PO_INTERFACE', null, 2, 1), ('MAX_PO_INTERFACE', null, 3, 1), ('MAX_PO_INTERFACE', null, 4, 1),"
			+ " ('MAX_ITM_INTERFACE', 'XSA', 11, 10), ('MAX_ITM_INTERFACE', 'XSA', 12, 10), ('MAX_ITM_INTERFACE', 'XSB', 13, 10),"
			+ " ('MAX_ITM_INTERFACE', 'XSB', 14, 10), ('MAX_ITM_INTERFACE', 'XX', 15, 10),"
			+ " ('MAX_GL_INTERFACE', null, 21, 20), ('MAX_GL_INTERFACE', null, 22, 20), ('MAX_GL_INTERFACE', null, 23, 20)");
		sql.execute("insert into max_po_interface (apiseq, ponum, sendersysid) values (5, 'P1', 'S'), (1, 'P1', 'S'), (2, 'P2', 'S'), (3, 'P3', 'S'), (4, 'P3', 'S')");
		sql.execute("insert into max_itm_interface (apiseq, itemnum, utranstype, sendersysid) values"
			+ " (11, 'A', 'XSA', 'S'), (12, 'A', 'XSA', 'S'), (13, 'A', 'XSB', 'S'), (14, 'B', 'XSB', 'S'), (15, 'B', 'XX', 'S')");
		sql.execute("insert into max_gl_interface (apiseq, sendersysid) values (21, 'S'), (22, 'S'), (23, 'S')");
		// Traced: 5 has no TRANSID and stands alone; 1 and 2 share TRANSID 1 but not PONUM, while
		// 3 and 4 share P3; 11 and 12 share item A and type XSA, 13 differs in type, 14 in item,
		// and 15 from 14 in type; each GL row goes alone.
		assertEquals("[[5], [1], [2], [3, 4], [11, 12], [13], [14], [15], [21], [22], [23]]", transactions(run()).toString());
		assertEquals("0", query("select count(*) from mxin_inter_trans"));
	}
}
