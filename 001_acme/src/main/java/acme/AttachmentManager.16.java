package acme;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CSqlUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.w3c.dom.Document;

public class AttachmentManager implements ReportExportable{

	/**
	 * Handles the uploading of an attachment, either in the SMB file system or in the database.
	 */
	public int storeAttachment(HttpSession session, HttpServletRequest request, String tableName, String id, String attachmentName, int size, String revision){

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "committing " + tableName + " attachment " + id + "...");
		String queryString = "";
		String currentDate = CSqlUtils.dateTime(CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance()), AppContext.databaseTypeId);
		int executionReturnedValue = -1;

		if (AppContext.settings.getAttachmentsStandardAttachmentMaxSize() != 0 && size > AppContext.settings.getAttachmentsStandardAttachmentMaxSize()){
			CTraceUtils.trace((short) 1,
					AppContext.logLevel,
					true,
					"[thread utils  ]  ",
					"attachment not uploaded because it exceeds the limit set by the server configuration: " +
							size +
							" > " +
							AppContext.settings.getAttachmentsStandardAttachmentMaxSize() +
							" (bytes)");
			return executionReturnedValue;
		}

		switch (AppContext.attachmentsLocationId){

			// SMB FILE SYSTEM
			case 2: {
				if (AppContext.smbFactory != null) {

					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "updating attachment " + id + " in the SMB file system...");
					int errorCode = AppContext.smbFactory.uploadFile_API(request, ActionLabels.getAttachmentsPath(tableName) + id + "_" + attachmentName + "_r" + revision);
					if (errorCode == 1) {

						// uploading succeeded
						String authorId = "" + session.getAttribute("user_id");

						String executionQuery = CSqlUtils.computeStatement(
								"INSERT INTO #table_name# (attachment_id, attachment_data, date_submitted, size_data, author_id, revision, storage)"
										+ " VALUES (#attachment_id#, '', #date_submitted#, #size_data#, #author_id#, #revision#, #storage#)",
								new String[][]{
										{"#table_name#", tableName + "_attach_data"},
										{"#attachment_id#", "" + id},
										{"#date_submitted#", currentDate},
										{"#size_data#", "" + size},
										{"#author_id#", authorId},
										{"#revision#", revision},
										{"#storage#", "" + AppContext.attachmentsLocationId}
								});

						executionReturnedValue = executeSqlQuery((short) 1, executionQuery, "attachment_id");
						if (executionReturnedValue <= 0) {
							return -1;
						}
					} else {

						//upload failed because of file connection issues

						// removing attachment from DB
						Vector<Integer> integers = new Vector<Integer>();
						integers.add(Integer.parseInt(id));
						ServiceLocator.getDataService().deleteAttachments(integers, tableName);

						CTraceUtils.trace((short) 1,
								AppContext.logLevel,
								true,
								"[thread utils  ]  ",
								"attachment not uploaded because of some networking issue!");
						return -1;
					}
				} else {
					CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "Null samba factory!");
				}
				break;
			}

			// DEFAULT: DATABASE
			default: {

				// DATABASE
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "updating attachment " + id + " in the database...");
				String authorId = "" + session.getAttribute("user_id");
				Connection connection = null;
				PreparedStatement preparedStatement = null;

				try {

					queryString =
							CSqlUtils.computeStatement(
									"INSERT INTO #table_name# (attachment_id, attachment_data, date_submitted, size_data, author_id, revision, storage)"
											+ " VALUES (#attachment_id#, ?, #date_submitted#, #size_data#, #author_id#, #revision#, #storage#)",
									new String[][]{
											{"#table_name#", tableName + "_attach_data"},
											{"#attachment_id#", "" + id},
											{"#date_submitted#", currentDate},
											{"#size_data#", "" + size},
											{"#author_id#", authorId},
											{"#revision#", revision},
											{"#storage#", "" + AppContext.attachmentsLocationId}
									});

					connection = AppContext.connectionFactory.getConnection();

					int currentTransactionIsolationLevel = connection.getTransactionIsolation();
					if (currentTransactionIsolationLevel != Connection.TRANSACTION_READ_COMMITTED) {
						CTraceUtils.trace((short) 3,
								AppContext.logLevel,
								true,
								"[thread utils  ]  ",
								"current isolation level: " +
										currentTransactionIsolationLevel +
										" (1=READ_UNCOMMITTED, 2=READ_COMMITTED, 4=REPEATABLE_READ, 8=SERIALIZABLE)");
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "setting isolation level to READ_COMMITTED...");
						connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
					}

					preparedStatement = connection.prepareStatement(queryString);
					executionReturnedValue = executeUploadStatement(preparedStatement, request, size);

					if (currentTransactionIsolationLevel != Connection.TRANSACTION_READ_COMMITTED) {
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "setting back isolation level to " +
												currentTransactionIsolationLevel +
												" (1=READ_UNCOMMITTED, 2=READ_COMMITTED, 4=REPEATABLE_READ, 8=SERIALIZABLE)...");
						connection.setTransactionIsolation(currentTransactionIsolationLevel);
					}

					if (executionReturnedValue < 0) {
						AppContext.connectionFactory.freeConnection(connection);
						return -1;
					}
				} catch(Exception e){
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "Exception: " + e.getMessage());
					AppContext.connectionFactory.freeConnection(connection);
					return -1;
				}

				AppContext.connectionFactory.freeConnection(connection);
				break;
			}
		}

		// attachment uploading succeeded

		// updating attachment's last modified date
		ServiceLocator.getDataService().updateLastModified(tableName + "_attach", "attachment_id", "" + id);

		// marking as latest revision
		executionReturnedValue = ServiceLocator.getRevisionService().tagRevision(tableName, "" + id, revision, "10");
		if (executionReturnedValue < 0) {
			return executionReturnedValue;
		}

		return Integer.parseInt(id);
	}
	
	/**
	 * Copies the record of an attachment, given its id, to the given parent. The insert depends on the database type.
	 */
	public int copyAttachment(String tableName, String idName, String parentId, String id){

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying attachment " + id + "...");

		String queryString = null;
		int executionReturnedValue = -1;

		if (AppContext.databaseTypeId == 1 || AppContext.databaseTypeId == 4 || AppContext.databaseTypeId == 3){
			queryString = CSqlUtils.computeStatement(
					"INSERT INTO #table_name#_attach (#id_name#, attachment_name, locked_by, hidden)"
							+ "    SELECT #parent_id#, attachment_name, locked_by, hidden"
							+ "    FROM #table_name#_attach"
							+ "    WHERE attachment_id=#attachment_id#",
					new String[][]{
							{"#table_name#", tableName},
							{"#id_name#", idName},
							{"#attachment_id#", id},
							{"#parent_id#", parentId}
					});
			executionReturnedValue = executeSqlQuery((short) 1, queryString, "attachment_id");
		}
		else if (AppContext.databaseTypeId == 2){
			String sequenceName = tableName.substring(tableName.indexOf("_") + 1) + "_attach";

			queryString = CSqlUtils.computeStatement(
					"INSERT INTO #table_name#_attach (#id_name#, attachment_name, locked_by, hidden)"
							+ "    SELECT #parent_id#, attachment_name, locked_by, hidden"
							+ "    FROM #table_name#_attach"
							+ "    WHERE attachment_id=#attachment_id#",
					new String[][]{
							{"#table_name#", tableName},
							{"#id_name#", idName},
							{"#attachment_id#", id},
							{"#parent_id#", parentId}
					});
			executionReturnedValue = executeInsertReturningId((short) 1, queryString, "SEQ_" + sequenceName, false);
		}

		return executionReturnedValue;
	}

	/**
	 * Copies the current contents of an attachment, given its id, to another attachment as its first revision.
	 * Attachments stored in the SMB file system are copied there as well.
	 */
	public int copyAttachmentContents(String tableName, String copiedAttachmentId, String attachmentId){

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "copying attachment contents of attachment " + attachmentId + "...");

		int dataId = -1;
		String queryString = null;

		if (AppContext.databaseTypeId == 1 || AppContext.databaseTypeId == 4 || AppContext.databaseTypeId == 3){

			queryString = CSqlUtils.computeStatement(
					"INSERT INTO #table_name#_attach_data (attachment_id, attachment_data, date_submitted, size_data, author_id, revision, storage)"
							+ "    SELECT #copied_attachment_id#, attachment_data, date_submitted, size_data, author_id, '1', storage"
							+ "    FROM #table_name#_attach_data, #table_name#_attach_data_tag"
							+ "    WHERE #table_name#_attach_data.data_id = #table_name#_attach_data_tag.data_id"
							+ "    AND attachment_id=#attachment_id#"
							+ "    AND tag_id = 10",
					new String[][]{
							{"#table_name#", tableName},
							{"#attachment_id#", attachmentId},
							{"#copied_attachment_id#", copiedAttachmentId}
					});
			dataId = executeSqlQuery((short) 1, queryString, "data_id");
		}
		else if (AppContext.databaseTypeId == 2){

			String sequenceName = tableName.substring(tableName.indexOf("_") + 1) + "_attach_data";
			queryString = CSqlUtils.computeStatement(
					"INSERT INTO #table_name#_attach_data (attachment_id, attachment_data, date_submitted, size_data, author_id, revision, storage)"
							+ "    SELECT #copied_attachment_id#, attachment_data, date_submitted, size_data, author_id, '1', storage"
							+ "    FROM #table_name#_attach_data, #table_name#_attach_data_tag"
							+ "    WHERE #table_name#_attach_data.data_id = #table_name#_attach_data_tag.data_id"
							+ "    AND attachment_id=#attachment_id#"
							+ "    AND tag_id = 10",
					new String[][]{
							{"#table_name#", tableName},
							{"#attachment_id#", attachmentId},
							{"#copied_attachment_id#", copiedAttachmentId}
					});
			dataId = executeInsertReturningId((short) 1, queryString, "SEQ_" + sequenceName, false);
		}

		if (dataId < 0) {
			ConnectionRecovery.showSqlAccessError();
			return -1;
		}

		// if attachments are stored in the SMB file system, they must be also copied there
		String currentRevision = "1";

		queryString = "SELECT attachment_name, revision, storage FROM #table_name#_attach, #table_name#_attach_data, #table_name#_attach_data_tag WHERE #table_name#_attach.attachment_id=#attachment_id# AND #table_name#_attach.attachment_id=#table_name#_attach_data.attachment_id AND #table_name#_attach_data.data_id=#table_name#_attach_data_tag.data_id AND #table_name#_attach_data_tag.tag_id=#current_timetag_id#".replaceAll("#current_timetag_id#", "10");
		queryString = CSqlUtils.computeStatement(
				queryString,
				new String[][]{
						{"#table_name#", tableName},
						{"#attachment_id#", attachmentId}
				});

		// retrieving attachment's location
		queryString = ServiceLocator.getQueryService().executeXmlQuery((short) 570, queryString, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><objects>", "</objects>");

		// building chunk document
		Document document = CXmlDocumentFactory.createXMLDoc(queryString);
		String attachmentName = CXmlDocumentFactory.getNodeStringValueFromXPath(document, "//object/@name");
		int revision = CXmlDocumentFactory.getNodeIntegerValueFromXPath(document, "//object/@revision");
		int attachmentLocationId = CXmlDocumentFactory.getNodeIntegerValueFromXPath(document, "//object/@storage");

		// copying in the SMB file system
		if (attachmentLocationId == 2){
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "downloading " + tableName + " attachment " + attachmentId + " from the SMB file system...");
			if (AppContext.smbFactory != null){
				int errorCode = 0;
				String originFile = ActionLabels.getAttachmentsPath(tableName) + attachmentId + "_" + attachmentName + "_r" + revision;
				String targetFile = ActionLabels.getAttachmentsPath(tableName) + copiedAttachmentId + "_" + attachmentName + "_r" + currentRevision;
				try {
					errorCode = AppContext.smbFactory.copyFile(originFile, targetFile);
					if (errorCode != 1){
						// copying failed
						return -1;
					}
				} catch (Exception e) {
					return -1;
				}
			}
			else{
				CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "Null samba factory!");
			}
		}

		// marking as latest revision
		if (ServiceLocator.getRevisionService().tagRevision(tableName, copiedAttachmentId, currentRevision, "10") <= 0) {
			ConnectionRecovery.showSqlAccessError();
			return -1;
		}

		// everything went OK
		return dataId;
	}

	// Streams the uploaded "file" part into the statement's first parameter, executes the statement and closes it.
	public int executeUploadStatement(PreparedStatement preparedStatement, HttpServletRequest request, int size) {

		int result = -1;
		InputStream inputStream = null;

		try {

			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "executing prepared statement for uploading attachment...");
			Part attachmentPart = request.getPart("file");
			if (attachmentPart != null){
				String introString = attachmentPart.getHeader("content-disposition");
				try {
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "- attachment name           : " + introString.substring(introString.indexOf("filename=\"")).split("\"")[1]);
				}
				catch (Exception e){
				}
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "- attachment size (passed)  : " + size);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "- attachment size (measured): " + attachmentPart.getSize());
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "- attachment type           : " + attachmentPart.getContentType());
			}

			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "getting part's stream...");
			inputStream = attachmentPart.getInputStream();

			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "setting stream's as binary...");
			preparedStatement.setBinaryStream(1, inputStream, attachmentPart.getSize());

			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "executing prepared statement...");
			result = preparedStatement.executeUpdate();

		} catch (SQLException e) {

			result = -1;
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException !!!");
			CTraceUtils.trace((short) 1,
					AppContext.logLevel,
					true,
					"[thread utils  ]  ",
					"> CreateEngine: executeSQLPreparedStatement_API(PreparedStatement preparedStatement, HttpServletRequest request, int size)");

			// socket write error
			if (e.getMessage().indexOf("socket write error") >= 0 ||
					e.getMessage().indexOf("Connection reset by peer") >= 0)
			{
				CTraceUtils.trace((short) 1,
						AppContext.logLevel,
						true,
						"[thread utils  ]  ",
						"attachment not uploaded because it exceeds the limit set by the database server configuration > [check the database server]");
			}
			else if (e instanceof SQLIntegrityConstraintViolationException){
				CTraceUtils.trace((short) 1,
						AppContext.logLevel,
						true,
						"[thread utils  ]  ",
						"the item being edited very likely does not exist anymore");
			}
			else {
				e.printStackTrace();
				ConnectionRecovery.promptRestartOnSqlError();
			}

		} catch (Exception e) {
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "sql connection lost");
			e.printStackTrace();

		} finally {

			if (inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					result = -1;
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage());
				}
			}

			if (preparedStatement != null){
				try{
					preparedStatement.close();
				}
				catch (SQLException e){
					result = -1;
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage());
				}
			}
		}

		return result;
	}




}
