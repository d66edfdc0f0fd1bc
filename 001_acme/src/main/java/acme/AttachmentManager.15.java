package acme;
import com.zenrano.xapiserver.CXMLUtils;
import com.zenrano.xapiserver.CampaignSessionApi;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CSqlUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class AttachmentManager implements ReportExportable
{
    public String importPackageFromExcel(HttpSession session, HttpServletRequest request, String sExcelFileName, short importType, short format, short updateExisting)
    {
        URL url = null;

        try
        {
            url = new URL(sExcelFileName);

        } catch (MalformedURLException err)
        {
            CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true,
                "[thread utils  ]  ", "invalid URL ");
            return CXMLUtils.buildError("invalid URL!");
        }

        // extract the file name using the separator char '/'
        //
        String sFileNameToUpload = CFileUtils
            .getFilenameOutOfAPath(sExcelFileName, '/');
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
            "[thread utils  ]  ",
            "uploading package file name=" + sFileNameToUpload + " type=" +
            importType + " format=" + format + " conflictResolution=" +
            updateExisting + "...");

        String sFileNameToWrite = System.getProperty("java.io.tmpdir") + "/" +
            sFileNameToUpload;
        File destinationFile = new File(sFileNameToWrite);

        try
        {
            if (destinationFile.createNewFile());
        } catch (IOException e)
        {
            return CXMLUtils.buildError("Couldn't create destination file");
        }

        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
            "[thread utils  ]  ",
            "destination file: " + destinationFile.getAbsolutePath());

        // download the file from the given URL
        //
        if (!CFileUtils.downloadFile(url, destinationFile))
        {
            CFileUtils.deleteFile(destinationFile);
            return CXMLUtils.buildError(
                "Couldn't download the excel file");
        }

        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
            "[thread utils  ]  ", "destination file upload OK");

        String sImportResult = "";

        if (format == 1)
        {
            // import the package on the server
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
                "[thread utils  ]  ", "starting import from Excel...");

            int rows = ExcelSheetCounter.countRows(destinationFile, 0);

            // select the importer matching the import type
            switch (importType)
            {
                case 2:
                    {
                        ExcelImporterTypeTwo importFileImp = new ExcelImporterTypeTwo(
                            destinationFile, 0, rows, updateExisting,
                            (String) session.getAttribute("user_id"),
                            (Vector) session.getAttribute("team_ids"),
                            (CLocalization) session.getAttribute("localization"), "10");

                        importFileImp.importRows();

                        CTraceUtils.trace((short) 3, GlobalSettings2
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


                case 3:
                    {
                        ExcelImporterTypeThree importFileImp = new ExcelImporterTypeThree(
                            destinationFile, 0, rows, updateExisting,
                            (String) session.getAttribute("user_id"),
                            (Vector) session.getAttribute("team_ids"),
                            (CLocalization) session.getAttribute("localization"), "10");

                        importFileImp.importRows();

                        CTraceUtils.trace((short) 3, GlobalSettings2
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
                        ExcelImporterTypeFour importFileImp = new ExcelImporterTypeFour(
                            destinationFile,
                            0, rows, updateExisting,
                            (String) session.getAttribute("user_id"),
                            (Vector) session.getAttribute("team_ids"),
                            (CLocalization) session.getAttribute("localization"), "10");

                        importFileImp.importRows();

                        CTraceUtils.trace((short) 3, GlobalSettings2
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
                        ExcelTermImporter termImp = new ExcelTermImporter(destinationFile,
                            0, rows, updateExisting,
                            (String) session.getAttribute("user_id"),
                            (Vector) session.getAttribute("team_ids"),
                            (CLocalization) session.getAttribute("localization"), "10");

                        termImp.importTerms();

                        CTraceUtils.trace((short) 3, GlobalSettings2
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

                case 23:
                    {
                        ExcelImporterType23 importFileImp = new ExcelImporterType23(
                            destinationFile, 0, rows, updateExisting,
                            (String) session.getAttribute("user_id"),
                            (Vector) session.getAttribute("team_ids"),
                            (CLocalization) session.getAttribute("localization"), "10");

                        importFileImp.importRows();

                        CTraceUtils.trace((short) 3, GlobalSettings2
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

                case 25:
                    {
                        ExcelImporterType25 importFileImp = new ExcelImporterType25(
                            destinationFile, 0, rows, updateExisting,
                            (String) session.getAttribute("user_id"),
                            (Vector) session.getAttribute("team_ids"),
                            (CLocalization) session.getAttribute("localization"), "10");

                        importFileImp.importRows();

                        CTraceUtils.trace((short) 3, GlobalSettings2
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
                        ExcelImporterType21 importFileImp = new ExcelImporterType21(
                            destinationFile, 0, rows, updateExisting,
                            (String) session.getAttribute("user_id"),
                            (Vector) session.getAttribute("team_ids"),
                            (CLocalization) session.getAttribute("localization"), "10");

                        importFileImp.importRows();

                        CTraceUtils.trace((short) 3, GlobalSettings2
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

                        CTraceUtils.trace((short) 3, GlobalSettings2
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

                        CTraceUtils.trace((short) 3, GlobalSettings2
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

                default:
                    return CXMLUtils.buildError(
                        "Wrong import type: " + importType);
            }

        } else
        {
            return CXMLUtils.buildError(
                "Wrong import format: " + format);
        }
    }

    /**
     * Imports a data file uploaded with the request into the given campaign.
     */
    public String importDataFile(HttpSession session, HttpServletRequest request, int campaignID, String excelFileName, int spreadsheetNumber, short format)
    {
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
            "[thread utils  ]  ",
            "uploading data file name=" + excelFileName + " size=" + spreadsheetNumber +
            " format=" + format + "...");

        if(GlobalSettings2.localFileFactoryAlt.uploadFile_API(request, excelFileName) != 1)
        {
            GlobalSettings2.localFileFactoryAlt.deleteFile(excelFileName);
            return CXMLUtils.buildError(
                "Couldn't upload the excel file");
        }

        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
            "[thread utils  ]  ", "destination file upload OK");

        File destinationFile = GlobalSettings2.localFileFactoryAlt.getFile(
            excelFileName);

        // import the package on the server
        if (format == 1)
        {

            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
                "[thread utils  ]  ", "starting import from Excel...");

            int rows = ExcelSheetCounter.countRows(destinationFile, 0);

            String userID = "" + CampaignSessionApi.getDefaultAgentId(session);

            DataFileImporter dataFileImp = new DataFileImporter(campaignID,
                destinationFile,
                0, rows, (String)session.getAttribute("user_id"),
                userID, (CLocalization)session.getAttribute("localization"),
                "10");

            dataFileImp.importRows();

            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
                "[thread utils  ]  ",
                "returning " + CXMLUtils
                .buildImportResult(dataFileImp.insertedCount,
                dataFileImp.failedCount,
                0,
                0));

            // delete the files
            GlobalSettings2.localFileFactoryAlt.deleteFile(excelFileName);

            return CXMLUtils.buildImportResult(
                dataFileImp.insertedCount,
                dataFileImp.failedCount,
                0,
                0);

        } else
        {
            return CXMLUtils.buildError(
                "Wrong import format: " + format);
        }
    }

    // return: 'attachment ID'
    public int uploadAttachmentFromRequest(HttpSession session, HttpServletRequest servletRequest, String objectType, String sObjID_Name, String sObjID, String filePath, int fileSize, boolean internal)
    {
        // insert the attachment header in the "objectType_attach" table
        // with the file name in 'attachment_name', then store its content

        String strLockedBy = "NULL";

        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
            "[thread utils  ]  ",
            "uploading " + objectType + " " + sObjID + " attachment \"" + filePath + "\"...");

        if (!isSqlIdentifier(objectType) || !isSqlIdentifier(sObjID_Name) || !isNumericId(sObjID))
        {
            CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true,
                "[thread utils  ]  ",
                "invalid attachment object reference!");
            return -1;
        }

        int storage = -1;
        int attachmentID = -1;
        int revision = -1;
        Calendar submitDate_ = CCalendarUtils.getTimezonedInstance();

        switch (GlobalSettings2.attachmentStorage)
        {
            case 2:
                {
                    if (GlobalSettings2.smbFactory != null)
                    {
                        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
                            "[thread utils  ]  ",
                            "creating attachment in the SMB file system...");

                        // insert with return generated key
                        String strSql = CSqlUtils.computeStatement(
                            "INSERT INTO #table_name# (#id_name#, attachment_name, locked_by, hidden) VALUES (#id#, #attachment_name#, #locked_by#, #hidden#)",
                            new String[][]
                            {
                                {
                                    "#table_name#",
                                    objectType + "_attach"},
                                {
                                    "#id_name#",
                                    sObjID_Name},
                                {
                                    "#id#",
                                    sObjID},
                                {
                                    "#attachment_name#",
                                    "'" + SqlEscaper.escape(filePath) + "'"},
                                {
                                    "#locked_by#",
                                    strLockedBy},
                                {
                                    "#hidden#",
                                    internal ? "1" : "0"}});

                        attachmentID = executeInsertWithClob((short)1, strSql, "attachment_id");

                        if (attachmentID <= 0)
                        {
                            return -1;
                        }

                        // stream uploading to the SMB file system
                        if (GlobalSettings2.smbFactory.uploadFile_API(servletRequest,
                                ExportScope.attachmentFolder(objectType) + attachmentID +
                                "_" + filePath +
                                "_r1") == 1)
                        {
                            // attachment uploaded
                        } else
                        {
                            Vector v = new Vector();
                            v.add(Integer.valueOf(attachmentID));
                            ServiceRegistry.getAttachmentService().
                                deleteAttachments(v, objectType);

                            // not uploaded for some reason
                            CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true,
                                "[thread utils  ]  ",
                                "attachment not uploaded because of some networking issue!");
                            return -1;
                        }

                        String userId = "" + String.valueOf(session.getAttribute("user_id"));
                        strSql = CSqlUtils.computeStatement(
                            "INSERT INTO #table_name# (attachment_id, attachment_data, date_submitted, size_data, author_id, revision, storage) VALUES (#attachment_id#, '', #date_submitted#, #size_data#, #author_id#, #revision#, #storage#)",
                            new String[][]
                            {
                                {
                                    "#table_name#",
                                    objectType + "_attach_data"},
                                {
                                    "#attachment_id#",
                                    "" + attachmentID},
                                {
                                    "#date_submitted#",
                                    CSqlUtils.dateTime(CCalendarUtils
                                    .calendarToString(submitDate_), GlobalSettings2.databaseType)},
                                {
                                    "#size_data#",
                                    "" + fileSize},
                                {
                                    "#author_id#",
                                    userId},
                                {
                                    "#revision#",
                                    "1"},
                                {
                                    "#storage#",
                                    "" + GlobalSettings2.attachmentStorage}});

                        if (executeInsertWithClob((short)1,
                                strSql, "attachment_id") <= 0)
                        {
                            return -1;
                        }

                        break;

                    } else
                    {
                        CTraceUtils.trace((short) 2, GlobalSettings2.logLevel, true,
                            "[thread utils  ]  ",
                            "Null samba factory!");
                    }
                }

                break;

            default:
                {
                    // insert with return generated key
                    String strSql = CSqlUtils.computeStatement(
                        "INSERT INTO #table_name# (#id_name#, attachment_name, locked_by, hidden) VALUES (#id#, #attachment_name#, #locked_by#, #hidden#)",
                        new String[][]
                        {
                            {
                                "#table_name#",
                                objectType + "_attach"},
                            {
                                "#id_name#",
                                sObjID_Name},
                            {
                                "#id#",
                                sObjID},
                            {
                                "#attachment_name#",
                                "'" + SqlEscaper.escape(filePath) + "'"},
                            {
                                "#locked_by#",
                                strLockedBy},
                            {
                                "#hidden#",
                                internal ? "1" : "0"}});

                    attachmentID = executeInsertWithClob((short)1, strSql, "attachment_id");

                    if (attachmentID <= 0)
                    {
                        return -1;
                    }

                    String userId = "" + String.valueOf(session.getAttribute("user_id"));
                    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
                        "[thread utils  ]  ",
                        "creating attachment " + attachmentID + " in the database...");

                    Connection connection = null;

                    try
                    {
                        strSql = CSqlUtils.computeStatement(
                            "INSERT INTO #table_name# (attachment_id, attachment_data, date_submitted, size_data, author_id, revision, storage) VALUES (#attachment_id#, ?, #date_submitted#, #size_data#, #author_id#, #revision#, #storage#)",
                            new String[][]
                            {
                                {
                                    "#table_name#",
                                    objectType + "_attach_data"},
                                {
                                    "#attachment_id#",
                                    "" + attachmentID},
                                {
                                    "#date_submitted#",
                                    CSqlUtils.dateTime(CCalendarUtils.calendarToString(submitDate_),
                                    GlobalSettings2.databaseType)},
                                {
                                    "#size_data#",
                                    "" + fileSize},
                                {
                                    "#author_id#",
                                    userId},
                                {
                                    "#revision#",
                                    "1"},
                                {
                                    "#storage#",
                                    "" + GlobalSettings2.attachmentStorage}});

                        connection = GlobalSettings2.connectionFactory.getConnection();
                        // stream uploading
                        if (executeUploadStatement(connection.prepareStatement(strSql), servletRequest, fileSize) < 0)
                        {
                            GlobalSettings2.connectionFactory.freeConnection(connection);
                            return -1;
                        }
                    } catch (Exception e)
                    {
                        CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true,
                            "[thread utils  ]  ", "Exception: " + e.getMessage());
                        GlobalSettings2.connectionFactory.freeConnection(connection);
                        return -1;
                    }
                    GlobalSettings2.connectionFactory.freeConnection(connection);
                }

                break;
        }

        // create revision 1 of the attachment
        int retCode = ServiceRegistry.getAttachmentRevisionService().createRevision(
            objectType, "" + attachmentID, "1", "10");

        if (retCode < 0)
        {
            return retCode;
        }

        return attachmentID;
    }


    // upload a file as new attachment
    public int uploadAttachmentFile(String objectType, String sObjIDName, String sObjID, File file, boolean internal)
    {
        String strLockedBy = "NULL";

        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
            "[thread utils  ]  ",
            "uploading " + objectType + " " + sObjID + " attachment " + file + "...");

        if (!isSqlIdentifier(objectType) || !isSqlIdentifier(sObjIDName) || !isNumericId(sObjID))
        {
            CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true,
                "[thread utils  ]  ",
                "invalid attachment object reference!");
            return -1;
        }

        String strSql;

        int iRet = -1;
        int attachmentID = -1;
        int revision = -1;

        // check attached file size
        if (GlobalSettings2.applicationPropsAlt
            .getAttachmentsStandardAttachmentMaxSize() != 0 &&
            file.length() >
            GlobalSettings2.applicationPropsAlt
            .getAttachmentsStandardAttachmentMaxSize())
        {
            DatabaseSetup.reportConfigError(GlobalSettings2.localization.getTerm(
                "error.title.Operation_forbidden"),
                GlobalSettings2.localization.getTerm("error.content.File_too_big"),
                GlobalSettings2.localization.getTerm(
                "error.resolution.Select_smaller_file_or_increase_the_limit"));

            CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true,
                "[thread utils  ]  ",
                "attachment not uploaded because it exceeds the limit set by the server configuration: " +
                file.length() + " > " +
                GlobalSettings2.applicationPropsAlt
                .getAttachmentsStandardAttachmentMaxSize() + " (bytes)");
        } else if (file.exists())
        {
            Calendar submitDate_ = CCalendarUtils.getTimezonedInstance();

            switch (GlobalSettings2.attachmentStorage)
            {
                case 2:
                    {
                        if (GlobalSettings2.smbFactory != null)
                        {
                            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
                                "[thread utils  ]  ",
                                "creating attachment in the SMB file system...");

                            // insert with return generated key
                            strSql = CSqlUtils.computeStatement(
                                "INSERT INTO #table_name# (#id_name#, attachment_name, locked_by, hidden) VALUES (#id#, #attachment_name#, #locked_by#, #hidden#)",
                                new String[][]
                                {
                                    {
                                        "#table_name#",
                                        objectType + "_attach"},
                                    {
                                        "#id_name#",
                                        sObjIDName},
                                    {
                                        "#id#",
                                        sObjID},
                                    {
                                        "#attachment_name#",
                                        "'" + SqlEscaper.escape(file.getName()) +
                                        "'"},
                                    {
                                        "#locked_by#",
                                        strLockedBy},
                                    {
                                        "#hidden#",
                                        internal ? "1" : "0"}});

                            attachmentID = executeInsertWithClob((short)1, strSql,
                                "attachment_id");

                            if (attachmentID <= 0)
                            {
                                return -1;
                            }

                            if (GlobalSettings2.smbFactory.uploadFile(file,
                                    ExportScope.attachmentFolder(objectType) +
                                    attachmentID + "_" + file.getName() +
                                    "_r1") == 1)
                            {
                                // attachment uploaded
                            } else
                            {
                                DatabaseSetup.reportConfigError(
                                    GlobalSettings2.localization.getTerm(
                                    "error.title.Operation_impossible"),
                                    GlobalSettings2.localization.getTerm(
                                    "error.content.Smb_upload_failed"),
                                    GlobalSettings2.localization.getTerm(
                                    "error.content.Smb_file_system_not_available"));

                                Vector v = new Vector();
                                v.add(Integer.valueOf(attachmentID));
                                ServiceRegistry.getAttachmentService().
                                    deleteAttachments(v, objectType);

                                // not uploaded for some reason
                                CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true,
                                    "[thread utils  ]  ",
                                    "attachment not uploaded because of some networking issue!");
                                return -1;
                            }

                            String userId = "10";
                            if (GlobalSettings2.defaultAuthorId != null &&
                                GlobalSettings2.defaultAuthorId.length() > 0)
                            {
                                userId = GlobalSettings2.defaultAuthorId;
                            }

                            strSql = CSqlUtils.computeStatement(
                                "INSERT INTO #table_name# (attachment_id, attachment_data, date_submitted, size_data, author_id, revision, storage) VALUES (#attachment_id#, '', #date_submitted#, #size_data#, #author_id#, #revision#, #storage#)",
                                new String[][]
                                {
                                    {
                                        "#table_name#",
                                        objectType + "_attach_data"},
                                    {
                                        "#attachment_id#",
                                        "" + attachmentID},
                                    {
                                        "#date_submitted#",
                                        CSqlUtils.dateTime(CCalendarUtils
                                        .calendarToString(submitDate_), GlobalSettings2.databaseType)},
                                    {
                                        "#size_data#",
                                        "" + file.length()},
                                    {
                                        "#author_id#",
                                        userId},
                                    {
                                        "#revision#",
                                        "1"},
                                    {
                                        "#storage#",
                                        "" + GlobalSettings2.attachmentStorage}});

                            if (executeInsertWithClob((short)1, strSql,
                                "attachment_id") <= 0)
                            {
                                return -1;
                            }

                            break;

                        } else
                        {
                            CTraceUtils.trace((short) 2, GlobalSettings2.logLevel, true,
                                "[thread utils  ]  ",
                                "Null samba factory!");
                        }
                    }

                    break;

                default:
                    {
                        // insert with return generated key
                        strSql = CSqlUtils.computeStatement(
                            "INSERT INTO #table_name# (#id_name#, attachment_name, locked_by, hidden) VALUES (#id#, #attachment_name#, #locked_by#, #hidden#)",
                            new String[][]
                            {
                                {
                                    "#table_name#",
                                    objectType + "_attach"},
                                {
                                    "#id_name#",
                                    sObjIDName},
                                {
                                    "#id#",
                                    sObjID},
                                {
                                    "#attachment_name#",
                                    "'" + SqlEscaper.escape(file.getName()) + "'"},
                                {
                                    "#locked_by#",
                                    strLockedBy},
                                {
                                    "#hidden#",
                                    internal ? "1" : "0"}});

                        attachmentID = executeInsertWithClob((short)1, strSql,
                            "attachment_id");

                        if (attachmentID <= 0)
                        {
                            return -1;
                        }

                        String userId = "10";
                        if (GlobalSettings2.defaultAuthorId != null &&
                            GlobalSettings2.defaultAuthorId.length() > 0)
                        {
                            userId = GlobalSettings2.defaultAuthorId;
                        }

                        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
                            "[thread utils  ]  ",
                            "creating attachment " + attachmentID +
                            " in the database...");

                        Connection connection = null;

                        try
                        {
                            strSql = CSqlUtils.computeStatement(
                                "INSERT INTO #table_name# (attachment_id, attachment_data, date_submitted, size_data, author_id, revision, storage) VALUES (#attachment_id#, ?, #date_submitted#, #size_data#, #author_id#, #revision#, #storage#)",
                                new String[][]
                                {
                                    {
                                        "#table_name#",
                                        objectType + "_attach_data"},
                                    {
                                        "#attachment_id#",
                                        "" + attachmentID},
                                    {
                                        "#date_submitted#",
                                        CSqlUtils.dateTime(CCalendarUtils
                                        .calendarToString(submitDate_), GlobalSettings2.databaseType)},
                                    {
                                        "#size_data#",
                                        "" + file.length()},
                                    {
                                        "#author_id#",
                                        userId},
                                    {
                                        "#revision#",
                                        "1"},
                                    {
                                        "#storage#",
                                        "" + GlobalSettings2.attachmentStorage}});

                            connection = GlobalSettings2.connectionFactory.getConnection();
                            int previousIsolationLevel = connection.getTransactionIsolation();
                            if (previousIsolationLevel != Connection.TRANSACTION_READ_COMMITTED)
                            {
                                CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
                                    "[thread utils  ]  ",
                                    "current isolation level: " + previousIsolationLevel +
                                    " (1=READ_UNCOMMITTED, 2=READ_COMMITTED, 4=REPEATABLE_READ, 8=SERIALIZABLE)");
                                CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
                                    "[thread utils  ]  ",
                                    "setting isolation level to READ_COMMITTED...");
                                connection.setTransactionIsolation(
                                    Connection.TRANSACTION_READ_COMMITTED);
                            }

                            uploadAttachment(connection.prepareStatement(strSql), file);

                            if (previousIsolationLevel !=
                                Connection.TRANSACTION_READ_COMMITTED)
                            {
                                CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true,
                                    "[thread utils  ]  ",
                                    "setting back isolation level to " +
                                    previousIsolationLevel +
                                    " (1=READ_UNCOMMITTED, 2=READ_COMMITTED, 4=REPEATABLE_READ, 8=SERIALIZABLE)...");
                                connection.setTransactionIsolation(previousIsolationLevel);
                            }

                        } catch (Exception e)
                        {
                            CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true,
                                "[thread utils  ]  ",
                                "Exception: " + e.getMessage());
                            GlobalSettings2.connectionFactory.freeConnection(connection);
                            return -1;
                        }
                        GlobalSettings2.connectionFactory.freeConnection(connection);
                    }

                    break;
            }

            // create revision 1 of the attachment
            iRet = ServiceRegistry.getAttachmentRevisionService().createRevision(
                objectType, "" + attachmentID, "1", "10");

        } else
        {
            CTraceUtils.trace((short) 2, GlobalSettings2.logLevel, true,
                "[thread utils  ]  ",
                "attachment " + file + " does not exist or empty");
        }

        if (iRet < 0)
        {
            return iRet;
        }

        return attachmentID;
    }

    private static boolean isSqlIdentifier(String s)
    {
        return s != null && s.matches("[A-Za-z_][A-Za-z0-9_]*");
    }

    private static boolean isNumericId(String s)
    {
        if (s == null)
        {
            return false;
        }
        try
        {
            Long.parseLong(s.trim());
            return true;
        } catch (NumberFormatException e)
        {
            return false;
        }
    }
}
