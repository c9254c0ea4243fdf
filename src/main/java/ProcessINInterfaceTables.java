import com.wm.util.Debug;
import com.wm.util.Values;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

import psdi.iface.intertables.Column;
import psdi.iface.intertables.Schema;

public class ProcessINInterfaceTables
{

	/**
	 * The prev* fields carry the previous row's state between iterations of processData.
	 */
	Connection conn;
	private DBMonitor dbMonitor;
    private long prevTransID;
    private String prevTableName;
    private String prevUtransType; 
    private String prevKey;
    private String schemaOwner;

    private Values interfaceData=null;
    private String dest=null;
    private String sender=null;

    private static long prevTime=0;
    private String prevEmailSentflag;
    private boolean prevIsTransIdNull;
    private long prevApiseq;
 

	/**
	 * ProcessINInterfaceTables constructor sets the dbMonitor task object, 
	 * Connection and the default destination
	 * @param monitor DBMonitor
	 * @param connection java.sql.Connection
	 * @param destination java.lang.String default dest system
	 * Note: The schemaOwner is the owner of the schema of the interface table and 
	 * MXIN_INTER_TRANS table
	 * @param schemaOwner the owner of the schema of the interface table and MXIN_INTER_TRANS table
	 */
	public ProcessINInterfaceTables(DBMonitor monitor, Connection connection, String destination, String schemaOwner) throws Exception
	{
		// A null connection or monitor, or an empty destination or schema owner, is rejected here.
		if (monitor == null || connection==null || destination== null || destination.length() == 0 ||
			schemaOwner == null || schemaOwner.length() == 0)
		{
			throw new Exception("Bad parameters to ProcessINInterfaceTables() methods");
		}
		dbMonitor = monitor;
		conn = connection;
		dest = destination;
		this.schemaOwner = schemaOwner;
	}

	public void processData() throws Exception
	{
		String tableName=null, utransType =null, extSys=null;
		long apiseq=0, transId=0;
		boolean transIdWasNull=false;
		String flag=null;
		int recNum=0;
		PreparedStatement psLookupTabs = null;
		ResultSet rsLookupTabs = null;
		boolean newTransaction=true;
		Values pair=null;
		Vector apiseqs = null;
		try
		{
			//loop until result set returns empty set
			while(newTransaction) {
				newTransaction=false;
 	  			recNum=0;
				apiseqs = new Vector();
				//Gets the database product name.
				DatabaseMetaData dbMetaData = conn.getMetaData();
				String dbPName = dbMetaData.getDatabaseProductName();
				//If the query is not done initially, make the query and store the query for use next
				//time around.
				if (psLookupTabs == null) {
	    			//Check the database product name.
					if (dbPName.toUpperCase ().equals ("ORACLE")) {
						// Ordering by transid, apiseq keeps a transaction's rows next to each
						// other, which the row-by-row grouping below relies on.
						psLookupTabs = conn.prepareStatement("select tablename, utranstype, extsys, apiseq, transid, flag from mxin_inter_trans order by transid, apiseq");
					}
	    			//Check the database product name.
					if (dbPName.equals ("Microsoft SQL Server")) {
						psLookupTabs = conn.prepareStatement("select tablename, utranstype, extsys, apiseq, transid, flag from mxin_inter_trans order by transid, apiseq");
					}
				}
				//Holds the header record and the row data of the current transaction.
				Vector vctData = new Vector();
					//Check the database product name.  A rowcount of 1000 is used to limit result 
					//size.
					if (dbPName.equals ("Microsoft SQL Server")) { 
							// Each pass is limited to 1000 rows. Processed rows are deleted and
							// committed, so the next pass of the outer loop picks up the rest.
							String rowcount="set rowcount 1000"; 
							psLookupTabs.execute(rowcount); 
					} 
					rsLookupTabs = psLookupTabs.executeQuery(); 

					boolean firstRow=true;
	    			//Loop over the rows of the result set.
					while (rsLookupTabs.next()) { 
						Debug.log(4,"*********** ProcessINInterfaceTables.processData() inside result set loop **********"); 
						newTransaction=true;
						interfaceData = null;
					    //If table name is not null, capitalize it
					    if (rsLookupTabs.getString(1) != null) 
						    tableName = rsLookupTabs.getString(1).toUpperCase ();
						else
							tableName=null;

						utransType = rsLookupTabs.getString(2);
						extSys = rsLookupTabs.getString(3);
						apiseq = rsLookupTabs.getLong(4);
						transId = rsLookupTabs.getLong(5);
						// wasNull refers to the column read last, so it must follow getLong(5)
						// directly. A null transid reads as 0, and deleteMxtrans then leaves out
						// the transid filter.
						transIdWasNull = rsLookupTabs.wasNull();
						flag=rsLookupTabs.getString(6);
	    				// At the start of a transaction reset the key and the sender.
						if ( recNum == 0 ) 
						{ 
							Debug.log(4,"*********** ProcessINInterfaceTables.processData() if recNum == 0 **********"); 
							prevKey=null;
							sender = "INTERTABLE"; 
						}
						if(firstRow==true) {
							saveFirstRowData(tableName, transId, apiseq, extSys, vctData);
							savePrevRowData(tableName, transId, apiseq, utransType, flag, transIdWasNull);
							firstRow=false;
						}
						// This fills the interfaceData field as a side effect, so it must run
						// before checkNewTrans, which reads key columns from it. A false result
						// (IMPORTSTATUS is ERROR) is only logged, and the row is still processed.
						boolean importStatusOk=processData(tableName, apiseq); 					
						if(!importStatusOk)
						Debug.log(5,"Interface table=" + tableName + ", IMPORTSTATUS column ='ERROR'. Trying to process transaction again");
                        
						
 						Debug.log(4,"*********** ProcessINInterfaceTables.processData(): variables before checkNewTrans()" + prevTableName+":"+tableName+":"+prevTransID+":"+transId+":"+prevUtransType+":"+recNum+":"); 
						// A true result flushes the rows gathered so far before this row joins a
						// new group. The prev* values still describe the previous row here,
						// because savePrevRowData runs only at the end of the iteration.
						if(checkNewTrans(tableName, transId, prevTransID, prevTableName, prevUtransType, interfaceData, recNum)) {
							Debug.log(4,"*********** ProcessINInterfaceTables.processData() Found as new trans **********"); 
							processTransaction(newTransaction, apiseqs, prevTableName, prevTransID, prevIsTransIdNull,vctData, pair);
							recNum=1;
							apiseqs = new Vector();
							vctData = new Vector();
							saveFirstRowData(tableName, transId, apiseq, extSys, vctData);
							// This row is the new group's first row: its key becomes prevKey.
							checkNewTrans(tableName, transId, transId, tableName, utransType, interfaceData, 0);
							sender = "INTERTABLE";
						}								
						else
							recNum++;
						Debug.log(4,"*********** ProcessINInterfaceTables.processData() current txn settings **********"); 
						apiseqs.addElement(new Long(apiseq));
						// A row without SENDERSYSID stops the whole run. The rows gathered for the
						// current group are neither flushed nor committed.
						if(interfaceData.get("SENDERSYSID") == null) {
 							System.out.println("Sender is not specified");
							Debug.log(5,"Sender is not specified");
							//Close the result set to free up the resources.
							if (rsLookupTabs != null) {
								rsLookupTabs.close ();
								rsLookupTabs = null;
							}
							if (psLookupTabs != null) {
								psLookupTabs.close ();
								psLookupTabs = null;
							}
							interfaceData=null;
							return ;
						}
						((Values)vctData.elementAt(0)).setValue("SENDER",interfaceData.get("SENDERSYSID"));
						sender=interfaceData.getString("SENDERSYSID");
						vctData.addElement(interfaceData);
						Debug.log(4,"*********** ProcessINInterfaceTables.processData() almost end of current txn proessing **********"); 
						savePrevRowData(tableName, transId, apiseq, utransType, flag, transIdWasNull);
				}
				Debug.log(4,"*********** ProcessINInterfaceTables.processData() out of result set **********"); 	
				if (rsLookupTabs != null) {
					rsLookupTabs.close ();
					rsLookupTabs = null;
				}
				// Flushes the last group of the pass. When the pass read no rows, newTransaction
				// is false, so this does nothing and the loop ends.
				processTransaction(newTransaction, apiseqs, prevTableName, prevTransID, prevIsTransIdNull,vctData, pair);
				
			} //end while
		}
		catch(Exception e)
		{
			e.printStackTrace();
            try {
                System.out.println("Exception in Interface Table Processing, Error message is: " + e.getMessage());
                // Rolls back the failed group's partial update and delete. The ERROR mark and the
                // email flag below are then committed on their own.
                conn.rollback();
                //Mark the first row of the failed transaction as ERROR in the interface table.
                if(!apiseqs.isEmpty()) {
	                Debug.log(5,"ProcessINInterfaceTables.processData() calling setInterfaceError()");
    	            setInterfaceError(prevTableName, ((Long)apiseqs.get(0)).longValue(),e.getMessage());
        	    }
				else
					apiseqs.add(new Long(prevApiseq));
                // An email goes out only while the previous row's FLAG is blank.
                // updateEmailSentFlag then sets it to 'Y'.
                if(prevEmailSentflag==null||prevEmailSentflag.trim().equals("")) {
					Debug.log(5,"ProcessINInterfaceTables.processData(), calling Util.sendErrorEmail()");
                    Util.sendErrorEmail(
                        "Error processing data from InterfaceTable " + tableName + 
                            ", Error message is " + e.getMessage());
                    updateEmailSentFlag(apiseqs,prevTableName, prevTransID, prevIsTransIdNull);
                }
                conn.commit();
			}
            catch(Exception ex) {
				// An error during this recovery propagates in place of the original exception.
				throw ex;
			}
			throw e; 
		}
		finally
		{
			//Close the result set to free up the resources.
			if (rsLookupTabs != null) {
				rsLookupTabs.close ();
				rsLookupTabs = null;
			}
			if (psLookupTabs != null) {
				psLookupTabs.close ();
				psLookupTabs = null;
			}
			interfaceData=null;
		}
	}
	/**
	 * Rows stay in one transaction only while transid and table match. prevKey is set only when
	 * recNum is 0, so later rows are compared with the group's first key. In MAX_ITM_INTERFACE,
	 * UTRANSTYPE must also start with "XS" and equal the previous row's type. For tables not
	 * listed here, every row after the first starts a new transaction.
	 */
	public boolean checkNewTrans(String currTableName, long currTransID, long prevTransID, String prevTableName, String prevUtransType, Values interfaceData, int recNum) {
		boolean value = true;

		if(currTransID != prevTransID) // new transaction
			return true;
		else if (!currTableName.equals(prevTableName)) // new transaction
			return true;
		//check transaction level fields
		if(currTableName.equals("MAX_ITM_INTERFACE")) {
			if(recNum==0) {
				prevKey=interfaceData.getString("ITEMNUM");
				return false;
			}
			else {
				String currUtranType = interfaceData.getString("UTRANSTYPE");
			    if(currUtranType== null) {
					return  true;
					}
				else if(!currUtranType.startsWith("XS"))
					return true;
				else if(!interfaceData.getString("UTRANSTYPE").equals(prevUtransType))
					return true;
				else if(!interfaceData.getString("ITEMNUM").equals(prevKey))
					return true;
				else
					return  false;
			}
		}
		else if(currTableName.equals("MAX_PO_INTERFACE")) { //transactions are PO specific
			if(recNum==0) {
				prevKey=interfaceData.getString("PONUM");
				return false;
			}
			else if(!interfaceData.getString("PONUM").equals(prevKey))
				return true;
			else
				return  false;
		}
		else if(currTableName.equals("MAX_PR_INTERFACE")) { //transactions are PR specific
			if(recNum==0) {
				prevKey=interfaceData.getString("PRNUM");
				return false;
			}
			else if(!interfaceData.getString("PRNUM").equals(prevKey))
				return true;
			else
				return  false;
		}
		else  if(currTableName.equals("MAX_AP_INTERFACE")) { //transactions are invoice specific
			if(recNum==0) {
				prevKey=interfaceData.getString("INVOICENUM");
				return false;
			}
			else if(!interfaceData.getString("INVOICENUM").equals(prevKey))
				return true;
			else
				return  false;
		} 
		else {
			if(recNum==0)
  				return false;
			else
				return true;
		}
	}
	/**
	 * Updates the interface table for successfully processed transactionss.
	 *
	 * @param apiseqs java.util.Vector
	 * @param interfaceName java.lang.String
	 */
	public void updateInterfaceTable(Vector apiseqs, String interfaceName) throws SQLException
	{
		PreparedStatement psUpdate =
				conn.prepareStatement("update " + interfaceName.toLowerCase() + 
										" set importstatus = 'DONE'," +
										" importmessage = 'Import Succesfull'," +
										" importtimestamp = ?" +
										" where " + getWhereClause(apiseqs));
		try
		{
			psUpdate.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			psUpdate.executeUpdate();
		}
		finally
		{
			psUpdate.close();
		}
	}
	/**
	 * Updates the Interface table to ERROR if there is an exception.
	 *
	 * @param interfaceName java.lang.String
	 * @param apiseq long
	 * @param exceptionMessage java.lang.String
	 */
	public void setInterfaceError(String interfaceName, long apiseq, String exceptionMessage) throws SQLException
	{	
		PreparedStatement psUpdate = conn.prepareStatement("update " + interfaceName.toLowerCase() +
			" set importstatus = 'ERROR'," +
			" importmessage = ?," +
			" importtimestamp = ?" +
			" where apiseq = ?");
		try
		{
			//Check the database product name.
			if (conn.getMetaData().getDatabaseProductName().equals ("Microsoft SQL Server") && (exceptionMessage.length() > 254)) {
				psUpdate.setString(1, exceptionMessage.substring(0,254));
			}
			else {
				psUpdate.setString(1, exceptionMessage);
			}
			psUpdate.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			psUpdate.setLong(3, apiseq);
			psUpdate.executeUpdate();
		}
		finally
		{
			psUpdate.close();
		}
	}
	/**
	 * Deletes records from MXIN_INTER_TRANS just processed.
	 *
	 * @param table java.lang.String
	 * @param transid long
	 */
	public void deleteMxtrans(Vector apiseqs, String table, long transid, boolean transIdWasNull) throws SQLException
	{
		PreparedStatement psDelete = null;
		try 
		{
			String where= " where " + getWhereClause(apiseqs);
			String transIdWhereCase;
			if(transIdWasNull) {
				transIdWhereCase="";
			}
			else
				transIdWhereCase=" and transid =" + transid;

			psDelete = conn.prepareStatement("delete from mxin_inter_trans " + where + transIdWhereCase);


			// A zero count is only logged. The log text attributes it to another monitor having
			// removed the rows.
			if (psDelete.executeUpdate() == 0)
			{
				Debug.log(5,"Delete Failed for DBMonitor. Multiple monitors might be present.");
			}
		}
		catch(SQLException e) {
			throw e;
		}
		finally 
		{
			if (psDelete != null)
			{
				psDelete.close();
			}
		}
	}
	/**
	 * Mark the FLAG column 'Y' in the mxin_inter_trans table so that next time another email is not 
	 * sent on the same rows
	 */
	public void updateEmailSentFlag(Vector apiseqs, String table, long transid, boolean transIdWasNull) throws SQLException
	{
		PreparedStatement psUpdate = null;
		try
		{
			String where="where " + getWhereClause(apiseqs);
			String transIdWhereCase;
			if(transIdWasNull)
				transIdWhereCase="";
			else
				transIdWhereCase=" and transid =" + transid;

			psUpdate = conn.prepareStatement("update mxin_inter_trans set flag='Y' " + where + transIdWhereCase);
			psUpdate.executeUpdate();
		}
		catch(SQLException e) {
			Debug.log(5,"Error while setting FLAG column in MXIN_INTER_TRANS, error message is: " + e.getMessage());
		}
		finally
		{
			if (psUpdate != null)
			{
				psUpdate.close();
			}
		}
	}
	/**
	 * Example: [101, 102, 105] gives "apiseq = 101 or apiseq = 102 or apiseq = 105". An empty
	 * vector returns null.
	 */
	public String getWhereClause(Vector apiseqs)
	{
		boolean start=true;
		String wholeWhereClause=null;
		for(int i=0; i<apiseqs.size();i++) {
			if(start) {
				wholeWhereClause = "apiseq = " + (((Long)apiseqs.elementAt(i)).longValue());
				start=false;
			}
			else
			wholeWhereClause = wholeWhereClause + " or apiseq = " + (((Long)apiseqs.elementAt(i)).longValue());
		}
		return wholeWhereClause;
	}


	/**
	 * processData reads the row with the given apiseq from the interface table and puts it
	 * into interfaceData.
	 * @param tableName java.lang.String
	 * @param apiseq long
	 * @return false if the IMPORTSTATUS of the row is ERROR, otherwise true
	 */
	@SuppressWarnings({"nls"})
	public boolean processData(String tableName, long apiseq) throws Exception
	{
		Debug.log(5,"ProcessINInterfaceTables.processData() started. Table " + tableName + " apiseq " + apiseq); 
		boolean status=true;
		Schema schema = Schema.schema(conn, schemaOwner, tableName);
		Vector columns = schema.getColumnInfo();
		StringBuffer sqlString = new StringBuffer("select * from ");
		sqlString.append(tableName.toLowerCase());
		sqlString.append(" where apiseq = " + apiseq);
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(sqlString.toString());
		try
		{
			//Read the row for this apiseq.
			if (rs.next())
			{
				// The caller must set interfaceData to null first. Otherwise a missing row leaves
				// the previous row's data in place and nothing is thrown.
				interfaceData = new Values();
				
				Debug.log(5,"ProcessINInterfaceTables.processData(tableName, apiSeq) importstatus is:"+rs.getString("importstatus"));
				if(!rs.wasNull()) {
					// Only the exact value "ERROR" gives false. A null status gives true.
					if(rs.getString("importstatus").equals("ERROR"))
						status=false;
				}
				//Loop thru all columns for this table.
				for (int i = 0; i < columns.size(); i++)
				{
					Column tableColumn = (Column) columns.elementAt(i);

					//Get the column name for this column.
					String columnName = tableColumn.name();
					//Put this column name, value pair into Values Object.
						String cName=  columnName.toUpperCase(); 
							//process type date and timestamp 
						if (tableColumn.isDate() || tableColumn.isTimestamp() || tableColumn.isTime()) {
							// Each column is read once to test wasNull and again for its value. A
							// null of any type is stored as an empty string, not as null.
							rs.getDate(columnName);
							if(rs.wasNull())
								interfaceData.setValue(cName, "");
							else
								interfaceData.setValue(cName, rs.getTimestamp(columnName));
							//process type Double, Decimal and Real 
						} else if (tableColumn.isDouble() || tableColumn.isDecimal() || tableColumn.isReal()) {
							rs.getDouble(columnName);
							if(rs.wasNull())
								interfaceData.setValue(cName, "");
							else
								interfaceData.setValue(cName, new Double(rs.getDouble(columnName)));
						}else if (tableColumn.isFloat()) {
							rs.getDouble(columnName);
							if(rs.wasNull())
								interfaceData.setValue(cName, "");
							else
								interfaceData.setValue(cName, new Double(rs.getDouble(columnName)));
							//process type Long 
						}else if (tableColumn.isLong()) {
							rs.getLong(columnName);
							if(rs.wasNull())
								interfaceData.setValue(cName, "");
							else
								interfaceData.setValue(cName, new Long(rs.getLong(columnName)));
							//process type BigDecimal
					    }else if (tableColumn.isBigDecimal ()) {
							rs.getDouble(columnName);
							if(rs.wasNull())
								interfaceData.setValue(cName, "");
							else
								interfaceData.setValue(cName, new Double(rs.getDouble(columnName)));
							//process type int
						}else if (tableColumn.isInt()) {
							rs.getLong(columnName);
							if(rs.wasNull())
								interfaceData.setValue(cName, "");
							else
								interfaceData.setValue(cName, new Long(rs.getLong(columnName)));
						}else {
							rs.getString(columnName);
							if(rs.wasNull())
								interfaceData.setValue(cName, "");
							else
								interfaceData.setValue(cName, rs.getString(columnName));
						}
					
				}
			}
			rs.close();
			stmt.close();
 		}
		catch(Exception ex) {
			throw ex;
		}	
		finally
		{
			if (stmt != null)
			{
				stmt.close();
			}
			if (rs != null)
			{
				 rs.close();
			}
			// A missing row is reported here, after the statement and result set are closed.
			if(interfaceData == null) {
					throw new Exception("No records found in " + tableName + " for APISEQ " + apiseq);
			}
		}
		return status;
	}

	/**
	 * Returns the milliseconds since the previous call, shared across all instances. The first
	 * call returns the full epoch time, since prevTime starts at 0.
	 */
	public static long getLogTime()
	{
		long now=(new java.util.Date()).getTime();
		long time=now-prevTime;
		prevTime = now;
		return time;

	}
	/**
	 * Builds the header Values that heads each transaction. TRANSORDER is the first row's apiseq,
	 * and both TRANSID and TRANSORDER are stored as strings.
	 */
	public void saveFirstRowData(String currTableName, long currTransID, long currApiseq, String extSys, Vector vctData) {
		Values valsData = new Values();
		valsData.setValue("INTERFACE", currTableName);
 		valsData.setValue("INTERFACE_TABLE", currTableName);
		valsData.setValue("TRANSID",   new Long(currTransID).toString());
		valsData.setValue("TRANSORDER",   new Long(currApiseq).toString());
		valsData.setValue("SENDERTYPE", "INTERTABLE");
		valsData.setValue("SENDER", "INTERTABLE");
		//Set the recipient.
		if (extSys == null || extSys.equals ("")) {
			valsData.setValue("DESTINATION", dest);
		} else {
			valsData.setValue("DESTINATION", extSys);
		}
		valsData.setValue("RECORDTYPE", "MAXIMO");
		vctData.addElement(valsData);

	}
	/**
	 * Records this row as the reference for the next row's checkNewTrans call and for error
	 * handling.
	 */
	public void savePrevRowData(String currTableName, long currTransID, long currApiseq, String utransType, String flag, boolean isTransIdNull) {
		prevTransID = currTransID;
		prevTableName = currTableName;
		prevUtransType=utransType;
		prevEmailSentflag=flag;
		prevIsTransIdNull=isTransIdNull;
		prevApiseq=currApiseq;

	}
	/**
	 * Update, delete and dispatch are all covered by one commit. If processDataOut throws, none of
	 * them is committed. activeRows[0] is the header and the interface rows follow it.
	 */
	public void processTransaction(boolean newTransaction, Vector apiseqs, String currTableName, long currTransID, boolean isTransIdNull, Vector vctData, Values pair) throws Exception {
	if(!newTransaction)	
			return ;
		updateInterfaceTable(apiseqs, currTableName);
		Debug.log(4,"*********** ProcessINInterfaceTables.processData() in processTransaction() **********"); 	
		//Delete the processed records from mxin_inter_trans.
		deleteMxtrans(apiseqs, currTableName, currTransID, isTransIdNull);
		Values[] activeRows = new Values[vctData.size()];
		for(int j=0;j<vctData.size();j++) {
			 activeRows[j] = (Values)vctData.elementAt(j);
		}
		Values dataCollection = new Values();
		dataCollection.put("DATAKEY", activeRows);
		dbMonitor.processDataOut(dataCollection); 
		//Commit the values to the database.
		conn.commit();
	}
	
}
