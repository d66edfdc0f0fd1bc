/*
 * Writes small configuration files into a temporary folder and reads them back through
 * CApplicationConfProperties and CBugTrackingConfProperties. The first test checks parsed values,
 * defaults for absent keys, a bad number falling back to its default, and validity for full,
 * partial and missing files; the second checks that per-connector keys are read by their numeric
 * suffix.
 */
package com.zenrano.xcommon.conf_properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CApplicationConfPropertiesTest
{
	@Test
	void readsTheFileIntoItsGettersWithDefaultsForTheRest(@TempDir File dir) throws Exception
	{
		File file = new File(dir, "xstudio.conf");
		Files.writeString(file.toPath(), "database.type=MariaDB\ndatabase.server=127.0.0.1:3306\ndatabase.name=xstudio\n"
				+ "database.username=root\ndatabase.password=\nrest_api.base_url=http://127.0.0.1:8080/zenrano/api\n"
				+ "smtp.host=127.0.0.1\nsmtp.port=3025\nldap.enabled=true\nrisk.limit_high=1500\nsmart.limit_good=oops\n");
		CApplicationConfProperties settings = new CApplicationConfProperties(file.getPath());

		assertTrue(settings.isValid());
		assertEquals("MariaDB", settings.getDatabaseType());
		assertEquals("127.0.0.1:3306", settings.server);
		// An empty value after the equals sign stays an empty string.
		assertEquals("", settings.getPassword());
		assertEquals("http://127.0.0.1:8080/zenrano/api", settings.getRestApiBaseUrl());
		assertEquals("3025", settings.getSmtpPort());
		assertTrue(settings.isLdapEnabled());
		assertFalse(settings.isSshTunnelingEnabled());
		assertEquals(1500, settings.getRiskLimitHigh());
		// smart.limit_good=oops is not a number, so the getter falls back to 300.
		assertEquals(300, settings.getSmartLimitGood());
		// Neither key appears in the file, so both values come from defaults.
		assertEquals("None", settings.getSmtpSecureConnection());
		assertEquals("Database", settings.getAttachmentsStorageType());

		file.delete();
		Files.writeString(new File(dir, "partial.conf").toPath(), "database.type=MariaDB\n");
		assertFalse(new CApplicationConfProperties(new File(dir, "partial.conf").getPath()).isValid());
		CApplicationConfProperties missing = new CApplicationConfProperties(file.getPath());
		// With no file at all the properties are null and the settings invalid, while a file
		// holding only database.type loads but is still invalid.
		assertNull(missing.getProperties());
		assertFalse(missing.isValid());
	}

	@Test
	void readsEachConnectorUnderItsIndex(@TempDir File dir) throws Exception
	{
		File file = new File(dir, "bugtracking.conf");
		Files.writeString(file.toPath(), "nb_connectors=2\nselection.0=Integrated\nselection.1=Redmine (REST)\n"
				+ "url_xml_rpc_server.1=http://127.0.0.1:3000\nusername.1=admin\npassword.1=secret\nshow_os_field.0=true\n");
		CBugTrackingConfProperties bugTracking = new CBugTrackingConfProperties(file.getPath());

		assertEquals(2, bugTracking.nbConnectors);
		assertEquals("Redmine (REST)", bugTracking.bugTrackingSelection[1]);
		assertEquals("http://127.0.0.1:3000", bugTracking.urlXmlRpcServer[1]);
		// Connector 0 has no URL key, so its slot holds an empty string; show_os_field reads false
		// where it is absent.
		assertEquals("", bugTracking.urlXmlRpcServer[0]);
		assertEquals("secret", bugTracking.getPassword(1));
		assertTrue(bugTracking.doesShowOsField(0));
		assertFalse(bugTracking.doesShowOsField(1));
	}
}
