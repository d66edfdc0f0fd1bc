package acme;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CSqlUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;

public class AttachmentManager implements ReportExportable
{
	public int uploadAttachment ( PreparedStatement preparedStatement, File file )
	{
		FileInputStream fis = null;
		
		int result = -1;
		
		try
		{
			CTraceUtils.trace ( (short) 4, GlobalSettings2.traceThreshold, true, "[thread utils  ]  ", "executing prepared statement for uploading attachment..." );
			CTraceUtils.trace ( (short) 3, GlobalSettings2.traceThreshold, true, "[thread utils  ]  ", "- attachment name: " + file.getName() );
			CTraceUtils.trace ( (short) 3, GlobalSettings2.traceThreshold, true, "[thread utils  ]  ", "- attachment size: " + file.length() );
				
			fis = new FileInputStream(file);
		    
		    CTraceUtils.trace ( (short) 3, GlobalSettings2.traceThreshold, true, "[thread utils  ]  ", "setting stream's as binary..." );
		    
		    CTraceUtils.trace ( (short) 3, GlobalSettings2.traceThreshold, true, "[thread utils  ]  ", "- attachment size: " + fis.available() );
		    preparedStatement.setBinaryStream(1, fis, fis.available() );
		   
		    CTraceUtils.trace ( (short) 3, GlobalSettings2.traceThreshold, true, "[thread utils  ]  ", "executing prepared statement..." );
		    
		    result = preparedStatement.executeUpdate();
		}
		catch (SQLException e) 
		{
		    CTraceUtils.trace ( (short) 1, GlobalSettings2.traceThreshold, true, "[thread utils  ]  ", "SQLException !!!" );
		    
		    CTraceUtils.trace ( (short) 1, GlobalSettings2.traceThreshold, true, "[thread utils  ]  ", "> CreateEngine: executeSQLPreparedStatement(PreparedStatement preparedStatement, File file)" );
		    
		    if ( e.getMessage().indexOf ( "socket write error" ) >= 0 || e.getMessage().indexOf ( "Connection reset by peer" ) >= 0 )
		    {
		    	XStudioUtilities.notifyConnectionReset();
		    	
		    	CTraceUtils.trace ( (short) 1, GlobalSettings2.traceThreshold, true, "[thread utils  ]  ", "file not uploaded because it exceeds the limit set by the database server configuration: " + file.length() + " > [check the database server]" );
		    	
		    	result = -1;
		    } else {
		    	if ( e instanceof SQLIntegrityConstraintViolationException )
		    	{
		    		CTraceUtils.trace ( (short) 1, GlobalSettings2.traceThreshold, true, "[thread utils  ]  ", "the item being edited very likely does not exist anymore" );
		    		
		    		result = -1;
		    	}
		    	else
		    	{
		    		e.printStackTrace();
		    		
		    		XStudioUtilities.notifySqlError();
		    		
		    		result = -1;
		    	}
		    }
		}
		catch (Exception e) {
		    CTraceUtils.trace ( (short) 1, GlobalSettings2.traceThreshold, true, "[thread utils  ]  ", "sql connection lost" );
		    
		    e.printStackTrace();
		    
		    XStudioUtilities.notifySqlError();
		    
		    result = -1;
		}
		finally {
			
			if ( fis != null )
			{
				try {
					fis.close();
				} catch (IOException e) {
					CTraceUtils.trace ( (short) 1, GlobalSettings2.traceThreshold, true, "[thread utils  ]  ", "SQLException: " + e.getMessage() );
					
					XStudioUtilities.notifySqlError();
					
					result = -1;
				}
			}
			
			if ( preparedStatement != null )
			{
				try {
					preparedStatement.close();
				} catch (SQLException e) {
					CTraceUtils.trace ( (short) 1, GlobalSettings2.traceThreshold, true, "[thread utils  ]  ", "SQLException: " + e.getMessage() );
					
					XStudioUtilities.notifySqlError();
					
					result = -1;
				}
			}
			
		}
		
		return result;
	}
	
	public int uploadAttachmentPair ( PreparedStatement preparedStatement, File file1, File file2 )
	{
		FileInputStream fis = null;
		FileInputStream fis2 = null;
		
		int result = -1;
		
		try
		{
			CTraceUtils.trace ( (short) 4, GlobalSettings2.traceThreshold, true, "[sql query eng ]  ", "executing prepared statement for uploading attachment..." );
				
			fis = new FileInputStream(file1);
		    preparedStatement.setBinaryStream(1, fis, fis.available() );
		    
		    fis2 = new FileInputStream(file2);
		    preparedStatement.setBinaryStream(2, fis2, fis2.available() );
		   
		    result = preparedStatement.executeUpdate();
		}
		catch (SQLException e) 
		{
		    CTraceUtils.trace ( (short) 1, GlobalSettings2.traceThreshold, true, "[thread utils  ]  ", "SQLException !!!" );
		    
		    CTraceUtils.trace ( (short) 1, GlobalSettings2.traceThreshold, true, "[thread utils  ]  ", "> CreateEngine: executeSQLPreparedStatement2(PreparedStatement preparedStatement, File file1, File file2)" );
		    
		    if ( e.getMessage().indexOf ( "socket write error" ) >= 0 || e.getMessage().indexOf ( "Connection reset by peer" ) >= 0 )
		    {
		    	XStudioUtilities.notifyConnectionReset();
		    	
		    	CTraceUtils.trace ( (short) 1, GlobalSettings2.traceThreshold, true, "[thread utils  ]  ", "file not uploaded because it exceeds the limit set by the database server configuration: " + file1.length() + "/" + file2.length() + " > [check the database server]" );
		    	
		    	result = -1;
		    } else {
		    	if ( e instanceof SQLIntegrityConstraintViolationException )
		    	{
		    		CTraceUtils.trace ( (short) 1, GlobalSettings2.traceThreshold, true, "[thread utils  ]  ", "the item being edited very likely does not exist anymore" );
		    		
		    		result = -1;
		    	}
		    	else
		    	{
		    		e.printStackTrace();
		    		
		    		XStudioUtilities.notifySqlError();
		    		
		    		result = -1;
		    	}
		    }
		}
		catch (Exception e) {
		    CTraceUtils.trace ( (short) 1, GlobalSettings2.traceThreshold, true, "[thread utils  ]  ", "sql connection lost" );
		    
		    e.printStackTrace();
		    
		    XStudioUtilities.notifySqlError();
		    
		    result = -1;
		}
		finally {
			
			if ( fis != null )
			{
				try {
					fis.close();
				} catch (IOException e) {
					CTraceUtils.trace ( (short) 1, GlobalSettings2.traceThreshold, true, "[thread utils  ]  ", "SQLException: " + e.getMessage() );
					
					XStudioUtilities.notifySqlError();
					
					result = -1;
				}
			}
			
			if ( fis2 != null )
			{
				try {
					fis2.close();
				} catch (IOException e) {
					CTraceUtils.trace ( (short) 1, GlobalSettings2.traceThreshold, true, "[thread utils  ]  ", "SQLException: " + e.getMessage() );
					
					XStudioUtilities.notifySqlError();
					
					result = -1;
				}
			}
			
			if ( preparedStatement != null )
			{
				try {
					preparedStatement.close();
				} catch (SQLException e) {
					CTraceUtils.trace ( (short) 1, GlobalSettings2.traceThreshold, true, "[thread utils  ]  ", "SQLException: " + e.getMessage() );
					
					XStudioUtilities.notifySqlError();
					
					result = -1;
				}
			}
			
		}
		
		return result;
	}
	
	public int insertSignature ( short version, String type, String id, String dateSubmitted, String userID, String userName, String shortPath, String parsedSHA1, File blobToken, String consentName, String empowermentNames, String details, String mediumPath, String adpMappings, File encToken )
	{
		int result = -1;
		
		CTraceUtils.trace ( (short) 3, GlobalSettings2.traceThreshold, true, "[thread utils  ]  ", "creating signature on " + ExportScope.describeItem ( Short.parseShort ( type ), Integer.parseInt ( id ) ) + " ..." );
		
		String insert = "INSERT INTO table_signature (version, type, id, date_submitted, user_id, user_name, title_name, text_token, blob_token, consent_name, usergroup_names, details, revision, digest, encrypted) VALUES (#version#, #type#, #id#, #date_submitted#, #user_id#, #user_name#, #title_name#, #text_token#, ?, #consent_name#, #usergroup_names#, #details#, #revision#, #digest#, ?)";
		String insert2 = "INSERT INTO table_signature (version, type, id, date_submitted, user_id, user_name, title_name, text_token, blob_token, consent_name, usergroup_names, details, revision, digest, encrypted) VALUES (#version#, #type#, #id#, #date_submitted#, #user_id#, #user_name#, #title_name#, #text_token#, '', #consent_name#, #usergroup_names#, #details#, #revision#, #digest#, ?)";
		
		Connection c = null;
		PreparedStatement preparedStatement2TryCatchBlock = null;
		
		try 
		{
			String user_name = "'" + SqlEscaper.escape ( userName ) + "'";
			String title_name = "'" + SqlEscaper.escape ( shortPath ) + "'";
			String details2 = "'" + SqlEscaper.escape ( details ) + "'";
			String consent_name = "'" + SqlEscaper.escape ( consentName ) + "'";
			String usergroup_names = "'" + SqlEscaper.escape ( empowermentNames ) + "'";
			String text_token = "'" + SqlEscaper.escape ( parsedSHA1 ) + "'";
			
			String digest = "'" + SqlEscaper.escape ( adpMappings ) + "'";
			
			String revision = "'" + SqlEscaper.escape ( mediumPath ) + "'";
			
			userID = String.valueOf ( Integer.parseInt ( userID.trim() ) );
			
			if ( blobToken != null )
			{
				insert = CSqlUtils.computeStatement ( insert, new String[][] { { "#version#", version + "" }, { "#type#", type }, { "#id#", id }, { "#date_submitted#", CSqlUtils.dateTime ( dateSubmitted, GlobalSettings2.databaseType ) }, { "#user_id#", userID }, { "#user_name#", user_name }, { "#title_name#", title_name }, { "#text_token#", text_token }, { "#consent_name#", consent_name }, { "#usergroup_names#", usergroup_names }, { "#details#", details2 }, { "#revision#", revision }, { "#digest#", digest } } );	
				
				c = GlobalSettings2.connectionFactory.getConnection();
					
				preparedStatement2TryCatchBlock = c.prepareStatement ( insert );
					
				result = uploadAttachmentPair ( preparedStatement2TryCatchBlock, blobToken, encToken );
			} else {
				insert2 = CSqlUtils.computeStatement ( insert2, new String[][] { { "#version#", version + "" }, { "#type#", type }, { "#id#", id }, { "#date_submitted#", CSqlUtils.dateTime ( dateSubmitted, GlobalSettings2.databaseType ) }, { "#user_id#", userID }, { "#user_name#", user_name }, { "#title_name#", title_name }, { "#text_token#", text_token }, { "#consent_name#", consent_name }, { "#usergroup_names#", usergroup_names }, { "#details#", details2 }, { "#revision#", revision }, { "#digest#", digest } } );	
				
				c = GlobalSettings2.connectionFactory.getConnection();
				
				preparedStatement2TryCatchBlock = c.prepareStatement ( insert2 );
				
				result = uploadAttachment ( preparedStatement2TryCatchBlock, encToken );
			}
		} catch (Exception e) {
			
			CTraceUtils.trace ( (short) 1, GlobalSettings2.traceThreshold, true, "[thread utils  ]  ", "Exception: " + e.getMessage() );
			
			GlobalSettings2.connectionFactory.freeConnection ( c );
			
			result = -1;
			
			return result;
		}
		
		GlobalSettings2.connectionFactory.freeConnection ( c );
		
		return result;
	}
	
	public int insertEncodedSignature ( short version, String type, String id, String dateSubmitted, String userID, String userName, String shortPath, String parsedSHA1, File blobToken, String consentName, String empowermentNames, String details, String mediumPath, String adpMappings, File encToken )
	{
		int result = -1;
		
		CTraceUtils.trace ( (short) 3, GlobalSettings2.traceThreshold, true, "[thread utils  ]  ", "creating signature on " + ExportScope.describeItem ( Short.parseShort ( type ), Integer.parseInt ( id ) ) + " ..." );
		
		String insert = "INSERT INTO table_signature (version, type, id, date_submitted, user_id, user_name, title_name, text_token, blob_token, consent_name, usergroup_names, details, revision, digest, encrypted) VALUES (#version#, #type#, #id#, #date_submitted#, #user_id#, #user_name#, #title_name#, #text_token#, ?, #consent_name#, #usergroup_names#, #details#, #revision#, #digest#, ?)";
		String insert2 = "INSERT INTO table_signature (version, type, id, date_submitted, user_id, user_name, title_name, text_token, blob_token, consent_name, usergroup_names, details, revision, digest, encrypted) VALUES (#version#, #type#, #id#, #date_submitted#, #user_id#, #user_name#, #title_name#, #text_token#, '', #consent_name#, #usergroup_names#, #details#, #revision#, #digest#, ?)";
		
		Connection c = null;
		PreparedStatement preparedStatement2TryCatchBlock = null;
		
		try 
		{
			String user_name = "'" + SqlEscaper.escape ( userName ) + "'";
			String title_name = "'" + SqlEscaper.escape ( shortPath ) + "'";
			String details2 = "'" + SqlEscaper.escape ( details ) + "'";
			String consent_name = "'" + SqlEscaper.escape ( consentName ) + "'";
			String usergroup_names = "'" + SqlEscaper.escape ( empowermentNames ) + "'";
			// the text token is stored as a byte array string
			String text_token = "'" + SqlEscaper.escape ( CConversionUtils.byteArrayToByteArrayString ( ByteConverter.toBytes ( parsedSHA1 ) ) ) + "'";
			
			String digest = "'" + SqlEscaper.escape ( adpMappings ) + "'";
			
			String revision = "'" + SqlEscaper.escape ( mediumPath ) + "'";
			
			userID = String.valueOf ( Integer.parseInt ( userID.trim() ) );
			
			if ( blobToken != null )
			{
				insert = CSqlUtils.computeStatement ( insert, new String[][] { { "#version#", version + "" }, { "#type#", type }, { "#id#", id }, { "#date_submitted#", CSqlUtils.dateTime ( dateSubmitted, GlobalSettings2.databaseType ) }, { "#user_id#", userID }, { "#user_name#", user_name }, { "#title_name#", title_name }, { "#text_token#", text_token }, { "#consent_name#", consent_name }, { "#usergroup_names#", usergroup_names }, { "#details#", details2 }, { "#revision#", revision }, { "#digest#", digest } } );	
				
				c = GlobalSettings2.connectionFactory.getConnection();
					
				preparedStatement2TryCatchBlock = c.prepareStatement ( insert );
					
				result = uploadAttachmentPair ( preparedStatement2TryCatchBlock, blobToken, encToken );
			} else {
				insert2 = CSqlUtils.computeStatement ( insert2, new String[][] { { "#version#", version + "" }, { "#type#", type }, { "#id#", id }, { "#date_submitted#", CSqlUtils.dateTime ( dateSubmitted, GlobalSettings2.databaseType ) }, { "#user_id#", userID }, { "#user_name#", user_name }, { "#title_name#", title_name }, { "#text_token#", text_token }, { "#consent_name#", consent_name }, { "#usergroup_names#", usergroup_names }, { "#details#", details2 }, { "#revision#", revision }, { "#digest#", digest } } );	
				
				c = GlobalSettings2.connectionFactory.getConnection();
				
				preparedStatement2TryCatchBlock = c.prepareStatement ( insert2 );
				
				result = uploadAttachment ( preparedStatement2TryCatchBlock, encToken );
			}
		} catch (Exception e) {
			
			CTraceUtils.trace ( (short) 1, GlobalSettings2.traceThreshold, true, "[thread utils  ]  ", "Exception: " + e.getMessage() );
			
			GlobalSettings2.connectionFactory.freeConnection ( c );
			
			result = -1;
			
			return result;
		}
		
		GlobalSettings2.connectionFactory.freeConnection ( c );
		
		return result;
	}
}
