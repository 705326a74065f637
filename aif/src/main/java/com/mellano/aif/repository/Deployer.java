package com.mellano.aif.repository;

import mellano.core.jdom.Element;
import mellano.core.jdom.output.XMLOutputter;

import com.mellano.aif.LStr;
import com.mellano.aif.consumer.ConsumerUtil;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Str;
import com.mellano.config.CNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * A repository deployer.
 * Use this class to deploy a single or multiple operations
 * to the AIF repository database.
 * 
 * This class also allows convertion of operations to a "compact" 
 * archive format (".oar") that can later be deployed as a whole, thus
 * saving multiple calls to the database (only one Connection required for 
 * the whole archive).
 * 
 */
public class Deployer
{

	public static final String CONNECTION = "connection";
	public static final String JDBC_DRIVER = "JdbcDriver";
	public static final String DATABASE_URL = "DatabaseUrl";
	public static final String USERNAME = "UserName";
	public static final String PASSWORD = "Password";

	private final Connection m_dbConnection;
	// the operation builder class that translates the operation to XML
	private final OperationBuilder operationBuilder = new OperationBuilder();

	//prepared statemnent to update an operation
	private static final String s_stmtUpdateOper = 
			"UPDATE aif_operation SET "
			+ "description=?, category=?, properties=?, sam_service_name=?, metadata=?, status=?, execution_policy=? WHERE name=?";

	//prepared statemnent to insert an operation 
	private static final String s_stmtInsertOper = 
			"INSERT INTO aif_operation(description, category, properties, sam_service_name, metadata, status, execution_policy, name)"
			+ " VALUES(?,?,?,?,?,?,?,?)";
	
	private static final String s_stmtDeleteOper = 
		"delete from aif_operation";

	private static final String s_stmtDeleteSingleOper = 
		"delete from aif_operation WHERE name=?";
	
	private static final String s_stmtSelectOperNames = 
		"select name from aif_operation";

	//number of bytes to use in buffer when copying a stream
	//(used for the OAR file format)
	private static final int BUFFER_LENGTH = 1024;
	
	//marks the begining of the metadata section of the operation 
	//(used for the OAR file format)
	private static final String METADATA_DELIMETER = "@@Metadata@@";

	private static final String s_SupportedVersion = "1.1";
	private static final String s_PrevVersion10 = "1.0";

	/**
	 * Create a new Deployer object
	 */
	public Deployer()
	{
		// With no connection, deploy, cleanRepository and the archive-to-database methods call
		// methods on a null connection. The archive-writing methods need no connection.
		m_dbConnection = null;
	}
	public Deployer(Connection connection)
	{
		m_dbConnection = connection;
	}
	
	/**
	 * Create a new Deployer object, using the given configuration.
	 * The configuration should hold the JDBC driver, database URL,
	 * user name and password.
	 */
	public Deployer(CNode config) throws RepositoryException
	{
		// No file repository is given to the operation builder here.
		this(null, config);
	}

	public Deployer(FileRepository fileRepository)
	{
		this(fileRepository, (Connection)null);
	}

	/**
	 * Create a new Deployer object using the given file repository and connection.
	 */
	public Deployer(
		FileRepository fileRepository,
		Connection connection)
	{
		if (fileRepository != null)
		{
			operationBuilder.setRepository(fileRepository);
		}

		m_dbConnection = connection;
	}

	public Deployer(
		FileRepository fileRepository,
		CNode config)
		throws RepositoryException
	{
		if (fileRepository != null)
		{
			operationBuilder.setRepository(fileRepository);
		}

		String dbDriver = config.getString(Deployer.JDBC_DRIVER, null);
		String url = config.getString(Deployer.DATABASE_URL, null);
		String user = config.getString(Deployer.USERNAME, null);
		String passwd = ConsumerUtil.getPassword(config, Deployer.PASSWORD);

		Connection conn =
			ConnectionUtil.getConnection(
			dbDriver,
			url,
			user,
			passwd,
			null);

		m_dbConnection = conn;
	}

	/**
	 * Deploy an array of interfaces.
	 * This method will deploy ALL operations of ALL interfaces in the array.
	 */
	public void deploy(Interface[] inter)
	throws RepositoryException {
		List operations = new ArrayList();
		for(int i=0; i<inter.length; i ++){
			if(inter[i] != null){
				Operation opers [] = inter[i].getOperations();
				if(opers != null){
					operations.addAll(Arrays.asList(opers));
				}
			}
		}
		// Null interfaces and null operation arrays are skipped. Null operations inside an array
		// are skipped by deploy(Operation[]).
		deploy((Operation [])operations.toArray(new Operation[operations.size()]));
		
	}
    
	/**
	 * Deploy an array of operations.
	 * That is, this method will update/insert all operations in the array
	 * to the database.
	 * 
	 */
	public void deploy(Operation[] operations)
		throws RepositoryException
	{

		Connection connection = null;
		PreparedStatement updateStmt = null;
		PreparedStatement insertStmt = null;

		// pointer to operation used to build exceptions
		Operation currentOp = null;

		try
		{
			//fetch connection and create statements
			connection = getConnection();

			// Auto-commit is switched off so that all operations go into one transaction. It is
			// left off after the call returns.
			if (connection.getAutoCommit())
			{
				connection.setAutoCommit(false);
			}

			updateStmt =
				connection.prepareStatement(s_stmtUpdateOper);
			insertStmt =
				connection.prepareStatement(s_stmtInsertOper);

			int nRow = 0;
			for (int i = 0; i < operations.length; i++)
			{
				if (operations[i] != null)
				{
					setStatementValues(updateStmt, operations[i], true);

					// currentOp is set only around the execute call, so only an SQL failure of
					// this operation's own statement names the operation. A failure while binding
					// values gives the generic message.
					currentOp = operations[i];
					nRow = updateStmt.executeUpdate();
					currentOp = null;

					// This is an update-then-insert. A row is inserted only when no existing row
					// has this name.
					if (nRow == 0) //need to insert
					{
						setStatementValues(insertStmt, operations[i], false);

						currentOp = operations[i];
						nRow = insertStmt.executeUpdate();
						currentOp = null;

						// The insert must touch exactly one row. The RepositoryException is not
						// caught by the SQLException handler, so the finally block rolls the
						// transaction back.
						if (nRow != 1)
						{
							throw new RepositoryException(LStr.make(
								"expOperInsertFailed",
								operations[i].getId()));
						}
					}
				}
			}

			connection.commit();
		} 
		catch (SQLException se)
		{
			if (currentOp != null)
			{
				//throw exception containing the operation ID
				throw new RepositoryException(
					LStr.make(
						"expSqlExceptionForOperation",
						currentOp.getId(),
						OperationStore.getSqlExceptionString(se)),
					se);
			}

			throw new RepositoryException(
				LStr.make(
					"expSqlException",
					OperationStore.getSqlExceptionString(se)),
				se);
		} 
		finally
		{
			// Every path rolls back. After the commit above this undoes nothing, but after a
			// failure it discards the operations already written in this call.
			cleanup(connection, updateStmt, insertStmt);
		}
	}
	
	/**
	 * Get a Set containing the names of all the operations already
	 * deployed into the aif_operation table.
	 * @return Set containing the operation names.
	 * @throws RepositoryException
	 */
	public Set <String> getDeployedOperationsNamesSet () 
	throws RepositoryException {
		HashSet<String> operNamesSet = new HashSet<String>();
		
		Connection connection = getConnection();
		Statement selectStmt = null;

		// Without a connection this method returns an empty set.
		if (connection != null) {
			try {
				selectStmt = connection.createStatement();
	
				ResultSet resSet = null;

				resSet = selectStmt.executeQuery(s_stmtSelectOperNames);

				while (resSet.next()) {
					operNamesSet.add(resSet.getString(1));
				}
			} catch (SQLException se) {
				throw new RepositoryException(LStr.make("expSqlException",
						OperationStore.getSqlExceptionString(se)), se);
			} finally {
				// Only the statement is closed. The read-only transaction is then rolled back.
				cleanup(connection, selectStmt, null);
			}
		}
		
		return operNamesSet;
	}
	
	/**
	 * Delete single operation specified by operation name. <br>
	 * @param operName operation name to be removed from database
	 */
	public void deleteSingleAifOperation(String operName)
		throws RepositoryException
	{
		
		Connection connection = getConnection();
		PreparedStatement removeOperStmt = null;
		
		if (connection != null) {
			try {
				removeOperStmt = connection
						.prepareStatement(s_stmtDeleteSingleOper);

				// set the operName in the database
				removeOperStmt.setString(1, operName);

				removeOperStmt.execute();
				// With auto-commit on, the delete is already committed. Otherwise it is committed
				// here, before cleanup's rollback.
				if (!connection.getAutoCommit())
				{
					connection.commit();
				}
				
			} catch (SQLException se) {
				throw new RepositoryException(LStr.make("expSqlException",
						OperationStore.getSqlExceptionString(se)), se);
			} finally {
				cleanup(connection, removeOperStmt, null);
			}
		}		
	}
    
    /**
     * Deploy a single operation to the database.
     */
    public void deploy(Operation operation)
    	throws RepositoryException{
    	// A null operation is ignored instead of deploying an empty array.
    	if(operation != null){
    		deploy(new Operation[]{operation});
    	}
    }
	
    /**
     * Deploy an Interface to an OAR archive. <br>
     * This API will add all the <code>Interface</code> operations to the 
     * given archive.
     */
	public void deployToArchive(File oarFile, Interface [] interfaces)
			throws RepositoryException {
		Map   operationMap = new HashMap();
		
		for(int i=0; i<interfaces.length; i +=1){
			if(interfaces[i] != null){
				Operation [] operations = interfaces[i].getOperations();
				if(operations != null){
					for(int j=0; j < operations.length; j +=1){
						if(operations[j] != null){
							// Operations are keyed by ID, so a later operation with the same ID
							// replaces an earlier one.
							operationMap.put(operations[j].getId(), operations[j]);
						}
					}
				}
			}
		}
		deployOperationsToArchive(oarFile, operationMap);
		
	}    
    
	/**
	 * Deploy a list of operations to an OAR archive
	 * @param oarFile
	 * @param operations
	 * @throws RepositoryException
	 */
	public void deployToArchive(File oarFile, Operation[] operations)
		throws RepositoryException
	{

		Map operationMap = new HashMap();

		for (int i = 0; i < operations.length; i++)
		{
			if (operations[i] != null)
			{
				operationMap.put(operations[i].getId(), operations[i]);
			}
		}
		deployOperationsToArchive(oarFile, operationMap);
	}
	
	/**
	 * Deploy an operation to an OAR archive
	 * @param oarFile
	 * @param operation
	 * @throws RepositoryException
	 */
	public void deployToArchive(File oarFile, Operation operation)
		throws RepositoryException
	{

		Map operationMap = new HashMap();

		if (operation != null)
		{
			operationMap.put(operation.getId(), operation);
			// A null operation writes nothing to the archive.
			deployOperationsToArchive(oarFile, operationMap);
		}
	}
	


    /**
     * Deploy to a database an OAR archive.
     * The next method does the same, the difference is that
     * this one will use a <CODE>File</CODE> as a source, whereas the next
     * method will use a <CODE>InputStream</CODE>.
     * @param oarFile The file of the archive.
     * @throws RepositoryException
     */
    public void deployArchiveToDatabase(File oarFile)
        throws RepositoryException
    {
        if (!oarFile.exists())
        {
            throw new RepositoryException(
                LStr.make("expArchiveNotFound", oarFile));
        }

        try
        {
        	// The file name is passed as the source shown in an unsupported-version message.
        	// Changes are always committed.
        	deployInputStreamToDatabaseIntern(new FileInputStream(oarFile), 
        			oarFile.getName(), true);
        } catch (IOException ioe)
        {
            throw new RepositoryException(LStr.make("expIOException", ioe), ioe);
        }
    }

	/**
	 * Deploy to the database an OAR archive given as a stream.
	 * 
	 * @param oarInputStream the stream from which the OAR is to be deployed.
	 * @param commitChanges a boolean flag that determines whether the changes will be committed to the database.
	 * This might be necessary, for example, if the stream is a bulk input, and we dont want
	 * to have a commit for each item.
	 * 
	 * @throws RepositoryException
	 */
	public void deployInputStreamToDatabase(
		InputStream oarInputStream,
		boolean commitChanges)
		throws RepositoryException
	{

		// A stream has no name, so the unsupported-version message gets an empty source.
		deployInputStreamToDatabaseIntern  (oarInputStream, "", commitChanges);
	}

	/**
	 * Deploy to the database an OAR archive given as a stream.
	 * 
	 * @param oarInputStream the stream from which the OAR is to be deployed.
	 * @param oarSource A string defining the source of the OAR file. In the case of the 
	 * "deployArchiveToDatabase" method, the source is the name of the OAR file that is deployed.
	 * @param commitChanges a boolean flag that determines whether the changes will be committed to the database.
	 * This might be necessary, for example, if the stream is a bulk input, and we dont want
	 * to have a commit for each item.
	 * 
	 * @throws RepositoryException
	 */
	private void deployInputStreamToDatabaseIntern(
		InputStream oarInputStream,
		String oarSource,
		boolean commitChanges)
		throws RepositoryException {

		Connection connection = null;
		PreparedStatement updateStmt = null;
		PreparedStatement insertStmt = null;

		// pointer to the current operation info in context for exception mgmt
		OperationSummary currentOperationInfo = null;
		boolean deployed = false;

		try
		{
			connection = getConnection();
			if (connection.getAutoCommit())
			{
				connection.setAutoCommit(false);
			}

			// create the prepared statements 
			updateStmt = connection.prepareStatement(s_stmtUpdateOper);
			insertStmt = connection.prepareStatement(s_stmtInsertOper);

			// open the input stream on the archive
			JarInputStream jis = new JarInputStream(oarInputStream);

			// keep an operation info instance. Will re-read info from 
			// zipinputstream on each iteration
			OperationSummary operationInfo = new OperationSummary();

			//nRow will store the amount of affected rows
			//each operation is  marked as an entry in the zip file.
			int nRow = 0;
			// Each archive entry holds one operation. The single OperationSummary is reused, and
			// every field, properties included, is overwritten for each entry.
			while (jis.getNextEntry() != null)
			{
				readOperationInfo(jis, operationInfo);
				setStatementValues(updateStmt, operationInfo, true);

				// pointer to the operation info in order to print info 
				// about operation in an exception.
				currentOperationInfo = operationInfo;

				nRow = updateStmt.executeUpdate();

				currentOperationInfo = null;

				if (nRow == 0)
				{
					//need to insert new operation. create statement,
					//initialize values, and execute
					setStatementValues(insertStmt, operationInfo, false);

					currentOperationInfo = operationInfo;
					nRow = insertStmt.executeUpdate();
					currentOperationInfo = null;

					if (nRow != 1)
					{
						throw new RepositoryException(
							LStr.make("expOperInsertFailed", operationInfo.id));
					}
				}
			}
			// Closing the JarInputStream also closes the caller's stream. This happens only when
			// every entry was deployed.
			jis.close();

			if (commitChanges)
			{
				connection.commit();
			}
			deployed = true;
		} 
		catch (SQLException se)
		{
			if (currentOperationInfo != null)
			{
				//throw exception containing the operation ID
				throw new RepositoryException(
					LStr.make(
						"expSqlExceptionForOperation",
						currentOperationInfo.id,
						OperationStore.getSqlExceptionString(se)),
					se);
			}

			throw new RepositoryException(
				LStr.make(
					"expSqlException",
					OperationStore.getSqlExceptionString(se)),
				se);
		}
		catch (IOException ioe)
		{
			throw new RepositoryException(LStr.make("expIOException", ioe), ioe);
		}
		catch(UnsupportedVersionException uve)
		{
			throw new RepositoryException(
				LStr.make("expUnsupportedVersion",
					oarSource, 
					uve.getSupportedVersion(), 
					uve.getEncounteredVersion()
					)				, uve);
		}
		finally
		{
			// When the caller owns the commit and the deploy succeeded, the connection is passed
			// as null so its uncommitted changes survive for the caller to commit. On failure, or
			// when this method committed itself, cleanup rolls back, which after a commit has
			// nothing left to undo.
			cleanup((commitChanges || !deployed) ? connection : null, updateStmt, insertStmt);
		}
	}
	
	/**
	* 
	* Remove all rows from aif_operation table
	* 
	* @throws RepositoryException
	*/
	public void cleanRepository() throws RepositoryException
	{

       	Connection connection = null;
		Statement deleteStmt = null;
		try
		{
			connection = getConnection();
			deleteStmt = connection.createStatement();
			// All rows are deleted in one statement. With auto-commit off this is committed
			// immediately.
			deleteStmt.execute(s_stmtDeleteOper);
			if (!connection.getAutoCommit())
			{
				connection.commit();
			}
		} 
		catch (SQLException se)
		{
			throw new RepositoryException(
				LStr.make(
					"expSqlException",
					OperationStore.getSqlExceptionString(se)),
				se);
		} 
		finally
		{
			cleanup(connection, deleteStmt, null);
		}		
	}

    /**
     * Deploys a map of operations to the OAR archive.
     * @param oarFile The OAR archive.
     * @param operationMap A map containing the operations. The key is the
     * operation ID, and the value is an <CODE>Operation</CODE> instance.
     */
    private void deployOperationsToArchive(File oarFile, Map operationMap)
        throws RepositoryException
    {
        // An empty map leaves the archive untouched; no file is created.
        if (operationMap.isEmpty())
        {
            return;
        }

        try
        {
        	//create a temporary file with suffix .oar
            File tmpOarFile = File.createTempFile("tmp", ".oar", null);
            // delete the file on exit of VM
            tmpOarFile.deleteOnExit();
            
            // create a JarOutputStream for writing out the old and new operations
            JarOutputStream jos =
                new JarOutputStream(new FileOutputStream(tmpOarFile));

            // An existing archive is merged. Entry names are operation IDs, so a matching entry is
            // replaced and all others are copied unchanged.
            if (oarFile.exists())
            {
                JarInputStream jis =
                    new JarInputStream(new FileInputStream(oarFile));
                ZipEntry entry = null;

                while ((entry = jis.getNextEntry()) != null)
                {
                    //open a new entry in the output stream, copying the 
                    //attribute values from the current entry in the source archive oarFile
                    jos.putNextEntry(copyEntry(entry));

                    //fetch the new version of this operation from the map, if any
                    Operation operation =
                        (Operation) operationMap.get(entry.getName());

                    //the operation isn't in the new set - pass through the original operation
                    if (operation == null){
                    	copyStream(jis, jos);
                    }
                    else //the operation is in the new set - replace the existing one
                    {
                        writeOperation(jos, operation);
                        //remove an operation from a map after it has been written 
                        operationMap.remove(operation.getId());
                    }
                }
                jis.close();

                //rename the source archive as a backup
                File backup = new File(oarFile.getPath() + ".bak");
                // Any previous backup is removed first, since renameTo can fail when the target
                // exists.
                backup.delete();

                if (!oarFile.renameTo(backup))
                {
                    throw new RepositoryException(
                        LStr.make("expFileRenameFailed", oarFile, backup));
                }
            }

            //traverse the remaining operations left in the new list,
            //which contains operations that weren't in the original source oar archive
            for (Iterator it = operationMap.values().iterator();
                it.hasNext();
                )
            {
                Operation operation = (Operation) it.next();

                //create a new entry, write the details from operation 
                //object to the destination zip entry in jos archive
                jos.putNextEntry(newEntry(operation.getId()));
                writeOperation(jos, operation);
            }

            //close the destination archive 
            jos.close();

            //move the temp file to oarFile, copying it if the rename fails
            if (!tmpOarFile.renameTo(oarFile))
            {
                FileInputStream unixIns = new FileInputStream(tmpOarFile);
                FileOutputStream unixOs = new FileOutputStream(oarFile);
                unixIns.getChannel().transferTo(
                    0,
                    tmpOarFile.length(),
                    unixOs.getChannel());
                unixIns.close();
                unixOs.close();
            }
        } 
        catch (IOException ioe)
        {
            throw new RepositoryException(LStr.make("expIOException", ioe), ioe);
        }
    }//end of deployOperationsToArchive

	/**
	 * Get the connection instance
	 */
	private Connection getConnection()
	{
		return m_dbConnection;
	}
	
	/**
	 * Set values columns of aif_operation table
	 * properties field must be no longer than 1033 bytes,
	 * the description field must be no longer than 1033 bytes.
	 */
	private void setStatementValues(
		PreparedStatement pstmt, 
		Operation oper, 
		boolean printWarnings)
		throws SQLException {
		
		//truncate the char[] field to the bytes length 1033
		String truncateDesc =  Str.truncateBytes(oper.getDescription(), 1033);
		// Description and properties are cut to at most 1033 bytes. Only a truncation of
		// properties is reported.
		String truncateProp =  Str.truncateBytes(PropertiesConverter.toString(oper.getProperties()), 1033);
		pstmt.setString(1, truncateDesc);
		// a truncated description is not reported
		if(printWarnings && !truncateDesc.equals(oper.getDescription())){
		}
	
		// An empty category is stored as a single space rather than an empty string.
		pstmt.setString(2, oper.getCategory().equals("") ? " " : oper.getCategory());
	
		pstmt.setString(3, truncateProp);
		// The properties are converted a second time so that the untruncated text can be compared.
		if(printWarnings && !truncateProp.equals(PropertiesConverter.toString(oper.getProperties()))){
				//Truncated field %1 of operation %2, truncated to %3 characters.
			System.out.println(LStr.make("msgDeployerTruncatedField", "Properties", oper.getId(), "1033"));
		}
		
		pstmt.setString(4, oper.getSamServiceName());

		pstmt.setString(5, operMetadataToXml(oper));

		pstmt.setInt(6, oper.getStatus().getValue());
		pstmt.setString(7, oper.getExecutionPolicyName());
		pstmt.setString(8, oper.getId());
	}

	/**
	 * Set values columns of aif_operation table
	 */
	private void setStatementValues(
		PreparedStatement pstmt,
		OperationSummary operationInfo, boolean printWarnings)
		throws SQLException {
			
		//truncate the char[] field to the bytes length 1033
		String truncateDesc =  Str.truncateBytes(operationInfo.description, 1033);
		String truncateProp =  Str.truncateBytes(operationInfo.properties, 1033);
			
		pstmt.setString(1, Str.truncateBytes(truncateDesc, 1033));
		// a truncated description is not reported
		if(printWarnings && !truncateDesc.equals(operationInfo.description)){
		}
	
		pstmt.setString(2, operationInfo.category.equals("") ? " " : operationInfo.category);
	
		pstmt.setString(3, Str.truncateBytes(truncateProp, 1033));
		if(printWarnings && !truncateProp.equals(operationInfo.properties)){
				//Truncated field %1 of operation %2, truncated to %3 characters.
			System.out.println(LStr.make("msgDeployerTruncatedField", "Properties", operationInfo.id, "1033"));
		}
		
		pstmt.setString(4, operationInfo.samServiceName);

		pstmt.setString(5, operationInfo.metadata);

		pstmt.setInt(6, operationInfo.status);
		pstmt.setString(7, operationInfo.executionPolicy);
		pstmt.setString(8, operationInfo.id);
	}

	/**
	 * For a given operation, create its run-time XML representation using the
	 * OperationBuilder and return the XML as a string.
	 */
	private String operMetadataToXml(Operation oper)
	{

		Element elmMetadata =
			operationBuilder.buildXml(oper, EncodingTarget.RUN_TIME);
		String str = new XMLOutputter().outputString(elmMetadata);

		return str;
	}

	/**
	 * Serialize the given operation to the output stream
	 * in the following format:
	 * Version number
	 * ID (name) of the operation
	 * Category of the operation
	 * SAM service name of the operation
	 * Properties of the operation (serialized)
	 * Status of the operation
	 * Execution policy name of the operation
	 * Description of the operation 
	 * <<Metadata delimiter>> 
	 * Metadata (XML definition of the operation)
	 * 
	 * @param jos
	 * @param operation
	 */
	private void writeOperation(JarOutputStream jos, Operation operation)
	{
		// The PrintStream is flushed but not closed, because closing it would close the archive
		// stream.
		PrintStream ps = new PrintStream(jos);

		//write the operation to the zip/jar stream
		ps.println(s_SupportedVersion);
		ps.println(operation.getId());
		ps.println(operation.getCategory());
		ps.println(operation.getSamServiceName());
		ps.println(PropertiesConverter.toString(operation.getProperties()));		
		ps.println(operation.getStatus().getValue());
		ps.println(operation.getExecutionPolicyName());
		ps.println(operation.getDescription());
		ps.println(METADATA_DELIMETER);		
		ps.println(operMetadataToXml(operation));

		ps.flush();
	}
	  
	/**
	 * Read a serialized operation information from the given zip input stream
	 * and update the information in the given OperationSummary instance.
	 */
	private static void readOperationInfo(
		JarInputStream jis,
		OperationSummary operationInfo) 
		throws IOException, UnsupportedVersionException {		
		// A new reader is built for each entry. JarInputStream reports end of stream at the end of
		// the current entry, so read-ahead cannot cross into the next operation. Both this reader
		// and the PrintStream in writeOperation use the platform default charset.
		BufferedReader br = new BufferedReader(new InputStreamReader(jis));
		String version = br.readLine();
		//check if version is not supported 
		if(!s_SupportedVersion.equals(version) &&
			!s_PrevVersion10.equals(version))
		{
			// An empty entry yields a null version, which also ends up here.
			throw new UnsupportedVersionException(version, s_SupportedVersion);
		}
		
		operationInfo.id = br.readLine();
		operationInfo.category = br.readLine();
		operationInfo.samServiceName = br.readLine();
		// version 1.0 entries have no properties line
		if(version.equals(s_SupportedVersion)){
			operationInfo.properties = br.readLine();
		}
		else {
			operationInfo.properties = "";
		}
		// A missing or non-numeric status line throws NumberFormatException, which reaches the
		// caller unwrapped.
		operationInfo.status = Integer.parseInt(br.readLine());
		operationInfo.executionPolicy = br.readLine();
		
		StringBuffer buf = new StringBuffer();
		String line = null;
		// The description runs until the delimiter line or the end of the entry.
		while (((line = br.readLine()) != null)
			&& (!line.equals(METADATA_DELIMETER)))
		{
			// Line breaks are dropped, so a description written as "a" and "b" on two lines is
			// read back as "ab". The metadata loop below does the same.
			buf.append(line);
		}

		operationInfo.description = buf.toString();

		buf = new StringBuffer();
		while ((line = br.readLine()) != null)
		{
			buf.append(line);
		}
		operationInfo.metadata = buf.toString();
	}

	/**
	 * Quick utility to create a new entry
	 */
	private static ZipEntry newEntry(String name)
	{
		ZipEntry newEntry = new ZipEntry(name);
		newEntry.setTime(System.currentTimeMillis());
		newEntry.setComment(name);
		return newEntry;
	}

	/**
	 * Quick utility to create a copy of an existing entry.
	 */
	private static ZipEntry copyEntry(ZipEntry entry)
	{
		ZipEntry newEntry = new ZipEntry(entry.getName());
		newEntry.setTime(entry.getTime());
		newEntry.setComment(entry.getComment());
		newEntry.setExtra(entry.getExtra());
		return newEntry;
	}

	/**
	 * Copy the stream from one zip entry to another.
	 */
	private static void copyStream(InputStream is, OutputStream os)
		throws IOException
	{
		// This reads until the end of the current entry, where JarInputStream returns -1.
		byte[] barr = new byte[BUFFER_LENGTH];
		int len = 0;
		while ((len = is.read(barr, 0, barr.length)) != -1)
		{
			os.write(barr, 0, len);
		}
	}

	/**
	 * Quick utility to close all SQL statement instances,
	 * and rollback the transaction.
	 */
	private static void cleanup(
		Connection con,
		Statement stmt1,
		Statement stmt2)
	{

		if (stmt1 != null)
		{
			try
			{
				stmt1.close();
			} catch (SQLException ignored)
			{
			}
		}

		if (stmt2 != null)
		{
			try
			{
				stmt2.close();
			} catch (SQLException ignored)
			{
			}
		}

		// The connection is only rolled back here, never closed; it stays with the Deployer for
		// later calls.
		if (con != null)
		{
			try
			{
				con.rollback();
			} catch (SQLException ignored)
			{
			}
		}
	}
	/**
	 * 
	 * Internal utility class to keep summary information about an operation
	 * 
	 */
	private static class OperationSummary
	{
		String id;
		String category;
		String samServiceName;
		/**
		 * This defaults to empty, matching what readOperationInfo stores for 1.0 entries.
		 */
		String properties = "";
		int status;
		String executionPolicy;
		String description;
		String metadata;
	}
}
