/*
 * Refreshes per-date statistics records and prepares a background statistics run.
 * updateDefectHistory and updateSutStats each compute an XML snapshot, then update the record
 * already stored for that date or insert a new one, so repeated calls on one date keep a single
 * record. cleanAndStartStats prunes the shared task registry and session map and clears password
 * reset tokens. It then gathers categories, per-connector folder or project ids and SUT ids, and
 * starts a StatisticsThread built from them.
 */
package acme;

import com.zenrano.xapiserver.CServer;
import com.zenrano.xapiserver.LongTask;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StatsActions implements ReportExportable, IConstants, IConstantsThread {
	/**
	 * Only the first id in folderIds keys the stored record: connector type 1 computes from the
	 * whole list, the other listed types from that one folder. Any other type leaves historyXml
	 * null and nothing is written.
	 */
	public static void updateDefectHistory(int connectorIndex, short historyType, ArrayList folderIds, String date) {
		int folderId = ((Integer) folderIds.get(0)).intValue();
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[actions       ]  ", "updating defect history type " + historyType + " for connector " + connectorIndex + " folder " + folderId + " from folder(s) " + folderIds + "...");
		String historyXml = null;
		switch (AppContext.bugTrackingConnectorTypes[connectorIndex]) {
		case 1:
			historyXml = ServiceLocator.getSelectEngine().computeDefectHistory(connectorIndex, historyType, folderIds);
			break;
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			historyXml = ServiceLocator.getIssueReport(connectorIndex).computeConnectorDefectHistory(connectorIndex, historyType, folderId);
			break;
		}
		if (historyXml == null)
			return;
		String existingRecord = ServiceLocator.getSelectEngine().findDefectHistoryOnDate(connectorIndex, historyType, folderId, date);
		// A non-empty result means a record already exists for this date and is updated in place;
		// otherwise a new one is inserted.
		if (existingRecord.length() > 0) {
			ServiceLocator.getThreadUtils().updateDefectFolderStats(connectorIndex, historyType, folderId, existingRecord, date, historyXml);
		} else {
			ServiceLocator.getAttachmentManager().insertDefectContainerStats(connectorIndex, historyType, folderId, date, historyXml);
		}
	}

	/**
	 * Coverage is computed with the caller's session, then stored with the same by-date
	 * update-or-insert rule as the defect history.
	 */
	public static void updateSutStats(HttpSession session, short statType, int itemId, String date) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[actions       ]  ", "updating SUT stats for item " + itemId + "...");
		String coverageXml = ServiceLocator.getSelectEngine().getCoverageXml(session, statType, itemId);
		String existingRecord = ServiceLocator.getSelectEngine().findSutStatOnDate(statType, itemId, date);
		if (existingRecord.length() > 0) {
			ServiceLocator.getThreadUtils().updateSutContainerStats(statType, itemId, existingRecord, date, coverageXml);
		} else {
			ServiceLocator.getAttachmentManager().insertSutContainerStats(statType, itemId, date, coverageXml);
		}
	}

	/**
	 * Drops tasks older than twelve hours along with every request pointing at them, and clears
	 * all forgotten-password tokens. It then gathers the categories, the folder or project ids for
	 * each connector and the SUT ids. A new StatisticsThread is built from these.
	 */
	public static void cleanAndStartStats() {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread stats  ]  ", "- cleaning expired tasks/requests...");
		Iterator taskIterator = AppContext.registry.entrySet().iterator();
		while (taskIterator.hasNext()) {
			Map.Entry taskEntry = (Map.Entry) taskIterator.next();
			LongTask task = (LongTask) taskEntry.getValue();
			// tasks older than 12 hours are expired
			if (task.getTimestamp() < CCalendarUtils.getCurrentTimeMillis() - 43200000L) {
				String taskKey = (String) taskEntry.getKey();
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread stats  ]  ", "removing expired task " + taskKey + "...");
				// Removing through the iterator lets the registry be pruned while it is being
				// walked.
				taskIterator.remove();
				if (taskKey != null) {
					// Every session map entry whose value equals the removed task key goes too;
					// the values are cast to String.
					Iterator requestIterator = AppContext.sessionMap.entrySet().iterator();
					while (requestIterator.hasNext()) {
						Map.Entry requestEntry = (Map.Entry) requestIterator.next();
						if (((String) requestEntry.getValue()).equals(taskKey)) {
							String requestKey = (String) requestEntry.getKey();
							CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread stats  ]  ", "removing expired request " + requestKey + "...");
							requestIterator.remove();
						}
					}
				}
			}
		}
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread stats  ]  ", "- cleaning expired token for forgotten password...");
		// Tokens are cleared regardless of their age.
		CServer.forgottenPasswordTokens.removeAllElements();
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread stats  ]  ", "- preparation for categorie's stats...");
		String xml = ServiceLocator.getSelectEngine().getCategoryList();
		NodeList categories = CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(xml).getFirstChild(), "category");
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread stats  ]  ", "- preparation for defect's stats (XStudio.web)...");
		HashMap childFolderMap = new HashMap();
		HashMap idsByConnector = new HashMap();
		// Each connector index gets an entry in idsByConnector, with an empty list for types not
		// listed below.
		for (int j = 0; j < AppContext.bugTrackingPropsAlt.nbConnectors; j++) {
			ArrayList ids = new ArrayList();
			switch (AppContext.bugTrackingConnectorTypes[j]) {
			case 1:
				// The list held under key 7 in the descendant map is taken and 7 is appended to
				// it, so the map's own list is changed.
				childFolderMap = ServiceLocator.getSpecificationTreeBuilder().buildDescendantMap();
				ids = (ArrayList) childFolderMap.get(Integer.valueOf(7));
				ids.add(Integer.valueOf(7));
				break;
			case 5:
			case 7:
			case 8:
			case 10:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				try {
					// Project ids come from the id attribute of each project element; an exception
					// stops the rest for this connector, but ids already added are kept.
					xml = ServiceLocator.getIssueReport(j).getTitle();
					NodeList projectNodes = CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(xml).getFirstChild(), "//project");
					for (int k = 0; k < projectNodes.getLength(); k++) {
						Node projectNode = projectNodes.item(k);
						NamedNodeMap attributes = projectNode.getAttributes();
						Node idNode = attributes.getNamedItem("id");
						ids.add(Integer.valueOf(Integer.parseInt(idNode.getNodeValue())));
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				break;
			}
			idsByConnector.put(Integer.valueOf(j), ids);
		}
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread stats  ]  ", "- preparation for sut's stats...");
		xml = ServiceLocator.getSelectEngine().listSutsWithFolders();
		// SUT ids come from the id attribute of each object in the listing.
		Vector sutIds = CConversionUtils.xmlObjectsToIntegerVector(xml, "id");

		// The thread gets null as its first argument and the three collections gathered above.
		StatisticsThread statsThread = new StatisticsThread(null, categories, idsByConnector, sutIds);
		statsThread.start();
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread stats  ]  ", "- returning from CActions's thread starts...");
	}
}
