/*
 * Exposes the application settings as typed values, using the lookups inherited from
 * CConfProperties. The constructor hands the file name to the superclass and then copies the
 * database connection keys, the comments template, the REST base URL and the terminology keys into
 * public fields, once. Every other setting is looked up again on each getter call, with its
 * default written beside its key. Secrets go through getPassword rather than getString. The
 * requiredKeys override names the keys that are treated as mandatory.
 */
package com.zenrano.xcommon.conf_properties;

import java.util.TimeZone;

/**
 * The application settings (xstudio.conf): database, REST API, SMTP, LDAP, attachments, AI,
 * policies and the rest of the server settings. Keys are "section.name", e.g. "database.server",
 * "smtp.host", "rest_api.base_url"; booleans are true/false.
 */
public class CApplicationConfProperties extends CConfProperties
{
	/**
	 * Public, non-final fields set only by the constructor. Code that assigns one changes what
	 * every holder of this object sees, because getDatabaseType, getServer and getName return
	 * these fields rather than doing a fresh lookup.
	 */
	public String databaseType, jarPath, classPath, server, name, username, template, commentsTemplate, restApiBaseUrl;
	/**
	 * Terminology overrides. The noun keys (agent, bug, comment, requirement, specification, SUT)
	 * default to "-", while every status label defaults to "". With no "terminology.bug" line, for
	 * example, terminologyBug is "-".
	 */
	public String terminologyAgent;
	public String terminologyBug;
	public String terminologyCampaignSessionStatusAck;
	public String terminologyCampaignSessionStatusApproved;
	public String terminologyCampaignSessionStatusNew;
	public String terminologyComment;
	public String terminologyDefectStatusAck;
	public String terminologyDefectStatusAssigned;
	public String terminologyDefectStatusClosed;
	public String terminologyDefectStatusNew;
	public String terminologyDefectStatusResolved;
	public String terminologyRequirement;
	public String terminologyRequirementStatusAck;
	public String terminologyRequirementStatusApproved;
	public String terminologyRequirementStatusNew;
	public String terminologySpecification;
	public String terminologySpecificationStatusAck;
	public String terminologySpecificationStatusApproved;
	public String terminologySpecificationStatusNew;
	public String terminologySprintStatusFinished;
	public String terminologySprintStatusNew;
	public String terminologySprintStatusRunning;
	public String terminologySut;
	public String terminologyTestStatusAck;
	public String terminologyTestStatusApproved;
	public String terminologyTestStatusNew;

	/**
	 * super(fileName) must come first, as Java requires, so every getString below runs only after
	 * the superclass constructor has finished with that file.
	 */
	public CApplicationConfProperties(String fileName)
	{
		super(fileName);
		// Each lookup pairs a key with the default given as its second argument; all the database
		// fields here get "" as that default.
		databaseType = getString("database.type", "");
		jarPath = getString("database.jar_path", "");
		classPath = getString("database.class_path", "");
		server = getString("database.server", "");
		name = getString("database.name", "");
		username = getString("database.username", "");
		template = getString("database.template", "");
		// Belongs to the "general" section although it is stored beside the database fields.
		commentsTemplate = getString("general.comments_template", "");
		// Also listed in requiredKeys, making the base URL the only mandatory key outside the
		// database section.
		restApiBaseUrl = getString("rest_api.base_url", "");
		terminologyAgent = getString("terminology.agent", "-");
		terminologyBug = getString("terminology.bug", "-");
		terminologyCampaignSessionStatusAck = getString("terminology.campaign_session_status_ack", "");
		terminologyCampaignSessionStatusApproved = getString("terminology.campaign_session_status_approved", "");
		terminologyCampaignSessionStatusNew = getString("terminology.campaign_session_status_new", "");
		terminologyComment = getString("terminology.comment", "-");
		terminologyDefectStatusAck = getString("terminology.defect_status_ack", "");
		terminologyDefectStatusAssigned = getString("terminology.defect_status_assigned", "");
		terminologyDefectStatusClosed = getString("terminology.defect_status_closed", "");
		terminologyDefectStatusNew = getString("terminology.defect_status_new", "");
		terminologyDefectStatusResolved = getString("terminology.defect_status_resolved", "");
		terminologyRequirement = getString("terminology.requirement", "-");
		terminologyRequirementStatusAck = getString("terminology.requirement_status_ack", "");
		terminologyRequirementStatusApproved = getString("terminology.requirement_status_approved", "");
		terminologyRequirementStatusNew = getString("terminology.requirement_status_new", "");
		terminologySpecification = getString("terminology.specification", "-");
		terminologySpecificationStatusAck = getString("terminology.specification_status_ack", "");
		terminologySpecificationStatusApproved = getString("terminology.specification_status_approved", "");
		terminologySpecificationStatusNew = getString("terminology.specification_status_new", "");
		terminologySprintStatusFinished = getString("terminology.sprint_status_finished", "");
		terminologySprintStatusNew = getString("terminology.sprint_status_new", "");
		terminologySprintStatusRunning = getString("terminology.sprint_status_running", "");
		terminologySut = getString("terminology.sut", "-");
		terminologyTestStatusAck = getString("terminology.test_status_ack", "");
		terminologyTestStatusApproved = getString("terminology.test_status_approved", "");
		terminologyTestStatusNew = getString("terminology.test_status_new", "");
	}

	/**
	 * Names the five keys treated as mandatory: database type, server, name and username, and the
	 * REST base URL. It returns a fresh literal array and reads no fields, so it gives the same
	 * answer even if it is called from the superclass constructor before this class's fields are
	 * assigned. The database password, jar_path and class_path are not in the list.
	 */
	@Override
	protected String[] requiredKeys()
	{
		return new String[] {"database.type", "database.server", "database.name", "database.username", "rest_api.base_url"};
	}

	/**
	 * These four return the snapshot taken by the constructor. Every getter after them calls a
	 * lookup again, on every call.
	 */
	public String getDatabaseType() { return databaseType; }
	public String getServer() { return server; }
	public String getName() { return name; }
	public String getRestApiBaseUrl() { return restApiBaseUrl; }
	/**
	 * Boolean getters pass only a key, so the value for a missing key comes from getBoolean
	 * itself, not from this class.
	 */
	public boolean doesIgnoreNotExecutableInProgressAndQuality() { return getBoolean("general.ignore_not_executable_in_progress_and_quality"); }
	/**
	 * Secret values (AI keys, proxy, attachments, LDAP, database, REST, SMTP, SSH) are read with
	 * getPassword, which takes no default argument, unlike getString.
	 */
	public String getAiAccessKey() { return getPassword("ai.access_key"); }
	public String getAiKey() { return getPassword("ai.key"); }
	public String getAiModelBedrock() { return getString("ai.model_bedrock", ""); }
	public String getAiModelOpenAi() { return getString("ai.model_openai", ""); }
	public String getAiProxyHost() { return getString("ai.proxy_host", ""); }
	public String getAiProxyPassword() { return getPassword("ai.proxy_password"); }
	/**
	 * The proxy port, and later the temperature and response credit limit, are returned as raw
	 * text that is "" when unset, so callers must parse them and handle the empty case.
	 */
	public String getAiProxyPort() { return getString("ai.proxy_port", ""); }
	public String getAiProxyUsername() { return getString("ai.proxy_username", ""); }
	public String getAiRegionBedrock() { return getString("ai.region_bedrock", ""); }
	public String getAiResponseMaxCredits() { return getString("ai.response_max_credits", ""); }
	public String getAiSecretKey() { return getPassword("ai.secret_key"); }
	/**
	 * Defaults to the literal "None" rather than "", as smtp.secure_connection does; the storage
	 * type defaults to "Database". A file without these keys yields exactly those strings.
	 */
	public String getAiSelection() { return getString("ai.selection", "None"); }
	public String getAiTemperature() { return getString("ai.temperature", ""); }
	public String getAiUrl() { return getString("ai.url", ""); }
	public String getAppTitle() { return getString("general.app_title", ""); }
	public String getAttachmentsFileSystemPassword() { return getPassword("attachments.file_system_password"); }
	public String getAttachmentsFileSystemPath() { return getString("attachments.file_system_path", ""); }
	public String getAttachmentsFileSystemUsername() { return getString("attachments.file_system_username", ""); }
	/**
	 * Both attachment size limits are ints that are 0 when the key is absent.
	 */
	public int getAttachmentsStandardAttachmentMaxSize() { return getInt("attachments.standard_attachment_max_size", 0); }
	public String getAttachmentsStorageType() { return getString("attachments.storage_type", "Database"); }
	public int getAttachmentsTestExecutionAttachmentMaxSize() { return getInt("attachments.test_execution_attachment_max_size", 0); }
	public String getCertificate() { return getString("database.certificate", ""); }
	public String getCompanyIcon() { return getString("company.icon", ""); }
	public String getCompanyIntroPage() { return getString("company.intro_page", ""); }
	public String getCompanyLogo() { return getString("company.logo", ""); }
	public String getCompanySplashscreen() { return getString("company.splashscreen", ""); }
	/**
	 * Coverage priority weights default to 1 each, so with none set, high, low and normal priority
	 * all get the same weight.
	 */
	public int getCoverageRequirementPriorityHighWeight() { return getInt("coverage.requirement_priority_high_weight", 1); }
	public int getCoverageRequirementPriorityLowWeight() { return getInt("coverage.requirement_priority_low_weight", 1); }
	public int getCoverageRequirementPriorityNormalWeight() { return getInt("coverage.requirement_priority_normal_weight", 1); }
	/**
	 * Status percentages default to 100 for new, acknowledged and approved alike, for
	 * requirements, specifications and tests, so an unset file gives every status the same value.
	 */
	public int getCoverageRequirementStatusAckPercent() { return getInt("coverage.requirement_status_ack_percent", 100); }
	public int getCoverageRequirementStatusApprovedPercent() { return getInt("coverage.requirement_status_approved_percent", 100); }
	public int getCoverageRequirementStatusNewPercent() { return getInt("coverage.requirement_status_new_percent", 100); }
	public int getCoverageSpecificationPriorityHighWeight() { return getInt("coverage.specification_priority_high_weight", 1); }
	public int getCoverageSpecificationPriorityLowWeight() { return getInt("coverage.specification_priority_low_weight", 1); }
	public int getCoverageSpecificationPriorityNormalWeight() { return getInt("coverage.specification_priority_normal_weight", 1); }
	public int getCoverageSpecificationStatusAckPercent() { return getInt("coverage.specification_status_ack_percent", 100); }
	public int getCoverageSpecificationStatusApprovedPercent() { return getInt("coverage.specification_status_approved_percent", 100); }
	public int getCoverageSpecificationStatusNewPercent() { return getInt("coverage.specification_status_new_percent", 100); }
	public int getCoverageTestStatusAckPercent() { return getInt("coverage.test_status_ack_percent", 100); }
	public int getCoverageTestStatusApprovedPercent() { return getInt("coverage.test_status_approved_percent", 100); }
	public int getCoverageTestStatusNewPercent() { return getInt("coverage.test_status_new_percent", 100); }
	/**
	 * The schedule time is kept as the raw string, "" when unset; no format check happens here.
	 */
	public String getDailyProcessScheduleTime() { return getString("general.daily_process_schedule_time", ""); }
	public String getDashboardBugToFixSorting() { return getString("general.dashboard_bug_to_fix_sorting", "Per priority then status"); }
	/**
	 * The default is computed on each call from the JVM's current default time zone ID, such as
	 * "UTC", so it follows any later change to that default.
	 */
	public String getDatesReferenceTimezone() { return getString("general.dates_reference_timezone", TimeZone.getDefault().getID()); }
	/**
	 * Defaults for new items (priority, severity, status and type) are all "" when unset.
	 */
	public String getDefaultPriorityForNewDefects() { return getString("general.default_priority_for_new_defects", ""); }
	public String getDefaultPriorityForNewRequirements() { return getString("general.default_priority_for_new_requirements", ""); }
	public String getDefaultPriorityForNewSpecifications() { return getString("general.default_priority_for_new_specifications", ""); }
	public String getDefaultPriorityForNewTests() { return getString("general.default_priority_for_new_tests", ""); }
	public String getDefaultSeverityForNewDefects() { return getString("general.default_severity_for_new_defects", ""); }
	public String getDefaultStatusForNewDefects() { return getString("general.default_status_for_new_defects", ""); }
	public String getDefaultStatusForNewRequirements() { return getString("general.default_status_for_new_requirements", ""); }
	public String getDefaultStatusForNewSpecifications() { return getString("general.default_status_for_new_specifications", ""); }
	public String getDefaultStatusForNewTests() { return getString("general.default_status_for_new_tests", ""); }
	public String getDefaultTypeForNewRequirements() { return getString("general.default_type_for_new_requirements", ""); }
	public String getDefaultTypeForNewTests() { return getString("general.default_type_for_new_tests", ""); }
	/**
	 * Downgrade and update policy keys mirror each other name for name under downgrade_policy and
	 * update_policy. Their two *_status_updated_to values are strings that default to "", and the
	 * rest are flags.
	 */
	public boolean getDowngradePolicyReqImpactSpecEnabled() { return getBoolean("downgrade_policy.req_impact_spec_enabled"); }
	public boolean getDowngradePolicyReqImpactTestEnabled() { return getBoolean("downgrade_policy.req_impact_test_enabled"); }
	public boolean getDowngradePolicySpecImpactTestEnabled() { return getBoolean("downgrade_policy.spec_impact_test_enabled"); }
	public String getDowngradePolicySpecStatusUpdatedTo() { return getString("downgrade_policy.spec_status_updated_to", ""); }
	public boolean getDowngradePolicyTestImpactTestcaseEnabled() { return getBoolean("downgrade_policy.test_impact_testcase_enabled"); }
	public String getDowngradePolicyTestStatusUpdatedTo() { return getString("downgrade_policy.test_status_updated_to", ""); }
	public boolean getDowngradePolicyTestcaseIsAuthoredDisabled() { return getBoolean("downgrade_policy.testcase_is_authored_disabled"); }
	public boolean getDowngradePolicyTestcaseIsDevelopedDisabled() { return getBoolean("downgrade_policy.testcase_is_developed_disabled"); }
	/**
	 * INVEST weights default to I 2, N 3, V 2, E 3, S 3 and T 3, a total of 16. The limits default
	 * to acceptable 200 < good 300 < excellent 400, and changing one limit without the others can
	 * break that ascending order.
	 */
	public int getInvestEWeight() { return getInt("invest.e_weight", 3); }
	public int getInvestIWeight() { return getInt("invest.i_weight", 2); }
	public int getInvestLimitAcceptable() { return getInt("invest.limit_acceptable", 200); }
	public int getInvestLimitExcellent() { return getInt("invest.limit_excellent", 400); }
	public int getInvestLimitGood() { return getInt("invest.limit_good", 300); }
	public int getInvestNWeight() { return getInt("invest.n_weight", 3); }
	public int getInvestSWeight() { return getInt("invest.s_weight", 3); }
	public int getInvestTWeight() { return getInt("invest.t_weight", 3); }
	public int getInvestVWeight() { return getInt("invest.v_weight", 2); }
	public String getLdapCertificate() { return getString("ldap.certificate", ""); }
	public String getLdapConnectionPassword() { return getPassword("ldap.connection_password"); }
	public String getLdapConnectionUrl() { return getString("ldap.connection_url", ""); }
	public String getLdapConnectionUsername() { return getString("ldap.connection_username", ""); }
	public String getLdapEmailAttribute() { return getString("ldap.email_attribute", ""); }
	public String getLdapNameAttribute() { return getString("ldap.name_attribute", ""); }
	public String getLdapRoot() { return getString("ldap.root", ""); }
	public String getLdapUserFilter() { return getString("ldap.user_filter", ""); }
	/**
	 * The logout timeout, the failed-authentication limit and the dashboard age all default to 0
	 * when unset.
	 */
	public int getLogoutTimeout() { return getInt("general.logout_timeout", 0); }
	public int getMaxAgeCompletedItemsInDashboard() { return getInt("general.max_age_completed_items_in_dashboard", 0); }
	/**
	 * Defaults to 64 connections when the key is absent.
	 */
	public int getMaxNumberConnections() { return getInt("database.max_number_connections", 64); }
	public int getMaxNumberFailedAuthentication() { return getInt("general.max_number_failed_authentication", 0); }
	public String getModelsAndGlossariesRepositoryUrl() { return getString("general.models_and_glossaries_repository_url", ""); }
	public String getMysqlSortCollation() { return getString("database.mysql_sort_collation", ""); }
	/**
	 * The no-argument overload returns the database password. Java picks between it and the
	 * inherited getPassword(String) by argument count.
	 */
	public String getPassword() { return getPassword("database.password"); }
	/**
	 * The numeric password rules default to 0; the character-class requirements are separate flags
	 * read through getBoolean.
	 */
	public int getPasswordExpirationDelay() { return getInt("password.expiration_delay", 0); }
	public int getPasswordMinimumCharacterNumber() { return getInt("password.minimum_character_number", 0); }
	public int getPasswordNonIdentical() { return getInt("password.non_identical", 0); }
	public String getReportDocxHeader() { return getString("general.report_docx_header", ""); }
	/**
	 * Requirements and specifications both default to the scoring type "SMART".
	 */
	public String getRequirementScoringType() { return getString("general.requirement_scoring_type", "SMART"); }
	public String getRestApiDefaultPassword() { return getPassword("rest_api.default_password"); }
	public String getRestApiDefaultUsername() { return getString("rest_api.default_username", ""); }
	/**
	 * Risk limits default to moderate 600 < high 1400 < maximum 2000, and the probability weights
	 * to complexity 4, usage 2 and maturity 1.
	 */
	public int getRiskLimitHigh() { return getInt("risk.limit_high", 1400); }
	public int getRiskLimitMaximum() { return getInt("risk.limit_maximum", 2000); }
	public int getRiskLimitModerate() { return getInt("risk.limit_moderate", 600); }
	public int getRiskProbabilityComplexityWeight() { return getInt("risk.probability_complexity_weight", 4); }
	public int getRiskProbabilityMaturityWeight() { return getInt("risk.probability_maturity_weight", 1); }
	public int getRiskProbabilityUsageWeight() { return getInt("risk.probability_usage_weight", 2); }
	public String getServletTraceLevel() { return getString("general.servlet_trace_level", "Info"); }
	/**
	 * Similarity defaults to at most 100 matrix items and a minimum score of 50 percent.
	 */
	public int getSimilarityMaxMatrixItems() { return getInt("similarity.max_matrix_items", 100); }
	public int getSimilarityMinScorePercent() { return getInt("similarity.min_score_percent", 50); }
	/**
	 * SMART weights default to S 2, M 3, A 2, R 3 and T 3, a total of 13, with the same
	 * 200/300/400 limit defaults as INVEST.
	 */
	public int getSmartAWeight() { return getInt("smart.a_weight", 2); }
	public int getSmartLimitAcceptable() { return getInt("smart.limit_acceptable", 200); }
	public int getSmartLimitExcellent() { return getInt("smart.limit_excellent", 400); }
	public int getSmartLimitGood() { return getInt("smart.limit_good", 300); }
	public int getSmartMWeight() { return getInt("smart.m_weight", 3); }
	public int getSmartRWeight() { return getInt("smart.r_weight", 3); }
	public int getSmartSWeight() { return getInt("smart.s_weight", 2); }
	public int getSmartTWeight() { return getInt("smart.t_weight", 3); }
	public String getSmtpCertificate() { return getString("smtp.certificate", ""); }
	public String getSmtpFrom() { return getString("smtp.from", ""); }
	public String getSmtpHost() { return getString("smtp.host", ""); }
	public String getSmtpPassword() { return getPassword("smtp.password"); }
	/**
	 * Unlike the other numeric settings, the SMTP port is text, "25" by default, so callers must
	 * parse it.
	 */
	public String getSmtpPort() { return getString("smtp.port", "25"); }
	public String getSmtpSecureConnection() { return getString("smtp.secure_connection", "None"); }
	public String getSmtpTlsVersion() { return getString("smtp.tls_version", ""); }
	public String getSmtpUsername() { return getString("smtp.username", ""); }
	public String getSnmpCommunityName() { return getString("snmp.community_name", ""); }
	public String getSnmpVersion() { return getString("snmp.version", ""); }
	public String getSpecificationScoringType() { return getString("general.specification_scoring_type", "SMART"); }
	public String getSshTunnelingDestinationPort() { return getString("ssh_tunneling.destination_port", ""); }
	public String getSshTunnelingPassword() { return getPassword("ssh_tunneling.password"); }
	public String getSshTunnelingPort() { return getString("ssh_tunneling.port", ""); }
	public String getSshTunnelingServer() { return getString("ssh_tunneling.server", ""); }
	public String getSshTunnelingSourcePort() { return getString("ssh_tunneling.source_port", ""); }
	public String getSshTunnelingUsername() { return getString("ssh_tunneling.username", ""); }
	/**
	 * The keepalive defaults to 60, unlike the logout timeout, which defaults to 0.
	 */
	public int getTimeoutKeepaliveApplication() { return getInt("general.timeout_keepalive_application", 60); }
	public String getTriggerImplementation() { return getString("general.trigger_implementation", ""); }
	public boolean getUpdatePolicyReqImpactSpecEnabled() { return getBoolean("update_policy.req_impact_spec_enabled"); }
	public boolean getUpdatePolicyReqImpactTestEnabled() { return getBoolean("update_policy.req_impact_test_enabled"); }
	public boolean getUpdatePolicySpecImpactTestEnabled() { return getBoolean("update_policy.spec_impact_test_enabled"); }
	public String getUpdatePolicySpecStatusUpdatedTo() { return getString("update_policy.spec_status_updated_to", ""); }
	public boolean getUpdatePolicyTestImpactTestcaseEnabled() { return getBoolean("update_policy.test_impact_testcase_enabled"); }
	public String getUpdatePolicyTestStatusUpdatedTo() { return getString("update_policy.test_status_updated_to", ""); }
	public boolean getUpdatePolicyTestcaseIsAuthoredDisabled() { return getBoolean("update_policy.testcase_is_authored_disabled"); }
	public boolean getUpdatePolicyTestcaseIsDevelopedDisabled() { return getBoolean("update_policy.testcase_is_developed_disabled"); }
	public boolean isAcceptAnyCertificate() { return getBoolean("database.accept_any_certificate"); }
	public boolean isAiProxyEnabled() { return getBoolean("ai.proxy_enabled"); }
	public boolean isAutoSubmitEnabled() { return getBoolean("general.auto_submit_enabled"); }
	public boolean isBugsMandatoryForFailedTestsWithManualTesting() { return getBoolean("general.bugs_mandatory_for_failed_tests_with_manual_testing"); }
	public boolean isClientDebugging() { return getBoolean("general.client_debugging"); }
	public boolean isCommentsMandatoryWithManualTesting() { return getBoolean("general.comments_mandatory_with_manual_testing"); }
	public boolean isCoverageRequirementPriorityEnabled() { return getBoolean("coverage.requirement_priority_enabled"); }
	public boolean isCoverageRequirementStatusEnabled() { return getBoolean("coverage.requirement_status_enabled"); }
	public boolean isCoverageSpecificationPriorityEnabled() { return getBoolean("coverage.specification_priority_enabled"); }
	public boolean isCoverageSpecificationStatusEnabled() { return getBoolean("coverage.specification_status_enabled"); }
	public boolean isCoverageTestStatusAndExecutabilityEnabled() { return getBoolean("coverage.test_status_and_executability_enabled"); }
	public boolean isDefaultGherkinEnabledForNewTests() { return getBoolean("general.default_gherkin_enabled_for_new_tests"); }
	public boolean isDefaultReadyForAutomatedRun() { return getBoolean("general.default_ready_for_automated_run"); }
	public boolean isDefaultReadyForManualRun() { return getBoolean("general.default_ready_for_manual_run"); }
	public boolean isDefectExternalIdEditionEnabled() { return getBoolean("general.defect_external_id_edition_enabled"); }
	public boolean isDefectOnlyOneAssigneeAuthorized() { return getBoolean("general.defect_only_one_assignee_authorized"); }
	/**
	 * Each email notification event has its own key, and a missing key takes getBoolean's own
	 * default.
	 */
	public boolean isEmailNotificationBugAssigneeChangeEnabled() { return getBoolean("email_notification.bug_assignee_change_enabled"); }
	public boolean isEmailNotificationBugCreationEnabled() { return getBoolean("email_notification.bug_creation_enabled"); }
	public boolean isEmailNotificationBugFixedInChangeEnabled() { return getBoolean("email_notification.bug_fixed_in_change_enabled"); }
	public boolean isEmailNotificationBugFollowersChangeEnabled() { return getBoolean("email_notification.bug_followers_change_enabled"); }
	public boolean isEmailNotificationBugFoundInChangeEnabled() { return getBoolean("email_notification.bug_found_in_change_enabled"); }
	public boolean isEmailNotificationBugOtherInfoChangeEnabled() { return getBoolean("email_notification.bug_other_info_change_enabled"); }
	public boolean isEmailNotificationBugPriorityChangeEnabled() { return getBoolean("email_notification.bug_priority_change_enabled"); }
	public boolean isEmailNotificationBugSeverityChangeEnabled() { return getBoolean("email_notification.bug_severity_change_enabled"); }
	public boolean isEmailNotificationBugStatusChangeEnabled() { return getBoolean("email_notification.bug_status_change_enabled"); }
	public boolean isEmailNotificationPerFailedTestcaseEnabled() { return getBoolean("email_notification.per_failed_testcase_enabled"); }
	public boolean isEmailNotificationTestAdditionalInfoChangeEnabled() { return getBoolean("email_notification.test_additional_info_change_enabled"); }
	public boolean isEmailNotificationTestAssigneeChangeEnabled() { return getBoolean("email_notification.test_assignee_change_enabled"); }
	public boolean isEmailNotificationTestAttributesChangeEnabled() { return getBoolean("email_notification.test_attributes_change_enabled"); }
	public boolean isEmailNotificationTestCreationEnabled() { return getBoolean("email_notification.test_creation_enabled"); }
	public boolean isEmailNotificationTestGherkinEnabledChangeEnabled() { return getBoolean("email_notification.test_gherkin_enabled_change_enabled"); }
	public boolean isEmailNotificationTestOtherInfoChangeEnabled() { return getBoolean("email_notification.test_other_info_change_enabled"); }
	public boolean isEmailNotificationTestPriorityChangeEnabled() { return getBoolean("email_notification.test_priority_change_enabled"); }
	public boolean isEmailNotificationTestRelatedUrlChangeEnabled() { return getBoolean("email_notification.test_related_url_change_enabled"); }
	public boolean isEmailNotificationTestStatusChangeEnabled() { return getBoolean("email_notification.test_status_change_enabled"); }
	public boolean isEmailNotificationTestTypeChangeEnabled() { return getBoolean("email_notification.test_type_change_enabled"); }
	/**
	 * General behaviour flags follow; like every boolean here, each is read again on every call.
	 */
	public boolean isEverySingleStepInitializedToNotExecuted() { return getBoolean("general.every_single_step_initialized_to_not_executed"); }
	public boolean isLdapAcceptAnyCertificate() { return getBoolean("ldap.accept_any_certificate"); }
	public boolean isLdapEnabled() { return getBoolean("ldap.enabled"); }
	public boolean isLdapFollowReferral() { return getBoolean("ldap.follow_referral"); }
	public boolean isNotExecutableSignificantResultInHistory() { return getBoolean("general.not_executable_significant_result_in_history"); }
	public boolean isNotExecutableSignificantResultInSteps() { return getBoolean("general.not_executable_significant_result_in_steps"); }
	public boolean isNotExecutableSignificantResultInTestcases() { return getBoolean("general.not_executable_significant_result_in_testcases"); }
	public boolean isNotImplementedTestcaseNotificationEnabled() { return getBoolean("general.not_implemented_testcase_notification_enabled"); }
	public boolean isPasswordMustIncludeLowercaseCharacter() { return getBoolean("password.must_include_lowercase_character"); }
	public boolean isPasswordMustIncludeNumberCharacter() { return getBoolean("password.must_include_number_character"); }
	public boolean isPasswordMustIncludeSpecialCharacter() { return getBoolean("password.must_include_special_character"); }
	public boolean isPasswordMustIncludeUppercaseCharacter() { return getBoolean("password.must_include_uppercase_character"); }
	public boolean isSpecificationInLifecycleEnabled() { return getBoolean("general.specification_in_lifecycle_enabled"); }
	public boolean isSshTunnelingEnabled() { return getBoolean("ssh_tunneling.enabled"); }
	public boolean isSshTunnelingUseXStudioLoginUsernamePassword() { return getBoolean("ssh_tunneling.use_xstudio_login_username_password"); }
}
