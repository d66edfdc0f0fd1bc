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
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor;
import com.zenrano.xcommon.utils.CConversionUtils;
import java.util.ArrayList;
import java.util.Calendar;
import javax.servlet.http.HttpSession;
import org.w3c.dom.Node;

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
	private static String userPlaceholders(java.util.List ids)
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

	public String getUserIdByEmail(String email)
	{
		return userQueryValue("SELECT user_id FROM table_user WHERE user_email = ? ORDER BY user_id", email);
	}

	/** the names of every user */
	public Vector getUserList()
	{
		return userQueryColumn("SELECT user_name FROM table_user ORDER BY user_name");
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
		return userQueryValue("SELECT COUNT(*) FROM table_change WHERE type IN (" + userPlaceholders(types) + ") AND date_submitted >= ?", params.toArray());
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
		return "<formItem type=\"string\" id=\"" + id + "\" name=\"" + CTextUtils.escapeAttributeString(localization.getTerm(label, true)) + "\" value=\"" + CTextUtils.escapeAttributeString(value == null ? "" : value) + "\" readOnly=\"false\"/>";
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
		return engineQueryInt("SELECT locked FROM table_sess WHERE campaign_session_id = ?", sessionId);
	}

	/** <list><instance id=".." index=".."/><sut id name version/></list>: the instances of the agent in the session, and the session's SUT */
	public String getSessionInstances(String sessionId, String agentId)
	{
		return appendRows(userQueryXml("list", "instance", "SELECT instance_id AS id, instance_index AS `index` FROM table_instance WHERE campaign_session_id = ? AND agent_id = ? ORDER BY instance_index", sessionId, agentId), sessionSutXml(sessionId));
	}

	/** the elements of second appended to those of first (two answers of userQueryXml under the same root) */
	private static String appendRows(String first, String second)
	{
		return first.substring(0, first.lastIndexOf("</")) + second.substring(second.indexOf('>') + 1);
	}

	/** <list><sut id name version/></list>: the session's SUT in its latest version */
	private String sessionSutXml(String sessionId)
	{
		return userQueryXml("list", "sut", "SELECT u.sut_id AS id, u.sut_name AS name, d.sut_version AS version FROM table_sess s JOIN table_sut u ON u.sut_id = s.sut_id"
				+ " LEFT JOIN table_sut_data d ON d.sut_id = u.sut_id AND d.data_id IN (SELECT data_id FROM table_sut_data_tag WHERE tag_id = 10) WHERE s.campaign_session_id = ?", sessionId);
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

	/** <list><object id name/></list>: the absence statuses (StatusIds) with their labels (no table holds them) */
	public String getStatusListXml()
	{
		StringBuffer xml = new StringBuffer("<list>");
		for (Short id : StatusIds.statusIds)
			xml.append("<object id=\"" + id + "\" name=\"" + CTextUtils.escapeAttributeString(StatusCodes.getStatusLabel(id)) + "\"/>");
		return xml.append("</list>").toString();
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
	// specifications, tests and testcases, generation tasks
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
				+ " d.test_prerequisites, d.test_description, (SELECT MAX(u.url) FROM table_test_url u WHERE u.test_data_id = d.data_id) AS url FROM table_test t, table_test_data d, table_test_data_tag g WHERE t.test_id = d.test_id AND d.data_id = g.data_id AND g.tag_id = ? AND t.test_id = ?", timetag, testId);
	}

	/** the highest revision of the test's contents, 0 when there is none */
	public int getTestRevision(String testId)
	{
		return engineQueryInt("SELECT MAX(revision) FROM table_test_data WHERE test_id = ?", testId);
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
		return engineQueryInt("SELECT " + (table.equals("table_folder") ? "folder_id" : table.equals("table_spec") ? "specification_id" : "test_id")
				+ " FROM " + table + " WHERE " + column1 + " = ? AND " + column2 + " = ?", value1, value2);
	}


	// ------------------------------------------------------------------
	// trees, folder paths, forms and notifications (SpecificationTreeBuilder, TuService, ConnectionRecovery, NotificationHelper)
	// ------------------------------------------------------------------

	/** id (first column) → date (second column) of the rows of the code's query: the latest change of each item */
	public HashMap<Integer, String> queryLatestChangeDates(String sql)
	{
		HashMap<Integer, String> dates = new HashMap<Integer, String>();
		Connection connection = null;
		try
		{
			connection = AppContext.connectionFactory.getConnection();
			PreparedStatement statement = connection.prepareStatement(sql);
			ResultSet rs = statement.executeQuery();
			while (rs.next())
				dates.put(rs.getInt(1), rs.getString(2));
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
		return dates;
	}

	/** drops the folder nodes (type 3) that none of the user's teams may access */
	public void filterForUser(Vector rows, String userId)
	{
		Vector folderIds = userQueryColumn("SELECT DISTINCT f.folder_id FROM table_usergroup_folder f, table_user_role r WHERE f.usergroup_id = r.usergroup_id AND r.user_id = ?", userId);
		for (java.util.Iterator it = rows.iterator(); it.hasNext();)
		{
			ExportScope node = (ExportScope) it.next();
			if (node.type == 3 && !folderIds.contains("" + node.id))
				it.remove();
		}
	}

	/** <list><object id name authored developed freeze index/></list>: the testcases of the test (the tree filter does not narrow them) */
	public String getTestcaseListXml(int testId, String filter)
	{
		return userQueryXml("list", "object", "SELECT case_id AS id, testcase_name AS name, COALESCE(testcase_auth_completed, 0) AS authored, COALESCE(testcase_dev_completed, 0) AS developed,"
				+ " COALESCE(locked, 0) AS freeze, testcase_index AS `index` FROM table_case WHERE test_id = ? ORDER BY testcase_index", testId);
	}

	/** <list><object id/></list>: the statements whose description contains the text */
	public String buildStatementXml(String text)
	{
		return userQueryXml("list", "object", "SELECT statement_id AS id FROM table_statement WHERE statement_description LIKE ? ORDER BY statement_id", "%" + text + "%");
	}

	/** the ids of a comma-separated list, as parameters */
	private static Vector commaIds(String ids)
	{
		Vector values = new Vector();
		String[] parts = ids.split(",");
		for (int i = 0; i < parts.length; i++)
			if (parts[i].trim().length() > 0)
				values.add(Integer.valueOf(parts[i].trim()));
		return values;
	}

	/** <list><object id/></list>: the sessions without schedule of the campaigns (comma list) meeting the code's condition (" AND ..." fragment) */
	public String getCampaignSessionIdsXml(String campaignIds, String condition)
	{
		Vector ids = commaIds(campaignIds);
		return userQueryXml("list", "object", "SELECT campaign_session_id AS id FROM table_sess WHERE schedule_id IS NULL AND campaign_id IN (" + userPlaceholders(ids) + ") "
				+ condition + " ORDER BY campaign_session_id", ids.toArray());
	}

	/** <list><object id/></list>: the sessions of the schedules (comma list) meeting the code's condition (" AND ..." fragment) */
	public String getScheduleSessionIdsXml(String scheduleIds, String condition)
	{
		Vector ids = commaIds(scheduleIds);
		return userQueryXml("list", "object", "SELECT campaign_session_id AS id FROM table_sess WHERE schedule_id IN (" + userPlaceholders(ids) + ") "
				+ condition + " ORDER BY campaign_session_id", ids.toArray());
	}

	/** <list><object id/></list>: the tests of the campaigns in their order */
	public String getOrderedTestsXml(Vector campaignIds)
	{
		return userQueryXml("list", "object", "SELECT test_id AS id FROM table_test_camp WHERE campaign_id IN (" + userPlaceholders(campaignIds) + ") ORDER BY campaign_id, position",
				paramsWithIds(campaignIds));
	}

	/** the revision of the latest content of the specification */
	public String getRevision(String specificationId)
	{
		return userQueryValue("SELECT d.revision FROM table_spec_data d, table_spec_data_tag g WHERE d.data_id = g.data_id AND g.tag_id = 10 AND d.specification_id = ?", specificationId);
	}

	/** form of the specification revision carrying the timetag: 1 formal flag, 3 description, 4 status, 5 priority, 6 coverage, 10 smart, 11 invest */
	public org.w3c.dom.Node fetchForm(String specificationId, boolean frozen, boolean latest, CLocalization localization, String timetag)
	{
		Hashtable row = userQueryRow("SELECT d.specification_isFormal, d.specification_description, d.status, d.priority, COALESCE(d.coverage, 0) AS coverage," + COPIER_SCORES
				+ " FROM table_spec_data d, table_spec_data_tag g WHERE d.data_id = g.data_id AND g.tag_id = ? AND d.specification_id = ?", timetag, specificationId);
		return copierForm(row, copierItem(1, row.get("specification_isFormal"), null) + copierText(3, row.get("specification_description"))
				+ copierItem(4, row.get("status"), null) + copierItem(5, row.get("priority"), null) + copierItem(6, row.get("coverage"), null) + copierScores(row));
	}

	/** the name (a localization key) of the test type, "" when there is none */
	public String getTestTypeName(int typeId)
	{
		return userQueryValue("SELECT localized_name FROM table_test_type WHERE test_type_id = ?", typeId);
	}

	/** {"sut":{"id","name","version"}}: the session's SUT in its latest version */
	public String getSessionSutJson(String sessionId)
	{
		org.json.JSONObject sut = new org.json.JSONObject();
		for (String[] row : statRows("SELECT s.sut_id, s.sut_name, d.sut_version FROM table_sess e JOIN table_sut s ON s.sut_id = e.sut_id JOIN table_sut_data d ON d.sut_id = s.sut_id"
				+ " WHERE e.campaign_session_id = ? AND d.data_id IN (SELECT data_id FROM table_sut_data_tag WHERE tag_id = 10)", sessionId))
			sut.put("sut", new org.json.JSONObject().put("id", row[0]).put("name", row[1]).put("version", row[2]));
		return sut.toString();
	}

	/** {"object":{"option":{"onParentFailed","onParentUnknown","pick"}}} of the session */
	public String getSessionExecutionOptionsJson(String sessionId)
	{
		org.json.JSONObject options = new org.json.JSONObject();
		for (String[] row : statRows("SELECT on_parent_failed, on_parent_unknown, pick FROM table_sess WHERE campaign_session_id = ?", sessionId))
			options.put("object", new org.json.JSONObject().put("option", new org.json.JSONObject().put("onParentFailed", row[0]).put("onParentUnknown", row[1]).put("pick", row[2])));
		return options.toString();
	}

	/** {"user":[{"email"}]}: the followers of the session */
	public String getSessionFollowerEmailsJson(String sessionId)
	{
		org.json.JSONArray users = new org.json.JSONArray();
		for (String[] row : statRows("SELECT u.user_email FROM table_sess_ccemails c JOIN table_user u ON u.user_id = c.user_id WHERE c.campaign_session_id = ?", sessionId))
			users.put(new org.json.JSONObject().put("email", row[0]));
		return new org.json.JSONObject().put("user", users).toString();
	}

	/** {"object":[{"id","name"}]}: the attachments of the session */
	public String getSessionAttachmentsJson(String sessionId)
	{
		org.json.JSONArray attachments = new org.json.JSONArray();
		for (String[] row : statRows("SELECT attachment_id, attachment_name FROM table_sess_attach WHERE campaign_session_id = ? AND hidden = 0", sessionId))
			attachments.put(new org.json.JSONObject().put("id", Integer.parseInt(row[0])).put("name", row[1]));
		return new org.json.JSONObject().put("object", attachments).toString();
	}

	/** {"sessionId":[{"id","name"}]}: the assets of the session */
	public String getSessionAssetsJson(String sessionId)
	{
		org.json.JSONArray assets = new org.json.JSONArray();
		for (String[] row : statRows("SELECT a.asset_id, a.asset_name FROM table_sess_asset l JOIN table_asset a ON a.asset_id = l.asset_id WHERE l.campaign_session_id = ?", sessionId))
			assets.put(new org.json.JSONObject().put("id", Integer.parseInt(row[0])).put("name", row[1]));
		return new org.json.JSONObject().put(sessionId, assets).toString();
	}

	private static final String[] VALUE_TYPES = {null, "string", "integer", "boolean"};

	/** {"testId":[{"type","name","value"}]}: the attribute values given to the tests of the session (of its schedule when scheduled); type 1 string, 2 integer, 3 boolean */
	public String getSessionTestAttributeValuesJson(String sessionId, boolean scheduled)
	{
		org.json.JSONObject tests = new org.json.JSONObject();
		for (int type = 1; type <= 3; type++)
		{
			String kind = VALUE_TYPES[type];
			String values = scheduled ? "table_sch_attr_" + kind + " v JOIN table_sess s ON s.schedule_id = v.schedule_id" : "table_sess_attr_" + kind + " v JOIN table_sess s ON s.campaign_session_id = v.campaign_session_id";
			for (String[] row : statRows("SELECT v.test_id, a.attr_" + kind + "_name, v.value FROM " + values + " JOIN table_attr_" + kind + " a ON a.attr_" + kind + "_id = v.attr_" + kind + "_id WHERE s.campaign_session_id = ?", sessionId))
			{
				if (!tests.has(row[0]))
					tests.put(row[0], new org.json.JSONArray());
				tests.getJSONArray(row[0]).put(new org.json.JSONObject().put("type", type).put("name", row[1]).put("value", row[2]));
			}
		}
		return tests.toString();
	}

	/** {"testcaseId":[{"type","name","value"}]}: the parameters of the session's testcases, valued by the session (its schedule when scheduled), else by the testcase */
	public String getSessionTestcaseParamValuesJson(String sessionId, boolean scheduled)
	{
		org.json.JSONObject testcases = new org.json.JSONObject();
		for (int type = 1; type <= 3; type++)
		{
			String kind = VALUE_TYPES[type];
			String given = scheduled ? "SELECT v.value FROM table_sch_param_" + kind + " v WHERE v.schedule_id = s.schedule_id AND v.param_" + kind + "_id = p.param_" + kind + "_id"
					: "SELECT v.value FROM table_sess_param_" + kind + " v WHERE v.campaign_session_id = s.campaign_session_id AND v.param_" + kind + "_id = p.param_" + kind + "_id";
			for (String[] row : statRows("SELECT p.case_id, d.param_" + kind + "_name, COALESCE((" + given + " LIMIT 1), p.value) FROM table_sess s JOIN table_test_camp tc ON tc.campaign_id = s.campaign_id"
					+ " JOIN table_case c ON c.test_id = tc.test_id JOIN table_case_param_" + kind + " p ON p.case_id = c.case_id JOIN table_param_" + kind + " d ON d.param_" + kind + "_id = p.param_" + kind + "_id WHERE s.campaign_session_id = ?", sessionId))
			{
				if (!testcases.has(row[0]))
					testcases.put(row[0], new org.json.JSONArray());
				testcases.getJSONArray(row[0]).put(new org.json.JSONObject().put("type", type).put("name", row[1]).put("value", row[2]));
			}
		}
		return testcases.toString();
	}

	/** {"testId":[assetId]}: the assets the tests require */
	public String getTestAssetsJson(Vector testIds)
	{
		org.json.JSONObject tests = new org.json.JSONObject();
		for (String[] row : statRows("SELECT test_id, asset_id FROM table_test_asset WHERE test_id IN (" + userPlaceholders(testIds) + ")", testIds.toArray()))
		{
			if (!tests.has(row[0]))
				tests.put(row[0], new org.json.JSONArray());
			tests.getJSONArray(row[0]).put(Integer.parseInt(row[1]));
		}
		return tests.toString();
	}

	/** {"testId":rule}: how many of its required assets each test needs (0: all), from its latest version */
	public String getTestAssetRuleJson(Vector testIds)
	{
		org.json.JSONObject tests = new org.json.JSONObject();
		for (String[] row : statRows("SELECT d.test_id, COALESCE(d.asset_rule, 0) FROM table_test_data d WHERE d.test_id IN (" + userPlaceholders(testIds) + ")"
				+ " AND d.data_id IN (SELECT data_id FROM table_test_data_tag WHERE tag_id = 10)", testIds.toArray()))
			tests.put(row[0], Integer.parseInt(row[1]));
		return tests.toString();
	}

	/** {"testId":[testIds it depends on]} */
	public String getTestDependenciesJson()
	{
		org.json.JSONObject tests = new org.json.JSONObject();
		for (String[] row : statRows("SELECT test_id, dependsFromTest_id FROM table_test_dependencies"))
		{
			if (!tests.has(row[0]))
				tests.put(row[0], new org.json.JSONArray());
			tests.getJSONArray(row[0]).put(Integer.parseInt(row[1]));
		}
		return tests.toString();
	}

	/** the estimated run time of the test in ms, 0 when none */
	public long getTestEstimatedTime(String testId)
	{
		String time = userQueryValue("SELECT COALESCE(test_estimatedTime, 0) FROM table_test WHERE test_id = ?", testId);
		return time.length() == 0 ? 0 : Long.parseLong(time);
	}

	/** {"object":{"option":{"onParentFailed","onParentUnknown","pick"}}} of the schedule */
	public String getScheduleExecutionOptionsJson(String scheduleId)
	{
		org.json.JSONObject options = new org.json.JSONObject();
		for (String[] row : statRows("SELECT on_parent_failed, on_parent_unknown, pick FROM table_sch WHERE schedule_id = ?", scheduleId))
			options.put("object", new org.json.JSONObject().put("option", new org.json.JSONObject().put("onParentFailed", row[0]).put("onParentUnknown", row[1]).put("pick", row[2])));
		return options.toString();
	}

	/** {"testId":[{"id","type","value"}]}: the attribute values the schedule gives its sessions' tests */
	public String getScheduleAttributesJson(String scheduleId)
	{
		org.json.JSONObject tests = new org.json.JSONObject();
		for (int type = 1; type <= 3; type++)
			for (String[] row : statRows("SELECT test_id, attr_" + VALUE_TYPES[type] + "_id, value FROM table_sch_attr_" + VALUE_TYPES[type] + " WHERE schedule_id = ?", scheduleId))
			{
				if (!tests.has(row[0]))
					tests.put(row[0], new org.json.JSONArray());
				tests.getJSONArray(row[0]).put(new org.json.JSONObject().put("id", Integer.parseInt(row[1])).put("type", type).put("value", row[2]));
			}
		return tests.toString();
	}

	/** [{"id","type","value"}]: the parameter values the schedule gives its sessions, as setSessionParams reads them */
	public String getScheduleParamsJson(String scheduleId)
	{
		org.json.JSONArray params = new org.json.JSONArray();
		for (int type = 1; type <= 3; type++)
			for (String[] row : statRows("SELECT param_" + VALUE_TYPES[type] + "_id, value FROM table_sch_param_" + VALUE_TYPES[type] + " WHERE schedule_id = ?", scheduleId))
				params.put(new org.json.JSONObject().put("id", Integer.parseInt(row[0])).put("type", type).put("value", row[1]));
		return params.toString();
	}

	/** {"user":[{"id","email"}]}: the followers of the schedule */
	public String getScheduleFollowerEmailsJson(String scheduleId)
	{
		org.json.JSONArray users = new org.json.JSONArray();
		for (String[] row : statRows("SELECT u.user_id, u.user_email FROM table_sch_ccemails c JOIN table_user u ON u.user_id = c.user_id WHERE c.schedule_id = ?", scheduleId))
			users.put(new org.json.JSONObject().put("id", row[0]).put("email", row[1]));
		return new org.json.JSONObject().put("user", users).toString();
	}

	/** the test types as the agent reads them: {"id":{"name","alias","color"}} */
	public String getTestTypes()
	{
		org.json.JSONObject types = new org.json.JSONObject();
		for (String[] row : statRows("SELECT test_type_id, localized_name, localized_alias, color FROM table_test_type"))
			types.put(row[0], new org.json.JSONObject().put("name", row[1]).put("alias", row[2]).put("color", row[3]));
		return types.toString();
	}

	/** requirement id → the ids of the testcases of the tests linked to it (connector, timetag) */
	public HashMap getRequirementCoverage(int connectorIndex, Vector requirementIds, String timetag)
	{
		HashMap coverage = new HashMap();
		Vector pairs = userQueryColumn("SELECT CONCAT(l.requirement_id, ':', c.case_id) FROM table_req_test l, table_req_test_tag g, table_case c WHERE l.link_id = g.link_id AND g.tag_id = ?"
				+ " AND l.conn_index = ? AND c.test_id = l.test_id AND l.requirement_id IN (" + userPlaceholders(requirementIds) + ") ORDER BY l.requirement_id, c.case_id",
				paramsWithIds(requirementIds, timetag, connectorIndex));
		for (int i = 0; i < pairs.size(); i++)
		{
			String[] ids = ((String) pairs.get(i)).split(":");
			Integer requirementId = Integer.valueOf(ids[0]);
			if (coverage.get(requirementId) == null)
				coverage.put(requirementId, new CIdArrayDescriptor(new ArrayList<Integer>()));
			((CIdArrayDescriptor) coverage.get(requirementId)).idArray.add(Integer.valueOf(ids[1]));
		}
		return coverage;
	}

	/**
	 * writes the latest revision of the attachment (table + "_attach", content in the database) as folder/prefix + name;
	 * null and ok.value false when it cannot be read
	 */
	public java.io.File downloadAttachment(String table, String attachmentId, boolean hidden, String folder, String prefix, com.zenrano.xcommon.type.CMutableBoolean ok)
	{
		Connection connection = null;
		java.io.File file = null;
		try
		{
			connection = AppContext.connectionFactory.getConnection();
			PreparedStatement statement = connection.prepareStatement("SELECT a.attachment_name, d.attachment_data FROM " + table + "_attach a, " + table + "_attach_data d"
					+ " WHERE a.attachment_id = d.attachment_id AND a.attachment_id = ? ORDER BY d.revision DESC, d.data_id DESC");
			statement.setInt(1, Integer.parseInt(attachmentId));
			ResultSet rs = statement.executeQuery();
			if (rs.next())
			{
				new java.io.File(folder).mkdirs();
				file = new java.io.File(folder, prefix + rs.getString(1));
				java.nio.file.Files.write(file.toPath(), rs.getBytes(2));
			}
			rs.close();
			statement.close();
		}
		catch (Exception e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[select engine ]  ", "couldn't download attachment " + attachmentId + " of " + table + ": " + e);
			file = null;
		}
		finally
		{
			AppContext.connectionFactory.freeConnection(connection);
		}
		ok.value = file != null;
		return file;
	}

	/** the ids (Integer) of the users registered on the discussion of the item */
	public Vector getNotifiedUserIds(short type, int id)
	{
		Vector userIds = new Vector();
		Vector ids = userQueryColumn("SELECT DISTINCT user_id FROM table_comment_notif WHERE type = ? AND id = ? ORDER BY user_id", type, id);
		for (int i = 0; i < ids.size(); i++)
			userIds.add(Integer.valueOf((String) ids.get(i)));
		return userIds;
	}

	/** <list><object id authCompleted devCompleted/></list>: the testcases of the test */
	public String getChildrenXml(String testId)
	{
		return userQueryXml("list", "object", "SELECT case_id AS id, COALESCE(testcase_auth_completed, 0) AS authCompleted, COALESCE(testcase_dev_completed, 0) AS devCompleted"
				+ " FROM table_case WHERE test_id = ? ORDER BY testcase_index", testId);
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
	// defects (BugTrackingApi): integrated defects are table_def_int, their versions table_def_int_data
	// (the latest one carries the tag 10), generic defects table_def_generic
	// ------------------------------------------------------------------

	/** the latest version of each integrated defect, as d and dd */
	private static final String DEFECT_LATEST = " FROM table_def_int d JOIN table_def_int_data dd ON dd.defect_id = d.defect_id JOIN table_def_int_data_tag dt ON dt.data_id = dd.data_id AND dt.tag_id = 10";

	/** the form fields of a defect by id (1-18); 2, 6 and 14 are html, 3, 4, 5 and 12 integers */
	private static final String[] DEFECT_FIELDS = {null, "name", "description", "status", "severity", "priority", "step_to_reproduce", "reproducibility", "platform_id",
			"os_id", "fix_target_date", "fix_target_version", "completion_percentage", "fix_type", "fix_description", "fix_patches", "reporter", "revision", "external_id"};
	/** the terms that name the defect fields in a form */
	private static final String[] DEFECT_TERMS = {null, "Name", "Description", "Status", "Severity", "Priority", "Steps_to_reproduce", "Reproducibility", "Platform",
			"Os", "Fix_target_date", "Fix_target_version", "Completion", "Fix_type", "Fix_description", "Fix_patches", "Reporter", "Revision", "External_identifier"};

	/** the platform and operating system by name, as updateDefect looks them up; then the defect id (item 0) */
	private static final String DEFECT_FORM_COLUMNS = "SELECT d.defect_name, dd.defect_description, dd.status, dd.severity, dd.priority, dd.step_to_reproduce, dd.reproducibility,"
			+ " (SELECT platform_name FROM table_platform WHERE platform_id = dd.platform_id), (SELECT os_name FROM table_os WHERE os_id = dd.os_id),"
			+ " DATE_FORMAT(dd.fix_target_date, '%Y-%m-%d %H:%i:%s'), dd.fix_target_version, dd.completion_percentage, dd.fix_type, dd.fix_description, dd.fix_patches, COALESCE(u.user_name, ''), dd.revision, COALESCE(d.external_id, ''), d.defect_id";

	/** a defect form: values[i - 1] is the value of field i, values[18] (when given) the defect id; field 18 is read-only unless externalIdEditable */
	private static String defectFormXml(String[] values, boolean readOnly, boolean externalIdEditable, CLocalization localization)
	{
		StringBuffer xml = new StringBuffer("<form>" + (values.length > 18 ? formItem(0, "id", values[18], null, true) : ""));
		for (int i = 1; i < DEFECT_FIELDS.length; i++)
		{
			boolean html = i == 2 || i == 6 || i == 14;
			String value = values.length >= i ? values[i - 1] : "";
			if (i == 7 && value.length() > 0) // the reproducibility by its label, as updateDefect reads it
				value = AppContext.localization.getTerm("btd.integrated.reproducibility." + (value.equals("20") ? "Random" : value.equals("30") ? "Once" : "Always"));
			xml.append("<formItem id=\"" + i + "\" type=\"" + (html ? "html" : (i >= 3 && i <= 5) || i == 12 ? "integer" : "string") + "\" name=\""
					+ CTextUtils.escapeAttributeString(localization == null ? DEFECT_FIELDS[i] : localization.getTerm("label." + DEFECT_TERMS[i])) + "\""
					+ (html ? "" : " value=\"" + CTextUtils.escapeAttributeString(value) + "\"") + " readOnly=\"" + (readOnly || i == 16 || i == 17 || (i == 18 && !externalIdEditable)) + "\">"
					+ (html ? CTextUtils.escapeAttributeString(value) : "") + "</formItem>");
		}
		return xml.append("</form>").toString();
	}

	private static org.w3c.dom.Node firstNode(String xml)
	{
		return com.zenrano.xcommon.CXmlDocumentFactory.createXMLDoc(xml).getFirstChild();
	}

	/** the form of the latest version of the defect, null when there is none */
	public org.w3c.dom.Node getBug(String defectId, boolean frozen, CLocalization localization, boolean externalIdEditable)
	{
		Vector<String[]> rows = statRows(DEFECT_FORM_COLUMNS + DEFECT_LATEST + " LEFT JOIN table_user u ON u.user_id = d.reporter WHERE d.defect_id = ?", defectId);
		return rows.isEmpty() ? null : firstNode(defectFormXml(rows.get(0), frozen, externalIdEditable, localization));
	}

	/** the (read-only) form of one revision of the defect, null when there is none */
	public org.w3c.dom.Node getBugRevision(String defectId, String revision, CLocalization localization)
	{
		Vector<String[]> rows = statRows(DEFECT_FORM_COLUMNS + " FROM table_def_int d JOIN table_def_int_data dd ON dd.defect_id = d.defect_id LEFT JOIN table_user u ON u.user_id = d.reporter WHERE d.defect_id = ? AND dd.revision = ?",
				defectId, revision);
		return rows.isEmpty() ? null : firstNode(defectFormXml(rows.get(0), true, false, localization));
	}

	/** the empty creation form (status new, medium severity and priority) */
	public String getBugCreationForm(CLocalization localization)
	{
		return defectFormXml(new String[] {"", "", "10", "20", "20", "", "", "", "", "", "", "0", "", "", "", "", "", ""}, false, true, localization);
	}

	public org.w3c.dom.Node getDefaultExecutionDetails(CLocalization localization)
	{
		return firstNode(getBugCreationForm(localization));
	}

	/** the creation form filled from a test execution of the session: name, message and the session's SUT */
	public org.w3c.dom.Node getTestExecutionDetails(String sessionId, String testId, CLocalization localization)
	{
		return executionForm("SELECT t.test_name, '', s.sut_id FROM table_sess s JOIN table_test t ON t.test_id = ? WHERE s.campaign_session_id = ?", localization, testId, sessionId);
	}

	/** the creation form filled from a testcase execution of the session */
	public org.w3c.dom.Node getTestCaseExecutionDetails(String sessionId, String testcaseId, CLocalization localization)
	{
		return executionForm("SELECT c.testcase_name, COALESCE(e.testcase_exec_message, ''), s.sut_id FROM table_sess s JOIN table_case c ON c.case_id = ?"
				+ " LEFT JOIN table_exec e ON e.campaign_session_id = s.campaign_session_id AND e.case_id = c.case_id WHERE s.campaign_session_id = ?", localization, testcaseId, sessionId);
	}

	private org.w3c.dom.Node executionForm(String sql, CLocalization localization, Object... params)
	{
		Vector<String[]> rows = statRows(sql, params);
		if (rows.isEmpty())
			return getDefaultExecutionDetails(localization);
		String[] row = rows.get(0);
		return firstNode(defectFormXml(new String[] {row[0], row[1], "10", "20", "20", "", "", "", "", row[2], "", "0", "", "", "", "", "", ""}, false, true, localization));
	}

	/** the bug-tracker engine of the connector: the session's one, else the server's */
	private static AbstractIssueReport issueEngine(javax.servlet.http.HttpSession session, short connectorIndex)
	{
		Object engine = session == null ? null : session.getAttribute("thirdparty.bugtracking.engine." + connectorIndex);
		return engine != null ? (AbstractIssueReport) engine : ServiceLocator.getIssueReport(connectorIndex);
	}

	/** the project choice of a third-party connector, null when the connector has no engine */
	public org.w3c.dom.Node getConnectorForm(javax.servlet.http.HttpSession session, short connectorIndex, CLocalization localization)
	{
		AbstractIssueReport engine = issueEngine(session, connectorIndex);
		if (engine == null || engine.getTitle() == null)
			return null;
		StringBuffer xml = new StringBuffer("<form><formItem id=\"1\" type=\"string_choice\" name=\"" + CTextUtils.escapeAttributeString(localization.getTerm("label.Project", true)) + "\" value=\"\" readOnly=\"false\">");
		org.w3c.dom.NodeList projects = firstNode(engine.getTitle()).getChildNodes();
		for (int i = 0; i < projects.getLength(); i++)
			if (projects.item(i) instanceof org.w3c.dom.Element)
			{
				org.w3c.dom.Element project = (org.w3c.dom.Element) projects.item(i);
				xml.append("<choice id=\"" + CTextUtils.escapeAttributeString(project.getAttribute("id")) + "\" name=\"" + CTextUtils.escapeAttributeString(project.getAttribute("name")) + "\"/>");
			}
		return firstNode(xml.append("</formItem></form>").toString());
	}

	/** the tracker's creation form for one project, null when it has none */
	public org.w3c.dom.Node getProjectForm(javax.servlet.http.HttpSession session, short connectorIndex, String projectName, CLocalization localization)
	{
		AbstractIssueReport engine = issueEngine(session, connectorIndex);
		String form = engine == null ? null : engine.getEmptyFormXml(projectName);
		return form == null ? null : firstNode(form);
	}

	/** the form of a generic defect (its external id and folder) */
	public String getExternalBugXml(String defectId, CLocalization localization)
	{
		Vector<String[]> rows = statRows("SELECT COALESCE(external_id, ''), COALESCE(folder_id, '') FROM table_def_generic WHERE defect_id = ?", defectId);
		String[] row = rows.isEmpty() ? new String[] {"", ""} : rows.get(0);
		return "<form><formItem id=\"1\" type=\"string\" name=\"" + CTextUtils.escapeAttributeString(localization.getTerm("label.External_identifier")) + "\" value=\""
				+ CTextUtils.escapeAttributeString(row[0]) + "\" readOnly=\"false\"/><formItem id=\"2\" type=\"integer\" name=\"folder\" value=\"" + row[1] + "\" readOnly=\"true\"/></form>";
	}

	/**
	 * The defect as the mails read it: &lt;id/&gt;&lt;name/&gt;&lt;status/&gt;&lt;reporter name email/&gt;, one &lt;assignedTo name email/&gt;
	 * per assignee, one &lt;cc name email/&gt; per follower and &lt;description/&gt; (its html as it is).
	 */
	public String getBugFullName(String defectId)
	{
		Vector<String[]> rows = statRows("SELECT d.defect_name, dd.status, COALESCE(u.user_name, ''), COALESCE(u.user_email, ''), COALESCE(dd.defect_description, '')" + DEFECT_LATEST
				+ " LEFT JOIN table_user u ON u.user_id = d.reporter WHERE d.defect_id = ?", defectId);
		String[] row = rows.isEmpty() ? new String[] {"", "0", "", "", ""} : rows.get(0);
		StringBuffer xml = new StringBuffer("<id>" + defectId + "</id><name>" + CTextUtils.escapeAttributeString(row[0]) + "</name><status>" + row[1] + "</status><reporter name=\""
				+ CTextUtils.escapeAttributeString(row[2]) + "\" email=\"" + CTextUtils.escapeAttributeString(row[3]) + "\"/>");
		for (String[] user : statRows("SELECT u.user_name, COALESCE(u.user_email, '') FROM table_def_int_assigned_to a JOIN table_user u ON u.user_id = a.assigned_to WHERE a.defect_id = ?", defectId))
			xml.append("<assignedTo name=\"" + CTextUtils.escapeAttributeString(user[0]) + "\" email=\"" + CTextUtils.escapeAttributeString(user[1]) + "\"/>");
		for (String[] user : statRows("SELECT u.user_name, COALESCE(u.user_email, '') FROM table_def_int_ccemails c JOIN table_user u ON u.user_id = c.user_id WHERE c.defect_id = ?", defectId))
			xml.append("<cc name=\"" + CTextUtils.escapeAttributeString(user[0]) + "\" email=\"" + CTextUtils.escapeAttributeString(user[1]) + "\"/>");
		return xml.append("<description>" + row[4] + "</description>").toString();
	}

	/** the description of the latest version as {"description": html} */
	public String getBugDescription(String defectId, CLocalization localization)
	{
		return new org.json.JSONObject().put("description", userQueryValue("SELECT dd.defect_description" + DEFECT_LATEST + " WHERE d.defect_id = ?", defectId)).toString();
	}

	public String getBugSummary(String defectId)
	{
		return userQueryXml("bugs", "bug", "SELECT d.defect_id AS id, d.defect_name AS name, d.folder_id AS folderId, d.external_id AS externalId, d.reporter AS reporterId, dd.status, dd.severity, dd.priority,"
				+ " dd.revision, d.closing_date AS closingDate" + DEFECT_LATEST + " WHERE d.defect_id = ?", defectId);
	}

	/** the defects of the integrated tracker, or those a third-party connector's engine finds */
	public String getBugsByIds(short connectorIndex, Vector defectIds)
	{
		AbstractIssueReport engine = connectorIndex < ServiceLocator.issueReports.length ? issueEngine(null, connectorIndex) : null;
		if (engine != null)
		{
			StringBuffer xml = new StringBuffer("<bugs>");
			for (Object id : defectIds)
			{
				com.zenrano.xcommon.type.descriptor.CDefectDescriptor defect = engine.getDefectDescriptor(null, connectorIndex, Integer.parseInt("" + id));
				if (defect != null)
					xml.append("<bug id=\"" + defect.id + "\" name=\"" + CTextUtils.escapeAttributeString(defect.name) + "\" status=\"" + defect.status + "\" severity=\"" + defect.severity
							+ "\" priority=\"" + defect.priority + "\"/>");
			}
			return xml.append("</bugs>").toString();
		}
		return userQueryXml("bugs", "bug", "SELECT d.defect_id AS id, d.defect_name AS name, d.folder_id AS folderId, dd.status, dd.severity, dd.priority" + DEFECT_LATEST
				+ " WHERE d.defect_id IN (" + userPlaceholders(defectIds) + ")", defectIds.toArray());
	}

	/** "1" when the defect is locked (frozen), else "0" */
	public String getBugFreezeStatus(String defectId)
	{
		return userQueryValue("SELECT COALESCE(locked, 0) FROM table_def_int WHERE defect_id = ?", defectId);
	}

	/** the changes recorded on the defect (type 10) */
	public String getBugHistory(String defectId)
	{
		return userQueryXml("history", "change", "SELECT DATE_FORMAT(c.date_submitted, '%Y-%m-%d %H:%i:%s') AS date, COALESCE(u.user_name, '') AS user, c.action, c.information"
				+ " FROM table_change c LEFT JOIN table_user u ON u.user_id = c.user_id WHERE c.type = 10 AND c.id = ? ORDER BY c.date_submitted, c.change_id", defectId);
	}

	/** number of changes on items of these types since the date, as text */
	public String countChangedItems(Vector types, String date)
	{
		Vector params = new Vector(types);
		params.add(date);
		return userQueryValue("SELECT COUNT(*) FROM table_change WHERE type IN (" + userPlaceholders(types) + ") AND date_submitted >= ?", params.toArray());
	}

	/** the SUTs (type 1 found in, 2 fixed in) and the exploratory sessions linked to the defect */
	public String getBugLinks(String defectId)
	{
		String suts = userQueryXml("suts", "sut", "SELECT l.sut_id AS id, s.sut_name AS name, l.type FROM table_def_int_sut l JOIN table_sut s ON s.sut_id = l.sut_id WHERE l.defect_id = ?", defectId);
		String sessions = userQueryXml("exploratorySessions", "exploratorySession", "SELECT e.expl_id AS id, e.expl_name AS name FROM table_def_expl l JOIN table_expl e ON e.expl_id = l.expl_id WHERE l.conn_index = 0 AND l.defect_id = ?", defectId);
		return "<links>" + suts + sessions + "</links>";
	}

	/** the timetags of the defect's versions */
	public String getBugTimeTags(String defectId)
	{
		return userQueryXml("timetags", "timetag", "SELECT t.tag_id AS id, t.tag_name AS name, dd.revision FROM table_def_int_data dd JOIN table_def_int_data_tag dt ON dt.data_id = dd.data_id"
				+ " JOIN table_tag t ON t.tag_id = dt.tag_id WHERE dd.defect_id = ? ORDER BY dd.revision", defectId);
	}

	/** revision of the latest version of the defect, "" when there is none */
	public String getLatestBugVersion(String defectId)
	{
		return userQueryValue("SELECT dd.revision" + DEFECT_LATEST + " WHERE d.defect_id = ?", defectId);
	}

	/** data id of the latest version (the source of its custom field values) */
	public String getLatestVersionId(String defectId)
	{
		return userQueryValue("SELECT dd.data_id" + DEFECT_LATEST + " WHERE d.defect_id = ?", defectId);
	}

	/** the columns of the item's row as attributes of &lt;fields&gt; */
	public String getTableFields(String table, String prefix, String id)
	{
		return userQueryXml("list", "fields", "SELECT * FROM " + table + " WHERE " + prefix + "_id = ?", id);
	}

	/** the fields of the latest version of an item (type 10: defect) */
	public String getItemFields(String type, String id, CLocalization localization)
	{
		return userQueryXml("list", "fields", "SELECT dd.*" + DEFECT_LATEST + " WHERE d.defect_id = ?", id);
	}

	public String getBugAttachments(String defectId)
	{
		return userQueryXml("attachments", "attachment", "SELECT a.attachment_id AS id, a.attachment_name AS name, ad.revision, ad.size_data AS size, DATE_FORMAT(ad.date_submitted, '%Y-%m-%d %H:%i:%s') AS date,"
				+ " COALESCE(u.user_name, '') AS author FROM table_def_int_attach a JOIN table_def_int_attach_data ad ON ad.attachment_id = a.attachment_id LEFT JOIN table_user u ON u.user_id = ad.author_id"
				+ " WHERE a.defect_id = ? AND a.hidden = 0 AND ad.revision = (SELECT MAX(revision) FROM table_def_int_attach_data WHERE attachment_id = a.attachment_id)", defectId);
	}

	public String getBugAttachmentList(String defectId)
	{
		return userQueryXml("attachments", "attachment", "SELECT attachment_id AS id, attachment_name AS name FROM table_def_int_attach WHERE defect_id = ? AND hidden = 0", defectId);
	}

	/** the comments on the defect (type 10) */
	public String getBugComments(String defectId)
	{
		return userQueryXml("comments", "comment", "SELECT c.comment_id AS id, DATE_FORMAT(c.date_submitted, '%Y-%m-%d %H:%i:%s') AS date, COALESCE(u.user_name, '') AS user, c.message"
				+ " FROM table_comment c LEFT JOIN table_user u ON u.user_id = c.user_id WHERE c.type = 10 AND c.id = ? ORDER BY c.date_submitted", defectId);
	}

	/** the campaign sessions where the defect is linked to a test execution */
	public String getBugCampaignSessions(short connectorIndex, String defectId)
	{
		return userQueryXml("list", "campaign_session", "SELECT DISTINCT s.campaign_session_id AS id, s.campaign_session_name AS name FROM table_test_exec_def l JOIN table_test_exec te ON te.test_exec_id = l.test_exec_id"
				+ " JOIN table_sess s ON s.campaign_session_id = te.campaign_session_id WHERE l.conn_index = ? AND l.defect_id = ? ORDER BY s.campaign_session_id", connectorIndex, defectId);
	}

	/** the tests whose executions the defect is linked to */
	public String getBugTests(short connectorIndex, String defectId)
	{
		return userQueryXml("list", "test", "SELECT DISTINCT t.test_id AS id, t.test_name AS name FROM table_test_exec_def l JOIN table_test_exec te ON te.test_exec_id = l.test_exec_id"
				+ " JOIN table_test t ON t.test_id = te.test_id WHERE l.conn_index = ? AND l.defect_id = ? ORDER BY t.test_id", connectorIndex, defectId);
	}

	public String getConnectorBugTests(short connectorIndex, String defectId)
	{
		return getBugTests(connectorIndex, defectId);
	}

	/** the test executions the defect is linked to (session, test, instance, result) */
	public String getConnectorBugRelations(short connectorIndex, String defectId)
	{
		return userQueryXml("list", "execution", "SELECT te.test_exec_id AS id, te.campaign_session_id AS sessionId, s.campaign_session_name AS sessionName, te.test_id AS testId, t.test_name AS testName,"
				+ " te.instance_id AS instanceId, te.test_exec_result AS result FROM table_test_exec_def l JOIN table_test_exec te ON te.test_exec_id = l.test_exec_id JOIN table_sess s ON s.campaign_session_id = te.campaign_session_id"
				+ " JOIN table_test t ON t.test_id = te.test_id WHERE l.conn_index = ? AND l.defect_id = ?", connectorIndex, defectId);
	}

	/** the exploratory sessions the defect is linked to */
	public String getConnectorBugDetails(short connectorIndex, String defectId)
	{
		return userQueryXml("list", "exploratorySession", "SELECT e.expl_id AS id, e.expl_name AS name, e.status FROM table_def_expl l JOIN table_expl e ON e.expl_id = l.expl_id WHERE l.conn_index = ? AND l.defect_id = ?",
				connectorIndex, defectId);
	}

	/** the SUTs linked to the defect (type 1 found in, 2 fixed in) */
	public String getConnectorBugAttributes(short connectorIndex, String defectId)
	{
		return userQueryXml("list", "sut", "SELECT l.sut_id AS id, s.sut_name AS name, l.type FROM table_def_int_sut l JOIN table_sut s ON s.sut_id = l.sut_id WHERE l.defect_id = ?", defectId);
	}

	/** the test executions and the exploratory sessions the defect is linked to */
	public String getBugSubItems(short connectorIndex, String defectId)
	{
		return "<items>" + getConnectorBugRelations(connectorIndex, defectId) + getConnectorBugDetails(connectorIndex, defectId) + "</items>";
	}

	/** per test, per session: &lt;test id&gt;&lt;campaign_session id&gt;&lt;test status/&gt;... */
	public String getTestStatusesPerSession(Vector testIds, Vector sessionIds)
	{
		Vector params = new Vector(testIds);
		params.addAll(sessionIds);
		StringBuffer xml = new StringBuffer("<list>");
		String lastTest = null;
		for (String[] row : statRows("SELECT test_id, campaign_session_id, MAX(test_exec_result) FROM table_test_exec WHERE test_id IN (" + userPlaceholders(testIds) + ") AND campaign_session_id IN ("
				+ userPlaceholders(sessionIds) + ") GROUP BY test_id, campaign_session_id ORDER BY test_id, campaign_session_id", params.toArray()))
		{
			if (!row[0].equals(lastTest))
				xml.append((lastTest == null ? "" : "</test>") + "<test id=\"" + (lastTest = row[0]) + "\">");
			xml.append("<campaign_session id=\"" + row[1] + "\"><test status=\"" + (row[2].length() == 0 ? "0" : row[2]) + "\"/></campaign_session>");
		}
		return xml.append(lastTest == null ? "" : "</test>").append("</list>").toString();
	}

	/** the executions of the tests in the session on that instance: &lt;list&gt;&lt;object id/&gt;... */
	public String getTestExecutionsByInstance(String sessionId, Vector testIds, String instanceId)
	{
		Vector params = new Vector(testIds);
		params.add(0, sessionId);
		params.add(instanceId);
		return userQueryXml("list", "object", "SELECT test_exec_id AS id FROM table_test_exec WHERE campaign_session_id = ? AND test_id IN (" + userPlaceholders(testIds) + ") AND instance_id = ?", params.toArray());
	}

	/** the same on the instance of that agent and index */
	public String getTestExecutionsByAgent(String sessionId, Vector testIds, String agentId, String instanceIndex)
	{
		Vector params = new Vector(testIds);
		params.add(0, sessionId);
		params.add(agentId);
		params.add(instanceIndex);
		return userQueryXml("list", "object", "SELECT te.test_exec_id AS id FROM table_test_exec te JOIN table_instance i ON i.instance_id = te.instance_id WHERE te.campaign_session_id = ? AND te.test_id IN ("
				+ userPlaceholders(testIds) + ") AND i.agent_id = ? AND i.instance_index = ?", params.toArray());
	}

	/** id of the execution of the test in the session on the instance, "" when there is none */
	public String getTestExecutionId(String sessionId, String testId, String instanceId)
	{
		return userQueryValue("SELECT test_exec_id FROM table_test_exec WHERE campaign_session_id = ? AND test_id = ? AND instance_id = ?", sessionId, testId, instanceId);
	}

	public Vector getUserNames(Vector userIds)
	{
		return userQueryColumn("SELECT user_name FROM table_user WHERE user_id IN (" + userPlaceholders(userIds) + ") ORDER BY user_name", userIds.toArray());
	}

	public Vector getSutNames(Vector sutIds)
	{
		return userQueryColumn("SELECT sut_name FROM table_sut WHERE sut_id IN (" + userPlaceholders(sutIds) + ") ORDER BY sut_name", sutIds.toArray());
	}

	/**
	 * Counts of the rows (key, status, severity, priority) per key:
	 * &lt;list&gt;&lt;element attribute="key"&gt;&lt;status name nb/&gt;...&lt;severity name nb/&gt;...&lt;priority name nb/&gt;...
	 */
	private String defectCountsXml(String element, String attribute, String sql, Object... params)
	{
		java.util.LinkedHashMap<String, java.util.TreeMap<String, Integer>[]> counts = new java.util.LinkedHashMap<String, java.util.TreeMap<String, Integer>[]>();
		for (String[] row : statRows(sql, params))
		{
			java.util.TreeMap<String, Integer>[] byLevel = counts.computeIfAbsent(row[0], k -> new java.util.TreeMap[] {new java.util.TreeMap(), new java.util.TreeMap(), new java.util.TreeMap()});
			for (int i = 0; i < 3; i++)
				byLevel[i].merge(row[i + 1], 1, Integer::sum);
		}
		String[] levels = {"status", "severity", "priority"};
		StringBuffer xml = new StringBuffer("<list>");
		for (java.util.Map.Entry<String, java.util.TreeMap<String, Integer>[]> entry : counts.entrySet())
		{
			xml.append("<" + element + " " + attribute + "=\"" + CTextUtils.escapeAttributeString(entry.getKey()) + "\">");
			for (int i = 0; i < 3; i++)
				for (java.util.Map.Entry<String, Integer> count : entry.getValue()[i].entrySet())
					xml.append("<" + levels[i] + " name=\"" + count.getKey() + "\" nb=\"" + count.getValue() + "\"/>");
			xml.append("</" + element + ">");
		}
		return xml.append("</list>").toString();
	}

	/** the open (not closed) defects per age in days since their first version */
	private static final String DEFECT_AGES = "SELECT DATEDIFF(NOW(), (SELECT MIN(firstv.date_submitted) FROM table_def_int_data firstv WHERE firstv.defect_id = d.defect_id)) AS age, dd.status, dd.severity, dd.priority"
			+ DEFECT_LATEST + " WHERE d.closing_date IS NULL";

	public String getAgeStats()
	{
		return defectCountsXml("age", "nb", DEFECT_AGES + " ORDER BY age");
	}

	public String getFolderAgeStats(String folderId)
	{
		return defectCountsXml("age", "nb", DEFECT_AGES + " AND d.folder_id = ? ORDER BY age", folderId);
	}

	/** the defects per value of the custom field (type: its table, e.g. string, choice) */
	public String getCustomFieldStats(String customFieldType, String customFieldId)
	{
		return defectCountsXml("cust", "value", "SELECT v.value, dd.status, dd.severity, dd.priority" + DEFECT_LATEST + " JOIN table_cust_" + customFieldType + "_value v ON v.source_id = dd.data_id"
				+ " WHERE v.cust_" + customFieldType + "_id = ? ORDER BY v.value", customFieldId);
	}

	public String getFolderCustomFieldStats(String folderId, String customFieldType, String customFieldId)
	{
		return defectCountsXml("cust", "value", "SELECT v.value, dd.status, dd.severity, dd.priority" + DEFECT_LATEST + " JOIN table_cust_" + customFieldType + "_value v ON v.source_id = dd.data_id"
				+ " WHERE v.cust_" + customFieldType + "_id = ? AND d.folder_id = ? ORDER BY v.value", customFieldId, folderId);
	}

	// ------------------------------------------------------------------
	// statistics (StatsActions, the daily process) and the defect progress charts
	// ------------------------------------------------------------------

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
				+ " WHERE d.defect_id = dd.defect_id AND dd.data_id = t.data_id AND t.tag_id = 10 AND d.folder_id IN (" + userPlaceholders(folderIds) + ")"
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
	Vector<String[]> statRows(String sql, Object... params)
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
				+ userPlaceholders(folderIds) + ") AND date_submitted >= ? AND date_submitted <= ? ORDER BY date_submitted", params.toArray()))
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
	// copies of items (ItemCopier): the source item's form, links, attributes and attachments
	// ------------------------------------------------------------------

	/** <formItem id value parameters/>: no value attribute when the value is empty, no parameters when null */
	private static String copierItem(int id, Object value, String parameters)
	{
		String text = value == null ? "" : value.toString();
		return "<formItem id=\"" + id + "\"" + (text.length() == 0 ? "" : " value=\"" + CTextUtils.escapeAttributeString(text) + "\"")
				+ (parameters == null ? "" : " parameters=\"" + parameters + "\"") + "/>";
	}

	/** <formItem id><![CDATA[text]]></formItem> */
	private static String copierText(int id, Object text)
	{
		return "<formItem id=\"" + id + "\"><![CDATA[" + (text == null ? "" : text.toString().replace("]]>", "]]]]><![CDATA[>")) + "]]></formItem>";
	}

	/** the <form> element of the items, null when the row is empty */
	private static org.w3c.dom.Node copierForm(Hashtable row, String items)
	{
		return row.isEmpty() ? null : com.zenrano.xcommon.CXmlDocumentFactory.createXMLDoc("<form>" + items + "</form>").getFirstChild();
	}

	/** the smart (10) and invest (11) scores of a requirement or specification row */
	private static String copierScores(Hashtable row)
	{
		return copierItem(10, row.get("smart"), row.get("smart_s") + ";" + row.get("smart_m") + ";" + row.get("smart_a") + ";" + row.get("smart_r") + ";" + row.get("smart_t"))
				+ copierItem(11, row.get("invest"), row.get("invest_i") + ";" + row.get("invest_n") + ";" + row.get("invest_v") + ";" + row.get("invest_e") + ";" + row.get("invest_s") + ";" + row.get("invest_t"));
	}

	private static final String COPIER_SCORES = " COALESCE(d.smart, 0) AS smart, COALESCE(d.smart_s, 0) AS smart_s, COALESCE(d.smart_m, 0) AS smart_m, COALESCE(d.smart_a, 0) AS smart_a,"
			+ " COALESCE(d.smart_r, 0) AS smart_r, COALESCE(d.smart_t, 0) AS smart_t, COALESCE(d.invest, 0) AS invest, COALESCE(d.invest_i, 0) AS invest_i, COALESCE(d.invest_n, 0) AS invest_n,"
			+ " COALESCE(d.invest_v, 0) AS invest_v, COALESCE(d.invest_e, 0) AS invest_e, COALESCE(d.invest_s, 0) AS invest_s, COALESCE(d.invest_t, 0) AS invest_t";

	/**
	 * form of the latest requirement revision: 6 global type and 1 type (names), 3 description, 4 priority, 5 status,
	 * 8 risk (parameters usage;complexity;maturity;impact), 10 smart and 11 invest scores (parameters the grades)
	 */
	public org.w3c.dom.Node a_req_selectDataById(String requirementId, boolean full, CLocalization localization)
	{
		Hashtable row = userQueryRow("SELECT COALESCE(d.type, 10) AS type, d.priority, d.status, d.requirement_description, COALESCE(d.risk, 0) AS risk, COALESCE(d.risk_usage, 0) AS risk_usage,"
				+ " COALESCE(d.risk_complexity, 0) AS risk_complexity, COALESCE(d.risk_maturity, 0) AS risk_maturity, COALESCE(d.risk_impact, 0) AS risk_impact," + COPIER_SCORES
				+ " FROM table_req_int_data d, table_req_int_data_tag g WHERE d.data_id = g.data_id AND g.tag_id = 10 AND d.requirement_id = ?", requirementId);
		if (row.isEmpty())
			return null;
		int type = Integer.parseInt((String) row.get("type"));
		return copierForm(row, copierItem(6, RequirementFormatter.getGlobalTypeName((short) (type == 10 ? 1 : 2), localization), null)
				+ copierItem(1, RequirementFormatter.getRequirementTypeName(type, localization), null) + copierText(3, row.get("requirement_description"))
				+ copierItem(4, row.get("priority"), null) + copierItem(5, row.get("status"), null)
				+ copierItem(8, row.get("risk"), row.get("risk_usage") + ";" + row.get("risk_complexity") + ";" + row.get("risk_maturity") + ";" + row.get("risk_impact"))
				+ copierScores(row));
	}

	/** form of the specification revision carrying the timetag: 1 formal flag, 3 description, 4 status, 5 priority, 10 smart, 11 invest */
	public org.w3c.dom.Node a_spec_selectDataById(String specificationId, boolean full, CLocalization localization, String timetag)
	{
		Hashtable row = userQueryRow("SELECT d.specification_isFormal, d.specification_description, d.status, d.priority," + COPIER_SCORES
				+ " FROM table_spec_data d, table_spec_data_tag g WHERE d.data_id = g.data_id AND g.tag_id = ? AND d.specification_id = ?", timetag, specificationId);
		return copierForm(row, copierItem(1, row.get("specification_isFormal"), null) + copierText(3, row.get("specification_description"))
				+ copierItem(4, row.get("status"), null) + copierItem(5, row.get("priority"), null) + copierScores(row));
	}

	/**
	 * form of the test revision carrying the timetag: 10 status, 2 priority, 3 canonical path, 6 estimated time (duration),
	 * 7 additional information, 11 executability, 13 type, 30 gherkin flag, 31 gherkin template
	 */
	public org.w3c.dom.Node a_test_selectDataById(String testId, boolean full, CLocalization localization, String timetag)
	{
		Hashtable row = userQueryRow("SELECT COALESCE(t.test_estimatedTime, 0) AS test_estimatedTime, d.status, d.test_priority, d.test_canonicalPath, d.additional_info, d.executability,"
				+ " d.test_type_id, d.gherkin_enabled, d.gherkin_template FROM table_test t, table_test_data d, table_test_data_tag g"
				+ " WHERE t.test_id = d.test_id AND d.data_id = g.data_id AND g.tag_id = ? AND t.test_id = ?", timetag, testId);
		if (row.isEmpty())
			return null;
		return copierForm(row, copierItem(10, row.get("status"), null) + copierItem(2, row.get("test_priority"), null) + copierItem(3, row.get("test_canonicalPath"), null)
				+ copierItem(6, com.zenrano.xcommon.utils.CCalendarUtils.millisTimeToDurationString(Long.parseLong((String) row.get("test_estimatedTime"))), null)
				+ copierItem(7, row.get("additional_info"), null) + copierItem(11, row.get("executability"), null) + copierItem(13, row.get("test_type_id"), null)
				+ copierItem(30, row.get("gherkin_enabled"), null) + copierItem(31, row.get("gherkin_template"), null));
	}

	/** form of the test revision carrying the timetag: 1 prerequisites, 2 description */
	public org.w3c.dom.Node a_test_getDescriptionById(String testId, boolean full, CLocalization localization, String timetag)
	{
		Hashtable row = userQueryRow("SELECT d.test_prerequisites, d.test_description FROM table_test_data d, table_test_data_tag g WHERE d.data_id = g.data_id AND g.tag_id = ? AND d.test_id = ?",
				timetag, testId);
		return copierForm(row, copierText(1, row.get("test_prerequisites")) + copierText(2, row.get("test_description")));
	}

	/** the asset rule of the latest test revision */
	public String getAssetsRefById(String testId)
	{
		return userQueryValue("SELECT d.asset_rule FROM table_test_data d, table_test_data_tag g WHERE d.data_id = g.data_id AND g.tag_id = 10 AND d.test_id = ?", testId);
	}

	/** the author of the test */
	public String getAuthorListById(String testId)
	{
		return userQueryValue("SELECT author_id FROM table_test WHERE test_id = ?", testId);
	}

	/** the developer of the test, "" when none */
	public String getDevelopmentTeamById(String testId)
	{
		return userQueryValue("SELECT developer_id FROM table_test WHERE test_id = ?", testId);
	}

	/** the id of the latest revision (data) of the item in table (e.g. table_sut, key sut_id), the source of its custom field values */
	private String copierLatestDataId(String table, String key, String id)
	{
		return userQueryValue("SELECT d.data_id FROM " + table + "_data d, " + table + "_data_tag g WHERE d.data_id = g.data_id AND g.tag_id = 10 AND d." + key + " = ?", id);
	}

	public String getSutAttributesByRemoteId(String sutId)
	{
		return copierLatestDataId("table_sut", "sut_id", sutId);
	}

	public String getRequirementAttributesByRemoteId(String requirementId)
	{
		return copierLatestDataId("table_req_int", "requirement_id", requirementId);
	}

	public String getSpecificationAttributesByRemoteId(String specificationId)
	{
		return copierLatestDataId("table_spec", "specification_id", specificationId);
	}

	public String getTestAttributesByRemoteId(String testId)
	{
		return copierLatestDataId("table_test", "test_id", testId);
	}

	/** the latest content id of the testcase */
	public String getTestCaseDataIndexByIndex(String testcaseId)
	{
		return userQueryValue("SELECT d.data_id FROM table_case_case_data c, table_case_data_tag g, table_case_data d WHERE c.data_id = d.data_id AND d.data_id = g.data_id AND g.tag_id = 10 AND c.case_id = ?", testcaseId);
	}

	/** the latest content id of the reusable testcase */
	public String getReusableTestCaseDataIndexByIndex(String rcaseId)
	{
		return userQueryValue("SELECT d.data_id FROM table_rcase_rcase_data c, table_rcase_data_tag g, table_rcase_data d WHERE c.data_id = d.data_id AND d.data_id = g.data_id AND g.tag_id = 10 AND c.rcase_id = ?", rcaseId);
	}

	/** <objects><object type="attribute" typeAttr id value/></objects>: the boolean, integer and string attributes of the test */
	public String a_sut_packForTest(String testId)
	{
		return userQueryXml("objects", "object", "SELECT 'attribute' AS type, 'boolean' AS typeAttr, attr_boolean_id AS id, value FROM table_test_attr_boolean WHERE test_id = ?"
				+ " UNION ALL SELECT 'attribute', 'integer', attr_integer_id, value FROM table_test_attr_integer WHERE test_id = ?"
				+ " UNION ALL SELECT 'attribute', 'string', attr_string_id, value FROM table_test_attr_string WHERE test_id = ?", testId, testId, testId);
	}

	/** <objects><object typeAttr id value/></objects>: the boolean, integer and string parameters of the testcase */
	public String a_sut_cartesianProductWithTestcaseAndDefault(String testcaseId)
	{
		return userQueryXml("objects", "object", "SELECT 'boolean' AS typeAttr, param_boolean_id AS id, value FROM table_case_param_boolean WHERE case_id = ?"
				+ " UNION ALL SELECT 'integer', param_integer_id, value FROM table_case_param_integer WHERE case_id = ?"
				+ " UNION ALL SELECT 'string', param_string_id, value FROM table_case_param_string WHERE case_id = ?", testcaseId, testcaseId, testcaseId);
	}

	/** <list><object id/></list> of a traceability link table: the other ends of the links (tagged with the timetag) of the ids */
	private String copierLinks(String linkTable, String otherColumn, String idColumn, Integer connectorIndex, Vector ids, String timetag)
	{
		Vector params = new Vector();
		params.add(timetag);
		if (connectorIndex != null)
			params.add(connectorIndex);
		for (int i = 0; i < ids.size(); i++)
			params.add("" + ids.get(i));
		return userQueryXml("list", "object", "SELECT DISTINCT l." + otherColumn + " AS id FROM " + linkTable + " l, " + linkTable + "_tag g WHERE l.link_id = g.link_id AND g.tag_id = ?"
				+ (connectorIndex == null ? "" : " AND l.conn_index = ?") + " AND l." + idColumn + " IN (" + userPlaceholders(ids) + ") ORDER BY 1", params.toArray());
	}

	public String getRequirementsBySutIds(int connectorIndex, Vector sutIds, String timetag)
	{
		return copierLinks("table_sut_req", "requirement_id", "sut_id", connectorIndex, sutIds, timetag);
	}

	public String getSpecificationsByRequirementIds(int connectorIndex, Vector requirementIds, String timetag)
	{
		return copierLinks("table_req_spec", "specification_id", "requirement_id", connectorIndex, requirementIds, timetag);
	}

	public String getTestsByRequirementIds(int connectorIndex, Vector requirementIds, String timetag)
	{
		return copierLinks("table_req_test", "test_id", "requirement_id", connectorIndex, requirementIds, timetag);
	}

	public String getTestsBySpecificationIds(Vector specificationIds, String timetag)
	{
		return copierLinks("table_spec_test", "test_id", "specification_id", null, specificationIds, timetag);
	}

	/** the specifications linked (latest timetag) to the tests */
	public String getSpecificationsByTestIds(Vector testIds)
	{
		return copierLinks("table_spec_test", "specification_id", "test_id", null, testIds, "10");
	}

	/** the requirements of the connector linked (latest timetag) to the tests */
	public String getRequirementsByTestIds(int connectorIndex, Vector testIds)
	{
		return copierLinks("table_req_test", "requirement_id", "test_id", connectorIndex, testIds, "10");
	}

	/** <list><object id name/></list>: the attachments of the item (itemName + "_id" in table + "_attach") */
	public String a_attachment_selectIdAndNameByItemId(String table, String itemName, String itemId)
	{
		return userQueryXml("list", "object", "SELECT attachment_id AS id, attachment_name AS name FROM " + table + "_attach WHERE " + itemName + "_id = ? ORDER BY attachment_id", itemId);
	}

	/** <object type="testcase" id name dataIdOrRCaseId/> of each testcase of the test, reusable ones (content = the reusable testcase) or not */
	private String copierTestcases(String testId, boolean reusable)
	{
		String xml = userQueryXml("list", "object", reusable
				? "SELECT 'testcase' AS type, case_id AS id, testcase_name AS name, rcase_id AS dataIdOrRCaseId FROM table_case WHERE test_id = ? AND reusable = 1 ORDER BY testcase_index"
				: "SELECT 'testcase' AS type, c.case_id AS id, c.testcase_name AS name, d.data_id AS dataIdOrRCaseId FROM table_case c, table_case_case_data d, table_case_data_tag g"
						+ " WHERE c.case_id = d.case_id AND d.data_id = g.data_id AND g.tag_id = 10 AND c.test_id = ? AND c.reusable = 0 ORDER BY c.testcase_index", testId);
		return xml.substring("<list>".length(), xml.length() - "</list>".length());
	}

	public String getActionsByTestIds(String testId)
	{
		return copierTestcases(testId, false);
	}

	public String getReusableTestCasesByTestId(String testId)
	{
		return copierTestcases(testId, true);
	}

	/** form of the testcase: 1 index, 3 development completed, 8 authoring completed, 6 description and 7 additional information of the content carrying the timetag */
	public org.w3c.dom.Node a_case_selectBasicInfoById(String testcaseId, boolean full, CLocalization localization, String timetag)
	{
		Hashtable row = userQueryRow("SELECT c.testcase_index, c.testcase_dev_completed, c.testcase_auth_completed, d.testcase_description, d.additional_info"
				+ " FROM table_case c LEFT JOIN table_case_case_data cd ON cd.case_id = c.case_id LEFT JOIN table_case_data_tag g ON g.data_id = cd.data_id"
				+ " LEFT JOIN table_case_data d ON d.data_id = g.data_id WHERE c.case_id = ? AND (g.tag_id = ? OR g.tag_id IS NULL)", testcaseId, timetag);
		return copierForm(row, copierItem(1, row.get("testcase_index"), null) + copierItem(3, row.get("testcase_dev_completed"), null)
				+ copierItem(8, row.get("testcase_auth_completed"), null) + copierText(6, row.get("testcase_description")) + copierItem(7, row.get("additional_info"), null));
	}

	/** form of a testcase linked to a reusable testcase (rcaseId): 1 index, 3 development completed, 8 authoring completed */
	public org.w3c.dom.Node a_case_selectBasicInfoByIdAndDataId(String testcaseId, String rcaseId, boolean full, CLocalization localization, String timetag)
	{
		return a_case_selectBasicInfoById(testcaseId, full, localization, timetag);
	}

	/** form of the reusable testcase: 3 development completed, 8 authoring completed, 6 description and 7 additional information of the content carrying the timetag */
	public org.w3c.dom.Node g_rcase_selectDataById(String rcaseId, boolean full, CLocalization localization, String timetag)
	{
		Hashtable row = userQueryRow("SELECT r.rcase_dev_completed, r.rcase_auth_completed, d.testcase_description, d.additional_info FROM table_rcase r, table_rcase_rcase_data rd,"
				+ " table_rcase_data_tag g, table_rcase_data d WHERE r.rcase_id = rd.rcase_id AND rd.data_id = d.data_id AND d.data_id = g.data_id AND g.tag_id = ? AND r.rcase_id = ?", timetag, rcaseId);
		return copierForm(row, copierItem(3, row.get("rcase_dev_completed"), null) + copierItem(8, row.get("rcase_auth_completed"), null)
				+ copierText(6, row.get("testcase_description")) + copierItem(7, row.get("additional_info"), null));
	}

	/** the steps of the latest content of the testcase */
	public String a_cae_selectActionsById(String testcaseId)
	{
		return userQueryValue("SELECT d.testcase_steps FROM table_case_case_data c, table_case_data_tag g, table_case_data d WHERE c.data_id = d.data_id AND d.data_id = g.data_id AND g.tag_id = 10 AND c.case_id = ?", testcaseId);
	}

	/** the steps of the latest content of the reusable testcase */
	public String a_case_getActionsById(String rcaseId)
	{
		return userQueryValue("SELECT d.testcase_steps FROM table_rcase_rcase_data c, table_rcase_data_tag g, table_rcase_data d WHERE c.data_id = d.data_id AND d.data_id = g.data_id AND g.tag_id = 10 AND c.rcase_id = ?", rcaseId);
	}

	/** the editor type of the testcase content carrying the timetag */
	public String a_case_getEditorTypeById(String testcaseId, String timetag)
	{
		return userQueryValue("SELECT d.editor_type FROM table_case_case_data c, table_case_data_tag g, table_case_data d WHERE c.data_id = d.data_id AND d.data_id = g.data_id AND g.tag_id = ? AND c.case_id = ?", timetag, testcaseId);
	}

	/** the editor type of the reusable testcase content carrying the timetag */
	public String l_rcase_getEditorTypeById(String rcaseId, String timetag)
	{
		return userQueryValue("SELECT d.editor_type FROM table_rcase_rcase_data c, table_rcase_data_tag g, table_rcase_data d WHERE c.data_id = d.data_id AND d.data_id = g.data_id AND g.tag_id = ? AND c.rcase_id = ?", timetag, rcaseId);
	}

	/** the next free testcase index of the test */
	public String getNewTestCaseReferenceByTestId(String testId)
	{
		return userQueryValue("SELECT COALESCE(MAX(testcase_index), 0) + 1 FROM table_case WHERE test_id = ?", testId);
	}

	/** <list><object id/></list>: the testcases of the test having one of the indexes */
	public String c_case_selectIdsByFolderAndIndices(String testId, Vector indexes)
	{
		return userQueryXml("list", "object", "SELECT case_id AS id FROM table_case WHERE test_id = ? AND testcase_index IN (" + userPlaceholders(indexes) + ")", paramsWithIds(indexes, testId));
	}

	/** <form><formItem id="2">description</formItem></form> of the campaign */
	public String a_camp_selectDataById(String campaignId, boolean full, CLocalization localization)
	{
		Hashtable row = userQueryRow("SELECT campaign_description FROM table_camp WHERE campaign_id = ?", campaignId);
		return row.isEmpty() ? "<form/>" : "<form>" + copierText(2, row.get("campaign_description")) + "</form>";
	}

	/** the parallel execution flag of the campaign */
	public String a_camp_getDetailsById(String campaignId)
	{
		return userQueryValue("SELECT parallel_execution FROM table_camp WHERE campaign_id = ?", campaignId);
	}

	/** <list><object id/></list>: the tests of the campaign in their order */
	public String getTestIdsByCampaignId(String campaignId)
	{
		return userQueryXml("list", "object", "SELECT test_id AS id FROM table_test_camp WHERE campaign_id = ? ORDER BY position", campaignId);
	}

	/** <list><object id nbInstances synchronization/></list>: the agents of the session with their number of instances */
	public String a_table_link_agent_multiplicity_selectInfoBySessionId(String sessionId)
	{
		return userQueryXml("list", "object", "SELECT agent_id AS id, COUNT(*) AS nbInstances, COALESCE(MAX(sync_type), 0) AS synchronization FROM table_instance"
				+ " WHERE campaign_session_id = ? GROUP BY agent_id ORDER BY agent_id", sessionId);
	}

	/** <list><object id nbInstances synchronization/></list>: the agents of the schedule (one row each, holding its number of instances) */
	public String a_table_sch_link_agent_multiplicity_selectInfoBySchId(String scheduleId)
	{
		return userQueryXml("list", "object", "SELECT agent_id AS id, instance_index AS nbInstances, COALESCE(sync_type, 0) AS synchronization FROM table_sch_agent"
				+ " WHERE schedule_id = ? ORDER BY agent_id", scheduleId);
	}

	/** testcase id → testcase execution id of the session's executions whose result is one of the results */
	public HashMap a_table_case_result_selectTestCaseIdAndIdsByResultIds(String sessionId, Vector results)
	{
		HashMap executions = new HashMap();
		for (String[] row : statRows("SELECT case_id, testcase_exec_id FROM table_exec WHERE campaign_session_id = ? AND testcase_exec_result IN (" + userPlaceholders(results) + ") ORDER BY testcase_exec_id",
				paramsWithIds(results, sessionId)))
			executions.put(Integer.valueOf(row[0]), Integer.valueOf(row[1]));
		return executions;
	}

	/** the first instance of the agent in the session, "-1" when none */
	public String f_table_test_session_getInstanceIdByCategoryFilterAndSession(String agentId, String sessionId)
	{
		String id = userQueryValue("SELECT instance_id FROM table_instance WHERE agent_id = ? AND campaign_session_id = ? ORDER BY instance_index", agentId, sessionId);
		return id.length() == 0 ? "-1" : id;
	}

	/** form of the exploratory session content carrying the timetag: 1 name, 3 priority, 4 charter, 5 notes, 16 cumulated runtime (duration) */
	public String c_expl_selectDataById(String explId, CLocalization localization, String timetag)
	{
		Hashtable row = userQueryRow("SELECT e.expl_name, d.priority, d.charter, d.notes, COALESCE(d.cumul_runtime, 0) AS cumul_runtime FROM table_expl e, table_expl_data d, table_expl_data_tag g"
				+ " WHERE e.expl_id = d.expl_id AND d.data_id = g.data_id AND g.tag_id = ? AND e.expl_id = ?", timetag, explId);
		if (row.isEmpty())
			return "<form/>";
		return "<form>" + copierItem(1, row.get("expl_name"), null) + copierItem(3, row.get("priority"), null) + copierText(4, row.get("charter")) + copierText(5, row.get("notes"))
				+ copierItem(16, com.zenrano.xcommon.utils.CCalendarUtils.secondTimeToDurationString(Long.parseLong((String) row.get("cumul_runtime")), false), null) + "</form>";
	}

	/** the SUT of the exploratory session */
	public String c_expl_selectSutIdsById(String explId)
	{
		return userQueryValue("SELECT sut_id FROM table_expl WHERE expl_id = ?", explId);
	}

	/** the tester of the exploratory session */
	public String c_expl_selectTestIdsById(String explId)
	{
		return userQueryValue("SELECT tester_id FROM table_expl WHERE expl_id = ?", explId);
	}

	/** <form>: 1 name, 2 description of the folder */
	public String a_folder_selectDataById(String folderId, CLocalization localization)
	{
		Hashtable row = userQueryRow("SELECT folder_name, folder_description FROM table_folder WHERE folder_id = ?", folderId);
		return "<form>" + copierItem(1, row.get("folder_name"), null) + copierText(2, row.get("folder_description")) + "</form>";
	}

	/** {company_id, category_id, folder_id_2} of the folder ("" for NULL), empty when it does not exist */
	public Hashtable getFolderParentIds(String folderId)
	{
		return userQueryRow("SELECT company_id, category_id, folder_id_2 FROM table_folder WHERE folder_id = ?", folderId);
	}

	/** <list><object type id name/></list>: the subfolders, requirements, specifications, tests, campaigns and SUTs of the folder */
	public String getTreeNodeById(String folderId)
	{
		return userQueryXml("list", "object", "SELECT 3 AS type, folder_id AS id, folder_name AS name FROM table_folder WHERE folder_id_2 = ?"
				+ " UNION ALL SELECT 4, requirement_id, requirement_name FROM table_req_int WHERE folder_id = ?"
				+ " UNION ALL SELECT 5, specification_id, specification_name FROM table_spec WHERE folder_id = ?"
				+ " UNION ALL SELECT 6, test_id, test_name FROM table_test WHERE folder_id = ?"
				+ " UNION ALL SELECT 8, campaign_id, campaign_name FROM table_camp WHERE folder_id = ?"
				+ " UNION ALL SELECT 11, sut_id, sut_name FROM table_sut WHERE folder_id = ?", folderId, folderId, folderId, folderId, folderId, folderId);
	}

	/** <list><object id/></list>: the user groups having access to the company */
	public String getUserGroupsByCompanyId(String companyId)
	{
		return userQueryXml("list", "object", "SELECT usergroup_id AS id FROM table_usergroup_company WHERE company_id = ?", companyId);
	}

	/** <list><object id/></list>: the user groups having access to the category */
	public String getUserGroupsByCategoryId(String categoryId)
	{
		return userQueryXml("list", "object", "SELECT usergroup_id AS id FROM table_usergroup_category WHERE category_id = ?", categoryId);
	}

	/** <list><object id/></list>: the user groups having access to the folder */
	public String getUserGroupsByFolderId(String folderId)
	{
		return userQueryXml("list", "object", "SELECT usergroup_id AS id FROM table_usergroup_folder WHERE folder_id = ?", folderId);
	}

	// ------------------------------------------------------------------
	// assets and Gherkin statements (AssetApi, StatementApi, GherkinConverter)
	// ------------------------------------------------------------------

	/** the folders under the asset root (13) and their assets (latest type), as nested <folder>/<asset> in <tree>; folderIds null = every folder */
	private String assetTreeXml(Vector folderIds)
	{
		Vector<String[]> folders = statRows("SELECT folder_id, folder_id_2, folder_name FROM table_folder ORDER BY folder_name");
		Vector<String[]> assets = statRows("SELECT a.folder_id, a.asset_id, a.asset_name, d.asset_type_id FROM table_asset a LEFT JOIN table_asset_data d ON d.asset_id = a.asset_id"
				+ " AND d.data_id IN (SELECT data_id FROM table_asset_data_tag WHERE tag_id = 10) ORDER BY a.asset_name");
		StringBuffer xml = new StringBuffer("<tree>");
		appendAssetFolder(xml, "13", folders, assets, folderIds);
		return xml.append("</tree>").toString();
	}

	private void appendAssetFolder(StringBuffer xml, String parentId, Vector<String[]> folders, Vector<String[]> assets, Vector folderIds)
	{
		for (String[] folder : folders)
			if (folder[1].equals(parentId) && !folder[0].equals(parentId) && (folderIds == null || folderIds.contains(Integer.valueOf(folder[0]))))
			{
				xml.append("<folder id=\"" + folder[0] + "\" name=\"" + CTextUtils.escapeAttributeString(folder[2]) + "\">");
				appendAssetFolder(xml, folder[0], folders, assets, folderIds);
				xml.append("</folder>");
			}
		for (String[] asset : assets)
			if (asset[0].equals(parentId))
				xml.append("<asset id=\"" + asset[1] + "\" name=\"" + CTextUtils.escapeAttributeString(asset[2]) + "\" type=\"" + asset[3] + "\"/>");
	}

	/** the asset tree the session may see (every folder for the administrator or team 10) */
	public String getSessionAssetTree(HttpSession session)
	{
		Vector teamIds = (Vector) session.getAttribute("filtered_team_ids");
		if (teamIds == null || teamIds.isEmpty())
			teamIds = (Vector) session.getAttribute("team_ids");
		boolean all = "10".equals(session.getAttribute("user_id")) || (teamIds != null && teamIds.contains(10));
		return assetTreeXml(all ? null : com.zenrano.xapiserver.AuthSessionUtils.getFolderAccessRights(session));
	}

	public Node getAssetTreeNode(CLocalization localization)
	{
		return CXmlDocumentFactory.createXMLDoc(assetTreeXml(null)).getFirstChild();
	}

	/** reads table_asset_type into AppContext.costUnitTerms (type id -> name), which CostUnits.findCostUnitKey searches */
	public void reloadAssetTypes()
	{
		Hashtable types = new Hashtable();
		for (String[] row : statRows("SELECT type_id, type_name FROM table_asset_type"))
			types.put(Integer.valueOf(row[0]), row[1]);
		AppContext.costUnitTerms = types;
	}

	public Node getAssetTypesNode(CLocalization localization)
	{
		return CXmlDocumentFactory.createXMLDoc(userQueryXml("assetTypes", "assetType", "SELECT type_id AS id, type_name AS name, type_icon AS icon FROM table_asset_type ORDER BY type_id")).getFirstChild();
	}

	private static final String ASSET_CONTENT = "SELECT a.asset_id AS id, a.asset_name AS name, a.folder_id AS folderId, d.asset_type_id AS type, t.type_name AS typeName, d.cost, d.cost_unit AS costUnit,"
			+ " d.asset_description AS description, d.revision FROM table_asset a, table_asset_data d LEFT JOIN table_asset_type t ON t.type_id = d.asset_type_id WHERE a.asset_id = d.asset_id AND a.asset_id = ?";

	/** the asset form as AssetApi.updateAsset reads it: 0 id, 1 name, 2 type, 3 cost, 4 cost unit, 5 description (html), 6 revision; null when there is no row */
	private Node assetForm(Hashtable row, boolean readOnly, CLocalization localization)
	{
		if (row.isEmpty()) return null;
		return CXmlDocumentFactory.createXMLDoc("<form>" + formItem(0, "id", (String) row.get("id"), null, true)
				+ formItem(1, localization.getTerm("label.Name"), (String) row.get("name"), null, readOnly)
				+ formItem(2, localization.getTerm("label.Type"), localization.getTerm((String) row.get("typeName"), true), null, readOnly)
				+ formItem(3, localization.getTerm("label.Cost"), (String) row.get("cost"), null, readOnly)
				+ formItem(4, localization.getTerm("label.Cost_unit"), ((String) row.get("costUnit")).length() == 0 ? "" : CostUnits.costUnitLabel(Short.parseShort((String) row.get("costUnit")), localization), null, readOnly)
				+ formText(5, localization.getTerm("label.Description"), (String) row.get("description"), readOnly).replace("<formItem ", "<formItem type=\"html\" ")
				+ formItem(6, localization.getTerm("label.Revision"), (String) row.get("revision"), null, true) + "</form>").getFirstChild();
	}

	/** the asset's content carrying the timetag (10 = latest) */
	public Node getAssetNode(String assetId, CLocalization localization, String timetag)
	{
		return assetForm(userQueryRow(ASSET_CONTENT + " AND d.data_id IN (SELECT data_id FROM table_asset_data_tag WHERE tag_id = ?)", assetId, timetag), false, localization);
	}

	public Node getAssetRevisionNode(String assetId, String revision, CLocalization localization)
	{
		return assetForm(userQueryRow(ASSET_CONTENT + " AND d.revision = ?", assetId, revision), true, localization);
	}

	public String getAssetDescription(String assetId, CLocalization localization)
	{
		return userQueryValue("SELECT d.asset_description FROM table_asset_data d, table_asset_data_tag g WHERE d.data_id = g.data_id AND g.tag_id = 10 AND d.asset_id = ?", assetId);
	}

	/** the events recorded on the asset (type 37), oldest first */
	public Node getAssetHistoryNode(String assetId)
	{
		return CXmlDocumentFactory.createXMLDoc(userQueryXml("history", "event", "SELECT c.date_submitted AS date, c.user_id AS userId, u.user_name AS userName, c.action, c.information"
				+ " FROM table_change c LEFT JOIN table_user u ON u.user_id = c.user_id WHERE c.type = 37 AND c.id = ? ORDER BY c.change_id", assetId)).getFirstChild();
	}

	/** the latest content's attributes of an asset (type 37): type, cost, cost unit, revision, date */
	public Node getAttributesNode(String type, String assetId, CLocalization localization)
	{
		return CXmlDocumentFactory.createXMLDoc(userQueryXml("attributes", "attribute", "SELECT d.asset_type_id AS type, t.type_name AS typeName, d.cost, d.cost_unit AS costUnit, d.revision, d.date_submitted AS date"
				+ " FROM table_asset_data_tag g, table_asset_data d LEFT JOIN table_asset_type t ON t.type_id = d.asset_type_id WHERE d.data_id = g.data_id AND g.tag_id = 10 AND d.asset_id = ?", assetId)).getFirstChild();
	}

	/** the revision of the asset's latest content */
	public String getLatestVersion(String assetId)
	{
		return userQueryValue("SELECT d.revision FROM table_asset_data d, table_asset_data_tag g WHERE d.data_id = g.data_id AND g.tag_id = 10 AND d.asset_id = ?", assetId);
	}

	private static final String STATEMENTS = "SELECT statement_id AS id, statement_type AS typeAttr, statement_description AS description, statement_help AS help FROM table_statement";

	/** every statement as <object id typeAttr description help/> in <objects> */
	public String getAllStatementsXml()
	{
		return userQueryXml("objects", "object", STATEMENTS + " ORDER BY statement_type, statement_id");
	}

	public String getStatementsXmlByType(String statementType)
	{
		return userQueryXml("objects", "object", STATEMENTS + " WHERE statement_type = ? ORDER BY statement_id", Integer.valueOf(statementType.trim()));
	}

	/** idList: comma-separated ids */
	public String getStatementsXmlByIds(String idList)
	{
		Vector ids = CConversionUtils.vectorStringToVectorInt(CConversionUtils.delimitedStringToStringVector(idList, ","));
		return userQueryXml("objects", "object", STATEMENTS + " WHERE statement_id IN (" + userPlaceholders(ids) + ") ORDER BY statement_id", ids.toArray());
	}

	/** every statement, with its type's localized name (typeName) */
	public String getLocalizedStatementsXml(CLocalization localization)
	{
		return localizeStatementTypes(getAllStatementsXml(), localization);
	}

	public String getStatementXml(String statementId, CLocalization localization)
	{
		return localizeStatementTypes(userQueryXml("objects", "object", STATEMENTS + " WHERE statement_id = ?", statementId), localization);
	}

	private static String localizeStatementTypes(String xml, CLocalization localization)
	{
		for (short type = 1; type <= 3; type++)
			xml = xml.replace("typeAttr=\"" + type + "\"", "typeAttr=\"" + type + "\" typeName=\"" + CTextUtils.escapeAttributeString(GherkinConverter.stepTypeName(type, localization)) + "\"");
		return xml;
	}

	/** the description of the statement, null when there is no such statement */
	public String findDescription(String statementId)
	{
		String[] row = engineQueryRow("SELECT statement_description FROM table_statement WHERE statement_id = ?", statementId);
		return row == null ? null : row[0];
	}

	public String findHelp(String statementId)
	{
		String[] row = engineQueryRow("SELECT statement_help FROM table_statement WHERE statement_id = ?", statementId);
		return row == null ? null : row[0];
	}

	/** the tests that use the statement, as <object id name/> in <objects> */
	public String getStatementXmlById(String statementId)
	{
		return userQueryXml("objects", "object", "SELECT DISTINCT t.test_id AS id, t.test_name AS name FROM table_test t, table_test_statement s WHERE t.test_id = s.test_id AND s.statement_id = ? ORDER BY t.test_id", statementId);
	}

	/** rows whose two columns hold the values, leaving out the row whose id column holds the id */
	public int countOtherRowsByTwoFields(String table, String column1, String value1, String column2, String value2, String idColumn, String id)
	{
		return engineQueryInt("SELECT COUNT(*) FROM " + table + " WHERE " + column1 + " = ? AND " + column2 + " = ? AND " + idColumn + " <> ?", value1, value2, id);
	}

	/** 1 when the test is locked (being edited), so that a statement merge leaves it alone */
	public int countUsages(String testId)
	{
		return engineQueryInt("SELECT COUNT(*) FROM table_test WHERE test_id = ? AND locked <> 0", testId);
	}

	// ------------------------------------------------------------------
	// Excel imports
	// ------------------------------------------------------------------

	/** id of the first row of the table whose column holds the value, 0 when there is none (the id column is the table's name without "table_" plus "_id") */
	public int getIdByValue(String table, String column, String value)
	{
		return engineQueryInt("SELECT " + table.substring("table_".length()) + "_id FROM " + table + " WHERE " + column + " = ?", value);
	}

	/** &lt;list&gt;&lt;customField id name type/&gt;&lt;/list&gt;: the custom fields of the source type, type as its localized name (as ConnectionRecovery.pushCustomFieldsFromList compares it) */
	public String getCustomFieldsList(short sourceType, boolean all, int first, int count)
	{
		CLocalization l = AppContext.localization;
		return userQueryXml("list", "customField", "SELECT cust_string_id AS id, cust_string_name AS name, ? AS type FROM table_cust_string WHERE cust_string_source_type = ?"
				+ " UNION ALL SELECT cust_integer_id, cust_integer_name, ? FROM table_cust_integer WHERE cust_integer_source_type = ?"
				+ " UNION ALL SELECT cust_boolean_id, cust_boolean_name, ? FROM table_cust_boolean WHERE cust_boolean_source_type = ?"
				+ " UNION ALL SELECT cust_html_id, cust_html_name, ? FROM table_cust_html WHERE cust_html_source_type = ?"
				+ " UNION ALL SELECT cust_choice_id, cust_choice_name, ? FROM table_cust_choice WHERE cust_choice_source_type = ?",
				l.getTerm("type.string"), sourceType, l.getTerm("type.integer"), sourceType, l.getTerm("type.boolean"), sourceType,
				l.getTerm("type.formatted_string"), sourceType, l.getTerm("type.dropdown_menu"), sourceType);
	}

	/** id of a SUT of that name with a content of that version (in any folder), 0 when there is none */
	public int countSutByNameVersion(String sutName, String sutVersion)
	{
		return engineQueryInt("SELECT MIN(s.sut_id) FROM table_sut s, table_sut_data d WHERE s.sut_id = d.sut_id AND s.sut_name = ? AND d.sut_version = ?", sutName, sutVersion);
	}

	/** the same, in the folder */
	public int findSutId(String sutName, String sutVersion, String folderId)
	{
		return engineQueryInt("SELECT MIN(s.sut_id) FROM table_sut s, table_sut_data d WHERE s.sut_id = d.sut_id AND s.sut_name = ? AND d.sut_version = ? AND s.folder_id = ?", sutName, sutVersion, folderId);
	}

	/** the instance of the agent with that index in the session, "" when there is none */
	public String getInstanceId(String sessionId, String agentId, String instanceIndex)
	{
		return userQueryValue("SELECT instance_id FROM table_instance WHERE campaign_session_id = ? AND agent_id = ? AND instance_index = ?", sessionId, agentId, instanceIndex);
	}

	/** id of the record named name under the parent whose column also holds the value, -1 when there is none */
	public int findIdByNameInParentAndColumn(String table, String nameColumn, String name, String parentColumn, String parentId, String column, String value)
	{
		String id = userQueryValue("SELECT " + sessionIdColumn(table) + " FROM " + table + " WHERE " + nameColumn + " = ? AND " + parentColumn + " = ? AND " + column + " = ?", name, parentId, value);
		return id.length() == 0 ? -1 : Integer.parseInt(id);
	}

	// ------------------------------------------------------------------
	// write engines (AttachmentManager, ThreadUtils, SqlDeleteQueries, DefectQueryBuilder)
	// ------------------------------------------------------------------

	/** first row as text values (null columns as ""), null when there is no row */
	private String[] engineQueryRow(String sql, Object... params)
	{
		Vector<String[]> rows = statRows(sql, params);
		return rows.isEmpty() ? null : rows.get(0);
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
		return getTestExecutionId(sessionId, testId, instanceId);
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

	// ------------------------------------------------------------------
	// requirements and SUTs (RequirementApi, SutApiHandler, ItemStatusUpdater)
	// ------------------------------------------------------------------

	private static final String REQUIREMENT_CONTENT = "SELECT r.requirement_id AS id, r.requirement_name AS name, r.folder_id AS folderId, d.data_id AS dataId, d.requirement_description AS description, d.type,"
			+ " d.priority, d.status, d.coverage, d.revision, d.risk, d.risk_usage AS riskUsage, d.risk_complexity AS riskComplexity, d.risk_maturity AS riskMaturity, d.risk_impact AS riskImpact,"
			+ " d.smart, d.smart_s AS smartS, d.smart_m AS smartM, d.smart_a AS smartA, d.smart_r AS smartR, d.smart_t AS smartT, d.invest, d.invest_i AS investI, d.invest_n AS investN,"
			+ " d.invest_v AS investV, d.invest_e AS investE, d.invest_s AS investS, d.invest_t AS investT FROM table_req_int r, table_req_int_data d WHERE r.requirement_id = d.requirement_id AND r.requirement_id = ?";
	private static final String LATEST_REQUIREMENT = REQUIREMENT_CONTENT + " AND d.data_id IN (SELECT data_id FROM table_req_int_data_tag WHERE tag_id = 10)";

	private static String formItem(int id, String name, String value, String parameters, boolean readOnly)
	{
		return "<formItem id=\"" + id + "\" name=\"" + CTextUtils.escapeAttributeString(name) + "\" value=\"" + CTextUtils.escapeAttributeString(value) + "\""
				+ (parameters == null ? "" : " parameters=\"" + parameters + "\"") + " readOnly=\"" + readOnly + "\"/>";
	}

	private static String formText(int id, String name, String text, boolean readOnly)
	{
		return "<formItem id=\"" + id + "\" name=\"" + CTextUtils.escapeAttributeString(name) + "\" readOnly=\"" + readOnly + "\">" + CTextUtils.escapeAttributeString(text) + "</formItem>";
	}

	/** the requirement form: 0 id, 1 type, 2 name, 3 description, 4 priority, 5 status, 6 global type, 7 coverage, 8 risk (usage;complexity;maturity;impact), 9 revision, 10 SMART, 11 INVEST; null when there is no row */
	private Node requirementForm(Hashtable row, boolean readOnly, CLocalization localization)
	{
		if (row.isEmpty()) return null;
		int type = ((String) row.get("type")).length() == 0 ? 0 : Integer.parseInt((String) row.get("type"));
		return CXmlDocumentFactory.createXMLDoc("<form>" + formItem(0, "id", (String) row.get("id"), null, true)
				+ formItem(1, localization.getTerm("label.Type"), RequirementFormatter.getRequirementTypeName(type, localization), null, readOnly)
				+ formItem(2, localization.getTerm("label.Name"), (String) row.get("name"), null, readOnly)
				+ formText(3, localization.getTerm("label.Description"), (String) row.get("description"), readOnly).replace("<formItem ", "<formItem type=\"html\" ")
				+ formItem(4, localization.getTerm("label.Priority"), (String) row.get("priority"), null, readOnly)
				+ formItem(5, localization.getTerm("label.Status"), (String) row.get("status"), null, readOnly)
				+ formItem(6, localization.getTerm("label.Global_type"), RequirementFormatter.getGlobalTypeName((short) (type == 10 ? 1 : 2), localization), null, readOnly)
				+ formItem(7, localization.getTerm("label.Coverage"), (String) row.get("coverage"), null, readOnly)
				+ formItem(8, localization.getTerm("label.Risk"), (String) row.get("risk"), row.get("riskUsage") + ";" + row.get("riskComplexity") + ";" + row.get("riskMaturity") + ";" + row.get("riskImpact"), readOnly)
				+ formItem(9, localization.getTerm("label.Revision"), (String) row.get("revision"), null, true)
				+ formItem(10, "SMART", (String) row.get("smart"), row.get("smartS") + ";" + row.get("smartM") + ";" + row.get("smartA") + ";" + row.get("smartR") + ";" + row.get("smartT"), readOnly)
				+ formItem(11, "INVEST", (String) row.get("invest"), row.get("investI") + ";" + row.get("investN") + ";" + row.get("investV") + ";" + row.get("investE") + ";" + row.get("investS") + ";" + row.get("investT"), readOnly)
				+ "</form>").getFirstChild();
	}

	/** the latest content of the requirement as its form, read-only when frozen; null when there is none */
	public Node getRequirementDetails(String requirementId, boolean frozen, CLocalization localization)
	{
		return requirementForm(userQueryRow(LATEST_REQUIREMENT, requirementId), frozen, localization);
	}

	/** the same form, as RequirementFormatter.updateRequirementStatus reads it */
	public Node getRequirementForm(String requirementId, boolean frozen, boolean latest, CLocalization localization, String timetag)
	{
		return getRequirementDetails(requirementId, frozen, localization);
	}

	public String getRequirementDetailsXml(String requirementId, CLocalization localization)
	{
		Node form = getRequirementDetails(requirementId, false, localization);
		return form == null ? "<form/>" : CXmlDocumentFactory.nodeToString(form);
	}

	/** an empty form of the connector for a new requirement */
	public Node getRequirementForm(HttpSession session, short connectorIndex, String typeFormId, CLocalization localization)
	{
		Hashtable row = new Hashtable();
		String[] columns = {"id", "name", "description", "priority", "status", "coverage", "revision", "risk", "riskUsage", "riskComplexity", "riskMaturity", "riskImpact",
				"smart", "smartS", "smartM", "smartA", "smartR", "smartT", "invest", "investI", "investN", "investV", "investE", "investS", "investT"};
		for (int i = 0; i < columns.length; i++)
			row.put(columns[i], i < 3 ? "" : "0");
		row.put("type", RequirementFormatter.parseGlobalType(typeFormId == null ? "" : typeFormId, localization) == 1 ? "10" : "" + AppContext.defaultRequirementType);
		return requirementForm(row, false, localization);
	}

	public String getRequirementDescription(String requirementId, CLocalization localization)
	{
		return userQueryValue("SELECT d.requirement_description FROM table_req_int_data d, table_req_int_data_tag g WHERE d.data_id = g.data_id AND g.tag_id = 10 AND d.requirement_id = ?", requirementId);
	}

	public Node getRequirementRevision(String requirementId, String revision, CLocalization localization)
	{
		return requirementForm(userQueryRow(REQUIREMENT_CONTENT + " AND d.revision = ?", requirementId, revision), true, localization);
	}

	/** the locked flag of the requirement (0 free, 1 frozen, 2 properties set) */
	public String getRequirementFreezeStatus(String requirementId)
	{
		return userQueryValue("SELECT locked FROM table_req_int WHERE requirement_id = ?", requirementId);
	}

	/** the revision of the latest content */
	public String getRequirementVersion(String requirementId)
	{
		return userQueryValue("SELECT d.revision FROM table_req_int_data d, table_req_int_data_tag g WHERE d.data_id = g.data_id AND g.tag_id = 10 AND d.requirement_id = ?", requirementId);
	}

	public String getLatestContentId(String requirementId)
	{
		return userQueryValue("SELECT d.data_id FROM table_req_int_data d, table_req_int_data_tag g WHERE d.data_id = g.data_id AND g.tag_id = 10 AND d.requirement_id = ?", requirementId);
	}

	/** &lt;list&gt;&lt;object id name enabled/&gt;&lt;/list&gt; */
	public String getRequirementTypes(CLocalization localization)
	{
		Vector ids = userQueryColumn("SELECT req_type_id FROM table_req_type ORDER BY req_type_id");
		StringBuffer xml = new StringBuffer("<list>");
		for (int i = 0; i < ids.size(); i++)
			xml.append("<object id=\"" + ids.get(i) + "\" name=\"" + CTextUtils.escapeAttributeString(RequirementFormatter.getRequirementTypeName(Integer.parseInt((String) ids.get(i)), localization))
					+ "\" enabled=\"" + userQueryValue("SELECT enabled FROM table_req_type WHERE req_type_id = ?", ids.get(i)) + "\"/>");
		return xml.append("</list>").toString();
	}

	/** the types, statuses, priorities and risk levels with their labels */
	public String getRequirementAttributes(CLocalization localization)
	{
		StringBuffer xml = new StringBuffer("<attributes>" + getRequirementTypes(localization).replace("<list>", "<types>").replace("</list>", "</types>"));
		xml.append(getRequirementStatuses(localization).replace("<list>", "<statuses>").replace("</list>", "</statuses>")).append("<priorities>");
		for (short i = 10; i <= 30; i += 10)
			xml.append("<object id=\"" + i + "\" name=\"" + CTextUtils.escapeAttributeString(RequirementFormatter.getPriorityName(i, localization)) + "\"/>");
		xml.append("</priorities><risks>");
		for (short i = 10; i <= 50; i += 10)
			xml.append("<object id=\"" + i + "\" name=\"" + CTextUtils.escapeAttributeString(RequirementFormatter.getRiskLevelName(i, localization)) + "\"/>");
		return xml.append("</risks></attributes>").toString();
	}

	public String getRequirementStatuses(CLocalization localization)
	{
		StringBuffer xml = new StringBuffer("<list>");
		short[] statuses = {10, 20, 30};
		for (int i = 0; i < statuses.length; i++)
			xml.append("<object id=\"" + statuses[i] + "\" name=\"" + CTextUtils.escapeAttributeString(RequirementFormatter.getStatusName(statuses[i], localization)) + "\"/>");
		return xml.append("</list>").toString();
	}

	/** reads table_req_type into AppContext.requirementTypeIds / requirementTypeNames / requirementTypeTable */
	public void reloadRequirementTypes()
	{
		Vector ids = new Vector();
		Hashtable names = new Hashtable();
		Vector rows = userQueryColumn("SELECT CONCAT(req_type_id, ':', COALESCE(localized_name, '')) FROM table_req_type WHERE enabled = 1 ORDER BY req_type_id");
		for (int i = 0; i < rows.size(); i++) {
			String row = (String) rows.get(i);
			Integer id = Integer.valueOf(row.substring(0, row.indexOf(':')));
			ids.add(id);
			names.put(id, row.substring(row.indexOf(':') + 1));
		}
		AppContext.requirementTypeIds = ids;
		AppContext.requirementTypeNames = names;
		AppContext.requirementTypeTable = names;
	}

	/** the latest (tag 10) target ids linked to the item in the link table, for the connector (table and columns: fixed names from AdminApiHandler) */
	public Vector getLinkedTargetIds(String linkTable, String idColumn, String targetColumn, String id, int connectorIndex)
	{
		return userQueryColumn("SELECT l." + targetColumn + " FROM " + linkTable + " l, " + linkTable + "_tag g WHERE l.link_id = g.link_id AND g.tag_id = 10 AND l.conn_index = ? AND l." + idColumn + " = ? ORDER BY l." + targetColumn,
				connectorIndex, id);
	}

	/** the requirements linked to the requirement (both directions) */
	public String getRequirementLinks(int connectorIndex, String requirementId)
	{
		return userQueryXml("list", "object", "SELECT l.requirement_id2 AS id, l.conn_index2 AS cIndex, r.requirement_name AS name FROM table_req_req_tag g, table_req_req l LEFT JOIN table_req_int r ON r.requirement_id = l.requirement_id2"
				+ " WHERE l.link_id = g.link_id AND g.tag_id = 10 AND l.conn_index = ? AND l.requirement_id = ?"
				+ " UNION SELECT l.requirement_id, l.conn_index, r.requirement_name FROM table_req_req_tag g, table_req_req l LEFT JOIN table_req_int r ON r.requirement_id = l.requirement_id"
				+ " WHERE l.link_id = g.link_id AND g.tag_id = 10 AND l.conn_index2 = ? AND l.requirement_id2 = ?", connectorIndex, requirementId, connectorIndex, requirementId);
	}

	/** the requirements the requirement links to */
	public String getRequirementChildren(short connectorIndex, String requirementId)
	{
		return userQueryXml("list", "object", "SELECT l.requirement_id2 AS id, l.conn_index2 AS cIndex, r.requirement_name AS name FROM table_req_req_tag g, table_req_req l LEFT JOIN table_req_int r ON r.requirement_id = l.requirement_id2"
				+ " WHERE l.link_id = g.link_id AND g.tag_id = 10 AND l.conn_index = ? AND l.requirement_id = ?", connectorIndex, requirementId);
	}

	/** the change entries of the requirement (type 4) */
	public String getRequirementHistory(String requirementId, String timetag)
	{
		return userQueryXml("list", "object", "SELECT c.date_submitted AS date, c.user_id AS userId, u.user_name AS userName, c.action, c.information FROM table_change c LEFT JOIN table_user u ON u.user_id = c.user_id"
				+ " WHERE c.type = 4 AND c.id = ? ORDER BY c.date_submitted, c.change_id", requirementId);
	}

	/** the specifications linked to the requirements at the timetag */
	public String getLinkedSpecifications(int connectorIndex, Vector requirementIds, String timetag)
	{
		return userQueryXml("list", "object", "SELECT DISTINCT s.specification_id AS id, s.specification_name AS name, l.requirement_id AS requirementId FROM table_req_spec l, table_req_spec_tag g, table_spec s"
				+ " WHERE l.link_id = g.link_id AND g.tag_id = ? AND l.conn_index = ? AND s.specification_id = l.specification_id AND l.requirement_id IN (" + userPlaceholders(requirementIds) + ")",
				paramsWithIds(requirementIds, timetag, connectorIndex));
	}

	/** the tests linked to the requirements at the timetag */
	public String getLinkedTests(int connectorIndex, Vector requirementIds, String timetag)
	{
		return userQueryXml("list", "object", "SELECT DISTINCT t.test_id AS id, t.test_name AS name, l.requirement_id AS requirementId FROM table_req_test l, table_req_test_tag g, table_test t"
				+ " WHERE l.link_id = g.link_id AND g.tag_id = ? AND l.conn_index = ? AND t.test_id = l.test_id AND l.requirement_id IN (" + userPlaceholders(requirementIds) + ")",
				paramsWithIds(requirementIds, timetag, connectorIndex));
	}

	/** the SUTs linked to the requirements */
	public String getLinkedSuts(int connectorIndex, Vector requirementIds)
	{
		return userQueryXml("list", "object", "SELECT DISTINCT s.sut_id AS id, s.sut_name AS name, l.requirement_id AS requirementId FROM table_sut_req l, table_sut_req_tag g, table_sut s"
				+ " WHERE l.link_id = g.link_id AND g.tag_id = 10 AND l.conn_index = ? AND s.sut_id = l.sut_id AND l.requirement_id IN (" + userPlaceholders(requirementIds) + ")",
				paramsWithIds(requirementIds, connectorIndex));
	}

	/** the requirements of the connector linked to the SUTs at the timetag */
	public String getLinkedRequirements(int connectorIndex, Vector sutIds, String timetag)
	{
		return userQueryXml("list", "object", "SELECT DISTINCT l.requirement_id AS id, l.conn_index AS cIndex, l.sut_id AS sutId FROM table_sut_req l, table_sut_req_tag g"
				+ " WHERE l.link_id = g.link_id AND g.tag_id = ? AND l.conn_index = ? AND l.sut_id IN (" + userPlaceholders(sutIds) + ")", paramsWithIds(sutIds, timetag, connectorIndex));
	}

	/** the specifications linked to the tests that cover the requirements */
	public String getRelatedSpecifications(int connectorIndex, Vector requirementIds)
	{
		return userQueryXml("list", "object", "SELECT DISTINCT st.specification_id AS id FROM table_req_test l, table_req_test_tag g, table_spec_test st, table_spec_test_tag sg"
				+ " WHERE l.link_id = g.link_id AND g.tag_id = 10 AND st.link_id = sg.link_id AND sg.tag_id = 10 AND st.test_id = l.test_id AND l.conn_index = ?"
				+ " AND l.requirement_id IN (" + userPlaceholders(requirementIds) + ")", paramsWithIds(requirementIds, connectorIndex));
	}

	/** the requirements with their latest (timetag) content */
	public String getRequirementsByIds(int connectorIndex, Vector requirementIds, String timetag)
	{
		return userQueryXml("list", "object", "SELECT r.requirement_id AS id, r.requirement_name AS name, r.folder_id AS folderId, ? AS cIndex, d.type, d.priority, d.status, d.coverage, d.risk, d.revision"
				+ " FROM table_req_int r, table_req_int_data d, table_req_int_data_tag g WHERE r.requirement_id = d.requirement_id AND d.data_id = g.data_id AND g.tag_id = ?"
				+ " AND r.requirement_id IN (" + userPlaceholders(requirementIds) + ")", paramsWithIds(requirementIds, connectorIndex, timetag));
	}

	/** the SUTs, specifications and tests linked to the requirement */
	public String getLinkedItems(int connectorIndex, String requirementId)
	{
		Vector ids = new Vector();
		ids.add(requirementId);
		return "<items>" + getLinkedSuts(connectorIndex, ids).replace("list>", "suts>") + getLinkedSpecifications(connectorIndex, ids, "10").replace("list>", "specifications>")
				+ getLinkedTests(connectorIndex, ids, "10").replace("list>", "tests>") + "</items>";
	}

	/** the ids of the items of this kind linked to the item (table_req_int/requirement: the requirements) */
	public String getLinkedIds(String table, String kind, String id)
	{
		return userQueryXml("list", "object", "SELECT l.requirement_id2 AS id FROM table_req_req l, table_req_req_tag g WHERE l.link_id = g.link_id AND g.tag_id = 10 AND l.requirement_id = ?"
				+ " UNION SELECT l.requirement_id FROM table_req_req l, table_req_req_tag g WHERE l.link_id = g.link_id AND g.tag_id = 10 AND l.requirement_id2 = ?", id, id);
	}

	/** the other requirements not linked to the requirement */
	public String getUnlinkedIds(String requirementId)
	{
		return userQueryXml("list", "object", "SELECT requirement_id AS id FROM table_req_int WHERE requirement_id <> ? AND requirement_id NOT IN"
				+ " (SELECT l.requirement_id2 FROM table_req_req l WHERE l.requirement_id = ?) AND requirement_id NOT IN (SELECT l.requirement_id FROM table_req_req l WHERE l.requirement_id2 = ?)"
				+ " ORDER BY requirement_id", requirementId, requirementId, requirementId);
	}

	/** the external (generic) record of the requirement */
	public String getIntegrationData(String requirementId)
	{
		return userQueryXml("list", "object", "SELECT requirement_id AS id, external_id AS externalId, folder_id AS folderId FROM table_req_generic WHERE requirement_id = ?", requirementId);
	}

	/** the tree node of a requirement (type 4) */
	public String getTreeItemData(String type, String id, CLocalization localization)
	{
		Hashtable row = userQueryRow(LATEST_REQUIREMENT, id);
		if (row.isEmpty()) return "<list/>";
		return "<list><object type=\"" + type + "\" id=\"" + id + "\" name=\"" + CTextUtils.escapeAttributeString((String) row.get("name")) + "\" folderId=\"" + row.get("folderId")
				+ "\" status=\"" + CTextUtils.escapeAttributeString(RequirementFormatter.getStatusName(Short.parseShort((String) row.get("status")), localization))
				+ "\" priority=\"" + CTextUtils.escapeAttributeString(RequirementFormatter.getPriorityName(Short.parseShort((String) row.get("priority")), localization))
				+ "\" coverage=\"" + row.get("coverage") + "\" revision=\"" + row.get("revision") + "\"/></list>";
	}

	/** the number of requirements per status of their latest content, as JSON */
	public String getStatusReport(HttpSession session, boolean email)
	{
		CLocalization localization = (CLocalization) session.getAttribute("localization");
		Vector rows = userQueryColumn("SELECT CONCAT(d.status, ':', COUNT(*)) FROM table_req_int_data d, table_req_int_data_tag g WHERE d.data_id = g.data_id AND g.tag_id = 10 GROUP BY d.status ORDER BY d.status");
		StringBuffer json = new StringBuffer("{\"result\":\"success\",\"statuses\":[");
		for (int i = 0; i < rows.size(); i++) {
			String[] row = ((String) rows.get(i)).split(":");
			json.append((i > 0 ? "," : "") + "{\"status\":\"" + CTextUtils.escapeJsonValue(RequirementFormatter.getStatusName(Short.parseShort(row[0]), localization)) + "\",\"count\":" + row[1] + "}");
		}
		return json.append("]}").toString();
	}

	public String countLinkedSpecifications(String requirementId)
	{
		return userQueryValue("SELECT COUNT(*) FROM table_req_spec l, table_req_spec_tag g WHERE l.link_id = g.link_id AND g.tag_id = 10 AND l.requirement_id = ?", requirementId);
	}

	public String countLinkedTests(String requirementId)
	{
		return userQueryValue("SELECT COUNT(*) FROM table_req_test l, table_req_test_tag g WHERE l.link_id = g.link_id AND g.tag_id = 10 AND l.requirement_id = ?", requirementId);
	}

	// SUTs

	private static final String SUT_CONTENT = "SELECT s.sut_id AS id, s.sut_name AS name, s.folder_id AS folderId, d.data_id AS dataId, d.sut_version AS version, d.coverage, d.sut_description AS description,"
			+ " d.introduction, d.conclusion, DATE_FORMAT(d.start_date, '%Y-%m-%d %H:%i:%s') AS startDate, DATE_FORMAT(d.stop_date, '%Y-%m-%d %H:%i:%s') AS stopDate, d.revision FROM table_sut s, table_sut_data d WHERE s.sut_id = d.sut_id AND s.sut_id = ?";
	private static final String LATEST_SUT = SUT_CONTENT + " AND d.data_id IN (SELECT data_id FROM table_sut_data_tag WHERE tag_id = 10)";

	/** the SUT form (also read by ItemCopier): 0 id, 1 name, 2 version, 3 coverage, 4 description, 5 introduction, 6 conclusion (4-6 html), 7 start date, 8 stop date, 9 revision,
	 *  from 1000 on the custom fields the content has (type, sourceId = the field), as updateSut reads them back; null when there is no row */
	private Node sutForm(Hashtable row, boolean readOnly, CLocalization localization)
	{
		if (row.isEmpty()) return null;
		StringBuffer customFields = new StringBuffer();
		int id = 1000;
		for (String kind : new String[] {"integer", "string", "boolean", "html", "choice", "date", "user", "usergroup"})
			for (String[] field : statRows("SELECT f.cust_" + kind + "_id, f.cust_" + kind + "_name, v.value FROM table_cust_" + kind + " f JOIN table_cust_" + kind + "_value v ON v.cust_" + kind + "_id = f.cust_" + kind + "_id"
					+ " WHERE f.cust_" + kind + "_source_type = 11 AND v.source_id = ? AND v.reusable = 0 ORDER BY f.position", row.get("dataId")))
			{
				String item = kind.equals("html") ? formText(id++, field[1], field[2], readOnly) : formItem(id++, field[1], field[2], null, readOnly);
				customFields.append(item.replace("<formItem ", "<formItem type=\"" + (kind.equals("choice") ? "string_choice" : kind) + "\" sourceId=\"" + field[0] + "\" "));
			}
		return CXmlDocumentFactory.createXMLDoc("<form>" + formItem(0, "id", (String) row.get("id"), null, true)
				+ formItem(1, localization.getTerm("label.Name"), (String) row.get("name"), null, readOnly)
				+ formItem(2, localization.getTerm("label.Version"), (String) row.get("version"), null, readOnly)
				+ formItem(3, localization.getTerm("label.Coverage_by_reqs"), (String) row.get("coverage"), null, readOnly)
				+ formText(4, localization.getTerm("label.Description"), (String) row.get("description"), readOnly).replace("<formItem ", "<formItem type=\"html\" ")
				+ formText(5, localization.getTerm("label.Introduction"), (String) row.get("introduction"), readOnly).replace("<formItem ", "<formItem type=\"html\" ")
				+ formText(6, localization.getTerm("label.Conclusion"), (String) row.get("conclusion"), readOnly).replace("<formItem ", "<formItem type=\"html\" ")
				+ formItem(7, localization.getTerm("label.Start_date"), (String) row.get("startDate"), null, readOnly)
				+ formItem(8, localization.getTerm("label.Stop_date"), (String) row.get("stopDate"), null, readOnly)
				+ formItem(9, localization.getTerm("label.Revision"), (String) row.get("revision"), null, true) + customFields + "</form>").getFirstChild();
	}

	public Node getSut(String sutId, boolean frozen, CLocalization localization)
	{
		return sutForm(userQueryRow(LATEST_SUT, sutId), frozen, localization);
	}

	public Node getSutRevision(String sutId, String revision, CLocalization localization)
	{
		return sutForm(userQueryRow(SUT_CONTENT + " AND d.revision = ?", sutId, revision), true, localization);
	}

	/** the latest content of the SUT, as JSON */
	public String getSutDetails(String sutId, CLocalization localization)
	{
		Node form = getSut(sutId, false, localization);
		return form == null ? "{\"result\":\"failure\",\"message\":\"item not found!\"}" : CConversionUtils.xmlToJson(form);
	}

	public String getSutList(CLocalization localization)
	{
		return userQueryXml("list", "object", "SELECT sut_id AS id, sut_name AS name, folder_id AS folderId FROM table_sut ORDER BY sut_name");
	}

	public String getSutFreezeStatus(String sutId)
	{
		return userQueryValue("SELECT locked FROM table_sut WHERE sut_id = ?", sutId);
	}

	public String getSutLatestVersion(String sutId)
	{
		return userQueryValue("SELECT d.revision FROM table_sut_data d, table_sut_data_tag g WHERE d.data_id = g.data_id AND g.tag_id = 10 AND d.sut_id = ?", sutId);
	}

	/** the latest content of the SUT, which holds its custom-field values */
	public String getCustomFieldSource(String sutId)
	{
		return userQueryValue("SELECT d.data_id FROM table_sut_data d, table_sut_data_tag g WHERE d.data_id = g.data_id AND g.tag_id = 10 AND d.sut_id = ?", sutId);
	}

	/** the folder of the SUT (SutApiHandler.canAccessSut compares it with the recycle bin) */
	public String getNumericId(String sutId)
	{
		return userQueryValue("SELECT folder_id FROM table_sut WHERE sut_id = ?", sutId);
	}

	public String getLinkedRequirementCount(String sutId)
	{
		return userQueryValue("SELECT COUNT(*) FROM table_sut_req l, table_sut_req_tag g WHERE l.link_id = g.link_id AND g.tag_id = 10 AND l.sut_id = ?", sutId);
	}

	/** the statistics recorded for the item (table_sut_stat) between the dates, as JSON */
	public String getItemStats(short type, String id, Calendar start, Calendar stop)
	{
		Vector rows = userQueryColumn("SELECT CONCAT(date_submitted, '|', COALESCE(stat, '')) FROM table_sut_stat WHERE type = ? AND id = ? AND date_submitted >= ? AND date_submitted <= ? ORDER BY date_submitted",
				type, id, new Timestamp(start.getTimeInMillis()), new Timestamp(stop.getTimeInMillis()));
		StringBuffer json = new StringBuffer("{\"dataProvider\":[");
		for (int i = 0; i < rows.size(); i++) {
			String row = (String) rows.get(i);
			json.append((i > 0 ? "," : "") + "{\"date\":\"" + row.substring(0, row.indexOf('|')) + "\",\"stat\":\"" + CTextUtils.escapeJsonValue(row.substring(row.indexOf('|') + 1)) + "\"}");
		}
		return json.append("]}").toString();
	}

	/** the coverage statistics of the SUT between the dates */
	public String getCoverageByDate(Calendar start, Calendar stop, String condition, int sutId)
	{
		return getItemStats((short) 11, "" + sutId, start, stop);
	}

	public String getChartByDate(Calendar start, Calendar stop, String condition, int sutId)
	{
		return getItemStats((short) 11, "" + sutId, start, stop);
	}

	private static final String SUT_REQUIREMENTS = " FROM table_sut_req sr, table_sut_req_tag srg WHERE sr.link_id = srg.link_id AND srg.tag_id = 10";

	/** the requirements linked to the SUTs: list/object cIndex, id, name */
	public String getLinkedRequirements(Vector sutIds)
	{
		return userQueryXml("list", "object", "SELECT DISTINCT sr.conn_index AS cIndex, sr.requirement_id AS id, r.requirement_name AS name FROM table_sut_req_tag srg, table_sut_req sr"
				+ " LEFT JOIN table_req_int r ON r.requirement_id = sr.requirement_id WHERE sr.link_id = srg.link_id AND srg.tag_id = 10 AND sr.sut_id IN (" + userPlaceholders(sutIds) + ")", paramsWithIds(sutIds));
	}

	public String getRequirements(String sutId)
	{
		Vector ids = new Vector();
		ids.add(sutId);
		return getLinkedRequirements(ids);
	}

	/** the specifications linked to the requirements of the SUTs */
	public String getLinkedSpecifications(Vector sutIds)
	{
		return userQueryXml("list", "object", "SELECT DISTINCT s.specification_id AS id, s.specification_name AS name FROM table_sut_req sr, table_sut_req_tag srg, table_req_spec l, table_req_spec_tag g, table_spec s"
				+ " WHERE sr.link_id = srg.link_id AND srg.tag_id = 10 AND l.link_id = g.link_id AND g.tag_id = 10 AND l.requirement_id = sr.requirement_id AND l.conn_index = sr.conn_index"
				+ " AND s.specification_id = l.specification_id AND sr.sut_id IN (" + userPlaceholders(sutIds) + ")", paramsWithIds(sutIds));
	}

	private static final String SUT_TESTS = "SELECT l.test_id FROM table_sut_req sr, table_sut_req_tag srg, table_req_test l, table_req_test_tag g"
			+ " WHERE sr.link_id = srg.link_id AND srg.tag_id = 10 AND l.link_id = g.link_id AND g.tag_id = ? AND l.requirement_id = sr.requirement_id AND l.conn_index = sr.conn_index AND sr.sut_id IN (#)"
			+ " UNION SELECT st.test_id FROM table_sut_req sr, table_sut_req_tag srg, table_req_spec l, table_req_spec_tag g, table_spec_test st, table_spec_test_tag sg"
			+ " WHERE sr.link_id = srg.link_id AND srg.tag_id = 10 AND l.link_id = g.link_id AND g.tag_id = ? AND l.requirement_id = sr.requirement_id AND l.conn_index = sr.conn_index"
			+ " AND st.specification_id = l.specification_id AND st.link_id = sg.link_id AND sg.tag_id = ? AND sr.sut_id IN (#)";

	/** the tests covering the requirements of the SUTs (directly or through specifications) at the timetag */
	public String getLinkedTests(Vector sutIds, String timetag)
	{
		Vector params = new Vector(java.util.Arrays.asList(paramsWithIds(sutIds, timetag)));
		params.add(timetag);
		params.add(timetag);
		params.addAll(sutIds);
		return userQueryXml("list", "object", "SELECT t.test_id AS id, t.test_name AS name FROM table_test t WHERE t.test_id IN (" + SUT_TESTS.replace("#", userPlaceholders(sutIds)) + ") ORDER BY t.test_id",
				params.toArray());
	}

	/** the testcases of the tests covering the SUT */
	public String getLinkedTestcases(String sutId, String timetag)
	{
		return userQueryXml("list", "object", "SELECT c.case_id AS id, c.test_id AS testId FROM table_case c WHERE c.test_id IN (" + SUT_TESTS.replace("#", "?") + ") ORDER BY c.case_id",
				timetag, sutId, timetag, timetag, sutId);
	}

	/** testcase id -> CIdDescriptor(requirement type of the requirement its test covers) */
	public HashMap getTestcaseCategories(Vector testcaseIds)
	{
		HashMap categories = new HashMap();
		Vector rows = userQueryColumn("SELECT DISTINCT CONCAT(c.case_id, ':', d.type) FROM table_case c, table_req_test l, table_req_test_tag g, table_req_int_data d, table_req_int_data_tag dg"
				+ " WHERE l.test_id = c.test_id AND l.link_id = g.link_id AND g.tag_id = 10 AND d.requirement_id = l.requirement_id AND d.data_id = dg.data_id AND dg.tag_id = 10"
				+ " AND c.case_id IN (" + userPlaceholders(testcaseIds) + ")", paramsWithIds(testcaseIds));
		for (int i = 0; i < rows.size(); i++) {
			String[] row = ((String) rows.get(i)).split(":");
			categories.put(Integer.valueOf(row[0]), new CIdDescriptor(Integer.parseInt(row[1])));
		}
		return categories;
	}

	/** the latest result of each testcase executed in the sessions of the SUT: list/object id, result */
	public String getTestcaseResults(String sutId)
	{
		return userQueryXml("list", "object", "SELECT e.case_id AS id, e.testcase_exec_result AS result FROM table_exec e, table_sess s WHERE e.campaign_session_id = s.campaign_session_id AND s.sut_id = ?"
				+ " AND e.testcase_exec_id = (SELECT MAX(e2.testcase_exec_id) FROM table_exec e2, table_sess s2 WHERE e2.campaign_session_id = s2.campaign_session_id AND s2.sut_id = s.sut_id AND e2.case_id = e.case_id)"
				+ " ORDER BY e.case_id", sutId);
	}

	/** the results of the testcases executed in the sessions of the SUT, as &lt;testcase id status/&gt; */
	public String getTestcaseTree(String sutId)
	{
		return userQueryXml("list", "testcase", "SELECT e.case_id AS id, e.testcase_exec_result AS status FROM table_exec e, table_sess s WHERE e.campaign_session_id = s.campaign_session_id AND s.sut_id = ?"
				+ " ORDER BY e.testcase_exec_id", sutId);
	}

	/** "manual:automated": the testcases of the tests ready for a manual run (authoring completed) and for an automated one (development completed) */
	public String getReadiness(Vector testIds)
	{
		return userQueryValue("SELECT CONCAT(COALESCE(SUM(testcase_auth_completed = 1), 0), ':', COALESCE(SUM(testcase_dev_completed = 1), 0)) FROM table_case WHERE test_id IN ("
				+ userPlaceholders(testIds) + ")", paramsWithIds(testIds));
	}

	/** status -> CIdDescriptor(count) of the integrated defects found on the SUT */
	public HashMap getDefectStatusCounts(String sutId)
	{
		HashMap counts = new HashMap();
		Vector rows = userQueryColumn("SELECT CONCAT(d.status, ':', COUNT(*)) FROM table_def_int_sut ds, table_def_int_data d, table_def_int_data_tag g"
				+ " WHERE ds.defect_id = d.defect_id AND d.data_id = g.data_id AND g.tag_id = 10 AND ds.sut_id = ? GROUP BY d.status", sutId);
		for (int i = 0; i < rows.size(); i++) {
			String[] row = ((String) rows.get(i)).split(":");
			counts.put(row[0], new CIdDescriptor(Integer.parseInt(row[1])));
		}
		return counts;
	}

	/** the defects of the connector linked to test results in the sessions of the SUT */
	public String getLinkedDefects(int connectorIndex, String sutId)
	{
		return userQueryXml("list", "object", "SELECT DISTINCT ted.defect_id AS id FROM table_test_exec_def ted, table_test_exec te, table_sess s WHERE ted.test_exec_id = te.test_exec_id"
				+ " AND te.campaign_session_id = s.campaign_session_id AND ted.conn_index = ? AND s.sut_id = ?", connectorIndex, sutId);
	}

	/** requirement type -> CIdArrayDescriptor(requirement ids) */
	public HashMap getRequirementsByType(Vector requirementIds)
	{
		HashMap types = new HashMap();
		Vector rows = userQueryColumn("SELECT CONCAT(d.type, ':', d.requirement_id) FROM table_req_int_data d, table_req_int_data_tag g WHERE d.data_id = g.data_id AND g.tag_id = 10"
				+ " AND d.requirement_id IN (" + userPlaceholders(requirementIds) + ")", paramsWithIds(requirementIds));
		for (int i = 0; i < rows.size(); i++) {
			String[] row = ((String) rows.get(i)).split(":");
			Integer type = Integer.valueOf(row[0]);
			if (types.get(type) == null) types.put(type, new CIdArrayDescriptor(new ArrayList<Integer>()));
			((CIdArrayDescriptor) types.get(type)).idArray.add(Integer.valueOf(row[1]));
		}
		return types;
	}

	/** the requirements covered by the tests executed in the sessions of the SUTs: list/object cIndex, id */
	public String getRelatedRequirements(Vector sutIds)
	{
		return userQueryXml("list", "object", "SELECT DISTINCT l.conn_index AS cIndex, l.requirement_id AS id FROM table_sess s, table_test_exec te, table_req_test l, table_req_test_tag g"
				+ " WHERE te.campaign_session_id = s.campaign_session_id AND l.test_id = te.test_id AND l.link_id = g.link_id AND g.tag_id = 10 AND s.sut_id IN (" + userPlaceholders(sutIds) + ")",
				paramsWithIds(sutIds));
	}

	/** the sessions run on the SUT */
	public Vector getSessionIds(String sutId)
	{
		Vector ids = new Vector();
		Vector rows = userQueryColumn("SELECT campaign_session_id FROM table_sess WHERE sut_id = ?", sutId);
		for (int i = 0; i < rows.size(); i++)
			ids.add(Integer.valueOf((String) rows.get(i)));
		return ids;
	}

	/** the timetags carried by the SUT's contents */
	public String getTimetags(String sutId)
	{
		return userQueryXml("list", "object", "SELECT t.tag_id AS id, t.tag_name AS name, d.revision FROM table_sut_data d, table_sut_data_tag g, table_tag t WHERE d.data_id = g.data_id AND t.tag_id = g.tag_id AND d.sut_id = ? ORDER BY t.tag_id", sutId);
	}

	public String getVersions(String sutId)
	{
		return userQueryXml("list", "object", "SELECT revision, sut_version AS version, date_submitted AS date FROM table_sut_data WHERE sut_id = ? ORDER BY revision", sutId);
	}

	/** the requirement links of the SUT with their timetags */
	public String getLinks(String sutId)
	{
		return userQueryXml("list", "object", "SELECT l.requirement_id AS id, l.conn_index AS cIndex, g.tag_id AS tagId FROM table_sut_req l, table_sut_req_tag g WHERE l.link_id = g.link_id AND l.sut_id = ?", sutId);
	}

	/** the change entries of the SUT (type 11) */
	public String getAudit(String sutId)
	{
		return userQueryXml("list", "object", "SELECT c.date_submitted AS date, c.user_id AS userId, u.user_name AS userName, c.action, c.information FROM table_change c LEFT JOIN table_user u ON u.user_id = c.user_id"
				+ " WHERE c.type = 11 AND c.id = ? ORDER BY c.date_submitted, c.change_id", sutId);
	}

	public String getRevisions(String sutId)
	{
		return userQueryXml("list", "object", "SELECT data_id AS id, revision, date_submitted AS date, coverage FROM table_sut_data WHERE sut_id = ? ORDER BY revision", sutId);
	}

	/** the folder of the SUT and its parents */
	public String getFolders(String sutId)
	{
		StringBuffer xml = new StringBuffer("<list>");
		String folderId = getNumericId(sutId);
		for (int depth = 0; folderId.length() > 0 && depth < 100; depth++) {
			xml.append("<object id=\"" + folderId + "\" name=\"" + CTextUtils.escapeAttributeString(getFolderNameById(folderId)) + "\"/>");
			folderId = userQueryValue("SELECT folder_id_2 FROM table_folder WHERE folder_id = ? AND folder_id_2 <> folder_id", folderId);
		}
		return xml.append("</list>").toString();
	}

	/** the requirement connectors the SUT has links on */
	public String getConnectors(String sutId)
	{
		return userQueryXml("list", "object", "SELECT l.conn_index AS cIndex, COUNT(*) AS nb FROM table_sut_req l, table_sut_req_tag g WHERE l.link_id = g.link_id AND g.tag_id = 10 AND l.sut_id = ? GROUP BY l.conn_index", sutId);
	}

	/** the timetags other than LATEST that hold a content of the SUT */
	public String getTags(String sutId)
	{
		return userQueryXml("list", "object", "SELECT DISTINCT t.tag_id AS id, t.tag_name AS name FROM table_sut_data d, table_sut_data_tag g, table_tag t WHERE d.data_id = g.data_id AND t.tag_id = g.tag_id AND g.tag_id <> 10 AND d.sut_id = ?", sutId);
	}

	/** the columns of the latest content of the SUT */
	public String getAttributes(String sutId)
	{
		return userQueryXml("list", "object", LATEST_SUT, sutId);
	}

	/** the row of the item in its table (the table and kind are given by the code) */
	public String getTableInfo(String table, String kind, String id)
	{
		return userQueryXml("list", "object", "SELECT * FROM " + table + " WHERE " + kind + "_id = ?", id);
	}

	/** the latest content of each requirement linked to the SUT */
	public String getRequirementRefs(String sutId)
	{
		return userQueryXml("list", "object", "SELECT sr.conn_index AS cIndex, sr.requirement_id AS id, r.requirement_name AS name, d.status, d.priority, d.coverage FROM table_sut_req_tag srg, table_sut_req sr"
				+ " LEFT JOIN table_req_int r ON r.requirement_id = sr.requirement_id LEFT JOIN table_req_int_data d ON d.requirement_id = sr.requirement_id"
				+ " AND d.data_id IN (SELECT data_id FROM table_req_int_data_tag WHERE tag_id = 10) WHERE sr.link_id = srg.link_id AND srg.tag_id = 10 AND sr.sut_id = ?", sutId);
	}

	/** the coverage of each revision of the SUT */
	public String getCoverageDetails(String sutId)
	{
		return userQueryXml("list", "object", "SELECT revision, coverage, date_submitted AS date FROM table_sut_data WHERE sut_id = ? ORDER BY revision", sutId);
	}

	/** the latest content of a SUT (type 11) as its form */
	public Node getLatestRevision(String type, String id, CLocalization localization)
	{
		return getSut(id, false, localization);
	}

	// ------------------------------------------------------------------
	// campaigns, sessions, schedules, exploratory sessions, coverage (campaign/session handlers)
	// ------------------------------------------------------------------

	/** the values, with the elements of Vectors spread */
	private static Object[] csaParams(Object... parts)
	{
		Vector all = new Vector();
		for (int i = 0; i < parts.length; i++)
			if (parts[i] instanceof Vector)
				for (Object o : (Vector) parts[i]) all.add("" + o);
			else
				all.add(parts[i]);
		return all.toArray();
	}

	/** "&lt;root&gt;...&lt;/root&gt;" around the element text */
	private static String csaWrap(String root, String xml)
	{
		return xml.replaceFirst("^<[a-z]+>", "<" + root + ">").replaceFirst("</[a-z]+>$", "</" + root + ">");
	}

	private static final String SESSION_TESTS = "SELECT tc.test_id FROM table_sess s JOIN table_test_camp tc ON tc.campaign_id = s.campaign_id WHERE s.campaign_session_id = ?";
	private static final String LATEST_TEST_DATA = " JOIN table_test_data d ON d.test_id = t.test_id JOIN table_test_data_tag g ON g.data_id = d.data_id AND g.tag_id = 10";
	private static final String LATEST_CASE_DATA = " JOIN table_case_case_data cd ON cd.case_id = c.case_id JOIN table_case_data d ON d.data_id = cd.data_id JOIN table_case_data_tag g ON g.data_id = d.data_id AND g.tag_id = 10";

	public int countMatching(String table, String column1, String value1, String column2, String value2)
	{
		return countRowsByTwoFields(table, column1, value1, column2, value2);
	}

	public int countRecords(String table, String column1, String value1, String column2, String value2)
	{
		return countMatching(table, column1, value1, column2, value2);
	}

	/** rows whose three columns hold the values (the SUT's version is in its contents) */
	public int countSutRows(String table, String column1, String value1, String column2, String value2, String column3, String value3)
	{
		return engineQueryInt("SELECT COUNT(*) FROM " + table + (table.equals("table_sut") ? " JOIN table_sut_data USING (sut_id)" : "") + " WHERE " + column1 + " = ? AND "
				+ column2 + " = ? AND " + column3 + " = ?", value1, value2, value3);
	}

	/** the name followed by " (n)" with the first n free in the parent */
	public String getUniqueName(String table, String nameColumn, String parentColumn, String name, int parentId)
	{
		for (int n = 1;; n++)
			if (countMatching(table, nameColumn, name + " (" + n + ")", parentColumn, "" + parentId) == 0)
				return name + " (" + n + ")";
	}

	/** the ids (comma-separated) of those campaigns that exist */
	public String filterCampaignIds(String campaignIds)
	{
		Vector ids = new Vector(java.util.Arrays.asList(campaignIds.split(",")));
		Vector existing = userQueryColumn("SELECT campaign_id FROM table_camp WHERE campaign_id IN (" + userPlaceholders(ids) + ") ORDER BY campaign_id", csaParams(ids));
		return String.join(",", existing);
	}

	// --- coverage ---

	/** the tests of the campaign, &lt;list&gt;&lt;object id/&gt;&lt;/list&gt; */
	public String getCampaignContent(String campaignId)
	{
		return userQueryXml("list", "object", "SELECT test_id AS id FROM table_test_camp WHERE campaign_id = ? ORDER BY position", campaignId);
	}

	public String getObjectsOfCampaignXml(String campaignId)
	{
		return getCampaignContent(campaignId);
	}

	public String getCampaignObjects(String campaignId)
	{
		return getCampaignContent(campaignId);
	}

	public String getCampaignTests(String campaignId)
	{
		return getCampaignContent(campaignId);
	}

	public String getCampaignObjectsXml(Vector<Integer> campaignIds)
	{
		return userQueryXml("list", "object", "SELECT DISTINCT test_id AS id FROM table_test_camp WHERE campaign_id IN (" + userPlaceholders(campaignIds) + ") ORDER BY test_id", csaParams(campaignIds));
	}

	/** the requirements of the connector linked to the tests of the campaigns */
	public String getObjectsXml(int connectorIndex, Vector campaignIds)
	{
		return userQueryXml("list", "object", "SELECT DISTINCT rt.requirement_id AS id FROM table_req_test rt JOIN table_test_camp tc ON tc.test_id = rt.test_id WHERE rt.conn_index = ? AND tc.campaign_id IN ("
				+ userPlaceholders(campaignIds) + ") ORDER BY rt.requirement_id", csaParams(connectorIndex, campaignIds));
	}

	/** requirement id → CIdArrayDescriptor of the testcase ids of its tests */
	public HashMap getSuccessfulResults(int connectorIndex, Vector requirementIds, String timetagId)
	{
		HashMap map = new HashMap();
		Vector<String[]> rows = statRows("SELECT rt.requirement_id, c.case_id FROM table_req_test rt JOIN table_case c ON c.test_id = rt.test_id WHERE rt.conn_index = ? AND rt.requirement_id IN ("
				+ userPlaceholders(requirementIds) + ") ORDER BY rt.requirement_id, c.case_id", csaParams(connectorIndex, requirementIds));
		for (String[] row : rows)
		{
			Integer id = Integer.valueOf(row[0]);
			if (map.get(id) == null) map.put(id, new com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor(new java.util.ArrayList<Integer>()));
			((com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor) map.get(id)).idArray.add(Integer.valueOf(row[1]));
		}
		return map;
	}

	/** &lt;list&gt;&lt;testcase id status/&gt;&lt;/list&gt;: the testcase results of the sessions of the campaigns */
	public String getTestcasesXml(Vector campaignIds)
	{
		return userQueryXml("list", "testcase", "SELECT e.case_id AS id, e.testcase_exec_result AS status FROM table_exec e JOIN table_sess s ON s.campaign_session_id = e.campaign_session_id WHERE s.campaign_id IN ("
				+ userPlaceholders(campaignIds) + ") ORDER BY e.testcase_exec_id", csaParams(campaignIds));
	}

	/** items all (fully) or some but not all (partially) of whose links (link table, item column, linked column) are among the ids */
	private String coveredXml(boolean fully, String linkTable, String itemColumn, String linkedColumn, String condition, Vector ids, Object... params)
	{
		return userQueryXml("list", "object", "SELECT " + itemColumn + " AS id FROM " + linkTable + " WHERE " + condition + " GROUP BY " + itemColumn + " HAVING SUM(" + linkedColumn + " IN ("
				+ userPlaceholders(ids) + ")) " + (fully ? "= COUNT(*)" : "BETWEEN 1 AND COUNT(*) - 1") + " ORDER BY " + itemColumn, csaParams(new Vector(java.util.Arrays.asList(params)), ids));
	}

	public String getFullyCoveredRequirements(int connectorIndex, Vector testIds)
	{
		return coveredXml(true, "table_req_test", "requirement_id", "test_id", "conn_index = ?", testIds, connectorIndex);
	}

	public String getPartiallyCoveredRequirements(int connectorIndex, Vector testIds)
	{
		return coveredXml(false, "table_req_test", "requirement_id", "test_id", "conn_index = ?", testIds, connectorIndex);
	}

	public String getFullyCoveredObjectsXml(int connectorIndex, Vector testIds)
	{
		return getFullyCoveredRequirements(connectorIndex, testIds);
	}

	public String getPartiallyCoveredObjectsXml(int connectorIndex, Vector testIds)
	{
		return getPartiallyCoveredRequirements(connectorIndex, testIds);
	}

	public String getFullyCoveredSpecifications(Vector testIds)
	{
		return coveredXml(true, "table_spec_test", "specification_id", "test_id", "1 = 1", testIds);
	}

	public String getPartiallyCoveredSpecifications(Vector testIds)
	{
		return coveredXml(false, "table_spec_test", "specification_id", "test_id", "1 = 1", testIds);
	}

	/** requirements covered by the specifications the tests cover fully */
	public String getFullyCoveredRequirementsForSpecifications(Vector testIds)
	{
		Vector ids = idsOf(getFullyCoveredSpecifications(testIds));
		return userQueryXml("list", "object", "SELECT conn_index AS cIndex, requirement_id AS id FROM table_req_spec GROUP BY conn_index, requirement_id HAVING SUM(specification_id IN ("
				+ userPlaceholders(ids) + ")) = COUNT(*) ORDER BY requirement_id", csaParams(ids));
	}

	public String getPartiallyCoveredRequirementsForSpecifications(Vector testIds)
	{
		Vector ids = idsOf(getFullyCoveredSpecifications(testIds));
		ids.addAll(idsOf(getPartiallyCoveredSpecifications(testIds)));
		return csaWrap("list", userQueryXml("list", "object", "SELECT DISTINCT conn_index AS cIndex, requirement_id AS id FROM table_req_spec WHERE specification_id IN (" + userPlaceholders(ids)
				+ ") AND requirement_id NOT IN (SELECT requirement_id FROM table_req_spec GROUP BY requirement_id HAVING SUM(specification_id IN (" + userPlaceholders(idsOf(getFullyCoveredSpecifications(testIds)))
				+ ")) = COUNT(*))", csaParams(ids, idsOf(getFullyCoveredSpecifications(testIds)))));
	}

	private static Vector idsOf(String xml)
	{
		Vector ids = new Vector();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(" id=\"(\\d+)\"").matcher(xml);
		while (m.find()) ids.add(m.group(1));
		return ids;
	}

	/** SUTs whose requirements are all (fully) or partly linked to the tests */
	public String getFullyCoveredSutsXml(Vector testIds)
	{
		return userQueryXml("list", "object", "SELECT sr.sut_id AS id FROM table_sut_req sr GROUP BY sr.sut_id HAVING SUM(sr.requirement_id IN (SELECT requirement_id FROM table_req_test WHERE test_id IN ("
				+ userPlaceholders(testIds) + "))) = COUNT(*) ORDER BY sr.sut_id", csaParams(testIds));
	}

	public String getPartiallyCoveredSutsXml(Vector testIds)
	{
		return userQueryXml("list", "object", "SELECT sr.sut_id AS id FROM table_sut_req sr GROUP BY sr.sut_id HAVING SUM(sr.requirement_id IN (SELECT requirement_id FROM table_req_test WHERE test_id IN ("
				+ userPlaceholders(testIds) + "))) BETWEEN 1 AND COUNT(*) - 1 ORDER BY sr.sut_id", csaParams(testIds));
	}

	public String getAllSutsXml()
	{
		return userQueryXml("list", "object", "SELECT sut_id AS id, sut_name AS name FROM table_sut ORDER BY sut_id");
	}

	public String getAllRequirements(javax.servlet.http.HttpSession session, int connectorIndex)
	{
		return userQueryXml("list", "object", "SELECT requirement_id AS id, requirement_name AS name FROM table_req_int ORDER BY requirement_id");
	}

	public String getAllSpecifications()
	{
		return userQueryXml("list", "object", "SELECT specification_id AS id, specification_name AS name FROM table_spec ORDER BY specification_id");
	}

	/** &lt;list&gt;&lt;object id name/&gt;&lt;/list&gt;: the SUTs of the sessions of the campaigns */
	public String getSelectedSutsXml(Vector<String> campaignIds)
	{
		return userQueryXml("list", "object", "SELECT DISTINCT u.sut_id AS id, u.sut_name AS name FROM table_sess s JOIN table_sut u ON u.sut_id = s.sut_id WHERE s.campaign_id IN ("
				+ userPlaceholders(campaignIds) + ") ORDER BY u.sut_id", csaParams(campaignIds));
	}

	/** &lt;list&gt;&lt;test id&gt;&lt;sut id&gt;&lt;test status/&gt;&lt;/sut&gt;&lt;/test&gt;&lt;/list&gt;: the latest result of each test on each SUT */
	public String getObjectSutCoverageXml(Vector<Integer> testIds, Vector<Integer> sutIds)
	{
		Vector<String[]> rows = statRows("SELECT te.test_id, s.sut_id, te.test_exec_result FROM table_test_exec te JOIN table_sess s ON s.campaign_session_id = te.campaign_session_id WHERE te.test_id IN ("
				+ userPlaceholders(testIds) + ") AND s.sut_id IN (" + userPlaceholders(sutIds) + ") ORDER BY te.test_id, s.sut_id, te.timestamp", csaParams(testIds, sutIds));
		java.util.LinkedHashMap<String, java.util.LinkedHashMap<String, String>> results = new java.util.LinkedHashMap<String, java.util.LinkedHashMap<String, String>>();
		for (String[] row : rows)
		{
			if (results.get(row[0]) == null) results.put(row[0], new java.util.LinkedHashMap<String, String>());
			results.get(row[0]).put(row[1], row[2]);
		}
		StringBuffer xml = new StringBuffer("<list>");
		for (String testId : results.keySet())
		{
			xml.append("<test id=\"" + testId + "\">");
			for (String sutId : results.get(testId).keySet())
				xml.append("<sut id=\"" + sutId + "\"><test status=\"" + results.get(testId).get(sutId) + "\"/></sut>");
			xml.append("</test>");
		}
		return xml.append("</list>").toString();
	}

	// --- campaigns ---

	public String getCampaign(String campaignId, CLocalization localization)
	{
		return userQueryXml("campaigns", "campaign", "SELECT campaign_id AS id, folder_id AS folderId, campaign_name AS name, campaign_description AS description, parallel_execution AS parallelExecution, locked"
				+ " FROM table_camp WHERE campaign_id = ?", campaignId);
	}

	public String getCampaignWithLocalization(String campaignId, CLocalization localization)
	{
		return com.zenrano.xcommon.utils.CConversionUtils.xmlToJson(getCampaign(campaignId, localization));
	}

	/** the campaign with its counts, then its tests in their order */
	public String getCampaignInfoXml(String campaignId)
	{
		return appendRows(userQueryXml("campaigns", "campaign", "SELECT c.campaign_id AS id, c.campaign_name AS name, c.campaign_description AS description, c.locked,"
				+ " (SELECT COUNT(*) FROM table_test_camp tc WHERE tc.campaign_id = c.campaign_id) AS nbTests,"
				+ " (SELECT COUNT(*) FROM table_sess s WHERE s.campaign_id = c.campaign_id) AS nbSessions FROM table_camp c WHERE c.campaign_id = ?", campaignId),
				userQueryXml("campaigns", "test", "SELECT t.test_id AS id, t.test_name AS name, tc.position FROM table_test_camp tc JOIN table_test t ON t.test_id = tc.test_id WHERE tc.campaign_id = ? ORDER BY tc.position", campaignId));
	}

	/** the campaigns, then the results of their tests (in order) by session and instance; a test never run has one row without result */
	public String getCampaignInfosXml(Vector<String> campaignIds)
	{
		return appendRows(userQueryXml("list", "campaign", "SELECT c.campaign_id AS id, c.campaign_name AS name, c.campaign_description AS description, c.locked FROM table_camp c WHERE c.campaign_id IN ("
				+ userPlaceholders(campaignIds) + ") ORDER BY c.campaign_id", csaParams(campaignIds)), userQueryXml("list", "test", "SELECT tc.campaign_id AS campaignId, t.test_id AS id, t.test_name AS name,"
				+ " s.campaign_session_id AS sessionId, s.campaign_session_name AS sessionName, te.instance_id AS instanceId, te.test_exec_result AS result"
				+ " FROM table_test_camp tc JOIN table_test t ON t.test_id = tc.test_id LEFT JOIN (table_sess s JOIN table_test_exec te ON te.campaign_session_id = s.campaign_session_id)"
				+ " ON s.campaign_id = tc.campaign_id AND te.test_id = tc.test_id WHERE tc.campaign_id IN (" + userPlaceholders(campaignIds) + ") ORDER BY tc.campaign_id, tc.position, s.campaign_session_id, te.instance_id",
				csaParams(campaignIds)));
	}

	/** per campaign: its tests and the tests' latest results counted by result */
	public String getCampaignSummariesXml(Vector<String> campaignIds)
	{
		return userQueryXml("list", "campaign", "SELECT c.campaign_id AS id, c.campaign_name AS name, (SELECT COUNT(*) FROM table_test_camp tc WHERE tc.campaign_id = c.campaign_id) AS nbTests,"
				+ " (SELECT COUNT(*) FROM table_sess s WHERE s.campaign_id = c.campaign_id) AS nbSessions,"
				+ " (SELECT COUNT(*) FROM table_test_exec te JOIN table_sess s ON s.campaign_session_id = te.campaign_session_id WHERE s.campaign_id = c.campaign_id AND te.test_exec_result = 1) AS nbSuccess,"
				+ " (SELECT COUNT(*) FROM table_test_exec te JOIN table_sess s ON s.campaign_session_id = te.campaign_session_id WHERE s.campaign_id = c.campaign_id AND te.test_exec_result = 2) AS nbFailure"
				+ " FROM table_camp c WHERE c.campaign_id IN (" + userPlaceholders(campaignIds) + ") ORDER BY c.campaign_id", csaParams(campaignIds));
	}

	public String getCampaignIdNames(Vector<String> campaignIds)
	{
		return userQueryXml("list", "object", "SELECT campaign_id AS id, campaign_name AS name FROM table_camp WHERE campaign_id IN (" + userPlaceholders(campaignIds) + ") ORDER BY campaign_id", csaParams(campaignIds));
	}

	public String getCampaignList(CLocalization localization)
	{
		return userQueryXml("list", "campaign", "SELECT campaign_id AS id, folder_id AS folderId, campaign_name AS name, locked FROM table_camp ORDER BY campaign_name");
	}

	public String getCampaignNames(String campaignId)
	{
		return userQueryXml("list", "object", "SELECT campaign_id AS id, campaign_name AS name FROM table_camp WHERE campaign_id = ?", campaignId);
	}

	public String getCampaignIdsOfSessions(Vector sessionIds)
	{
		return userQueryXml("list", "object", "SELECT DISTINCT campaign_id AS id FROM table_sess WHERE campaign_session_id IN (" + userPlaceholders(sessionIds) + ") ORDER BY campaign_id", csaParams(sessionIds));
	}

	/** the categories of the campaign's tests, &lt;list&gt;&lt;object id name jarName/&gt;&lt;/list&gt; */
	public String getCampaignCategories(String campaignId)
	{
		return getCampaignCategoriesXml(campaignId);
	}

	public String getMaxTestPosition(String campaignId)
	{
		String max = userQueryValue("SELECT MAX(position) FROM table_test_camp WHERE campaign_id = ?", campaignId);
		return max.length() == 0 ? "0" : max;
	}

	public String getFreezeStatus(String campaignId)
	{
		return userQueryValue("SELECT locked FROM table_camp WHERE campaign_id = ?", campaignId);
	}

	/** the campaign form, read-only when frozen: 0 id, 1 name, 2 description, 4 execution mode (the "In parallel" term, else empty) */
	public String setCampaignFrozen(String campaignId, boolean frozen, CLocalization localization)
	{
		Hashtable row = userQueryRow("SELECT campaign_name, campaign_description, parallel_execution FROM table_camp WHERE campaign_id = ?", campaignId);
		return row.isEmpty() ? "<form/>" : "<form>" + formItem(0, "id", campaignId, null, true) + formItem(1, localization.getTerm("label.Name"), (String) row.get("campaign_name"), null, frozen)
				+ formText(2, localization.getTerm("label.Description"), (String) row.get("campaign_description"), frozen).replace("<formItem ", "<formItem type=\"html\" ")
				+ formItem(4, localization.getTerm("label.Execution", true), "1".equals(row.get("parallel_execution")) ? localization.getTerm("label.In_parallel") : "", null, frozen) + "</form>";
	}

	/** the record of the table whose id column is prefix_id */
	public String getObject(String table, String prefix, String id)
	{
		return userQueryXml("list", "object", "SELECT * FROM " + table + " WHERE " + prefix + "_id = ?", id);
	}

	public String getTableXml(String table, String prefix, String id)
	{
		return getObject(table, prefix, id);
	}

	/** the children (table, prefix) of the campaign */
	public String getChildObjects(String table, String prefix, String campaignId)
	{
		return userQueryXml("list", "object", "SELECT " + prefix + "_id AS id, " + prefix + "_name AS name FROM " + table + " WHERE campaign_id = ? ORDER BY " + prefix + "_id", campaignId);
	}

	/** the campaign folders, campaigns, sessions and schedules */
	public String getTreeXml(CLocalization localization)
	{
		return userQueryXml("list", "object", "SELECT c.campaign_id AS id, c.campaign_name AS name, c.folder_id AS folderId, f.folder_name AS folderName FROM table_camp c JOIN table_folder f ON f.folder_id = c.folder_id ORDER BY f.folder_name, c.campaign_name");
	}

	public String getAccessTreeXml(CLocalization localization)
	{
		return userQueryXml("list", "object", "SELECT DISTINCT f.folder_id AS id, f.folder_name AS name FROM table_folder f JOIN table_camp c ON c.folder_id = f.folder_id ORDER BY f.folder_name");
	}

	/** the sessions of the campaign whose name contains the filter */
	public String getCampaignTreeXml(String campaignId, String filter)
	{
		return userQueryXml("campaign", "session", "SELECT campaign_session_id AS id, campaign_session_name AS name, campaign_session_status AS status FROM table_sess WHERE campaign_id = ? AND campaign_session_name LIKE ? ORDER BY campaign_session_id",
				campaignId, "%" + (filter == null ? "" : filter) + "%");
	}

	public String getScheduleTreeXml(String scheduleId, String filter)
	{
		return userQueryXml("schedule", "session", "SELECT campaign_session_id AS id, campaign_session_name AS name, campaign_session_status AS status FROM table_sess WHERE schedule_id = ? AND campaign_session_name LIKE ? ORDER BY campaign_session_id",
				scheduleId, "%" + (filter == null ? "" : filter) + "%");
	}

	/** the campaigns and the sessions they ran in the period (started in it when between is false, within it when true), as JSON */
	private String campaignsInPeriod(java.util.Calendar begin, java.util.Calendar stop, Vector<String> campaignIds, boolean within)
	{
		Vector<String[]> rows = statRows("SELECT c.campaign_id, c.campaign_name, s.campaign_session_id, s.campaign_session_name, s.campaign_session_startDate, s.campaign_session_stopDate FROM table_camp c"
				+ " JOIN table_sess s ON s.campaign_id = c.campaign_id WHERE c.campaign_id IN (" + userPlaceholders(campaignIds) + ") AND s.campaign_session_startDate >= ? AND "
				+ (within ? "s.campaign_session_stopDate" : "s.campaign_session_startDate") + " <= ? ORDER BY c.campaign_id, s.campaign_session_startDate",
				csaParams(campaignIds, new Timestamp(begin.getTimeInMillis()), new Timestamp(stop.getTimeInMillis())));
		org.json.JSONArray provider = new org.json.JSONArray();
		for (String[] row : rows)
			provider.put(new org.json.JSONObject().put("campaignId", row[0]).put("campaignName", row[1]).put("sessionId", row[2]).put("sessionName", row[3]).put("startDate", row[4] == null ? "" : row[4])
					.put("stopDate", row[5] == null ? "" : row[5]));
		return new org.json.JSONObject().put("dataProvider", provider).toString();
	}

	public String getCampaignsForDates(java.util.Calendar begin, java.util.Calendar stop, Vector<String> campaignIds, int limit)
	{
		return campaignsInPeriod(begin, stop, campaignIds, false);
	}

	public String getCampaignsBetweenDates(java.util.Calendar begin, java.util.Calendar stop, Vector<String> campaignIds, int limit)
	{
		return campaignsInPeriod(begin, stop, campaignIds, true);
	}

	// --- sessions ---

	private String sessionValue(String column, String sessionId)
	{
		return userQueryValue("SELECT " + column + " FROM table_sess WHERE campaign_session_id = ?", sessionId);
	}

	public String getSessionName(String sessionId) { return sessionValue("campaign_session_name", sessionId); }
	public String getSessionStatus(String sessionId) { return sessionValue("campaign_session_status", sessionId); }
	public String getSessionContext(String sessionId) { return sessionValue("context", sessionId); }
	public String getSessionIntroduction(String sessionId) { return sessionValue("introduction", sessionId); }
	public String getSessionConclusion(String sessionId) { return sessionValue("conclusion", sessionId); }
	public String getSessionStartDate(String sessionId) { return sessionValue("campaign_session_startDate", sessionId); }
	public String getSessionStopDate(String sessionId) { return sessionValue("campaign_session_stopDate", sessionId); }
	public String getSessionSutId(String sessionId) { return sessionValue("sut_id", sessionId); }
	public String getSessionPick(String sessionId) { return sessionValue("pick", sessionId); }
	public String getPick(String sessionId) { return getSessionPick(sessionId); }
	public String getOwnerId(String sessionId) { return c_expl_selectTestIdsById(sessionId); }

	/** the start date of the session's schedule, "" when the session is not scheduled */
	public String getSessionScheduleDate(String sessionId)
	{
		return userQueryValue("SELECT h.schedule_at FROM table_sess s JOIN table_sch h ON h.schedule_id = s.schedule_id WHERE s.campaign_session_id = ?", sessionId);
	}

	public String getScheduleDate(String sessionId)
	{
		return getSessionScheduleDate(sessionId);
	}

	public String getOperatorName(String sessionId)
	{
		return userQueryValue("SELECT u.user_name FROM table_sess s JOIN table_user u ON u.user_id = s.user_id WHERE s.campaign_session_id = ?", sessionId);
	}

	public String getOperatorEmail(String sessionId)
	{
		return userQueryValue("SELECT u.user_email FROM table_sess s JOIN table_user u ON u.user_id = s.user_id WHERE s.campaign_session_id = ?", sessionId);
	}

	/** the recording flag of the session (its status column), "" when none */
	public String getRecording(String sessionId)
	{
		String status = sessionValue("status", sessionId);
		return status.equals("0") ? "" : status;
	}

	private static final String SESSION_COLUMNS = "campaign_session_id AS id, campaign_session_name AS name, campaign_id AS campaignId, schedule_id AS scheduleId, sut_id AS sutId, user_id AS operatorId,"
			+ " campaign_session_startDate AS startDate, campaign_session_stopDate AS stopDate, campaign_session_status AS status, pick, locked";

	public String getSessionInfo(String sessionId)
	{
		return userQueryXml("sessions", "session", "SELECT " + SESSION_COLUMNS + " FROM table_sess WHERE campaign_session_id = ?", sessionId);
	}

	public String getSessionInfo(String sessionId, CLocalization localization)
	{
		return com.zenrano.xcommon.utils.CConversionUtils.xmlToJson(getSessionInfo(sessionId));
	}

	/** the session and the defects linked to its test executions */
	public String getSessionData(String sessionId)
	{
		return appendRows(getSessionInfo(sessionId), userQueryXml("sessions", "defect", "SELECT DISTINCT l.defect_id AS id, d.defect_name AS name, COALESCE(l.conn_index, 0) AS connectorIndex, te.test_id AS testId,"
				+ " te.instance_id AS instanceId FROM table_test_exec te JOIN table_test_exec_def l ON l.test_exec_id = te.test_exec_id LEFT JOIN table_def_int d ON d.defect_id = l.defect_id AND COALESCE(l.conn_index, 0) = 0"
				+ " WHERE te.campaign_session_id = ? ORDER BY l.defect_id, te.test_id, te.instance_id", sessionId));
	}
	public String getSessionRecords(String sessionId) { return getSessionInfo(sessionId); }
	public String getSessionItems(String sessionId) { return getSessionInfo(sessionId); }

	/** the session with its testcase results counted by result */
	public String getSessionSummary(String sessionId)
	{
		return userQueryXml("sessions", "session", "SELECT s.campaign_session_id AS id, s.campaign_session_name AS name, s.campaign_session_status AS status,"
				+ " SUM(e.testcase_exec_result = 1) AS nbSuccess, SUM(e.testcase_exec_result = 2) AS nbFailure, SUM(e.testcase_exec_result = 3) AS nbIndefinite,"
				+ " SUM(e.testcase_exec_result = 4) AS nbNotExecutable, SUM(e.testcase_exec_result = 0) AS nbNotExecuted FROM table_sess s LEFT JOIN table_exec e ON e.campaign_session_id = s.campaign_session_id"
				+ " WHERE s.campaign_session_id = ? GROUP BY s.campaign_session_id", sessionId);
	}

	/** the testcase results of the session counted by result (0 to 4) */
	public Vector getSessionResultCounts(String sessionId)
	{
		Vector counts = new Vector();
		for (short result = 0; result < 5; result++)
			counts.add(engineQueryInt("SELECT COUNT(*) FROM table_exec WHERE campaign_session_id = ? AND testcase_exec_result = ?", sessionId, result));
		return counts;
	}

	/** &lt;form&gt;: 0 id, 1 name, 2 start, 3 status, 4 stop, 5 campaign, 6 introduction, 7 conclusion, 8 status (table_sess.status, written by updateSession), 9 operator, 10 context, 11 pick,
	 *  12 schedule; each item named by its column, 6, 7 and 10 html, as updateSession reads them back */
	public String getSessionForm(String sessionId, boolean frozen, boolean removeUnusedTags, CLocalization localization)
	{
		Hashtable row = userQueryRow("SELECT campaign_session_id, campaign_session_name, campaign_session_startDate, campaign_session_status, campaign_session_stopDate, campaign_id, introduction, conclusion,"
				+ " COALESCE(status, 0) AS status, user_id, context, pick, schedule_id FROM table_sess WHERE campaign_session_id = ?", sessionId);
		String[] columns = {"campaign_session_id", "campaign_session_name", "campaign_session_startDate", "campaign_session_status", "campaign_session_stopDate", "campaign_id", "introduction",
				"conclusion", "status", "user_id", "context", "pick", "schedule_id"};
		StringBuffer xml = new StringBuffer("<form>");
		for (int i = 0; i < columns.length; i++)
		{
			String value = row.get(columns[i]) == null ? "" : (String) row.get(columns[i]);
			if (i == 6 || i == 7 || i == 10)
				xml.append("<formItem id=\"" + i + "\" name=\"" + columns[i] + "\" type=\"html\"><![CDATA[" + CTextUtils.escapeStringForCDATA(value) + "]]></formItem>");
			else
				xml.append("<formItem id=\"" + i + "\" name=\"" + columns[i] + "\" value=\"" + CTextUtils.escapeAttributeString(value) + "\"/>");
		}
		return xml.append("</form>").toString();
	}

	public String getSessionDetails(String sessionId, boolean frozen, boolean removeUnusedTags, CLocalization localization)
	{
		return getSessionForm(sessionId, frozen, removeUnusedTags, localization);
	}

	/** &lt;list&gt;&lt;user id name email/&gt;&lt;/list&gt;: the followers of the session */
	public String getFollowers(String sessionId)
	{
		return userQueryXml("list", "user", "SELECT u.user_id AS id, u.user_name AS name, u.user_email AS email FROM table_sess_ccemails c JOIN table_user u ON u.user_id = c.user_id WHERE c.campaign_session_id = ?", sessionId);
	}

	public String getSessionCcUsers(String sessionId)
	{
		return getFollowers(sessionId);
	}

	/** &lt;sut id name version/&gt; of the session */
	public String getSut(String sessionId)
	{
		String xml = userQueryXml("suts", "sut", "SELECT u.sut_id AS id, u.sut_name AS name, (SELECT d.sut_version FROM table_sut_data d WHERE d.sut_id = u.sut_id ORDER BY d.revision DESC LIMIT 1) AS version"
				+ " FROM table_sess s JOIN table_sut u ON u.sut_id = s.sut_id WHERE s.campaign_session_id = ?", sessionId);
		xml = xml.substring("<suts>".length(), xml.length() - "</suts>".length());
		return xml.length() == 0 ? "<sut id=\"0\"/>" : xml;
	}

	/** &lt;list&gt;&lt;configuration id categoryId categoryName/&gt;&lt;/list&gt; */
	public String getSessionConfigurations(String sessionId)
	{
		return userQueryXml("list", "configuration", "SELECT sc.conf_id AS id, sc.category_id AS categoryId, c.category_name AS categoryName FROM table_sess_conf sc JOIN table_category c ON c.category_id = sc.category_id"
				+ " WHERE sc.campaign_session_id = ? ORDER BY sc.category_id", sessionId);
	}

	/** &lt;list&gt;&lt;object id synchronization nbInstances/&gt;&lt;/list&gt;: the agents of the session */
	public String getSessionObjects(String sessionId)
	{
		return userQueryXml("list", "object", "SELECT agent_id AS id, MAX(sync_type) AS synchronization, COUNT(*) AS nbInstances FROM table_instance WHERE campaign_session_id = ? GROUP BY agent_id ORDER BY agent_id", sessionId);
	}

	public String getSessionObjectsByKey(String sessionId, String agentId)
	{
		return userQueryXml("list", "object", "SELECT agent_id AS id, MAX(sync_type) AS synchronization, COUNT(*) AS nbInstances FROM table_instance WHERE campaign_session_id = ? AND agent_id = ? GROUP BY agent_id", sessionId, agentId);
	}

	public String getAssignedAgents(String sessionId)
	{
		return getSessionObjects(sessionId);
	}

	public String getSessionObjectInstances(String sessionId, String agentId)
	{
		return getSessionInstances(sessionId, agentId);
	}

	public String getSessionInstances(String sessionId)
	{
		return appendRows(userQueryXml("list", "instance", "SELECT i.instance_id AS id, i.agent_id AS agentId, a.agent_name AS agentName, i.instance_index AS `index`, i.sync_type AS synchronization FROM table_instance i"
				+ " LEFT JOIN table_agent a ON a.agent_id = i.agent_id WHERE i.campaign_session_id = ? ORDER BY i.agent_id, i.instance_index", sessionId), sessionSutXml(sessionId));
	}

	/** the session's agents and their states */
	public String getAgentSessions(String sessionId, String agentId)
	{
		return agentId == null ? userQueryXml("list", "agent", "SELECT agent_id AS id, campaign_session_agent_status AS status FROM table_sess_agent_status WHERE campaign_session_id = ? ORDER BY agent_id", sessionId)
				: userQueryXml("list", "agent", "SELECT agent_id AS id, campaign_session_agent_status AS status FROM table_sess_agent_status WHERE campaign_session_id = ? AND agent_id = ?", sessionId, agentId);
	}

	public String getAgentStatus(String sessionId, String agentId)
	{
		return getCampaignSessionAgentStatus(sessionId, agentId);
	}

	/** the sessions of the agent whose agent state is running (2), paused (3) or terminating (4) */
	public String getAgentSessionsToTerminate(String agentId)
	{
		return userQueryXml("list", "object", "SELECT campaign_session_id AS id FROM table_sess_agent_status WHERE agent_id = ? AND campaign_session_agent_status IN (2, 3, 4) ORDER BY campaign_session_id", agentId);
	}

	/** the sessions of the agent whose agent state is armed (1) */
	public String getAgentSessionsToInitialize(String agentId)
	{
		return userQueryXml("list", "object", "SELECT campaign_session_id AS id FROM table_sess_agent_status WHERE agent_id = ? AND campaign_session_agent_status = 1 ORDER BY campaign_session_id", agentId);
	}

	/** "1" when the agent monitors the session */
	public String getMonitoringAgentFlag(String sessionId, String agentId)
	{
		return userQueryValue("SELECT CASE WHEN monitoring_id = ? THEN '1' ELSE '0' END FROM table_sess WHERE campaign_session_id = ?", agentId, sessionId);
	}

	/** the id of the session's monitor of that server, "-1" when none */
	public String getMonitoredServerCount(String sessionId, String monitoredServerId)
	{
		String id = userQueryValue("SELECT monitor_id FROM table_monitor WHERE campaign_session_id = ? AND monitored_id = ?", sessionId, monitoredServerId);
		return id.length() == 0 ? "-1" : id;
	}

	/** the sessions of the session's campaign flagged recording (status not 0) or not */
	public String getSessionsWithFlag(String sessionId, boolean flagged)
	{
		return userQueryXml("list", "session", "SELECT s2.campaign_session_id AS id, s2.campaign_session_name AS name FROM table_sess s JOIN table_sess s2 ON s2.campaign_id = s.campaign_id"
				+ " WHERE s.campaign_session_id = ? AND (COALESCE(s2.status, 0) <> 0) = ? ORDER BY s2.campaign_session_id", sessionId, flagged);
	}

	public String getFlaggedSession(String sessionId, boolean flagged)
	{
		return userQueryXml("list", "session", "SELECT campaign_session_id AS id, campaign_session_name AS name, status FROM table_sess WHERE campaign_session_id = ? AND (COALESCE(status, 0) <> 0) = ?", sessionId, flagged);
	}

	/** &lt;list&gt;&lt;category id name/&gt;&lt;/list&gt;: the categories of the session's tests (with or without a configuration) */
	public String getActiveCategories(String sessionId, boolean configured)
	{
		return userQueryXml("list", "category", "SELECT DISTINCT c.category_id AS id, c.category_name AS name FROM table_sess s JOIN table_test_camp tc ON tc.campaign_id = s.campaign_id JOIN table_test t ON t.test_id = tc.test_id"
				+ " JOIN table_folder f ON f.folder_id = t.folder_id JOIN table_category c ON c.category_id = f.category_id WHERE s.campaign_session_id = ? AND (c.category_id IN"
				+ " (SELECT category_id FROM table_sess_conf WHERE campaign_session_id = s.campaign_session_id)) = ? ORDER BY c.category_id", sessionId, configured);
	}

	/** the session's tests of those categories */
	public String getCategoryContent(String sessionId, Vector categoryIds)
	{
		return userQueryXml("list", "test", "SELECT t.test_id AS id, t.test_name AS name, f.category_id AS categoryId FROM table_sess s JOIN table_test_camp tc ON tc.campaign_id = s.campaign_id"
				+ " JOIN table_test t ON t.test_id = tc.test_id JOIN table_folder f ON f.folder_id = t.folder_id WHERE s.campaign_session_id = ? AND f.category_id IN (" + userPlaceholders(categoryIds)
				+ ") ORDER BY tc.position", csaParams(sessionId, categoryIds));
	}

	/** &lt;list&gt;&lt;category id name jarName&gt;&lt;test .../&gt;&lt;/category&gt;&lt;/list&gt;... flattened: the categories of the session's tests */
	public String getSessionCategories(String sessionId)
	{
		return userQueryXml("list", "category", "SELECT DISTINCT c.category_id AS id, c.category_name AS name, c.category_jarName AS jarName FROM table_sess s JOIN table_test_camp tc ON tc.campaign_id = s.campaign_id"
				+ " JOIN table_test t ON t.test_id = tc.test_id JOIN table_folder f ON f.folder_id = t.folder_id JOIN table_category c ON c.category_id = f.category_id WHERE s.campaign_session_id = ? ORDER BY c.category_id", sessionId);
	}

	/** &lt;categories&gt;&lt;test id name status priority categoryId categoryName jarName folderId&gt;&lt;testcase id name index devCompleted authCompleted/&gt;..&lt;/test&gt;&lt;/categories&gt;: the session's tests in order (latest version) with their category and testcases */
	public String getSessionCategories(String sessionId, boolean scheduled)
	{
		Vector<String[]> rows = statRows("SELECT t.test_id, t.test_name, d.status, d.test_priority, c.category_id, c.category_name, c.category_jarName, t.folder_id, k.case_id, k.testcase_name, k.testcase_index,"
				+ " k.testcase_dev_completed, k.testcase_auth_completed FROM table_sess s JOIN table_test_camp tc ON tc.campaign_id = s.campaign_id JOIN table_test t ON t.test_id = tc.test_id"
				+ " JOIN table_folder f ON f.folder_id = t.folder_id JOIN table_category c ON c.category_id = f.category_id JOIN table_test_data d ON d.test_id = t.test_id"
				+ " JOIN table_test_data_tag dt ON dt.data_id = d.data_id AND dt.tag_id = 10 LEFT JOIN table_case k ON k.test_id = t.test_id WHERE s.campaign_session_id = ? ORDER BY tc.position, k.testcase_index", sessionId);
		StringBuffer xml = new StringBuffer("<categories>");
		String last = null;
		for (String[] row : rows)
		{
			if (!row[0].equals(last))
			{
				if (last != null) xml.append("</test>");
				xml.append("<test id=\"" + row[0] + "\" name=\"" + CTextUtils.escapeAttributeString(row[1]) + "\" status=\"" + row[2] + "\" priority=\"" + row[3] + "\" categoryId=\"" + row[4]
						+ "\" categoryName=\"" + CTextUtils.escapeAttributeString(row[5]) + "\" jarName=\"" + CTextUtils.escapeAttributeString(row[6]) + "\" folderId=\"" + row[7] + "\">");
				last = row[0];
			}
			if (row[8].length() > 0)
				xml.append("<testcase id=\"" + row[8] + "\" name=\"" + CTextUtils.escapeAttributeString(row[9]) + "\" index=\"" + row[10] + "\" devCompleted=\"" + row[11] + "\" authCompleted=\"" + row[12] + "\"/>");
		}
		return xml.append(last == null ? "" : "</test>").append("</categories>").toString();
	}

	public String listCategoryTests(String sessionId, String categoryId, boolean scheduled)
	{
		// each test with its testcases, which the agent runs, and the canonical path of its latest content (when it has one)
		StringBuffer xml = new StringBuffer("<list>");
		String last = null;
		for (String[] row : statRows("SELECT t.test_id, t.test_name, tc.position, c.case_id, c.testcase_name, c.testcase_index, COALESCE(d.test_canonicalPath, '') FROM table_sess s JOIN table_test_camp tc ON tc.campaign_id = s.campaign_id"
				+ " JOIN table_test t ON t.test_id = tc.test_id JOIN table_folder f ON f.folder_id = t.folder_id LEFT JOIN table_case c ON c.test_id = t.test_id"
				+ " LEFT JOIN table_test_data d ON d.test_id = t.test_id AND d.data_id IN (SELECT data_id FROM table_test_data_tag WHERE tag_id = 10) WHERE s.campaign_session_id = ? AND f.category_id = ? ORDER BY tc.position, c.testcase_index", sessionId, categoryId))
		{
			if (!row[0].equals(last))
				xml.append(last == null ? "" : "</test>").append("<test id=\"" + row[0] + "\" name=\"" + CTextUtils.escapeAttributeString(row[1]) + "\" position=\"" + row[2] + "\""
						+ (row[6].length() == 0 ? "" : " canonicalPath=\"" + CTextUtils.escapeAttributeString(row[6]) + "\"") + ">");
			last = row[0];
			if (row[3].length() > 0)
				xml.append("<testcase id=\"" + row[3] + "\" name=\"" + CTextUtils.escapeAttributeString(row[4]) + "\" index=\"" + row[5] + "\"/>");
		}
		return xml.append(last == null ? "" : "</test>").append("</list>").toString();
	}

	/** the session's tests in order, then their results by instance */
	public String getSessionObjectList(String sessionId)
	{
		return appendRows(userQueryXml("list", "object", "SELECT t.test_id AS id, t.test_name AS name FROM table_sess s JOIN table_test_camp tc ON tc.campaign_id = s.campaign_id JOIN table_test t ON t.test_id = tc.test_id"
				+ " WHERE s.campaign_session_id = ? ORDER BY tc.position", sessionId), userQueryXml("list", "result", "SELECT te.test_id AS testId, te.instance_id AS instanceId, i.instance_index AS instanceIndex, te.test_exec_result AS result"
				+ " FROM table_test_exec te LEFT JOIN table_instance i ON i.instance_id = te.instance_id WHERE te.campaign_session_id = ? ORDER BY te.test_id, i.instance_index", sessionId));
	}

	public String getSessionTests(String sessionId) { return getSessionObjectList(sessionId); }

	/** the session's tests, each with its testcases, then the testcases' results by instance */
	public String getSessionObjectTree(String sessionId)
	{
		Vector<String[]> rows = statRows("SELECT t.test_id, t.test_name, c.case_id, c.testcase_name FROM table_sess s JOIN table_test_camp tc ON tc.campaign_id = s.campaign_id JOIN table_test t ON t.test_id = tc.test_id"
				+ " LEFT JOIN table_case c ON c.test_id = t.test_id WHERE s.campaign_session_id = ? ORDER BY tc.position, c.testcase_index", sessionId);
		StringBuffer xml = new StringBuffer("<list>");
		String last = null;
		for (String[] row : rows)
		{
			if (!row[0].equals(last))
			{
				if (last != null) xml.append("</object>");
				xml.append("<object id=\"" + row[0] + "\" name=\"" + CTextUtils.escapeAttributeString(row[1]) + "\">");
				last = row[0];
			}
			if (row[2].length() > 0) xml.append("<testcase id=\"" + row[2] + "\" name=\"" + CTextUtils.escapeAttributeString(row[3]) + "\"/>");
		}
		xml.append(last == null ? "" : "</object>").append("</list>");
		return appendRows(xml.toString(), userQueryXml("list", "result", "SELECT c.test_id AS testId, e.case_id AS testcaseId, e.instance_id AS instanceId, i.instance_index AS instanceIndex, e.testcase_exec_result AS result,"
				+ " e.testcase_exec_message AS message FROM table_exec e JOIN table_case c ON c.case_id = e.case_id LEFT JOIN table_instance i ON i.instance_id = e.instance_id"
				+ " WHERE e.campaign_session_id = ? ORDER BY c.test_id, c.testcase_index, i.instance_index", sessionId));
	}

	/** &lt;list&gt;&lt;testcase id testId name status/&gt;&lt;/list&gt;: the session's testcases of the category and test type whose latest result on the instance is the status */
	public String getSessionObjectsByStatus(String sessionId, String categoryId, String instanceId, short status)
	{
		return userQueryXml("list", "testcase", "SELECT c.case_id AS id, c.test_id AS testId, c.testcase_name AS name, COALESCE((SELECT e.testcase_exec_result FROM table_exec e WHERE e.campaign_session_id = s.campaign_session_id"
				+ " AND e.case_id = c.case_id AND e.instance_id = ? ORDER BY e.timestamp DESC, e.testcase_exec_id DESC LIMIT 1), 0) AS status FROM table_sess s JOIN table_test_camp tc ON tc.campaign_id = s.campaign_id"
				+ " JOIN table_test t ON t.test_id = tc.test_id JOIN table_folder f ON f.folder_id = t.folder_id JOIN table_case c ON c.test_id = t.test_id WHERE s.campaign_session_id = ? AND f.category_id = ?"
				+ " HAVING status = ? ORDER BY tc.position, c.testcase_index", instanceId, sessionId, categoryId, status);
	}

	/** the number of executions of the testcase in the session (on the instance when given) */
	public String getTestcaseCount(String sessionId, String testcaseId, String instanceId)
	{
		return instanceId == null ? userQueryValue("SELECT COUNT(*) FROM table_exec WHERE campaign_session_id = ? AND case_id = ?", sessionId, testcaseId)
				: userQueryValue("SELECT COUNT(*) FROM table_exec WHERE campaign_session_id = ? AND case_id = ? AND instance_id = ?", sessionId, testcaseId, instanceId);
	}

	/** the latest execution id of the testcase on the agent's instance (index) in the session, "" when none */
	public String getExecutionId(String sessionId, String testcaseId, String agentId, String instance)
	{
		return userQueryValue("SELECT e.testcase_exec_id FROM table_exec e JOIN table_instance i ON i.instance_id = e.instance_id WHERE e.campaign_session_id = ? AND e.case_id = ? AND i.agent_id = ?"
				+ " AND i.instance_index = ? ORDER BY e.timestamp DESC, e.testcase_exec_id DESC LIMIT 1", sessionId, testcaseId, agentId, instance);
	}

	public String getExecution(String executionId)
	{
		return userQueryXml("list", "execution", "SELECT testcase_exec_id AS id, campaign_session_id AS sessionId, case_id AS testcaseId, instance_id AS instanceId, testcase_exec_result AS result,"
				+ " testcase_exec_message AS message, timestamp FROM table_exec WHERE testcase_exec_id = ?", executionId);
	}

	public String getExecutionTable(String table, String prefix, String executionId)
	{
		return userQueryXml("list", "object", "SELECT * FROM " + table + " WHERE " + prefix + "_id = ?", executionId);
	}

	/** the latest result of the test on the instance, the test's testcases consolidated */
	public String getTestResult(String testId, String sessionId, String instanceId)
	{
		return getConsolidatedTestResult(testId, sessionId, instanceId);
	}

	/** &lt;list&gt;&lt;testcase id status timestamp/&gt;&lt;/list&gt;: the latest result of the testcase on the instance */
	public String getTestcaseResult(String sessionId, String testcaseId, String instanceId)
	{
		return userQueryXml("list", "testcase", "SELECT case_id AS id, testcase_exec_result AS status, timestamp FROM table_exec WHERE campaign_session_id = ? AND case_id = ?"
				+ " AND instance_id = ? ORDER BY timestamp DESC, testcase_exec_id DESC LIMIT 1", sessionId, testcaseId, instanceId);
	}

	/** &lt;list&gt;&lt;testcase id testId instanceId status timestamp testcaseExecutionId&gt;message&lt;/testcase&gt;&lt;/list&gt; */
	public String getSessionTestcaseResults(String sessionId)
	{
		return csaWrap("list", objectQueryXml("SELECT e.case_id AS id, c.test_id AS testId, e.instance_id AS instanceId, e.testcase_exec_result AS status, e.timestamp,"
				+ " e.testcase_exec_id AS testcaseExecutionId, e.testcase_exec_message AS text FROM table_exec e JOIN table_case c ON c.case_id = e.case_id WHERE e.campaign_session_id = ? ORDER BY e.timestamp, e.testcase_exec_id", sessionId)
				.replace("<object ", "<testcase ").replace("</object>", "</testcase>"));
	}

	/** &lt;list&gt;&lt;test id instanceId status timestamp/&gt;&lt;/list&gt; */
	public String getSessionTestResults(String sessionId)
	{
		return userQueryXml("list", "test", "SELECT test_id AS id, instance_id AS instanceId, test_exec_result AS status, timestamp FROM table_test_exec"
				+ " WHERE campaign_session_id = ? ORDER BY timestamp, test_exec_id", sessionId);
	}

	/** the test results of the session (agent's instances when the agent is given) matching the filter, &lt;list&gt;&lt;test id status/&gt;&lt;/list&gt; in time order */
	public String getTestExecutions(String sessionId, String agentId, String filter)
	{
		return userQueryXml("list", "test", "SELECT table_test_exec.test_id AS id, table_test_exec.test_exec_result AS status, table_test_exec.instance_id AS instanceId FROM table_test_exec"
				+ " JOIN table_instance ON table_instance.instance_id = table_test_exec.instance_id WHERE table_test_exec.campaign_session_id = ? AND (table_instance.agent_id = ? OR ? IN ('', 'null', '-1')) AND "
				+ filter + " ORDER BY table_test_exec.timestamp, table_test_exec.test_exec_id", sessionId, agentId, "" + agentId);
	}

	/** the testcase results of the session matching the filter, &lt;list&gt;&lt;testcase id status/&gt;&lt;/list&gt; in time order */
	public String getTestcaseExecutions(String sessionId, String agentId, String filter)
	{
		return userQueryXml("list", "testcase", "SELECT table_exec.case_id AS id, table_exec.testcase_exec_result AS status, table_exec.instance_id AS instanceId, table_exec.testcase_exec_id AS executionId FROM table_exec"
				+ " JOIN table_instance ON table_instance.instance_id = table_exec.instance_id WHERE table_exec.campaign_session_id = ? AND (table_instance.agent_id = ? OR ? IN ('', 'null', '-1')) AND "
				+ filter + " ORDER BY table_exec.timestamp, table_exec.testcase_exec_id", sessionId, agentId, "" + agentId);
	}

	/** the executions of the testcases in the session */
	public String getTestcaseExecutions(Vector testcaseIds, String sessionId)
	{
		return userQueryXml("list", "execution", "SELECT testcase_exec_id AS id, case_id AS testcaseId, instance_id AS instanceId, testcase_exec_result AS result, timestamp FROM table_exec WHERE campaign_session_id = ? AND case_id IN ("
				+ userPlaceholders(testcaseIds) + ") ORDER BY timestamp", csaParams(sessionId, testcaseIds));
	}

	/** &lt;tests&gt;&lt;test id name status priority folderId&gt;&lt;testcase id name index devCompleted authCompleted/&gt;&lt;/test&gt;&lt;/tests&gt;: the session's tests in order */
	public String getTests(String sessionId, boolean scheduled)
	{
		Vector<String[]> rows = statRows("SELECT t.test_id, t.test_name, d.status, d.test_priority, t.folder_id, c.case_id, c.testcase_name, c.testcase_index, c.testcase_dev_completed, c.testcase_auth_completed"
				+ " FROM table_sess s JOIN table_test_camp tc ON tc.campaign_id = s.campaign_id JOIN table_test t ON t.test_id = tc.test_id" + LATEST_TEST_DATA
				+ " LEFT JOIN table_case c ON c.test_id = t.test_id WHERE s.campaign_session_id = ? ORDER BY tc.position, c.testcase_index", sessionId);
		StringBuffer xml = new StringBuffer("<tests>");
		String last = null;
		for (String[] row : rows)
		{
			if (!row[0].equals(last))
			{
				if (last != null) xml.append("</test>");
				xml.append("<test id=\"" + row[0] + "\" name=\"" + CTextUtils.escapeAttributeString(row[1]) + "\" status=\"" + row[2] + "\" priority=\"" + row[3] + "\" folderId=\"" + row[4] + "\">");
				last = row[0];
			}
			if (row[5].length() > 0)
				xml.append("<testcase id=\"" + row[5] + "\" name=\"" + CTextUtils.escapeAttributeString(row[6]) + "\" index=\"" + row[7] + "\" devCompleted=\"" + row[8] + "\" authCompleted=\"" + row[9] + "\"/>");
		}
		return xml.append(last == null ? "" : "</test>").append("</tests>").toString();
	}

	public String getSessionLog(String sessionId)
	{
		return userQueryXml("list", "change", "SELECT c.change_id AS id, c.date_submitted AS date, u.user_name AS user, c.action, c.information FROM table_change c LEFT JOIN table_user u ON u.user_id = c.user_id"
				+ " WHERE c.type = 9 AND c.id = ? ORDER BY c.date_submitted", sessionId);
	}

	public String getSessionHistory(String sessionId)
	{
		return userQueryXml("list", "execution", "SELECT e.testcase_exec_id AS id, e.case_id AS testcaseId, e.instance_id AS instanceId, e.testcase_exec_result AS result, e.timestamp FROM table_exec e"
				+ " WHERE e.campaign_session_id = ? ORDER BY e.timestamp, e.testcase_exec_id", sessionId);
	}

	/** the session's user (self-service) record state: the agent of the self-service session of the user, "" when none */
	public String getUserSessionStatus(String sessionId, String campaignSessionId, String userId)
	{
		return userQueryValue("SELECT agent_id FROM table_ss WHERE campaign_session_id = ? AND user_id = ? AND agent_id = ?", campaignSessionId, userId, sessionId);
	}

	/** &lt;list&gt;&lt;object id/&gt;&lt;/list&gt;: the sessions (among the given ones, or all the session's campaign sessions) where the agent's instance ran */
	public String getTestsXml(String sessionId, Vector sessionIds, String agentId, String instanceIndex)
	{
		Vector ids = new Vector(sessionIds);
		if (ids.isEmpty()) ids.add(sessionId);
		return userQueryXml("list", "object", "SELECT DISTINCT campaign_session_id AS id FROM table_instance WHERE campaign_session_id IN (" + userPlaceholders(ids) + ") AND agent_id = ? AND instance_index = ?"
				+ " ORDER BY campaign_session_id", csaParams(ids, agentId, instanceIndex));
	}

	/** the latest results of the tests on the instances */
	public String getTestsOfInstances(Vector testIds, Vector instanceIds)
	{
		return userQueryXml("list", "test", "SELECT test_id AS id, instance_id AS instanceId, test_exec_result AS status, timestamp FROM table_test_exec WHERE test_id IN (" + userPlaceholders(testIds)
				+ ") AND instance_id IN (" + userPlaceholders(instanceIds) + ") ORDER BY timestamp", csaParams(testIds, instanceIds));
	}

	// --- readiness, results stats ---

	/** the number of the instance's testcases of the category not yet executed in the session, -1 when the instance does not exist */
	public int getSessionLoad(int sessionId, int categoryId, int instanceId)
	{
		if (engineQueryInt("SELECT COUNT(*) FROM table_instance WHERE instance_id = ? AND campaign_session_id = ?", instanceId, sessionId) == 0) return -1;
		return engineQueryInt("SELECT COUNT(*) FROM table_sess s JOIN table_test_camp tc ON tc.campaign_id = s.campaign_id JOIN table_test t ON t.test_id = tc.test_id JOIN table_folder f ON f.folder_id = t.folder_id"
				+ " JOIN table_case c ON c.test_id = t.test_id WHERE s.campaign_session_id = ? AND f.category_id = ? AND c.case_id NOT IN (SELECT case_id FROM table_exec WHERE campaign_session_id = ? AND instance_id = ?)",
				sessionId, categoryId, sessionId, instanceId);
	}

	/** -1 until every instance of the session has a result for the test, else the number of results */
	public int getSessionLoadForTest(int sessionId, int categoryId, int testId, int totalNbInstances)
	{
		int results = engineQueryInt("SELECT COUNT(DISTINCT instance_id) FROM table_test_exec WHERE campaign_session_id = ? AND test_id = ?", sessionId, testId);
		return results < totalNbInstances ? -1 : results;
	}

	/** the results of the session's testcases of the categories on the agent's instance */
	public com.zenrano.xcommon.type.descriptor.CResultsDescriptor getCategoryResults(String sessionId, String categoryIds, String agentId, String instanceIndex)
	{
		Vector ids = new Vector(java.util.Arrays.asList(categoryIds.split(",")));
		Vector<String[]> rows = statRows("SELECT COALESCE((SELECT e.testcase_exec_result FROM table_exec e JOIN table_instance i ON i.instance_id = e.instance_id WHERE e.campaign_session_id = s.campaign_session_id"
				+ " AND e.case_id = c.case_id AND i.agent_id = ? AND i.instance_index = ? ORDER BY e.timestamp DESC, e.testcase_exec_id DESC LIMIT 1), 0) FROM table_sess s JOIN table_test_camp tc ON tc.campaign_id = s.campaign_id"
				+ " JOIN table_test t ON t.test_id = tc.test_id JOIN table_folder f ON f.folder_id = t.folder_id JOIN table_case c ON c.test_id = t.test_id WHERE s.campaign_session_id = ? AND f.category_id IN ("
				+ userPlaceholders(ids) + ")", csaParams(agentId, instanceIndex, sessionId, ids));
		int[] counts = new int[5];
		for (String[] row : rows) counts[Integer.parseInt(row[0])]++;
		return new com.zenrano.xcommon.type.descriptor.CResultsDescriptor(counts[1], counts[2], counts[3], counts[0], counts[4]);
	}

	// --- the session test and case views (filters given by the handlers) ---

	public String listTests(String filter) { return userQueryXml("list", "test", "SELECT test_id AS id, test_name AS name, folder_id AS folderId FROM table_test WHERE " + filter + " ORDER BY test_id"); }
	public String listTestcases(String filter) { return userQueryXml("list", "testcase", "SELECT case_id AS id, test_id AS testId, testcase_name AS name, testcase_index AS `index` FROM table_case WHERE " + filter + " ORDER BY test_id, testcase_index"); }
	public String getTestCases(String filter) { return listTestcases(filter); }
	public String listTestResults(String filter) { return userQueryXml("list", "test", "SELECT test_exec_id AS id, test_id AS testId, instance_id AS instanceId, test_exec_result AS result, timestamp FROM table_test_exec WHERE " + filter + " ORDER BY timestamp"); }
	public String getResults(String filter) { return listTestResults(filter); }
	public String listTestDefects(String filter) { return userQueryXml("list", "defect", "SELECT d.defect_id AS id, d.conn_index AS connectorIndex, te.test_id AS testId FROM table_test_exec_def d JOIN table_test_exec te ON te.test_exec_id = d.test_exec_id WHERE te." + filter + " ORDER BY d.defect_id"); }
	public String getStatuses(String filter) { return userQueryXml("list", "test", "SELECT t.test_id AS id, d.status FROM table_test t" + LATEST_TEST_DATA + " WHERE t." + filter + " ORDER BY t.test_id"); }
	public String getExecutions(String filter) { return userQueryXml("list", "execution", "SELECT e.testcase_exec_id AS id, e.case_id AS testcaseId, e.instance_id AS instanceId, e.testcase_exec_result AS result, e.timestamp FROM table_exec e JOIN table_case c ON c.case_id = e.case_id WHERE c." + filter + " ORDER BY e.timestamp"); }
	public String getInstances(String filter) { return userQueryXml("list", "instance", "SELECT DISTINCT i.instance_id AS id, i.agent_id AS agentId, i.instance_index AS `index` FROM table_instance i JOIN table_test_exec te ON te.instance_id = i.instance_id WHERE te." + filter + " ORDER BY i.instance_id"); }

	public String getCaseTests(String filter) { return userQueryXml("list", "test", "SELECT DISTINCT t.test_id AS id, t.test_name AS name FROM table_case JOIN table_test t ON t.test_id = table_case.test_id WHERE " + filter + " ORDER BY t.test_id"); }
	public String getCaseParams(String filter) { return userQueryXml("list", "param", "SELECT table_case.case_id AS testcaseId, p.param_string_id AS id, p.value FROM table_case JOIN table_case_param_string p ON p.case_id = table_case.case_id WHERE " + filter
			+ " UNION ALL SELECT table_case.case_id, p.param_integer_id, p.value FROM table_case JOIN table_case_param_integer p ON p.case_id = table_case.case_id WHERE " + filter
			+ " UNION ALL SELECT table_case.case_id, p.param_boolean_id, p.value FROM table_case JOIN table_case_param_boolean p ON p.case_id = table_case.case_id WHERE " + filter); }
	public String getCaseResults(String filter) { return userQueryXml("list", "execution", "SELECT e.testcase_exec_id AS id, e.case_id AS testcaseId, e.testcase_exec_result AS result, e.timestamp FROM table_case JOIN table_exec e ON e.case_id = table_case.case_id WHERE " + filter + " ORDER BY e.timestamp"); }
	public String getCases(String filter) { return userQueryXml("list", "testcase", "SELECT case_id AS id, test_id AS testId, testcase_name AS name, testcase_index AS `index` FROM table_case WHERE " + filter + " ORDER BY test_id, testcase_index"); }
	public String getCaseHistory(String filter) { return userQueryXml("list", "revision", "SELECT table_case.case_id AS testcaseId, d.revision, d.date_submitted AS date FROM table_case JOIN table_case_case_data cd ON cd.case_id = table_case.case_id JOIN table_case_data d ON d.data_id = cd.data_id WHERE " + filter + " ORDER BY table_case.case_id, d.revision"); }
	public String getCaseLinks(String filter) { return userQueryXml("list", "link", "SELECT table_case.case_id AS testcaseId, table_case.rcase_id AS reusableTestcaseId FROM table_case WHERE " + filter + " AND table_case.rcase_id IS NOT NULL"); }
	public String getCaseNotes(String filter) { return userQueryXml("list", "note", "SELECT table_case.case_id AS testcaseId, d.additional_info AS note FROM table_case" + LATEST_CASE_DATA.replace("c.case_id", "table_case.case_id") + " WHERE " + filter); }
	public String getCaseAttachments(String filter) { return userQueryXml("list", "attachment", "SELECT a.attachment_id AS id, table_case.case_id AS testcaseId, a.attachment_name AS name FROM table_case JOIN table_case_attach a ON a.case_id = table_case.case_id WHERE " + filter + " ORDER BY a.attachment_id"); }
	public String getCaseComments(String filter) { return userQueryXml("list", "comment", "SELECT m.comment_id AS id, table_case.case_id AS testcaseId, m.message, m.date_submitted AS date FROM table_case JOIN table_comment m ON m.id = table_case.case_id AND m.type = 7 WHERE " + filter + " ORDER BY m.date_submitted"); }

	/** the sessions (list) or their count of the connector's defects linked to the session's tests */
	public String getSessionList(int connectorIndex, String filter, String sessionId)
	{
		return userQueryXml("list", "session", "SELECT DISTINCT te.campaign_session_id AS id FROM table_test_exec te JOIN table_test_exec_def d ON d.test_exec_id = te.test_exec_id WHERE d.conn_index = ? AND te." + filter + " ORDER BY te.campaign_session_id", connectorIndex);
	}

	public String getSessionCount(int connectorIndex, String filter, String sessionId)
	{
		return userQueryXml("list", "session", "SELECT COUNT(DISTINCT te.campaign_session_id) AS count FROM table_test_exec te JOIN table_test_exec_def d ON d.test_exec_id = te.test_exec_id WHERE d.conn_index = ? AND te." + filter, connectorIndex);
	}

	/** the SQL condition on the test executions of the other sessions (filter "other") or of this one */
	public String getBugFilter(String sessionId, String bugRepository, String projectId)
	{
		return "campaign_session_id = " + Integer.parseInt(sessionId);
	}

	/**
	 * &lt;hashtable&gt;&lt;test id&gt;&lt;object id name status severity priority/&gt;...&lt;/test&gt;&lt;/hashtable&gt;: per test, the connector's defects
	 * linked to its results in the sessions the filter takes (or not); name and figures of integrated defects
	 */
	private String bugsXml(int connectorIndex, String bugFilter, String filter, boolean inFilter)
	{
		StringBuffer xml = new StringBuffer("<hashtable>");
		String lastTest = null;
		for (String[] row : statRows("SELECT DISTINCT te.test_id, d.defect_id, COALESCE(i.defect_name, ''), COALESCE(dd.status, 0), COALESCE(dd.severity, 0), COALESCE(dd.priority, 0) FROM table_test_exec_def d"
				+ " JOIN table_test_exec te ON te.test_exec_id = d.test_exec_id LEFT JOIN table_def_int i ON i.defect_id = d.defect_id LEFT JOIN (table_def_int_data dd JOIN table_def_int_data_tag dt"
				+ " ON dt.data_id = dd.data_id AND dt.tag_id = 10) ON dd.defect_id = d.defect_id WHERE d.conn_index = ? AND te." + bugFilter
				+ (filter == null || filter.length() == 0 ? "" : " AND " + (inFilter ? "" : "NOT ") + "(te." + filter + ")") + " ORDER BY te.test_id, d.defect_id", connectorIndex))
		{
			if (!row[0].equals(lastTest))
				xml.append((lastTest == null ? "" : "</test>") + "<test id=\"" + (lastTest = row[0]) + "\">");
			xml.append("<object id=\"" + row[1] + "\" name=\"" + CTextUtils.escapeAttributeString(row[2]) + "\" status=\"" + row[3] + "\" severity=\"" + row[4] + "\" priority=\"" + row[5] + "\"/>");
		}
		return xml.append(lastTest == null ? "" : "</test>").append("</hashtable>").toString();
	}

	public String getBugsInCurrentSession(int connectorIndex, String bugFilter, String filter) { return bugsXml(connectorIndex, bugFilter, filter, true); }
	public String getBugsInOtherSessions(int connectorIndex, String bugFilter, String filter) { return bugsXml(connectorIndex, bugFilter, filter, false); }

	/** test id → CIdDescriptor(number of defects linked to its results on the instance) */
	public HashMap getTestsDefectCounts(String filter, String instanceId)
	{
		HashMap map = new HashMap();
		for (String[] row : statRows("SELECT te.test_id, COUNT(DISTINCT d.defect_id) FROM table_test_exec te JOIN table_test_exec_def d ON d.test_exec_id = te.test_exec_id WHERE te." + filter + " AND te.instance_id = ? GROUP BY te.test_id", instanceId))
			map.put(Integer.valueOf(row[0]), new CIdDescriptor(Integer.parseInt(row[1])));
		return map;
	}

	public HashMap getNbDefects(String filter, String instanceId) { return getTestsDefectCounts(filter, instanceId); }

	// --- texts of tests and testcases ---

	/** test id → prerequisites, description, gherkin flag, gherkin template (latest revision) */
	public void getTestTexts(String filter, java.util.LinkedHashMap prerequisites, java.util.LinkedHashMap descriptions, java.util.LinkedHashMap gherkinEnabled, java.util.LinkedHashMap gherkin)
	{
		for (String[] row : statRows("SELECT t.test_id, d.test_prerequisites, d.test_description, d.gherkin_enabled, d.gherkin_template FROM table_test t" + LATEST_TEST_DATA + " WHERE t." + filter))
		{
			Integer id = Integer.valueOf(row[0]);
			prerequisites.put(id, row[1] == null ? "" : row[1]);
			descriptions.put(id, row[2] == null ? "" : row[2]);
			gherkinEnabled.put(id, row[3] == null ? "0" : row[3]);
			gherkin.put(id, row[4] == null ? "" : row[4]);
		}
	}

	/** test id → name, description, status, priority */
	public void fillTestDescriptions(String filter, java.util.LinkedHashMap titles, java.util.LinkedHashMap descriptions, java.util.LinkedHashMap statuses, java.util.LinkedHashMap data)
	{
		for (String[] row : statRows("SELECT t.test_id, t.test_name, d.test_description, d.status, d.test_priority FROM table_test t" + LATEST_TEST_DATA + " WHERE t." + filter))
		{
			Integer id = Integer.valueOf(row[0]);
			if (!titles.containsKey(id)) continue;
			titles.put(id, row[1]);
			descriptions.put(id, row[2] == null ? "" : row[2]);
			statuses.put(id, row[3] == null ? "0" : row[3]);
			data.put(id, row[4] == null ? "" : row[4]);
		}
	}

	/** testcase id → description, procedure (steps), editor type */
	public void getTestcaseTexts(String filter, java.util.LinkedHashMap descriptions, java.util.LinkedHashMap procedures, java.util.LinkedHashMap editors)
	{
		for (String[] row : statRows("SELECT table_case.case_id, d.testcase_description, d.testcase_steps, d.editor_type FROM table_case" + LATEST_CASE_DATA.replace("c.case_id", "table_case.case_id") + " WHERE " + filter))
		{
			Integer id = Integer.valueOf(row[0]);
			descriptions.put(id, row[1] == null ? "" : row[1]);
			procedures.put(id, row[2] == null ? "" : row[2]);
			editors.put(id, row[3] == null ? "0" : row[3]);
		}
	}

	/** testcase id → description (the title), procedure, latest result (short) */
	public void fillTestcaseDescriptions(String filter, java.util.LinkedHashMap titles, java.util.LinkedHashMap descriptions, java.util.LinkedHashMap statuses)
	{
		for (String[] row : statRows("SELECT table_case.case_id, d.testcase_description, d.testcase_steps, (SELECT e.testcase_exec_result FROM table_exec e WHERE e.case_id = table_case.case_id ORDER BY e.timestamp DESC LIMIT 1)"
				+ " FROM table_case" + LATEST_CASE_DATA.replace("c.case_id", "table_case.case_id") + " WHERE " + filter))
		{
			Integer id = Integer.valueOf(row[0]);
			titles.put(id, row[1] == null ? "" : row[1]);
			descriptions.put(id, row[2] == null ? "" : row[2]);
			if (row[3].length() > 0) statuses.put(id, Short.valueOf(row[3]));
		}
	}

	/** the latest content of the testcase */
	public String getTestcaseDetails(String testcaseId)
	{
		return getTestcaseDetails(testcaseId, "10");
	}

	/** &lt;form&gt;: 30 gherkin flag of the test, 31 the steps of the testcase described by the details */
	public org.w3c.dom.Node getTestcaseForm(String details, boolean frozen, CLocalization localization, String timetag)
	{
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(" id=\"(\\d+)\" testId=\"(\\d+)\"").matcher(details);
		String testcaseId = m.find() ? m.group(1) : "0", testId = m.groupCount() > 0 && testcaseId != "0" ? m.group(2) : "0";
		String xml = "<form><formItem id=\"30\" value=\"" + CTextUtils.escapeAttributeString(userQueryValue("SELECT d.gherkin_enabled FROM table_test_data d, table_test_data_tag g WHERE d.data_id = g.data_id AND g.tag_id = ? AND d.test_id = ?", timetag, testId))
				+ "\"/><formItem id=\"31\" value=\"" + CTextUtils.escapeAttributeString(getTestcaseSteps(testcaseId, timetag)) + "\"/></form>";
		return com.zenrano.xcommon.CXmlDocumentFactory.createXMLDoc(xml).getFirstChild();
	}

	/** &lt;list&gt;&lt;object typeAttr id description/&gt;&lt;/list&gt;: the testcase parameters (1 string, 2 integer, 3 boolean) */
	public String getParameterObjects()
	{
		return userQueryXml("list", "object", "SELECT 1 AS typeAttr, param_string_id AS id, param_string_name AS description FROM table_param_string UNION ALL SELECT 2, param_integer_id, param_integer_name FROM table_param_integer"
				+ " UNION ALL SELECT 3, param_boolean_id, param_boolean_name FROM table_param_boolean");
	}

	/** &lt;list&gt;&lt;object name typeCustomField defaultValue position possibleValues mandatory/&gt;&lt;/list&gt;: the custom fields of the source type */
	public String getCustomFields(short sourceType, boolean all, int first, int count)
	{
		return userQueryXml("list", "object", "SELECT cust_string_name AS name, 'string' AS typeCustomField, cust_string_default_value AS defaultValue, position, '' AS possibleValues, cust_string_mandatory AS mandatory FROM table_cust_string WHERE cust_string_source_type = ?"
				+ " UNION ALL SELECT cust_integer_name, 'integer', cust_integer_default_value, position, '', cust_integer_mandatory FROM table_cust_integer WHERE cust_integer_source_type = ?"
				+ " UNION ALL SELECT cust_boolean_name, 'boolean', cust_boolean_default_value, position, '', 0 FROM table_cust_boolean WHERE cust_boolean_source_type = ?"
				+ " UNION ALL SELECT cust_choice_name, 'choice', cust_choice_default_value, position, cust_choice_possible_values, 0 FROM table_cust_choice WHERE cust_choice_source_type = ?"
				+ " UNION ALL SELECT cust_html_name, 'html', cust_html_default_value, position, '', cust_html_mandatory FROM table_cust_html WHERE cust_html_source_type = ? ORDER BY position",
				sourceType, sourceType, sourceType, sourceType, sourceType);
	}

	// --- attributes and parameters ---

	/** id → Vector of CTestAttribute (test attributes overridden by the session's or schedule's values) or CTestcaseParam */
	private HashMap valuesByItem(boolean attributes, String sql, Object... params)
	{
		HashMap map = new HashMap();
		for (String[] row : statRows(sql, params))
		{
			Integer id = Integer.valueOf(row[0]);
			if (map.get(id) == null) map.put(id, new Vector());
			short type = Short.parseShort(row[1]);
			Object value = type == 2 ? (Object) Integer.valueOf(row[3]) : type == 3 ? (Object) Boolean.valueOf(row[3].equals("1")) : row[3];
			((Vector) map.get(id)).add(attributes ? new com.zenrano.xcommon.type.CTestAttribute(type, row[2], value, row[4].equals("1")) : new com.zenrano.xcommon.type.CTestcaseParam(type, row[2], value));
		}
		return map;
	}

	private static String attributeSql(String scope, String scopeColumn)
	{
		String sql = "";
		String[][] kinds = {{"string", "1"}, {"integer", "2"}, {"boolean", "3"}};
		for (String[] kind : kinds)
			sql += (sql.length() == 0 ? "" : " UNION ALL ") + "SELECT ta.test_id, " + kind[1] + ", a.attr_" + kind[0] + "_name, COALESCE(sa.value, ta.value), a.dynamic FROM table_sess s JOIN table_test_camp tc ON tc.campaign_id = s.campaign_id"
					+ " JOIN table_test_attr_" + kind[0] + " ta ON ta.test_id = tc.test_id JOIN table_attr_" + kind[0] + " a ON a.attr_" + kind[0] + "_id = ta.attr_" + kind[0] + "_id LEFT JOIN table_" + scope + "_attr_" + kind[0]
					+ " sa ON sa." + scopeColumn + " = s." + scopeColumn + " AND sa.test_id = ta.test_id AND sa.attr_" + kind[0] + "_id = ta.attr_" + kind[0] + "_id WHERE s.campaign_session_id = ?";
		return sql;
	}

	private static String paramSql(String scope, String scopeColumn)
	{
		String sql = "";
		String[][] kinds = {{"string", "1"}, {"integer", "2"}, {"boolean", "3"}};
		for (String[] kind : kinds)
			sql += (sql.length() == 0 ? "" : " UNION ALL ") + "SELECT cp.case_id, " + kind[1] + ", p.param_" + kind[0] + "_name, COALESCE(sp.value, cp.value), 1 FROM table_sess s JOIN table_test_camp tc ON tc.campaign_id = s.campaign_id"
					+ " JOIN table_case c ON c.test_id = tc.test_id JOIN table_case_param_" + kind[0] + " cp ON cp.case_id = c.case_id JOIN table_param_" + kind[0] + " p ON p.param_" + kind[0] + "_id = cp.param_" + kind[0] + "_id"
					+ " LEFT JOIN table_" + scope + "_param_" + kind[0] + " sp ON sp." + scopeColumn + " = s." + scopeColumn + " AND sp.param_" + kind[0] + "_id = cp.param_" + kind[0] + "_id WHERE s.campaign_session_id = ?";
		return sql;
	}

	public HashMap getTestAttributes(String sessionId) { return valuesByItem(true, attributeSql("sess", "campaign_session_id"), sessionId, sessionId, sessionId); }
	public HashMap getTestAttributesExtended(String sessionId) { return valuesByItem(true, attributeSql("sch", "schedule_id"), sessionId, sessionId, sessionId); }
	public HashMap getTestcaseParams(String sessionId) { return valuesByItem(false, paramSql("sess", "campaign_session_id"), sessionId, sessionId, sessionId); }
	public HashMap getTestcaseParamsExtended(String sessionId) { return valuesByItem(false, paramSql("sch", "schedule_id"), sessionId, sessionId, sessionId); }
	public HashMap getScheduledTestcaseParams(String sessionId) { return getTestcaseParamsExtended(sessionId); }
	public HashMap getSessionTestcaseParams(String sessionId) { return getTestcaseParams(sessionId); }
	public HashMap getScheduledSessionTestcaseParams(String sessionId) { return getTestcaseParamsExtended(sessionId); }

	/** &lt;list&gt;&lt;object typeAttr id value/&gt;&lt;/list&gt;: the attribute values set on the campaign's session, schedule or, for a campaign, the tests' defaults */
	private String attributeValuesXml(String table, String column, String id)
	{
		return userQueryXml("list", "object", "SELECT 1 AS typeAttr, attr_string_id AS id, test_id AS testId, value FROM " + table + "_attr_string WHERE " + column + " = ? UNION ALL SELECT 2, attr_integer_id, test_id, value FROM "
				+ table + "_attr_integer WHERE " + column + " = ? UNION ALL SELECT 3, attr_boolean_id, test_id, value FROM " + table + "_attr_boolean WHERE " + column + " = ?", id, id, id);
	}

	public String getSessionDataAttributes(String sessionId) { return attributeValuesXml("table_sess", "campaign_session_id", sessionId); }
	public String getScheduleDataAttributes(String scheduleId) { return attributeValuesXml("table_sch", "schedule_id", scheduleId); }

	public String getCampaignConfig(String campaignId)
	{
		return userQueryXml("list", "object", "SELECT 1 AS typeAttr, ta.attr_string_id AS id, ta.test_id AS testId, ta.value FROM table_test_camp tc JOIN table_test_attr_string ta ON ta.test_id = tc.test_id WHERE tc.campaign_id = ?"
				+ " UNION ALL SELECT 2, ta.attr_integer_id, ta.test_id, ta.value FROM table_test_camp tc JOIN table_test_attr_integer ta ON ta.test_id = tc.test_id WHERE tc.campaign_id = ?"
				+ " UNION ALL SELECT 3, ta.attr_boolean_id, ta.test_id, ta.value FROM table_test_camp tc JOIN table_test_attr_boolean ta ON ta.test_id = tc.test_id WHERE tc.campaign_id = ?", campaignId, campaignId, campaignId);
	}

	public String getAllData()
	{
		return userQueryXml("list", "object", "SELECT 1 AS typeAttr, attr_string_id AS id, attr_string_name AS name FROM table_attr_string UNION ALL SELECT 2, attr_integer_id, attr_integer_name FROM table_attr_integer"
				+ " UNION ALL SELECT 3, attr_boolean_id, attr_boolean_name FROM table_attr_boolean");
	}

	// --- durations ---

	/** the estimated time of the tests (ms) */
	public Long getEstimatedDuration(Vector testIds)
	{
		String sum = userQueryValue("SELECT SUM(test_estimatedTime) FROM table_test WHERE test_id IN (" + userPlaceholders(testIds) + ")", csaParams(testIds));
		return sum.length() == 0 ? 0L : (long) Double.parseDouble(sum);
	}

	/** the estimated time left: each test's time times its share of testcases still to run (test id → share) */
	public Long getRemainingDuration(Vector testIds, HashMap remainingShares)
	{
		double remaining = 0;
		for (String[] row : statRows("SELECT test_id, COALESCE(test_estimatedTime, 0) FROM table_test WHERE test_id IN (" + userPlaceholders(testIds) + ")", csaParams(testIds)))
		{
			Object share = remainingShares.get(Integer.valueOf(row[0]));
			remaining += Double.parseDouble(row[1]) * (share == null ? 1 : Double.parseDouble("" + share));
		}
		return (long) remaining;
	}

	// --- categories, launchers and configurations ---

	public String getCategoryJarName(String categoryId) { return userQueryValue("SELECT category_jarName FROM table_category WHERE category_id = ?", categoryId); }
	public String getJarNameForCategory(String categoryId) { return getCategoryJarName(categoryId); }
	public String getJarNameForConfiguration(String configurationId) { return getConfigurationLauncher(configurationId); }
	public String getConfigurationContent(String configurationId) { return userQueryValue("SELECT conf_data FROM table_conf WHERE conf_id = ?", configurationId); }

	/** the configuration XML named confName of the launcher jarName (the sub-agent's launcher configurations) */
	public String getLauncherConfiguration(String jarName, String confName) { return userQueryValue("SELECT conf_data FROM table_conf WHERE jar_name = ? AND conf_name = ?", jarName, confName); }

	public String getJarXml(String jarName)
	{
		return userQueryXml("list", "configuration", "SELECT conf_id AS id, conf_name AS name FROM table_conf WHERE jar_name = ? ORDER BY conf_name", jarName);
	}

	/** the configurations of the category's launcher */
	public String getCategoryListXml(String categoryId)
	{
		return userQueryXml("list", "configuration", "SELECT f.conf_id AS id, f.conf_name AS name FROM table_category c JOIN table_conf f ON f.jar_name = c.category_jarName WHERE c.category_id = ? ORDER BY f.conf_name", categoryId);
	}

	// --- schedules ---

	private String scheduleValue(String column, String scheduleId)
	{
		return userQueryValue("SELECT " + column + " FROM table_sch WHERE schedule_id = ?", scheduleId);
	}

	public String getScheduleSutId(String scheduleId) { return scheduleValue("sut_id", scheduleId); }
	public String getScheduleCampaignId(String scheduleId) { return scheduleValue("campaign_id", scheduleId); }
	public String getSchedulePick(String scheduleId) { return scheduleValue("pick", scheduleId); }

	private static final String SCHEDULE_COLUMNS = "schedule_id AS id, schedule_name AS name, schedule_description AS description, campaign_id AS campaignId, sut_id AS sutId, user_id AS operatorId, schedule_enabled AS enabled,"
			+ " schedule_at AS startDate, schedule_every AS every, schedule_nextStartDate AS nextStartDate, pick, monitoring_id AS monitoringAgentId, monitoring_conf_id AS monitoringConfigurationId,"
			+ " on_parent_failed AS parentFailedRule, on_parent_unknown AS parentUnknownRule";

	public String getScheduleDetails(String scheduleId)
	{
		return userQueryXml("schedules", "schedule", "SELECT " + SCHEDULE_COLUMNS + " FROM table_sch WHERE schedule_id = ?", scheduleId);
	}

	/** the schedule form, read-only when frozen: 0 id, 1 name, 2 description */
	public String getScheduleDetails(String scheduleId, boolean frozen, boolean removeUnusedTags, CLocalization localization)
	{
		Hashtable row = userQueryRow("SELECT schedule_name, schedule_description FROM table_sch WHERE schedule_id = ?", scheduleId);
		return row.isEmpty() ? "<form/>" : "<form>" + formItem(0, "id", scheduleId, null, true) + formItem(1, localization.getTerm("label.Name"), (String) row.get("schedule_name"), null, frozen)
				+ formText(2, localization.getTerm("label.Description"), (String) row.get("schedule_description"), frozen).replace("<formItem ", "<formItem type=\"html\" ") + "</form>";
	}

	/** the schedule's timing form, read-only when frozen: 0 id, 10 enabled, 11 days of the week, 12 time of the day */
	public String getScheduleSummary(String scheduleId, boolean frozen, boolean removeUnusedTags, CLocalization localization)
	{
		Hashtable row = userQueryRow("SELECT schedule_enabled, schedule_every, schedule_at FROM table_sch WHERE schedule_id = ?", scheduleId);
		return row.isEmpty() ? "<form/>" : "<form>" + formItem(0, "id", scheduleId, null, true) + formItem(10, localization.getTerm("label.Enabled", true), (String) row.get("schedule_enabled"), null, frozen)
				+ formItem(11, localization.getTerm("label.Every", true), (String) row.get("schedule_every"), null, frozen)
				+ formItem(12, localization.getTerm("label.At", true), (String) row.get("schedule_at"), null, frozen) + "</form>";
	}

	public String getScheduleProperties(String scheduleId) { return getScheduleDetails(scheduleId); }

	public String getScheduleConfig(String scheduleId)
	{
		return userQueryXml("list", "configuration", "SELECT sc.conf_id AS id, sc.category_id AS categoryId, c.category_name AS categoryName FROM table_sch_conf sc JOIN table_category c ON c.category_id = sc.category_id"
				+ " WHERE sc.schedule_id = ? ORDER BY sc.category_id", scheduleId);
	}

	public String getScheduleSteps(String scheduleId)
	{
		return userQueryXml("list", "test", "SELECT t.test_id AS id, t.test_name AS name, tc.position FROM table_sch h JOIN table_test_camp tc ON tc.campaign_id = h.campaign_id JOIN table_test t ON t.test_id = tc.test_id"
				+ " WHERE h.schedule_id = ? ORDER BY tc.position", scheduleId);
	}

	public String getScheduleTests(String scheduleId) { return getScheduleSteps(scheduleId); }

	public String getScheduleParameters(String scheduleId)
	{
		return userQueryXml("list", "object", "SELECT 1 AS typeParam, param_string_id AS id, value FROM table_sch_param_string WHERE schedule_id = ? UNION ALL SELECT 2, param_integer_id, value FROM table_sch_param_integer WHERE schedule_id = ?"
				+ " UNION ALL SELECT 3, param_boolean_id, value FROM table_sch_param_boolean WHERE schedule_id = ?", scheduleId, scheduleId, scheduleId);
	}

	/** the sessions the schedule started */
	public String getScheduleExecutions(String scheduleId)
	{
		return userQueryXml("list", "session", "SELECT campaign_session_id AS id, campaign_session_name AS name, campaign_session_startDate AS startDate, campaign_session_stopDate AS stopDate, campaign_session_status AS status"
				+ " FROM table_sess WHERE schedule_id = ? ORDER BY campaign_session_id", scheduleId);
	}

	public String getScheduleRuns(String scheduleId) { return getScheduleExecutions(scheduleId); }

	/** &lt;list&gt;&lt;agent id nbInstances/&gt;&lt;/list&gt;: the schedule's agents */
	public String getScheduleInstances(String scheduleId)
	{
		return userQueryXml("list", "agent", "SELECT agent_id AS id, SUM(instance_index) AS nbInstances, MAX(sync_type) AS synchronization, MAX(any_agent) AS anyAgent FROM table_sch_agent WHERE schedule_id = ? GROUP BY agent_id ORDER BY agent_id", scheduleId);
	}

	// --- exploratory sessions ---

	private static final String EXPLORATORY_COLUMNS = "e.expl_id AS id, e.expl_name AS name, e.folder_id AS folderId, e.sut_id AS sutId, e.tester_id AS testerId, e.status, e.startDate, e.stopDate";
	private static final String EXPLORATORY_DATA = " JOIN table_expl_data d ON d.expl_id = e.expl_id JOIN table_expl_data_tag g ON g.data_id = d.data_id AND g.tag_id = ?";

	/** the exploratory session form (content carrying the timetag): 0 id, 1 name, 3 priority, 4 charter, 5 notes, 16 cumulated runtime (duration) */
	public String getExploratorySessionXml(String exploratorySessionId, CLocalization localization, String timetag)
	{
		Hashtable row = userQueryRow("SELECT e.expl_name, d.priority, d.charter, d.notes, COALESCE(d.cumul_runtime, 0) AS cumul_runtime FROM table_expl e" + EXPLORATORY_DATA + " WHERE e.expl_id = ?", timetag, exploratorySessionId);
		return row.isEmpty() ? "<form/>" : "<form>" + formItem(0, "id", exploratorySessionId, null, true) + formItem(1, localization.getTerm("label.Name"), (String) row.get("expl_name"), null, false)
				+ formItem(3, localization.getTerm("label.Priority"), (String) row.get("priority"), null, false) + formItem(4, localization.getTerm("label.Charter", true), (String) row.get("charter"), null, false)
				+ formItem(5, localization.getTerm("label.Notes", true), (String) row.get("notes"), null, false)
				+ formItem(16, localization.getTerm("label.Execution_time", true), com.zenrano.xcommon.utils.CCalendarUtils.secondTimeToDurationString(Long.parseLong((String) row.get("cumul_runtime")), false), null, false) + "</form>";
	}

	public String getExploratorySessionFilteredXml(String exploratorySessionId, String filter, CLocalization localization)
	{
		return userQueryXml("list", "exploratorySession", "SELECT " + EXPLORATORY_COLUMNS + " FROM table_expl e WHERE e.expl_id = ? AND e.expl_name LIKE ?", exploratorySessionId, "%" + (filter == null ? "" : filter) + "%");
	}

	public String getExploratoryRowsXml(String exploratorySessionId) { return userQueryXml("list", "revision", "SELECT data_id AS id, revision, date_submitted AS date, charter FROM table_expl_data WHERE expl_id = ? ORDER BY revision", exploratorySessionId); }
	public String getExploratoryListXml(String exploratorySessionId) { return userQueryXml("list", "defect", "SELECT defect_id AS id, conn_index AS connectorIndex FROM table_def_expl WHERE expl_id = ? ORDER BY defect_id", exploratorySessionId); }
	public String getExploratoryRecordsXml(javax.servlet.http.HttpSession session, String exploratorySessionId) { return userQueryXml("list", "attachment", "SELECT attachment_id AS id, attachment_name AS name FROM table_expl_attach WHERE expl_id = ? ORDER BY attachment_id", exploratorySessionId); }
	public String getExploratoryInfoXml(String exploratorySessionId) { return userQueryXml("list", "exploratorySession", "SELECT " + EXPLORATORY_COLUMNS + " FROM table_expl e WHERE e.expl_id = ?", exploratorySessionId); }
	public String getExploratoryItemsXml(String exploratorySessionId) { return attributeValuesOfExploratory(exploratorySessionId); }
	public String getExploratoryEntriesXml(String exploratorySessionId) { return userQueryXml("list", "comment", "SELECT comment_id AS id, message, date_submitted AS date FROM table_comment WHERE type = 35 AND id = ? ORDER BY date_submitted", exploratorySessionId); }
	public String getTypedExploratoryXml(String type, String exploratorySessionId, CLocalization localization) { return userQueryXml("list", "change", "SELECT change_id AS id, date_submitted AS date, action, information FROM table_change WHERE type = ? AND id = ? ORDER BY date_submitted", type, exploratorySessionId); }
	public int getExploratorySutId(String exploratorySessionId) { return engineQueryInt("SELECT sut_id FROM table_expl WHERE expl_id = ?", exploratorySessionId); }
	public String getSutId(String exploratorySessionId) { return "" + getExploratorySutId(exploratorySessionId); }
	public String getSutFolderId(String sutId) { return getNumericId(sutId); }
	public String getExploratoryLatestVersion(String exploratorySessionId) { return userQueryValue("SELECT MAX(revision) FROM table_expl_data WHERE expl_id = ?", exploratorySessionId); }

	private String attributeValuesOfExploratory(String exploratorySessionId)
	{
		return userQueryXml("list", "object", "SELECT 1 AS typeAttr, attr_string_id AS id, value FROM table_expl_attr_string WHERE expl_id = ? UNION ALL SELECT 2, attr_integer_id, value FROM table_expl_attr_integer WHERE expl_id = ?"
				+ " UNION ALL SELECT 3, attr_boolean_id, value FROM table_expl_attr_boolean WHERE expl_id = ?", exploratorySessionId, exploratorySessionId, exploratorySessionId);
	}

	// --- administration of campaigns and sessions (AdminApiHandler) ---

	public String getLatestSessionSutId(String campaignId)
	{
		return userQueryValue("SELECT sut_id FROM table_sess WHERE campaign_id = ? ORDER BY campaign_session_id DESC LIMIT 1", campaignId);
	}

	public String getLockedFlag(String table, String idColumn, String id)
	{
		return userQueryValue("SELECT locked FROM " + table + " WHERE " + idColumn + " = ?", id);
	}

	public Vector getSessionIdsOfCampaigns(Vector campaignIds)
	{
		return userQueryColumn("SELECT campaign_session_id FROM table_sess WHERE campaign_id IN (" + userPlaceholders(campaignIds) + ") ORDER BY campaign_session_id", csaParams(campaignIds));
	}

	/** sets an editable column of the session (name, context, introduction, conclusion); -1 for another column */
	public int setSessionColumn(String sessionId, String name, String value)
	{
		String column = name.equals("name") ? "campaign_session_name" : name.equals("context") || name.equals("introduction") || name.equals("conclusion") ? name : null;
		if (column == null)
			return -1;
		Connection connection = null;
		try
		{
			connection = AppContext.connectionFactory.getConnection();
			PreparedStatement statement = connection.prepareStatement("UPDATE table_sess SET " + column + " = ? WHERE campaign_session_id = ?");
			statement.setString(1, value);
			statement.setString(2, sessionId);
			int count = statement.executeUpdate();
			statement.close();
			return count;
		}
		catch (SQLException e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[select engine ]  ", "update failed: " + e);
			return -1;
		}
		finally
		{
			AppContext.connectionFactory.freeConnection(connection);
		}
	}

	// ------------------------------------------------------------------
	// attachments and embedded images still referenced (CPatch_DeleteOrphanAttachments_API)
	// ------------------------------------------------------------------

	/** the attachments of the table's items (table_X_attach) as <object id name/>: id and name are 0-based column indices */
	public String fetchTableXml(String table, String idColumn, String nameColumn)
	{
		Vector rows = queryVector((short) 11, "SELECT * FROM " + table + "_attach");
		StringBuffer xml = new StringBuffer("<objects>");
		for (int i = 0; i < rows.size(); i++)
		{
			Vector row = (Vector) rows.get(i);
			String id = (String) row.get(Integer.parseInt(idColumn));
			String name = (String) row.get(Integer.parseInt(nameColumn));
			xml.append("<object id=\"" + CTextUtils.escapeAttributeString(id) + "\" name=\"" + CTextUtils.escapeAttributeString(name) + "\"/>");
		}
		return xml.append("</objects>").toString();
	}

	/** the formatted texts of a column as <object id data_id revision>text</object>; items without revisions give data_id 0, revision 1 */
	private String formattedTextsXml(String idColumn, String dataIdColumn, String revisionColumn, String textColumn, String from)
	{
		return objectQueryXml("SELECT " + idColumn + " AS id, " + dataIdColumn + " AS data_id, " + revisionColumn + " AS revision, " + textColumn + " AS text FROM " + from);
	}

	public String requirementDescriptions() { return formattedTextsXml("requirement_id", "data_id", "revision", "requirement_description", "table_req_int_data"); }
	public String specificationDescriptions() { return formattedTextsXml("specification_id", "data_id", "revision", "specification_description", "table_spec_data"); }
	public String categoryDescriptions() { return formattedTextsXml("category_id", "0", "1", "category_envDesc", "table_category"); }
	public String testPrerequisites() { return formattedTextsXml("test_id", "data_id", "revision", "test_prerequisites", "table_test_data"); }
	public String testScopes() { return formattedTextsXml("test_id", "data_id", "revision", "test_description", "table_test_data"); }
	public String testcaseDescriptions() { return formattedTextsXml("l.case_id", "d.data_id", "d.revision", "d.testcase_description", "table_case_case_data l JOIN table_case_data d ON d.data_id = l.data_id"); }
	public String testcaseProcedure() { return formattedTextsXml("l.case_id", "d.data_id", "d.revision", "d.testcase_steps", "table_case_case_data l JOIN table_case_data d ON d.data_id = l.data_id"); }
	public String reusableTestcaseDescriptions() { return formattedTextsXml("l.rcase_id", "d.data_id", "d.revision", "d.testcase_description", "table_rcase_rcase_data l JOIN table_rcase_data d ON d.data_id = l.data_id"); }
	public String reusableTestcaseProcedure() { return formattedTextsXml("l.rcase_id", "d.data_id", "d.revision", "d.testcase_steps", "table_rcase_rcase_data l JOIN table_rcase_data d ON d.data_id = l.data_id"); }
	public String explorationCharters() { return formattedTextsXml("expl_id", "data_id", "revision", "charter", "table_expl_data"); }
	public String explorationNotes() { return formattedTextsXml("expl_id", "data_id", "revision", "notes", "table_expl_data"); }
	public String campaignDescriptions() { return formattedTextsXml("campaign_id", "0", "1", "campaign_description", "table_camp"); }
	public String campaignSessionIntroductions() { return formattedTextsXml("campaign_session_id", "0", "1", "introduction", "table_sess"); }
	public String campaignSessionConclusions() { return formattedTextsXml("campaign_session_id", "0", "1", "conclusion", "table_sess"); }
	public String campaignSessionContexts() { return formattedTextsXml("campaign_session_id", "0", "1", "context", "table_sess"); }
	public String defectDescriptions() { return formattedTextsXml("defect_id", "data_id", "revision", "defect_description", "table_def_int_data"); }
	public String defectStepsToReproduce() { return formattedTextsXml("defect_id", "data_id", "revision", "step_to_reproduce", "table_def_int_data"); }
	public String folderDescriptions() { return formattedTextsXml("folder_id", "0", "1", "folder_description", "table_folder"); }
	public String agentDescriptions() { return formattedTextsXml("agent_id", "0", "1", "agent_description", "table_agent"); }
	public String assetDescriptions() { return formattedTextsXml("asset_id", "data_id", "revision", "asset_description", "table_asset_data"); }
	public String projectDescriptions() { return formattedTextsXml("project_id", "0", "1", "project_description", "table_project"); }
	public String scheduleDescriptions() { return formattedTextsXml("schedule_id", "0", "1", "schedule_description", "table_sch"); }
	public String sprintDescriptions() { return formattedTextsXml("sprint_id", "0", "1", "sprint_description", "table_sprint"); }
	public String sutDescriptions() { return formattedTextsXml("sut_id", "data_id", "revision", "sut_description", "table_sut_data"); }
	public String sutIntroductions() { return formattedTextsXml("sut_id", "data_id", "revision", "introduction", "table_sut_data"); }
	public String sutConclusions() { return formattedTextsXml("sut_id", "data_id", "revision", "conclusion", "table_sut_data"); }
	public String taskDescriptions() { return formattedTextsXml("task_id", "0", "1", "task_description", "table_task"); }
	public String formattedCustomFieldDefaultValues() { return formattedTextsXml("cust_html_id", "0", "1", "cust_html_default_value", "table_cust_html"); }
	public String formattedCustomFieldValues() { return formattedTextsXml("source_id", "cust_html_id", "1", "value", "table_cust_html_value"); }

	// ------------------------------------------------------------------
	// defect links of the bug-tracking export (BugTrackerIssues)
	// ------------------------------------------------------------------

	/** the SUTs the defect is fixed in (table_def_int_sut type 2) */
	public String getFixedInVersionsXml(String defectId)
	{
		return userQueryXml("list", "sut", "SELECT l.sut_id AS id, s.sut_name AS name FROM table_def_int_sut l JOIN table_sut s ON s.sut_id = l.sut_id WHERE l.type = 2 AND l.defect_id = ? ORDER BY l.sut_id", defectId);
	}

	/** the SUTs the defect is found in (table_def_int_sut type 1) */
	public String getFoundInVersionsXml(String defectId)
	{
		return userQueryXml("list", "sut", "SELECT l.sut_id AS id, s.sut_name AS name FROM table_def_int_sut l JOIN table_sut s ON s.sut_id = l.sut_id WHERE l.type = 1 AND l.defect_id = ? ORDER BY l.sut_id", defectId);
	}

	/** the requirements of the requirement connector linked to the tests whose executions the defect is linked to (name for integrated ones) */
	public String getRequirementsXml(short connectorIndex, String defectId)
	{
		return userQueryXml("list", "requirement", "SELECT DISTINCT rt.requirement_id AS id, COALESCE(r.requirement_name, '') AS name FROM table_test_exec_def l JOIN table_test_exec te ON te.test_exec_id = l.test_exec_id"
				+ " JOIN table_req_test rt ON rt.test_id = te.test_id AND rt.conn_index = ? LEFT JOIN table_req_int r ON r.requirement_id = rt.requirement_id WHERE l.defect_id = ? ORDER BY rt.requirement_id", connectorIndex, defectId);
	}

	/** kind requirements or specifications: those linked (timetag) to the tests whose executions the defect of the bug connector is linked to */
	public String getBugLinkedItems(String kind, short connectorIndex, String defectId, String timetag)
	{
		String from = " FROM table_test_exec_def l JOIN table_test_exec te ON te.test_exec_id = l.test_exec_id";
		String sql = kind.equals("requirements")
				? "SELECT DISTINCT rt.requirement_id AS id, COALESCE(r.requirement_name, '') AS name, rt.conn_index AS connectorIndex" + from + " JOIN table_req_test rt ON rt.test_id = te.test_id"
						+ " JOIN table_req_test_tag g ON g.link_id = rt.link_id AND g.tag_id = ? LEFT JOIN table_req_int r ON r.requirement_id = rt.requirement_id"
				: "SELECT DISTINCT s.specification_id AS id, s.specification_name AS name" + from + " JOIN table_spec_test st ON st.test_id = te.test_id"
						+ " JOIN table_spec_test_tag g ON g.link_id = st.link_id AND g.tag_id = ? JOIN table_spec s ON s.specification_id = st.specification_id";
		return userQueryXml("list", kind.substring(0, kind.length() - 1), sql + " WHERE l.conn_index = ? AND l.defect_id = ? ORDER BY 1", timetag, connectorIndex, defectId);
	}

	/** the users the defect is assigned to */
	public String getBugAssignedTo(String defectId)
	{
		return userQueryXml("users", "user", "SELECT u.user_id AS id, u.user_name AS name, COALESCE(u.user_email, '') AS email FROM table_def_int_assigned_to a JOIN table_user u ON u.user_id = a.assigned_to"
				+ " WHERE a.defect_id = ? ORDER BY u.user_id", defectId);
	}

	/** the integrated defects linked to the SUT (table_def_int_sut type 1 found in, 2 fixed in) */
	public String getSutDefectsXml(String sutId, int type)
	{
		return userQueryXml("defects", "defect", "SELECT d.defect_id AS id, d.defect_name AS name FROM table_def_int_sut l JOIN table_def_int d ON d.defect_id = l.defect_id WHERE l.type = ? AND l.sut_id = ? ORDER BY d.defect_id",
				type, sutId);
	}

	/** the defects linked to the test executions of the sessions run on the SUT (name for integrated ones) */
	public String getSutDefectsFoundThroughTestsXml(String sutId)
	{
		return userQueryXml("defects", "defect", "SELECT DISTINCT l.defect_id AS id, COALESCE(d.defect_name, '') AS name, l.conn_index AS connectorIndex FROM table_sess s"
				+ " JOIN table_test_exec te ON te.campaign_session_id = s.campaign_session_id JOIN table_test_exec_def l ON l.test_exec_id = te.test_exec_id"
				+ " LEFT JOIN table_def_int d ON d.defect_id = l.defect_id AND l.conn_index = 0 WHERE s.sut_id = ? ORDER BY 1", sutId);
	}

	/** kind bugs, testResults or testcaseResults: through the tests linked (timetag) to the requirement of the connector */
	public String getRequirementResults(String kind, int connectorIndex, String requirementId, String timetag)
	{
		String from = " FROM table_req_test rt, table_req_test_tag g";
		String where = " WHERE rt.link_id = g.link_id AND g.tag_id = ? AND rt.conn_index = ? AND rt.requirement_id = ?";
		String sql;
		if (kind.equals("bugs"))
			sql = "SELECT DISTINCT d.defect_id AS id, d.defect_name AS name" + from + ", table_test_exec te, table_test_exec_def ted, table_def_int d" + where
					+ " AND te.test_id = rt.test_id AND ted.test_exec_id = te.test_exec_id AND d.defect_id = ted.defect_id";
		else if (kind.equals("testResults"))
			sql = "SELECT te.test_id AS id, t.test_name AS name, te.campaign_session_id AS sessionId, te.test_exec_result AS result" + from + ", table_test_exec te, table_test t" + where
					+ " AND te.test_id = rt.test_id AND t.test_id = te.test_id ORDER BY te.test_exec_id";
		else
			sql = "SELECT c.case_id AS id, c.testcase_name AS name, c.test_id AS testId, e.campaign_session_id AS sessionId, e.testcase_exec_result AS result, e.timestamp" + from
					+ ", table_case c, table_exec e" + where + " AND c.test_id = rt.test_id AND e.case_id = c.case_id ORDER BY e.timestamp";
		return userQueryXml("objects", "object", sql, timetag, connectorIndex, requirementId);
	}

	// ------------------------------------------------------------------
	// the agent's reads of the tests and testcases of a session, of folders and scanned tests (acme.SqlQueryEngine)
	// ------------------------------------------------------------------

	private static final String AGENT_SESSION_TESTS = "SELECT tc.test_id FROM table_sess s JOIN table_test_camp tc ON tc.campaign_id = s.campaign_id WHERE s.campaign_session_id = ?";

	/** {"first column":[{names[0]: second column, ...}]}: the rows grouped by their first column ("id" values as numbers) */
	private String agentGroupedJson(String[] names, String sql, Object... params)
	{
		org.json.JSONObject grouped = new org.json.JSONObject();
		for (String[] row : statRows(sql, params))
		{
			org.json.JSONObject item = new org.json.JSONObject();
			for (int i = 0; i < names.length; i++)
				item.put(names[i], names[i].equals("id") ? (Object) Integer.valueOf(row[i + 1]) : row[i + 1]);
			if (!grouped.has(row[0]))
				grouped.put(row[0], new org.json.JSONArray());
			grouped.getJSONArray(row[0]).put(item);
		}
		return grouped.toString();
	}

	/** {"testId":[{"id","name"}]}: the attachments of the session's tests */
	public String getSessionTestAttachmentsJson(String sessionId)
	{
		return agentGroupedJson(new String[] {"id", "name"}, "SELECT test_id, attachment_id, attachment_name FROM table_test_attach WHERE hidden = 0 AND test_id IN (" + AGENT_SESSION_TESTS + ") ORDER BY attachment_id", sessionId);
	}

	/** {"testId":[{"id","name"}]}: the assets the session's tests require */
	public String getSessionTestAssetsJson(String sessionId)
	{
		return agentGroupedJson(new String[] {"id", "name"}, "SELECT l.test_id, a.asset_id, a.asset_name FROM table_test_asset l JOIN table_asset a ON a.asset_id = l.asset_id WHERE l.test_id IN (" + AGENT_SESSION_TESTS + ") ORDER BY a.asset_id", sessionId);
	}

	/** {"testcaseId":[{"id","name"}]}: the attachments of the session's testcases */
	public String getSessionTestcaseAttachmentsJson(String sessionId)
	{
		return agentGroupedJson(new String[] {"id", "name"}, "SELECT a.case_id, a.attachment_id, a.attachment_name FROM table_case_attach a JOIN table_case c ON c.case_id = a.case_id WHERE a.hidden = 0 AND c.test_id IN (" + AGENT_SESSION_TESTS + ") ORDER BY a.attachment_id", sessionId);
	}

	/** {"testcaseExecutionId":[{"id","name"}]}: the attachments of the testcase executions */
	public String getTestcaseExecutionAttachmentsJson(Vector testcaseExecutionIds)
	{
		return agentGroupedJson(new String[] {"id", "name"}, "SELECT testcase_exec_id, attachment_id, attachment_name FROM table_exec_attach WHERE hidden = 0 AND testcase_exec_id IN (" + userPlaceholders(testcaseExecutionIds) + ") ORDER BY attachment_id", testcaseExecutionIds.toArray());
	}

	/** {"testId":[{"name","value"}]} ({"testcaseId":..} when testcases): the custom fields of the kind (boolean, integer, string, html, choice) of the latest content of the session's tests (source type 6) or testcases (7) */
	public String getSessionCustomFieldsJson(String sessionId, String kind, boolean testcases)
	{
		String items = testcases ? "SELECT c.case_id AS item_id, l.data_id FROM table_case c JOIN table_case_case_data l ON l.case_id = c.case_id JOIN table_case_data_tag g ON g.data_id = l.data_id AND g.tag_id = 10 WHERE c.test_id IN (" + AGENT_SESSION_TESTS + ")"
				: "SELECT d.test_id AS item_id, d.data_id FROM table_test_data d JOIN table_test_data_tag g ON g.data_id = d.data_id AND g.tag_id = 10 WHERE d.test_id IN (" + AGENT_SESSION_TESTS + ")";
		return agentGroupedJson(new String[] {"name", "value"}, "SELECT i.item_id, f.cust_" + kind + "_name, v.value FROM (" + items + ") i JOIN table_cust_" + kind + "_value v ON v.source_id = i.data_id AND v.reusable = 0"
				+ " JOIN table_cust_" + kind + " f ON f.cust_" + kind + "_id = v.cust_" + kind + "_id AND f.cust_" + kind + "_source_type = ? ORDER BY f.position", sessionId, testcases ? 7 : 6);
	}

	/** {"sutId":[{"name","value"}]}: the custom fields of the kind of the SUT's latest content (source type 11, keyed by the content id) */
	public String getSutCustomFieldsJson(String sutId, String kind)
	{
		return agentGroupedJson(new String[] {"name", "value"}, "SELECT d.sut_id, f.cust_" + kind + "_name, v.value FROM table_sut_data d JOIN table_sut_data_tag g ON g.data_id = d.data_id AND g.tag_id = 10"
				+ " JOIN table_cust_" + kind + "_value v ON v.source_id = d.data_id AND v.reusable = 0 JOIN table_cust_" + kind + " f ON f.cust_" + kind + "_id = v.cust_" + kind + "_id"
				+ " AND f.cust_" + kind + "_source_type = 11 WHERE d.sut_id = ? ORDER BY f.position", sutId);
	}

	/** {"id":{names[0]: value, ...}}: the columns of the latest content of the session's tests (d: table_test_data), of its testcases (d: table_case_data) when testcases */
	public String getSessionTextsJson(String sessionId, boolean testcases, String[] names, String columns)
	{
		org.json.JSONObject items = new org.json.JSONObject();
		for (String[] row : statRows(testcases ? "SELECT c.case_id, " + columns + " FROM table_case c JOIN table_case_case_data l ON l.case_id = c.case_id JOIN table_case_data d ON d.data_id = l.data_id"
				+ " JOIN table_case_data_tag g ON g.data_id = d.data_id AND g.tag_id = 10 WHERE c.test_id IN (" + AGENT_SESSION_TESTS + ")"
				: "SELECT d.test_id, " + columns + " FROM table_test_data d JOIN table_test_data_tag g ON g.data_id = d.data_id AND g.tag_id = 10 WHERE d.test_id IN (" + AGENT_SESSION_TESTS + ")", sessionId))
		{
			org.json.JSONObject item = new org.json.JSONObject();
			for (int i = 0; i < names.length; i++)
				item.put(names[i], row[i + 1]);
			items.put(row[0], item);
		}
		return items.toString();
	}

	/** {"list":{"testcase":[{"id","instanceId","status"}]}}: the result of each testcase of the session on each instance (status 0 when not executed yet) */
	public String getSessionTestcasesResultsJson(String sessionId)
	{
		org.json.JSONArray testcases = new org.json.JSONArray();
		for (String[] row : statRows("SELECT c.case_id, e.instance_id, COALESCE(e.testcase_exec_result, 0) FROM table_sess s JOIN table_test_camp tc ON tc.campaign_id = s.campaign_id JOIN table_case c ON c.test_id = tc.test_id"
				+ " LEFT JOIN table_exec e ON e.case_id = c.case_id AND e.campaign_session_id = s.campaign_session_id WHERE s.campaign_session_id = ? ORDER BY tc.position, c.testcase_index", sessionId))
			testcases.put(new org.json.JSONObject().put("id", row[0]).put("instanceId", row[1]).put("status", row[2]));
		return new org.json.JSONObject().put("list", new org.json.JSONObject().put("testcase", testcases)).toString();
	}

	/** the id of the execution of the testcase on the instance in the session, "" when there is none */
	public String getTestcaseExecutionId(String sessionId, String testcaseId, String instanceId)
	{
		return userQueryValue("SELECT testcase_exec_id FROM table_exec WHERE campaign_session_id = ? AND case_id = ? AND instance_id = ?", sessionId, testcaseId, instanceId);
	}

	/** {"test":[{"id","name","canonicalPath"}]}: the tests in the folders of the category (and their subfolders), with the canonical path of their latest content */
	public String getCategoryTestsWithCanonicalPathJson(String categoryId)
	{
		org.json.JSONArray tests = new org.json.JSONArray();
		for (String[] row : statRows("WITH RECURSIVE f AS (SELECT folder_id FROM table_folder WHERE category_id = ? AND folder_id <> folder_id_2 UNION SELECT c.folder_id FROM table_folder c JOIN f ON c.folder_id_2 = f.folder_id AND c.folder_id <> c.folder_id_2)"
				+ " SELECT t.test_id, t.test_name, COALESCE(d.test_canonicalPath, '') FROM table_test t JOIN f ON f.folder_id = t.folder_id"
				+ " LEFT JOIN table_test_data d ON d.test_id = t.test_id AND d.data_id IN (SELECT data_id FROM table_test_data_tag WHERE tag_id = 10) ORDER BY t.test_id", categoryId))
			tests.put(new org.json.JSONObject().put("id", Integer.parseInt(row[0])).put("name", row[1]).put("canonicalPath", row[2]));
		return new org.json.JSONObject().put("test", tests).toString();
	}

	/** &lt;folders&gt;&lt;folder id name parentId categoryId/&gt;&lt;/folders&gt;: every folder with its parent (0 for none) */
	public String getFolderTreeStructureXml()
	{
		return userQueryXml("folders", "folder", "SELECT folder_id AS id, folder_name AS name, COALESCE(folder_id_2, 0) AS parentId, COALESCE(category_id, 0) AS categoryId FROM table_folder ORDER BY folder_id");
	}

	/** the id of the test whose latest content has the canonical path, "" when there is none */
	public String getTestIdByCanonicalPath(String canonicalPath)
	{
		return userQueryValue("SELECT MIN(d.test_id) FROM table_test_data d JOIN table_test_data_tag g ON g.data_id = d.data_id AND g.tag_id = 10 WHERE d.test_canonicalPath = ?", canonicalPath);
	}

	/** the first folder (not a self-parented root) of the category of the latest running (2) scanning job, "" when there is none */
	public String getRunningScanningJobFolderId()
	{
		return userQueryValue("SELECT f.folder_id FROM table_scanning_job j JOIN table_folder f ON f.category_id = j.category_id WHERE j.scanning_job_status = 2 AND f.folder_id <> f.folder_id_2 ORDER BY j.scanning_job_id DESC, f.folder_id LIMIT 1");
	}

	/** the names of the testcases of the test */
	public Vector getTestcaseNames(String testId)
	{
		return userQueryColumn("SELECT testcase_name FROM table_case WHERE test_id = ?", testId);
	}

	/** &lt;list&gt;&lt;object id monitoredId/&gt;&lt;/list&gt;: the servers the session monitors */
	public String getSessionMonitoredServersXml(String sessionId)
	{
		return userQueryXml("list", "object", "SELECT monitor_id AS id, monitored_id AS monitoredId FROM table_monitor WHERE campaign_session_id = ? ORDER BY monitor_id", sessionId);
	}

	/** &lt;list&gt;&lt;object monitoringId monitoringConfigurationId configuration/&gt;&lt;/list&gt;: the monitoring agent and configuration of the schedule */
	public String getScheduleMonitoringConfigurationXml(String scheduleId)
	{
		return userQueryXml("list", "object", "SELECT COALESCE(s.monitoring_id, 0) AS monitoringId, COALESCE(s.monitoring_conf_id, 0) AS monitoringConfigurationId, COALESCE(c.monitoring_conf_data, '') AS configuration"
				+ " FROM table_sch s LEFT JOIN table_monitoring_conf c ON c.monitoring_conf_id = s.monitoring_conf_id WHERE s.schedule_id = ?", scheduleId);
	}

	/** {"testId":[{"id","name","connectorIndex"}]}: the defects linked to the executions of the session's tests in the session, in the other sessions when others (name for integrated ones) */
	public String getSessionTestDefectsJson(String sessionId, boolean others)
	{
		return agentGroupedJson(new String[] {"id", "name", "connectorIndex"}, "SELECT DISTINCT te.test_id, l.defect_id, COALESCE(d.defect_name, ''), COALESCE(l.conn_index, 0) FROM table_test_exec te"
				+ " JOIN table_test_exec_def l ON l.test_exec_id = te.test_exec_id LEFT JOIN table_def_int d ON d.defect_id = l.defect_id AND COALESCE(l.conn_index, 0) = 0"
				+ " WHERE te.test_id IN (" + AGENT_SESSION_TESTS + ") AND " + (others ? "te.campaign_session_id <> ?" : "te.campaign_session_id = ?") + " ORDER BY l.defect_id", sessionId, sessionId);
	}
}
