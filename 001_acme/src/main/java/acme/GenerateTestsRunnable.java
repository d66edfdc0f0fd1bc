/*
 * Performs the database writes for residual campaigns and for merging campaign sessions, through a
 * shared update helper that borrows a pooled connection from AppContext.connectionFactory and
 * hands it back in finally. createResidualCampaign reads each source session's tests with their
 * latest result and filters them by a bit mask. The two instance methods walk vectors indexed
 * first by session and then by agent position. They insert instances into the merged session and
 * fill four caller-supplied hashtables that map old agent ids, names, instance names and instance
 * ids to merged ones. The status and timestamp helpers keep a two-level table per key and
 * testcase, and the copy and link methods duplicate attachments and defect links onto merged rows.
 */
package acme;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import com.zenrano.xcommon.utils.CTraceUtils;

/**
 * The copy and merge steps of the campaign handlers: residual campaigns, and the instances,
 * testcase executions and test results of merged campaign sessions.
 */
public class GenerateTestsRunnable
{
	/**
	 * Creates a campaign holding the tests of the source sessions (srcCampaigns holds their ids) whose latest result there (0 when
	 * none) has its bit set in the rules mask (bit 1 &lt;&lt; result). Returns the campaign id, or
	 * 0 when no test matches, or a negative code.
	 */
	public static int createResidualCampaign(String name, String description, int parentFolderId, Vector srcCampaigns, short residualRules)
	{
		// Collects test ids across all source sessions without duplicates, in the order first met:
		// sessions in vector order, then tests by their position in each session's campaign.
		Vector testIds = new Vector();
		for (int i = 0; i < srcCampaigns.size(); i++)
		{
			// For each test of the session's campaign, the subquery takes the latest result in
			// that session, newest timestamp first, with the higher result id breaking ties;
			// COALESCE turns a test with no result into 0.
			Vector rows = ServiceLocator.getSelectEngine().statRows("SELECT tc.test_id, COALESCE((SELECT te.test_exec_result FROM table_test_exec te"
					+ " WHERE te.campaign_session_id = s.campaign_session_id AND te.test_id = tc.test_id ORDER BY te.timestamp DESC, te.test_exec_id DESC LIMIT 1), 0)"
					+ " FROM table_sess s JOIN table_test_camp tc ON tc.campaign_id = s.campaign_id WHERE s.campaign_session_id = ? ORDER BY tc.position", "" + srcCampaigns.get(i));
			for (int j = 0; j < rows.size(); j++)
			{
				String[] row = (String[]) rows.get(j);
				Integer testId = Integer.valueOf(row[0]);
				// Keeps the test when the mask has the bit of its result set; e.g. residualRules 6
				// (binary 110) keeps results 1 and 2 and drops 0, so tests with no result are left
				// out.
				if ((residualRules & (1 << Integer.parseInt(row[1]))) != 0 && !testIds.contains(testId))
					testIds.add(testId);
			}
		}
		// No matching test means no campaign is created, and 0 is returned, which is neither an id
		// nor a failure code.
		if (testIds.isEmpty())
			return 0;
		// A non-positive id from the insert skips the test insertion and is passed straight back
		// to the caller.
		int campaignId = ServiceLocator.getAttachmentManager().insertCampaign(name, "" + parentFolderId, description, "1");
		// When attaching the tests reports no rows, -1 is returned instead of the id, though the
		// campaign row was already inserted.
		if (campaignId > 0 && ServiceLocator.getAttachmentManager().insertCampaignTests(testIds, "" + campaignId) <= 0)
			return -1;
		return campaignId;
	}

	/** keep everything: each instance of each session gets its own instance in the merged session */
	public static boolean copyObjectsAndInstances(Vector sessionIds, int mergedSessionId, Vector objectsFromSessions, Vector synchronizationsFromSessions,
			Vector instanceCountsFromSessions, Vector instancesFromSessions, Hashtable idsToMergedIds, Hashtable namesToMergedNames,
			Hashtable instanceNamesToMergedInstanceNames, Hashtable instanceIdsToMergedInstanceIds)
	{
		// Per agent id, the next free instance index in the merged session, so indexes keep
		// counting across sessions instead of restarting at 0.
		Hashtable nextIndexes = new Hashtable();
		for (int i = 0; i < sessionIds.size(); i++)
			for (int j = 0; j < ((Vector) objectsFromSessions.get(i)).size(); j++)
			{
				Integer agentId = (Integer) ((Vector) objectsFromSessions.get(i)).get(j);
				Vector instances = (Vector) ((Vector) instancesFromSessions.get(i)).get(j);
				for (int k = 0; k < instances.size(); k++)
				{
					// Example: agent 7 with two instances in session A and one in session B gets
					// indexes 0, 1 and 2 in the merged session.
					int index = nextIndexes.get(agentId) == null ? 0 : ((Integer) nextIndexes.get(agentId)).intValue();
					// The synchronization type comes from the source session's entry for this
					// agent, so each copied instance keeps its own session's setting.
					int newInstanceId = insertInstance(mergedSessionId, agentId.intValue(), index, ((Vector) synchronizationsFromSessions.get(i)).get(j));
					// Returns at the first failed insert; instances already inserted and mappings
					// already filled stay as they are.
					if (newInstanceId <= 0)
						return false;
					// The index advances only after a successful insert, so a failure leaves no
					// gap.
					nextIndexes.put(agentId, index + 1);
					mapObjectAndInstance(sessionIds.get(i), agentId, (Integer) instances.get(k), newInstanceId, index, idsToMergedIds, namesToMergedNames,
							instanceNamesToMergedInstanceNames, instanceIdsToMergedInstanceIds);
				}
			}
		return true;
	}

	/** one status: the n-th instance of an agent in every session is the n-th instance of that agent in the merged session */
	public static boolean mergeObjectsAndInstances(Vector sessionIds, int mergedSessionId, Vector objectsFromSessions, Vector synchronizationsFromSessions,
			Vector instanceCountsFromSessions, Vector instancesFromSessions, Hashtable idsToMergedIds, Hashtable namesToMergedNames,
			Hashtable instanceNamesToMergedInstanceNames, Hashtable instanceIdsToMergedInstanceIds, boolean mergeSimilarInstances)
	{
		// Key of a merged instance to its new instance id; mergedIndexes keeps the index that
		// instance got under the same key.
		Hashtable mergedInstances = new Hashtable();
		Hashtable mergedIndexes = new Hashtable();
		Hashtable nextIndexes = new Hashtable();
		for (int i = 0; i < sessionIds.size(); i++)
			for (int j = 0; j < ((Vector) objectsFromSessions.get(i)).size(); j++)
			{
				Integer agentId = (Integer) ((Vector) objectsFromSessions.get(i)).get(j);
				Vector instances = (Vector) ((Vector) instancesFromSessions.get(i)).get(j);
				for (int k = 0; k < instances.size(); k++)
				{
					// With mergeSimilarInstances the key is agent and position, e.g. "7_0", so the
					// first instance of agent 7 in every session lands on one merged instance;
					// without it the session position joins the key, e.g. "7_1_0", and each
					// session's instance gets its own.
					String key = agentId + "_" + (mergeSimilarInstances ? k : i + "_" + k);
					// Only the first occurrence of a key inserts an instance; later occurrences
					// reuse its id and index.
					if (mergedInstances.get(key) == null)
					{
						int index = nextIndexes.get(agentId) == null ? 0 : ((Integer) nextIndexes.get(agentId)).intValue();
						int newInstanceId = insertInstance(mergedSessionId, agentId.intValue(), index, ((Vector) synchronizationsFromSessions.get(i)).get(j));
						if (newInstanceId <= 0)
							return false;
						mergedInstances.put(key, newInstanceId);
						nextIndexes.put(agentId, index + 1);
						mergedIndexes.put(key, index);
					}
					// Every source instance is mapped, including those that reused a merged
					// instance created for an earlier session.
					mapObjectAndInstance(sessionIds.get(i), agentId, (Integer) instances.get(k), ((Integer) mergedInstances.get(key)).intValue(),
							((Integer) mergedIndexes.get(key)).intValue(), idsToMergedIds,
							namesToMergedNames, instanceNamesToMergedInstanceNames, instanceIdsToMergedInstanceIds);
				}
			}
		return true;
	}

	/**
	 * Records one source instance in the four tables; agent ids and agent names map to themselves,
	 * and only instance names and ids change.
	 */
	private static void mapObjectAndInstance(Object sessionId, Integer agentId, Integer instanceId, int newInstanceId, int newIndex, Hashtable idsToMergedIds,
			Hashtable namesToMergedNames, Hashtable instanceNamesToMergedInstanceNames, Hashtable instanceIdsToMergedInstanceIds)
	{
		idsToMergedIds.put(agentId, agentId);
		String agentName = ServiceLocator.getSelectEngine().getAgentName("" + agentId);
		namesToMergedNames.put(agentName, agentName);
		// Instance names are keyed by source session, agent name and source instance id, e.g.
		// "12_Robot_340" becomes "Robot_1" for merged index 1.
		instanceNamesToMergedInstanceNames.put(sessionId + "_" + agentName + "_" + instanceId, agentName + "_" + newIndex);
		instanceIdsToMergedInstanceIds.put(instanceId, newInstanceId);
	}

	/**
	 * Inserts an instance bound to one agent (any_agent 0) at the given index and returns its
	 * generated id, or -1 on failure.
	 */
	private static int insertInstance(int sessionId, int agentId, int index, Object synchronization)
	{
		return update("INSERT INTO table_instance (agent_id, campaign_session_id, any_agent, instance_index, sync_type) VALUES (?, ?, 0, ?, ?)", true,
				agentId, sessionId, index, "" + synchronization);
	}

	/** map: key → (testcase id → Vector of statuses) */
	public static void addStatus(Hashtable map, String key, String testcaseId, short status)
	{
		values(map, key, testcaseId).add(status);
	}

	public static void clearStatuses(Hashtable map, String key, String testcaseId)
	{
		values(map, key, testcaseId).clear();
	}

	/** map: key → (testcase id → Vector of timestamps) */
	public static void addTimestamp(Hashtable map, String key, String testcaseId, long timestamp)
	{
		values(map, key, testcaseId).add(timestamp);
	}

	public static void clearTimestamps(Hashtable map, String key, String testcaseId)
	{
		values(map, key, testcaseId).clear();
	}

	/**
	 * Returns the live vector for the key and testcase id, creating the inner table and the vector
	 * on first use, so add and clear always have a list; clearing leaves an empty vector in place.
	 */
	private static Vector values(Hashtable map, String key, String testcaseId)
	{
		if (map.get(key) == null)
			map.put(key, new Hashtable());
		Hashtable byTestcase = (Hashtable) map.get(key);
		if (byTestcase.get(testcaseId) == null)
			byTestcase.put(testcaseId, new Vector());
		return (Vector) byTestcase.get(testcaseId);
	}

	/** gives the merged testcase execution the attachments of the source execution (replacing those it had when replace is set) */
	public static void copyTestcaseExecution(int executionId, int mergedExecutionId, boolean replace)
	{
		// The data rows are deleted first because they are found through the merged execution's
		// attachment rows, which the next statement removes.
		if (replace)
		{
			update("DELETE FROM table_exec_attach_data WHERE attachment_id IN (SELECT attachment_id FROM table_exec_attach WHERE testcase_exec_id = ?)", false, mergedExecutionId);
			update("DELETE FROM table_exec_attach WHERE testcase_exec_id = ?", false, mergedExecutionId);
		}
		// Each attachment is copied in two steps: the attachment row, whose generated id then keys
		// the copy of its data rows.
		Vector attachments = ServiceLocator.getSelectEngine().statRows("SELECT attachment_id FROM table_exec_attach WHERE testcase_exec_id = ?", executionId);
		for (int i = 0; i < attachments.size(); i++)
		{
			String attachmentId = ((String[]) attachments.get(i))[0];
			int newAttachmentId = update("INSERT INTO table_exec_attach (testcase_exec_id, attachment_name, locked_by, hidden) SELECT ?, attachment_name, locked_by, hidden"
					+ " FROM table_exec_attach WHERE attachment_id = ?", true, mergedExecutionId, attachmentId);
			// A failed attachment copy is traced and skipped, so the remaining attachments are
			// still copied.
			if (newAttachmentId <= 0)
			{
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ", "attachment copy failed: " + attachmentId + " to execution " + mergedExecutionId);
				continue;
			}
			// Copies every data row of the source attachment under the new attachment id.
			update("INSERT INTO table_exec_attach_data (attachment_id, attachment_data, date_submitted, size_data, author_id, revision, storage)"
					+ " SELECT ?, attachment_data, date_submitted, size_data, author_id, revision, storage FROM table_exec_attach_data WHERE attachment_id = ?", false,
					newAttachmentId, attachmentId);
		}
	}

	/** gives the merged test result the defects linked to the results of the test on the source instance */
	public static void linkTestResult(String testId, String instanceId, String testResultId)
	{
		// Copies each distinct defect and connector pair linked to results of this test on the
		// instance onto the merged result, leaving out rows that already belong to the merged
		// result.
		update("INSERT INTO table_test_exec_def (defect_id, test_exec_id, conn_index) SELECT DISTINCT d.defect_id, ?, d.conn_index FROM table_test_exec_def d"
				+ " JOIN table_test_exec te ON te.test_exec_id = d.test_exec_id WHERE te.test_id = ? AND te.instance_id = ? AND d.test_exec_id <> ?", false,
				testResultId, testId, instanceId, testResultId);
	}

	/**
	 * Runs the defect-link copy once per source instance id.
	 */
	public static void linkTestResultToInstances(String testId, Vector instanceIds, String testResultId)
	{
		for (int i = 0; i < instanceIds.size(); i++)
			linkTestResult(testId, "" + instanceIds.get(i), testResultId);
	}

	/** the generated id (when asked) or the row count, -1 on failure */
	private static int update(String sql, boolean generatedId, Object... params)
	{
		Connection connection = null;
		PreparedStatement statement = null;
		try
		{
			connection = AppContext.connectionFactory.getConnection();
			// Generated keys are requested for every statement, including those where only the row
			// count is wanted.
			statement = connection.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
			for (int i = 0; i < params.length; i++)
				statement.setObject(i + 1, params[i]);
			int count = statement.executeUpdate();
			if (generatedId)
			{
				ResultSet keys = statement.getGeneratedKeys();
				// When generatedId is set, the row count is replaced by the first generated key,
				// or -1 when none comes back.
				count = keys.next() ? keys.getInt(1) : -1;
			}
			statement.close();
			return count;
		}
		catch (SQLException e)
		{
			// SQL errors are traced with the statement text and turned into -1, so callers only
			// test for a non-positive result.
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{STANDARD      }  ", "update failed: " + sql + ": " + e);
			return -1;
		}
		finally
		{
			if (statement != null)
				try { statement.close(); } catch (SQLException e) { }
			// The connection goes back to the pool on every path, including failures.
			AppContext.connectionFactory.freeConnection(connection);
		}
	}
}
