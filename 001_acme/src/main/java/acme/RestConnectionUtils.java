/*
 * Connects the application to the REST server using credentials taken either from the application
 * properties or from the caller. Before any request is made it checks that the property file was
 * loaded and is valid, and on either failure it prints a localized error and returns error. It
 * then sets the default timezone and returns the connection result from SqlQueryEngine.
 */
package acme;

import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

public class RestConnectionUtils implements PresetValues, ReportExportable, ShortSamples {

    /**
     * Status codes returned by connect; they are public, non-final statics, so any code can
     * reassign them.
     */
    public static short ok = 0;
    public static short error = 1;
    public static short warning = 2;


    public static short connectDefault() {
        return connect(AppContext.applicationPropsAlt.getRestApiDefaultUsername(), AppContext.applicationPropsAlt.getRestApiDefaultPassword());
    }

    /**
     * Precondition order matters: missing properties are checked before validity, so only one
     * error is reported per call.
     */
    public static short connect(String username, String password) {

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "connecting to the REST server...");


        if (AppContext.applicationPropsAlt.getProperties() == null) {
            reportError(AppContext.localization.getTerm("error.title.Missing_file"), AppContext.localization.getTerm("error.content._Missing_file", "xstudio.conf"), AppContext.localization.getTerm("error.resolution.Reinstall_xstudio"));
            return error;
        }
        else CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "property file found");

        if (!AppContext.applicationPropsAlt.isValid()) {
            reportError(AppContext.localization.getTerm("error.title.Corrupted_file"), AppContext.localization.getTerm("error.content._Corrupted_file", "xstudio.conf"), AppContext.localization.getTerm("error.resolution.Reinstall_xstudio"));
            return error;
        }
        else CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "valid property file");


        //set timezone
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "setting default timezone...");
        // The timezone is applied before connecting, so it is set even if the connection then
        // fails.
        CCalendarUtils.setDefaultTimezone(AppContext.applicationPropsAlt.getDatesReferenceTimezone());

        //connect to server
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "--------------------------------------------------------------------");
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "REST API base url: \""+ AppContext.applicationPropsAlt.getRestApiBaseUrl() +"\"");
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "REST API username: \"" + username + "\"");
        // The password is masked in the trace output; the username and base URL are logged in
        // full.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "REST API password: \"******\"");
        // Returns SqlQueryEngine's status as it is, without mapping it to ok, error or warning.
        return SqlQueryEngine.connectToRestApi(AppContext.applicationPropsAlt.getRestApiBaseUrl(), username,password);
    }


    /**
     * Writes one line to standard error in the form "title: content --> resolution"; no dialog is
     * shown.
     */
    public static void reportError(String title, String content,String resolution) {
        System.err.println(title+": "+ content+" --> "+resolution);

    }
}
