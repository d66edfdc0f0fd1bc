/*
 * Reads the requirement and bug-tracking property settings, records a connector type and, for most
 * selections, an engine for each configured slot, and compares the database's live description
 * with a reference file chosen by database type. Each init method checks its property set first
 * and returns STATUS_ERROR before touching shared state. Otherwise it reallocates a type array in
 * AppContext and an engine array in ServiceLocator, fills both slot by slot from the selection
 * strings, and returns STATUS_WARNING if any engine's connection check failed. The integrity check
 * is independent of the init methods: on a mismatch it writes both descriptions to files and
 * passes them to a background report thread. Every member is static, so each call replaces state
 * that other code reads.
 */
package acme;

import com.zenrano.xcommon.CFileWriter;
import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.io.File;

import javax.servlet.ServletContext;

/**
 * Sets up the requirement and bug-tracking connectors from their property files and compares the
 * live database description against a reference file. Everything is static and writes to shared
 * state in AppContext and ServiceLocator.
 */
public class DatabaseSetup
implements PresetValues, ReportExportable, ShortSamples {

  /** Returned by initRequirementDatabases(), initBugTrackingDatabases() */
  public static short STATUS_OK = 0;
  /** Returned by initRequirementDatabases(), initBugTrackingDatabases() */
  public static short STATUS_ERROR = 1;
  /** Returned by initRequirementDatabases(), initBugTrackingDatabases() */
  public static short STATUS_WARNING = 2;



  //////////////////////////////////////////////////////////////
  // RequirementDatabase
  //////////////////////////////////////////////////////////////

  /**
   * Init RequirementDatabases
   *
   * @return  STATUS_OK or STATUS_ERROR or STATUS_WARNING
   */
  public static short initRequirementDatabases() {
	  // Trace calls in this method only log progress; the returned status depends solely on the
	  // property checks and the connection results gathered below.
	  CTraceUtils.trace(
      (short) 3,
			AppContext.logLevel,
      true,
			"[thread utils  ]  ",
      "connecting to requirement databases...");

	  // no requirement.conf found
	  if (AppContext.requirementPropsAlt.getProperties() == null) {
	    // The missing-file case is reported only on the console through reportConfigError; nothing
	    // is thrown and no trace entry records the failure.
	    reportConfigError(
	      AppContext.localization.getTerm("error.title.Missing_file"),
	      AppContext.localization.getTerm("error.content._Missing_file", "requirement.conf"),
	      AppContext.localization.getTerm("error.resolution.Reinstall_xstudio"));

	    // Returning here leaves requirementConnectorTypes, integratedConnectorIndex and
	    // ServiceLocator.reports exactly as an earlier call left them.
	    return STATUS_ERROR;

	  } else {
		  CTraceUtils.trace(
      (short) 3,
				AppContext.logLevel,
        true,
				"[thread utils  ]  ",
        "property file found");
	  }

    // invalid property file
    if (!AppContext.requirementPropsAlt.isValid()) {
      // isValid is only consulted once the property map exists, so a missing file is never
      // reported as a corrupted one.
      reportConfigError(
        AppContext.localization.getTerm("error.title.Corrupted_file"),
        AppContext.localization.getTerm("error.content._Corrupted_file", "requirement.conf"),
        AppContext.localization.getTerm("error.resolution.Reinstall_xstudio"));

      // Same as the missing-file return: no connector array is rebuilt, so callers must treat
      // STATUS_ERROR as meaning nothing was configured.
      return STATUS_ERROR;

    } else {
		  CTraceUtils.trace(
      (short) 3,
				AppContext.logLevel,
        true,
				"[thread utils  ]  ",
        "valid property file");
	  }

    // database setup
    AppContext.requirementConnectorTypes = new short[AppContext.requirementPropsAlt.nbConnectors];
    // Reset before the loop so that a configuration without any Integrated selection leaves the
    // index negative instead of pointing at a stale slot.
    AppContext.integratedConnectorIndex = -1;
    // One engine slot per configured connector, indexed in parallel with
    // requirementConnectorTypes; engines are stored through ServiceLocator.setReport by slot
    // index.
    ServiceLocator.reports = new RequirementEngine[AppContext.requirementPropsAlt.nbConnectors];
    // Collects connection failures across all slots; the loop never stops early, so every slot is
    // configured even after an earlier check fails.
    boolean hasError = false;

    // Each selection string is compared exactly and case-sensitively against the known names in
    // order, and a string matching none falls to the last branch. Example: selections Generic,
    // Integrated, Integrated give types 2, 1, 1 and integratedConnectorIndex 1, because only the
    // first Integrated slot is stored.
    for (int i = 0; i < AppContext.requirementPropsAlt.nbConnectors; ++i) {
        // JIRA 6.4+/REST
        if (AppContext.requirementPropsAlt.requirementSelection[i].equals("JIRA 6.4+ (REST)")) {
        	CTraceUtils.trace(
            (short) 3,
  					AppContext.logLevel,
            true,
  					"[thread utils  ]  ",
  					"requirement database type: REQUIREMENT_NAME_JIRA_REST_6_4_X");
          // Type code 10 is written for three different REST selections here, so
          // requirementConnectorTypes alone cannot tell which engine class sits in the slot.
          AppContext.requirementConnectorTypes[i] = 10;
          JiraRest64Requirements lv = new JiraRest64Requirements(i);
          // The engine is registered before its connection is checked, so a slot whose check fails
          // still holds its engine.
          ServiceLocator.setReport(lv, i);
          // Any result other than STATUS_OK, including a warning, counts as a failure and turns
          // the overall result into STATUS_WARNING.
          if (lv.checkConnection() != STATUS_OK) {
            hasError = true;
          }
        } else if (AppContext.requirementPropsAlt.requirementSelection[i].equals("JIRA (REST)")) {
        	// This branch writes the same type code, engine class and trace text as the branch
        	// above; only the accepted selection string differs.
        	CTraceUtils.trace(
            (short) 3,
  					AppContext.logLevel,
            true,
  					"[thread utils  ]  ",
  					"requirement database type: REQUIREMENT_NAME_JIRA_REST_6_4_X");
          AppContext.requirementConnectorTypes[i] = 10;
          JiraRest64Requirements lv = new JiraRest64Requirements(i);
          ServiceLocator.setReport(lv, i);
          if (lv.checkConnection() != STATUS_OK) {
            hasError = true;
          }
        // JIRA 11+/REST
        } else if (AppContext.requirementPropsAlt.requirementSelection[i].equals("JIRA 11+ (REST)")) {
        	CTraceUtils.trace(
            (short) 3,
  					AppContext.logLevel,
            true,
  					"[thread utils  ]  ",
  					"requirement database type: REQUIREMENT_NAME_JIRA_REST_11_X");
          AppContext.requirementConnectorTypes[i] = 10;
          // Builds a different engine class from the two branches above while still writing type
          // code 10.
          JiraRequirementEngine JiraRequirementEngine = new JiraRequirementEngine(i);
          ServiceLocator.setReport(JiraRequirementEngine, i);
          if (JiraRequirementEngine.checkConnection() != STATUS_OK) {
            hasError = true;
          }
        // VERSIONONE_1_X
        } else if (AppContext.requirementPropsAlt.requirementSelection[i].equals("VersionOne")) {
        	CTraceUtils.trace(
            (short) 3,
  					AppContext.logLevel,
            true,
  					"[thread utils  ]  ",
  					"requirement database type: REQUIREMENT_NAME_VERSIONONE_1_X");
          // Same pattern as the other engine branches: store the type code, register the engine,
          // then fold its connection result into hasError.
          AppContext.requirementConnectorTypes[i] = 8;
          VersionOneRequirements VersionOneRequirements = new VersionOneRequirements(i);
          ServiceLocator.setReport(VersionOneRequirements, i);
          if (VersionOneRequirements.checkConnection() != STATUS_OK) {
            hasError = true;
          }
        // REDMINE_3_X
        } else if (AppContext.requirementPropsAlt.requirementSelection[i].equals("Redmine (REST)")) {
          CTraceUtils.trace(
            (short) 3,
            AppContext.logLevel,
            true,
            "[thread utils  ]  ",
            "requirement database type: REQUIREMENT_NAME_REDMINE_3_X");
          // Code 13 is also written for the same selection string in the bug-tracking loop, where
          // it is paired with a different engine class.
          AppContext.requirementConnectorTypes[i] = 13;
          RedmineRequirementEngine redmineRequirements = new RedmineRequirementEngine(i);
          ServiceLocator.setReport(redmineRequirements, i);
          if (redmineRequirements.checkConnection() != STATUS_OK) {
            hasError = true;
          }
        // GITLAB_15_X
        } else if (AppContext.requirementPropsAlt.requirementSelection[i].equals("GitLab (REST)")) {
	      CTraceUtils.trace(
	         (short) 3,
	         AppContext.logLevel,
	         true,
	         "[thread utils  ]  ",
	         "requirement database type: REQUIREMENT_NAME_GITLAB_15_X");
	      // As with code 13, code 16 is shared with the bug-tracking loop for the same selection
	      // string, each side with its own engine class.
	      AppContext.requirementConnectorTypes[i] = 16;
	      GitLabRequirementEngine gitLabRequirements = new GitLabRequirementEngine(i);
	      ServiceLocator.setReport(gitLabRequirements, i);
	      if (gitLabRequirements.checkConnection() != STATUS_OK) {
	         hasError = true;
	      }
        // GENERIC
        } else if (AppContext.requirementPropsAlt.requirementSelection[i].equals("Generic")) {
        	CTraceUtils.trace(
            (short) 3,
  					AppContext.logLevel,
            true,
  					"[thread utils  ]  ",
  					"requirement database type: REQUIREMENT_NAME_GENERIC");
          // Generic slots register a null engine and run no connection check, so they can never
          // set hasError.
          AppContext.requirementConnectorTypes[i] = 2;
          ServiceLocator.setReport((RequirementEngine) null, i);
      // INTEGRATED
      } else if (AppContext.requirementPropsAlt.requirementSelection[i].equals("Integrated")) {
          CTraceUtils.trace(
            (short) 3,
            AppContext.logLevel,
            true,
            "[thread utils  ]  ",
            "requirement database type: REQUIREMENT_NAME_INTEGRATED");
          AppContext.requirementConnectorTypes[i] = 1;
          // Only the first Integrated slot is recorded; later Integrated slots still get type 1
          // but leave the index unchanged.
          if (AppContext.integratedConnectorIndex < 0) AppContext.integratedConnectorIndex = i;
          // Like Generic, an Integrated slot has no engine to check and never contributes to a
          // warning.
          ServiceLocator.setReport((RequirementEngine) null, i);
      // no connector
      } else {
      	CTraceUtils.trace(
          (short) 3,
					AppContext.logLevel,
          true,
					"[thread utils  ]  ",
					"requirement database type: REQUIREMENT_NAME_NONE");
        // Unlike the other branches, setReport is not called here, so this loop leaves the slot of
        // the freshly allocated engine array untouched.
        AppContext.requirementConnectorTypes[i] = 0;
      }
    }// end for

    // valid property file, but errors occurred
    if (hasError) {
      // A warning still means every slot was configured; it differs from STATUS_ERROR, where no
      // array was rebuilt at all.
      return STATUS_WARNING;
    }

    return STATUS_OK;
  }// end initRequirementDatabases()


   //////////////////////////////////////////////////////////////
  // BugTrackingDatabase
  //////////////////////////////////////////////////////////////

  /**
   * Init BugTrackingDatabases without servlet context
   *
   * @return  STATUS_OK or STATUS_ERROR or STATUS_WARNING
   */
  public static short initBugTrackingDatabasesWithoutContext() {
    // Delegates with a null servlet context and returns the same status initBugTrackingDatabases
    // produces.
    return DatabaseSetup.initBugTrackingDatabases(null);
  }


  /**
   * Init BugTrackingDatabases
   *
   * @return  STATUS_OK or STATUS_ERROR or STATUS_WARNING
   */
  public static short initBugTrackingDatabases(ServletContext context) {
	  CTraceUtils.trace(
      (short) 3,
			AppContext.logLevel,
      true,
			"[thread utils  ]  ",
      "connecting to bug-tracking databases...");

	  // no bugtracking.conf found
    if (AppContext.bugTrackingPropsAlt.getProperties() == null) {
      // Same console-only handling as the requirement side, naming the bug-tracking settings file
      // in the message.
      reportConfigError(
        AppContext.localization.getTerm("error.title.Missing_file"),
        AppContext.localization.getTerm("error.content._Missing_file", "bugtracking.conf"),
        AppContext.localization.getTerm("error.resolution.Reinstall_xstudio"));

      // Early returns leave bugTrackingConnectorTypes and ServiceLocator.issueReports as an
      // earlier call left them.
      return STATUS_ERROR;
    } else {
		  CTraceUtils.trace(
      (short) 3,
			AppContext.logLevel,
      true,
			"[thread utils  ]  ",
      "property file found");
	  }

    // invalid property file
  	if (!AppContext.bugTrackingPropsAlt.isValid()) {
      // Checked only after the file is known to exist, so each failure maps to exactly one
      // message.
      reportConfigError(
        AppContext.localization.getTerm("error.title.Corrupted_file"),
        AppContext.localization.getTerm("error.content._Corrupted_file", "bugtracking.conf"),
        AppContext.localization.getTerm("error.resolution.Reinstall_xstudio"));

      return STATUS_ERROR;
  	} else {
		  CTraceUtils.trace(
      (short) 3,
			AppContext.logLevel,
      true,
			"[thread utils  ]  ",
      "valid property file");
	  }

    // database setup
    AppContext.bugTrackingConnectorTypes = new short[AppContext.bugTrackingPropsAlt.nbConnectors];
    // Engine slots parallel bugTrackingConnectorTypes; unlike the requirement side, no Integrated
    // index is tracked here.
    ServiceLocator.issueReports = new AbstractIssueReport[AppContext.bugTrackingPropsAlt.nbConnectors];
    // Accumulates connection failures across all slots without stopping the loop.
    boolean hasError = false;

    // Matching is exact, case-sensitive and tried in order; for example selections Generic and an
    // unrecognised string give types 2 and 0, with the second string written to the trace log and
    // both slots holding a null engine.
    for (int i = 0; i < AppContext.bugTrackingPropsAlt.nbConnectors; ++i) {
      // MANTIS_REST_2_18_X
      if (AppContext.bugTrackingPropsAlt.bugTrackingSelection[i].equals(
        "Mantis (REST)")) {
        CTraceUtils.trace(
          (short) 3,
          AppContext.logLevel,
          true,
          "[thread utils  ]  ",
          "bug-tracking database type: BUGTRACKING_NAME_MANTIS_REST_2_18_X");
        AppContext.bugTrackingConnectorTypes[i] = 14;
        MantisRestEngine MantisRestEngine = new MantisRestEngine(i);
        ServiceLocator.setIssueReport(MantisRestEngine, i);
        // Any non-OK result from the connection check, warning included, marks the whole run as a
        // warning.
        if (MantisRestEngine.checkConnection() != STATUS_OK) {
          hasError = true;
        }
      // BUGZILLA_XMLRPC_3_X
      } else if (AppContext.bugTrackingPropsAlt.bugTrackingSelection[i].equals(
        "Bugzilla (XML-RPC)")) {
        // Registered before the check, as in every engine branch, so a failing connector remains
        // reachable through ServiceLocator.
        CTraceUtils.trace(
          (short) 3,
          AppContext.logLevel,
          true,
          "[thread utils  ]  ",
          "bug-tracking database type: BUGTRACKING_NAME_BUGZILLA_XMLRPC_3_X");
        AppContext.bugTrackingConnectorTypes[i] = 12;
        BugzillaEngine BugzillaEngine = new BugzillaEngine(i);
        ServiceLocator.setIssueReport(BugzillaEngine, i);
        if (BugzillaEngine.checkConnection() != STATUS_OK) {
          hasError = true;
        }
      // TRAC_0_11_X
      } else if (AppContext.bugTrackingPropsAlt.bugTrackingSelection[i].equals(
        "Trac")) {
        CTraceUtils.trace(
          (short) 3,
          AppContext.logLevel,
          true,
          "[thread utils  ]  ",
          "bug-tracking database type: BUGTRACKING_NAME_TRAC_0_11_X");
        AppContext.bugTrackingConnectorTypes[i] = 5;
        TracQueryEngine TracQueryEngine = new TracQueryEngine(i);
        ServiceLocator.setIssueReport(TracQueryEngine, i);
        if (TracQueryEngine.checkConnection() != STATUS_OK) {
          hasError = true;
        }
      // JIRA 6.4+/REST
      } else if (AppContext.bugTrackingPropsAlt.bugTrackingSelection[i].equals("JIRA 6.4+ (REST)")) {
          CTraceUtils.trace(
            (short) 3,
            AppContext.logLevel,
            true,
            "[thread utils  ]  ",
            "bug-tracking database type: BUGTRACKING_NAME_JIRA_REST_6_4_X");
          AppContext.bugTrackingConnectorTypes[i] = 10;
          JiraRestEngine2 JiraRestEngine = new JiraRestEngine2(i);
          ServiceLocator.setIssueReport(JiraRestEngine, i);
          if (JiraRestEngine.checkConnection() != STATUS_OK) {
            hasError = true;
          }
      } else if (AppContext.bugTrackingPropsAlt.bugTrackingSelection[i].equals("JIRA (REST)")) {
          // This selection builds the same engine class and type code as the branch above; only
          // the accepted string differs.
          CTraceUtils.trace(
            (short) 3,
            AppContext.logLevel,
            true,
            "[thread utils  ]  ",
            "bug-tracking database type: BUGTRACKING_NAME_JIRA_REST_6_4_X");
          AppContext.bugTrackingConnectorTypes[i] = 10;
          JiraRestEngine2 JiraRestEngine2 = new JiraRestEngine2(i);
          ServiceLocator.setIssueReport(JiraRestEngine2, i);
          if (JiraRestEngine2.checkConnection() != STATUS_OK) {
            hasError = true;
          }
      // JIRA 11+/REST
      } else if (AppContext.bugTrackingPropsAlt.bugTrackingSelection[i].equals("JIRA 11+ (REST)")) {
          CTraceUtils.trace(
            (short) 3,
            AppContext.logLevel,
            true,
            "[thread utils  ]  ",
            "bug-tracking database type: BUGTRACKING_NAME_JIRA_REST_11_X");
          AppContext.bugTrackingConnectorTypes[i] = 10;
          // A different engine class from the two branches above, but the same type code 10, so
          // the type array cannot separate them.
          JiraRestEngine JiraRestEngine = new JiraRestEngine(i);
          ServiceLocator.setIssueReport(JiraRestEngine, i);
          if (JiraRestEngine.checkConnection() != STATUS_OK) {
            hasError = true;
          }
      // CLEARQUEST_7_1_X
      } else if (AppContext.bugTrackingPropsAlt.bugTrackingSelection[i].equals(
        "Clearquest")) {
        CTraceUtils.trace(
          (short) 3,
          AppContext.logLevel,
          true,
          "[thread utils  ]  ",
          "bug-tracking database type: BUGTRACKING_NAME_CLEARQUEST_7_1_X");
        AppContext.bugTrackingConnectorTypes[i] = 7;
        ClearQuestEngine ClearQuestEngine = new ClearQuestEngine(i);
        ServiceLocator.setIssueReport(ClearQuestEngine, i);
        if (ClearQuestEngine.checkConnection() != STATUS_OK) {
          hasError = true;
        }
      // VERSIONONE_1_X
      } else if (AppContext.bugTrackingPropsAlt.bugTrackingSelection[i].equals("VersionOne")) {
        CTraceUtils.trace(
          (short) 3,
          AppContext.logLevel,
          true,
          "[thread utils  ]  ",
          "bug-tracking database type: BUGTRACKING_NAME_VERSIONONE_1_X");
        AppContext.bugTrackingConnectorTypes[i] = 8;
        VersionOneEngine VersionOneEngine = new VersionOneEngine(i);
        ServiceLocator.setIssueReport(VersionOneEngine, i);
        if (VersionOneEngine.checkConnection() != STATUS_OK) {
          hasError = true;
        }
      // REDMINE_2_2_X
      } else if (AppContext.bugTrackingPropsAlt.bugTrackingSelection[i].equals("Redmine (REST)")) {
        CTraceUtils.trace(
          (short) 3,
          AppContext.logLevel,
          true,
          "[thread utils  ]  ",
          "bug-tracking database type: BUGTRACKING_NAME_REDMINE_2_2_X");
        // Code 13 matches the code used for this selection string on the requirement side, with a
        // bug-tracking engine class instead.
        AppContext.bugTrackingConnectorTypes[i] = 13;
        RedmineBugTracker RedmineBugTracker = new RedmineBugTracker(i);
        ServiceLocator.setIssueReport(RedmineBugTracker, i);
        if (RedmineBugTracker.checkConnection() != STATUS_OK) {
          hasError = true;
        }
      // YOUTRACK_2020_6_X
      } else if (AppContext.bugTrackingPropsAlt.bugTrackingSelection[i].equals("YouTrack (REST)")) {
        CTraceUtils.trace(
          (short) 3,
          AppContext.logLevel,
          true,
          "[thread utils  ]  ",
          "bug-tracking database type: BUGTRACKING_NAME_YOUTRACK_2020_6_X");
        AppContext.bugTrackingConnectorTypes[i] = 15;
        YouTrackEngine YouTrackEngine = new YouTrackEngine(i);
        ServiceLocator.setIssueReport(YouTrackEngine, i);
        if (YouTrackEngine.checkConnection() != STATUS_OK) {
          hasError = true;
        }
      // GITLAB_15_X
      } else if (AppContext.bugTrackingPropsAlt.bugTrackingSelection[i].equals("GitLab (REST)")) {
	      CTraceUtils.trace(
	         (short) 3,
	         AppContext.logLevel,
	         true,
	         "[thread utils  ]  ",
	         "bug-tracking database type: BUGTRACKING_NAME_GITLAB_15_X");
	      // Code 16 is shared with the requirement loop for the same selection string.
	      AppContext.bugTrackingConnectorTypes[i] = 16;
	      GitLabIssueEngine gitLabIssueEngine = new GitLabIssueEngine(i);
	      ServiceLocator.setIssueReport(gitLabIssueEngine, i);
	      if (gitLabIssueEngine.checkConnection() != STATUS_OK) {
	         hasError = true;
	      }
      // GENERIC
      } else if (AppContext.bugTrackingPropsAlt.bugTrackingSelection[i].equals(
        "Generic")) {
        CTraceUtils.trace(
          (short) 3,
          AppContext.logLevel,
          true,
          "[thread utils  ]  ",
          "bug-tracking database type: BUGTRACKING_NAME_GENERIC");
        AppContext.bugTrackingConnectorTypes[i] = 2;
        // Generic slots get a null engine and no connection check, so they never cause a warning.
        ServiceLocator.setIssueReport((AbstractIssueReport) null, i);
      // INTEGRATED
      } else if (AppContext.bugTrackingPropsAlt.bugTrackingSelection[i].equals(
                                                        "Integrated")) {
        CTraceUtils.trace(
          (short) 3,
          AppContext.logLevel,
          true,
          "[thread utils  ]  ",
          "bug-tracking database type: BUGTRACKING_NAME_INTEGRATED");
        AppContext.bugTrackingConnectorTypes[i] = 1;
        // Integrated slots also register a null engine; no index of the first Integrated slot is
        // kept on this side.
        ServiceLocator.setIssueReport((AbstractIssueReport) null, i);
      // BUGTRACKING_TYPE_NONE
      } else {
        CTraceUtils.trace(
          (short) 3,
          AppContext.logLevel,
          true,
          "[thread utils  ]  ",
          "bug-tracking database type: BUGTRACKING_TYPE_NONE");
        AppContext.bugTrackingConnectorTypes[i] = 0;
        // The unmatched selection string is logged so an unrecognised value in the settings file
        // can be identified.
        CTraceUtils.trace(
          (short) 3,
          AppContext.logLevel,
          true,
          "[thread utils  ]  ",
          "selection: " + AppContext.bugTrackingPropsAlt.bugTrackingSelection[i]);
        // Unlike the requirement loop, unmatched slots get an explicit null engine through
        // setIssueReport.
        ServiceLocator.setIssueReport((AbstractIssueReport) null, i);
      }
    }// end for

    // valid property file, but errors occurred
    if (hasError) {
      // A warning still means every slot was configured and has an engine or null entry.
      return STATUS_WARNING;
    }

    return STATUS_OK;
  } // end initBugTrackingDatabases()

  /**
   * Refer to the last pair of description files written on a mismatch; both stay null until
   * checkDatabaseIntegrity finds one, and each later mismatch reassigns them.
   */
  public static File theoreticalIntegrityFile;
  public static File measuredIntegrityFile;

  /**
   * Check database integrity
   *
   * @return  1 if the current description matches the theoretical one, 2 otherwise or if the theoretical file is missing
   */
  public static short checkDatabaseIntegrity(ServletContext context) {
		// The dashed line frames the log output of one integrity check; the matching closing line
		// is written on both the match and mismatch paths.
		CTraceUtils.trace(
      (short) 3,
			AppContext.logLevel,
      true,
			"[thread utils  ]  ",
			"---------------------------------------------------------------------");

	  CTraceUtils.trace(
      (short) 3,
			AppContext.logLevel,
      true,
			"[thread utils  ]  ",
			"checking database integrity...");

    // info
    String rawDescription = ServiceLocator.getSelectEngine().getDescription();

		// Logged before trimming, so surrounding whitespace in the raw description is visible in
		// the trace.
		CTraceUtils.trace(
      (short) 3,
			AppContext.logLevel,
      true,
			"[thread utils  ]  ",
			"databaseDescription: " + rawDescription
      );
    // Trimmed so that leading or trailing whitespace never causes a mismatch; the comparison later
    // also ignores letter case.
    String currentDescription = rawDescription.trim();

		CTraceUtils.trace(
      (short) 3,
			AppContext.logLevel,
      true,
			"[thread utils  ]  ",
			"current database description nb characters: " + currentDescription.length()
      );

		CTraceUtils.trace(
      (short) 3,
			AppContext.logLevel,
      true,
			"[thread utils  ]  ",
			"\n\ncurrent database description: \n" + currentDescription
      );

    // Stays null when databaseType is outside 1 to 4, in which case that null is what gets passed
    // to FileToString below.
    File file = null;

    // in a servlet container the reference file is resolved from the web application root
    if (context != null) {
      if (AppContext.databaseType == 1) {
        file = new File(context.getRealPath("/xstudio_theoretical_integrity_mysql.dat"));
      } else if (AppContext.databaseType == 2) {
        file = new File(context.getRealPath("/xstudio_theoretical_integrity_oracle.dat"));
      } else if (AppContext.databaseType == 3) {
        file = new File(context.getRealPath("/xstudio_theoretical_integrity_mssql.dat"));
      } else if (AppContext.databaseType == 4) {
        file = new File(context.getRealPath("/xstudio_theoretical_integrity_mariadb.dat"));
      }
    } else {
      // Without a context the bare file name is relative, so it is resolved against the process
      // working directory.
      if (AppContext.databaseType == 1) {
        file = new File("xstudio_theoretical_integrity_mysql.dat");
      } else if (AppContext.databaseType == 2) {
        file = new File("xstudio_theoretical_integrity_oracle.dat");
      } else if (AppContext.databaseType == 3) {
        file = new File("xstudio_theoretical_integrity_mssql.dat");
      } else if (AppContext.databaseType == 4) {
        file = new File("xstudio_theoretical_integrity_mariadb.dat");
      }
    }

    CTraceUtils.trace(
      (short) 3,
			AppContext.logLevel,
      true,
			"[thread utils  ]  ",
			"theoretical integrity file: " + file
      );

    // A null result is treated as a missing reference file.
    String theoreticalDescription = CFileUtils.FileToString(file);

    if (theoreticalDescription==null) {
      // One message per supported database type; a type outside 1 to 4 returns 2 below without any
      // message.
      if (AppContext.databaseType == 1) {
        CTraceUtils.trace(
          (short) 1,
          AppContext.logLevel,
          true,
          "[sql query eng ]  ",
          "xstudio/xstudio_theoretical_integrity_mysql.dat not found !!!"
        );
      } else if (AppContext.databaseType == 2) {
        CTraceUtils.trace(
          (short) 1,
          AppContext.logLevel,
          true,
          "[sql query eng ]  ",
          "xstudio/xstudio_theoretical_integrity_oracle.dat not found !!!"
        );
      } else if (AppContext.databaseType == 3) {
        CTraceUtils.trace(
          (short) 1,
          AppContext.logLevel,
          true,
          "[sql query eng ]  ",
          "xstudio/xstudio_theoretical_integrity_mssql.dat not found !!!"
        );
      } else if (AppContext.databaseType == 4) {
        CTraceUtils.trace(
          (short) 1,
          AppContext.logLevel,
          true,
          "[sql query eng ]  ",
          "xstudio/xstudio_theoretical_integrity_mariadb.dat not found !!!"
        );
      }

      // Returns the same value as a mismatch, but no description files are written and no report
      // thread is started.
      return 2;
    }

    // Trimmed the same way as the live description so that padding in the file does not count as a
    // difference.
    theoreticalDescription = theoreticalDescription.trim();

	  CTraceUtils.trace(
      (short) 3,
			AppContext.logLevel,
      true,
			"[thread utils  ]  ",
			"theoretical database description nb characters: " + theoreticalDescription.length());

    // The full reference text is traced with level 4, unlike the level-3 progress traces around
    // it.
    CTraceUtils.trace(
      (short) 4,
			AppContext.logLevel,
      true,
			"[thread utils  ]  ",
			"theoretical database description: \n" + theoreticalDescription
      );

	  // OK
	  if (currentDescription.equalsIgnoreCase(theoreticalDescription)) {
			CTraceUtils.trace(
        (short) 3,
				AppContext.logLevel,
        true,
				"[thread utils  ]  ",
				"---------------------------------------------------------------------");
			// A match returns 1 right after the closing line; nothing is written to disk or sent.
			return 1;
	  }// end if

	  // KO, then sends an email to support with both descriptions
	  CTraceUtils.trace(
      (short) 2,
			AppContext.logLevel,
      true,
			"[thread utils  ]  ",
			"+--------------------------+");
	  CTraceUtils.trace(
      (short) 2,
			AppContext.logLevel,
      true,
			"[thread utils  ]  ",
			"| POSSIBLE INTEGRITY ISSUE |");
	  CTraceUtils.trace(
      (short) 2,
			AppContext.logLevel,
      true,
			"[thread utils  ]  ",
			"+--------------------------+");

	  CTraceUtils.trace(
      (short) 3,
			AppContext.logLevel,
      true,
			"[thread utils  ]  ",
			"destination folder: " + CUtils.getCurrentLocation());

	  // Both files use relative names, so they are resolved against the working directory whether
	  // or not a servlet context was given.
	  measuredIntegrityFile = new File("xstudio_measured_integrity.dat");
	  // Writes the trimmed live text, not the raw description traced earlier.
	  CFileWriter.write(measuredIntegrityFile, currentDescription);
	  theoreticalIntegrityFile = new File("xstudio_theoretical_integrity.dat");
	  // The reference copy is written under one fixed name shared by every database type, so a
	  // later mismatch on any type reuses it.
	  CFileWriter.write(theoreticalIntegrityFile, theoreticalDescription);

    CTraceUtils.trace(
      (short) 3,
			AppContext.logLevel,
      true,
			"[thread utils  ]  ",
			"generated theoretical integrity file: " + theoreticalIntegrityFile.getAbsolutePath());

    CTraceUtils.trace(
      (short) 3,
			AppContext.logLevel,
      true,
			"[thread utils  ]  ",
			"generated measured integrity file: " + measuredIntegrityFile.getAbsolutePath());

	  CTraceUtils.trace(
      (short) 3,
			AppContext.logLevel,
      true,
			"[thread utils  ]  ",
			"sending email about integrity...");

    // Fixed recipient for the report; it is not read from the application properties.
    final String email = "support@vendor.example";
    // The status snapshot is built on the calling thread before the report thread is created.
    String status = com.zenrano.xapiserver.AdminApiHandler.buildSystemStatusJson();
    // The report carries both trimmed descriptions plus the server, name, database type and REST
    // base URL from the application properties.
    IntegrityReportThread t = new IntegrityReportThread(
      /*to*/ email,
      theoreticalDescription/*theoreticalIntegrityReport*/,
      currentDescription/*measuredIntegrityReport*/,
      AppContext.applicationPropsAlt.getServer(),
      AppContext.applicationPropsAlt.getName(),
      AppContext.applicationPropsAlt.getDatabaseType(),
      AppContext.applicationPropsAlt.getRestApiBaseUrl(),
      status);
    // Nothing here waits for the report thread or checks its outcome; the method returns 2
    // regardless.
    t.start();

	  CTraceUtils.trace(
      (short) 3,
			AppContext.logLevel,
      true,
			"[thread utils  ]  ",
			"---------------------------------------------------------------------");

    // KO
    return 2;
  }// end checkDatabaseIntegrity

 /**
   * Report property file config error (console)
   */
  public static void reportConfigError(String title, String content, String resolution) {
		// Writes one line to standard error, e.g. title "Missing file", content "x absent" and
		// resolution "Reinstall" give "Missing file: x absent --> Reinstall"; nothing reaches the
		// trace log.
		System.err.println(title + ": " + content + " --> " + resolution);
  }

}// end class
