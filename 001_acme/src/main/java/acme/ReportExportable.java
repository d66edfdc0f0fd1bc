package acme;

import java.io.File;

import com.zenrano.xcommon.utils.CLocalizationUtils;

/**
 * Constants shared by the server classes: the server's temporary folder (emptied at start by
 * ConnectionRecovery.initTempFolder, attachments and reports are written under it) and the
 * display names of the languages a user can choose.
 */
public interface ReportExportable
{
	String tempFolder = System.getProperty("java.io.tmpdir") + File.separator + "acme_server";

	String[] LANGUAGE_NAMES = {
		CLocalizationUtils.EN_EN_LANGUAGE, CLocalizationUtils.FR_FR_LANGUAGE, CLocalizationUtils.IT_IT_LANGUAGE,
		CLocalizationUtils.ES_ES_LANGUAGE, CLocalizationUtils.DE_DE_LANGUAGE, CLocalizationUtils.ZH_CN_LANGUAGE,
		CLocalizationUtils.PL_PL_LANGUAGE, CLocalizationUtils.NL_NL_LANGUAGE, CLocalizationUtils.KO_KR_LANGUAGE,
		CLocalizationUtils.AR_AR_LANGUAGE };
}
