/*
 * Wraps the attachment manager and thread utilities from ServiceLocator in static helpers that
 * upload, store, lock and unlock attachments for a parent object. Upload and commit helpers first
 * store the content, then append a change record stamped with the current timezoned time and a
 * user id. A failed store returns -1 before any change record is written. Each helper catches
 * exceptions only from its upload, store or lock call, traces them and returns -1; the
 * change-record call that follows sits outside that try. Unlocking reuses the lock call with a
 * null owner.
 */
package acme;

import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.io.File;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class AttachmentHelper implements ReportExportable, IConstants {

    /**
     * Returns the id from uploadAttachmentFromRequest, or -1 if that call throws. ExportScope
     * turns parentType into a table name and an object-type name, and parentId is sent as text.
     */
    public static int uploadAttachment(HttpSession session, HttpServletRequest request, String fileName, int size, short parentType, int parentId) {

        int att = -1;
        try {
            att = ServiceLocator.getAttachmentManager().uploadAttachmentFromRequest(session, request, ExportScope.getTypeName(parentType), ExportScope.getObjectTypeName(parentType), "" + parentId, fileName, size, false);
        } catch (Exception e) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[disp attach   ]  ", "couldn't upload attachment");
            return (-1);
        }

        Calendar calendar = CCalendarUtils.getTimezonedInstance();
        // The change record is keyed by the parent type and id, not by the new attachment. The ""
        // + prefix turns a missing "user_id" session attribute into the text "null" instead of
        // throwing.
        ServiceLocator.getAttachmentManager().insertChange("" + parentType, "" + parentId, CCalendarUtils.calendarToString(calendar), "" + session.getAttribute("user_id"), "91", fileName);

        return (att);
    }

    /**
     * Same flow as uploadAttachment, but the table and id column are fixed to "table_folder" and
     * "folder_id", so no parent type is needed.
     */
    public static int uploadFolderFile(HttpSession session, HttpServletRequest request, String fileName, int size, int parentId) {

        int att = -1;
        try {
            att = ServiceLocator.getAttachmentManager().uploadAttachmentFromRequest(session, request, "table_folder", "folder_id", "" + parentId, fileName, size, false);
        } catch (Exception e) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[disp attach   ]  ", "couldn't upload attachment");
            return (-1);
        }

        Calendar calendar = CCalendarUtils.getTimezonedInstance();
        // Unlike uploadAttachment, the change record is keyed by the returned attachment id under
        // type "30" rather than by the parent.
        ServiceLocator.getAttachmentManager().insertChange("30", "" + att, CCalendarUtils.calendarToString(calendar), "" + session.getAttribute("user_id"), "1", fileName);

        return (att);
    }

    /**
     * Stores the content as revision + 1, always in "table_folder" under parentId. parentType only
     * feeds the change record.
     */
    public static int commitAttachment(HttpSession session, HttpServletRequest request, short parentType, int parentId, String sourceName, int size, int revision) {

        int att = -1;
        try {
            att = ServiceLocator.getAttachmentManager().storeAttachment(session, request, "table_folder", "" + parentId, sourceName, size, "" + (revision + 1));
        } catch (Exception e) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[disp attach   ]  ", "couldn't commit attachment");
            return (-1);
        }

        final Calendar calendar = CCalendarUtils.getTimezonedInstance();
        // Appending the char ')' to a String adds it as text. For revision 4 the content is stored
        // as "5" and the text ends "check revision r5)".
        String change = "Updated with content from " + sourceName + " (for more details, check revision r" + (revision + 1) + ')';
        ServiceLocator.getAttachmentManager().insertChange("" + parentType, "" + parentId, CCalendarUtils.calendarToString(calendar), "" + session.getAttribute("user_id"), "93", change);

        return (att);
    }

    /**
     * Same as commitAttachment except that the table comes from ExportScope.getTypeName(type). The
     * stored object and the change record therefore share the same type and id, and version + 1
     * numbers the new revision.
     */
    public static int commitTypedAttachment(HttpSession session, HttpServletRequest request, short type, int id, String key, int size, int version) {

        int att = -1;
        try {
            att = ServiceLocator.getAttachmentManager().storeAttachment(session, request, ExportScope.getTypeName(type), "" + id, key, size, "" + (version + 1));
        } catch (Exception e) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[disp attach   ]  ", "couldn't commit attachment");
            return (-1);
        }

        final Calendar calendar = CCalendarUtils.getTimezonedInstance();
        String change = "Updated with content from " + key + " (for more details, check revision r" + (version + 1) + ')';
        ServiceLocator.getAttachmentManager().insertChange("" + type, "" + id, CCalendarUtils.calendarToString(calendar), "" + session.getAttribute("user_id"), "93", change);

        return (att);
    }

    /**
     * Returns lockAttachment's result for the type's table with the session user as owner, or -1
     * if it throws. A null id becomes the text "null".
     */
    public static int lockAttachment(HttpSession session, HttpServletRequest request, short parentType, String id) {

        String l = "" + session.getAttribute("user_id");

        int lock = -1;
        try {
            lock = ServiceLocator.getThreadUtils().lockAttachment(ExportScope.getTypeName(parentType), "" + id, l);
        } catch (Exception e) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[disp attach   ]  ", "couldn't lock attachment");
            return (-1);
        }

        return (lock);
    }

    public static int unlockAttachment(HttpSession session, HttpServletRequest request, short parentType, String id) {

        int unlock = -1;
        try {
            // Releases the lock by passing a null owner to the same lockAttachment call used for
            // locking.
            unlock = ServiceLocator.getThreadUtils().lockAttachment(ExportScope.getTypeName(parentType), "" + id, null);
        } catch (Exception e) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[disp attach   ]  ", "couldn't unlock attachment");
            return (-1);
        }

        return (unlock);
    }

    /**
     * Document variant of lockAttachment with the table fixed to "table_folder"; the id is passed
     * as given.
     */
    public static int lockDocument(HttpSession session, HttpServletRequest request, String id) {

        String l = "" + session.getAttribute("user_id");

        int lock = -1;
        try {
            lock = ServiceLocator.getThreadUtils().lockAttachment("table_folder", id, l);
        } catch (Exception e) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[disp attach   ]  ", "couldn't lock document");
            return (-1);
        }

        return (lock);
    }

    public static int unlockDocument(HttpSession session, HttpServletRequest request, String id) {

        int unlock = -1;
        try {
            // Null owner again means release, on the same fixed table as lockDocument.
            unlock = ServiceLocator.getThreadUtils().lockAttachment("table_folder", id, null);
        } catch (Exception e) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[disp attach   ]  ", "couldn't unlock document");
            return (-1);
        }

        return (unlock);
    }

    /**
     * Works without a session, so the caller supplies userid for the change record. On failure it
     * also calls ConnectionRecovery.promptRestartOnSqlError before returning -1.
     */
    public static int uploadFileAttachment(short type, int id, File file, boolean issues, String userid) {

        int att = -1;
        try {
            att = ServiceLocator.getAttachmentManager().uploadAttachmentFile(ExportScope.getTypeName(type), ExportScope.getObjectTypeName(type), "" + id, file, issues);
        } catch (Exception ex) {

            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[disp attach   ]  ", "couldn't upload attachment");

            ConnectionRecovery.promptRestartOnSqlError();

            return (-1);
        }

        // A change record is written only when issues is false and the upload returned a positive
        // id. It is keyed by that id under type "30", as in uploadFolderFile.
        if (!issues) {
            if (att > 0) {
                final Calendar calendar = CCalendarUtils.getTimezonedInstance();
                ServiceLocator.getAttachmentManager().insertChange("30", "" + att, CCalendarUtils.calendarToString(calendar), userid, "1", file.getName());
            }
        }

        return (att);
    }

}
