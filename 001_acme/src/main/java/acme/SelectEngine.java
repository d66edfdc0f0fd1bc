package acme;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xagent.launcher.CLauncherUtils;
import com.zenrano.xcommon.type.descriptor.CIdDescriptor;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Select engine: the reads of the database that callers reach through
 * ServiceLocator.getSelectEngine(). Its methods are written with the jobs that call them.
 */
public class SelectEngine implements ReportExportable
{

	// ------------------------------------------------------------------
	// users, teams, profiles and access rights (login and the users/teams handler)
	// ------------------------------------------------------------------

	/** first column of the first row as text, "" when there is no row */
	private String userQueryValue(String sql, Object... params)
	{
		Vector column = userQueryColumn(sql, params);
		return column.isEmpty() || column.get(0) == null ? "" : (String) column.get(0);
	}

	/** first column of every row as text */
	private Vector userQueryColumn(String sql, Object... params)
	{
		Vector values = new Vector();
		Connection connection = null;
		try
		{
			connection = AppContext.connectionFactory.getConnection();
			PreparedStatement statement = connection.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				statement.setObject(i + 1, params[i]);
			ResultSet rs = statement.executeQuery();
			while (rs.next())
				values.add(rs.getString(1));
			rs.close();
			statement.close();
		}
		catch (SQLException e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[select engine ]  ", "query failed: " + sql + ": " + e);
		}
		finally
		{
			AppContext.connectionFactory.freeConnection(connection);
		}
		return values;
	}

	/** every row as <element column="value" .../> (column labels as attribute names) in <root> */
	private String userQueryXml(String root, String element, String sql, Object... params)
	{
		StringBuffer xml = new StringBuffer("<" + root + ">");
		Connection connection = null;
		try
		{
			connection = AppContext.connectionFactory.getConnection();
			PreparedStatement statement = connection.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				statement.setObject(i + 1, params[i]);
			ResultSet rs = statement.executeQuery();
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next())
			{
				xml.append("<" + element);
				for (int i = 1; i <= columns; i++)
					xml.append(" " + rs.getMetaData().getColumnLabel(i) + "=\"" + CTextUtils.escapeAttributeString(rs.getString(i) == null ? "" : rs.getString(i)) + "\"");
				xml.append("/>");
			}
			rs.close();
			statement.close();
		}
		catch (SQLException e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[select engine ]  ", "query failed: " + sql + ": " + e);
		}
		finally
		{
			AppContext.connectionFactory.freeConnection(connection);
		}
		return xml.append("</" + root + ">").toString();
	}

	/** "?, ?, ..." for the ids, or "NULL" when there is none */
	private static String userPlaceholders(Vector ids)
	{
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < ids.size(); i++)
			buffer.append(i == 0 ? "?" : ", ?");
		return ids.isEmpty() ? "NULL" : buffer.toString();
	}

	public String getUserIdByName(String username)
	{
		return userQueryValue("SELECT user_id FROM table_user WHERE user_name = ?", username);
	}

	public String getUserName(String userId)
	{
		return userQueryValue("SELECT user_name FROM table_user WHERE user_id = ?", userId);
	}

	public String getUserEmail(String userId)
	{
		return userQueryValue("SELECT user_email FROM table_user WHERE user_id = ?", userId);
	}

	/** "1" for an enabled user, "" otherwise */
	public String getUserEnabledStatus(String userId)
	{
		return userQueryValue("SELECT user_enabled FROM table_user WHERE user_id = ? AND user_enabled = 1", userId);
	}

	/** the teams the user has a role in (Integers) */
	public Vector getUserTeamIds(String userId)
	{
		Vector teamIds = new Vector();
		Vector column = userQueryColumn("SELECT DISTINCT usergroup_id FROM table_user_role WHERE user_id = ? ORDER BY usergroup_id", userId);
		for (int i = 0; i < column.size(); i++)
			teamIds.add(Integer.valueOf((String) column.get(i)));
		return teamIds;
	}

	public String getUserPreferences(String userId)
	{
		return userQueryValue("SELECT preferences FROM table_user WHERE user_id = ?", userId);
	}

	/** the user's local (e.g. en_US), null when none is set */
	public String getUserLocal(String username)
	{
		String local = userQueryValue("SELECT user_local FROM table_user WHERE user_name = ?", username);
		return local.length() == 0 ? null : local;
	}

	public String getUserLdapFlag(String userId)
	{
		return userQueryValue("SELECT ldap FROM table_user WHERE user_id = ?", userId);
	}

	public String getUserLdapDn(String userId)
	{
		return userQueryValue("SELECT ldap_dn FROM table_user WHERE user_id = ?", userId);
	}

	/** the stored PasswordHash record of the user */
	public String getUserPasswordRecord(String username)
	{
		return userQueryValue("SELECT user_password FROM table_user WHERE user_name = ?", username);
	}

	public String getUserPasswordHash(String username)
	{
		return getUserPasswordRecord(username);
	}

	/** the user's previous PasswordHash records, as CConversionUtils.vectorToDelimitedString wrote them */
	public String getOldPasswordHashes(String userId)
	{
		return userQueryValue("SELECT last_passwords FROM table_user WHERE user_id = ?", userId);
	}

	public String getUserPasswordChangeDate(String userId)
	{
		return userQueryValue("SELECT password_date FROM table_user WHERE user_id = ?", userId);
	}

	public String getUserDefaultFolderId(String userId)
	{
		return userQueryValue("SELECT folder_id FROM table_user WHERE user_id = ?", userId);
	}

	/** enabled users */
	public long getNe()
	{
		return Long.parseLong(userQueryValue("SELECT COUNT(*) FROM table_user WHERE user_enabled = 1"));
	}

	/** users */
	public long getNu()
	{
		return Long.parseLong(userQueryValue("SELECT COUNT(*) FROM table_user"));
	}

	/** teams */
	public long getNt()
	{
		return Long.parseLong(userQueryValue("SELECT COUNT(*) FROM table_usergroup"));
	}

	public int getNbUsers()
	{
		return (int) getNu();
	}

	public int getNbEnabledUsers()
	{
		return (int) getNe();
	}

	/** time (millis) of the latest change recorded in the database, 0 when there is none */
	public long getLatestEventTime()
	{
		String latest = userQueryValue("SELECT MAX(date_submitted) FROM table_change");
		return latest.length() == 0 ? 0 : Timestamp.valueOf(latest).getTime();
	}

	public String getUserProfileId(String userId, String teamId)
	{
		return userQueryValue("SELECT userprofile_id FROM table_user_role WHERE user_id = ? AND usergroup_id = ?", userId, teamId);
	}

	public String getUserProfileName(String userId, String teamId)
	{
		return userQueryValue("SELECT p.userprofile_name FROM table_user_role r, table_userprofile p WHERE r.userprofile_id = p.userprofile_id AND r.user_id = ? AND r.usergroup_id = ?", userId, teamId);
	}

	/** the RightsProfile record of the user's profile on the team */
	public String getUserProfileRights(String userId, String teamId)
	{
		return userQueryValue("SELECT p.rights FROM table_user_role r, table_userprofile p WHERE r.userprofile_id = p.userprofile_id AND r.user_id = ? AND r.usergroup_id = ?", userId, teamId);
	}

	public String getProfileRights(String profileId)
	{
		return userQueryValue("SELECT rights FROM table_userprofile WHERE userprofile_id = ?", profileId);
	}

	public String getProfileName(String profileId)
	{
		return userQueryValue("SELECT userprofile_name FROM table_userprofile WHERE userprofile_id = ?", profileId);
	}

	public String getUserCompanyRights(String userId)
	{
		return userQueryXml("rights", "company", "SELECT DISTINCT c.company_id AS id FROM table_usergroup_company c, table_user_role r WHERE c.usergroup_id = r.usergroup_id AND r.user_id = ?", userId);
	}

	public String getTeamsCompanyRights(Vector teamIds)
	{
		return userQueryXml("rights", "company", "SELECT DISTINCT company_id AS id FROM table_usergroup_company WHERE usergroup_id IN (" + userPlaceholders(teamIds) + ")", teamIds.toArray());
	}

	public String getUserCategoryRights(String userId)
	{
		return userQueryXml("rights", "category", "SELECT DISTINCT c.category_id AS id FROM table_usergroup_category c, table_user_role r WHERE c.usergroup_id = r.usergroup_id AND r.user_id = ?", userId);
	}

	public String getTeamsCategoryRights(Vector teamIds)
	{
		return userQueryXml("rights", "category", "SELECT DISTINCT category_id AS id FROM table_usergroup_category WHERE usergroup_id IN (" + userPlaceholders(teamIds) + ")", teamIds.toArray());
	}

	public String getUserFolderRights(String userId)
	{
		return userQueryXml("rights", "folder", "SELECT DISTINCT f.folder_id AS id FROM table_usergroup_folder f, table_user_role r WHERE f.usergroup_id = r.usergroup_id AND r.user_id = ?", userId);
	}

	public String getTeamsFolderRights(Vector teamIds)
	{
		return userQueryXml("rights", "folder", "SELECT DISTINCT folder_id AS id FROM table_usergroup_folder WHERE usergroup_id IN (" + userPlaceholders(teamIds) + ")", teamIds.toArray());
	}

	/** the folders holding the user's teams */
	public String getUserFolders(String userId)
	{
		return userQueryXml("folders", "folder", "SELECT DISTINCT g.folder_id AS id FROM table_usergroup g, table_user_role r WHERE g.usergroup_id = r.usergroup_id AND r.user_id = ?", userId);
	}

	public String getUserRequirementFolderRights(int connectorIndex, String userId)
	{
		return userQueryXml("rights", "folder", "SELECT DISTINCT f.folder_id AS id FROM table_usergroup_req_folder f, table_user_role r WHERE f.usergroup_id = r.usergroup_id AND f.conn_index = ? AND r.user_id = ?", connectorIndex, userId);
	}

	public String getTeamsRequirementFolderRights(int connectorIndex, Vector teamIds)
	{
		Vector params = new Vector(teamIds);
		params.add(0, connectorIndex);
		return userQueryXml("rights", "folder", "SELECT DISTINCT folder_id AS id FROM table_usergroup_req_folder WHERE conn_index = ? AND usergroup_id IN (" + userPlaceholders(teamIds) + ")", params.toArray());
	}

	public String getUserDefectFolderRights(int connectorIndex, String userId)
	{
		return userQueryXml("rights", "folder", "SELECT DISTINCT f.folder_id AS id FROM table_usergroup_def_folder f, table_user_role r WHERE f.usergroup_id = r.usergroup_id AND f.conn_index = ? AND r.user_id = ?", connectorIndex, userId);
	}

	public String getTeamsDefectFolderRights(int connectorIndex, Vector teamIds)
	{
		Vector params = new Vector(teamIds);
		params.add(0, connectorIndex);
		return userQueryXml("rights", "folder", "SELECT DISTINCT folder_id AS id FROM table_usergroup_def_folder WHERE conn_index = ? AND usergroup_id IN (" + userPlaceholders(teamIds) + ")", params.toArray());
	}

	/** first column -> descriptor of the second (e.g. folder -> parent folder) */
	public HashMap<Integer, CIdDescriptor> getIdDescriptorMap(short type, String sql)
	{
		HashMap<Integer, CIdDescriptor> map = new HashMap<Integer, CIdDescriptor>();
		Connection connection = null;
		try
		{
			connection = AppContext.connectionFactory.getConnection();
			PreparedStatement statement = connection.prepareStatement(sql);
			ResultSet rs = statement.executeQuery();
			while (rs.next())
				map.put(rs.getInt(1), new CIdDescriptor(rs.getInt(2)));
			rs.close();
			statement.close();
		}
		catch (SQLException e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[select engine ]  ", "query failed: " + sql + ": " + e);
		}
		finally
		{
			AppContext.connectionFactory.freeConnection(connection);
		}
		return map;
	}

	/** {userId, userName} of an unexpired Bearer token, null when the token is unknown or expired */
	public String[] getBearerTokenUser(String token)
	{
		Vector ids = userQueryColumn("SELECT t.user_id FROM table_bearer_token t WHERE t.token = ? AND (t.expiration_date IS NULL OR t.expiration_date > CURRENT_TIMESTAMP)", token);
		if (ids.isEmpty())
			return null;
		return new String[] {(String) ids.get(0), getUserName((String) ids.get(0))};
	}

	/** number of rows of the table whose column holds the value */
	public int countItemsWithValue(String table, String column, String value)
	{
		return Integer.parseInt(userQueryValue("SELECT COUNT(*) FROM " + table + " WHERE " + column + " = ?", value));
	}

	/** same, leaving out the row whose id column holds the id */
	public int countOtherItemsWithValue(String table, String column, String value, String idColumn, String id)
	{
		return Integer.parseInt(userQueryValue("SELECT COUNT(*) FROM " + table + " WHERE " + column + " = ? AND " + idColumn + " <> ?", value, id));
	}

	/** changes recorded on items of these types since the date, as text */
	public String countChangesSince(Vector types, String date)
	{
		Vector params = new Vector(types);
		params.add(date);
		return userQueryValue("SELECT COUNT(*) FROM table_change WHERE type IN (" + userPlaceholders(types) + ") AND date_submitted > ?", params.toArray());
	}

	/** user id -> country id, as ConnectionRecovery.parseIdNameHashtable reads it */
	public String getUserCountriesXml()
	{
		return userQueryXml("objects", "object", "SELECT user_id AS id, country_id AS name FROM table_user");
	}

	public String getUserSummaryXml()
	{
		return userQueryXml("users", "user", "SELECT user_id AS id, user_name AS name, user_email AS email, user_enabled AS enabled, folder_id AS folderId FROM table_user ORDER BY user_name");
	}

	public String getUserFilterXml()
	{
		return userQueryXml("users", "user", "SELECT user_id AS id, user_name AS name FROM table_user WHERE user_enabled = 1 ORDER BY user_name");
	}

	public String getAllUsersXml()
	{
		return userQueryXml("users", "user", "SELECT user_id AS id, user_name AS name, user_email AS email, user_enabled AS enabled FROM table_user ORDER BY user_id");
	}

	public String getLocalizedUsersXml(CLocalization localization)
	{
		return userQueryXml("users", "user", "SELECT user_id AS id, user_name AS name FROM table_user ORDER BY user_name");
	}

	public String getUserDisplayName(String userId, CLocalization localization)
	{
		return getUserName(userId);
	}

	/** the user's roles: team and profile */
	public String getUserRolesXml(String userId)
	{
		return userQueryXml("roles", "role", "SELECT r.usergroup_id AS teamId, g.usergroup_name AS teamName, r.userprofile_id AS profileId, p.userprofile_name AS profileName FROM table_user_role r, table_usergroup g, table_userprofile p WHERE r.usergroup_id = g.usergroup_id AND r.userprofile_id = p.userprofile_id AND r.user_id = ? ORDER BY g.usergroup_name", userId);
	}

	public String getUserGroupsOfUserXml(String userId)
	{
		return userQueryXml("teams", "team", "SELECT DISTINCT g.usergroup_id AS id, g.usergroup_name AS name FROM table_user_role r, table_usergroup g WHERE r.usergroup_id = g.usergroup_id AND r.user_id = ? ORDER BY g.usergroup_name", userId);
	}

	/** the members of the team with their profile */
	public String getUserGroupTreeXml(String userGroupId)
	{
		return userQueryXml("users", "user", "SELECT u.user_id AS id, u.user_name AS name, r.userprofile_id AS profileId FROM table_user_role r, table_user u WHERE r.user_id = u.user_id AND r.usergroup_id = ? ORDER BY u.user_name", userGroupId);
	}

	public String getUserGroupName(String userGroupId, CLocalization localization)
	{
		return userQueryValue("SELECT usergroup_name FROM table_usergroup WHERE usergroup_id = ?", userGroupId);
	}

	public String getUserGroupListXml(CLocalization localization)
	{
		return userQueryXml("teams", "team", "SELECT usergroup_id AS id, usergroup_name AS name, folder_id AS folderId FROM table_usergroup ORDER BY usergroup_name");
	}

	public String getRoleListXml(CLocalization localization)
	{
		return userQueryXml("profiles", "profile", "SELECT userprofile_id AS id, userprofile_name AS name FROM table_userprofile ORDER BY userprofile_name");
	}

	/** profile id -> profile name, as ConnectionRecovery.parseIdNameHashtable reads it */
	public String listProfiles()
	{
		return userQueryXml("objects", "object", "SELECT userprofile_id AS id, userprofile_name AS name FROM table_userprofile");
	}

	/** the folders the teams have access to */
	public String getFolderTreeXml(Vector teamIds)
	{
		return userQueryXml("folders", "folder", "SELECT DISTINCT folder_id AS id FROM table_usergroup_folder WHERE usergroup_id IN (" + userPlaceholders(teamIds) + ")", teamIds.toArray());
	}

	public String getAllFoldersTreeXml()
	{
		return userQueryXml("folders", "folder", "SELECT folder_id AS id FROM table_folder");
	}

	/** the external requirement folders of the connector the teams have access to */
	public String getConnectorFolderTreeXml(short connectorIndex, Vector teamIds)
	{
		Vector params = new Vector(teamIds);
		params.add(0, connectorIndex);
		return userQueryXml("folders", "folder", "SELECT DISTINCT folder_id AS id FROM table_usergroup_req_folder WHERE conn_index = ? AND usergroup_id IN (" + userPlaceholders(teamIds) + ")", params.toArray());
	}

	/** the external defect folders of the connector the teams have access to */
	public String getFolderTreeByTypeXml(short connectorIndex, Vector teamIds)
	{
		Vector params = new Vector(teamIds);
		params.add(0, connectorIndex);
		return userQueryXml("folders", "folder", "SELECT DISTINCT folder_id AS id FROM table_usergroup_def_folder WHERE conn_index = ? AND usergroup_id IN (" + userPlaceholders(teamIds) + ")", params.toArray());
	}

	public Hashtable getUserIdUserNameHashtable()
	{
		Hashtable table = new Hashtable();
		Vector ids = userQueryColumn("SELECT user_id FROM table_user ORDER BY user_id");
		Vector names = userQueryColumn("SELECT user_name FROM table_user ORDER BY user_id");
		for (int i = 0; i < ids.size() && i < names.size(); i++)
			table.put(Integer.valueOf((String) ids.get(i)), names.get(i));
		return table;
	}

	/** user id -> weekend days (Calendar day numbers): Saturday and Sunday, whatever the user's country */
	public String getUserWeekendDaysXml()
	{
		return userQueryXml("objects", "object", "SELECT user_id AS id, ? AS name FROM table_user", java.util.Calendar.SATURDAY + "," + java.util.Calendar.SUNDAY);
	}

	/** the user form: 0 id, 1 name, 2 password (masked, not for LDAP users), 3 language, 4 email, 5 enabled, 6 country, 8 LDAP DN, 9 title */
	public String getUserDetailsXml(String userId, CLocalization localization, String currentUserId)
	{
		String local = userQueryValue("SELECT user_local FROM table_user WHERE user_id = ?", userId);
		String country = userQueryValue("SELECT country_id FROM table_user WHERE user_id = ?", userId);
		String title = userQueryValue("SELECT title_id FROM table_user WHERE user_id = ?", userId);
		StringBuffer xml = new StringBuffer("<form>");
		xml.append(userFormItem(0, "label.Id", userId, localization).replace("readOnly=\"false\"", "readOnly=\"true\""));
		xml.append(userFormItem(1, "label.Name", getUserName(userId), localization));
		if(!getUserLdapFlag(userId).equals("1"))
			xml.append(userFormItem(2, "label.Password", "********************", localization));
		xml.append(userFormItem(3, "label.Language", local.length() == 0 ? "" : com.zenrano.xcommon.utils.CLocalizationUtils.localToLanguage(local), localization));
		xml.append(userFormItem(4, "label.Email", getUserEmail(userId), localization));
		xml.append(userFormItem(5, "label.Enabled", getUserEnabledStatus(userId), localization));
		xml.append(userFormItem(6, "label.Country", AppContext.countryIdNameHashtable.get(country) == null ? "" : (String) AppContext.countryIdNameHashtable.get(country), localization));
		if(AppContext.applicationPropsAlt.isLdapEnabled())
			xml.append(userFormItem(8, "label.Ldap_dn", getUserLdapDn(userId), localization));
		xml.append(userFormItem(9, "label.Title", title, localization));
		return xml.append("</form>").toString();
	}

	private static String userFormItem(int id, String label, String value, CLocalization localization)
	{
		return "<formItem type=\"string\" id=\"" + id + "\" name=\"" + CTextUtils.escapeAttributeString(localization.getTerm(label)) + "\" value=\"" + CTextUtils.escapeAttributeString(value == null ? "" : value) + "\" readOnly=\"false\"/>";
	}

	/** the team form: 0 id, 1 name */
	public String getUserGroupDetailsXml(String userGroupId, CLocalization localization)
	{
		return "<form>" + userFormItem(0, "label.Id", userGroupId, localization).replace("readOnly=\"false\"", "readOnly=\"true\"")
			+ userFormItem(1, "label.Name", getUserGroupName(userGroupId, localization), localization) + "</form>";
	}

	/** the logged-in user as authenticate answers it */
	public String getUserSessionInfo(javax.servlet.http.HttpSession session)
	{
		String userId = (String) session.getAttribute("user_id");
		return new org.json.JSONObject().put("result", "success").put("userId", userId).put("userName", getUserName(userId))
			.put("userEmail", getUserEmail(userId)).put("local", userQueryValue("SELECT user_local FROM table_user WHERE user_id = ?", userId)).toString();
	}

	/** writes the user's photo (table_user.icon) as the response: the user id, -1 when the user has none */
	public int downloadUserPhoto(javax.servlet.http.HttpServletResponse response, String userId) throws SQLException, java.io.IOException
	{
		Connection connection = AppContext.connectionFactory.getConnection();
		try
		{
			PreparedStatement statement = connection.prepareStatement("SELECT icon FROM table_user WHERE user_id = ?");
			statement.setString(1, userId);
			ResultSet rs = statement.executeQuery();
			byte[] icon = rs.next() ? rs.getBytes(1) : null;
			rs.close();
			statement.close();
			if(icon == null || icon.length == 0)
				return -1;
			String type = java.net.URLConnection.guessContentTypeFromStream(new java.io.ByteArrayInputStream(icon));
			response.setContentType(type == null ? "application/octet-stream" : type);
			response.setContentLength(icon.length);
			response.getOutputStream().write(icon);
			response.flushBuffer();
			return Integer.parseInt(userId);
		}
		finally
		{
			AppContext.connectionFactory.freeConnection(connection);
		}
	}

	/** the companies of the folders */
	public String getCompaniesXml(Vector folderIds)
	{
		return userQueryXml("companies", "company", "SELECT DISTINCT company_id AS id FROM table_folder WHERE company_id IS NOT NULL AND folder_id IN (" + userPlaceholders(folderIds) + ")", folderIds.toArray());
	}

	/** the categories of the folders */
	public String getCategoriesXml(Vector folderIds)
	{
		return userQueryXml("categories", "category", "SELECT DISTINCT category_id AS id FROM table_folder WHERE category_id IS NOT NULL AND folder_id IN (" + userPlaceholders(folderIds) + ")", folderIds.toArray());
	}

	// ------------------------------------------------------------------
	// statements the database patches give as text (com.zenrano.xstudio.patch); the type tells the kind of statement
	// ------------------------------------------------------------------

	/** runs the statement: the new key when pkName is given, else the number of rows changed; -1 on error */
	public int executeQuery(short type, String sql, String pkName)
	{
		Connection connection = null;
		try
		{
			connection = AppContext.connectionFactory.getConnection();
			java.sql.Statement statement = connection.createStatement();
			int result = pkName == null ? statement.executeUpdate(sql) : statement.executeUpdate(sql, new String[] {pkName});
			if(pkName != null)
			{
				ResultSet keys = statement.getGeneratedKeys();
				result = keys.next() ? keys.getInt(1) : -1;
				keys.close();
			}
			statement.close();
			return result;
		}
		catch(SQLException e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[select engine ]  ", "statement " + type + " failed: " + sql + ": " + e);
			return -1;
		}
		finally
		{
			AppContext.connectionFactory.freeConnection(connection);
		}
	}

	/** the database's tables and columns, one "table.column type" line each, in order (compared with the theoretical integrity file) */
	public String getDescription()
	{
		Vector lines = userQueryColumn("SELECT CONCAT(table_name, '.', column_name, ' ', column_type) FROM information_schema.columns WHERE table_schema = DATABASE() ORDER BY table_name, column_name");
		StringBuffer description = new StringBuffer();
		for(int i = 0; i < lines.size(); i++)
			description.append(lines.get(i)).append("\n");
		return description.toString();
	}

	/** type 10: the first column of every row (String); type 11: every row as a Vector of String */
	public Vector queryVector(short type, String sql)
	{
		Vector rows = new Vector();
		Connection connection = null;
		try
		{
			connection = AppContext.connectionFactory.getConnection();
			java.sql.Statement statement = connection.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			int columns = rs.getMetaData().getColumnCount();
			while(rs.next())
			{
				Vector row = new Vector();
				for(int i = 1; i <= columns; i++)
					row.add(rs.getString(i));
				rows.add(type == 10 ? row.get(0) : row);
			}
			rs.close();
			statement.close();
		}
		catch(SQLException e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[select engine ]  ", "query " + type + " failed: " + sql + ": " + e);
		}
		finally
		{
			AppContext.connectionFactory.freeConnection(connection);
		}
		return rows;
	}

	// ------------------------------------------------------------------
	// campaigns, sessions, instances and results (campaign/session handlers, agent, results publisher)
	// ------------------------------------------------------------------

	/** id column of the tables whose records are looked up by name */
	private static String sessionIdColumn(String table)
	{
		return table.equals("table_sess") ? "campaign_session_id" : table.equals("table_camp") ? "campaign_id" : table.equals("table_sch") ? "schedule_id" : table.substring(6) + "_id";
	}

	/** the agent of that name (its address is not stored), "" when there is none */
	public String findAgentId(String agentName, String agentIp)
	{
		return userQueryValue("SELECT agent_id FROM table_agent WHERE agent_name = ? ORDER BY agent_id", agentName);
	}

	/** id of the record named name under the parent, -1 when there is none */
	public int findIdByNameInParent(String table, String nameColumn, String name, String parentColumn, String parentId)
	{
		String id = userQueryValue("SELECT " + sessionIdColumn(table) + " FROM " + table + " WHERE " + nameColumn + " = ? AND " + parentColumn + " = ?", name, parentId);
		return id.length() == 0 ? -1 : Integer.parseInt(id);
	}

	public String getAgentName(String agentId)
	{
		return userQueryValue("SELECT agent_name FROM table_agent WHERE agent_id = ?", agentId);
	}

	public int getSessionFreezeStatus(String sessionId)
	{
		String locked = userQueryValue("SELECT locked FROM table_sess WHERE campaign_session_id = ?", sessionId);
		return locked.length() == 0 ? 0 : Integer.parseInt(locked);
	}

	/** <list><instance id=".." index=".."/></list>: the instances of the agent in the session */
	public String getSessionInstances(String sessionId, String agentId)
	{
		return userQueryXml("list", "instance", "SELECT instance_id AS id, instance_index AS `index` FROM table_instance WHERE campaign_session_id = ? AND agent_id = ? ORDER BY instance_index", sessionId, agentId);
	}

	/** the instance ids of the agents in the session */
	public Vector getInstanceIdsOfAgents(int sessionId, Vector agentIds)
	{
		Vector params = new Vector(agentIds);
		params.add(0, sessionId);
		Vector ids = userQueryColumn("SELECT instance_id FROM table_instance WHERE campaign_session_id = ? AND agent_id IN (" + userPlaceholders(agentIds) + ") ORDER BY instance_id", params.toArray());
		Vector instanceIds = new Vector();
		for (int i = 0; i < ids.size(); i++)
			instanceIds.add(Integer.valueOf((String) ids.get(i)));
		return instanceIds;
	}

	/** {test id, testcase id (0 when none)} of the session's tests whose latest version is not ready for execution, by test */
	public Vector getNotReadyTestcases(int sessionId)
	{
		Vector tests = userQueryColumn("SELECT CONCAT(tc.test_id, ':', COALESCE(c.case_id, 0)) FROM table_sess s JOIN table_test_camp tc ON tc.campaign_id = s.campaign_id"
				+ " JOIN table_test_data d ON d.test_id = tc.test_id JOIN table_test_data_tag dt ON dt.data_id = d.data_id AND dt.tag_id = 10"
				+ " LEFT JOIN table_case c ON c.test_id = tc.test_id WHERE s.campaign_session_id = ? AND d.executability = 0 ORDER BY tc.test_id, c.case_id", sessionId);
		Vector rows = new Vector();
		for (int i = 0; i < tests.size(); i++)
		{
			String[] ids = ((String) tests.get(i)).split(":");
			rows.add(new int[] {Integer.parseInt(ids[0]), Integer.parseInt(ids[1])});
		}
		return rows;
	}

	/** the launcher (jar name) of the configuration, "" when it does not exist */
	public String getConfigurationLauncher(String configurationId)
	{
		return userQueryValue("SELECT jar_name FROM table_conf WHERE conf_id = ?", configurationId);
	}

	/** <campaign><object id name jarName/></campaign>: the tests of the campaign in their order, with their category's launcher */
	public String getCampaignXml(String campaignId)
	{
		return userQueryXml("campaign", "object", "SELECT t.test_id AS id, t.test_name AS name, c.category_jarName AS jarName FROM table_test_camp tc JOIN table_test t ON t.test_id = tc.test_id"
				+ " JOIN table_folder f ON f.folder_id = t.folder_id JOIN table_category c ON c.category_id = f.category_id WHERE tc.campaign_id = ? ORDER BY tc.position", campaignId);
	}

	public String getCampaignIdOfSession(String sessionId)
	{
		return userQueryValue("SELECT campaign_id FROM table_sess WHERE campaign_session_id = ?", sessionId);
	}

	/** <list><object id name jarName/></list>: the categories of the campaign's tests */
	public String getCampaignCategoriesXml(String campaignId)
	{
		return userQueryXml("list", "object", "SELECT DISTINCT c.category_id AS id, c.category_name AS name, c.category_jarName AS jarName FROM table_test_camp tc JOIN table_test t ON t.test_id = tc.test_id"
				+ " JOIN table_folder f ON f.folder_id = t.folder_id JOIN table_category c ON c.category_id = f.category_id WHERE tc.campaign_id = ? ORDER BY c.category_id", campaignId);
	}

	/** <list><object id/></list>: the agents of the session */
	public String getSessionAgentsXml(String sessionId)
	{
		return userQueryXml("list", "object", "SELECT DISTINCT agent_id AS id FROM table_instance WHERE campaign_session_id = ? ORDER BY agent_id", sessionId);
	}

	public String getTestIdOfTestcase(String testcaseId)
	{
		return userQueryValue("SELECT test_id FROM table_case WHERE case_id = ?", testcaseId);
	}

	/** the test result consolidated from its testcases' results on the instance, "-1" when none has one */
	public String getConsolidatedTestResult(String testId, String sessionId, String instanceId)
	{
		Vector results = userQueryColumn("SELECT e.testcase_exec_result FROM table_exec e JOIN table_case c ON c.case_id = e.case_id WHERE c.test_id = ? AND e.campaign_session_id = ? AND e.instance_id = ?", testId, sessionId, instanceId);
		if (results.isEmpty())
			return "-1";
		Vector<Short> codes = new Vector<Short>();
		for (int i = 0; i < results.size(); i++)
			codes.add(Short.valueOf((String) results.get(i)));
		return "" + CLauncherUtils.testcasesResultsToTestResult(codes.iterator(), AppContext.applicationPropsAlt.isNotExecutableSignificantResultInTestcases());
	}

	/** <form><formItem id value/></form>: 0 id, 1 name, 2 start date, 3 status, 4 stop date, 5 campaign, 6 SUT, 7 operator */
	public String getSessionDetails(String sessionId)
	{
		Vector values = new Vector();
		String[] columns = {"campaign_session_id", "campaign_session_name", "campaign_session_startDate", "campaign_session_status", "campaign_session_stopDate", "campaign_id", "sut_id", "user_id"};
		StringBuffer xml = new StringBuffer("<form>");
		for (int i = 0; i < columns.length; i++)
		{
			values = userQueryColumn("SELECT " + columns[i] + " FROM table_sess WHERE campaign_session_id = ?", sessionId);
			String value = values.isEmpty() || values.get(0) == null ? "" : (String) values.get(0);
			xml.append("<formItem id=\"" + i + "\" value=\"" + CTextUtils.escapeAttributeString(value) + "\"/>");
		}
		return xml.append("</form>").toString();
	}

	public String getSessionState(String sessionId)
	{
		return userQueryValue("SELECT campaign_session_status FROM table_sess WHERE campaign_session_id = ?", sessionId);
	}

	/** <objects><object id name/></objects>: every timetag */
	public String getAllTimetagsXml()
	{
		return userQueryXml("objects", "object", "SELECT tag_id AS id, tag_name AS name FROM table_tag ORDER BY tag_id");
	}

	// ------------------------------------------------------------------
	// specifications, tests and testcases, generation tasks (issue 7)
	// ------------------------------------------------------------------

	/** the parameters followed by the ids */
	private static Object[] paramsWithIds(Vector ids, Object... params)
	{
		Object[] all = new Object[params.length + ids.size()];
		System.arraycopy(params, 0, all, 0, params.length);
		for (int i = 0; i < ids.size(); i++)
			all[params.length + i] = "" + ids.get(i);
		return all;
	}

	/** the specification and its revision carrying the timetag */
	public String getSpecificationDetails(String specificationId, String timetag)
	{
		return userQueryXml("specifications", "specification", "SELECT s.specification_id AS id, s.specification_name AS name, s.folder_id AS folderId, d.specification_isFormal AS formal,"
				+ " d.specification_description AS description, d.priority, d.status, d.coverage, d.revision, d.smart, d.invest FROM table_spec s, table_spec_data d, table_spec_data_tag t"
				+ " WHERE s.specification_id = d.specification_id AND d.data_id = t.data_id AND t.tag_id = ? AND s.specification_id = ?", timetag, specificationId);
	}

	/** kind: specifications, requirements, suts, tests, bugs, testResults, testcaseResults, changes; sourceId = the specification */
	public String getSpecificationLinks(String kind, Vector specificationIds, String timetag)
	{
		String in = userPlaceholders(specificationIds);
		String sql;
		Object[] params;
		if (kind.equals("specifications")) {
			sql = "SELECT s.specification_id AS id, s.specification_name AS name, l.specification_id AS sourceId FROM table_spec_spec l, table_spec s WHERE s.specification_id = l.specification_id2 AND l.specification_id IN (" + in + ")"
					+ " UNION SELECT s.specification_id, s.specification_name, l.specification_id2 FROM table_spec_spec l, table_spec s WHERE s.specification_id = l.specification_id AND l.specification_id2 IN (" + in + ")";
			params = paramsWithIds(specificationIds, paramsWithIds(specificationIds));
		} else if (kind.equals("changes")) {
			sql = "SELECT id AS sourceId, date_submitted AS date, user_id AS userId, action, information FROM table_change WHERE type = 5 AND id IN (" + in + ") ORDER BY date_submitted";
			params = paramsWithIds(specificationIds);
		} else {
			String from = " FROM table_spec_test st, table_spec_test_tag stt";
			String where = " WHERE st.link_id = stt.link_id AND stt.tag_id = ? AND st.specification_id IN (" + in + ")";
			if (kind.equals("requirements")) {
				sql = "SELECT rs.requirement_id AS id, r.requirement_name AS name, rs.conn_index AS connectorIndex, rs.specification_id AS sourceId FROM table_req_spec_tag rt, table_req_spec rs"
						+ " LEFT JOIN table_req_int r ON r.requirement_id = rs.requirement_id WHERE rs.link_id = rt.link_id AND rt.tag_id = ? AND rs.specification_id IN (" + in + ")";
			} else if (kind.equals("suts")) {
				sql = "SELECT DISTINCT su.sut_id AS id, su.sut_name AS name, rs.specification_id AS sourceId FROM table_req_spec rs, table_req_spec_tag rt, table_sut_req sr, table_sut_req_tag srt, table_sut su"
						+ " WHERE rs.link_id = rt.link_id AND rt.tag_id = ? AND sr.link_id = srt.link_id AND srt.tag_id = rt.tag_id AND sr.requirement_id = rs.requirement_id AND sr.conn_index = rs.conn_index"
						+ " AND su.sut_id = sr.sut_id AND rs.specification_id IN (" + in + ")";
			} else if (kind.equals("tests")) {
				sql = "SELECT t.test_id AS id, t.test_name AS name, st.specification_id AS sourceId" + from + ", table_test t" + where + " AND t.test_id = st.test_id";
			} else if (kind.equals("bugs")) {
				sql = "SELECT DISTINCT d.defect_id AS id, d.defect_name AS name, st.specification_id AS sourceId" + from + ", table_test_exec te, table_test_exec_def ted, table_def_int d" + where
						+ " AND te.test_id = st.test_id AND ted.test_exec_id = te.test_exec_id AND d.defect_id = ted.defect_id";
			} else if (kind.equals("testResults")) {
				sql = "SELECT te.test_id AS id, t.test_name AS name, te.campaign_session_id AS sessionId, te.test_exec_result AS result, st.specification_id AS sourceId" + from + ", table_test_exec te, table_test t" + where
						+ " AND te.test_id = st.test_id AND t.test_id = te.test_id ORDER BY te.test_exec_id";
			} else {
				sql = "SELECT c.case_id AS id, c.testcase_name AS name, c.test_id AS testId, e.campaign_session_id AS sessionId, e.testcase_exec_result AS result, e.timestamp, st.specification_id AS sourceId" + from
						+ ", table_case c, table_exec e" + where + " AND c.test_id = st.test_id AND e.case_id = c.case_id ORDER BY e.timestamp";
			}
			params = paramsWithIds(specificationIds, timetag);
		}
		return userQueryXml("objects", "object", sql, params);
	}

	/** the test and its revision carrying the timetag */
	public String getTestDetails(String testId, String timetag)
	{
		return userQueryXml("tests", "test", "SELECT t.test_id AS id, t.test_name AS name, t.folder_id AS folderId, t.test_estimatedTime AS averageTime, d.test_description AS description,"
				+ " d.test_prerequisites AS prerequisites, d.additional_info AS additionalInfo, d.test_canonicalPath AS canonicalPath, d.test_priority AS priority, d.status, d.executability,"
				+ " d.test_type_id AS type, d.gherkin_enabled AS gherkinEnabled, d.revision FROM table_test t, table_test_data d, table_test_data_tag g"
				+ " WHERE t.test_id = d.test_id AND d.data_id = g.data_id AND g.tag_id = ? AND t.test_id = ?", timetag, testId)
				.replace("</tests>", userQueryXml("testcases", "testcase", "SELECT case_id AS id, testcase_index AS testcaseIndex, testcase_name AS name FROM table_case WHERE test_id = ? ORDER BY testcase_index", testId) + "</tests>");
	}

	/** kind: suts, requirements, specifications, testcaseResults, changes; sourceId = the test */
	public String getTestLinks(String kind, Vector testIds, String timetag)
	{
		String in = userPlaceholders(testIds);
		String sql;
		if (kind.equals("requirements")) {
			sql = "SELECT rt.requirement_id AS id, r.requirement_name AS name, rt.conn_index AS connectorIndex, rt.test_id AS sourceId FROM table_req_test_tag g, table_req_test rt"
					+ " LEFT JOIN table_req_int r ON r.requirement_id = rt.requirement_id WHERE rt.link_id = g.link_id AND g.tag_id = ? AND rt.test_id IN (" + in + ")";
		} else if (kind.equals("suts")) {
			sql = "SELECT DISTINCT su.sut_id AS id, su.sut_name AS name, rt.test_id AS sourceId FROM table_req_test rt, table_req_test_tag g, table_sut_req sr, table_sut_req_tag srt, table_sut su"
					+ " WHERE rt.link_id = g.link_id AND g.tag_id = ? AND sr.link_id = srt.link_id AND srt.tag_id = g.tag_id AND sr.requirement_id = rt.requirement_id AND sr.conn_index = rt.conn_index"
					+ " AND su.sut_id = sr.sut_id AND rt.test_id IN (" + in + ")";
		} else if (kind.equals("specifications")) {
			sql = "SELECT s.specification_id AS id, s.specification_name AS name, st.test_id AS sourceId FROM table_spec_test st, table_spec_test_tag g, table_spec s"
					+ " WHERE st.link_id = g.link_id AND g.tag_id = ? AND s.specification_id = st.specification_id AND st.test_id IN (" + in + ")";
		} else if (kind.equals("testcaseResults")) {
			sql = "SELECT c.case_id AS id, c.testcase_name AS name, e.campaign_session_id AS sessionId, e.testcase_exec_result AS result, e.timestamp, c.test_id AS sourceId FROM table_case c, table_exec e"
					+ " WHERE ? IS NOT NULL AND e.case_id = c.case_id AND c.test_id IN (" + in + ") ORDER BY e.timestamp";
		} else {
			sql = "SELECT id AS sourceId, date_submitted AS date, user_id AS userId, action, information FROM table_change WHERE ? IS NOT NULL AND type = 6 AND id IN (" + in + ") ORDER BY date_submitted";
		}
		return userQueryXml("objects", "object", sql, paramsWithIds(testIds, timetag));
	}

	private static final String TESTCASE_CONTENT = "SELECT c.case_id AS id, c.test_id AS testId, c.testcase_index AS testcaseIndex, c.testcase_name AS name, c.testcase_dev_completed AS devCompleted,"
			+ " c.testcase_auth_completed AS authCompleted, d.testcase_description AS description, d.additional_info AS additionalInfo, d.revision, d.testcase_steps AS steps"
			+ " FROM table_case c, table_case_case_data cd, table_case_data d, table_case_data_tag g WHERE c.case_id = cd.case_id AND cd.data_id = d.data_id AND d.data_id = g.data_id AND g.tag_id = ? AND c.case_id = ?";

	public String getTestcaseDetails(String testcaseId, String timetag)
	{
		return userQueryXml("testcases", "testcase", TESTCASE_CONTENT, timetag, testcaseId);
	}

	/** the procedure text of the testcase revision carrying the timetag */
	public String getTestcaseSteps(String testcaseId, String timetag)
	{
		return userQueryValue("SELECT d.testcase_steps FROM table_case_case_data cd, table_case_data d, table_case_data_tag g WHERE cd.data_id = d.data_id AND d.data_id = g.data_id AND g.tag_id = ? AND cd.case_id = ?", timetag, testcaseId);
	}

	/** the latest content of the testcase (column name → value), empty when there is none */
	public Hashtable getTestcaseContent(String testcaseId)
	{
		return userQueryRow("SELECT d.testcase_description, d.additional_info, d.editor_type, d.revision FROM table_case_case_data cd, table_case_data d, table_case_data_tag g"
				+ " WHERE cd.data_id = d.data_id AND d.data_id = g.data_id AND g.tag_id = 10 AND cd.case_id = ?", testcaseId);
	}

	/** the step results of the executions of a testcase */
	public String getTestcaseExecutions(String testcaseId)
	{
		return userQueryXml("executions", "execution", "SELECT campaign_session_id AS sessionId, instance_id AS instanceId, testcase_exec_result AS result,"
				+ " testcase_exec_message AS message, timestamp FROM table_exec WHERE case_id = ? ORDER BY timestamp", testcaseId);
	}

	/** the columns of the test and its revision carrying the timetag (column name → value) */
	public Hashtable getTestFormValues(String testId, String timetag)
	{
		return userQueryRow("SELECT t.test_name, t.test_estimatedTime, d.status, d.test_priority, d.test_type_id, d.test_canonicalPath, d.additional_info, d.gherkin_enabled, d.gherkin_template,"
				+ " d.test_prerequisites, d.test_description FROM table_test t, table_test_data d, table_test_data_tag g WHERE t.test_id = d.test_id AND d.data_id = g.data_id AND g.tag_id = ? AND t.test_id = ?", timetag, testId);
	}

	/** the highest revision of the test's contents, 0 when there is none */
	public int getTestRevision(String testId)
	{
		String revision = userQueryValue("SELECT MAX(revision) FROM table_test_data WHERE test_id = ?", testId);
		return revision.length() == 0 ? 0 : Integer.parseInt(revision);
	}

	/** first row as column label → value ("" for NULL) */
	private Hashtable userQueryRow(String sql, Object... params)
	{
		Hashtable row = new Hashtable();
		Connection connection = null;
		try
		{
			connection = AppContext.connectionFactory.getConnection();
			PreparedStatement statement = connection.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				statement.setObject(i + 1, params[i]);
			ResultSet rs = statement.executeQuery();
			if (rs.next())
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.put(rs.getMetaData().getColumnLabel(i), rs.getString(i) == null ? "" : rs.getString(i));
			rs.close();
			statement.close();
		}
		catch (SQLException e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[select engine ]  ", "query failed: " + sql + ": " + e);
		}
		finally
		{
			AppContext.connectionFactory.freeConnection(connection);
		}
		return row;
	}

	/** {id, name, description} of the integrated requirements (latest revision) of the folder */
	public Vector getFolderRequirements(String folderId)
	{
		Vector requirements = new Vector();
		Vector ids = userQueryColumn("SELECT requirement_id FROM table_req_int WHERE folder_id = ? ORDER BY requirement_id", folderId);
		for (int i = 0; i < ids.size(); i++) {
			String[] item = getItemNameAndDescription((short) 4, (String) ids.get(i));
			if (item != null) requirements.add(new String[] {(String) ids.get(i), item[0], item[1]});
		}
		return requirements;
	}

	/** {name, description} of the latest revision of a requirement (4) or specification (5), null when there is none */
	public String[] getItemNameAndDescription(short type, String id)
	{
		Hashtable row = userQueryRow(type == 4
				? "SELECT r.requirement_name AS name, d.requirement_description AS description FROM table_req_int r, table_req_int_data d, table_req_int_data_tag g"
						+ " WHERE r.requirement_id = d.requirement_id AND d.data_id = g.data_id AND g.tag_id = 10 AND r.requirement_id = ?"
				: "SELECT s.specification_name AS name, d.specification_description AS description FROM table_spec s, table_spec_data d, table_spec_data_tag g"
						+ " WHERE s.specification_id = d.specification_id AND d.data_id = g.data_id AND g.tag_id = 10 AND s.specification_id = ?", id);
		return row.isEmpty() ? null : new String[] {(String) row.get("name"), (String) row.get("description")};
	}

	public String getFolderNameById(String folderId)
	{
		return userQueryValue("SELECT folder_name FROM table_folder WHERE folder_id = ?", folderId);
	}

	/** &lt;object id name/&gt; of the folder */
	public String getFolderXml(String folderId)
	{
		String xml = userQueryXml("folders", "object", "SELECT folder_id AS id, folder_name AS name FROM table_folder WHERE folder_id = ?", folderId);
		return xml.substring("<folders>".length(), xml.length() - "</folders>".length());
	}

	/** the teams having access to the folder, as &lt;object id/&gt; */
	public String getChildObjectsXml(String folderId)
	{
		return userQueryXml("objects", "object", "SELECT usergroup_id AS id FROM table_usergroup_folder WHERE folder_id = ?", folderId);
	}

	/** the id of the row whose two columns have the values, 0 when there is none (table and columns are given by the code) */
	public int countByTwoFields(String table, String column1, String value1, String column2, String value2)
	{
		String id = userQueryValue("SELECT " + (table.equals("table_folder") ? "folder_id" : table.equals("table_spec") ? "specification_id" : "test_id")
				+ " FROM " + table + " WHERE " + column1 + " = ? AND " + column2 + " = ?", value1, value2);
		return id.length() == 0 ? 0 : Integer.parseInt(id);
	}


	// ------------------------------------------------------------------
	// similarity indexes (MoreLikeThisIndex, SimilarObjectFinder, StepDefinitionCatalog, TestCaseIndex)
	// ------------------------------------------------------------------

	/** every row as <object column="value" ...>text</object> in <objects>: the column labelled "text" is the element content */
	private String objectQueryXml(String sql, Object... params)
	{
		StringBuffer xml = new StringBuffer("<objects>");
		Connection connection = null;
		try
		{
			connection = AppContext.connectionFactory.getConnection();
			PreparedStatement statement = connection.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				statement.setObject(i + 1, params[i]);
			ResultSet rs = statement.executeQuery();
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next())
			{
				String text = "";
				xml.append("<object");
				for (int i = 1; i <= columns; i++)
				{
					String value = rs.getString(i) == null ? "" : rs.getString(i);
					if (rs.getMetaData().getColumnLabel(i).equals("text"))
						text = value;
					else
						xml.append(" " + rs.getMetaData().getColumnLabel(i) + "=\"" + CTextUtils.escapeAttributeString(value) + "\"");
				}
				xml.append(">" + CTextUtils.escapeAttributeString(text) + "</object>");
			}
			rs.close();
			statement.close();
		}
		catch (SQLException e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[select engine ]  ", "query failed: " + sql + ": " + e);
		}
		finally
		{
			AppContext.connectionFactory.freeConnection(connection);
		}
		return xml.append("</objects>").toString();
	}

	/** the integrated defects (latest revision): id, name and description */
	public String getObjectsXml()
	{
		return objectQueryXml("SELECT d.defect_id AS id, d.defect_name AS name, dd.defect_description AS text FROM table_def_int d, table_def_int_data dd, table_def_int_data_tag t"
				+ " WHERE d.defect_id = dd.defect_id AND dd.data_id = t.data_id AND t.tag_id = 10");
	}

	/** the Gherkin statements of one type: id and description */
	public String getObjectsXml(String type)
	{
		return objectQueryXml("SELECT statement_id AS id, statement_description AS description FROM table_statement WHERE statement_type = ?", Integer.valueOf(type));
	}

	/** the integrated requirements (latest revision): id, name and description */
	public String getRequirementObjectsXml()
	{
		return objectQueryXml("SELECT r.requirement_id AS id, r.requirement_name AS name, rd.requirement_description AS text FROM table_req_int r, table_req_int_data rd, table_req_int_data_tag t"
				+ " WHERE r.requirement_id = rd.requirement_id AND rd.data_id = t.data_id AND t.tag_id = 10");
	}

	/** the testcases (latest revision): id, name and description */
	public String getTestCasesXml()
	{
		return objectQueryXml("SELECT c.case_id AS id, c.testcase_name AS name, cd.testcase_description AS text FROM table_case c, table_case_case_data ccd, table_case_data cd, table_case_data_tag t"
				+ " WHERE c.case_id = ccd.case_id AND ccd.data_id = cd.data_id AND cd.data_id = t.data_id AND t.tag_id = 10");
	}

	/** the reusable testcases: id and name */
	public String getReusableTestCasesXml()
	{
		return objectQueryXml("SELECT rcase_id AS id, rcase_name AS name, rcase_name AS text FROM table_rcase");
	}

	// ------------------------------------------------------------------
	// statistics (StatsActions, the daily process) and the defect progress charts
	// ------------------------------------------------------------------

	/** "?, ?, ..." for a list of ids, or "NULL" when there is none */
	private static String statPlaceholders(java.util.List ids)
	{
		return ids.isEmpty() ? "NULL" : String.join(", ", java.util.Collections.nCopies(ids.size(), "?"));
	}

	/**
	 * The defect history of the integrated defects of these folders as stored in table_def_hist.stat:
	 * &lt;user name&gt;&lt;status name&gt;&lt;severity|priority name nb/&gt;... with user = the assignee (types 1, 2) or the
	 * reporter (types 3, 4), and severity (types 1, 3) or priority (types 2, 4).
	 */
	public String computeDefectHistory(int connectorIndex, short historyType, java.util.ArrayList folderIds)
	{
		String user = "COALESCE(u.user_name, '')";
		String from = historyType <= 2 ? " FROM table_def_int d LEFT JOIN table_def_int_assigned_to a ON a.defect_id = d.defect_id LEFT JOIN table_user u ON u.user_id = a.assigned_to"
				: " FROM table_def_int d LEFT JOIN table_user u ON u.user_id = d.reporter";
		String level = historyType % 2 == 1 ? "severity" : "priority";
		String sql = "SELECT " + user + ", dd.status, dd." + level + ", COUNT(*)" + from + ", table_def_int_data dd, table_def_int_data_tag t"
				+ " WHERE d.defect_id = dd.defect_id AND dd.data_id = t.data_id AND t.tag_id = 10 AND d.folder_id IN (" + statPlaceholders(folderIds) + ")"
				+ " GROUP BY " + user + ", dd.status, dd." + level + " ORDER BY 1, 2, 3";
		StringBuffer xml = new StringBuffer();
		String lastUser = null, lastStatus = null;
		for (String[] row : statRows(sql, folderIds.toArray()))
		{
			if (!row[0].equals(lastUser))
			{
				xml.append((lastUser == null ? "" : "</status></user>") + "<user name=\"" + CTextUtils.escapeAttributeString(row[0]) + "\"><status name=\"" + row[1] + "\">");
				lastUser = row[0];
				lastStatus = row[1];
			}
			else if (!row[1].equals(lastStatus))
			{
				xml.append("</status><status name=\"" + row[1] + "\">");
				lastStatus = row[1];
			}
			xml.append("<" + level + " name=\"" + row[2] + "\" nb=\"" + row[3] + "\"/>");
		}
		return xml.append(lastUser == null ? "" : "</status></user>").toString();
	}

	/** every row of the query, each column as text ("" for NULL) */
	private Vector<String[]> statRows(String sql, Object... params)
	{
		Vector<String[]> rows = new Vector<String[]>();
		Connection connection = null;
		try
		{
			connection = AppContext.connectionFactory.getConnection();
			PreparedStatement statement = connection.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				statement.setObject(i + 1, params[i]);
			ResultSet rs = statement.executeQuery();
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next())
			{
				String[] row = new String[columns];
				for (int i = 0; i < columns; i++)
					row[i] = rs.getString(i + 1) == null ? "" : rs.getString(i + 1);
				rows.add(row);
			}
			rs.close();
			statement.close();
		}
		catch (SQLException e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[select engine ]  ", "query failed: " + sql + ": " + e);
		}
		finally
		{
			AppContext.connectionFactory.freeConnection(connection);
		}
		return rows;
	}

	/** the date (yyyy-MM-dd HH:mm:ss) of the history record of that day, "" when there is none */
	public String findDefectHistoryOnDate(int connectorIndex, short historyType, int folderId, String date)
	{
		Vector<String[]> rows = statRows("SELECT DATE_FORMAT(date_submitted, '%Y-%m-%d %H:%i:%s') FROM table_def_hist WHERE conn_index = ? AND type = ? AND folder_id = ? AND DATE(date_submitted) = DATE(?)",
				connectorIndex, historyType, folderId, date);
		return rows.isEmpty() ? "" : rows.get(0)[0];
	}

	/** the SUT's coverage as stored in table_sut_stat.stat */
	public String getCoverageXml(javax.servlet.http.HttpSession session, short statType, int itemId)
	{
		com.zenrano.xcommon.type.descriptor.CSutCoverageDescriptor coverage = ServiceLocator.getSpecificationTreeBuilder().computeSutCoverage(session, "" + itemId);
		return "<coverage n1=\"" + coverage.n1 + "\" n2=\"" + coverage.n2 + "\" n3=\"" + coverage.n3 + "\"/>";
	}

	/** the date of the SUT stat record of that day, "" when there is none */
	public String findSutStatOnDate(short statType, int itemId, String date)
	{
		Vector<String[]> rows = statRows("SELECT DATE_FORMAT(date_submitted, '%Y-%m-%d %H:%i:%s') FROM table_sut_stat WHERE type = ? AND id = ? AND DATE(date_submitted) = DATE(?)",
				statType, itemId, date);
		return rows.isEmpty() ? "" : rows.get(0)[0];
	}

	/** the categories as <categories><category id name/>...</categories> */
	public String getCategoryList()
	{
		return userQueryXml("categories", "category", "SELECT category_id AS id, category_name AS name FROM table_category");
	}

	/** the SUTs that are in a folder, as <objects><object id folderId/>...</objects> */
	public String listSutsWithFolders()
	{
		return userQueryXml("objects", "object", "SELECT sut_id AS id, folder_id AS folderId FROM table_sut WHERE folder_id IS NOT NULL");
	}

	/** the stored history of the folders between two dates: <stats><stat date="...">stat</stat>...</stats> */
	private String defectHistoryXml(int connectorIndex, short historyType, java.util.List folderIds, java.util.Calendar start, java.util.Calendar stop)
	{
		Vector params = new Vector(folderIds);
		params.add(0, historyType);
		params.add(0, connectorIndex);
		params.add(new Timestamp(start.getTimeInMillis()));
		params.add(new Timestamp(stop.getTimeInMillis()));
		StringBuffer xml = new StringBuffer("<stats>");
		for (String[] row : statRows("SELECT DATE_FORMAT(date_submitted, '%Y-%m-%d %H:%i:%s'), stat FROM table_def_hist WHERE conn_index = ? AND type = ? AND folder_id IN ("
				+ statPlaceholders(folderIds) + ") AND date_submitted >= ? AND date_submitted <= ? ORDER BY date_submitted", params.toArray()))
			xml.append("<stat date=\"" + row[0] + "\">" + row[1] + "</stat>");
		return xml.append("</stats>").toString();
	}

	/** history of one folder (the folder id as text) */
	public String getFolderStats(short connectorIndex, short historyType, String folderId, java.util.Calendar start, java.util.Calendar stop)
	{
		return defectHistoryXml(connectorIndex, historyType, java.util.Arrays.asList(Integer.valueOf(folderId)), start, stop);
	}

	/** history of the folders of one connector */
	public String getProgress(int connectorIndex, short historyType, java.util.ArrayList folderIds, java.util.Calendar start, java.util.Calendar stop)
	{
		return defectHistoryXml(connectorIndex, historyType, folderIds, start, stop);
	}

	/** history of the root folders of every connector (connector index -> folder ids) */
	public String getRootFolderProgress(short historyType, HashMap folderIdsByConnector, java.util.Calendar start, java.util.Calendar stop)
	{
		StringBuffer xml = new StringBuffer("<stats>");
		for (Object connectorIndex : folderIdsByConnector.keySet())
		{
			String stats = defectHistoryXml((Integer) connectorIndex, historyType, (java.util.List) folderIdsByConnector.get(connectorIndex), start, stop);
			xml.append(stats, "<stats>".length(), stats.length() - "</stats>".length());
		}
		return xml.append("</stats>").toString();
	}

	// ------------------------------------------------------------------
	// Excel imports
	// ------------------------------------------------------------------

	/** id of the first row of the table whose column holds the value, 0 when there is none (the id column is the table's name without "table_" plus "_id") */
	public int getIdByValue(String table, String column, String value)
	{
		String id = userQueryValue("SELECT " + table.substring("table_".length()) + "_id FROM " + table + " WHERE " + column + " = ?", value);
		return id.length() == 0 ? 0 : Integer.parseInt(id);
	}

	// ------------------------------------------------------------------
	// write engines (AttachmentManager, ThreadUtils, SqlDeleteQueries, DefectQueryBuilder)
	// ------------------------------------------------------------------

	/** first row as text values (null columns as ""), null when there is no row */
	private String[] engineQueryRow(String sql, Object... params)
	{
		String[] row = null;
		Connection connection = null;
		try
		{
			connection = AppContext.connectionFactory.getConnection();
			PreparedStatement statement = connection.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				statement.setObject(i + 1, params[i]);
			ResultSet rs = statement.executeQuery();
			if (rs.next())
			{
				row = new String[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++)
					row[i] = rs.getString(i + 1) == null ? "" : rs.getString(i + 1);
			}
			rs.close();
			statement.close();
		}
		catch (SQLException e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[select engine ]  ", "query failed: " + sql + ": " + e);
		}
		finally
		{
			AppContext.connectionFactory.freeConnection(connection);
		}
		return row;
	}

	private int engineQueryInt(String sql, Object... params)
	{
		String value = userQueryValue(sql, params);
		return value.length() == 0 ? 0 : Integer.parseInt(value);
	}

	/** rows of the table whose two columns hold the values (table and columns are given by the code) */
	public int countRowsByTwoFields(String table, String column1, String value1, String column2, String value2)
	{
		return engineQueryInt("SELECT COUNT(*) FROM " + table + " WHERE " + column1 + " = ? AND " + column2 + " = ?", value1, value2);
	}

	public int countRowsByThreeFields(String table, String column1, String value1, String column2, String value2, String column3, String value3)
	{
		return engineQueryInt("SELECT COUNT(*) FROM " + table + " WHERE " + column1 + " = ? AND " + column2 + " = ? AND " + column3 + " = ?", value1, value2, value3);
	}

	/** the AI credit counter that ThreadUtils.setCredits writes encoded, -1 when there is no counter row */
	public long getCredits()
	{
		String credits = userQueryValue("SELECT credits FROM table_ai_credit WHERE ai_credit_id = 1");
		if (credits.length() == 0)
			return -1;
		String xml = new String(ByteConverter.toBytes(credits), java.nio.charset.StandardCharsets.UTF_8);
		return Long.parseLong(xml.substring(xml.indexOf("<val>") + "<val>".length(), xml.indexOf("</val>")));
	}

	/** &lt;folder id&gt; holding &lt;object name="category|company|project" value/&gt; */
	public String getFolderDetails(String folderId)
	{
		String[] row = engineQueryRow("SELECT category_id, company_id, project_id FROM table_folder WHERE folder_id = ?", folderId);
		if (row == null)
			return "<folder/>";
		return "<folder id=\"" + folderId + "\"><object name=\"category\" value=\"" + row[0] + "\"/><object name=\"company\" value=\""
				+ row[1] + "\"/><object name=\"project\" value=\"" + row[2] + "\"/></folder>";
	}

	/** &lt;folder id&gt; holding an &lt;object type="folder" id/&gt; per sub-folder (every level when recursive) */
	public String getFolderTree(String folderId, boolean recursive)
	{
		StringBuffer xml = new StringBuffer("<folder id=\"" + folderId + "\">");
		Vector parents = new Vector();
		parents.add(folderId);
		while (!parents.isEmpty())
		{
			String parentId = (String) parents.remove(0);
			for (Object childId : userQueryColumn("SELECT folder_id FROM table_folder WHERE folder_id_2 = ? AND folder_id <> ?", parentId, parentId))
			{
				xml.append("<object type=\"folder\" id=\"" + childId + "\"/>");
				if (recursive)
					parents.add(childId);
			}
		}
		return xml.append("</folder>").toString();
	}

	/** what the folder holds, as &lt;object type id/&gt; in &lt;objects&gt; (the types SqlDeleteQueries.hardEmptyFolder empties) */
	public String selectFolderContent(String folderId)
	{
		String[][] kinds = { { "user", "table_user", "user_id" }, { "usergroup", "table_usergroup", "usergroup_id" }, { "sut", "table_sut", "sut_id" },
				{ "attachment", "table_folder_attach", "attachment_id" }, { "requirement", "table_req_int", "requirement_id" },
				{ "specification", "table_spec", "specification_id" }, { "test", "table_test", "test_id" }, { "campaign", "table_camp", "campaign_id" },
				{ "exploratorysession", "table_expl", "expl_id" }, { "defect", "table_def_int", "defect_id" }, { "asset", "table_asset", "asset_id" },
				{ "reusabletestcase", "table_rcase", "rcase_id" }, { "agent", "table_agent", "agent_id" }, { "sql_report", "table_sqlreport", "sqlreport_id" } };
		StringBuffer xml = new StringBuffer("<objects>");
		for (Object id : userQueryColumn("SELECT folder_id FROM table_folder WHERE folder_id_2 = ? AND folder_id <> ?", folderId, folderId))
			xml.append("<object type=\"folder\" id=\"" + id + "\"/>");
		for (String[] kind : kinds)
			for (Object id : userQueryColumn("SELECT " + kind[2] + " FROM " + kind[1] + " WHERE folder_id = ?", folderId))
				xml.append("<object type=\"" + kind[0] + "\" id=\"" + id + "\"/>");
		return xml.append("</objects>").toString();
	}

	/** the revisions of the attachments kept in that storage, as &lt;object id filename/&gt; (filename: attachment folder + id_name_rREVISION) */
	public String selectAttachments(short type, String table, Vector attachmentIds, String storage)
	{
		Vector params = new Vector(attachmentIds);
		params.add(0, storage);
		String rows = userQueryXml("objects", "object", "SELECT a.attachment_id AS id, a.attachment_name AS name, d.revision AS revision FROM " + table + "_attach a, " + table
				+ "_attach_data d WHERE a.attachment_id = d.attachment_id AND d.storage = ? AND a.attachment_id IN (" + userPlaceholders(attachmentIds) + ")", params.toArray());
		StringBuffer xml = new StringBuffer("<objects>");
		org.w3c.dom.NodeList nodes = com.zenrano.xcommon.CXmlDocumentFactory.getNodeObjListFromXPath(com.zenrano.xcommon.CXmlDocumentFactory.createXMLDoc(rows), "//object");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			org.w3c.dom.NamedNodeMap attributes = nodes.item(i).getAttributes();
			String id = attributes.getNamedItem("id").getNodeValue();
			xml.append("<object id=\"" + id + "\" filename=\"" + CTextUtils.escapeAttributeString(ExportScope.attachmentFolder(table) + id + "_"
					+ attributes.getNamedItem("name").getNodeValue() + "_r" + attributes.getNamedItem("revision").getNodeValue()) + "\"/>");
		}
		return xml.append("</objects>").toString();
	}

	public int getMaxRequirementTypeId()
	{
		return engineQueryInt("SELECT MAX(req_type_id) FROM table_req_type");
	}

	public int getMaxTestTypeId()
	{
		return engineQueryInt("SELECT MAX(test_type_id) FROM table_test_type");
	}

	public int getMaxAssetTypeId()
	{
		return engineQueryInt("SELECT MAX(type_id) FROM table_asset_type");
	}

	public int getMaxAbsenceTypeId()
	{
		return engineQueryInt("SELECT MAX(absence_type_id) FROM table_absence_type");
	}

	/** the testcases linked, as this one, to its reusable testcase, as &lt;object id/&gt; */
	public String getObjectListXml(String testcaseId)
	{
		return userQueryXml("objects", "object", "SELECT linked.case_id AS id FROM table_case tc, table_case linked WHERE tc.case_id = ? AND tc.reusable = 1"
				+ " AND linked.reusable = 1 AND linked.rcase_id = tc.rcase_id", testcaseId);
	}

	/** the agent's status in the session, "" when the agent is not registered for it */
	public String getCampaignSessionAgentStatus(String sessionId, String agentId)
	{
		return userQueryValue("SELECT campaign_session_agent_status FROM table_sess_agent_status WHERE campaign_session_id = ? AND agent_id = ?", sessionId, agentId);
	}

	/** "" when the testcase has no result row in that session and instance */
	public String getTestcaseExecId(String sessionId, String testcaseId, String instanceId)
	{
		return userQueryValue("SELECT testcase_exec_id FROM table_exec WHERE campaign_session_id = ? AND case_id = ? AND instance_id = ?", sessionId, testcaseId, instanceId);
	}

	/** "" when the test has no result row in that session and instance */
	public String getTestExecId(String sessionId, String testId, String instanceId)
	{
		return userQueryValue("SELECT test_exec_id FROM table_test_exec WHERE campaign_session_id = ? AND test_id = ? AND instance_id = ?", sessionId, testId, instanceId);
	}

	/** the defects linked to the executions of those tests on those instances, as &lt;object id/&gt; */
	public String getTestDefectsXml(Vector testIds, Vector instanceIds)
	{
		Vector params = new Vector(testIds);
		params.addAll(instanceIds);
		return userQueryXml("objects", "object", "SELECT DISTINCT d.defect_id AS id FROM table_test_exec e, table_test_exec_def d WHERE e.test_exec_id = d.test_exec_id"
				+ " AND e.test_id IN (" + userPlaceholders(testIds) + ") AND e.instance_id IN (" + userPlaceholders(instanceIds) + ")", params.toArray());
	}

	/**
	 * Runs a query the code built and returns its rows as &lt;object/&gt; elements between header and
	 * footer; the query type names the attributes (570: an attachment's name, revision and storage),
	 * other types use the column labels.
	 */
	public String executeXmlQuery(short queryType, String query, String header, String footer)
	{
		String[] attributes = queryType == 570 ? new String[] { "name", "revision", "storage" } : null;
		StringBuffer xml = new StringBuffer(header);
		Connection connection = null;
		try
		{
			connection = AppContext.connectionFactory.getConnection();
			PreparedStatement statement = connection.prepareStatement(query);
			ResultSet rs = statement.executeQuery();
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next())
			{
				xml.append("<object");
				for (int i = 1; i <= columns; i++)
					xml.append(" " + (attributes != null && i <= attributes.length ? attributes[i - 1] : rs.getMetaData().getColumnLabel(i)) + "=\""
							+ CTextUtils.escapeAttributeString(rs.getString(i) == null ? "" : rs.getString(i)) + "\"");
				xml.append("/>");
			}
			rs.close();
			statement.close();
		}
		catch (SQLException e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[select engine ]  ", "query failed: " + query + ": " + e);
		}
		finally
		{
			AppContext.connectionFactory.freeConnection(connection);
		}
		return xml.append(footer).toString();
	}
}
