package acme;

import com.zenrano.xapiserver.ApiResponses;
import com.zenrano.xapiserver.LongTask;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Vector;

import oracle.jdbc.OracleCallableStatement;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Database insert helpers binding CLOB values, and the entry point for importing uploaded files.
 */
public class AttachmentManager implements ReportExportable
{

	/**
	 * Execute an insert in the database with 2 clobs.
	 * 
	 * @param queryType
	 *            the query type (1 = FUNCTION_INSERT)
	 * @param query
	 *            the query
	 * @param idFieldToReturn
	 *            the id field to return, or null
	 * @param autoCommit
	 *            not used by this method
	 * @param clob1
	 *            value bound to the first parameter
	 * @param clob2
	 *            value bound to the second parameter
	 * @return the id of the inserted row, 123456 when no id field is requested, or -1 on error
	 */
	public int insertWithTwoClobs(short queryType, String query, String idFieldToReturn, boolean autoCommit, String clob1, String clob2)
	{
		int returnValue = 0;
		Connection conn = null;
		OracleCallableStatement callableStatement = null;

		try
		{
			conn = GlobalSettings2.connectionFactory.getConnection();
			// Only queryType 1 is handled. Any other value executes nothing and returns 0,
			// although a connection is still taken and then handed back.
			switch (queryType)
			{
			case 1:
				CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[sql query eng ]  ", "executing query FUNCTION_INSERT...");
				
				// In the regex, \x28 matches a literal opening parenthesis, so only the first
				// "(DEFAULT" in the text becomes "(NULL". Later DEFAULT values are left unchanged,
				// and so are spellings such as "( DEFAULT" or "(default".
				query = query.replaceFirst("\\x28DEFAULT", "(NULL");
				
				if(idFieldToReturn != null)
				{
					// The insert is wrapped in an anonymous PL/SQL block so that RETURNING ...
					// INTO can hand the new id back through a bind parameter. idFieldToReturn is
					// pasted into the SQL text as it stands, so it must be a plain column name.
					query = "BEGIN " + query + " RETURNING " + idFieldToReturn + " INTO ?; END;";
					callableStatement = (OracleCallableStatement) conn.prepareCall(query);
					// The id takes the placeholder that follows the CLOB ones, so the query must
					// hold exactly two ? before RETURNING. For example, VALUES (?, ?) gives
					// indexes 1 and 2 to the CLOBs and 3 to the id. The out parameter has to be
					// registered before execute so getInt can read it back.
					callableStatement.registerOutParameter(3, java.sql.Types.NUMERIC);
					callableStatement.setClob(1, SqlEscaper.toClob(conn, clob1));
					callableStatement.setClob(2, SqlEscaper.toClob(conn, clob2));
					callableStatement.execute();
					returnValue = callableStatement.getInt(3);
				}
				else
				{
					callableStatement = (OracleCallableStatement) conn.prepareCall(query);
					callableStatement.setClob(1, SqlEscaper.toClob(conn, clob1));
					callableStatement.setClob(2, SqlEscaper.toClob(conn, clob2));
					callableStatement.executeUpdate();
					// With no id field there is nothing to read back, so the fixed value 123456 is
					// returned to mark success. Treat it as a success marker, not as a row id.
					returnValue = 123456;
				}
				
				break;
			}
			// The statement is closed here and again in finally. A failure of either close sets
			// the result to -1 even when the insert itself went through.
			if(callableStatement != null)
			{
				try		
				{
					callableStatement.close();
				}
				catch (SQLException sqlExcp)
				{
					returnValue = -1;
					CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "SQLException: " + sqlExcp.getMessage());
					XStudioUtilities.promptRestartOnSqlError();
				}
			}
		}
		catch (SQLException sqlExcp)
		{
			returnValue = -1;
			CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "SQLException: " + sqlExcp.getMessage());
			CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "Query: " + query);
			// A constraint violation is only logged, with no restart prompt. Every other
			// SQLException prints its stack trace and prompts for a restart. Both cases return -1.
			if (sqlExcp instanceof SQLIntegrityConstraintViolationException)
			{
				CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "the item being edited very likely does not exist anymore");
			}
			else
			{
				sqlExcp.printStackTrace();
				XStudioUtilities.promptRestartOnSqlError();
			}
		}
		catch (Exception e)
		{
			returnValue = -1;
			CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "sql connection lost");
			e.printStackTrace();
			XStudioUtilities.promptRestartOnSqlError();
		}
		finally
		{
			if (callableStatement != null)
			{
				try
				{
					callableStatement.close();
				}
				catch (SQLException sqlExcp)
				{
					returnValue = -1;
					CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "SQLException: " + sqlExcp.getMessage());
					XStudioUtilities.promptRestartOnSqlError();
				}
			}
		}
		// This runs after every caught failure as well, so the connection taken at the start is
		// always handed back. conn is still null here when getConnection itself threw.
		GlobalSettings2.connectionFactory.freeConnection(conn);
		CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "result (id inserted, nb of rows inserted etc.): " + returnValue);
		return returnValue;
	}

	/**
	 * Execute an insert in the database with 3 clobs.
	 * 
	 * @param queryType
	 *            the query type (1 = FUNCTION_INSERT)
	 * @param query
	 *            the query
	 * @param idFieldToReturn
	 *            the id field to return, or null
	 * @param clob1
	 *            value bound to the first parameter
	 * @param clob2
	 *            value bound to the second parameter
	 * @param clob3
	 *            value bound to the third parameter
	 * @return the id of the inserted row, 123456 when no id field is requested, or -1 on error
	 */
	public int insertWithThreeClobs(short queryType, String query, String idFieldToReturn, String clob1, String clob2, String clob3)
	{
		// This is the flagged variant with autoCommit set to true, a flag that variant does not
		// use.
		return insertWithThreeClobsFlagged(queryType,query,idFieldToReturn,true,clob1,clob2,clob3); 
	}
	
	
	/**
	 * Execute an insert in the database with 3 clobs.
	 * 
	 * @param queryType
	 *            the query type (1 = FUNCTION_INSERT)
	 * @param query
	 *            the query
	 * @param idFieldToReturn
	 *            the id field to return, or null
	 * @param autoCommit
	 *            not used by this method
	 * @param clob1
	 *            value bound to the first parameter
	 * @param clob2
	 *            value bound to the second parameter
	 * @param clob3
	 *            value bound to the third parameter
	 * @return the id of the inserted row, 123456 when no id field is requested, or -1 on error
	 */
	public int insertWithThreeClobsFlagged(short queryType, String query, String idFieldToReturn, boolean autoCommit, String clob1, String clob2, String clob3)
	{
		int returnValue = 0;
		Connection conn = null;
		OracleCallableStatement callableStatement = null;

		try
		{
			conn = GlobalSettings2.connectionFactory.getConnection();
			switch (queryType)
			{
			case 1:
				CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[sql query eng ]  ", "executing query FUNCTION_INSERT...");
				
				// Same rewrite as in the two-CLOB insert: only the first "(DEFAULT" becomes
				// "(NULL".
				query = query.replaceFirst("\\x28DEFAULT", "(NULL");
				
				if(idFieldToReturn != null)
				{
					query = "BEGIN " + query + " RETURNING " + idFieldToReturn + " INTO ?; END;";
					callableStatement = (OracleCallableStatement) conn.prepareCall(query);
					// Index 4 follows the three CLOB placeholders, which must all come before
					// RETURNING in the query.
					callableStatement.registerOutParameter(4, java.sql.Types.NUMERIC);
					callableStatement.setClob(1, SqlEscaper.toClob(conn, clob1));
					callableStatement.setClob(2, SqlEscaper.toClob(conn, clob2));
					callableStatement.setClob(3, SqlEscaper.toClob(conn, clob3));
					callableStatement.execute();
					returnValue = callableStatement.getInt(4);
				}
				else
				{
					callableStatement = (OracleCallableStatement) conn.prepareCall(query);
					callableStatement.setClob(1, SqlEscaper.toClob(conn, clob1));
					callableStatement.setClob(2, SqlEscaper.toClob(conn, clob2));
					callableStatement.setClob(3, SqlEscaper.toClob(conn, clob3));
					callableStatement.executeUpdate();
					// Same success marker as in the two-CLOB insert.
					returnValue = 123456;
				}
				
				break;
			}
			if(callableStatement != null)
			{
				try		
				{
					callableStatement.close();
				}
				catch (SQLException sqlExcp)
				{
					returnValue = -1;
					CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "SQLException: " + sqlExcp.getMessage());
					XStudioUtilities.promptRestartOnSqlError();
				}
			}
		}
		catch (SQLException sqlExcp)
		{
			returnValue = -1;
			CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "SQLException: " + sqlExcp.getMessage());
			CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "Query: " + query);
			if (sqlExcp instanceof SQLIntegrityConstraintViolationException)
			{
				CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "the item being edited very likely does not exist anymore");
			}
			else
			{
				sqlExcp.printStackTrace();
				XStudioUtilities.promptRestartOnSqlError();
			}
		}
		catch (Exception e)
		{
			returnValue = -1;
			CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "sql connection lost");
			e.printStackTrace();
			XStudioUtilities.promptRestartOnSqlError();
		}
		finally
		{
			if (callableStatement != null)
			{
				try
				{
					callableStatement.close();
				}
				catch (SQLException sqlExcp)
				{
					returnValue = -1;
					CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "SQLException: " + sqlExcp.getMessage());
					XStudioUtilities.promptRestartOnSqlError();
				}
			}
		}
		GlobalSettings2.connectionFactory.freeConnection(conn);
		CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "result (id inserted, nb of rows inserted etc.): " + returnValue);
		return returnValue;
	}

	/**
	 * Execute an insert in the database with 4 clobs.
	 * 
	 * @param queryType
	 *            the query type (1 = FUNCTION_INSERT)
	 * @param query
	 *            the query
	 * @param idFieldToReturn
	 *            the id field to return, or null
	 * @param clob1
	 *            value bound to the first parameter
	 * @param clob2
	 *            value bound to the second parameter
	 * @param clob3
	 *            value bound to the third parameter
	 * @param clob4
	 *            value bound to the fourth parameter
	 * @return the id of the inserted row, 123456 when no id field is requested, or -1 on error
	 */
	public int insertWithFourClobs(short queryType, String query, String idFieldToReturn, String clob1, String clob2, String clob3, String clob4)
	{
		// This is the flagged variant with autoCommit set to true, a flag that variant does not
		// use.
		return insertWithFourClobsFlagged(queryType, query, idFieldToReturn, true, clob1, clob2, clob3, clob4);
	}

	/**
	 * Execute an insert in the database with 4 clobs.
	 * 
	 * @param queryType
	 *            the query type (1 = FUNCTION_INSERT)
	 * @param query
	 *            the query
	 * @param idFieldToReturn
	 *            the id field to return, or null
	 * @param autoCommit
	 *            not used by this method
	 * @param clob1
	 *            value bound to the first parameter
	 * @param clob2
	 *            value bound to the second parameter
	 * @param clob3
	 *            value bound to the third parameter
	 * @param clob4
	 *            value bound to the fourth parameter
	 * @return the id of the inserted row, 123456 when no id field is requested, or -1 on error
	 */
	public int insertWithFourClobsFlagged(short queryType, String query, String idFieldToReturn, boolean autoCommit, String clob1, String clob2, String clob3, String clob4)
	{
		int returnValue = 0;
		Connection conn = null;
		OracleCallableStatement callableStatement = null;

		try
		{
			conn = GlobalSettings2.connectionFactory.getConnection();
			switch (queryType)
			{
			case 1:
				CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[sql query eng ]  ", "executing query FUNCTION_INSERT...");
				
				query = query.replaceFirst("\\x28DEFAULT", "(NULL");
				
				if(idFieldToReturn != null)
				{
					query = "BEGIN " + query + " RETURNING " + idFieldToReturn + " INTO ?; END;";
					callableStatement = (OracleCallableStatement) conn.prepareCall(query);
					// Index 5 follows the four CLOB placeholders, which must all come before
					// RETURNING in the query.
					callableStatement.registerOutParameter(5, java.sql.Types.NUMERIC);
					callableStatement.setClob(1, SqlEscaper.toClob(conn, clob1));
					callableStatement.setClob(2, SqlEscaper.toClob(conn, clob2));
					callableStatement.setClob(3, SqlEscaper.toClob(conn, clob3));
					callableStatement.setClob(4, SqlEscaper.toClob(conn, clob4));
					callableStatement.execute();
					returnValue = callableStatement.getInt(5);
				}
				else
				{
					callableStatement = (OracleCallableStatement) conn.prepareCall(query);
					callableStatement.setClob(1, SqlEscaper.toClob(conn, clob1));
					callableStatement.setClob(2, SqlEscaper.toClob(conn, clob2));
					callableStatement.setClob(3, SqlEscaper.toClob(conn, clob3));
					callableStatement.setClob(4, SqlEscaper.toClob(conn, clob4));
					callableStatement.executeUpdate();
					// Same success marker as in the two-CLOB insert.
					returnValue = 123456;
				}
				
				break;
			}
			if(callableStatement != null)
			{
				try		
				{
					callableStatement.close();
				}
				catch (SQLException sqlExcp)
				{
					returnValue = -1;
					CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "SQLException: " + sqlExcp.getMessage());
					XStudioUtilities.promptRestartOnSqlError();
				}
			}
		}
		catch (SQLException sqlExcp)
		{
			returnValue = -1;
			CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "SQLException: " + sqlExcp.getMessage());
			CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "Query: " + query);
			if (sqlExcp instanceof SQLIntegrityConstraintViolationException)
			{
				CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "the item being edited very likely does not exist anymore");
			}
			else
			{
				sqlExcp.printStackTrace();
				XStudioUtilities.promptRestartOnSqlError();
			}
		}
		catch (Exception e)
		{
			returnValue = -1;
			CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "sql connection lost");
			e.printStackTrace();
			XStudioUtilities.promptRestartOnSqlError();
		}
		finally
		{
			if (callableStatement != null)
			{
				try
				{
					callableStatement.close();
				}
				catch (SQLException sqlExcp)
				{
					returnValue = -1;
					CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "SQLException: " + sqlExcp.getMessage());
					XStudioUtilities.promptRestartOnSqlError();
				}
			}
		}
		GlobalSettings2.connectionFactory.freeConnection(conn);
		CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "result (id inserted, nb of rows inserted etc.): " + returnValue);
		return returnValue;
	}

	/**
	 * Import an uploaded data file (Excel or XML) and delete it once imported.
	 * 
	 * @param uploadedDataFile the uploaded file
	 * @param uploadedFileName the name under which the file was uploaded
	 * @param fileSize the size of the file (logged only)
	 * @param importType the kind of items to import
	 * @param importFormat 1 for Excel, 2 for XML
	 * @param oldVersionsFlag the conflict resolution mode
	 * @param longTask not used by this method
	 * @param fileOwnerName the owner of the file
	 * @param colsDescriptions the column descriptions
	 * @param loc the localization
	 * @return the import result response, or an error response for an unknown type or format
	 */
	public String importUploadedFile(File uploadedDataFile,String uploadedFileName,int fileSize, short importType, short importFormat, short oldVersionsFlag, LongTask longTask, String fileOwnerName, Vector colsDescriptions, CLocalization loc)
	{
		// fileSize is used only in this log line and is never checked against the file.
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "uploading data file name=" + uploadedFileName + " size=" + fileSize + " type=" + importType + " format=" + importFormat +" conflictResolution=" + oldVersionsFlag + "...");

		String resultStr = "";
		
		if(importFormat == 1)
		{
			CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "starting import from Excel...");

			// Rows are counted on sheet 0 before the type is checked, so the count runs even for
			// an unknown type. Every importer then gets that sheet with the range 0 to nbRows.
			int nbRows = Xl4jUtils.countRows(uploadedDataFile, 0);
			// Every known type follows the same steps. It runs the importer, builds and logs the
			// response, and deletes the upload by its name. It then returns a second response
			// built from the same counters. The file is deleted only after the import returns, so
			// an exception from an importer leaves the file in place and reaches the caller.
			switch (importType)
			{
			case 1:
			{
				ExcelImporter impThread1 = new ExcelImporter(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName, colsDescriptions, loc, "10");
				// importSheet is called directly, and its counters are read right after it
				// returns.
				impThread1.importSheet();
				resultStr = ApiResponses.buildResponse(impThread1.insertedCount, impThread1.failureCount, impThread1.versionCount, impThread1.errorCount, (short) 2);
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				// The upload is deleted through the factory by uploadedFileName, not through the
				// uploadedDataFile handle.
				GlobalSettings2.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread1.insertedCount, impThread1.failureCount, impThread1.versionCount, impThread1.errorCount, (short) 2);
			}
			case 2:
			{
				ExcelImporterType2 impThread2 = new ExcelImporterType2(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName,colsDescriptions, loc, "10");
				impThread2.importSheet();
				resultStr = ApiResponses.buildResponse(impThread2.insertedCount, impThread2.failureCount, impThread2.versionCount, impThread2.errorCount, (short) 4);
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				GlobalSettings2.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread2.insertedCount, impThread2.failureCount, impThread2.versionCount, impThread2.errorCount, (short) 4);
			}
			case 3:
			{
				ExcelImporterType3 impThread3 = new ExcelImporterType3(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName,colsDescriptions, loc, "10");
				impThread3.importSheet();
				resultStr = ApiResponses.buildResponse(impThread3.insertedCount, impThread3.failureCount, impThread3.versionCount, impThread3.errorCount, (short) 5);
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				GlobalSettings2.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread3.insertedCount, impThread3.failureCount, impThread3.versionCount, impThread3.errorCount, (short) 5);
			}
			case 4:
			{			
				ExcelImporterType4 impThread4 = new ExcelImporterType4(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName,colsDescriptions, loc, "10");
				impThread4.importSheet();
				resultStr = ApiResponses.buildResponse(impThread4.insertedCount, impThread4.failureCount, impThread4.versionCount, impThread4.errorCount, (short) 7);
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				GlobalSettings2.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread4.insertedCount, impThread4.failureCount, impThread4.versionCount, impThread4.errorCount, (short) 7);
			}
			case 5:
			{
				ExcelImportThread impThread5 = new ExcelImportThread(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName, colsDescriptions, loc, "10");
				impThread5.importSheet();
				// This importer has its own counters. Its success, error, skipped and warning
				// counts fill the four positions that the other types fill with inserted, failure,
				// version and error counts.
				resultStr = ApiResponses.buildResponse(impThread5.successCount, impThread5.errorCount, impThread5.skippedCount, impThread5.warningCount, (short) 8);
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				GlobalSettings2.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread5.successCount, impThread5.errorCount, impThread5.skippedCount, impThread5.warningCount, (short) 8);
			}
			case 6:
			{
				ExcelImporterSix impThread6 = new ExcelImporterSix(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName, colsDescriptions, loc, "10");
				impThread6.importSheet();
				resultStr = ApiResponses.buildResponse(impThread6.insertedCount, impThread6.failureCount, impThread6.versionCount, impThread6.errorCount, (short) 9);
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				GlobalSettings2.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread6.insertedCount, impThread6.failureCount, impThread6.versionCount, impThread6.errorCount, (short) 9);
			}	
			case 7:
			{
				ExcelImporterSeven impThread7 = new ExcelImporterSeven(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName, colsDescriptions, loc, "10");
				impThread7.importSheet();
				resultStr = ApiResponses.buildResponse(impThread7.insertedCount, impThread7.failureCount, impThread7.versionCount, impThread7.errorCount, (short) 12);
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				GlobalSettings2.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread7.insertedCount, impThread7.failureCount, impThread7.versionCount, impThread7.errorCount, (short) 12);
			}
			case 8:
			{
				ExcelTermImporter tImpThread12 = new ExcelTermImporter(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName, colsDescriptions, loc, "10");
				// Terms are imported with importTerms rather than importSheet.
				tImpThread12.importTerms();
				
				// The term import uses the overload without a trailing code, so its response
				// carries only the four counts.
				resultStr = ApiResponses.buildResponse(tImpThread12.insertedCount, tImpThread12.failedCount, tImpThread12.updatedCount, tImpThread12.skippedCount);
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				GlobalSettings2.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(tImpThread12.insertedCount, tImpThread12.failedCount, tImpThread12.updatedCount, tImpThread12.skippedCount);
			}
			case 9:
			{
				ExcelImporterNine impThread9 = new ExcelImporterNine(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName, colsDescriptions, loc, "10");
				impThread9.importSheet();
				// From this type on, the counters are inserted, failed, updated and skipped, in
				// that order.
				resultStr = ApiResponses.buildResponse(impThread9.insertedCount, impThread9.failedCount, impThread9.updatedCount, impThread9.skippedCount, (short) 1);
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				GlobalSettings2.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread9.insertedCount, impThread9.failedCount, impThread9.updatedCount, impThread9.skippedCount, (short) 1);		
			}
			case 10:
			{
				ExcelImporterTen impThread10 = new ExcelImporterTen(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName, colsDescriptions, loc, "10");
				impThread10.importSheet();
				
				resultStr = ApiResponses.buildResponse(impThread10.insertedCount, impThread10.failedCount, impThread10.updatedCount, impThread10.skippedCount, (short) 7);
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				GlobalSettings2.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread10.insertedCount, impThread10.failedCount, impThread10.updatedCount, impThread10.skippedCount, (short) 7);
			}	
			case 20:
			{	ExcelImporterType20 impThread20 = new ExcelImporterType20(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName,colsDescriptions, loc, "10");
				impThread20.importSheet();
				resultStr = ApiResponses.buildResponse(impThread20.insertedCount, impThread20.failureCount, impThread20.versionCount, impThread20.errorCount, (short) 2);
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				GlobalSettings2.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread20.insertedCount, impThread20.failureCount, impThread20.versionCount, impThread20.errorCount, (short) 2);
			}
			
			case 21:
			{
				ExcelImporterType21 impThread21 = new ExcelImporterType21(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName,colsDescriptions, loc, "10");
				impThread21.importSheet();
				resultStr = ApiResponses.buildResponse(impThread21.insertedCount, impThread21.failureCount, impThread21.versionCount, impThread21.errorCount, (short) 4);
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				GlobalSettings2.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread21.insertedCount, impThread21.failureCount, impThread21.versionCount, impThread21.errorCount, (short) 4);
			}
			
			case 22:
			{
				ExcelImporterType22 impThread22 = new ExcelImporterType22(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName,colsDescriptions, loc, "10");
				impThread22.importSheet();
				resultStr = ApiResponses.buildResponse(impThread22.insertedCount, impThread22.failureCount, impThread22.versionCount, impThread22.errorCount, (short) 5);
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				GlobalSettings2.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread22.insertedCount, impThread22.failureCount, impThread22.versionCount, impThread22.errorCount, (short) 5);
			}
			
			case 23:
			{
				ExcelImporterType23 impThread23 = new ExcelImporterType23(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName,colsDescriptions, loc, "10");
				impThread23.importSheet();
				resultStr = ApiResponses.buildResponse(impThread23.insertedCount, impThread23.failureCount, impThread23.versionCount, impThread23.errorCount, (short) 4);
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				GlobalSettings2.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread23.insertedCount, impThread23.failureCount, impThread23.versionCount, impThread23.errorCount, (short) 4);
			}
			
			case 24:
			{
				ExcelImporterType24 impThread24 = new ExcelImporterType24(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName,colsDescriptions, loc, "10");
				impThread24.importSheet();
				resultStr = ApiResponses.buildResponse(impThread24.insertedCount, impThread24.failureCount, impThread24.versionCount, impThread24.errorCount, (short) 4);
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				GlobalSettings2.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread24.insertedCount, impThread24.failureCount, impThread24.versionCount, impThread24.errorCount, (short) 4);
			}
			
			case 25:
			{
				ExcelImporterType25 impThread25 = new ExcelImporterType25(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName,colsDescriptions, loc, "10");
				impThread25.importSheet();
				resultStr = ApiResponses.buildResponse(impThread25.insertedCount, impThread25.failureCount, impThread25.versionCount, impThread25.errorCount, (short) 5);
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				GlobalSettings2.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread25.insertedCount, impThread25.failureCount, impThread25.versionCount, impThread25.errorCount, (short) 5);
			}
			
			// Types 11 to 19, and any other value not listed, end up here.
			default:
			{
				// An unknown type returns before any deletion, so the uploaded file stays on disk.
				return ApiResponses.errorResponse("Wrong import type: " + importType);
			}
			}
		}
		else if(importFormat == 2)
		{
			CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "starting import from XML...");
			
			Document uploadedDoc = null;
			Node children = null;
			// The whole file is read into memory as UTF-8. A leading byte order mark is stripped
			// before parsing, because one in front of the XML declaration can make the parse fail.
			String xmlStr = CFileUtils.FileToString(uploadedDataFile, "UTF-8");
			xmlStr = CXmlDocumentFactory.removeBOMIfAnyFromXmlContent(xmlStr);
			// The document is parsed before the type is checked, so an unsupported XML type still
			// reads and parses the whole file.
			uploadedDoc = CXmlDocumentFactory.createXMLDoc(xmlStr);
			// Only types 2, 3 and 4 are accepted as XML. Each reads its items from the node found
			// by the path named after its kind.
			switch (importType)
			{
			case 2:
			{
				children = CXmlDocumentFactory.getNodeFromXPath(uploadedDoc,"requirements");
				XmlRequirementsImporter reqImporter = new XmlRequirementsImporter(children, oldVersionsFlag, false, fileOwnerName, colsDescriptions, loc, "10");
				reqImporter.importXmlRequirements();
				resultStr = ApiResponses.buildResponse(reqImporter.insertedCount, reqImporter.failureCount, reqImporter.versionCount, reqImporter.errorCount, (short) 4);
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				GlobalSettings2.localFileFactoryAlt.deleteFile(uploadedFileName);
				// As with Excel, the file is deleted only after a successful import, and the
				// returned response is built again from the same counters.
				return ApiResponses.buildResponse(reqImporter.insertedCount, reqImporter.failureCount, reqImporter.versionCount, reqImporter.errorCount, (short) 4);
			}
			case 3:
			{
				children = CXmlDocumentFactory.getNodeFromXPath(uploadedDoc,"specifications");
				XmlSpecificationsImporter importThread = new XmlSpecificationsImporter(children, oldVersionsFlag, false, fileOwnerName, colsDescriptions, loc, "10");
				importThread.importXmlSpecifications();
				resultStr = ApiResponses.buildResponse(importThread.insertedCount, importThread.failureCount, importThread.versionCount, importThread.errorCount, (short) 5);
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				GlobalSettings2.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(importThread.insertedCount, importThread.failureCount, importThread.versionCount, importThread.errorCount, (short) 5);
			}
			case 4:
			{
				children = CXmlDocumentFactory.getNodeFromXPath(uploadedDoc,"testplans");
				XmlTestPlansImporter importThread = new XmlTestPlansImporter(children, oldVersionsFlag, false, fileOwnerName, colsDescriptions, loc, "10");
				
				importThread.importXmlTestPlans();
				resultStr = ApiResponses.buildResponse(importThread.insertedCount, importThread.failureCount, importThread.versionCount, importThread.errorCount, (short) 7);
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				GlobalSettings2.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(importThread.insertedCount, importThread.failureCount, importThread.versionCount, importThread.errorCount, (short) 7);
			}
			default:
			{
				// An unknown XML type returns before any deletion, so the uploaded file stays on
				// disk.
				return ApiResponses.errorResponse("Wrong import type: " + importType);
			}
			}
		}
		else
		{
			// Any format other than 1 or 2 is rejected before the file is read, and the upload is
			// left undeleted.
			return ApiResponses.errorResponse("Wrong import format: " + importFormat);
		}
	}

}
