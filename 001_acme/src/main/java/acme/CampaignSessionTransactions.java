/*
 * Runs multi-step database work on one pooled connection per call: each public method borrows a
 * connection from AppContext.connectionFactory, turns auto-commit off, does its reads and writes,
 * commits, and answers with a JSON string or an ApiResponses error, info or success string. Three
 * methods hand work to an agent. One takes the first armed campaign session row of the calling
 * agent and may delete other agents' rows for it, one returns the first armed scanning job, and
 * one claims the earliest due schedule and moves its next start date forward. Three others rewrite
 * ordering data: a campaign's test order by delete-and-reinsert, and testcase or page indexes by
 * per-row updates. SQL text varies with AppContext.databaseType, and on any failure each method
 * rolls back, restores auto-commit, closes its resources and frees the connection before building
 * its response.
 */
package acme;

import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CSqlUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds no fields, so every method works only from its arguments, the AppContext settings and the
 * connection it borrows for that one call.
 */
public class CampaignSessionTransactions implements ReportExportable {

    /**
     * Prepares sql, binds each value as a string to the placeholder at its position (values[0] to
     * the first ?, values[1] to the second, and so on), runs it and returns the affected row
     * count. The statement is closed in finally even when binding or execution throws, and the
     * SQLException goes on to the caller's transaction handling. With no values the statement runs
     * unbound, so sql must then contain no placeholders.
     */
    private static int executePreparedUpdate(Connection connection, String sql, String... values) throws SQLException {
        PreparedStatement preparedStatement = connection.prepareStatement(sql);
        try {
            // JDBC parameter indexes start at 1, hence i + 1.
            for (int i = 0; i < values.length; i++) {
                preparedStatement.setString(i + 1, values[i]);
            }
            return preparedStatement.executeUpdate();
        }
        finally {
            preparedStatement.close();
        }
    }
	
    /**
     * Finds, inside one transaction, the first armed session row whose instance belongs to
     * callerAgentId, may delete that session's instance and status rows for every other agent, and
     * reports whether a further row for the same agent follows. Returns the session as a JSON
     * object, an info response when no row matches, or an error response when any step recorded an
     * error message.
     */
    public String runArmedSessionsAndDeleteOtherAgents(String callerAgentId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "TRANSACTIONAL OPERATION: transactional_runAllStandardArmedSessions_DeleteOtherAgentsIfNecessary_API");
        String sqlQuery = "";
        // Both variants select the same seven columns. The first locks the rows it reads with a
        // trailing FOR UPDATE, the second with the WITH (HOLDLOCK) table hint. Any other
        // databaseType leaves sqlQuery empty.
        if (AppContext.databaseType == 1 || AppContext.databaseType == 4 || AppContext.databaseType == 2) {
        	// Column 3 is the literal 1, so filterOnAgent below is always true for rows of this
        	// query, while column 7 carries the agent of each instance row. The status condition
        	// accepts two values, 5 and 2.
        	sqlQuery = "SELECT table_sess.campaign_session_id, campaign_session_name, 1, schedule_id, parallel_execution, pick, agent_id FROM table_camp, table_sess, table_instance WHERE (       campaign_session_status=5       OR        campaign_session_status=2       ) AND table_sess.campaign_session_id=table_instance.campaign_session_id AND table_sess.campaign_id=table_camp.campaign_id FOR UPDATE";
        }
        else if (AppContext.databaseType == 3) {
        	sqlQuery = "SELECT table_sess.campaign_session_id, campaign_session_name, 1, schedule_id, parallel_execution, pick, agent_id FROM table_camp, table_sess, table_instance WITH (HOLDLOCK) WHERE (       campaign_session_status=5       OR        campaign_session_status=2       ) AND table_sess.campaign_session_id=table_instance.campaign_session_id AND table_sess.campaign_id=table_camp.campaign_id";
        }
        
        // result only feeds the final trace; the response itself depends on errorMessage and
        // jsonBuffer alone.
        int result = 0;
        Connection connection = null;
        ResultSet qryResultSet = null;
        Statement qryStatement = null;
        Statement updateStatement = null;
        
        // Set when another row for the caller's agent appears after the chosen one, and reported
        // as additionalSessionAvailable.
        boolean addSess = false;
        
        // Stays empty unless a matching row is found, and that emptiness later selects the info
        // response instead of JSON.
        String campaignSessionInternalId = "";
        String campaignSessionName = "";
        boolean filterOnAgent = false;
        String scheduleId = "";
        boolean parallelExecution = false;
        String pick = "";
        String agentId = "";
        boolean scheduled = false;
        
        String errorMessage = null;
        StringBuffer jsonBuffer = new StringBuffer();
        
        try {
        	connection = AppContext.connectionFactory.getConnection();
        	
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "setting autoCommit to false...");
            // With auto-commit off, the locking select, the deletions and the commit form one
            // transaction, so the row locks taken by the select last until commit or rollback.
            connection.setAutoCommit(false);
            
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "--- TRANSACTIONAL OPERATION BEGIN ---");
            qryStatement = connection.createStatement();
            updateStatement = connection.createStatement();
            
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "    retrieving session candidates...");
			
			// The query has no agent condition in its SQL, so rows for every agent come back and
			// the two loops below filter them on column 7 in Java.
			qryResultSet = qryStatement.executeQuery(sqlQuery.replaceAll("#agent_id#",callerAgentId));
			
			boolean agentIdFound = false;
			
			// check the flag first so that the row following the match is left for the next loop
			while (!agentIdFound && qryResultSet.next()) {
				String currentAgentId = qryResultSet.getString(7);
				// Agent ids are compared with String.equals, so they must match exactly as text;
				// for example "7" does not match "07".
				if (currentAgentId.equals(callerAgentId)) {
					agentIdFound = true;
					campaignSessionInternalId = qryResultSet.getString(1);
		        	campaignSessionName = qryResultSet.getString(2);
		        	filterOnAgent = qryResultSet.getString(3).equals("1");
		        	scheduleId = qryResultSet.getString(4);
		        	
		        	String parallelExecution_s = qryResultSet.getString(5);
		        	parallelExecution = parallelExecution_s.equals("1");
		        	
		        	pick = qryResultSet.getString(6);
		        	
		        	agentId = currentAgentId;
		        	
		        	// Reset before the parse so that only a numeric schedule id sets it.
		        	scheduled = false;

		            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","    campaign session Id found: " + campaignSessionInternalId);
		            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","    pick: " + pick);
		            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","    agent: " + agentId);
		          
					// scheduled becomes true only when schedule_id parses as an int. "42" gives
					// true, while "abc" or a null value throws NumberFormatException and leaves it
					// false.
					try {
						Integer.parseInt(scheduleId);
						scheduled = true;
					}
					catch(NumberFormatException nfe) {
						scheduled = false;
					}
					
					// Other agents' rows are removed only when pick is "2". For any other pick
					// value the session's rows are left as they are.
					if (pick.equals("2")) {
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "    deleting instances for session " + campaignSessionInternalId + " and agents different than " + callerAgentId + "...");
						// The table and column names are filled into the template by replaceFirst,
						// while the session id and caller agent id are bound as parameters by
						// executePreparedUpdate, in that order.
						String sqlQuery_s = "DELETE FROM #table_name# WHERE #reference_field1_name# = ? AND #reference_field2_name# != ?";
						sqlQuery_s = sqlQuery_s.replaceFirst("#table_name#", "table_instance");
						sqlQuery_s = sqlQuery_s.replaceFirst("#reference_field1_name#", "campaign_session_id");
						sqlQuery_s = sqlQuery_s.replaceFirst("#reference_field2_name#", "agent_id");
						// Removes this session's instance rows whose agent_id differs from
						// callerAgentId. This runs inside the open transaction, so a later failure
						// rolls it back together with the status deletion.
						int pickfilter_lines = executePreparedUpdate(connection, sqlQuery_s, campaignSessionInternalId, callerAgentId);
						
					    if (pickfilter_lines < 0) {
					    	CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","    couldn't delete instances for session " + campaignSessionInternalId + " and agents different than " + callerAgentId); 
					    	errorMessage = "couldn't delete instances for session " + campaignSessionInternalId + " and agents different than " + callerAgentId;
					    }
					    
			            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "    deleting status entries for session " + campaignSessionInternalId + " and agents different than " + callerAgentId + "...");
						sqlQuery_s = "DELETE FROM #table_name# WHERE #reference_field1_name# = ? AND #reference_field2_name# != ?";
						sqlQuery_s = sqlQuery_s.replaceFirst("#table_name#", "table_sess_agent_status");
						sqlQuery_s = sqlQuery_s.replaceFirst("#reference_field1_name#", "campaign_session_id");
						sqlQuery_s = sqlQuery_s.replaceFirst("#reference_field2_name#", "agent_id");
					    // Same shape as the instance deletion, applied to this session's per-agent
					    // status rows; its row count replaces result.
					    result = executePreparedUpdate(connection, sqlQuery_s, campaignSessionInternalId, callerAgentId);
					    
					    if (result < 0) {
					    	CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","    couldn't delete status entries for session " + campaignSessionInternalId + " and agents different than " + callerAgentId); 
					    	errorMessage = "couldn't delete status entries for session " + campaignSessionInternalId + " and agents different than " + callerAgentId;
					    }
					}
				}				
			}
			
			// Continues from the row after the chosen one, because the first loop stops advancing
			// once agentIdFound is set. The first later row for the same agent sets addSess and
			// ends the scan. For example, with rows for agents A, B, A and caller A, row 1 is
			// chosen and row 3 sets addSess.
			while (qryResultSet.next()) {
				String currentAgentId = qryResultSet.getString(7);
				if (currentAgentId.equals(callerAgentId)) {
					addSess = true;
					break;
				}
			}
				
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "    committing the transaction...");
            // Errors recorded by the deletions above do not stop this commit; they only change the
            // returned response. The JSON is built after the commit from local variables alone.
            connection.commit();
            
            // Only sessionName passes through CTextUtils.escapeJsonValue. The other string fields
            // are written as read, and the booleans appear as bare true or false.
            if ((campaignSessionInternalId != null) && (campaignSessionInternalId.length() > 0)) {
				jsonBuffer.append("{");
		        jsonBuffer.append("\"sessionId\":\"" + campaignSessionInternalId + "\", ");
		        jsonBuffer.append("\"sessionName\":\"" + CTextUtils.escapeJsonValue(campaignSessionName) + "\", ");
		        jsonBuffer.append("\"executionAgent\":" + filterOnAgent + ", ");
		        jsonBuffer.append("\"scheduleId\":\"" + scheduleId + "\", ");
		        jsonBuffer.append("\"parallelExecution\":" + parallelExecution + ", ");
		        jsonBuffer.append("\"pick\":\"" + pick + "\", ");
		        jsonBuffer.append("\"agentId\":\"" + agentId + "\", ");
		        jsonBuffer.append("\"isScheduled\":" + scheduled + ", ");
		        jsonBuffer.append("\"additionalSessionAvailable\":" + addSess);
	        	jsonBuffer.append("}");
            }
            
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "--- TRANSACTIONAL OPERATION END ---");
            
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "setting autoCommit to true...");
            // Auto-commit is restored here and again in finally. The finally call is the one that
            // runs on every path, including failures before this line.
            connection.setAutoCommit(true);

			// Resources are closed here and again in finally. JDBC defines close on an already
			// closed ResultSet or Statement as having no effect, so the second pass changes
			// nothing for those already closed.
			if (qryResultSet != null) {
				try {
					qryResultSet.close();
				} 
				catch (SQLException e) {
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
		            errorMessage = "SQLException: " + e.getMessage();       
				}
			}
        	// A close failure here or in finally sets errorMessage, which turns an already
        	// committed call into an error response.
        	if (updateStatement != null) {
				try {
					updateStatement.close();
				} 
				catch (SQLException e) {
		            result = -1;       
		            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
		            errorMessage = "SQLException: " + e.getMessage();       
				}
			}
			if (qryStatement != null) {
				try {
					qryStatement.close();
				} 
				catch (SQLException e) {
		            result = -1;       
		            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
		            errorMessage = "SQLException: " + e.getMessage();       
				}
			}
		} 
        catch (SQLException e) {
            // Any SQLException from the query, the deletions or the commit lands here. The
            // transaction is rolled back, undoing the deletions, and errorMessage is set. If the
            // rollback itself fails, that message is replaced by the rollback message.
            result = -1;       
            CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
            errorMessage = "SQLException: " + e.getMessage();       
        	try {
        		if (connection != null) connection.rollback();
        	}
        	catch(SQLException ee) {
	            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
	            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","******************* COULDN'T ROLLBACK !!! ******************");
	            errorMessage = "COULDN'T ROLLBACK !!!";
        	}
        	
		} 
        catch (Exception e) {
            // Other exceptions, such as a runtime error from calling equals on a null column
            // value, are rolled back the same way. The exception text goes into the message and a
            // stack trace is printed.
            result = -1;       
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","sql connection lost: " + e.toString());
            errorMessage = "sql connection lost: " + e.toString();  
            e.printStackTrace();
        	try {
        		connection.rollback();
        	}
        	catch(SQLException ee) {
	            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
	            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","******************* COULDN'T ROLLBACK !!! ******************");
	            errorMessage = "COULDN'T ROLLBACK !!!";
        	}
        } 
        finally {
        	// finally restores auto-commit on every path, so the connection handed back to the
        	// factory below is not left in manual-commit mode.
        	try {
        		if (connection != null) {
                    connection.setAutoCommit(true);
                }
        	} 
        	catch (SQLException sqle) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException resetting autoCommit: " + sqle.getMessage());                                
        	}
        	
			if (qryResultSet != null) {
				try {
					qryResultSet.close();
				} 
				catch (SQLException e) {
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
		            errorMessage = "SQLException: " + e.getMessage();       
				}
			}
        	if (updateStatement != null) {
				try {
					updateStatement.close();
				} 
				catch (SQLException e) {
		            result = -1;       
		            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
		            errorMessage = "SQLException: " + e.getMessage();       
				}
			}
			if (qryStatement != null) {
				try {
					qryStatement.close();
				} 
				catch (SQLException e) {
		            result = -1;       
		            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
		            errorMessage = "SQLException: " + e.getMessage();       
				}
			}
        }
            
        // freeConnection runs after finally on every path, including when getConnection failed and
        // connection is still null.
        AppContext.connectionFactory.freeConnection(connection);
        
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","result (id inserted, nb of rows inserted etc.): " + result);
        
		// Order of the response: a recorded error wins, then the session JSON, and an empty buffer
		// means no row matched the caller's agent.
		if (errorMessage != null) {
            return com.zenrano.xapiserver.ApiResponses.error(errorMessage);
		} 
		else {
			String json = jsonBuffer.toString();
			if (json.length() > 0) {
				return json;
			}
			else {
				return com.zenrano.xapiserver.ApiResponses.info("no candidate session available yet");
			}
		}
		
    }
    
    
    
    /**
     * Reads the scanning jobs with status 5 for agentId and returns the first one as JSON,
     * together with whether a second one exists. Nothing is written, so the transaction only wraps
     * the read and its commit. Returns an info response when no job is found and an error response
     * on failure.
     */
    public String getAllArmedScanningJobs(String agentId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "TRANSACTIONAL OPERATION: transactional_getAllArmedScanningJobs_API");
        // #agent_id# is turned into a placeholder below and bound to agentId. The query has no
        // ORDER BY, so which row comes first is up to the database.
        String sqlQuery = "SELECT table_scanning_job.scanning_job_id, category_id, conf_id FROM table_scanning_job WHERE scanning_job_status=5 AND agent_id=#agent_id#";
        
        int result = 0;
        Connection connection = null;
        ResultSet qryResultSet = null;
        Statement qryStatement = null;
        Statement updateStatement = null;
        
        // Here this flags that a second armed job row exists.
        boolean addSess = false;
        
        String scanningJobInternalId = "";
        String categoryUid = "";
        String confUid = "";
        
        String errorMessage = null;
        StringBuffer jsonBuffer = new StringBuffer();
        
        try {
        	connection = AppContext.connectionFactory.getConnection();
        	
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "setting autoCommit to false...");
            connection.setAutoCommit(false);
            
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "--- TRANSACTIONAL OPERATION BEGIN ---");
            qryStatement = connection.createStatement();
            updateStatement = connection.createStatement();
            
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "    retrieving scanning jobs...");
			
			// The plain statement created above is closed and replaced by a prepared one.
			// Assigning it to qryStatement lets the shared cleanup close it.
			qryStatement.close();
			PreparedStatement scanningJobQuery = connection.prepareStatement(sqlQuery.replace("#agent_id#", "?"));
			qryStatement = scanningJobQuery;
			scanningJobQuery.setString(1, agentId);
			qryResultSet = scanningJobQuery.executeQuery();
			
			// Only the first row is read. A missing row leaves scanningJobInternalId empty, which
			// later selects the info response.
			if (qryResultSet.next()) {
				scanningJobInternalId = qryResultSet.getString(1);
				categoryUid = qryResultSet.getString(2);
				confUid = qryResultSet.getString(3);
								
	            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","    scanning job Id found: " + scanningJobInternalId);
	            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","    category Id          : " + categoryUid);
	            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","    conf Id              : " + confUid);
			}
			
			// This second next() only checks that more rows exist; their values are not read.
			if (qryResultSet.next()) {
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "    more scanning jobs are available to be performed");    
				addSess = true;
			}
				
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "    committing the transaction...");
            connection.commit();
            
            // The three ids are written as read, and additionalScanningJobAvailable is a bare
            // boolean.
            if ((scanningJobInternalId != null) && (scanningJobInternalId.length() > 0)) {
				jsonBuffer.append("{");
		        jsonBuffer.append("\"scanningJobId\":\"" + scanningJobInternalId + "\", ");
		        jsonBuffer.append("\"categoryId\":\"" + categoryUid + "\", ");
		        jsonBuffer.append("\"confId\":\"" + confUid + "\", ");
		        jsonBuffer.append("\"additionalScanningJobAvailable\":" + addSess);
	        	jsonBuffer.append("}");
            }
            
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "--- TRANSACTIONAL OPERATION END ---");
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "setting autoCommit to true...");
            connection.setAutoCommit(true);

			if (qryResultSet != null) {
				try {
					qryResultSet.close();
				} 
				catch (SQLException e) {
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
		            errorMessage = "SQLException: " + e.getMessage();       
				}
			}
        	if (updateStatement != null) {
				try {
					updateStatement.close();
				} 
				catch (SQLException e) {
		            result = -1;       
		            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
		            errorMessage = "SQLException: " + e.getMessage();       
				}
			}
			if (qryStatement != null) {
				try {
					qryStatement.close();
				} 
				catch (SQLException e) {
		            result = -1;       
		            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
		            errorMessage = "SQLException: " + e.getMessage();       
				}
			}
		} 
        catch (SQLException e) {
            // A failure rolls back, which for this read-only transaction only ends it, and the
            // message becomes the error response.
            result = -1;       
            CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
            errorMessage = "SQLException: " + e.getMessage();       
        	try {
        		if (connection != null) connection.rollback();
        	}
        	catch(SQLException ee) {
	            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
	            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","******************* COULDN'T ROLLBACK !!! ******************");
	            errorMessage = "COULDN'T ROLLBACK !!!";
        	}
        	
		} 
        catch (Exception e) {
            result = -1;       
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","sql connection lost: " + e.toString());
            errorMessage = "sql connection lost: " + e.toString();     
            e.printStackTrace();
        	try {
        		connection.rollback();
        	}
        	catch(SQLException ee) {
	            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
	            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","******************* COULDN'T ROLLBACK !!! ******************");
	            errorMessage = "COULDN'T ROLLBACK !!!";
        	}
        } 
        finally {
        	try {
        		if (connection != null) {
                    connection.setAutoCommit(true);
                }
        	} 
        	catch (SQLException sqle) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException resetting autoCommit: " + sqle.getMessage());                                
        	}
        	
			if (qryResultSet != null) {
				try {
					qryResultSet.close();
				} 
				catch (SQLException e) {
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
		            errorMessage = "SQLException: " + e.getMessage();       
				}
			}
        	if (updateStatement != null) {
				try {
					updateStatement.close();
				} 
				catch (SQLException e) {
		            result = -1;       
		            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
		            errorMessage = "SQLException: " + e.getMessage();       
				}
			}
			if (qryStatement != null) {
				try {
					qryStatement.close();
				} 
				catch (SQLException e) {
		            result = -1;       
		            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
		            errorMessage = "SQLException: " + e.getMessage();       
				}
			}
        }
            
        // Called on every path after cleanup, as in the session method.
        AppContext.connectionFactory.freeConnection(connection);
        
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","result (id inserted, nb of rows inserted etc.): " + result);
        
		if (errorMessage != null) {
            return com.zenrano.xapiserver.ApiResponses.error(errorMessage);
		} 
		else {
			String json = jsonBuffer.toString();
			if (json.length() > 0) {
				return json;
			}
			else {
				return com.zenrano.xapiserver.ApiResponses.info("no candidate session available yet");
			}
		}
		
    }

    
    
    /**
     * Claims the earliest due, enabled schedule visible to agentId, through its own agent link or
     * any_agent=1. It moves that schedule's next start date to the next computed occurrence inside
     * one transaction, then returns the schedule as read before the update. Returns JSON, an info
     * response when nothing is due, or an error response.
     */
    public String detectFirstAvailableSchedule(String agentId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "TRANSACTIONAL OPERATION: transactional_detectFirstAvailableSchedule_SetNextStartDate_API");
        // Captured once at entry. Every row whose schedule_nextStartDate is strictly earlier than
        // this moment counts as due.
        Calendar currentDate = CCalendarUtils.getTimezonedInstance();
        String sqlQuery = "";
        // The three variants differ only in locking: LOCK IN SHARE MODE, FOR UPDATE, or the WITH
        // (HOLDLOCK) hint on the schedule-agent table. ORDER BY schedule_nextStartDate puts the
        // longest-overdue schedule first. Any other databaseType leaves sqlQuery empty.
        if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
        	sqlQuery = "SELECT table_sch.schedule_id, " +
						"       schedule_name, " +
						"       schedule_nextStartDate, " +
						"       campaign_id, " +
						"       user_id, " +
						"       schedule_every, " +
						"       schedule_at, " +
						"       sut_id, " +
						"       monitoring_id, " +
						"       pick " +
						"FROM table_sch, table_sch_agent " +
						"WHERE table_sch.schedule_id=table_sch_agent.schedule_id " +
						"AND schedule_nextStartDate < #currentDate# " +
						"AND schedule_enabled=1 " +
						"AND (agent_id=#agent_id# " +
						"OR any_agent=1)" +
						"ORDER BY schedule_nextStartDate LOCK IN SHARE MODE";
        }
        else if (AppContext.databaseType == 2) {
        	sqlQuery = "SELECT table_sch.schedule_id, " +
						"       schedule_name, " +
						"       schedule_nextStartDate, " +
						"       campaign_id, " +
						"       user_id, " +
						"       schedule_every, " +
						"       schedule_at, " +
						"       sut_id, " +
						"       monitoring_id, " +
						"       pick " +
						"FROM table_sch, table_sch_agent " +
						"WHERE table_sch.schedule_id=table_sch_agent.schedule_id " +
						"AND schedule_nextStartDate < #currentDate# " +
						"AND schedule_enabled=1 " +
						"AND (agent_id=#agent_id# " +
						"OR any_agent=1)" +
						"ORDER BY schedule_nextStartDate FOR UPDATE";
        }
        else if (AppContext.databaseType == 3) {
        	sqlQuery = "SELECT table_sch.schedule_id, " +
						"       schedule_name, " +
						"       schedule_nextStartDate, " +
						"       campaign_id, " +
						"       user_id, " +
						"       schedule_every, " +
						"       schedule_at, " +
						"       sut_id, " +
						"       monitoring_id, " +
						"       pick " +
						"FROM table_sch, table_sch_agent WITH (HOLDLOCK) " +
						"WHERE table_sch.schedule_id=table_sch_agent.schedule_id " +
						"AND schedule_nextStartDate < #currentDate# " +
						"AND schedule_enabled=1 " +
						"AND (agent_id=#agent_id# " +
						"OR any_agent=1)" +
						"ORDER BY schedule_nextStartDate";
        }
        
        int result = 0;
        Connection connection = null;
        ResultSet qryResultSet = null;
        Statement qryStatement = null;
        Statement updateStatement = null;
        
        String scheduleId = "";
        String scheduleName = "";
        // Keeps the value read before the update, so the JSON reports the start date that made the
        // schedule due, not the new one.
        String scheduleNextStartDate = "";
        String scheduleEvery = "";
        String scheduleAt = "";
        String monitoringId = "";
        String pick = "";
        String campaignId = "";
        String userId = "";
        String sutId = "";
        
        String errorMessage = null;
        StringBuffer jsonBuffer = new StringBuffer();
        
        try {
        	connection = AppContext.connectionFactory.getConnection();
        	
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "setting autoCommit to false...");
            connection.setAutoCommit(false);
            
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "--- TRANSACTIONAL OPERATION BEGIN ---");
            qryStatement = connection.createStatement();
            updateStatement = connection.createStatement();
            
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","    retrieving schedule candidates...");
			
			qryStatement.close();
			// #currentDate# is replaced by the SQL date literal that CSqlUtils.dateTime builds for
			// the captured time, while #agent_id# becomes a placeholder bound to agentId.
			PreparedStatement scheduleQuery = connection.prepareStatement(sqlQuery.replaceFirst("#currentDate#",CSqlUtils.dateTime(CCalendarUtils.calendarToString(currentDate), AppContext.databaseType)).replace("#agent_id#", "?"));
			qryStatement = scheduleQuery;
			scheduleQuery.setString(1, agentId);
			qryResultSet = scheduleQuery.executeQuery();
			
			// Only the first, earliest row is claimed. Later due schedules stay for following
			// calls, which see this schedule's moved start date once it is committed.
			if (qryResultSet.next()) {
				scheduleId = qryResultSet.getString(1);
				scheduleName = qryResultSet.getString(2);
				scheduleNextStartDate = qryResultSet.getString(3);
				scheduleEvery = qryResultSet.getString(6);
				scheduleAt = qryResultSet.getString(7);
				monitoringId = qryResultSet.getString(9);
				pick = qryResultSet.getString(10);
				
				campaignId = qryResultSet.getString(4);
				userId = qryResultSet.getString(5);
				sutId = qryResultSet.getString(8);
				
				String sqlQuery_s;
				
				// The next occurrence is computed from schedule_every and schedule_at alone; the
				// stored start date plays no part in it.
				String nextOccurence = CCalendarUtils.calendarToString(CCalendarUtils.computeNextOccurence(scheduleEvery,scheduleAt));
				
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","    updating schedule next start date: " + nextOccurence + "...");
				
				// CSqlUtils.computeStatement fills the template from the name/value pairs. Here
				// scheduleId and the date literal are written into the SQL text, and the statement
				// runs on updateStatement.
				sqlQuery_s = CSqlUtils.computeStatement("UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field_name# = #reference_field_value#", new String[][]{ 	{"#table_name#", "table_sch"}, 
																																							{"#reference_field_name#", "schedule_id"},
																																							{"#reference_field_value#", scheduleId},
																																							{"#field_name#", "schedule_nextStartDate"},
																																							{"#field_value#", CSqlUtils.dateTime(nextOccurence,AppContext.databaseType)}});
				// The update runs in the same transaction as the locking select, so the new start
				// date and the read commit or roll back together.
				result = updateStatement.executeUpdate(sqlQuery_s);

				if (result < 0) {
			    	CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","    next start date update failed !"); 
			    	errorMessage = "next start date update failed !";
			    }
			}
			
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "    committing the transaction...");
            // The commit publishes the moved start date. The JSON built afterwards uses only the
            // values read before the update.
            connection.commit();
            
            // monitoringId is added only when it is non-empty, so consumers must treat a missing
            // field as no monitoring id. Name, start date, every and at are escaped; the id fields
            // are written as read.
            if ((scheduleId != null) && (scheduleId.length() > 0)) {
				jsonBuffer.append("{");
		        jsonBuffer.append("\"scheduleId\":\"" + scheduleId + "\", ");
		        jsonBuffer.append("\"scheduleName\":\"" + CTextUtils.escapeJsonValue(scheduleName) + "\", ");
		        jsonBuffer.append("\"scheduleNextStartDate\":\"" + CTextUtils.escapeJsonValue(scheduleNextStartDate) + "\", ");
		        jsonBuffer.append("\"scheduleEvery\":\"" + CTextUtils.escapeJsonValue(scheduleEvery) + "\", ");
		        jsonBuffer.append("\"scheduleAt\":\"" + CTextUtils.escapeJsonValue(scheduleAt) + "\", ");
		        jsonBuffer.append("\"pick\":\"" + pick + "\", ");
		        jsonBuffer.append("\"campaignId\":\"" + campaignId + "\", ");
		        jsonBuffer.append("\"userId\":\"" + userId + "\", ");
		        jsonBuffer.append("\"sutId\":\"" + sutId + "\"");
		        if ((monitoringId != null) && (monitoringId.length() > 0)) {
			        jsonBuffer.append(", \"monitoringId\":\"" + monitoringId + "\"");
		        }
	        	jsonBuffer.append("}");
            }
            
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "--- TRANSACTIONAL OPERATION END ---");
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "setting autoCommit to true...");
            connection.setAutoCommit(true);

			if (qryResultSet != null) {
				try {
					qryResultSet.close();
				} 
				catch (SQLException e) {
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
		            errorMessage = "SQLException: " + e.getMessage();       
				}
			}
        	if (updateStatement != null) {
				try {
					updateStatement.close();
				} 
				catch (SQLException e) {
		            result = -1;       
		            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
		            errorMessage = "SQLException: " + e.getMessage();       
				}
			}
			if (qryStatement != null) {
				try {
					qryStatement.close();
				} 
				catch (SQLException e) {
		            result = -1;       
		            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
		            errorMessage = "SQLException: " + e.getMessage();       
				}
			}
		} 
        catch (SQLException e) {
            // A failure here also undoes the start-date update, so the schedule stays due for a
            // later call.
            result = -1;       
            CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
            errorMessage = "SQLException: " + e.getMessage();       
        	try {
        		if (connection != null) connection.rollback();
        	}
        	catch(SQLException ee) {
	            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
	            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","******************* COULDN'T ROLLBACK !!! ******************");
	            errorMessage = "COULDN'T ROLLBACK !!!";
        	}
        	
		} 
        catch (Exception e) {
            result = -1;       
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","sql connection lost");
            // This handler logs a fixed line and builds its message from getMessage with the
            // SQLException prefix, whatever the exception type.
            errorMessage = "SQLException: " + e.getMessage();       
            e.printStackTrace();
        	try {
        		connection.rollback();
        	}
        	catch(SQLException ee) {
	            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
	            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","******************* COULDN'T ROLLBACK !!! ******************");
	            errorMessage = "COULDN'T ROLLBACK !!!";
        	}
        } 
        finally {
        	try {
        		if (connection != null) {
                    connection.setAutoCommit(true);
                }
        	} 
        	catch (SQLException sqle) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException resetting autoCommit: " + sqle.getMessage());                                
        	}
        	
			if (qryResultSet != null) {
				try {
					qryResultSet.close();
				} 
				catch (SQLException e) {
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
		            errorMessage = "SQLException: " + e.getMessage();       
				}
			}
        	if (updateStatement != null) {
				try {
					updateStatement.close();
				} 
				catch (SQLException e) {
		            result = -1;       
		            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
		            errorMessage = "SQLException: " + e.getMessage();       
				}
			}
			if (qryStatement != null) {
				try {
					qryStatement.close();
				} 
				catch (SQLException e) {
		            result = -1;       
		            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
		            errorMessage = "SQLException: " + e.getMessage();       
				}
			}
        }
            
        // Called on every path after cleanup.
        AppContext.connectionFactory.freeConnection(connection);
        
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","result (id inserted, nb of rows inserted etc.): " + result);
        
		if (errorMessage != null) {
            return com.zenrano.xapiserver.ApiResponses.error(errorMessage);
		} 
		else {
			String json = jsonBuffer.toString();
			if (json.length() > 0) {
				return json;
			}
			else {
				return com.zenrano.xapiserver.ApiResponses.info("no candidate session available yet");
			}
		}
		
    }
    
    
    /**
     * Replaces a campaign's test ordering in one transaction. Every table_test_camp row of
     * campaignId is deleted, then one row is inserted per testOrders entry, with the test id as
     * key and the order as value. Keys and values become strings through "" +. Returns a success
     * or error response.
     */
    public String affectCampaignTestsOrders(Hashtable testOrders, String campaignId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "TRANSACTIONAL OPERATION: transactional_affectCampaignTestsOrders_API");
        
        int result = 0;
        Connection connection = null;
        Statement statement = null;
        
        String errorMessage = null;
        
        try {
        	connection = AppContext.connectionFactory.getConnection();
        	
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "setting autoCommit to false...");
            connection.setAutoCommit(false);
            
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "--- TRANSACTIONAL OPERATION BEGIN ---");
            statement = connection.createStatement();
            
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "    deleting campaign tests order...");
		    // The delete binds campaignId. It runs first so the inserts below start from no rows
		    // for this campaign, and both halves commit or roll back together.
		    result = executePreparedUpdate(connection, "DELETE FROM #table_name# WHERE #reference_field_name# = ?".replaceFirst("#table_name#","table_test_camp").replaceFirst("#reference_field_name#","campaign_id"), campaignId);
		    
		    if (result == -1) {
		    	CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","    couldn't delete campaign tests order"); 
		    	errorMessage = "couldn't delete campaign tests order";
		    }
			
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "    creating campaign tests order...");
		    
		    String sqlQuery = "";
		    Vector sqlQueries = new Vector();
		    // each row's campaign id, test id and test order are bound as parameters, the rows in the order of testIds
		    Vector testIds = new Vector(testOrders.keySet());
		    // One "?, ?, ?" triple per test fills the row template, so the generated SQL holds
		    // only placeholders and no data.
		    Vector rowParameters = new Vector(Collections.nCopies(testIds.size(), "?, ?, ?"));
	        // Three multi-row insert syntaxes: a VALUES list joined by commas, INSERT ALL with one
	        // INTO per row ending in SELECT * FROM dual, and SELECT rows joined by UNION ALL. Any
	        // other databaseType leaves sqlQueries empty, so only the deletion takes effect.
	        if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
	        	sqlQuery = "INSERT INTO table_test_camp VALUES #LOOP_START#(#campaign_id#, #test_id#, #test_order#)#LOOP_STOP#" ;
	        	sqlQueries = CSqlUtils.computeMultipleStatement(sqlQuery,"#campaign_id#, #test_id#, #test_order#",rowParameters,",");
	        }
	        else if (AppContext.databaseType == 2) {
	        	sqlQuery = "INSERT ALL #LOOP_START#INTO table_test_camp VALUES (#campaign_id#, #test_id#, #test_order#)#LOOP_STOP# SELECT * FROM dual" ;
	        	sqlQueries = CSqlUtils.computeMultipleStatement(sqlQuery,"#campaign_id#, #test_id#, #test_order#",rowParameters," ");
	        }
	        else if (AppContext.databaseType == 3) {
	        	sqlQuery = "INSERT INTO table_test_camp #LOOP_START#SELECT #campaign_id#, #test_id#, #test_order# #LOOP_STOP#" ;
	        	sqlQueries = CSqlUtils.computeMultipleStatement(sqlQuery,"#campaign_id#, #test_id#, #test_order#",rowParameters,"UNION ALL ");
		    }
		    
		    // The binding assumes statement i holds rows from i * MAX_ROWS_PER_STATEMENT up to
		    // min(size, (i + 1) * MAX_ROWS_PER_STATEMENT), three values per row. For example, with
		    // a limit of 100 and 250 tests, statement 0 binds rows 0 to 99 (300 values) and
		    // statement 2 binds rows 200 to 249 (150 values).
		    for (int i = 0; i < sqlQueries.size(); i++) {
		    	Vector values = new Vector();
		    	for (int row = i * CSqlUtils.MAX_ROWS_PER_STATEMENT; row < Math.min(testIds.size(), (i + 1) * CSqlUtils.MAX_ROWS_PER_STATEMENT); row++) {
		    		values.add(campaignId);
		    		values.add("" + testIds.get(row));
		    		values.add("" + testOrders.get(testIds.get(row)));
		    	}
		    	// Each chunk's row count is added to result, which already holds the deletion
		    	// count.
		    	result += executePreparedUpdate(connection, (String) sqlQueries.get(i), (String[]) values.toArray(new String[0]));
		    }
		    
		    if (result == -1) {
		    	CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","    couldn't create campaign tests order"); 
		    	errorMessage = "couldn't create campaign tests order";
		    }
			
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "    committing the transaction...");
            connection.commit();
            
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "--- TRANSACTIONAL OPERATION END ---");
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "setting autoCommit to true...");
            connection.setAutoCommit(true);

        	if (statement != null) {
				try {
					statement.close();
				} 
				catch (SQLException e) {
		            result = -1;       
		            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
		            errorMessage = "SQLException: " + e.getMessage();       
				}
			}
		} 
        catch (SQLException e) {
            // A failure in either the deletion or any insert chunk rolls back both, so the
            // campaign keeps its previous ordering.
            result = -1;       
            CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
            errorMessage = "SQLException: " + e.getMessage();       
        	try {
        		if (connection != null) connection.rollback();
        	}
        	catch(SQLException ee) {
	            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
	            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","******************* COULDN'T ROLLBACK !!! ******************");
	            errorMessage = "COULDN'T ROLLBACK !!!";
        	}
        	
		} 
        catch (Exception e) {
            result = -1;       
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","sql connection lost: " + e.toString());
            errorMessage = "sql connection lost: " + e.toString();            
            e.printStackTrace();
        	try {
        		connection.rollback();
        	}
        	catch(SQLException ee) {
	            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
	            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","******************* COULDN'T ROLLBACK !!! ******************");
	            errorMessage = "COULDN'T ROLLBACK !!!";
        	}
        } 
        finally {
        	try {
        		if (connection != null) {
                    connection.setAutoCommit(true);
                }
        	} 
        	catch (SQLException sqle) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException resetting autoCommit: " + sqle.getMessage());                                
        	}
        	
        	if (statement != null) {
				try {
					statement.close();
				} 
				catch (SQLException e) {
		            result = -1;       
		            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
		            errorMessage = "SQLException: " + e.getMessage();       
				}
			}
        }
            
        AppContext.connectionFactory.freeConnection(connection);
        
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","result (id inserted, nb of rows inserted etc.): " + result);
        
		if (errorMessage != null) {
            return com.zenrano.xapiserver.ApiResponses.error(errorMessage);
		} 
		else {
			return com.zenrano.xapiserver.ApiResponses.successResponse();
		}
		
    }
 
    
    /**
     * Rewrites testcase_index for testcases of testId in one transaction. Each key of
     * testcaseOrders is a case id as an Integer and its value the new index as a String. Returns a
     * success or error response.
     */
    public String affectTestTestcasesOrders(Hashtable testcaseOrders, String testId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "TRANSACTIONAL OPERATION: transactional_affectTestTestcasesOrders_API");
        
        int result = 0;
        Connection connection = null;
        Statement statement = null;
        
        String errorMessage = null;
        
        try {
        	connection = AppContext.connectionFactory.getConnection();
        	
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "setting autoCommit to false...");
            connection.setAutoCommit(false);
            
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "--- TRANSACTIONAL OPERATION BEGIN ---");
            statement = connection.createStatement();
         
            // For databaseType 1 or 4, the unique key over (case_id, test_id, testcase_index) is
            // dropped and recreated with the same columns before any update. A failure of either
            // ALTER lands in the SQLException handler before any index is changed.
            if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "WORKAROUND: DROP UNIQUE KEY");
                statement.execute("ALTER TABLE table_case DROP INDEX case_UK_1");
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "WORKAROUND: CREATE UNIQUE KEY");
                statement.execute("ALTER TABLE table_case ADD CONSTRAINT case_UK_1 UNIQUE (case_id, test_id, testcase_index)");
            }
      
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "    updating test testcases order...");
            
            // Hashtable enumeration order is unspecified, so updates run in no defined order. Each
            // one touches only the row matching test_id and case_id.
            Enumeration tmpEnum = testcaseOrders.keys();
            while (tmpEnum.hasMoreElements()) {
                // Keys must be Integer and values String; other types throw ClassCastException,
                // which the generic catch handles with a rollback. The int is boxed again for get,
                // so the lookup uses an equal Integer key.
                int caseId = (int) ((Integer) tmpEnum.nextElement()).intValue();
                String newTestcaseOrder = (String) testcaseOrders.get(caseId);

        	    // replaceAll turns the value placeholders into ? marks. executePreparedUpdate
        	    // binds them as new index, testId, case id, matching their order in the text: SET
        	    // value, test_id, case_id.
        	    String sqlQuery_s = "UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field1_name# = #reference_field1_value# AND #reference_field2_name# = #reference_field2_value#";
				sqlQuery_s = sqlQuery_s.replaceFirst("#table_name#", "table_case");
        	    sqlQuery_s = sqlQuery_s.replaceAll("#field_name#","testcase_index").replaceAll("#field_value#", "?");
        	    sqlQuery_s = sqlQuery_s.replaceAll("#reference_field1_name#","test_id").replaceAll("#reference_field1_value#","?").replaceAll("#reference_field2_name#","case_id").replaceAll("#reference_field2_value#","?");
        	    // result sums the rows updated across all keys. A key with no matching row adds 0
        	    // and is not reported.
        	    result += executePreparedUpdate(connection, sqlQuery_s, newTestcaseOrder, testId, ""+ caseId);
            }
			
		    if (result == -1) {
		    	CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","    couldn't update test testcases order"); 
		    	errorMessage = "couldn't update test testcases order";
		    }
			
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "    committing the transaction...");
            connection.commit();
            
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "--- TRANSACTIONAL OPERATION END ---");
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "setting autoCommit to true...");
            connection.setAutoCommit(true);

        	if (statement != null) {
				try {
					statement.close();
				} 
				catch (SQLException e) {
		            result = -1;       
		            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
		            errorMessage = "SQLException: " + e.getMessage();       
				}
			}
		} 
        catch (SQLException e) {
            // Any failed update rolls back all index changes made so far in this call.
            result = -1;       
            CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
            errorMessage = "SQLException: " + e.getMessage();       
        	try {
        		CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","rollbacking...");        		
        		if (connection != null) connection.rollback();
        	}
        	catch(SQLException ee) {
	            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
	            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","******************* COULDN'T ROLLBACK !!! ******************");
	            errorMessage = "COULDN'T ROLLBACK !!!";
        	}
        	
		} 
        catch (Exception e) {
            result = -1;       
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","sql connection lost: " + e.toString());
            errorMessage = "sql connection lost: " + e.toString();            
            e.printStackTrace();
        	try {
        		CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","rollbacking...");        		
        		connection.rollback();
        	}
        	catch(SQLException ee) {
	            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
	            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","******************* COULDN'T ROLLBACK !!! ******************");
	            errorMessage = "COULDN'T ROLLBACK !!!";
        	}
        } 
        finally {
        	try {
        		if (connection != null) {
                    connection.setAutoCommit(true);
                }
        	} 
        	catch (SQLException sqle) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException resetting autoCommit: " + sqle.getMessage());                                
        	}
        	
        	if (statement != null) {
				try {
					statement.close();
				} 
				catch (SQLException e) {
		            result = -1;       
		            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
		            errorMessage = "SQLException: " + e.getMessage();       
				}
			}
        }
            
        AppContext.connectionFactory.freeConnection(connection);
        
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","result (id inserted, nb of rows inserted etc.): " + result);
        
		if (errorMessage != null) {
            return com.zenrano.xapiserver.ApiResponses.error(errorMessage);
		} 
		else {
			return com.zenrano.xapiserver.ApiResponses.successResponse();
		}
		
    }
 
    
    /**
     * Same flow as the testcase ordering, applied to table_page. Keys are page ids as Integers and
     * values are new page_index strings, all scoped to channelId. Returns a success or error
     * response.
     */
    public String affectChannelPagesOrders(Hashtable pageOrders, String channelId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "TRANSACTIONAL OPERATION: transactional_affectChannelPagesOrders_API");
        
        int result = 0;
        Connection connection = null;
        Statement statement = null;
        
        String errorMessage = null;
        
        try {
        	connection = AppContext.connectionFactory.getConnection();
        	
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "setting autoCommit to false...");
            connection.setAutoCommit(false);
            
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "--- TRANSACTIONAL OPERATION BEGIN ---");
            statement = connection.createStatement();
         
            // For databaseType 1 or 4, the key page_UK_1 over (page_id, channel_id, page_index) is
            // dropped and recreated with the same columns before the updates.
            if (AppContext.databaseType == 1 || AppContext.databaseType == 4) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "WORKAROUND: DROP UNIQUE KEY");
                statement.execute("ALTER TABLE table_page DROP INDEX page_UK_1");
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "WORKAROUND: CREATE UNIQUE KEY");
                statement.execute("ALTER TABLE table_page ADD CONSTRAINT page_UK_1 UNIQUE (page_id, channel_id, page_index)");
            }
      
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "    updating channel pages order...");
            
            Enumeration tmpEnum = pageOrders.keys();
            while (tmpEnum.hasMoreElements()) {
                // Keys must be Integer and values String; the int is boxed again for the lookup.
                int pageId = (int) ((Integer) tmpEnum.nextElement()).intValue();
                String newPageOrder = (String) pageOrders.get(pageId);

        	    String sqlQuery_s = "UPDATE #table_name# SET #field_name# = #field_value# WHERE #reference_field1_name# = #reference_field1_value# AND #reference_field2_name# = #reference_field2_value#";
				sqlQuery_s = sqlQuery_s.replaceFirst("#table_name#", "table_page");
        	    sqlQuery_s = sqlQuery_s.replaceAll("#field_name#","page_index").replaceAll("#field_value#", "?");
        	    sqlQuery_s = sqlQuery_s.replaceAll("#reference_field1_name#","channel_id").replaceAll("#reference_field1_value#","?").replaceAll("#reference_field2_name#","page_id").replaceAll("#reference_field2_value#","?");
        	    // The bind order is new index, channelId, page id, matching the SET value,
        	    // channel_id and page_id placeholders.
        	    result += executePreparedUpdate(connection, sqlQuery_s, newPageOrder, channelId, ""+ pageId);
            }
			
		    if (result == -1) {
		    	CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","    couldn't update channel pages order"); 
		    	errorMessage = "couldn't update channel pages order";
		    }
			
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "    committing the transaction...");
            connection.commit();
            
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "--- TRANSACTIONAL OPERATION END ---");
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "setting autoCommit to true...");
            connection.setAutoCommit(true);

        	if (statement != null) {
				try {
					statement.close();
				} 
				catch (SQLException e) {
		            result = -1;       
		            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
		            errorMessage = "SQLException: " + e.getMessage();       
				}
			}
		} 
        catch (SQLException e) {
            result = -1;       
            CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
            errorMessage = "SQLException: " + e.getMessage();       
        	try {
        		// The rollback undoes every page index update made so far in this call.
        		CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","rollbacking...");        		
        		if (connection != null) connection.rollback();
        	}
        	catch(SQLException ee) {
	            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
	            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","******************* COULDN'T ROLLBACK !!! ******************");
	            errorMessage = "COULDN'T ROLLBACK !!!";
        	}
        	
		} 
        catch (Exception e) {
            result = -1;       
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","sql connection lost: " + e.toString());
            errorMessage = "sql connection lost: " + e.toString();            
            e.printStackTrace();
        	try {
        		CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","rollbacking...");        		
        		connection.rollback();
        	}
        	catch(SQLException ee) {
	            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
	            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","******************* COULDN'T ROLLBACK !!! ******************");
	            errorMessage = "COULDN'T ROLLBACK !!!";
        	}
        } 
        finally {
        	try {
        		if (connection != null) {
                    connection.setAutoCommit(true);
                }
        	} 
        	catch (SQLException sqle) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException resetting autoCommit: " + sqle.getMessage());                                
        	}
        	
        	if (statement != null) {
				try {
					statement.close();
				} 
				catch (SQLException e) {
		            result = -1;       
		            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","SQLException: " + e.getMessage());
		            errorMessage = "SQLException: " + e.getMessage();       
				}
			}
        }
            
        AppContext.connectionFactory.freeConnection(connection);
        
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","result (id inserted, nb of rows inserted etc.): " + result);
        
		// A recorded error wins; otherwise the generic success response is returned, whatever the
		// summed row count.
		if (errorMessage != null) {
            return com.zenrano.xapiserver.ApiResponses.error(errorMessage);
		} 
		else {
			return com.zenrano.xapiserver.ApiResponses.successResponse();
		}
		
    }
 
}
