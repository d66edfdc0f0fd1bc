package acme;
import com.zenrano.xcommon.utils.CSqlUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.Vector;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;

public class AttachmentManager implements ReportExportable 
{

	//insert the given page into page content table
	public int insertPageContents(String pageId, Vector contentIds, 
												Vector xs, Vector ys,
												Vector ws, Vector hs)
	{
		CTraceUtils.trace((short)3,AppContext.logLevel,true, "[thread utils  ]  ","inserting page "+pageId+" contents "+contentIds+"...");		

		try
		{
			// All ids and coordinates are converted before any SQL is built, so one non-numeric
			// value aborts the whole insert with -1 and nothing reaches the database.
			pageId = toNumericLiteral(pageId);
			contentIds = toNumericLiterals(contentIds);
			xs = toNumericLiterals(xs);
			ys = toNumericLiterals(ys);
			ws = toNumericLiterals(ws);
			hs = toNumericLiterals(hs);
		}
		catch(NumberFormatException e)
		{
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","invalid numeric value: "+e.getMessage());
			return -1;
		}

		Vector sqls = new Vector();
		// Each dialect gets its own multi-row form: comma-joined VALUES tuples for types 1 and 4,
		// INSERT ALL ending in SELECT * FROM dual for type 2, and SELECT rows joined by UNION ALL
		// for type 3. Any other type leaves sqls empty, so the batch runs nothing and 0 is
		// returned.
		if(AppContext.dbType==1 || AppContext.dbType==4)
			sqls = CSqlUtils.computeMultipleStatement(
												"INSERT INTO table_page_content VALUES #LOOP_START#(#page_id#, #content_id#, #x#, #y#, #w#, #h#)#LOOP_STOP#",
												"#page_id#",pageId,																								
												"#content_id#",contentIds,
												"#x#",xs,
												"#y#",ys,
												"#w#",ws,
												"#h#",hs,
												","); //mysql
		else if(AppContext.dbType == 2)
			sqls = CSqlUtils.computeMultipleStatement(
												"INSERT ALL "+
												"#LOOP_START#"+
												"INTO table_page_content VALUES (#page_id#, #content_id#, #x#, #y#, #w#, #h#)"+
												"#LOOP_STOP#"+
												" SELECT * FROM dual",
												"#page_id#",pageId,																								
												"#content_id#",contentIds,
												"#x#",xs,
												"#y#",ys,
												"#w#",ws,
												"#h#",hs,
												" "); //oracle
		else if(AppContext.dbType == 3)
			sqls = CSqlUtils.computeMultipleStatement(
			"INSERT INTO table_page_content "+
			"#LOOP_START#"+
			"SELECT #page_id#, #content_id#, #x#, #y#, #w#, #h# "+
			"#LOOP_STOP#",
			"#page_id#",pageId,																								
			"#content_id#",contentIds,
			"#x#",xs,
			"#y#",ys,
			"#w#",ws,
			"#h#",hs,
			"UNION ALL "); //mssql

		// Returns the total number of rows inserted, or -1 on failure.
		return executeSQLBatch((short)2,sqls); 
	}

	//affect contents given a page id
	public int replacePageContents(String pageId, Vector contentIds,
													Vector xs, Vector ys, 
													Vector ws, Vector hs)
	{
		// The old contents are cleared before the insert so the page ends up with the given list
		// rather than old and new together.
		CTraceUtils.trace((short)3,AppContext.logLevel,true, "[thread utils  ]  ","affecting contents "+contentIds+" to page "+pageId+"...");		

		//clear the old contents
		ServiceLocator.getDjService().clearPageContents(pageId);

		//insert the list
		return insertPageContents(pageId,contentIds,xs,ys,ws,hs);
	}

	//insert the given statement and return its id
	public int insertStatement(String statementType, String statementDescription, String statementHelp)
	{
		CTraceUtils.trace((short)3,AppContext.logLevel,true, "[thread utils  ]  ","inserting statement "+statementType+" "+statementDescription+" ("+statementHelp+")...");		

		try
		{
			statementType = toNumericLiteral(statementType);
		}
		catch(NumberFormatException e)
		{
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","invalid numeric value: "+e.getMessage());
			return -1;
		}

		// Only the description and help are quoted after escaping. The type goes in bare because
		// it has already been reduced to a numeric literal or NULL.
		String[][] cache = {{"#statement_type#",""+statementType},
									{"#statement_description#","'"+ORASQL.escape(statementDescription)+"'"},
									{"#statement_help#","'"+ORASQL.escape(statementHelp)+"'"}
									};

		String sql = CSqlUtils.computeStatement(
			"INSERT INTO table_statement (statement_type, statement_description, statement_help) "+
			"VALUES (#statement_type#, #statement_description#, #statement_help#)",
			cache
		);

		// Returns the generated statement_id, 0 if nothing was inserted, or -1 on error.
		return executeSQLQuery((short)1,sql,"statement_id");
	}

	//affect statements given a test id 
	public int replaceTestStatements(Vector statementIdList, String testId)
	{
		// If deleting the old statements fails, the insert is skipped and -1 is returned, so the
		// previous list stays in place.
		CTraceUtils.trace((short)3,AppContext.logLevel,true, "[thread utils  ]  ","affecting statements "+statementIdList+" to test "+testId+"...");		

		//clear the old statements
		if(ServiceLocator.getDjService().deleteTestStatements(testId)==-1)
		{
			CTraceUtils.trace((short)3,AppContext.logLevel,true, "[thread utils  ]  ","couldn't delete statements...");		
			return -1;
		}

		//insert the list
		return insertTestStatements(statementIdList,testId);
	}

	//insert statements given a test id
	public int insertTestStatements(Vector statementIdList, String testId)
	{
		CTraceUtils.trace((short)3,AppContext.logLevel,true, "[thread utils  ]  ","inserting statements "+statementIdList+" in test "+testId+"...");		

		try
		{
			testId = toNumericLiteral(testId);
			statementIdList = toNumericLiterals(statementIdList);
		}
		catch(NumberFormatException e)
		{
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","invalid numeric value: "+e.getMessage());
			return -1;
		}

		Vector sqls = new Vector();

		// Unlike insertPageContents, an unknown dbType returns -1 here instead of 0.
		if(AppContext.dbType==1 || AppContext.dbType==4) //mysql
		{
			sqls = CSqlUtils.computeMultipleStatement(
												"INSERT INTO table_test_statement (test_id, statement_id) VALUES #LOOP_START#(#test_id#, #statement_id#)#LOOP_STOP#",
																				"#test_id#",testId,
																				"#statement_id#",statementIdList,
																				","); 
			return executeSQLBatch((short)2,sqls);
		} 
		else if(AppContext.dbType==3) //mssql
		{
			sqls = CSqlUtils.computeMultipleStatement(
			"INSERT INTO table_test_statement (test_id, statement_id) "+
			"#LOOP_START#"+
			"SELECT #test_id#, #statement_id# "+
			"#LOOP_STOP#",
			"#test_id#",testId,
			"#statement_id#",statementIdList,
			"UNION ALL "); 
			return executeSQLBatch((short)2,sqls);
		}
		else if(AppContext.dbType == 2) //oracle
		{
			// Oracle's INSERT ALL needs a closing subquery, so the rows end with SELECT * FROM
			// dual and are separated by spaces.
			sqls = CSqlUtils.computeMultipleStatement(
			"INSERT ALL "+
			" "+
			"#LOOP_START#"+
			"INTO table_test_statement VALUES (#test_id#, #statement_id#)"+
			"#LOOP_STOP#"+
			" SELECT * FROM dual",
			"#test_id#",testId,
			"#statement_id#",statementIdList,
			" "); 
			return executeSQLBatch((short)2,sqls);
		}
		else
			return -1;
	}

	//executes a non UPDATE/DELETE query and checks if the return is > 0 or < 0.'
	public int executeSQLQuery(short queryType, String query, String PkName)
	{
		// Defaults to edit mode on and duplicates not ignored.
		return executeSQLQuery(queryType,query,PkName,true);
	}

	//executes a non UPDATE/DELETE query and checks if the return is > 0 or < 0.'
	public int executeSQLQuery(short queryType, String query, String PkName, boolean isEdit)
	{
		return executeSQLQuery(queryType,query,PkName,isEdit,false);
	}

	//executes a non UPDATE/DELETE query and checks if the return is > 0 or < 0.'
	public int executeSQLQuery(	short queryType, 
																String query, 
																String PkName,
																boolean isEdit,
																boolean ignoreDuplicateException)	
	{
		// Result is the new id when a key name is given, a fixed positive value when not, 0 when
		// nothing was inserted or queryType is not 1, and -1 on any error.
		int result = 0;
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
        OracleCallableStatement callableStatement = null;

        try
        {
			connection = AppContext.connectionFactory.getConnection();
			
			switch (queryType)
			{
				case 1:	
				{
					CTraceUtils.trace((short)4,AppContext.logLevel,true, "[sql query eng ]  ","executing query FUNCTION_INSERT...");					
					
					if(AppContext.dbType==2) //oracle
					{
						// The \x28 regex escape matches an opening parenthesis, so only the first
						// "(DEFAULT" becomes "(NULL". Later DEFAULT keywords are left as they are.
						query = query.replaceFirst("\\x28DEFAULT","(NULL");

						if(PkName!=null)
						{
							// Wrapping the insert in a PL/SQL block lets RETURNING hand the new
							// key back through out parameter 1.
							query = "BEGIN "+query+" RETURNING "+PkName+" INTO ?; END;";
													
							callableStatement = (OracleCallableStatement)connection.prepareCall(query);
							callableStatement.registerOutParameter(1,OracleTypes.NUMBER);
							callableStatement.execute();	
																				
							result =  callableStatement.getInt(1);
						}
						else
						{
							statement = connection.createStatement();
							statement.executeUpdate(query);
							
							// Without a key name, success is reported as a fixed positive value
							// rather than an id, so callers can only test it for > 0.
							result = 123456;
						}
					}
					else if(AppContext.dbType==1 || AppContext.dbType==4) //mysql
					{
						statement = connection.createStatement();
						int i = statement.executeUpdate(query);
						CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","inserted: "+i);

						// When no row was inserted, result stays 0 and the query is logged.
						if(i<1)
						{
							CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","Query: "+query);
						}
						else if(PkName!=null)
						{
							// LAST_INSERT_ID is kept per connection, so it has to run on this same
							// connection right after the insert.
							resultSet = statement.executeQuery("SELECT LAST_INSERT_ID();");
							if(resultSet.next()) result =  resultSet.getInt(1);
						}
						else result = 123;
					}
					else if(AppContext.dbType == 3) //mssql
					{
						query = query.replaceFirst("\\x28DEFAULT","(NULL");

						statement = connection.createStatement();
						{
							int i = statement.executeUpdate(query);

							if(i<1)
							{
								CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","Query: "+query);
							}
							else if(PkName!=null)
							{
								// The identity is read through the same statement, right after the
								// insert reported at least one row.
								resultSet = statement.executeQuery("SELECT SCOPE_IDENTITY();");
								if(resultSet.next()) result =  resultSet.getInt(1);
							}
							else result = 123;
						}
					}

					break;
				}
				default:
					break;
			}

			// Resources are closed here and again in finally. Closing an already closed JDBC
			// object has no effect, so the second pass only matters when an exception skipped this
			// one. A failed close turns an otherwise successful result into -1.
			if (resultSet != null)
            {
                try 
				{ 
					resultSet.close(); 
				}
                catch (SQLException e) 
				{
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());
					ConnectionRecovery.promptRestartOnSqlError();
				}
            }

			if (callableStatement != null)
            {
                try 
				{ 
					callableStatement.close(); 
				}
                catch (SQLException e) 
				{
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());
					ConnectionRecovery.promptRestartOnSqlError();
				}
            }

			if (statement != null)
            {
                try 
				{ 
					statement.close(); 
				}
                catch (SQLException e) 
				{ 
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());
					ConnectionRecovery.promptRestartOnSqlError();
				}
            }
        }
        catch(SQLException e) 
		{
			result = -1;

			//probably a duplicate, ignore
			if(PkName==null && ignoreDuplicateException)
			{
				CTraceUtils.trace((short)2,AppContext.logLevel,true, "[thread utils  ]  ","Ignoring SQLException (probably a duplicate)...");					
				result = 123;
			}
			else
			{
				CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException1: "+e.getMessage());					
				CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","Query: "+query);
				
				// Integrity violations are logged without a stack trace; other SQL errors print
				// one. Neither prompts a restart here.
				if(e instanceof SQLIntegrityConstraintViolationException) 
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","the item being edited very likely does not exist anymore");
				else
				{
					CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","printing stack trace...");
					e.printStackTrace(); 
				}
			}
		}
		catch(Exception e)
		{
			result = -1;
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","sql connection lost");
			e.printStackTrace(); 
			ConnectionRecovery.promptRestartOnSqlError();
		}
        finally
        {
			CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","finally() executeSQLQuery() 1");					

			if (resultSet != null)
            {
                try 
				{ 
					CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","closing resultset...");					

					resultSet.close(); 
				}
                catch (SQLException e) 
				{
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException2: "+e.getMessage());					

					// A close failure in finally releases the pool's free connections instead of
					// prompting a restart.
					AppContext.connectionFactory.getPool().releaseAllFreeConnections();
				}
            }
			CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","finally() executeSQLQuery() 2");					

			if (callableStatement != null)
            {
                try 
				{ 
					CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","closing connection 1...");					

					callableStatement.close(); 
				}
                catch (SQLException e) 
				{
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException3: "+e.getMessage());					

					AppContext.connectionFactory.getPool().releaseAllFreeConnections();
				}
            }
			CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","finally() executeSQLQuery() 3");					

			if (statement != null)
            {
                try 
				{ 
					CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","closing connection 2...");					

					statement.close(); 
				}
                catch (SQLException e) 
				{					
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException4: "+e.getMessage());					

					AppContext.connectionFactory.getPool().releaseAllFreeConnections();
				}
            }
        }

		CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","cleanup() executeSQLQuery()");					
		// The connection is given back after finally on every path where no Error escapes, since
		// the catches do not rethrow.
		AppContext.connectionFactory.freeConnection(connection);

		CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","result (id inserted, nb of rows inserted etc.): "+result);
		CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","executeSQLQuery() returning "+result);
		return result;
	}

	//executes a batch of non UPDATE/DELETE query and checks if the return is > 0 or < 0.'
	public int executeSQLBatch(short queryType, Vector queryList)
	{
		return executeSQLBatch(queryType,queryList,true);
	}

	//executes a batch of non UPDATE/DELETE query and checks if the return is > 0 or < 0.'
	public int executeSQLBatch(short queryType, Vector queryList, boolean isEdit)	
	{
		int result = 0;
		Connection connection = null;
		Statement statement = null;
        
        try
        {	
			connection = AppContext.connectionFactory.getConnection();
			statement = connection.createStatement();

			switch (queryType)
			{
				case 2:	
				{
					CTraceUtils.trace((short)4,AppContext.logLevel,true, "[sql query eng ]  ","executing query FUNCTION_INSERTMULTIPLE...");					
					
					// Statements run one after another on one Statement, and each adds its own
					// update count. So three rows split over any number of statements still sum to
					// 3. A failure mid-loop returns -1, and earlier statements are not undone
					// here.
					for(int i=0; i<queryList.size();i++)
					{
						String query = (String)queryList.get(i);
						result+=statement.executeUpdate(query);
					}
					break;
				}
				default:
					break;
			}

			if (statement != null)
            {
                try 
				{ 
					statement.close(); 
				}
                catch (SQLException e) 
				{ 
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());					
					ConnectionRecovery.promptRestartOnSqlError();
				}
            }
        }
        catch(SQLException e) 
		{
			// getMessage can be null or blank, so the log falls back to toString, which at least
			// names the exception class.
			String SQLExceptionMessage = e.getMessage() == null ? "" : e.getMessage().trim();
			if(SQLExceptionMessage.length()==0) SQLExceptionMessage = e.toString();

			result = -1;
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+SQLExceptionMessage);					
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","Query: "+queryList);
						
			// Integrity violations skip the restart prompt. Any other SQLException prints the
			// stack and prompts.
			if(e instanceof SQLIntegrityConstraintViolationException) CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","the item being edited very likely does not exist anymore");
			else { e.printStackTrace(); ConnectionRecovery.promptRestartOnSqlError();}
		}
		catch(Exception e)
		{
			result = -1;
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","sql connection lost");
			e.printStackTrace(); 
			ConnectionRecovery.promptRestartOnSqlError();
		}
        finally
        {
			if (statement != null)
            {
                try 
				{ 
					statement.close(); 
				}
                catch (SQLException e) 
				{ 
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());					
					ConnectionRecovery.promptRestartOnSqlError();
				}
            }
        }
        
		AppContext.connectionFactory.freeConnection(connection);
		CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","result (id inserted, nb of rows inserted etc.): "+result);

		return result;
	}

	//executes a INSERT query while retrieving its PK
	public int executeInsertReturningId(short queryType, String query, String PkName, boolean isEdit)
	{
		int result = 0;
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
        
        try
        {
			connection = AppContext.connectionFactory.getConnection();
			
			switch (queryType)
			{
				case 1:	
				{
					CTraceUtils.trace((short)4,AppContext.logLevel,true, "[sql query eng ]  ","executing query FUNCTION_INSERT...");					
					
						statement = connection.createStatement();
						// If nothing was inserted, the id is not read and 0 is returned.
						if(statement.executeUpdate(query)<1) break;
						
						// PkName is used here as an Oracle sequence name. currval is per session,
						// so it only works on this connection after the insert has drawn nextval
						// from that sequence.
						resultSet = statement.executeQuery("SELECT "+PkName+".currval AS val FROM DUAL");	
						if(resultSet.next()) result =  resultSet.getInt(1);
					break;
				}
				default:
					break;
			}

			if (resultSet != null)
            {
                try 
				{ 
					resultSet.close(); 
				}
                catch (SQLException e) 
				{
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());

					ConnectionRecovery.promptRestartOnSqlError();
				}
            }

			if (statement != null)
            {
                try 
				{ 
					statement.close(); 
				}
                catch (SQLException e) 
				{
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());					
					ConnectionRecovery.promptRestartOnSqlError();
				}
            }
        }			
        catch(SQLException e) 
		{
			result = -1;
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());			
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","Query: "+query);
						
			if(e instanceof SQLIntegrityConstraintViolationException) CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","the item being edited very likely does not exist anymore");
			else { e.printStackTrace(); ConnectionRecovery.promptRestartOnSqlError();}
		}
		catch(Exception e)
		{
			result = -1;
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","sql connection lost");
			e.printStackTrace(); 
			ConnectionRecovery.promptRestartOnSqlError();
		}
        finally
        {
			if (resultSet != null)
            {
                try 
				{ 
					resultSet.close(); 
				}
                catch (SQLException e) 
				{
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());					
					ConnectionRecovery.promptRestartOnSqlError();
				}
            }

			if (statement != null)
            {
                try 
				{ 
					statement.close(); 
				}
                catch (SQLException e) 
				{ 
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());
					ConnectionRecovery.promptRestartOnSqlError();
				}
            }
        }

		AppContext.connectionFactory.freeConnection(connection);

		CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","result (id inserted, nb of rows inserted etc.): "+result);
		return result;
	}

	//executes an INSERT query binding a CLOB as first parameter
	public int executeInsertWithClob(short queryType, String query, String PkName, String clobContent)
	{
		return executeInsertWithClob(queryType, query, PkName, true, clobContent);
	}

	//executes an INSERT query binding a CLOB as first parameter
	public int executeInsertWithClob(short queryType, String query, String PkName, boolean isEdit, String clobContent)
	{
		int result = 0;
		Connection connection = null;
		OracleCallableStatement callableStatement = null;
        
        try
        {
			connection = AppContext.connectionFactory.getConnection();
			
			switch (queryType)
			{
				case 1:	
				{
					CTraceUtils.trace((short)4,AppContext.logLevel,true, "[sql query eng ]  ","executing query FUNCTION_INSERT...");					
					
					// This is the same first-"(DEFAULT" rewrite as the Oracle path of
					// executeSQLQuery. This method always uses Oracle callable statements,
					// whatever dbType is.
					query = query.replaceFirst("\\x28DEFAULT","(NULL");

					if(PkName!=null)
					{
						// The CLOB is bound as parameter 1 and the key comes back as parameter 2,
						// so the incoming query must hold exactly one placeholder, for the CLOB.
						query = "BEGIN "+query+" RETURNING "+PkName+" INTO ?; END;";
												
						callableStatement = (OracleCallableStatement)connection.prepareCall(query);
						callableStatement.registerOutParameter(2,OracleTypes.NUMBER);
						callableStatement.setClob(1,ORASQL.createClob(connection,clobContent));
						callableStatement.execute();	
																			
						result =  callableStatement.getInt(2);
					}
					else
					{
						callableStatement = (OracleCallableStatement)connection.prepareCall(query);
						callableStatement.setClob(1,ORASQL.createClob(connection,clobContent));
						callableStatement.executeUpdate(query);
						
						result = 123456;
					}

					break;
				}
				default:
					break;
			}

			if (callableStatement != null)
            {
                try 
				{ 
					callableStatement.close(); 
				}
                catch (SQLException e) 
				{ 
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());					
					ConnectionRecovery.promptRestartOnSqlError();
				}
            }
        }
        catch(SQLException e) 
		{
			result = -1;
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","Query: "+query);
						
			if(e instanceof SQLIntegrityConstraintViolationException) CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","the item being edited very likely does not exist anymore");
			else { e.printStackTrace(); ConnectionRecovery.promptRestartOnSqlError();}
		}
		catch(Exception e)
		{
			result = -1;
			CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","sql connection lost");
			e.printStackTrace(); 
			ConnectionRecovery.promptRestartOnSqlError();
		}
        finally
        {
			if (callableStatement != null)
            {
                try 
				{ 
					callableStatement.close(); 
				}
                catch (SQLException e) 
				{
					result = -1;
					CTraceUtils.trace((short)1,AppContext.logLevel,true, "[thread utils  ]  ","SQLException: "+e.getMessage());					
					ConnectionRecovery.promptRestartOnSqlError();
				}
            }
        }
        
		AppContext.connectionFactory.freeConnection(connection);

		CTraceUtils.trace((short)4,AppContext.logLevel,true, "[thread utils  ]  ","result (id inserted, nb of rows inserted etc.): "+result);
		return result;
	}

	//executes an INSERT query binding two CLOBs
	public int executeInsertWithClob(short queryType, String query, String PkName, String clob1Content, String clob2Content)
	{
		return insertWithTwoClobs(queryType, query, PkName, true, clob1Content, clob2Content);
	}

	//renders a value as a plain SQL numeric literal
	private static String toNumericLiteral(Object value)
	{
		// A null value becomes the SQL keyword NULL, not the text "null".
		if(value == null) return "NULL";
		// BigDecimal rejects anything that is not a plain number with a NumberFormatException.
		// toPlainString drops exponent notation, so " 1E+3 " becomes "1000", and the result can go
		// into SQL text unquoted.
		return new BigDecimal(value.toString().trim()).toPlainString();
	}

	//renders every value of a list as a plain SQL numeric literal
	private static Vector toNumericLiterals(Vector values)
	{
		// A null list stays null rather than becoming empty. Every element is converted, so one
		// bad element makes the whole call throw.
		if(values == null) return null;
		Vector literals = new Vector();
		for(Object value : values) literals.add(toNumericLiteral(value));
		return literals;
	}

}
