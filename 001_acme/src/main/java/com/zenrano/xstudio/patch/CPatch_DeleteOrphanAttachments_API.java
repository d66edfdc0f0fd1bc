/*
 * Finds attachment files on the SMB repository that no database row references, and deletes them
 * on request. The constructor does all the scanning. After an administrator check it lists the
 * repository files and collects referenced '<PREFIX>_<id>' keys from 17 tables into referencedIds,
 * adding 'FL_<id>' keys from images embedded in many description texts. Each listed file whose
 * prefix-and-id part is missing goes into orphanFiles, except FL_ files and names without two
 * underscores. run must then be called on the same instance: it deletes each orphan unless dryRun
 * is set and returns an API message with the count.
 */
package com.zenrano.xstudio.patch;

import acme.AppContext;
import acme.ConnectionRecovery;
import acme.ExportScope;
import com.zenrano.xapiserver.ApiResponses;
import acme.ReportExportable;
import acme.ServiceLocator;

import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CPatch_DeleteOrphanAttachments_API implements ReportExportable {

  /**
   * True only when an administrator passes a dryRunString that Boolean.parseBoolean reads as true.
   * In dry run the scan still lists orphans, but run deletes nothing.
   */
  boolean dryRun = false;

  /**
   * Parallel to tablePrefixes, with 17 entries each. The scan loop reads tablePrefixes[i] for
   * every index of this array, so both arrays must keep the same length and order.
   */
  static final String[] tableNames = new String[]{"table_asset", "table_camp",
                                                  "table_case",
                                                  "table_category",
                                                  "table_company",
                                                  "table_def_int",
                                                  "table_exec",
                                                  "table_expl",
                                                  "table_folder",
                                                  "table_project",
                                                  "table_req_int",
                                                  "table_sess",
                                                  "table_spec",
                                                  "table_sprint",
                                                  "table_sut",
                                                  "table_task", "table_test"};

  /**
   * The prefix at index i is paired with the table at the same index, e.g. table_exec (index 6)
   * with TCE_.
   */
  static final String[] tablePrefixes = new String[]{"A_", "C_", "TC_", "CT_",
    "CM_", "D_", "TCE_", "ES_", "FL_", "PR_", "R_", "CS_", "S_", "SP_",
    "SU_", "TA_", "T_"};

  /**
   * Shared by the table scan and the embedded-image passes. Entries are '<PREFIX>_<id>' strings
   * from tables and 'FL_<id>' strings from images. Table keys are added with addAll, so duplicates
   * across tables are kept; contains is a linear search.
   */
  Vector referencedIds = new Vector();

  /**
   * Stays null unless the constructor completes the full scan; run treats null as nothing to
   * delete.
   */
  Vector orphanFiles;
  /**
   * Set just before the repository listing; run logs how many milliseconds after this moment
   * deletion starts.
   */
  long scanStartTime;

  /**
   * Reads the session attributes filtered_team_ids or team_ids (a Vector of Integer team ids) and
   * user_id (a String), then runs the whole scan described above. All work and all early exits
   * happen here, before run is called.
   */
  public CPatch_DeleteOrphanAttachments_API(HttpSession session,
                                            String dryRunString) {

    CTraceUtils.trace((short) 3, AppContext.logLevel,
                      true, "[sql query eng ]  ",
                      "instanciating CPatch_DeleteOrphanAttachments_API...");

    // this patch can be run in dry run mode
    if (ApiResponses.checkBooleanParameter("dryRun", dryRunString) != null) {
      // A non-null result from checkBooleanParameter is only logged. The constructor continues,
      // and dryRun is decided further down from the raw string.
      CTraceUtils.trace((short) 2,
                        AppContext.logLevel, true,
                        "[sql query eng ]  ",
                        "dryRun parameter not provided");
    }

    // retrieve team ids from session
    Vector teamIds = (Vector)session.getAttribute("filtered_team_ids");
    // An empty filtered list falls back to the full team list, just as a missing one does.
    if (teamIds == null || teamIds.isEmpty()) {
      teamIds = (Vector)session.getAttribute("team_ids");
    }
    // Access below is granted when Integer 10 is among the team ids or the user id string equals
    // "10"; either one is enough.
    String userId = (String)session.getAttribute("user_id");

    // only Administrator is allowed to execute this patch
    if (!teamIds.contains(Integer.valueOf(10))
        && !userId.equals("10")) {

      // A non-administrator gets only this trace. orphanFiles stays null, so a later run deletes
      // nothing.
      CTraceUtils.trace((short) 1,
                        AppContext.logLevel, true,
                        "[sql query eng ]  ",
                        "This function is only available to administrators");

    } else {

      // dry run flag
      if (dryRunString != null) {
        // parseBoolean yields true only for "true" in any letter case, so text such as "yes" or
        // "1" leaves dry run off.
        dryRun = Boolean.parseBoolean(dryRunString);
      }

      // repository must be SAMBA
      if (AppContext.smbFactory == null) {
        CTraceUtils.trace((short) 3,
                          AppContext.logLevel, true,
                          "[sql query eng ]  ",
                          "No SMB repository configured");
        // Returning here leaves orphanFiles null and scanStartTime at 0, so run reports zero
        // deletions.
        return;
      }

      // marks the start time of the scan
      scanStartTime = System.currentTimeMillis();

      // list the files from SAMBA repository
      String[] filesList = new String[0];
      if (AppContext.smbFactory != null) {
        filesList = AppContext.smbFactory.listfiles();
      }
      CTraceUtils.trace((short) 3, AppContext.logLevel,
                        true, "[sql query eng ]  ",
                        "[healAttachments][DEBUG TCE] scan started at "
                        + scanStartTime
                        + " - number of files found on SMB disk = "
                        + filesList.length);

      // collect the attachment ids referenced in each table
      for (int i = 0; i < tableNames.length; i++) {
        // Index i selects a table and its prefix together, e.g. i = 6 gives table_exec and TCE_.
        String tableName = tableNames[i];
        String tablePrefix = tablePrefixes[i];

        String xmlData = null;
        if (AppContext.smbFactory != null) {
          xmlData =
            (ServiceLocator.getSelectEngine()).fetchTableXml(tableName, "0", "2");
        }

        // the referenced ids are the keys of the parsed table
        Vector referencedIdsTmp = new Vector(
          ConnectionRecovery.parseXmlPrefixedIdHashtable(xmlData, tablePrefix).keySet());
        CTraceUtils.trace((short) 3,
                          AppContext.logLevel, true,
                          "[sql query eng ]  ",
                          "[healAttachments][DEBUG TCE] table " + tableName
                          + " (prefix " + tablePrefix + "): "
                          + referencedIdsTmp.size()
                          + " attachment(s) referenced in DB = "
                          + referencedIdsTmp);
        // All tables feed the one shared list. A file is kept only if its '<PREFIX>_<id>' part
        // equals one of these strings exactly, so the prefixes used here must match the file name
        // prefixes.
        referencedIds.addAll(referencedIdsTmp);
      }
      CTraceUtils.trace((short) 3, AppContext.logLevel,
                        true, "[sql query eng ]  ",
                        "[healAttachments][DEBUG TCE] total referenced ids after DB scan (before embedded images pass) = "
                        + referencedIds.size());

      // also add embedded images identifiers
      collectEmbeddedImageIds(
        (ServiceLocator.getSelectEngine()).requirementDescriptions(),
        "REQUIREMENT DESCRIPTIONS", "R_");
      // Each pass parses the XML text returned by the select engine and adds 'FL_<id>' to
      // referencedIds for every numeric id found inside an [img] tag.
      collectEmbeddedImageIds(
        (ServiceLocator.getSelectEngine()).specificationDescriptions(),
        "SPECIFICATION DESCRIPTIONS", "S_");
      collectEmbeddedImageIds(
        (ServiceLocator.getSelectEngine()).categoryDescriptions(),
        "CATEGORY DESCRIPTIONS", "CT_");
      collectEmbeddedImageIds(
        (ServiceLocator.getSelectEngine()).testPrerequisites(),
        "TEST PREREQUISITES", "T_");
      collectEmbeddedImageIds(
        (ServiceLocator.getSelectEngine()).testScopes(), "TEST SCOPES",
        "T_");
      collectEmbeddedImageIds(
        (ServiceLocator.getSelectEngine()).testcaseDescriptions(),
        "TESTCASE DESCRIPTIONS", "TC_");
      // The testcase procedure pass uses the other collector. Its content is itself XML, so only
      // the description attributes inside it are scanned.
      collectEmbeddedImageDescriptionIds(
        (ServiceLocator.getSelectEngine()).testcaseProcedure(),
        "TESTCASE PROCEDURE", "TC_");
      collectEmbeddedImageIds(
        (ServiceLocator.getSelectEngine()).reusableTestcaseDescriptions(),
        "REUSABLE TESTCASE DESCRIPTIONS", "RT_");
      collectEmbeddedImageIds(
        (ServiceLocator.getSelectEngine()).reusableTestcaseProcedure(),
        "REUSABLE TESTCASE PROCEDURE", "RT_");
      collectEmbeddedImageIds(
        (ServiceLocator.getSelectEngine()).explorationCharters(),
        "EXPLORATORY SESSION CHARTERS", "ES_");
      collectEmbeddedImageIds(
        (ServiceLocator.getSelectEngine()).explorationNotes(),
        "EXPLORATORY SESSION NOTES", "ES_");
      collectEmbeddedImageIds(
        (ServiceLocator.getSelectEngine()).campaignDescriptions(),
        "CAMPAIGN DESCRIPTIONS", "C_");
      collectEmbeddedImageIds(
        (ServiceLocator.getSelectEngine()).campaignSessionIntroductions(),
        "CAMPAIGN SESSION INTRODUCTIONS", "CS_");
      collectEmbeddedImageIds(
        (ServiceLocator.getSelectEngine()).campaignSessionConclusions(),
        "CAMPAIGN SESSION CONCLUSIONS", "CS_");
      collectEmbeddedImageIds(
        (ServiceLocator.getSelectEngine()).campaignSessionContexts(),
        "CAMPAIGN SESSION CONTEXTS", "CS_");
      collectEmbeddedImageIds(
        (ServiceLocator.getSelectEngine()).defectDescriptions(),
        "DEFECT DESCRIPTIONS", "D_");
      collectEmbeddedImageIds(
        (ServiceLocator.getSelectEngine()).defectStepsToReproduce(),
        "DEFECT STEPS TO REPRODUCE", "D_");
      collectEmbeddedImageIds(
        (ServiceLocator.getSelectEngine()).folderDescriptions(),
        "FOLDER DESCRIPTIONS", "FL_");
      collectEmbeddedImageIds(
        (ServiceLocator.getSelectEngine()).agentDescriptions(),
        "AGENT DESCRIPTIONS", "AG_");
      collectEmbeddedImageIds(
        (ServiceLocator.getSelectEngine()).assetDescriptions(),
        "ASSET DESCRIPTIONS", "A_");
      collectEmbeddedImageIds(
        (ServiceLocator.getSelectEngine()).projectDescriptions(),
        "PROJECT DESCRIPTIONS", "PR_");
      collectEmbeddedImageIds(
        (ServiceLocator.getSelectEngine()).scheduleDescriptions(),
        "SCHEDULE DESCRIPTIONS", "SC_");
      collectEmbeddedImageIds(
        (ServiceLocator.getSelectEngine()).sprintDescriptions(),
        "SPRINT DESCRIPTIONS", "SP_");
      collectEmbeddedImageIds((ServiceLocator.getSelectEngine()).sutDescriptions(),
                              "SUT DESCRIPTIONS", "SU_");
      collectEmbeddedImageIds(
        (ServiceLocator.getSelectEngine()).sutIntroductions(),
        "SUT INTRODUCTIONS", "SU_");
      collectEmbeddedImageIds((ServiceLocator.getSelectEngine()).sutConclusions(),
                              "SUT CONCLUSIONS", "SU_");
      collectEmbeddedImageIds((ServiceLocator.getSelectEngine()).taskDescriptions(),
                              "TASK DESCRIPTIONS", "TA_");
      collectEmbeddedImageIds(
        (ServiceLocator.getSelectEngine()).formattedCustomFieldDefaultValues(),
        "FORMATTED CUSTOM FIELD DEFAULT VALUES", "CF_");
      collectEmbeddedImageIds(
        (ServiceLocator.getSelectEngine()).formattedCustomFieldValues(),
        "FORMATTED CUSTOM FIELD VALUES", "CF_");

      // make the difference between database id's and filelist
      orphanFiles = new Vector();

      // loop on files list
      String lastPrefix = "";
      // Example with TCE_42_log.txt: the first underscore at index 3 gives prefix TCE_; the second
      // at index 6 gives TCE_42 and node id 42. The file becomes an orphan unless TCE_42 is in
      // referencedIds.
      for (int i = 0; i < filesList.length; i++) {
        String attachmentFileName = filesList[i];
        // discard the Folder files that will never be deleted
        if (!attachmentFileName.startsWith("FL_")) {
          // what is the prefix of the file
          // note: files without "_" are skipped
          int firstUnderscore = attachmentFileName.indexOf('_');
          // Names starting with FL_ never reach this test, so FL_ files are never orphans. An
          // index of 0 (the name starts with '_') or -1 (no underscore) skips the file.
          if (firstUnderscore > 0) {
            // get the type prefix (<TYPE>_)
            String filePrefix =
              attachmentFileName.substring(0, firstUnderscore + 1);
            // get the file Id
            int secondUnderscore =
              attachmentFileName.indexOf('_', firstUnderscore + 1);
            // A name with a single underscore, such as TCE_42, has no second underscore; it is
            // skipped and never deleted.
            if (secondUnderscore > 0) {
              String filePrefixWithId =
                attachmentFileName.substring(0, secondUnderscore);
              // get the node Id (<TYPE>_<id>_<name>)
              String nodeId = attachmentFileName.substring(firstUnderscore +
                1, secondUnderscore);
              // files not referenced in DB are orphans
              if (!referencedIds.contains(filePrefixWithId)) {
                // Only TCE_ files get per-file traces: orphans at level 2 here, kept files at
                // level 4 below.
                if ("TCE_".equals(filePrefix)) {
                  CTraceUtils.trace((short) 2,
                                    AppContext.logLevel, true,
                                    "[sql query eng ]  ",
                                    "[healAttachments][DEBUG TCE] ORPHAN "
                                    + attachmentFileName
                                    + " (filePrefix=" + filePrefixWithId
                                    + ", nodeId=" + nodeId
                                    + ") -> NOT found in referenced ids, "
                                    + "will be marked for deletion (dryRun="
                                    + dryRun + ")");
                }
                // Added even in dry run; the dryRun flag is applied only in run.
                orphanFiles.add(attachmentFileName);
              } else {
                if ("TCE_".equals(filePrefix)) {
                  CTraceUtils.trace((short) 4,
                                    AppContext.logLevel, true,
                                    "[sql query eng ]  ",
                                    "[healAttachments][DEBUG TCE] KEEP  "
                                    + attachmentFileName
                                    + " (filePrefix=" + filePrefixWithId
                                    + ", nodeId=" + nodeId
                                    + ") -> found in referenced ids");
                }
                // remember the last known prefix
                if (!filePrefix.equals(lastPrefix)) {
                  // lastPrefix only moves to a prefix of a kept file that ExportScope.lookupScope
                  // accepts.
                  if (ExportScope.lookupScope(filePrefix) != null) {
                    lastPrefix = filePrefix;
                  }
                }
              }
            } // no else
          } // no else
        }
      }
      CTraceUtils.trace((short) 3, AppContext.logLevel,
                        true, "[sql query eng ]  ",
                        "[healAttachments][DEBUG TCE] number of orphan files computed: "
                        + orphanFiles.size() + " -> " + orphanFiles);
    }
  }

  /**
   * Works from the orphanFiles list built by the constructor. It returns "Number of files deleted:
   * n" through ApiResponses.valueResponse under the key "message". n counts deleteFile calls only,
   * so it is 0 in dry run, when orphanFiles is null, or when no SMB factory is set.
   */
  public String run() {

    CTraceUtils.trace((short) 3, AppContext.logLevel,
                      true, "[sql query eng ]  ",
                      "running CPatch_DeleteOrphanAttachments_API...");
    // When the constructor returned before scanning, scanStartTime is still 0, so this value is
    // the current epoch time in milliseconds.
    long elapsed = System.currentTimeMillis() - scanStartTime;
    CTraceUtils.trace((short) 3, AppContext.logLevel,
                      true, "[sql query eng ]  ",
                      "[healAttachments][DEBUG TCE] run() starting "
                      + elapsed + " ms after the scan - "
                      + (orphanFiles == null ? 0 : orphanFiles.size())
                      + " file(s) to process, dryRun=" + dryRun);

    // loop on orphan files list
    int nb = 0;
    if (orphanFiles != null && orphanFiles.size() > 0) {
      Iterator it = orphanFiles.iterator();
      while (it.hasNext()) {
        String fileName = (String)it.next();
        // The SMB factory is checked for each file; without one, every orphan only produces a
        // warning trace.
        if (AppContext.smbFactory != null) {
          // delete the file when the repository is set to "SMB"
          if (!dryRun) {
            CTraceUtils.trace((short) 3,
                              AppContext.logLevel, true,
                              "[sql query eng ]  ",
                              "--> deleting " + fileName +
              (fileName.startsWith("TCE_")
               ? (" [DEBUG TCE] elapsedSinceScanMillis=" + elapsed)
               : ""));
            // nb is incremented after each deleteFile call without checking its outcome.
            AppContext.smbFactory.deleteFile(fileName);
            ++nb;
          }
        } else {
          CTraceUtils.trace((short) 2,
                            AppContext.logLevel, true,
                            "[sql query eng ]  ", "Null samba factory!");
        }
      }
    }

    // operation performed successfully !
    return ApiResponses.valueResponse("Number of files deleted: " +
                                              nb, "message");
  }

  /**
   * Walks every //object node of the XML string and scans its text or CDATA content for [img]
   * tags. getEmbeddedImagesReferencedIds then adds the FL_<id> entries to referencedIds. Each
   * object must carry id, data_id and revision attributes, because getNamedItem is dereferenced
   * directly.
   */
  private void collectEmbeddedImageIds(String log, String objectType,
                                       String projectId) {

    // parse the resultset
    NodeList aNodeList =
      CXmlDocumentFactory.getNodeObjListFromXPath(
        CXmlDocumentFactory.createXMLDoc(log), "//object");

    for (int i = 0; i < aNodeList.getLength(); i++) {

      Node aNode = aNodeList.item(i);

      String anId = aNode.getAttributes().getNamedItem("id").getNodeValue();
      String dataId =
        aNode.getAttributes().getNamedItem("data_id").getNodeValue();
      String revision =
        aNode.getAttributes().getNamedItem("revision").getNodeValue();
      int dummyId = 0;
      int dummyRevision = 0;

      // A non-numeric data_id or revision is tolerated; the parsed values then stay 0.
      try {
        dummyId = Integer.parseInt(dataId);
        dummyRevision = Integer.parseInt(revision);
      } catch (NumberFormatException e) {
        // ignored
      }
      String description =
        CXmlDocumentFactory.getNodeTextOrCDataContent(aNode);

      // A tag at the very start of the content still passes, since "img]" then sits at index 1.
      if (description.indexOf("img]") > 0) {
        // extract the ids of embedded images
        getEmbeddedImagesReferencedIds(description, 0, new Vector());
      }
    }
  }

  /**
   * Uses the same object walk as collectEmbeddedImageIds, but each object's content is parsed as
   * XML. All description attribute values are joined with newlines, and that combined text is
   * scanned for [img] tags.
   */
  private void collectEmbeddedImageDescriptionIds(String log, String objectType,
      String projectId) {

    // parse the resultset
    NodeList aNodeList =
      CXmlDocumentFactory.getNodeObjListFromXPath(
        CXmlDocumentFactory.createXMLDoc(log), "//object");

    for (int i = 0; i < aNodeList.getLength(); i++) {
      Node aNode = aNodeList.item(i);

      String anId = aNode.getAttributes().getNamedItem("id").getNodeValue();
      String dataId =
        aNode.getAttributes().getNamedItem("data_id").getNodeValue();
      String revision =
        aNode.getAttributes().getNamedItem("revision").getNodeValue();
      int dummyId = 0;
      int dummyRevision = 0;

      try {
        dummyId = Integer.parseInt(dataId);
        dummyRevision = Integer.parseInt(revision);
      } catch (NumberFormatException e) {
        // ignored
      }
      String xmlString = CXmlDocumentFactory.getNodeTextOrCDataContent(aNode);

      //no need to parse all xml
      //check there is embedded img
      if (xmlString.indexOf("img]") > 0) {

        NodeList xmlNL = CXmlDocumentFactory.getNodeObjListFromXPath(
          CXmlDocumentFactory.createXMLDoc(xmlString), "//@description");
        StringBuffer sb = new StringBuffer();
        for (int j = 0; j < xmlNL.getLength(); j++) {
          sb.append(xmlNL.item(j).getNodeValue() + "\n");
        }
        Vector imageIds = new Vector();
        getEmbeddedImagesReferencedIds(sb.toString(), 0, imageIds);
      }
    }
  }

  /**
   * Recursively scans htmlContent from startPos, pairing the first [img] and the first [/img]
   * found at or after that position. The tag content must start with a numeric id followed by '_'.
   * For "[img]15_shot.png[/img]" it records 15 in imageIds and FL_15 in referencedIds, each only
   * once. Null or empty content returns at once.
   */
  public void getEmbeddedImagesReferencedIds(String htmlContent, int startPos,
                                             Vector imageIds) {

    // we need to parse the content and pickup image ids
    if (htmlContent == null || htmlContent.length() == 0) {
      return;
    }

    int beginPos = htmlContent.indexOf("[img]", startPos);
    int endPos = htmlContent.indexOf("[/img]", startPos);

    // With beginPos 0 the condition needs endPos of at least 5, where the content starts, so empty
    // tag content is accepted. If the first [/img] comes before the first [img], the scan stops
    // and no later tag is examined.
    if (beginPos >= 0 && endPos >= 0 && beginPos < endPos - 4) {
      // a valid image tag exists in the html content
      String imgContent = htmlContent
        .substring(beginPos + "[img]".length(), endPos);
      String idString = "";
      int startid = 0;

      int fileIdPos = imgContent.indexOf("_");
      // Content without '_' records nothing, but the scan still moves on to the next tag.
      if (fileIdPos >= 0) {
        idString = imgContent.substring(startid, fileIdPos);
        // parseInt rejects text such as "abc" or values beyond int range; such tags are skipped.
        try {
          int id = Integer.parseInt(idString);

          if (!imageIds.contains(Integer.valueOf(id))) {
            imageIds.add(Integer.valueOf(id));
          }
          String prefixedId = "FL_" + id;
          if (!referencedIds.contains(prefixedId)) {
            referencedIds.add(prefixedId);

          }
        } catch (NumberFormatException e) {
          // non-numeric ids are ignored
        }
      }

      // The scan resumes at endPos + 4, inside the closing tag just matched, and only when at
      // least one character follows that tag. Each tag adds one stack frame.
      if (endPos + 5 < htmlContent.length() - 1) {
        getEmbeddedImagesReferencedIds(htmlContent, endPos + 4, imageIds);
      }

    }
  }
}
