package com.zenrano.xapiserver;

import acme.GlobalSettings2;
import acme.PresetValues;
import acme.ReportExportable;
import acme.ServiceLocator;
import acme.ShortSamples;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.thread.CThreadUtils;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Static request handlers for campaign sessions and schedules. Each returns a response string from
 * ApiResponses. Input is validated and the session's permission checked before any read or write
 * of stored data, except updateSession and updateSchedule, which check the permission first.
 */
public class CampaignSessionApi implements PresetValues, ReportExportable, ShortSamples, IConstants, IConstantsStyle, IConstantsThread {
    private static final Object lock = new Object();

    public static String updateSession(HttpSession session, HttpServletRequest servletRequest) {
        // The permission is checked before the request body is read, so an unauthorised call never
        // touches the body or the database.
        String validationError = ApiResponses.checkPermission(session, 722);
        if (validationError != null) {
            return validationError;
        }
        int updateStatus = -1;
        String returnUrl = "";
        String errorMessage = "";
        String requestBody = ApiResponses.getRequestBody(servletRequest);
        // The session id is field 0 of the body. A negative value is rejected before the current
        // details are looked up.
        int sessionId = ApiResponses.getIntValue(requestBody, 0);
        if (sessionId < 0) {
            return ApiResponses.errorResponse("Couldn't retrieve session id");
        }
        // The current details are fetched in the same name/value text form as the request body, so
        // both parse into tables that sameNamesAndValues can compare.
        Hashtable oldSessionDetails = ApiResponses.parseNamesAndValues(getSessionDetails2(session, "" + sessionId, "0"));
        if (oldSessionDetails == null) {
            return ApiResponses.errorResponse("Wrong format in old names and values");
        }
        Hashtable newSessionDetails = ApiResponses.parseNamesAndValues(requestBody);
        if (newSessionDetails == null) {
            return ApiResponses.errorResponse("Wrong format in new names and values");
        }
        // The update and the history entry run only when the parsed body differs from the current
        // details. An identical body returns success without any write.
        if (!ApiResponses.sameNamesAndValues(oldSessionDetails, newSessionDetails)) {
            // Body fields 1, 6, 7 and 10 are passed as text. Field 8 is read as an int and turned
            // back into a string.
            updateStatus = ServiceLocator.getUpdateService().updateSessionDetails("" + sessionId, ApiResponses.getStringValue(requestBody, 1), ApiResponses.getTextValue(requestBody, 6), ApiResponses.getTextValue(requestBody, 7), ApiResponses.getTextValue(requestBody, 10), "" + ApiResponses.getIntValue(requestBody, 8));
            Calendar updateTimestamp = CCalendarUtils.getTimezonedInstance();
            ServiceLocator.getInsertService().insertHistoryEntry("9", "" + sessionId, CCalendarUtils.calendarToString(updateTimestamp), "" + session.getAttribute("user_id"), "10", "");
            if (updateStatus < 0) {
                return ApiResponses.statusWithMessage(updateStatus, "Couldn't update the session's details");
            }
        }
        return ApiResponses.statusWithDetails(1, "", returnUrl, errorMessage);
    }

    public static String updateSchedule(HttpSession session, HttpServletRequest servletRequest) {
        String validationError = ApiResponses.checkPermission(session, 751);
        if (validationError != null) {
            return validationError;
        }
        int updateStatus = -1;
        String returnUrl = "";
        String errorMessage = "";
        String requestBody = ApiResponses.getRequestBody(servletRequest);
        // The schedule id is field 0 of the body. A negative value stops the request before any
        // lookup.
        int scheduleId = ApiResponses.getIntValue(requestBody, 0);
        if (scheduleId < 0) {
            return ApiResponses.errorResponse("Couldn't retrieve session id");
        }
        Hashtable oldScheduleDetails = ApiResponses.parseNamesAndValues(getScheduleDetails(session, "" + scheduleId, "0"));
        if (oldScheduleDetails == null) {
            return ApiResponses.errorResponse("Wrong format in old names and values");
        }
        Hashtable newScheduleDetails = ApiResponses.parseNamesAndValues(requestBody);
        if (newScheduleDetails == null) {
            return ApiResponses.errorResponse("Wrong format in new names and values");
        }
        // Only a body that differs from the stored details leads to the update and the history
        // entry. Otherwise success is returned with no write.
        if (!ApiResponses.sameNamesAndValues(oldScheduleDetails, newScheduleDetails)) {
            int updateStatus1 = ServiceLocator.getUpdateService().updateScheduleDetails("" + scheduleId, ApiResponses.getStringValue(requestBody, 1), ApiResponses.getTextValue(requestBody, 2));
            if (updateStatus1 < 0) {
                return ApiResponses.statusWithMessage(updateStatus1, "Couldn't update the schedule's details");
            }
            Calendar logTimestamp = CCalendarUtils.getTimezonedInstance();
            // The history entry is written only after the schedule update has succeeded.
            ServiceLocator.getInsertService().insertHistoryEntry("25", "" + scheduleId, CCalendarUtils.calendarToString(logTimestamp), "" + session.getAttribute("user_id"), "10", "");
        }
        return ApiResponses.statusWithDetails(1, "", returnUrl, errorMessage);
    }

    public static String refreshScheduleNextStart(HttpSession session, HttpServletRequest servletRequest, String param1) {
        String nullCheckMessage = ApiResponses.validateId("scheduleId", param1);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String validationError = ApiResponses.checkPermission(session, 753);
        if (validationError != null) {
            return validationError;
        }
        int updateStatus = -1;
        String returnUrl = "";
        String errorMessage = "";
        // The comparison baseline comes from getScheduleSummary, not getScheduleDetails as in
        // updateSchedule. The request body must match that summary's names and values to skip the
        // scheduling update.
        Hashtable oldScheduleDetails = ApiResponses.parseNamesAndValues(getScheduleSummary(session, "" + param1, "0"));
        if (oldScheduleDetails == null) {
            return ApiResponses.errorResponse("Wrong format in old names and values");
        }
        String requestBody = ApiResponses.getRequestBody(servletRequest);
        Hashtable newScheduleDetails = ApiResponses.parseNamesAndValues(requestBody);
        if (newScheduleDetails == null) {
            return ApiResponses.errorResponse("Wrong format in new names and values");
        }
        // These three fields are read before the comparison because fields 11 and 12 are still
        // needed for the next-start computation when nothing changed.
        String param2 = ApiResponses.getStringValue(requestBody, 10);
        String param3 = ApiResponses.getStringValue(requestBody, 11);
        String param4 = ApiResponses.getStringValue(requestBody, 12);
        // The scheduling update is skipped when the body matches the stored summary, but the next
        // start date below is still rewritten.
        if (!ApiResponses.sameNamesAndValues(oldScheduleDetails, newScheduleDetails)) {
            int scheduleUpdateStatus = ServiceLocator.getUpdateService().updateScheduleScheduling("" + param1, param2, param3, param4);
            if (scheduleUpdateStatus < 0) {
                return ApiResponses.statusWithMessage(scheduleUpdateStatus, "Couldn't update the schedule's scheduling");
            }
        }
        // The next start date is recomputed and written on every call, even when the scheduling
        // fields match the stored ones. It is derived from fields 11 and 12 of the request body,
        // not from the stored schedule.
        Calendar nextOccurenceCalendar = CCalendarUtils.computeNextOccurence(param3, param4);
        String nextOccurenceDate = CCalendarUtils.calendarToString(nextOccurenceCalendar);
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[disp sch conf ]  ", "updating schedule next start date: " + nextOccurenceDate + "...");
        // param1 has passed validateId above, so it is parsed here as the schedule row key for the
        // date column update.
        int nextOccurenceUpdateStatus = ServiceLocator.getUpdateService().updateDateColumn(Integer.parseInt(param1), nextOccurenceDate, "table_sch", "schedule_id", "schedule_nextStartDate");
        if (nextOccurenceUpdateStatus < 0) {
            return ApiResponses.statusWithMessage(nextOccurenceUpdateStatus, "Couldn't update the next start date");
        }
        return ApiResponses.statusWithDetails(1, "", returnUrl, errorMessage);
    }

    public static String replaceSessionConfigurations(HttpSession session, HttpServletRequest servletRequest, String param1, String param2, String param3) {
        // Ids and lists are validated before the permission check. A malformed request is reported
        // as such even for a user who lacks the permission.
        String nullCheckMessage = ApiResponses.validateId("sessionId", param1);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        Vector categoryVector = CConversionUtils.delimitedStringToStringVector(param2, ",");
        // Both lists are validated separately, each under its own name, so the error says which
        // list is malformed.
        String categoryCheckMessage = ApiResponses.validateIdList("categoryIds", categoryVector);
        if (categoryCheckMessage != null) {
            return categoryCheckMessage;
        }
        Vector configurationVector = CConversionUtils.delimitedStringToStringVector(param3, ",");
        String configurationCheckMessage = ApiResponses.validateIdList("configurationIds", configurationVector);
        if (configurationCheckMessage != null) {
            return configurationCheckMessage;
        }
        String validationError = ApiResponses.checkPermission(session, 725);
        if (validationError != null) {
            return validationError;
        }
        // Pairing by position needs equal counts. With "3,7" and "10" the request is rejected
        // before anything is deleted.
        if (categoryVector.size() != configurationVector.size()) {
            return ApiResponses.errorResponse("category and configuration numbers are not the same");
        }
        // Categories are paired with configurations by position. For example, categoryIds "3,7"
        // with configurationIds "10,12" gives 3→10 and 7→12. Because the table is keyed by
        // category, a repeated category keeps its last configuration: "3,3" with "10,12" gives
        // only 3→12.
        Hashtable assignmentHashtable = new Hashtable<>();
        for (int index = 0; index < categoryVector.size(); index++) {
            assignmentHashtable.put(Integer.parseInt((String) categoryVector.get(index)), Integer.parseInt((String) configurationVector.get(index)));
        }
        // Existing configurations are cleared first, so the inserted set replaces them rather than
        // adding to them. A failed delete is only logged, and insertion still goes ahead.
        if (ServiceLocator.getDeleteService().deleteSessionConfigurations(param1) < 0) {
            CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "Couldn't delete configurations !");
        }
        // The response carries the count returned by the insert call under
        // "insertedConfigurations".
        return ApiResponses.countResponse(ServiceLocator.getInsertService().insertSessionConfigurations(assignmentHashtable, param1), "insertedConfigurations");
    }

    public static String replaceScheduleConfigurations(HttpSession session, HttpServletRequest servletRequest, String param1, String param2, String param3) {
        String nullCheckMessage = ApiResponses.validateId("scheduleId", param1);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        Vector categoryVector = CConversionUtils.delimitedStringToStringVector(param2, ",");
        String categoryCheckMessage = ApiResponses.validateIdList("categoryIds", categoryVector);
        if (categoryCheckMessage != null) {
            return categoryCheckMessage;
        }
        Vector configurationVector = CConversionUtils.delimitedStringToStringVector(param3, ",");
        String configurationCheckMessage = ApiResponses.validateIdList("configurationIds", configurationVector);
        if (configurationCheckMessage != null) {
            return configurationCheckMessage;
        }
        String validationError = ApiResponses.checkPermission(session, 761);
        if (validationError != null) {
            return validationError;
        }
        if (categoryVector.size() != configurationVector.size()) {
            return ApiResponses.errorResponse("category and configuration numbers are not the same");
        }
        // Same positional pairing as in replaceSessionConfigurations. A repeated category keeps
        // its last configuration.
        Hashtable assignmentHashtable = new Hashtable<>();
        for (int index = 0; index < categoryVector.size(); index++) {
            assignmentHashtable.put(Integer.parseInt((String) categoryVector.get(index)), Integer.parseInt((String) configurationVector.get(index)));
        }
        // As for sessions, a failed delete is only logged, and the new set is inserted anyway.
        if (ServiceLocator.getDeleteService().deleteScheduleConfigurations(param1) < 0) {
            CTraceUtils.trace((short) 1, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "Couldn't delete configurations !");
        }
        return ApiResponses.countResponse(ServiceLocator.getInsertService().insertScheduleConfigurations(assignmentHashtable, param1), "insertedConfigurations");
    }

    public static String assignSessionOperator(HttpSession session, String param1, String param2) {
        String nullCheckMessage = ApiResponses.validateId("sessionId", param1);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String nullCheckMessage1 = ApiResponses.validateId("operatorId", param2);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        String validationError = ApiResponses.checkPermission(session, 742);
        if (validationError != null) {
            return validationError;
        }
        int updateStatus = ServiceLocator.getUpdateService().setSessionOperator(param1, param2);
        return ApiResponses.statusResponse(updateStatus);
    }

    public static String assignScheduleOperator(HttpSession session, String param1, String param2) {
        String nullCheckMessage = ApiResponses.validateId("scheduleId", param1);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String nullCheckMessage1 = ApiResponses.validateId("operatorId", param2);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        String validationError = ApiResponses.checkPermission(session, 757);
        if (validationError != null) {
            return validationError;
        }
        int updateStatus = ServiceLocator.getUpdateService().setScheduleOperator(param1, param2);
        return ApiResponses.statusResponse(updateStatus);
    }

    public static String linkSutToSession(HttpSession session, String param1, String param2) {
        String nullCheckMessage = ApiResponses.validateId("sessionId", param1);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String nullCheckMessage1 = ApiResponses.validateId("sutId", param2);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        String validationError = ApiResponses.checkPermission(session, 735);
        if (validationError != null) {
            return validationError;
        }
        // A SUT in the recycle bin cannot be linked to a session. This is checked after the
        // permission check and before any update.
        String sutRecycleCheck = checkSutNotInRecycleBin(session, param2);
        if (sutRecycleCheck != null) {
            return sutRecycleCheck;
        }
        int updateStatus = ServiceLocator.getUpdateService().setSessionSut(param1, param2);
        return ApiResponses.statusResponse(updateStatus);
    }

    public static String linkSutToSchedule(HttpSession session, String param1, String param2) {
        String nullCheckMessage = ApiResponses.validateId("scheduleId", param1);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String nullCheckMessage1 = ApiResponses.validateId("sutId", param2);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        String validationError = ApiResponses.checkPermission(session, 759);
        if (validationError != null) {
            return validationError;
        }
        // The schedule variant passes its own error key, so the refusal message names schedules
        // rather than sessions.
        String sutRecycleCheck = checkSutNotInRecycleBinWithError(session, param2, "error.content.Schedule_sut_in_recycle_bin");
        if (sutRecycleCheck != null) {
            return sutRecycleCheck;
        }
        int updateStatus = ServiceLocator.getUpdateService().setScheduleSut(param1, param2);
        return ApiResponses.statusResponse(updateStatus);
    }

    public static String changeSessionState(HttpSession session, String param1, String param2) {
        String nullCheckMessage = ApiResponses.validateId("sessionId", param1);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String nullCheckMessage1 = ApiResponses.validateId("state", param2);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        String validationError = ApiResponses.checkPermission(session, 721);
        if (validationError != null) {
            return validationError;
        }
        // The requested state has passed validateId, but the stored state is parsed as returned. A
        // null or non-numeric value makes Short.parseShort throw NumberFormatException before any
        // check or update.
        short previousState = Short.parseShort(ServiceLocator.getSelectService().getSessionState(param1));
        short requestedState = Short.parseShort(param2);
        // The recycle-bin check runs only when moving to state 5, or to state 2 from state 1 or 4.
        // All other transitions skip it. It runs before the transition table, so a refusal leaves
        // the stored state unchanged.
        if (requestedState == 5 || (requestedState == 2 && (previousState == 1 || previousState == 4))) {
            String sessionRecycleCheck = checkSessionRecycled(session, param1);
            if (sessionRecycleCheck != null) {
                return sessionRecycleCheck;
            }
        }
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "update the session [CS_" + param1 + "] state: " + CThreadUtils.stateToString(previousState) + " --> " + CThreadUtils.stateToString(requestedState));
        // Allowed moves are: from 1 to 2, 3, 4 or 5; from 2 to 3 or 4; from 3 to 1, 2 or 4; from 4
        // to 2, 3 or 5; from 5 to 2 or 4. Asking for the current state again (for example 2 to 2)
        // matches no case. So does any stored state outside 1..5. Both fall through to the
        // rejection below, with nothing written.
        int updateStatus = -1;
        // only the listed state transitions are allowed
        switch (previousState) {
            case 1:
                switch (requestedState) {
                    case 2:
                        updateStatus = ServiceLocator.getUpdateService().updateSessionState(Integer.parseInt(param1), (short) 2);
                        return ApiResponses.statusResponse(updateStatus);
                    case 3:
                        updateStatus = ServiceLocator.getUpdateService().updateSessionState(Integer.parseInt(param1), (short) 3);
                        return ApiResponses.statusResponse(updateStatus);
                    case 4:
                        updateStatus = ServiceLocator.getUpdateService().updateSessionState(Integer.parseInt(param1), (short) 4);
                        return ApiResponses.statusResponse(updateStatus);
                    case 5:
                        updateStatus = ServiceLocator.getUpdateService().updateSessionState(Integer.parseInt(param1), (short) 5);
                        return ApiResponses.statusResponse(updateStatus);
                }
                break;
            case 2:
                switch (requestedState) {
                    case 3:
                        updateStatus = ServiceLocator.getUpdateService().updateSessionState(Integer.parseInt(param1), (short) 3);
                        return ApiResponses.statusResponse(updateStatus);
                    case 4:
                        updateStatus = ServiceLocator.getUpdateService().updateSessionState(Integer.parseInt(param1), (short) 4);
                        return ApiResponses.statusResponse(updateStatus);
                }
                break;
            case 3:
                switch (requestedState) {
                    case 1:
                        updateStatus = ServiceLocator.getUpdateService().updateSessionState(Integer.parseInt(param1), (short) 1);
                        return ApiResponses.statusResponse(updateStatus);
                    case 2:
                        updateStatus = ServiceLocator.getUpdateService().updateSessionState(Integer.parseInt(param1), (short) 2);
                        return ApiResponses.statusResponse(updateStatus);
                    case 4:
                        updateStatus = ServiceLocator.getUpdateService().updateSessionState(Integer.parseInt(param1), (short) 4);
                        return ApiResponses.statusResponse(updateStatus);
                }
                break;
            case 4:
                switch (requestedState) {
                    case 2:
                        updateStatus = ServiceLocator.getUpdateService().updateSessionState(Integer.parseInt(param1), (short) 2);
                        return ApiResponses.statusResponse(updateStatus);
                    case 3:
                        updateStatus = ServiceLocator.getUpdateService().updateSessionState(Integer.parseInt(param1), (short) 3);
                        return ApiResponses.statusResponse(updateStatus);
                    case 5:
                        updateStatus = ServiceLocator.getUpdateService().updateSessionState(Integer.parseInt(param1), (short) 5);
                        return ApiResponses.statusResponse(updateStatus);
                }
                break;
            case 5:
                switch (requestedState) {
                    case 2:
                        updateStatus = ServiceLocator.getUpdateService().updateSessionState(Integer.parseInt(param1), (short) 2);
                        return ApiResponses.statusResponse(updateStatus);
                    case 4:
                        updateStatus = ServiceLocator.getUpdateService().updateSessionState(Integer.parseInt(param1), (short) 4);
                        return ApiResponses.statusResponse(updateStatus);
                }
                break;
        }
        // Reached only when no case returned above, that is, when the transition is not in the
        // table. The database is not touched.
        CTraceUtils.trace((short) 2, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "Couldn't update session state from " + previousState + " -> " + requestedState);
        return ApiResponses.rejectedResponse("Invalid state requested");
    }

    public static String setSessionAgent(HttpSession session, String param1, String param2, String param3) {
        String nullCheckMessage = ApiResponses.validateId("sessionId", param1);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String nullCheckMessage1 = ApiResponses.validateId("agentId", param2);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        // The state must pass validateShort before Short.parseShort below is reached. This handler
        // is guarded by the same permission as changeSessionState.
        String unsignedShortCheckMessage = ApiResponses.validateShort("state", param3);
        if (unsignedShortCheckMessage != null) {
            return unsignedShortCheckMessage;
        }
        String validationError = ApiResponses.checkPermission(session, 721);
        if (validationError != null) {
            return validationError;
        }
        int updateStatus = ServiceLocator.getUpdateService().updateSessionAgentState(Integer.parseInt(param1), param2, Short.parseShort(param3));
        return ApiResponses.statusResponse(updateStatus);
    }

    public static String createSut(HttpSession session, String param1, String param2, String param3, String param4) {
        String nullCheckMessage = ApiResponses.validateId("sessionId", param1);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String nullCheckMessage1 = ApiResponses.validateId("originalSutId", param2);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        String nameCheckMessage = ApiResponses.validateName("sutName", param3);
        if (nameCheckMessage != null) {
            return nameCheckMessage;
        }
        String versionCheckMessage = ApiResponses.validateName("sutVersion", param4);
        if (versionCheckMessage != null) {
            return versionCheckMessage;
        }
        String validationError = ApiResponses.checkPermission(session, 721);
        if (validationError != null) {
            return validationError;
        }
        // The new SUT goes into the folder of the original SUT. The duplicate check matches name,
        // version and that folder together, so the same name and version in another folder does
        // not block creation.
        String targetFolder = ServiceLocator.getSelectService().getSutFolderId(param2);
        // The count is taken before any insert. A positive count refuses the request and creates
        // nothing.
        int existingSutCount = ServiceLocator.getSelectService().countRows("table_sut", "sut_name", param3, "sut_version", param4, "folder_id", targetFolder);
        if (existingSutCount > 0) {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "SUT " + param3 + "/" + param4 + "already exists...");
            return ApiResponses.errorResponse("SUT already exists!");
        }
        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "{STANDARD      }  ", "creating SUT " + param3 + "/" + param4 + "...");
        // Each step needs the id produced by the one before: the SUT and its version must exist
        // before they can be linked. Only then is the new SUT attached to the session.
        int newSutId = ServiceLocator.getInsertService().insertSut(targetFolder, param3);
        int newVersionId = ServiceLocator.getInsertService().insertSutVersion(targetFolder, param4, "", "", "", "", "", "1", "0");
        ServiceLocator.getInsertService().linkSutVersion("" + newSutId, "" + newVersionId);
        ServiceLocator.getUpdateService().attachSutToSession(param1, "" + newSutId);
        return ApiResponses.idResponse(newSutId);
    }

    public static String startSession(HttpSession session, String param1) {
        String nullCheckMessage = ApiResponses.validateId("sessionId", param1);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String validationError = ApiResponses.checkPermission(session, 721);
        if (validationError != null) {
            return validationError;
        }
        // A start date counts as set only when its trimmed text is longer than 15 characters. A
        // null, blank or shorter value is overwritten with the current time. Once set, repeated
        // starts return OK and keep the first date.
        String startDate = ServiceLocator.getSelectService().getSessionStartDate(param1);
        // a start date is already set
        if (startDate != null && startDate.trim().length() > 15) {
            return ApiResponses.okResponse();
        }
        String nowDate = CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance());
        // The start date is written to the session row identified by param1, using the timezoned
        // current time in the project's calendar string format.
        int updateStatus = ServiceLocator.getUpdateService().updateDateColumn(Integer.parseInt(param1), nowDate, "table_sess", "campaign_session_id", "campaign_session_startDate");
        return ApiResponses.statusResponse(updateStatus);
    }

    public static String stopSession(HttpSession session, String param1) {
        String nullCheckMessage = ApiResponses.validateId("sessionId", param1);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String validationError = ApiResponses.checkPermission(session, 721);
        if (validationError != null) {
            return validationError;
        }
        // Unlike startSession, this always writes the current time, so the last stop call wins.
        String nowDate = CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance());
        int updateStatus = ServiceLocator.getUpdateService().updateDateColumn(Integer.parseInt(param1), nowDate, "table_sess", "campaign_session_id", "campaign_session_stopDate");
        return ApiResponses.statusResponse(updateStatus);
    }

    public static String addSessionFollowers(HttpSession session, String param1, String param2) {
        Vector sessionIdVector = CConversionUtils.delimitedStringToStringVector(param1, ",");
        // Both lists must pass validation before the permission check and before any insert.
        String nullCheckMessage = ApiResponses.validateIdList("sessionIds", sessionIdVector);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        Vector userIdVector = CConversionUtils.delimitedStringToStringVector(param2, ",");
        String nullCheckMessage1 = ApiResponses.validateIdList("followerIds", userIdVector);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        String validationError = ApiResponses.checkPermission(session, 733);
        if (validationError != null) {
            return validationError;
        }
        boolean hasError = false;
        // Every session receives the whole follower list. A failure on one session does not stop
        // the remaining sessions, but it turns the overall response into a failure.
        for (String sessionId : (Vector<String>) sessionIdVector) {
            int updateStatus = ServiceLocator.getInsertService().insertSessionFollowers(CConversionUtils.vectorStringToVectorInt(userIdVector), sessionId);
            if (updateStatus < 0) {
                hasError = true;
            }
        }
        if (hasError) {
            return ApiResponses.failedResponse();
        }
        return ApiResponses.okResponse();
    }

    public static String addSessionFollower(HttpSession session, String param1, String param2) {
        Vector sessionIdVector = CConversionUtils.delimitedStringToStringVector(param1, ",");
        String nullCheckMessage = ApiResponses.validateIdList("sessionIds", sessionIdVector);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String nullCheckMessage1 = ApiResponses.validateId("followerId", param2);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        String validationError = ApiResponses.checkPermission(session, 733);
        if (validationError != null) {
            return validationError;
        }
        // A one-element vector is built so that the single follower goes through the same
        // list-based insert call.
        Vector userIdVector = new Vector<>();
        // The follower id is passed as an Integer, matching the integer vector that
        // addSessionFollowers builds.
        userIdVector.add(Integer.parseInt(param2));
        boolean hasError = false;
        for (String sessionId : (Vector<String>) sessionIdVector) {
            ServiceLocator.getInsertService().insertSessionFollower(userIdVector, sessionId);
        }
        if (hasError) {
            return ApiResponses.failedResponse();
        }
        return ApiResponses.okResponse();
    }

    public static String removeSessionFollower(HttpSession session, String param1, String param2) {
        Vector sessionIdVector = CConversionUtils.delimitedStringToStringVector(param1, ",");
        String nullCheckMessage = ApiResponses.validateIdList("sessionIds", sessionIdVector);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String nullCheckMessage1 = ApiResponses.validateId("followerId", param2);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        String validationError = ApiResponses.checkPermission(session, 733);
        if (validationError != null) {
            return validationError;
        }
        Vector userIdVector = new Vector<>();
        // For removal, the follower id is passed as the original String, not converted to an
        // Integer as in the add methods.
        userIdVector.add(param2);
        boolean hasError = false;
        for (String sessionId : (Vector<String>) sessionIdVector) {
            ServiceLocator.getDeleteService().deleteSessionFollowers(userIdVector, sessionId);
        }
        if (hasError) {
            return ApiResponses.failedResponse();
        }
        return ApiResponses.okResponse();
    }

    public static String addScheduleFollowers(HttpSession session, String param1, String param2) {
        Vector scheduleIdVector = CConversionUtils.delimitedStringToStringVector(param1, ",");
        String nullCheckMessage = ApiResponses.validateIdList("scheduleIds", scheduleIdVector);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        Vector userIdVector = CConversionUtils.delimitedStringToStringVector(param2, ",");
        String nullCheckMessage1 = ApiResponses.validateIdList("followerIds", userIdVector);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        String validationError = ApiResponses.checkPermission(session, 763);
        if (validationError != null) {
            return validationError;
        }
        boolean hasError = false;
        // Every schedule receives the whole follower list. A failure on one schedule does not stop
        // the others, but the response reports failure.
        for (String scheduleId : (Vector<String>) scheduleIdVector) {
            int updateStatus = ServiceLocator.getInsertService().insertScheduleFollowers(CConversionUtils.vectorStringToVectorInt(userIdVector), scheduleId);
            if (updateStatus < 0) {
                hasError = true;
            }
        }
        if (hasError) {
            return ApiResponses.failedResponse();
        }
        return ApiResponses.okResponse();
    }

    public static String addScheduleFollower(HttpSession session, String param1, String param2) {
        Vector scheduleIdVector = CConversionUtils.delimitedStringToStringVector(param1, ",");
        String nullCheckMessage = ApiResponses.validateIdList("scheduleIds", scheduleIdVector);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String nullCheckMessage1 = ApiResponses.validateId("followerId", param2);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        String validationError = ApiResponses.checkPermission(session, 763);
        if (validationError != null) {
            return validationError;
        }
        Vector userIdVector = new Vector<>();
        // Same as addSessionFollower: the single follower id is wrapped as an Integer in a
        // one-element vector.
        userIdVector.add(Integer.parseInt(param2));
        boolean hasError = false;
        for (String scheduleId : (Vector<String>) scheduleIdVector) {
            ServiceLocator.getInsertService().insertScheduleFollower(userIdVector, scheduleId);
        }
        if (hasError) {
            return ApiResponses.failedResponse();
        }
        return ApiResponses.okResponse();
    }

    public static String removeScheduleFollower(HttpSession session, String param1, String param2) {
        Vector scheduleIdVector = CConversionUtils.delimitedStringToStringVector(param1, ",");
        String nullCheckMessage = ApiResponses.validateIdList("scheduleIds", scheduleIdVector);
        if (nullCheckMessage != null) {
            return nullCheckMessage;
        }
        String nullCheckMessage1 = ApiResponses.validateId("followerId", param2);
        if (nullCheckMessage1 != null) {
            return nullCheckMessage1;
        }
        String validationError = ApiResponses.checkPermission(session, 763);
        if (validationError != null) {
            return validationError;
        }
        Vector userIdVector = new Vector<>();
        // As with session followers, removal passes the id as a String.
        userIdVector.add(param2);
        boolean hasError = false;
        for (String scheduleId : (Vector<String>) scheduleIdVector) {
            ServiceLocator.getDeleteService().deleteScheduleFollowers(userIdVector, scheduleId);
        }
        if (hasError) {
            return ApiResponses.failedResponse();
        }
        return ApiResponses.okResponse();
    }
}
