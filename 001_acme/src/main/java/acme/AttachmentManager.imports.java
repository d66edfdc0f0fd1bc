/*
 * Turns a spreadsheet or XML file into imported items and answers with an XML response of counts.
 * importUploadedFile works on a file already on disk: it picks an importer by format and import
 * type and deletes the upload by name once the import returns. importPackageFromExcel first
 * downloads a spreadsheet from a URL into a temporary file. It takes the owner, team ids and
 * localization from the HTTP session, runs the importer for the type, and removes the temporary
 * file on every exit once the file exists. Each call builds its own importer, runs it once on the
 * current thread and reads that importer's public counters.
 */
package acme;

// The two upload imports of AttachmentManager that nothing calls. They need the importer classes of import
// types 2-4, 6, 7, 9, 10, 20-25 and the XML importers, which exist nowhere and whose sheet layouts nothing in
// the code describes, so this piece stays out of the build (see the README).

import java.io.File;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import com.zenrano.xapiserver.ApiResponses;
import com.zenrano.xapiserver.CXMLUtils;
import com.zenrano.xapiserver.LongTask;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.utils.CTraceUtils;

/**
 * The class has no fields, so each call depends only on its arguments, the session it is given and
 * the shared AppContext.
 */
public class AttachmentManager
{
	/**
	 * Import an uploaded data file (Excel or XML) and delete it once imported.
	 * 
	 * @param uploadedDataFile the uploaded file
	 * @param uploadedFileName the name under which the file was uploaded
	 * @param fileSize the size of the file (logged only)
	 * @param importType the kind of items to import
	 * @param importFormat 1 for Excel, 2 for XML
	 * @param oldVersionsFlag the conflict resolution mode
	 * @param longTask not used by this method
	 * @param fileOwnerName the owner of the file
	 * @param colsDescriptions the column descriptions
	 * @param loc the localization
	 * @return the import result response, or an error response for an unknown type or format
	 */
	public String importUploadedFile(File uploadedDataFile,String uploadedFileName,int fileSize, short importType, short importFormat, short oldVersionsFlag, LongTask longTask, String fileOwnerName, Vector colsDescriptions, CLocalization loc)
	{
		// fileSize is used only in this log line and is never checked against the file.
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "uploading data file name=" + uploadedFileName + " size=" + fileSize + " type=" + importType + " format=" + importFormat +" conflictResolution=" + oldVersionsFlag + "...");

		// resultStr feeds only the log lines; each branch returns a response built again from the
		// importer's counters, not this variable.
		String resultStr = "";
		
		if(importFormat == 1)
		{
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "starting import from Excel...");

			// Rows are counted on sheet 0 before the type is checked, so the count runs even for
			// an unknown type. Every importer then gets that sheet with the range 0 to nbRows.
			int nbRows = ExcelSheetCounter.countRows(uploadedDataFile, 0);
			// Every known type follows the same steps. It runs the importer, builds and logs the
			// response, and deletes the upload by its name. It then returns a second response
			// built from the same counters. The file is deleted only after the import returns, so
			// an exception from an importer leaves the file in place and reaches the caller.
			switch (importType)
			{
			// Types 1 to 4, 6, 7 and 20 to 25 pass their counters in the order inserted, failure,
			// version, error, and they differ only in the importer class and the trailing code.
			case 1:
			{
				// Besides the file, sheet and row range, each Excel importer receives the conflict
				// mode, owner, column descriptions, localization and "10" unchanged from this
				// call.
				ExcelImporter impThread1 = new ExcelImporter(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName, colsDescriptions, loc, "10");
				// importSheet is called directly, and its counters are read right after it
				// returns.
				impThread1.importSheet();
				// The trailing code depends on the type: 2 for types 1 and 20, 4 for types 2, 21,
				// 23 and 24, 5 for types 3, 22 and 25, 7 for types 4 and 10, 8 for type 5, 9 for
				// type 6, 12 for type 7 and 1 for type 9. Type 8 passes none.
				resultStr = ApiResponses.buildResponse(impThread1.insertedCount, impThread1.failureCount, impThread1.versionCount, impThread1.errorCount, (short) 2);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				// The upload is deleted through the factory by uploadedFileName, not through the
				// uploadedDataFile handle.
				AppContext.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread1.insertedCount, impThread1.failureCount, impThread1.versionCount, impThread1.errorCount, (short) 2);
			}
			case 2:
			{
				ExcelImporterType2 impThread2 = new ExcelImporterType2(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName,colsDescriptions, loc, "10");
				impThread2.importSheet();
				resultStr = ApiResponses.buildResponse(impThread2.insertedCount, impThread2.failureCount, impThread2.versionCount, impThread2.errorCount, (short) 4);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				AppContext.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread2.insertedCount, impThread2.failureCount, impThread2.versionCount, impThread2.errorCount, (short) 4);
			}
			case 3:
			{
				ExcelImporterType3 impThread3 = new ExcelImporterType3(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName,colsDescriptions, loc, "10");
				impThread3.importSheet();
				resultStr = ApiResponses.buildResponse(impThread3.insertedCount, impThread3.failureCount, impThread3.versionCount, impThread3.errorCount, (short) 5);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				AppContext.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread3.insertedCount, impThread3.failureCount, impThread3.versionCount, impThread3.errorCount, (short) 5);
			}
			case 4:
			{			
				ExcelImporterType4 impThread4 = new ExcelImporterType4(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName,colsDescriptions, loc, "10");
				impThread4.importSheet();
				resultStr = ApiResponses.buildResponse(impThread4.insertedCount, impThread4.failureCount, impThread4.versionCount, impThread4.errorCount, (short) 7);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				AppContext.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread4.insertedCount, impThread4.failureCount, impThread4.versionCount, impThread4.errorCount, (short) 7);
			}
			case 5:
			{
				ExcelImportThread impThread5 = new ExcelImportThread(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName, colsDescriptions, loc, "10");
				impThread5.importSheet();
				// This importer has its own counters. Its success, error, skipped and warning
				// counts fill the four positions that the other types fill with inserted, failure,
				// version and error counts.
				resultStr = ApiResponses.buildResponse(impThread5.successCount, impThread5.errorCount, impThread5.skippedCount, impThread5.warningCount, (short) 8);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				AppContext.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread5.successCount, impThread5.errorCount, impThread5.skippedCount, impThread5.warningCount, (short) 8);
			}
			case 6:
			{
				ExcelImporterSix impThread6 = new ExcelImporterSix(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName, colsDescriptions, loc, "10");
				impThread6.importSheet();
				resultStr = ApiResponses.buildResponse(impThread6.insertedCount, impThread6.failureCount, impThread6.versionCount, impThread6.errorCount, (short) 9);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				AppContext.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread6.insertedCount, impThread6.failureCount, impThread6.versionCount, impThread6.errorCount, (short) 9);
			}	
			case 7:
			{
				// Type 7 answers with code 12, the largest trailing code used in this method.
				ExcelImporterSeven impThread7 = new ExcelImporterSeven(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName, colsDescriptions, loc, "10");
				impThread7.importSheet();
				resultStr = ApiResponses.buildResponse(impThread7.insertedCount, impThread7.failureCount, impThread7.versionCount, impThread7.errorCount, (short) 12);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				AppContext.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread7.insertedCount, impThread7.failureCount, impThread7.versionCount, impThread7.errorCount, (short) 12);
			}
			case 8:
			{
				ExcelTermImporter tImpThread12 = new ExcelTermImporter(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName, colsDescriptions, loc, "10");
				// Terms are imported with importTerms rather than importSheet.
				tImpThread12.importTerms();
				
				// The term import uses the overload without a trailing code, so its response
				// carries only the four counts.
				resultStr = ApiResponses.buildResponse(tImpThread12.insertedCount, tImpThread12.failedCount, tImpThread12.updatedCount, tImpThread12.skippedCount);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				AppContext.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(tImpThread12.insertedCount, tImpThread12.failedCount, tImpThread12.updatedCount, tImpThread12.skippedCount);
			}
			case 9:
			{
				ExcelImporterNine impThread9 = new ExcelImporterNine(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName, colsDescriptions, loc, "10");
				impThread9.importSheet();
				// From this type on, the counters are inserted, failed, updated and skipped, in
				// that order.
				resultStr = ApiResponses.buildResponse(impThread9.insertedCount, impThread9.failedCount, impThread9.updatedCount, impThread9.skippedCount, (short) 1);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				AppContext.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread9.insertedCount, impThread9.failedCount, impThread9.updatedCount, impThread9.skippedCount, (short) 1);		
			}
			case 10:
			{
				// Type 10 reads the same four counters as type 9 but answers with code 7, the same
				// code as type 4.
				ExcelImporterTen impThread10 = new ExcelImporterTen(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName, colsDescriptions, loc, "10");
				impThread10.importSheet();
				
				resultStr = ApiResponses.buildResponse(impThread10.insertedCount, impThread10.failedCount, impThread10.updatedCount, impThread10.skippedCount, (short) 7);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				AppContext.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread10.insertedCount, impThread10.failedCount, impThread10.updatedCount, impThread10.skippedCount, (short) 7);
			}	
			// Types 20 to 25 go back to insertedCount, failureCount, versionCount and errorCount,
			// like types 1 to 4. They do not read the failed, updated and skipped counters of
			// types 8 to 10.
			case 20:
			{	ExcelImporterType20 impThread20 = new ExcelImporterType20(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName,colsDescriptions, loc, "10");
				impThread20.importSheet();
				resultStr = ApiResponses.buildResponse(impThread20.insertedCount, impThread20.failureCount, impThread20.versionCount, impThread20.errorCount, (short) 2);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				AppContext.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread20.insertedCount, impThread20.failureCount, impThread20.versionCount, impThread20.errorCount, (short) 2);
			}
			
			case 21:
			{
				ExcelImporterType21 impThread21 = new ExcelImporterType21(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName,colsDescriptions, loc, "10");
				impThread21.importSheet();
				resultStr = ApiResponses.buildResponse(impThread21.insertedCount, impThread21.failureCount, impThread21.versionCount, impThread21.errorCount, (short) 4);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				AppContext.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread21.insertedCount, impThread21.failureCount, impThread21.versionCount, impThread21.errorCount, (short) 4);
			}
			
			case 22:
			{
				ExcelImporterType22 impThread22 = new ExcelImporterType22(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName,colsDescriptions, loc, "10");
				impThread22.importSheet();
				resultStr = ApiResponses.buildResponse(impThread22.insertedCount, impThread22.failureCount, impThread22.versionCount, impThread22.errorCount, (short) 5);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				AppContext.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread22.insertedCount, impThread22.failureCount, impThread22.versionCount, impThread22.errorCount, (short) 5);
			}
			
			case 23:
			{
				ExcelImporterType23 impThread23 = new ExcelImporterType23(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName,colsDescriptions, loc, "10");
				impThread23.importSheet();
				resultStr = ApiResponses.buildResponse(impThread23.insertedCount, impThread23.failureCount, impThread23.versionCount, impThread23.errorCount, (short) 4);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				AppContext.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread23.insertedCount, impThread23.failureCount, impThread23.versionCount, impThread23.errorCount, (short) 4);
			}
			
			case 24:
			{
				ExcelImporterType24 impThread24 = new ExcelImporterType24(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName,colsDescriptions, loc, "10");
				impThread24.importSheet();
				resultStr = ApiResponses.buildResponse(impThread24.insertedCount, impThread24.failureCount, impThread24.versionCount, impThread24.errorCount, (short) 4);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				AppContext.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread24.insertedCount, impThread24.failureCount, impThread24.versionCount, impThread24.errorCount, (short) 4);
			}
			
			case 25:
			{
				ExcelImporterType25 impThread25 = new ExcelImporterType25(uploadedDataFile, 0, nbRows, oldVersionsFlag, fileOwnerName,colsDescriptions, loc, "10");
				impThread25.importSheet();
				resultStr = ApiResponses.buildResponse(impThread25.insertedCount, impThread25.failureCount, impThread25.versionCount, impThread25.errorCount, (short) 5);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				AppContext.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(impThread25.insertedCount, impThread25.failureCount, impThread25.versionCount, impThread25.errorCount, (short) 5);
			}
			
			// Types 11 to 19, and any other value not listed, end up here.
			default:
			{
				// An unknown type returns before any deletion, so the uploaded file stays on disk.
				return ApiResponses.error("Wrong import type: " + importType);
			}
			}
		}
		else if(importFormat == 2)
		{
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "starting import from XML...");
			
			// Both are set only on this branch; children ends up holding the node that the
			// matching type case hands to its importer.
			Document uploadedDoc = null;
			Node children = null;
			// The whole file is read into memory as UTF-8. A leading byte order mark is stripped
			// before parsing, because one in front of the XML declaration can make the parse fail.
			String xmlStr = CFileUtils.FileToString(uploadedDataFile, "UTF-8");
			xmlStr = CXmlDocumentFactory.removeBOMIfAnyFromXmlContent(xmlStr);
			// The document is parsed before the type is checked, so an unsupported XML type still
			// reads and parses the whole file.
			uploadedDoc = CXmlDocumentFactory.createXMLDoc(xmlStr);
			// Only types 2, 3 and 4 are accepted as XML. Each reads its items from the node found
			// by the path named after its kind.
			switch (importType)
			{
			// Type 1 is valid for Excel but is rejected here, as are types 5 to 25.
			case 2:
			{
				children = CXmlDocumentFactory.getNodeFromXPath(uploadedDoc,"requirements");
				// The XML importers take the found node instead of a file and row range; the
				// conflict mode, owner, column descriptions, localization and "10" are passed
				// through as in the Excel cases.
				XmlRequirementsImporter reqImporter = new XmlRequirementsImporter(children, oldVersionsFlag, false, fileOwnerName, colsDescriptions, loc, "10");
				reqImporter.importXmlRequirements();
				// XML requirements answer with code 4, specifications with 5 and test plans with
				// 7, the same codes as Excel types 2, 3 and 4.
				resultStr = ApiResponses.buildResponse(reqImporter.insertedCount, reqImporter.failureCount, reqImporter.versionCount, reqImporter.errorCount, (short) 4);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				AppContext.localFileFactoryAlt.deleteFile(uploadedFileName);
				// As with Excel, the file is deleted only after a successful import, and the
				// returned response is built again from the same counters.
				return ApiResponses.buildResponse(reqImporter.insertedCount, reqImporter.failureCount, reqImporter.versionCount, reqImporter.errorCount, (short) 4);
			}
			case 3:
			{
				// No check is made on the node found for specifications before it goes to the
				// importer; the same holds for the other two XML types.
				children = CXmlDocumentFactory.getNodeFromXPath(uploadedDoc,"specifications");
				XmlSpecificationsImporter importThread = new XmlSpecificationsImporter(children, oldVersionsFlag, false, fileOwnerName, colsDescriptions, loc, "10");
				importThread.importXmlSpecifications();
				resultStr = ApiResponses.buildResponse(importThread.insertedCount, importThread.failureCount, importThread.versionCount, importThread.errorCount, (short) 5);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				AppContext.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(importThread.insertedCount, importThread.failureCount, importThread.versionCount, importThread.errorCount, (short) 5);
			}
			case 4:
			{
				children = CXmlDocumentFactory.getNodeFromXPath(uploadedDoc,"testplans");
				XmlTestPlansImporter importThread = new XmlTestPlansImporter(children, oldVersionsFlag, false, fileOwnerName, colsDescriptions, loc, "10");
				
				importThread.importXmlTestPlans();
				resultStr = ApiResponses.buildResponse(importThread.insertedCount, importThread.failureCount, importThread.versionCount, importThread.errorCount, (short) 7);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "returning " + resultStr);
				AppContext.localFileFactoryAlt.deleteFile(uploadedFileName);
				return ApiResponses.buildResponse(importThread.insertedCount, importThread.failureCount, importThread.versionCount, importThread.errorCount, (short) 7);
			}
			default:
			{
				// An unknown XML type returns before any deletion, so the uploaded file stays on
				// disk.
				return ApiResponses.error("Wrong import type: " + importType);
			}
			}
		}
		else
		{
			// Any format other than 1 or 2 is rejected before the file is read, and the upload is
			// left undeleted.
			return ApiResponses.error("Wrong import format: " + importFormat);
		}
	}

    /**
     * Downloads a spreadsheet from sExcelFileName, which must be a URL string, into a temporary
     * file and imports sheet 0 of it with the importer for importType; only format 1 is accepted.
     * The owner, team ids and localization come from the session attributes user_id, team_ids and
     * localization rather than from parameters. It answers with CXMLUtils.buildImportResult of the
     * inserted, failed, updated and skipped counts, or with CXMLUtils.buildError.
     */
    public String importPackageFromExcel(HttpSession session, HttpServletRequest request, String sExcelFileName, short importType, short format, short updateExisting)
    {
        // url stays null only until the parse below; a string that does not parse returns at once,
        // before any file is created.
        URL url = null;

        try
        {
            // The URL constructor throws MalformedURLException for a string with no protocol or an
            // unknown one, for example a bare local path.
            url = new URL(sExcelFileName);

        } catch (MalformedURLException err)
        {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true,
                "[thread utils  ]  ", "invalid URL ");
            // Nothing has been written to disk yet, so this return needs no cleanup.
            return CXMLUtils.buildError("invalid URL!");
        }

        // extract the file name using the separator char '/'
        //
        String sFileNameToUpload = CFileUtils
            .getFilenameOutOfAPath(sExcelFileName, '/');
        // The log shows only the name part taken from the URL, not the full URL.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
            "[thread utils  ]  ",
            "uploading package file name=" + sFileNameToUpload + " type=" +
            importType + " format=" + format + " conflictResolution=" +
            updateExisting + "...");

        // Declared outside the try so that the download, the import and the finally block below
        // all reach the same file.
        File destinationFile;

        try
        {
            // createTempFile makes a new empty file with a unique name in the system temporary
            // directory. The name is "import", then some digits, then an underscore and the name
            // part. For example, a URL ending in /plans.xls gives a name like import, digits, then
            // _plans.xls.
            destinationFile = File.createTempFile("import", "_" + sFileNameToUpload);
        } catch (IOException e)
        {
            // When creation fails no file exists, so the error returns without cleanup.
            return CXMLUtils.buildError("Couldn't create destination file");
        }

        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
            "[thread utils  ]  ",
            "destination file: " + destinationFile.getAbsolutePath());

        // download the file from the given URL
        //
        if (!CFileUtils.downloadFile(url, destinationFile))
        {
            // The finally block further down has not been entered yet, so a failed download must
            // delete the temporary file here or it would stay on disk.
            CFileUtils.deleteFile(destinationFile);
            return CXMLUtils.buildError(
                "Couldn't download the excel file");
        }

        CTraceUtils.trace((short) 3, AppContext.logLevel, true,
            "[thread utils  ]  ", "destination file upload OK");

        String sImportResult = "";

        // The try spans the whole import, so the finally block runs on every return inside it and
        // also when an importer or the row count throws.
        try
        {
        // Only format 1 is handled; any other value returns the format error at the end, after the
        // download has already happened.
        if (format == 1)
        {
            // import the package on the server
            CTraceUtils.trace((short) 3, AppContext.logLevel, true,
                "[thread utils  ]  ", "starting import from Excel...");

            // Rows are counted on sheet 0 before the type is checked, so an unknown type still
            // opens the downloaded sheet before it is rejected.
            int rows = ExcelSheetCounter.countRows(destinationFile, 0);

            // select the importer matching the import type
            switch (importType)
            {
                // Types 2, 3, 4, 8 and 21 to 25 are accepted here. Types 1, 5 to 7, 9, 10 and 20,
                // which importUploadedFile handles, fall to the default error.
                case 2:
                    {
                        // The session attributes are cast without checks. An attribute that is not
                        // set arrives at the importer as null, and one of another type throws
                        // ClassCastException here, which the finally block follows with the file
                        // deletion.
                        ExcelImporterTypeTwo importFileImp = new ExcelImporterTypeTwo(
                            destinationFile, 0, rows, updateExisting,
                            (String) session.getAttribute("user_id"),
                            (Vector) session.getAttribute("team_ids"),
                            (CLocalization) session.getAttribute("localization"), "10");

                        // importRows runs on this thread, and the counters below are read only
                        // after it returns.
                        importFileImp.importRows();

                        // The result is built twice from the same counters, once for the log and
                        // once to return, so both show the same four numbers.
                        CTraceUtils.trace((short) 3, AppContext
                            .logLevel, true, "[thread utils  ]  ",
                            "returning " + CXMLUtils
                            .buildImportResult(importFileImp.insertedCount,
                            importFileImp.failedCount, importFileImp.updatedCount,
                            importFileImp.skippedCount));

                        // delete the files
                        CFileUtils.deleteFile(destinationFile);

                        // Unlike importUploadedFile, this response carries no trailing code. For
                        // every type here, the counts go in the order inserted, failed, updated,
                        // skipped.
                        return CXMLUtils.buildImportResult(
                            importFileImp.insertedCount, importFileImp.failedCount,
                            importFileImp.updatedCount, importFileImp.skippedCount);
                    }


                // Type 3 repeats the steps of type 2 with its own importer class.
                case 3:
                    {
                        ExcelImporterTypeThree importFileImp = new ExcelImporterTypeThree(
                            destinationFile, 0, rows, updateExisting,
                            (String) session.getAttribute("user_id"),
                            (Vector) session.getAttribute("team_ids"),
                            (CLocalization) session.getAttribute("localization"), "10");

                        importFileImp.importRows();

                        CTraceUtils.trace((short) 3, AppContext
                            .logLevel, true, "[thread utils  ]  ",
                            "returning " + CXMLUtils
                            .buildImportResult(importFileImp.insertedCount,
                            importFileImp.failedCount, importFileImp.updatedCount,
                            importFileImp.skippedCount));

                        // delete the files
                        CFileUtils.deleteFile(destinationFile);

                        return CXMLUtils.buildImportResult(
                            importFileImp.insertedCount, importFileImp.failedCount,
                            importFileImp.updatedCount, importFileImp.skippedCount);
                    }


                case 4:
                    {
                        // Type 4 repeats the same steps with its own importer class.
                        ExcelImporterTypeFour importFileImp = new ExcelImporterTypeFour(
                            destinationFile,
                            0, rows, updateExisting,
                            (String) session.getAttribute("user_id"),
                            (Vector) session.getAttribute("team_ids"),
                            (CLocalization) session.getAttribute("localization"), "10");

                        importFileImp.importRows();

                        CTraceUtils.trace((short) 3, AppContext
                            .logLevel, true, "[thread utils  ]  ",
                            "returning " + CXMLUtils
                            .buildImportResult(importFileImp.insertedCount,
                            importFileImp.failedCount, importFileImp.updatedCount,
                            importFileImp.skippedCount));

                        // delete the files
                        CFileUtils.deleteFile(destinationFile);

                        return CXMLUtils.buildImportResult(
                            importFileImp.insertedCount, importFileImp.failedCount,
                            importFileImp.updatedCount, importFileImp.skippedCount);
                    }

                case 8:
                    {
                        // Terms are run with importTerms instead of importRows, but they report
                        // the same four counters as the other types here.
                        ExcelTermImporter termImp = new ExcelTermImporter(destinationFile,
                            0, rows, updateExisting,
                            (String) session.getAttribute("user_id"),
                            (Vector) session.getAttribute("team_ids"),
                            (CLocalization) session.getAttribute("localization"), "10");

                        termImp.importTerms();

                        CTraceUtils.trace((short) 3, AppContext
                            .logLevel, true, "[thread utils  ]  ",
                            "returning " + CXMLUtils
                            .buildImportResult(termImp.insertedCount,
                            termImp.failedCount, termImp.updatedCount, termImp
                            .skippedCount));

                        // delete the files
                        CFileUtils.deleteFile(destinationFile);

                        return CXMLUtils.buildImportResult(termImp
                            .insertedCount,
                            termImp.failedCount, termImp.updatedCount, termImp
                            .skippedCount);
                    }

                // This is the same importer class as type 23 in importUploadedFile. Here it is run
                // with importRows instead of importSheet, and it is read through failedCount,
                // updatedCount and skippedCount instead of failureCount, versionCount and
                // errorCount. Types 21, 22, 24 and 25 differ in the same way.
                case 23:
                    {
                        ExcelImporterType23 importFileImp = new ExcelImporterType23(
                            destinationFile, 0, rows, updateExisting,
                            (String) session.getAttribute("user_id"),
                            (Vector) session.getAttribute("team_ids"),
                            (CLocalization) session.getAttribute("localization"), "10");

                        importFileImp.importRows();

                        CTraceUtils.trace((short) 3, AppContext
                            .logLevel, true, "[thread utils  ]  ",
                            "returning " + CXMLUtils
                            .buildImportResult(importFileImp.insertedCount,
                            importFileImp.failedCount, importFileImp.updatedCount,
                            importFileImp.skippedCount));

                        // delete the files
                        CFileUtils.deleteFile(destinationFile);

                        return CXMLUtils.buildImportResult(
                            importFileImp.insertedCount, importFileImp.failedCount,
                            importFileImp.updatedCount, importFileImp.skippedCount);
                    }

                // The cases are listed out of numeric order. Each one returns, so their order in
                // the switch has no effect.
                case 25:
                    {
                        ExcelImporterType25 importFileImp = new ExcelImporterType25(
                            destinationFile, 0, rows, updateExisting,
                            (String) session.getAttribute("user_id"),
                            (Vector) session.getAttribute("team_ids"),
                            (CLocalization) session.getAttribute("localization"), "10");

                        importFileImp.importRows();

                        CTraceUtils.trace((short) 3, AppContext
                            .logLevel, true, "[thread utils  ]  ",
                            "returning " + CXMLUtils
                            .buildImportResult(importFileImp.insertedCount,
                            importFileImp.failedCount, importFileImp.updatedCount,
                            importFileImp.skippedCount));

                        // delete the files
                        CFileUtils.deleteFile(destinationFile);

                        return CXMLUtils.buildImportResult(
                            importFileImp.insertedCount, importFileImp.failedCount,
                            importFileImp.updatedCount, importFileImp.skippedCount);
                    }

                case 21:
                    {
                        // Type 21 repeats the steps of type 23 with its own importer class.
                        ExcelImporterType21 importFileImp = new ExcelImporterType21(
                            destinationFile, 0, rows, updateExisting,
                            (String) session.getAttribute("user_id"),
                            (Vector) session.getAttribute("team_ids"),
                            (CLocalization) session.getAttribute("localization"), "10");

                        importFileImp.importRows();

                        CTraceUtils.trace((short) 3, AppContext
                            .logLevel, true, "[thread utils  ]  ",
                            "returning " + CXMLUtils
                            .buildImportResult(importFileImp.insertedCount, importFileImp.failedCount,
                            importFileImp.updatedCount, importFileImp.skippedCount));

                        // delete the files
                        CFileUtils.deleteFile(destinationFile);

                        return CXMLUtils.buildImportResult(
                            importFileImp.insertedCount, importFileImp.failedCount,
                            importFileImp.updatedCount, importFileImp.skippedCount);
                    }


                case 22:
                    {
                        ExcelImporterType22 importFileImp = new ExcelImporterType22(
                            destinationFile, 0, rows, updateExisting,
                            (String) session.getAttribute("user_id"),
                            (Vector) session.getAttribute("team_ids"),
                            (CLocalization) session.getAttribute("localization"), "10");

                        importFileImp.importRows();

                        CTraceUtils.trace((short) 3, AppContext
                            .logLevel, true, "[thread utils  ]  ",
                            "returning " + CXMLUtils
                            .buildImportResult(importFileImp.insertedCount, importFileImp.failedCount,
                            importFileImp.updatedCount, importFileImp.skippedCount));

                        // delete the files
                        CFileUtils.deleteFile(destinationFile);

                        return CXMLUtils.buildImportResult(
                            importFileImp.insertedCount, importFileImp.failedCount,
                            importFileImp.updatedCount, importFileImp.skippedCount);
                    }


                case 24:
                    {
                        ExcelImporterType24 importFileImp = new ExcelImporterType24(
                            destinationFile, 0, rows, updateExisting,
                            (String) session.getAttribute("user_id"),
                            (Vector) session.getAttribute("team_ids"),
                            (CLocalization) session.getAttribute("localization"), "10");

                        importFileImp.importRows();

                        CTraceUtils.trace((short) 3, AppContext
                            .logLevel, true, "[thread utils  ]  ",
                            "returning " + CXMLUtils
                            .buildImportResult(importFileImp.insertedCount, importFileImp.failedCount,
                            importFileImp.updatedCount, importFileImp.skippedCount));

                        // delete the files
                        CFileUtils.deleteFile(destinationFile);

                        return CXMLUtils.buildImportResult(
                            importFileImp.insertedCount, importFileImp.failedCount,
                            importFileImp.updatedCount, importFileImp.skippedCount);
                    }

                // An unknown type returns an error here, but unlike importUploadedFile the
                // downloaded file is still removed by the finally block.
                default:
                    return CXMLUtils.buildError(
                        "Wrong import type: " + importType);
            }

        } else
        {
            // A format other than 1 returns here after the download, and the finally block then
            // removes the temporary file.
            return CXMLUtils.buildError(
                "Wrong import format: " + format);
        }
        } finally
        {
            // This runs after every exit from the try, including the cases that already called
            // CFileUtils.deleteFile. When the file is already gone, File.delete returns false
            // instead of throwing, and that result is ignored.
            destinationFile.delete();
        }
    }
}
