-- MariaDB creation script: every table and column the code uses, and the rows it needs to start
CREATE TABLE table_absence (
  absence_id INT NOT NULL AUTO_INCREMENT,
  user_id INT,
  absence_type_id INT,
  start_date DATETIME,
  stop_date DATETIME,
  PRIMARY KEY (absence_id)
);
CREATE TABLE table_absence_type (
  absence_type_id INT NOT NULL,
  absence_type_name VARCHAR(255),
  PRIMARY KEY (absence_type_id)
);
CREATE TABLE table_agent (
  agent_id INT NOT NULL AUTO_INCREMENT,
  folder_id INT,
  agent_description LONGTEXT,
  agent_name VARCHAR(255),
  agent_os VARCHAR(255),
  last_keepalive DATETIME,
  last_work DATETIME,
  PRIMARY KEY (agent_id)
);
CREATE TABLE table_ai_credit (
  ai_credit_id INT NOT NULL AUTO_INCREMENT,
  credits LONGTEXT,
  PRIMARY KEY (ai_credit_id)
);
CREATE TABLE table_ai_purchase (
  ai_purchase_id INT NOT NULL AUTO_INCREMENT,
  package_id VARCHAR(255),
  user_id INT,
  credits_after BIGINT,
  credits_before BIGINT,
  date_purchase DATETIME,
  license_key VARCHAR(255),
  nb_credits BIGINT,
  package_name VARCHAR(255),
  PRIMARY KEY (ai_purchase_id)
);
CREATE TABLE table_asset (
  asset_id INT NOT NULL AUTO_INCREMENT,
  folder_id INT,
  asset_name VARCHAR(255),
  PRIMARY KEY (asset_id)
);
CREATE TABLE table_asset_attach (
  attachment_id INT NOT NULL AUTO_INCREMENT,
  asset_id INT,
  attachment_name VARCHAR(255),
  locked_by INT,
  hidden INT DEFAULT 0,
  PRIMARY KEY (attachment_id)
);
CREATE TABLE table_asset_attach_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  attachment_id INT,
  attachment_data LONGBLOB,
  date_submitted DATETIME,
  size_data BIGINT,
  author_id INT,
  revision INT,
  storage INT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_asset_attach_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_asset_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  asset_id INT,
  asset_type_id INT,
  asset_description LONGTEXT,
  cost INT,
  cost_unit INT,
  date_submitted DATETIME,
  revision INT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_asset_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_asset_type (
  type_id INT NOT NULL,
  type_icon VARCHAR(255),
  type_name VARCHAR(255),
  PRIMARY KEY (type_id)
);
CREATE TABLE table_attr_boolean (
  attr_boolean_id INT NOT NULL AUTO_INCREMENT,
  attr_boolean_name VARCHAR(255),
  dynamic INT DEFAULT 0,
  PRIMARY KEY (attr_boolean_id)
);
CREATE TABLE table_attr_integer (
  attr_integer_id INT NOT NULL AUTO_INCREMENT,
  attr_integer_name VARCHAR(255),
  attr_integer_normal_values LONGTEXT,
  dynamic INT DEFAULT 0,
  PRIMARY KEY (attr_integer_id)
);
CREATE TABLE table_attr_string (
  attr_string_id INT NOT NULL AUTO_INCREMENT,
  attr_string_name VARCHAR(255),
  attr_string_normal_values LONGTEXT,
  dynamic INT DEFAULT 0,
  PRIMARY KEY (attr_string_id)
);
CREATE TABLE table_bearer_token (
  bearer_token_id INT NOT NULL AUTO_INCREMENT,
  user_id INT,
  expiration_date DATETIME,
  token LONGTEXT,
  PRIMARY KEY (bearer_token_id)
);
CREATE TABLE table_camp (
  campaign_id INT NOT NULL AUTO_INCREMENT,
  folder_id INT,
  campaign_description LONGTEXT,
  campaign_name VARCHAR(255),
  parallel_execution INT,
  locked INT DEFAULT 0,
  PRIMARY KEY (campaign_id)
);
CREATE TABLE table_camp_attach (
  attachment_id INT NOT NULL AUTO_INCREMENT,
  campaign_id INT,
  attachment_name VARCHAR(255),
  locked_by INT,
  hidden INT DEFAULT 0,
  PRIMARY KEY (attachment_id)
);
CREATE TABLE table_camp_attach_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  attachment_id INT,
  attachment_data LONGBLOB,
  date_submitted DATETIME,
  size_data BIGINT,
  author_id INT,
  revision INT,
  storage INT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_camp_attach_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_case (
  case_id INT NOT NULL AUTO_INCREMENT,
  rcase_id INT,
  test_id INT,
  reusable INT DEFAULT 0,
  testcase_auth_completed INT,
  testcase_dev_completed INT,
  testcase_index INT,
  testcase_name VARCHAR(255),
  locked INT DEFAULT 0,
  PRIMARY KEY (case_id),
  CONSTRAINT case_UK_1 UNIQUE (case_id, test_id, testcase_index)
);
CREATE TABLE table_case_attach (
  attachment_id INT NOT NULL AUTO_INCREMENT,
  case_id INT,
  attachment_name VARCHAR(255),
  locked_by INT,
  hidden INT DEFAULT 0,
  PRIMARY KEY (attachment_id)
);
CREATE TABLE table_case_attach_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  attachment_id INT,
  attachment_data LONGBLOB,
  date_submitted DATETIME,
  size_data BIGINT,
  author_id INT,
  revision INT,
  storage INT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_case_attach_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_case_case_data (
  case_id INT,
  data_id INT
);
CREATE TABLE table_case_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  additional_info LONGTEXT,
  date_submitted DATETIME,
  editor_type INT,
  revision INT,
  testcase_description LONGTEXT,
  testcase_steps LONGTEXT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_case_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_case_param_boolean (
  case_id INT,
  param_boolean_id INT,
  value LONGTEXT
);
CREATE TABLE table_case_param_integer (
  case_id INT,
  param_integer_id INT,
  value LONGTEXT
);
CREATE TABLE table_case_param_string (
  case_id INT,
  param_string_id INT,
  value LONGTEXT
);
CREATE TABLE table_category (
  category_id INT NOT NULL AUTO_INCREMENT,
  category_envDesc VARCHAR(255),
  category_jarName VARCHAR(255),
  category_name VARCHAR(255),
  PRIMARY KEY (category_id)
);
CREATE TABLE table_category_attach (
  attachment_id INT NOT NULL AUTO_INCREMENT,
  category_id INT,
  attachment_name VARCHAR(255),
  locked_by INT,
  hidden INT DEFAULT 0,
  PRIMARY KEY (attachment_id)
);
CREATE TABLE table_category_attach_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  attachment_id INT,
  attachment_data LONGBLOB,
  date_submitted DATETIME,
  size_data BIGINT,
  author_id INT,
  revision INT,
  storage INT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_category_attach_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_category_stat (
  category_id INT,
  date_submitted DATETIME,
  nb_cases INT,
  nb_cases_developed INT,
  nb_cases_authored INT
);
CREATE TABLE table_change (
  change_id INT NOT NULL AUTO_INCREMENT,
  user_id INT,
  action INT,
  date_submitted DATETIME,
  id INT,
  information LONGTEXT,
  type INT,
  PRIMARY KEY (change_id)
);
CREATE TABLE table_channel (
  channel_id INT NOT NULL AUTO_INCREMENT,
  usergroup_id INT,
  channel_description LONGTEXT,
  channel_name VARCHAR(255),
  enabled INT DEFAULT 0,
  PRIMARY KEY (channel_id)
);
CREATE TABLE table_comment (
  comment_id INT NOT NULL AUTO_INCREMENT,
  user_id INT,
  date_submitted DATETIME,
  id INT,
  message LONGTEXT,
  type INT,
  PRIMARY KEY (comment_id)
);
CREATE TABLE table_comment_notif (
  user_id INT,
  id INT,
  type INT
);
CREATE TABLE table_company (
  company_id INT NOT NULL AUTO_INCREMENT,
  company_name VARCHAR(255),
  PRIMARY KEY (company_id)
);
CREATE TABLE table_company_attach (
  attachment_id INT NOT NULL AUTO_INCREMENT,
  company_id INT,
  attachment_name VARCHAR(255),
  locked_by INT,
  hidden INT DEFAULT 0,
  PRIMARY KEY (attachment_id)
);
CREATE TABLE table_company_attach_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  attachment_id INT,
  attachment_data LONGBLOB,
  date_submitted DATETIME,
  size_data BIGINT,
  author_id INT,
  revision INT,
  storage INT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_company_attach_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_conf (
  conf_id INT NOT NULL AUTO_INCREMENT,
  conf_data LONGTEXT,
  conf_name VARCHAR(255),
  jar_name VARCHAR(255),
  PRIMARY KEY (conf_id)
);
CREATE TABLE table_content (
  content_id INT NOT NULL AUTO_INCREMENT,
  usergroup_id INT,
  configuration LONGTEXT,
  content_name VARCHAR(255),
  content_title VARCHAR(255),
  PRIMARY KEY (content_id)
);
CREATE TABLE table_cust_boolean (
  cust_boolean_id INT NOT NULL AUTO_INCREMENT,
  cust_boolean_default_value VARCHAR(255),
  cust_boolean_name VARCHAR(255),
  cust_boolean_source_type INT,
  position INT,
  PRIMARY KEY (cust_boolean_id)
);
CREATE TABLE table_cust_boolean_value (
  cust_boolean_id INT NOT NULL,
  source_id INT NOT NULL,
  value LONGTEXT,
  reusable INT NOT NULL DEFAULT 0,
  PRIMARY KEY (cust_boolean_id, source_id, reusable)
);
CREATE TABLE table_cust_choice (
  cust_choice_id INT NOT NULL AUTO_INCREMENT,
  cust_choice_default_value VARCHAR(255),
  cust_choice_multiple_choices INT,
  cust_choice_name VARCHAR(255),
  cust_choice_possible_values LONGTEXT,
  cust_choice_source_type INT,
  position INT,
  PRIMARY KEY (cust_choice_id)
);
CREATE TABLE table_cust_choice_value (
  cust_choice_id INT NOT NULL,
  source_id INT NOT NULL,
  value LONGTEXT,
  reusable INT NOT NULL DEFAULT 0,
  PRIMARY KEY (cust_choice_id, source_id, reusable)
);
CREATE TABLE table_cust_date (
  cust_date_id INT NOT NULL AUTO_INCREMENT,
  cust_date_default_value VARCHAR(255),
  cust_date_mandatory INT,
  cust_date_name VARCHAR(255),
  cust_date_source_type INT,
  position INT,
  PRIMARY KEY (cust_date_id)
);
CREATE TABLE table_cust_date_value (
  cust_date_id INT NOT NULL,
  source_id INT NOT NULL,
  value LONGTEXT,
  reusable INT NOT NULL DEFAULT 0,
  PRIMARY KEY (cust_date_id, source_id, reusable)
);
CREATE TABLE table_cust_html (
  cust_html_id INT NOT NULL AUTO_INCREMENT,
  cust_html_default_value VARCHAR(255),
  cust_html_mandatory INT,
  cust_html_name VARCHAR(255),
  cust_html_source_type INT,
  position INT,
  PRIMARY KEY (cust_html_id)
);
CREATE TABLE table_cust_html_value (
  cust_html_id INT NOT NULL,
  source_id INT NOT NULL,
  value LONGTEXT,
  reusable INT NOT NULL DEFAULT 0,
  PRIMARY KEY (cust_html_id, source_id, reusable)
);
CREATE TABLE table_cust_integer (
  cust_integer_id INT NOT NULL AUTO_INCREMENT,
  cust_integer_default_value VARCHAR(255),
  cust_integer_mandatory INT,
  cust_integer_name VARCHAR(255),
  cust_integer_source_type INT,
  position INT,
  PRIMARY KEY (cust_integer_id)
);
CREATE TABLE table_cust_integer_value (
  cust_integer_id INT NOT NULL,
  source_id INT NOT NULL,
  value LONGTEXT,
  reusable INT NOT NULL DEFAULT 0,
  PRIMARY KEY (cust_integer_id, source_id, reusable)
);
CREATE TABLE table_cust_string (
  cust_string_id INT NOT NULL AUTO_INCREMENT,
  cust_string_default_value VARCHAR(255),
  cust_string_mandatory INT,
  cust_string_name VARCHAR(255),
  cust_string_source_type INT,
  position INT,
  PRIMARY KEY (cust_string_id)
);
CREATE TABLE table_cust_string_value (
  cust_string_id INT NOT NULL,
  source_id INT NOT NULL,
  value LONGTEXT,
  reusable INT NOT NULL DEFAULT 0,
  PRIMARY KEY (cust_string_id, source_id, reusable)
);
CREATE TABLE table_cust_user (
  cust_user_id INT NOT NULL AUTO_INCREMENT,
  cust_user_mandatory INT,
  cust_user_multiple_choices INT,
  cust_user_name VARCHAR(255),
  cust_user_source_type INT,
  position INT,
  PRIMARY KEY (cust_user_id)
);
CREATE TABLE table_cust_user_value (
  cust_user_id INT NOT NULL,
  source_id INT NOT NULL,
  value LONGTEXT,
  reusable INT NOT NULL DEFAULT 0,
  PRIMARY KEY (cust_user_id, source_id, reusable)
);
CREATE TABLE table_cust_usergroup (
  cust_usergroup_id INT NOT NULL AUTO_INCREMENT,
  cust_usergroup_mandatory INT,
  cust_usergroup_multiple_choice INT,
  cust_usergroup_name VARCHAR(255),
  cust_usergroup_source_type INT,
  position INT,
  PRIMARY KEY (cust_usergroup_id)
);
CREATE TABLE table_cust_usergroup_value (
  cust_usergroup_id INT NOT NULL,
  source_id INT NOT NULL,
  value LONGTEXT,
  reusable INT NOT NULL DEFAULT 0,
  PRIMARY KEY (cust_usergroup_id, source_id, reusable)
);
CREATE TABLE table_def_expl (
  defect_id INT NOT NULL,
  expl_id INT NOT NULL,
  conn_index INT NOT NULL,
  PRIMARY KEY (defect_id, expl_id, conn_index)
);
CREATE TABLE table_def_generic (
  defect_id INT NOT NULL AUTO_INCREMENT,
  external_id VARCHAR(255),
  folder_id INT,
  PRIMARY KEY (defect_id)
);
CREATE TABLE table_def_hist (
  entry_id INT NOT NULL AUTO_INCREMENT,
  folder_id INT,
  conn_index INT,
  date_submitted DATETIME,
  stat LONGTEXT,
  type INT,
  PRIMARY KEY (entry_id)
);
CREATE TABLE table_def_int (
  defect_id INT NOT NULL AUTO_INCREMENT,
  external_id VARCHAR(255),
  folder_id INT,
  closing_date DATETIME,
  defect_name VARCHAR(255),
  reporter INT,
  locked INT DEFAULT 0,
  PRIMARY KEY (defect_id)
);
CREATE TABLE table_def_int_assigned_to (
  defect_id INT,
  assigned_to INT
);
CREATE TABLE table_def_int_attach (
  attachment_id INT NOT NULL AUTO_INCREMENT,
  defect_id INT,
  attachment_name VARCHAR(255),
  locked_by INT,
  hidden INT DEFAULT 0,
  PRIMARY KEY (attachment_id)
);
CREATE TABLE table_def_int_attach_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  attachment_id INT,
  attachment_data LONGBLOB,
  date_submitted DATETIME,
  size_data BIGINT,
  author_id INT,
  revision INT,
  storage INT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_def_int_attach_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_def_int_ccemails (
  defect_id INT,
  user_id INT
);
CREATE TABLE table_def_int_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  defect_id INT,
  os_id INT,
  platform_id INT,
  completion_percentage INT,
  date_submitted DATETIME,
  defect_description LONGTEXT,
  fix_description LONGTEXT,
  fix_patches LONGTEXT,
  fix_target_date DATETIME,
  fix_target_version VARCHAR(255),
  fix_type VARCHAR(255),
  priority INT,
  reproducibility INT,
  revision INT,
  severity INT,
  status INT,
  step_to_reproduce LONGTEXT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_def_int_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_def_int_sut (
  type INT NOT NULL,
  defect_id INT NOT NULL,
  sut_id INT NOT NULL,
  PRIMARY KEY (type, defect_id, sut_id)
);
CREATE TABLE table_def_stat (
  entry_id INT NOT NULL AUTO_INCREMENT,
  database_type INT,
  container_type INT,
  container INT,
  type INT,
  date_submitted DATETIME,
  stat LONGTEXT,
  PRIMARY KEY (entry_id)
);
CREATE TABLE table_definition (
  definition_id INT NOT NULL AUTO_INCREMENT,
  definition_description LONGTEXT,
  definition_name VARCHAR(255),
  PRIMARY KEY (definition_id)
);
CREATE TABLE table_exec (
  testcase_exec_id INT NOT NULL AUTO_INCREMENT,
  campaign_session_id INT,
  case_id INT,
  executor_id INT,
  instance_id INT,
  testcase_exec_message LONGTEXT,
  testcase_exec_result INT,
  timestamp BIGINT,
  PRIMARY KEY (testcase_exec_id),
  UNIQUE (campaign_session_id, case_id, instance_id)
);
CREATE TABLE table_exec_attach (
  attachment_id INT NOT NULL AUTO_INCREMENT,
  testcase_exec_id INT,
  attachment_name VARCHAR(255),
  locked_by INT,
  hidden INT DEFAULT 0,
  PRIMARY KEY (attachment_id)
);
CREATE TABLE table_exec_attach_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  attachment_id INT,
  attachment_data LONGBLOB,
  date_submitted DATETIME,
  size_data BIGINT,
  author_id INT,
  revision INT,
  storage INT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_exec_attach_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_expl (
  expl_id INT NOT NULL AUTO_INCREMENT,
  folder_id INT,
  sut_id INT,
  tester_id INT,
  expl_name VARCHAR(255),
  status INT,
  startDate DATETIME,
  stopDate DATETIME,
  PRIMARY KEY (expl_id)
);
CREATE TABLE table_expl_attach (
  attachment_id INT NOT NULL AUTO_INCREMENT,
  expl_id INT,
  attachment_name VARCHAR(255),
  locked_by INT,
  hidden INT DEFAULT 0,
  PRIMARY KEY (attachment_id)
);
CREATE TABLE table_expl_attach_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  attachment_id INT,
  attachment_data LONGBLOB,
  date_submitted DATETIME,
  size_data BIGINT,
  author_id INT,
  revision INT,
  storage INT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_expl_attach_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_expl_attr_boolean (
  expl_id INT,
  attr_boolean_id INT,
  value LONGTEXT
);
CREATE TABLE table_expl_attr_integer (
  expl_id INT,
  attr_integer_id INT,
  value LONGTEXT
);
CREATE TABLE table_expl_attr_string (
  expl_id INT,
  attr_string_id INT,
  value LONGTEXT
);
CREATE TABLE table_expl_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  expl_id INT,
  charter LONGTEXT,
  cumul_runtime BIGINT,
  date_submitted DATETIME,
  notes LONGTEXT,
  percent_exec INT,
  percent_other INT,
  percent_report INT,
  percent_setup INT,
  priority INT,
  revision INT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_expl_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_filter_tree (
  filter_id INT NOT NULL AUTO_INCREMENT,
  user_id INT,
  usergroup_id INT,
  filter_data LONGTEXT,
  filter_description LONGTEXT,
  scope INT,
  tree_type INT,
  PRIMARY KEY (filter_id)
);
CREATE TABLE table_folder (
  folder_id INT NOT NULL AUTO_INCREMENT,
  category_id INT,
  company_id INT,
  project_id INT,
  folder_description LONGTEXT,
  folder_id_2 INT,
  folder_name VARCHAR(255),
  PRIMARY KEY (folder_id)
);
CREATE TABLE table_folder_attach (
  attachment_id INT NOT NULL AUTO_INCREMENT,
  folder_id INT,
  attachment_name VARCHAR(255),
  locked_by INT,
  hidden INT DEFAULT 0,
  locked INT DEFAULT 0,
  PRIMARY KEY (attachment_id)
);
CREATE TABLE table_folder_attach_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  attachment_id INT,
  attachment_data LONGBLOB,
  date_submitted DATETIME,
  size_data BIGINT,
  author_id INT,
  revision INT,
  storage INT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_folder_attach_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_holiday (
  holiday_id INT NOT NULL AUTO_INCREMENT,
  country_id VARCHAR(255),
  start_date DATETIME,
  stop_date DATETIME,
  PRIMARY KEY (holiday_id)
);
CREATE TABLE table_instance (
  instance_id INT NOT NULL AUTO_INCREMENT,
  agent_id INT,
  campaign_session_id INT,
  any_agent INT DEFAULT 0,
  instance_index INT,
  sync_type INT,
  PRIMARY KEY (instance_id)
);
CREATE TABLE table_monitor (
  monitor_id INT NOT NULL AUTO_INCREMENT,
  campaign_session_id INT,
  monitored_id INT,
  PRIMARY KEY (monitor_id)
);
CREATE TABLE table_monitored_results (
  monitor_id INT,
  timestamp BIGINT,
  class VARCHAR(255),
  subclass VARCHAR(255),
  value LONGTEXT
);
CREATE TABLE table_monitoring_conf (
  monitoring_conf_id INT NOT NULL AUTO_INCREMENT,
  monitoring_conf_name VARCHAR(255),
  monitoring_conf_data LONGTEXT,
  PRIMARY KEY (monitoring_conf_id)
);
CREATE TABLE table_os (
  os_id INT NOT NULL AUTO_INCREMENT,
  os_name VARCHAR(255),
  PRIMARY KEY (os_id)
);
CREATE TABLE table_page (
  page_id INT NOT NULL AUTO_INCREMENT,
  channel_id INT,
  duration INT,
  page_index INT,
  page_name VARCHAR(255),
  page_title VARCHAR(255),
  PRIMARY KEY (page_id),
  CONSTRAINT page_UK_1 UNIQUE (page_id, channel_id, page_index)
);
CREATE TABLE table_page_content (
  page_id INT,
  content_id INT,
  x INT,
  y INT,
  w INT,
  h INT
);
CREATE TABLE table_param_boolean (
  param_boolean_id INT NOT NULL AUTO_INCREMENT,
  param_boolean_name VARCHAR(255),
  PRIMARY KEY (param_boolean_id)
);
CREATE TABLE table_param_integer (
  param_integer_id INT NOT NULL AUTO_INCREMENT,
  param_integer_invalid_values LONGTEXT,
  param_integer_name VARCHAR(255),
  param_integer_normal_values LONGTEXT,
  PRIMARY KEY (param_integer_id)
);
CREATE TABLE table_param_string (
  param_string_id INT NOT NULL AUTO_INCREMENT,
  param_string_invalid_values LONGTEXT,
  param_string_name VARCHAR(255),
  param_string_normal_values LONGTEXT,
  PRIMARY KEY (param_string_id)
);
CREATE TABLE table_platform (
  platform_id INT NOT NULL AUTO_INCREMENT,
  platform_name VARCHAR(255),
  PRIMARY KEY (platform_id)
);
CREATE TABLE table_project (
  project_id INT NOT NULL AUTO_INCREMENT,
  project_name VARCHAR(255),
  project_description LONGTEXT,
  PRIMARY KEY (project_id)
);
CREATE TABLE table_project_attach (
  attachment_id INT NOT NULL AUTO_INCREMENT,
  project_id INT,
  attachment_name VARCHAR(255),
  locked_by INT,
  hidden INT DEFAULT 0,
  PRIMARY KEY (attachment_id)
);
CREATE TABLE table_project_attach_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  attachment_id INT,
  attachment_data LONGBLOB,
  date_submitted DATETIME,
  size_data BIGINT,
  author_id INT,
  revision INT,
  storage INT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_project_attach_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_rcase (
  rcase_id INT NOT NULL AUTO_INCREMENT,
  folder_id INT,
  rcase_auth_completed INT,
  rcase_dev_completed INT,
  rcase_name VARCHAR(255),
  PRIMARY KEY (rcase_id)
);
CREATE TABLE table_rcase_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  additional_info LONGTEXT,
  date_submitted DATETIME,
  editor_type INT,
  revision INT,
  testcase_description LONGTEXT,
  testcase_steps LONGTEXT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_rcase_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_rcase_rcase_data (
  rcase_id INT,
  data_id INT
);
CREATE TABLE table_req_generic (
  requirement_id INT NOT NULL AUTO_INCREMENT,
  external_id VARCHAR(255),
  folder_id INT,
  PRIMARY KEY (requirement_id)
);
CREATE TABLE table_req_int (
  requirement_id INT NOT NULL AUTO_INCREMENT,
  folder_id INT,
  requirement_name VARCHAR(255),
  locked INT DEFAULT 0,
  PRIMARY KEY (requirement_id)
);
CREATE TABLE table_req_int_attach (
  attachment_id INT NOT NULL AUTO_INCREMENT,
  requirement_id INT,
  attachment_name VARCHAR(255),
  locked_by INT,
  hidden INT DEFAULT 0,
  PRIMARY KEY (attachment_id)
);
CREATE TABLE table_req_int_attach_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  attachment_id INT,
  attachment_data LONGBLOB,
  date_submitted DATETIME,
  size_data BIGINT,
  author_id INT,
  revision INT,
  storage INT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_req_int_attach_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_req_int_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  requirement_id INT,
  coverage INT,
  date_submitted DATETIME,
  invest INT,
  invest_e INT,
  invest_i INT,
  invest_n INT,
  invest_s INT,
  invest_t INT,
  invest_v INT,
  priority INT,
  requirement_description LONGTEXT,
  revision INT,
  risk INT,
  risk_complexity INT,
  risk_impact INT,
  risk_maturity INT,
  risk_usage INT,
  smart INT,
  smart_a INT,
  smart_m INT,
  smart_r INT,
  smart_s INT,
  smart_t INT,
  status INT,
  type INT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_req_int_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_req_req (
  link_id INT NOT NULL AUTO_INCREMENT,
  requirement_id INT,
  conn_index INT,
  conn_index2 INT,
  requirement_id2 INT,
  PRIMARY KEY (link_id)
);
CREATE TABLE table_req_req_tag (
  link_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (link_id, tag_id)
);
CREATE TABLE table_req_spec (
  link_id INT NOT NULL AUTO_INCREMENT,
  requirement_id INT,
  specification_id INT,
  conn_index INT,
  PRIMARY KEY (link_id)
);
CREATE TABLE table_req_spec_tag (
  link_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (link_id, tag_id)
);
CREATE TABLE table_req_test (
  link_id INT NOT NULL AUTO_INCREMENT,
  requirement_id INT,
  test_id INT,
  conn_index INT,
  PRIMARY KEY (link_id)
);
CREATE TABLE table_req_test_tag (
  link_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (link_id, tag_id)
);
CREATE TABLE table_req_type (
  req_type_id INT NOT NULL,
  enabled INT DEFAULT 0,
  localized_name VARCHAR(255),
  PRIMARY KEY (req_type_id)
);
CREATE TABLE table_scanning_job (
  scanning_job_id INT NOT NULL AUTO_INCREMENT,
  agent_id INT,
  category_id INT,
  conf_id INT,
  scanning_job_output LONGTEXT,
  scanning_job_status INT,
  PRIMARY KEY (scanning_job_id)
);
CREATE TABLE table_sch (
  schedule_id INT NOT NULL AUTO_INCREMENT,
  campaign_id INT,
  monitoring_conf_id INT,
  monitoring_id INT,
  sut_id INT,
  user_id INT,
  on_parent_failed INT,
  on_parent_unknown INT,
  pick INT DEFAULT 0,
  schedule_at VARCHAR(255),
  schedule_description LONGTEXT,
  schedule_enabled INT,
  schedule_every VARCHAR(255),
  schedule_name VARCHAR(255),
  schedule_nextStartDate DATETIME,
  PRIMARY KEY (schedule_id)
);
CREATE TABLE table_sch_agent (
  schedule_id INT,
  agent_id INT,
  instance_index INT,
  sync_type INT,
  any_agent INT DEFAULT 0
);
CREATE TABLE table_sch_attr_boolean (
  schedule_id INT,
  test_id INT,
  attr_boolean_id INT,
  value LONGTEXT
);
CREATE TABLE table_sch_attr_integer (
  schedule_id INT,
  test_id INT,
  attr_integer_id INT,
  value LONGTEXT
);
CREATE TABLE table_sch_attr_string (
  schedule_id INT,
  test_id INT,
  attr_string_id INT,
  value LONGTEXT
);
CREATE TABLE table_sch_ccemails (
  schedule_id INT,
  user_id INT
);
CREATE TABLE table_sch_conf (
  schedule_id INT,
  conf_id INT,
  category_id INT
);
CREATE TABLE table_sch_param_boolean (
  schedule_id INT,
  param_boolean_id INT,
  value LONGTEXT
);
CREATE TABLE table_sch_param_integer (
  schedule_id INT,
  param_integer_id INT,
  value LONGTEXT
);
CREATE TABLE table_sch_param_string (
  schedule_id INT,
  param_string_id INT,
  value LONGTEXT
);
CREATE TABLE table_sess (
  campaign_session_id INT NOT NULL AUTO_INCREMENT,
  campaign_id INT,
  monitoring_conf_id INT,
  monitoring_id INT,
  schedule_id INT,
  sut_id INT,
  user_id INT,
  campaign_session_name VARCHAR(255),
  campaign_session_startDate DATETIME,
  campaign_session_status INT,
  campaign_session_stopDate DATETIME,
  conclusion LONGTEXT,
  context LONGTEXT,
  introduction LONGTEXT,
  locked INT DEFAULT 0,
  on_parent_failed INT,
  on_parent_unknown INT,
  pick INT DEFAULT 0,
  status INT,
  PRIMARY KEY (campaign_session_id)
);
CREATE TABLE table_sess_agent_status (
  campaign_session_id INT NOT NULL,
  agent_id INT NOT NULL,
  campaign_session_agent_status INT DEFAULT 1,
  PRIMARY KEY (campaign_session_id, agent_id)
);
CREATE TABLE table_sess_asset (
  link_id INT NOT NULL AUTO_INCREMENT,
  asset_id INT,
  campaign_session_id INT,
  PRIMARY KEY (link_id)
);
CREATE TABLE table_sess_asset_tag (
  link_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (link_id, tag_id)
);
CREATE TABLE table_sess_attach (
  attachment_id INT NOT NULL AUTO_INCREMENT,
  campaign_session_id INT,
  attachment_name VARCHAR(255),
  locked_by INT,
  hidden INT DEFAULT 0,
  PRIMARY KEY (attachment_id)
);
CREATE TABLE table_sess_attach_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  attachment_id INT,
  attachment_data LONGBLOB,
  date_submitted DATETIME,
  size_data BIGINT,
  author_id INT,
  revision INT,
  storage INT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_sess_attach_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_sess_attr_boolean (
  campaign_session_id INT,
  test_id INT,
  attr_boolean_id INT,
  value LONGTEXT
);
CREATE TABLE table_sess_attr_integer (
  campaign_session_id INT,
  test_id INT,
  attr_integer_id INT,
  value LONGTEXT
);
CREATE TABLE table_sess_attr_string (
  campaign_session_id INT,
  test_id INT,
  attr_string_id INT,
  value LONGTEXT
);
CREATE TABLE table_sess_ccemails (
  campaign_session_id INT,
  user_id INT
);
CREATE TABLE table_sess_conf (
  campaign_session_id INT,
  conf_id INT,
  category_id INT
);
CREATE TABLE table_sess_param_boolean (
  campaign_session_id INT,
  param_boolean_id INT,
  value LONGTEXT
);
CREATE TABLE table_sess_param_integer (
  campaign_session_id INT,
  param_integer_id INT,
  value LONGTEXT
);
CREATE TABLE table_sess_param_string (
  campaign_session_id INT,
  param_string_id INT,
  value LONGTEXT
);
CREATE TABLE table_signature (
  signature_id INT NOT NULL AUTO_INCREMENT,
  user_id INT,
  blob_token LONGTEXT,
  consent_name VARCHAR(255),
  date_submitted DATETIME,
  details LONGTEXT,
  digest LONGTEXT,
  encrypted INT DEFAULT 0,
  id INT,
  revision INT,
  text_token LONGTEXT,
  title_name VARCHAR(255),
  type INT,
  user_name VARCHAR(255),
  usergroup_names LONGTEXT,
  version INT,
  PRIMARY KEY (signature_id)
);
CREATE TABLE table_spec (
  specification_id INT NOT NULL AUTO_INCREMENT,
  folder_id INT,
  specification_name VARCHAR(255),
  locked INT DEFAULT 0,
  PRIMARY KEY (specification_id)
);
CREATE TABLE table_spec_attach (
  attachment_id INT NOT NULL AUTO_INCREMENT,
  specification_id INT,
  attachment_name VARCHAR(255),
  locked_by INT,
  hidden INT DEFAULT 0,
  PRIMARY KEY (attachment_id)
);
CREATE TABLE table_spec_attach_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  attachment_id INT,
  attachment_data LONGBLOB,
  date_submitted DATETIME,
  size_data BIGINT,
  author_id INT,
  revision INT,
  storage INT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_spec_attach_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_spec_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  specification_id INT,
  coverage INT,
  date_submitted DATETIME,
  invest INT,
  invest_e INT,
  invest_i INT,
  invest_n INT,
  invest_s INT,
  invest_t INT,
  invest_v INT,
  priority INT,
  revision INT,
  smart INT,
  smart_a INT,
  smart_m INT,
  smart_r INT,
  smart_s INT,
  smart_t INT,
  specification_description LONGTEXT,
  specification_isFormal INT,
  status INT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_spec_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_spec_spec (
  link_id INT NOT NULL AUTO_INCREMENT,
  specification_id INT,
  specification_id2 INT,
  PRIMARY KEY (link_id)
);
CREATE TABLE table_spec_spec_tag (
  link_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (link_id, tag_id)
);
CREATE TABLE table_spec_test (
  link_id INT NOT NULL AUTO_INCREMENT,
  specification_id INT,
  test_id INT,
  PRIMARY KEY (link_id)
);
CREATE TABLE table_spec_test_tag (
  link_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (link_id, tag_id)
);
CREATE TABLE table_sprint (
  sprint_id INT NOT NULL AUTO_INCREMENT,
  sprint_name VARCHAR(255),
  sprint_description LONGTEXT,
  PRIMARY KEY (sprint_id)
);
CREATE TABLE table_sprint_attach (
  attachment_id INT NOT NULL AUTO_INCREMENT,
  sprint_id INT,
  attachment_name VARCHAR(255),
  locked_by INT,
  hidden INT DEFAULT 0,
  PRIMARY KEY (attachment_id)
);
CREATE TABLE table_sprint_attach_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  attachment_id INT,
  attachment_data LONGBLOB,
  date_submitted DATETIME,
  size_data BIGINT,
  author_id INT,
  revision INT,
  storage INT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_sprint_attach_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_sqlreport (
  sqlreport_id INT NOT NULL AUTO_INCREMENT,
  folder_id INT,
  sqlreport_name VARCHAR(255),
  PRIMARY KEY (sqlreport_id)
);
CREATE TABLE table_sqlreport_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  sqlreport_id INT,
  date_submitted DATETIME,
  query LONGTEXT,
  revision INT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_sqlreport_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_ss (
  agent_id INT,
  campaign_session_id INT,
  user_id INT
);
CREATE TABLE table_ss_test (
  test_id INT
);
CREATE TABLE table_statement (
  statement_id INT NOT NULL AUTO_INCREMENT,
  statement_description LONGTEXT,
  statement_help LONGTEXT,
  statement_type INT,
  PRIMARY KEY (statement_id)
);
CREATE TABLE table_sut (
  sut_id INT NOT NULL AUTO_INCREMENT,
  folder_id INT,
  sut_name VARCHAR(255),
  locked INT DEFAULT 0,
  PRIMARY KEY (sut_id)
);
CREATE TABLE table_sut_attach (
  attachment_id INT NOT NULL AUTO_INCREMENT,
  sut_id INT,
  attachment_name VARCHAR(255),
  locked_by INT,
  hidden INT DEFAULT 0,
  PRIMARY KEY (attachment_id)
);
CREATE TABLE table_sut_attach_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  attachment_id INT,
  attachment_data LONGBLOB,
  date_submitted DATETIME,
  size_data BIGINT,
  author_id INT,
  revision INT,
  storage INT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_sut_attach_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_sut_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  sut_id INT,
  conclusion LONGTEXT,
  coverage INT,
  date_submitted DATETIME,
  introduction LONGTEXT,
  revision INT,
  start_date DATETIME,
  stop_date DATETIME,
  sut_description LONGTEXT,
  sut_version VARCHAR(255),
  PRIMARY KEY (data_id)
);
CREATE TABLE table_sut_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_sut_def_stat (
  database_type INT,
  type INT,
  sut_id INT,
  date_submitted DATETIME,
  stat LONGTEXT
);
CREATE TABLE table_sut_req (
  link_id INT NOT NULL AUTO_INCREMENT,
  requirement_id INT,
  sut_id INT,
  conn_index INT,
  PRIMARY KEY (link_id)
);
CREATE TABLE table_sut_req_tag (
  link_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (link_id, tag_id)
);
CREATE TABLE table_sut_stat (
  entry_id INT NOT NULL AUTO_INCREMENT,
  date_submitted DATETIME,
  id INT,
  stat LONGTEXT,
  type INT,
  PRIMARY KEY (entry_id)
);
CREATE TABLE table_sync (
  instance_id INT NOT NULL,
  category_id INT NOT NULL,
  sync_id INT,
  PRIMARY KEY (instance_id, category_id)
);
CREATE TABLE table_tag (
  tag_id INT NOT NULL AUTO_INCREMENT,
  submitter_id INT,
  creation_date DATETIME,
  tag_name VARCHAR(255),
  PRIMARY KEY (tag_id)
);
CREATE TABLE table_task (
  task_id INT NOT NULL AUTO_INCREMENT,
  task_name VARCHAR(255),
  task_description LONGTEXT,
  PRIMARY KEY (task_id)
);
CREATE TABLE table_task_attach (
  attachment_id INT NOT NULL AUTO_INCREMENT,
  task_id INT,
  attachment_name VARCHAR(255),
  locked_by INT,
  hidden INT DEFAULT 0,
  PRIMARY KEY (attachment_id)
);
CREATE TABLE table_task_attach_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  attachment_id INT,
  attachment_data LONGBLOB,
  date_submitted DATETIME,
  size_data BIGINT,
  author_id INT,
  revision INT,
  storage INT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_task_attach_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_test (
  test_id INT NOT NULL AUTO_INCREMENT,
  author_id INT,
  developer_id INT,
  folder_id INT,
  test_estimatedTime BIGINT,
  test_name VARCHAR(255),
  locked INT DEFAULT 0,
  PRIMARY KEY (test_id)
);
CREATE TABLE table_test_asset (
  link_id INT NOT NULL AUTO_INCREMENT,
  test_id INT,
  asset_id INT,
  PRIMARY KEY (link_id)
);
CREATE TABLE table_test_asset_tag (
  link_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (link_id, tag_id)
);
CREATE TABLE table_test_attach (
  attachment_id INT NOT NULL AUTO_INCREMENT,
  test_id INT,
  attachment_name VARCHAR(255),
  locked_by INT,
  hidden INT DEFAULT 0,
  PRIMARY KEY (attachment_id)
);
CREATE TABLE table_test_attach_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  attachment_id INT,
  attachment_data LONGBLOB,
  date_submitted DATETIME,
  size_data BIGINT,
  author_id INT,
  revision INT,
  storage INT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_test_attach_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_test_attr_boolean (
  test_id INT,
  attr_boolean_id INT,
  value LONGTEXT
);
CREATE TABLE table_test_attr_integer (
  test_id INT,
  attr_integer_id INT,
  value LONGTEXT
);
CREATE TABLE table_test_attr_string (
  test_id INT,
  attr_string_id INT,
  value LONGTEXT
);
CREATE TABLE table_test_camp (
  campaign_id INT,
  test_id INT,
  position INT
);
CREATE TABLE table_test_ccemails (
  test_id INT,
  user_id INT
);
CREATE TABLE table_test_data (
  data_id INT NOT NULL AUTO_INCREMENT,
  test_id INT,
  test_type_id INT,
  additional_info LONGTEXT,
  asset_rule INT,
  date_submitted DATETIME,
  executability INT,
  gherkin_enabled INT,
  gherkin_template LONGTEXT,
  revision INT,
  status INT,
  test_canonicalPath VARCHAR(255),
  test_description LONGTEXT,
  test_prerequisites LONGTEXT,
  test_priority INT,
  PRIMARY KEY (data_id)
);
CREATE TABLE table_test_data_tag (
  data_id INT NOT NULL,
  tag_id INT NOT NULL,
  PRIMARY KEY (data_id, tag_id)
);
CREATE TABLE table_test_dependencies (
  test_id INT,
  dependsFromTest_id INT
);
CREATE TABLE table_test_exec (
  test_exec_id INT NOT NULL AUTO_INCREMENT,
  campaign_session_id INT,
  instance_id INT,
  test_id INT,
  test_exec_result INT,
  timestamp BIGINT,
  PRIMARY KEY (test_exec_id),
  UNIQUE (campaign_session_id, test_id, instance_id)
);
CREATE TABLE table_test_exec_def (
  defect_id INT NOT NULL,
  test_exec_id INT NOT NULL,
  conn_index INT,
  PRIMARY KEY (defect_id, test_exec_id)
);
CREATE TABLE table_test_statement (
  test_id INT,
  statement_id INT
);
CREATE TABLE table_test_type (
  test_type_id INT NOT NULL,
  color VARCHAR(255),
  enabled INT DEFAULT 0,
  localized_alias VARCHAR(255),
  localized_name VARCHAR(255),
  test_type_index INT,
  PRIMARY KEY (test_type_id)
);
CREATE TABLE table_test_url (
  url_id INT NOT NULL AUTO_INCREMENT,
  test_data_id INT,
  url VARCHAR(255),
  PRIMARY KEY (url_id)
);
CREATE TABLE table_user (
  user_id INT NOT NULL AUTO_INCREMENT,
  country_id VARCHAR(255),
  folder_id INT,
  title_id VARCHAR(255),
  icon LONGBLOB,
  last_passwords LONGTEXT,
  ldap INT DEFAULT 0,
  ldap_dn VARCHAR(255),
  password_date DATETIME,
  preferences LONGTEXT,
  read_info_features LONGTEXT,
  user_email VARCHAR(255),
  user_enabled INT,
  user_local VARCHAR(255),
  user_name VARCHAR(255),
  user_password VARCHAR(255),
  PRIMARY KEY (user_id)
);
CREATE TABLE table_user_role (
  user_id INT,
  usergroup_id INT,
  userprofile_id INT
);
CREATE TABLE table_usergroup (
  usergroup_id INT NOT NULL AUTO_INCREMENT,
  folder_id INT,
  usergroup_name VARCHAR(255),
  PRIMARY KEY (usergroup_id)
);
CREATE TABLE table_usergroup_category (
  usergroup_id INT,
  category_id INT
);
CREATE TABLE table_usergroup_company (
  usergroup_id INT,
  company_id INT
);
CREATE TABLE table_usergroup_def_folder (
  usergroup_id INT,
  conn_index INT,
  folder_id INT
);
CREATE TABLE table_usergroup_folder (
  usergroup_id INT,
  folder_id INT
);
CREATE TABLE table_usergroup_req_folder (
  usergroup_id INT,
  conn_index INT,
  folder_id INT
);
CREATE TABLE table_userprofile (
  userprofile_id INT NOT NULL AUTO_INCREMENT,
  rights LONGTEXT,
  userprofile_name VARCHAR(255),
  PRIMARY KEY (userprofile_id)
);
-- the rows that hang off an item (contents, attachments, tags, links, values, results) go with it when it is purged
ALTER TABLE table_sut_attach
  ADD INDEX sut_attach_FKIndex1(sut_id), ADD FOREIGN KEY(sut_id) REFERENCES table_sut(sut_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sut_attach_data
  ADD INDEX sut_attach_data_FKIndex1(attachment_id), ADD FOREIGN KEY(attachment_id) REFERENCES table_sut_attach(attachment_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sut_attach_data_tag
  ADD INDEX sut_attach_data_tag_FKIndex1(data_id), ADD FOREIGN KEY(data_id) REFERENCES table_sut_attach_data(data_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sut_data
  ADD INDEX sut_data_FKIndex1(sut_id), ADD FOREIGN KEY(sut_id) REFERENCES table_sut(sut_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sut_data_tag
  ADD INDEX sut_data_tag_FKIndex1(data_id), ADD FOREIGN KEY(data_id) REFERENCES table_sut_data(data_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sut_req
  ADD INDEX sut_req_FKIndex1(sut_id), ADD FOREIGN KEY(sut_id) REFERENCES table_sut(sut_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sut_req_tag
  ADD INDEX sut_req_tag_FKIndex1(link_id), ADD FOREIGN KEY(link_id) REFERENCES table_sut_req(link_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sut_def_stat
  ADD INDEX sut_def_stat_FKIndex1(sut_id), ADD FOREIGN KEY(sut_id) REFERENCES table_sut(sut_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_req_int_attach
  ADD INDEX req_int_attach_FKIndex1(requirement_id), ADD FOREIGN KEY(requirement_id) REFERENCES table_req_int(requirement_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_req_int_attach_data
  ADD INDEX req_int_attach_data_FKIndex1(attachment_id), ADD FOREIGN KEY(attachment_id) REFERENCES table_req_int_attach(attachment_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_req_int_attach_data_tag
  ADD INDEX req_int_attach_data_tag_FKIndex1(data_id), ADD FOREIGN KEY(data_id) REFERENCES table_req_int_attach_data(data_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_req_int_data
  ADD INDEX req_int_data_FKIndex1(requirement_id), ADD FOREIGN KEY(requirement_id) REFERENCES table_req_int(requirement_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_req_int_data_tag
  ADD INDEX req_int_data_tag_FKIndex1(data_id), ADD FOREIGN KEY(data_id) REFERENCES table_req_int_data(data_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_req_req_tag
  ADD INDEX req_req_tag_FKIndex1(link_id), ADD FOREIGN KEY(link_id) REFERENCES table_req_req(link_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_spec_attach
  ADD INDEX spec_attach_FKIndex1(specification_id), ADD FOREIGN KEY(specification_id) REFERENCES table_spec(specification_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_spec_attach_data
  ADD INDEX spec_attach_data_FKIndex1(attachment_id), ADD FOREIGN KEY(attachment_id) REFERENCES table_spec_attach(attachment_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_spec_attach_data_tag
  ADD INDEX spec_attach_data_tag_FKIndex1(data_id), ADD FOREIGN KEY(data_id) REFERENCES table_spec_attach_data(data_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_spec_data
  ADD INDEX spec_data_FKIndex1(specification_id), ADD FOREIGN KEY(specification_id) REFERENCES table_spec(specification_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_spec_data_tag
  ADD INDEX spec_data_tag_FKIndex1(data_id), ADD FOREIGN KEY(data_id) REFERENCES table_spec_data(data_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_spec_spec
  ADD INDEX spec_spec_FKIndex1(specification_id), ADD FOREIGN KEY(specification_id) REFERENCES table_spec(specification_id) ON DELETE CASCADE ON UPDATE NO ACTION,
  ADD INDEX spec_spec_FKIndex2(specification_id2), ADD FOREIGN KEY(specification_id2) REFERENCES table_spec(specification_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_spec_spec_tag
  ADD INDEX spec_spec_tag_FKIndex1(link_id), ADD FOREIGN KEY(link_id) REFERENCES table_spec_spec(link_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_spec_test
  ADD INDEX spec_test_FKIndex1(specification_id), ADD FOREIGN KEY(specification_id) REFERENCES table_spec(specification_id) ON DELETE CASCADE ON UPDATE NO ACTION,
  ADD INDEX spec_test_FKIndex2(test_id), ADD FOREIGN KEY(test_id) REFERENCES table_test(test_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_spec_test_tag
  ADD INDEX spec_test_tag_FKIndex1(link_id), ADD FOREIGN KEY(link_id) REFERENCES table_spec_test(link_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_req_spec
  ADD INDEX req_spec_FKIndex1(specification_id), ADD FOREIGN KEY(specification_id) REFERENCES table_spec(specification_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_req_spec_tag
  ADD INDEX req_spec_tag_FKIndex1(link_id), ADD FOREIGN KEY(link_id) REFERENCES table_req_spec(link_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_test_attach
  ADD INDEX test_attach_FKIndex1(test_id), ADD FOREIGN KEY(test_id) REFERENCES table_test(test_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_test_attach_data
  ADD INDEX test_attach_data_FKIndex1(attachment_id), ADD FOREIGN KEY(attachment_id) REFERENCES table_test_attach(attachment_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_test_attach_data_tag
  ADD INDEX test_attach_data_tag_FKIndex1(data_id), ADD FOREIGN KEY(data_id) REFERENCES table_test_attach_data(data_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_test_data
  ADD INDEX test_data_FKIndex1(test_id), ADD FOREIGN KEY(test_id) REFERENCES table_test(test_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_test_data_tag
  ADD INDEX test_data_tag_FKIndex1(data_id), ADD FOREIGN KEY(data_id) REFERENCES table_test_data(data_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_test_url
  ADD INDEX test_url_FKIndex1(test_data_id), ADD FOREIGN KEY(test_data_id) REFERENCES table_test_data(data_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_req_test
  ADD INDEX req_test_FKIndex1(test_id), ADD FOREIGN KEY(test_id) REFERENCES table_test(test_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_req_test_tag
  ADD INDEX req_test_tag_FKIndex1(link_id), ADD FOREIGN KEY(link_id) REFERENCES table_req_test(link_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_test_asset
  ADD INDEX test_asset_FKIndex1(test_id), ADD FOREIGN KEY(test_id) REFERENCES table_test(test_id) ON DELETE CASCADE ON UPDATE NO ACTION,
  ADD INDEX test_asset_FKIndex2(asset_id), ADD FOREIGN KEY(asset_id) REFERENCES table_asset(asset_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_test_asset_tag
  ADD INDEX test_asset_tag_FKIndex1(link_id), ADD FOREIGN KEY(link_id) REFERENCES table_test_asset(link_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_test_attr_boolean
  ADD INDEX test_attr_boolean_FKIndex1(test_id), ADD FOREIGN KEY(test_id) REFERENCES table_test(test_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_test_attr_integer
  ADD INDEX test_attr_integer_FKIndex1(test_id), ADD FOREIGN KEY(test_id) REFERENCES table_test(test_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_test_attr_string
  ADD INDEX test_attr_string_FKIndex1(test_id), ADD FOREIGN KEY(test_id) REFERENCES table_test(test_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_test_camp
  ADD INDEX test_camp_FKIndex1(campaign_id), ADD FOREIGN KEY(campaign_id) REFERENCES table_camp(campaign_id) ON DELETE CASCADE ON UPDATE NO ACTION,
  ADD INDEX test_camp_FKIndex2(test_id), ADD FOREIGN KEY(test_id) REFERENCES table_test(test_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_test_ccemails
  ADD INDEX test_ccemails_FKIndex1(test_id), ADD FOREIGN KEY(test_id) REFERENCES table_test(test_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_test_dependencies
  ADD INDEX test_dependencies_FKIndex1(test_id), ADD FOREIGN KEY(test_id) REFERENCES table_test(test_id) ON DELETE CASCADE ON UPDATE NO ACTION,
  ADD INDEX test_dependencies_FKIndex2(dependsFromTest_id), ADD FOREIGN KEY(dependsFromTest_id) REFERENCES table_test(test_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_test_statement
  ADD INDEX test_statement_FKIndex1(test_id), ADD FOREIGN KEY(test_id) REFERENCES table_test(test_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_ss_test
  ADD INDEX ss_test_FKIndex1(test_id), ADD FOREIGN KEY(test_id) REFERENCES table_test(test_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_case
  ADD INDEX case_FKIndex1(test_id), ADD FOREIGN KEY(test_id) REFERENCES table_test(test_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sch_attr_boolean
  ADD INDEX sch_attr_boolean_FKIndex1(test_id), ADD FOREIGN KEY(test_id) REFERENCES table_test(test_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sch_attr_integer
  ADD INDEX sch_attr_integer_FKIndex1(test_id), ADD FOREIGN KEY(test_id) REFERENCES table_test(test_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sch_attr_string
  ADD INDEX sch_attr_string_FKIndex1(test_id), ADD FOREIGN KEY(test_id) REFERENCES table_test(test_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_case_attach
  ADD INDEX case_attach_FKIndex1(case_id), ADD FOREIGN KEY(case_id) REFERENCES table_case(case_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_case_attach_data
  ADD INDEX case_attach_data_FKIndex1(attachment_id), ADD FOREIGN KEY(attachment_id) REFERENCES table_case_attach(attachment_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_case_attach_data_tag
  ADD INDEX case_attach_data_tag_FKIndex1(data_id), ADD FOREIGN KEY(data_id) REFERENCES table_case_attach_data(data_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_case_case_data
  ADD INDEX case_case_data_FKIndex1(case_id), ADD FOREIGN KEY(case_id) REFERENCES table_case(case_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_case_param_boolean
  ADD INDEX case_param_boolean_FKIndex1(case_id), ADD FOREIGN KEY(case_id) REFERENCES table_case(case_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_case_param_integer
  ADD INDEX case_param_integer_FKIndex1(case_id), ADD FOREIGN KEY(case_id) REFERENCES table_case(case_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_case_param_string
  ADD INDEX case_param_string_FKIndex1(case_id), ADD FOREIGN KEY(case_id) REFERENCES table_case(case_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_camp_attach
  ADD INDEX camp_attach_FKIndex1(campaign_id), ADD FOREIGN KEY(campaign_id) REFERENCES table_camp(campaign_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_camp_attach_data
  ADD INDEX camp_attach_data_FKIndex1(attachment_id), ADD FOREIGN KEY(attachment_id) REFERENCES table_camp_attach(attachment_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_camp_attach_data_tag
  ADD INDEX camp_attach_data_tag_FKIndex1(data_id), ADD FOREIGN KEY(data_id) REFERENCES table_camp_attach_data(data_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sch
  ADD INDEX sch_FKIndex1(campaign_id), ADD FOREIGN KEY(campaign_id) REFERENCES table_camp(campaign_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sch_agent
  ADD INDEX sch_agent_FKIndex1(schedule_id), ADD FOREIGN KEY(schedule_id) REFERENCES table_sch(schedule_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sch_attr_boolean
  ADD INDEX sch_attr_boolean_FKIndex2(schedule_id), ADD FOREIGN KEY(schedule_id) REFERENCES table_sch(schedule_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sch_attr_integer
  ADD INDEX sch_attr_integer_FKIndex2(schedule_id), ADD FOREIGN KEY(schedule_id) REFERENCES table_sch(schedule_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sch_attr_string
  ADD INDEX sch_attr_string_FKIndex2(schedule_id), ADD FOREIGN KEY(schedule_id) REFERENCES table_sch(schedule_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sch_ccemails
  ADD INDEX sch_ccemails_FKIndex1(schedule_id), ADD FOREIGN KEY(schedule_id) REFERENCES table_sch(schedule_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sch_conf
  ADD INDEX sch_conf_FKIndex1(schedule_id), ADD FOREIGN KEY(schedule_id) REFERENCES table_sch(schedule_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sch_param_boolean
  ADD INDEX sch_param_boolean_FKIndex1(schedule_id), ADD FOREIGN KEY(schedule_id) REFERENCES table_sch(schedule_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sch_param_integer
  ADD INDEX sch_param_integer_FKIndex1(schedule_id), ADD FOREIGN KEY(schedule_id) REFERENCES table_sch(schedule_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sch_param_string
  ADD INDEX sch_param_string_FKIndex1(schedule_id), ADD FOREIGN KEY(schedule_id) REFERENCES table_sch(schedule_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sess
  ADD INDEX sess_FKIndex1(campaign_id), ADD FOREIGN KEY(campaign_id) REFERENCES table_camp(campaign_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sess_attach
  ADD INDEX sess_attach_FKIndex1(campaign_session_id), ADD FOREIGN KEY(campaign_session_id) REFERENCES table_sess(campaign_session_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sess_attach_data
  ADD INDEX sess_attach_data_FKIndex1(attachment_id), ADD FOREIGN KEY(attachment_id) REFERENCES table_sess_attach(attachment_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sess_attach_data_tag
  ADD INDEX sess_attach_data_tag_FKIndex1(data_id), ADD FOREIGN KEY(data_id) REFERENCES table_sess_attach_data(data_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sess_agent_status
  ADD INDEX sess_agent_status_FKIndex1(campaign_session_id), ADD FOREIGN KEY(campaign_session_id) REFERENCES table_sess(campaign_session_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sess_asset
  ADD INDEX sess_asset_FKIndex1(campaign_session_id), ADD FOREIGN KEY(campaign_session_id) REFERENCES table_sess(campaign_session_id) ON DELETE CASCADE ON UPDATE NO ACTION,
  ADD INDEX sess_asset_FKIndex2(asset_id), ADD FOREIGN KEY(asset_id) REFERENCES table_asset(asset_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sess_asset_tag
  ADD INDEX sess_asset_tag_FKIndex1(link_id), ADD FOREIGN KEY(link_id) REFERENCES table_sess_asset(link_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sess_attr_boolean
  ADD INDEX sess_attr_boolean_FKIndex1(campaign_session_id), ADD FOREIGN KEY(campaign_session_id) REFERENCES table_sess(campaign_session_id) ON DELETE CASCADE ON UPDATE NO ACTION,
  ADD INDEX sess_attr_boolean_FKIndex2(test_id), ADD FOREIGN KEY(test_id) REFERENCES table_test(test_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sess_attr_integer
  ADD INDEX sess_attr_integer_FKIndex1(campaign_session_id), ADD FOREIGN KEY(campaign_session_id) REFERENCES table_sess(campaign_session_id) ON DELETE CASCADE ON UPDATE NO ACTION,
  ADD INDEX sess_attr_integer_FKIndex2(test_id), ADD FOREIGN KEY(test_id) REFERENCES table_test(test_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sess_attr_string
  ADD INDEX sess_attr_string_FKIndex1(campaign_session_id), ADD FOREIGN KEY(campaign_session_id) REFERENCES table_sess(campaign_session_id) ON DELETE CASCADE ON UPDATE NO ACTION,
  ADD INDEX sess_attr_string_FKIndex2(test_id), ADD FOREIGN KEY(test_id) REFERENCES table_test(test_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sess_ccemails
  ADD INDEX sess_ccemails_FKIndex1(campaign_session_id), ADD FOREIGN KEY(campaign_session_id) REFERENCES table_sess(campaign_session_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sess_conf
  ADD INDEX sess_conf_FKIndex1(campaign_session_id), ADD FOREIGN KEY(campaign_session_id) REFERENCES table_sess(campaign_session_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sess_param_boolean
  ADD INDEX sess_param_boolean_FKIndex1(campaign_session_id), ADD FOREIGN KEY(campaign_session_id) REFERENCES table_sess(campaign_session_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sess_param_integer
  ADD INDEX sess_param_integer_FKIndex1(campaign_session_id), ADD FOREIGN KEY(campaign_session_id) REFERENCES table_sess(campaign_session_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_sess_param_string
  ADD INDEX sess_param_string_FKIndex1(campaign_session_id), ADD FOREIGN KEY(campaign_session_id) REFERENCES table_sess(campaign_session_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_instance
  ADD INDEX instance_FKIndex1(campaign_session_id), ADD FOREIGN KEY(campaign_session_id) REFERENCES table_sess(campaign_session_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_monitor
  ADD INDEX monitor_FKIndex1(campaign_session_id), ADD FOREIGN KEY(campaign_session_id) REFERENCES table_sess(campaign_session_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_ss
  ADD INDEX ss_FKIndex1(campaign_session_id), ADD FOREIGN KEY(campaign_session_id) REFERENCES table_sess(campaign_session_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_exec
  ADD INDEX exec_FKIndex1(campaign_session_id), ADD FOREIGN KEY(campaign_session_id) REFERENCES table_sess(campaign_session_id) ON DELETE CASCADE ON UPDATE NO ACTION,
  ADD INDEX exec_FKIndex2(case_id), ADD FOREIGN KEY(case_id) REFERENCES table_case(case_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_exec_attach
  ADD INDEX exec_attach_FKIndex1(testcase_exec_id), ADD FOREIGN KEY(testcase_exec_id) REFERENCES table_exec(testcase_exec_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_exec_attach_data
  ADD INDEX exec_attach_data_FKIndex1(attachment_id), ADD FOREIGN KEY(attachment_id) REFERENCES table_exec_attach(attachment_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_exec_attach_data_tag
  ADD INDEX exec_attach_data_tag_FKIndex1(data_id), ADD FOREIGN KEY(data_id) REFERENCES table_exec_attach_data(data_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_expl_attach
  ADD INDEX expl_attach_FKIndex1(expl_id), ADD FOREIGN KEY(expl_id) REFERENCES table_expl(expl_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_expl_attach_data
  ADD INDEX expl_attach_data_FKIndex1(attachment_id), ADD FOREIGN KEY(attachment_id) REFERENCES table_expl_attach(attachment_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_expl_attach_data_tag
  ADD INDEX expl_attach_data_tag_FKIndex1(data_id), ADD FOREIGN KEY(data_id) REFERENCES table_expl_attach_data(data_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_expl_data
  ADD INDEX expl_data_FKIndex1(expl_id), ADD FOREIGN KEY(expl_id) REFERENCES table_expl(expl_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_expl_data_tag
  ADD INDEX expl_data_tag_FKIndex1(data_id), ADD FOREIGN KEY(data_id) REFERENCES table_expl_data(data_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_expl_attr_boolean
  ADD INDEX expl_attr_boolean_FKIndex1(expl_id), ADD FOREIGN KEY(expl_id) REFERENCES table_expl(expl_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_expl_attr_integer
  ADD INDEX expl_attr_integer_FKIndex1(expl_id), ADD FOREIGN KEY(expl_id) REFERENCES table_expl(expl_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_expl_attr_string
  ADD INDEX expl_attr_string_FKIndex1(expl_id), ADD FOREIGN KEY(expl_id) REFERENCES table_expl(expl_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_def_expl
  ADD INDEX def_expl_FKIndex1(expl_id), ADD FOREIGN KEY(expl_id) REFERENCES table_expl(expl_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_def_int_attach
  ADD INDEX def_int_attach_FKIndex1(defect_id), ADD FOREIGN KEY(defect_id) REFERENCES table_def_int(defect_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_def_int_attach_data
  ADD INDEX def_int_attach_data_FKIndex1(attachment_id), ADD FOREIGN KEY(attachment_id) REFERENCES table_def_int_attach(attachment_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_def_int_attach_data_tag
  ADD INDEX def_int_attach_data_tag_FKIndex1(data_id), ADD FOREIGN KEY(data_id) REFERENCES table_def_int_attach_data(data_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_def_int_data
  ADD INDEX def_int_data_FKIndex1(defect_id), ADD FOREIGN KEY(defect_id) REFERENCES table_def_int(defect_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_def_int_data_tag
  ADD INDEX def_int_data_tag_FKIndex1(data_id), ADD FOREIGN KEY(data_id) REFERENCES table_def_int_data(data_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_def_int_assigned_to
  ADD INDEX def_int_assigned_to_FKIndex1(defect_id), ADD FOREIGN KEY(defect_id) REFERENCES table_def_int(defect_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_def_int_ccemails
  ADD INDEX def_int_ccemails_FKIndex1(defect_id), ADD FOREIGN KEY(defect_id) REFERENCES table_def_int(defect_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_def_int_sut
  ADD INDEX def_int_sut_FKIndex1(defect_id), ADD FOREIGN KEY(defect_id) REFERENCES table_def_int(defect_id) ON DELETE CASCADE ON UPDATE NO ACTION,
  ADD INDEX def_int_sut_FKIndex2(sut_id), ADD FOREIGN KEY(sut_id) REFERENCES table_sut(sut_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_asset_attach
  ADD INDEX asset_attach_FKIndex1(asset_id), ADD FOREIGN KEY(asset_id) REFERENCES table_asset(asset_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_asset_attach_data
  ADD INDEX asset_attach_data_FKIndex1(attachment_id), ADD FOREIGN KEY(attachment_id) REFERENCES table_asset_attach(attachment_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_asset_attach_data_tag
  ADD INDEX asset_attach_data_tag_FKIndex1(data_id), ADD FOREIGN KEY(data_id) REFERENCES table_asset_attach_data(data_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_asset_data
  ADD INDEX asset_data_FKIndex1(asset_id), ADD FOREIGN KEY(asset_id) REFERENCES table_asset(asset_id) ON DELETE CASCADE ON UPDATE NO ACTION;
ALTER TABLE table_asset_data_tag
  ADD INDEX asset_data_tag_FKIndex1(data_id), ADD FOREIGN KEY(data_id) REFERENCES table_asset_data(data_id) ON DELETE CASCADE ON UPDATE NO ACTION;
-- what hangs off an item with no key to it: the results of a test or a session (results are written for tests and sessions that
-- do not exist), and custom-field values, whose source is the content row (data_id) of the kind the field's source type names
-- (11 SUT, 4 requirement, 5 specification, 6 test, 7 testcase unless reusable, 10 defect), and the integrated connector's links
-- (conn_index 0) of a requirement or a defect; cascades fire no trigger, so a test and a campaign delete their testcases and sessions
-- themselves, and a testcase keeps the values of a content another one shares
ALTER TABLE table_test_exec_def
  ADD INDEX test_exec_def_FKIndex1(test_exec_id), ADD FOREIGN KEY(test_exec_id) REFERENCES table_test_exec(test_exec_id) ON DELETE CASCADE ON UPDATE NO ACTION;
CREATE TRIGGER test_test_exec BEFORE DELETE ON table_test FOR EACH ROW
  DELETE FROM table_test_exec WHERE test_id = OLD.test_id;
CREATE TRIGGER test_case BEFORE DELETE ON table_test FOR EACH ROW
  DELETE FROM table_case WHERE test_id = OLD.test_id;
CREATE TRIGGER sess_test_exec BEFORE DELETE ON table_sess FOR EACH ROW
  DELETE FROM table_test_exec WHERE campaign_session_id = OLD.campaign_session_id;
CREATE TRIGGER camp_sess BEFORE DELETE ON table_camp FOR EACH ROW
  DELETE FROM table_sess WHERE campaign_id = OLD.campaign_id;
CREATE TRIGGER sut_cust_boolean_value BEFORE DELETE ON table_sut FOR EACH ROW
  DELETE FROM table_cust_boolean_value WHERE source_id IN (SELECT data_id FROM table_sut_data WHERE sut_id = OLD.sut_id)
  AND cust_boolean_id IN (SELECT cust_boolean_id FROM table_cust_boolean WHERE cust_boolean_source_type = 11);
CREATE TRIGGER sut_cust_choice_value BEFORE DELETE ON table_sut FOR EACH ROW
  DELETE FROM table_cust_choice_value WHERE source_id IN (SELECT data_id FROM table_sut_data WHERE sut_id = OLD.sut_id)
  AND cust_choice_id IN (SELECT cust_choice_id FROM table_cust_choice WHERE cust_choice_source_type = 11);
CREATE TRIGGER sut_cust_date_value BEFORE DELETE ON table_sut FOR EACH ROW
  DELETE FROM table_cust_date_value WHERE source_id IN (SELECT data_id FROM table_sut_data WHERE sut_id = OLD.sut_id)
  AND cust_date_id IN (SELECT cust_date_id FROM table_cust_date WHERE cust_date_source_type = 11);
CREATE TRIGGER sut_cust_html_value BEFORE DELETE ON table_sut FOR EACH ROW
  DELETE FROM table_cust_html_value WHERE source_id IN (SELECT data_id FROM table_sut_data WHERE sut_id = OLD.sut_id)
  AND cust_html_id IN (SELECT cust_html_id FROM table_cust_html WHERE cust_html_source_type = 11);
CREATE TRIGGER sut_cust_integer_value BEFORE DELETE ON table_sut FOR EACH ROW
  DELETE FROM table_cust_integer_value WHERE source_id IN (SELECT data_id FROM table_sut_data WHERE sut_id = OLD.sut_id)
  AND cust_integer_id IN (SELECT cust_integer_id FROM table_cust_integer WHERE cust_integer_source_type = 11);
CREATE TRIGGER sut_cust_string_value BEFORE DELETE ON table_sut FOR EACH ROW
  DELETE FROM table_cust_string_value WHERE source_id IN (SELECT data_id FROM table_sut_data WHERE sut_id = OLD.sut_id)
  AND cust_string_id IN (SELECT cust_string_id FROM table_cust_string WHERE cust_string_source_type = 11);
CREATE TRIGGER sut_cust_user_value BEFORE DELETE ON table_sut FOR EACH ROW
  DELETE FROM table_cust_user_value WHERE source_id IN (SELECT data_id FROM table_sut_data WHERE sut_id = OLD.sut_id)
  AND cust_user_id IN (SELECT cust_user_id FROM table_cust_user WHERE cust_user_source_type = 11);
CREATE TRIGGER sut_cust_usergroup_value BEFORE DELETE ON table_sut FOR EACH ROW
  DELETE FROM table_cust_usergroup_value WHERE source_id IN (SELECT data_id FROM table_sut_data WHERE sut_id = OLD.sut_id)
  AND cust_usergroup_id IN (SELECT cust_usergroup_id FROM table_cust_usergroup WHERE cust_usergroup_source_type = 11);
CREATE TRIGGER req_int_cust_boolean_value BEFORE DELETE ON table_req_int FOR EACH ROW
  DELETE FROM table_cust_boolean_value WHERE source_id IN (SELECT data_id FROM table_req_int_data WHERE requirement_id = OLD.requirement_id)
  AND cust_boolean_id IN (SELECT cust_boolean_id FROM table_cust_boolean WHERE cust_boolean_source_type = 4);
CREATE TRIGGER req_int_cust_choice_value BEFORE DELETE ON table_req_int FOR EACH ROW
  DELETE FROM table_cust_choice_value WHERE source_id IN (SELECT data_id FROM table_req_int_data WHERE requirement_id = OLD.requirement_id)
  AND cust_choice_id IN (SELECT cust_choice_id FROM table_cust_choice WHERE cust_choice_source_type = 4);
CREATE TRIGGER req_int_cust_date_value BEFORE DELETE ON table_req_int FOR EACH ROW
  DELETE FROM table_cust_date_value WHERE source_id IN (SELECT data_id FROM table_req_int_data WHERE requirement_id = OLD.requirement_id)
  AND cust_date_id IN (SELECT cust_date_id FROM table_cust_date WHERE cust_date_source_type = 4);
CREATE TRIGGER req_int_cust_html_value BEFORE DELETE ON table_req_int FOR EACH ROW
  DELETE FROM table_cust_html_value WHERE source_id IN (SELECT data_id FROM table_req_int_data WHERE requirement_id = OLD.requirement_id)
  AND cust_html_id IN (SELECT cust_html_id FROM table_cust_html WHERE cust_html_source_type = 4);
CREATE TRIGGER req_int_cust_integer_value BEFORE DELETE ON table_req_int FOR EACH ROW
  DELETE FROM table_cust_integer_value WHERE source_id IN (SELECT data_id FROM table_req_int_data WHERE requirement_id = OLD.requirement_id)
  AND cust_integer_id IN (SELECT cust_integer_id FROM table_cust_integer WHERE cust_integer_source_type = 4);
CREATE TRIGGER req_int_cust_string_value BEFORE DELETE ON table_req_int FOR EACH ROW
  DELETE FROM table_cust_string_value WHERE source_id IN (SELECT data_id FROM table_req_int_data WHERE requirement_id = OLD.requirement_id)
  AND cust_string_id IN (SELECT cust_string_id FROM table_cust_string WHERE cust_string_source_type = 4);
CREATE TRIGGER req_int_cust_user_value BEFORE DELETE ON table_req_int FOR EACH ROW
  DELETE FROM table_cust_user_value WHERE source_id IN (SELECT data_id FROM table_req_int_data WHERE requirement_id = OLD.requirement_id)
  AND cust_user_id IN (SELECT cust_user_id FROM table_cust_user WHERE cust_user_source_type = 4);
CREATE TRIGGER req_int_cust_usergroup_value BEFORE DELETE ON table_req_int FOR EACH ROW
  DELETE FROM table_cust_usergroup_value WHERE source_id IN (SELECT data_id FROM table_req_int_data WHERE requirement_id = OLD.requirement_id)
  AND cust_usergroup_id IN (SELECT cust_usergroup_id FROM table_cust_usergroup WHERE cust_usergroup_source_type = 4);
CREATE TRIGGER req_int_sut_req BEFORE DELETE ON table_req_int FOR EACH ROW
  DELETE FROM table_sut_req WHERE requirement_id = OLD.requirement_id AND conn_index = 0;
CREATE TRIGGER req_int_req_spec BEFORE DELETE ON table_req_int FOR EACH ROW
  DELETE FROM table_req_spec WHERE requirement_id = OLD.requirement_id AND conn_index = 0;
CREATE TRIGGER req_int_req_test BEFORE DELETE ON table_req_int FOR EACH ROW
  DELETE FROM table_req_test WHERE requirement_id = OLD.requirement_id AND conn_index = 0;
CREATE TRIGGER req_int_req_req BEFORE DELETE ON table_req_int FOR EACH ROW
  DELETE FROM table_req_req WHERE (requirement_id = OLD.requirement_id AND conn_index = 0) OR (requirement_id2 = OLD.requirement_id AND conn_index2 = 0);
CREATE TRIGGER spec_cust_boolean_value BEFORE DELETE ON table_spec FOR EACH ROW
  DELETE FROM table_cust_boolean_value WHERE source_id IN (SELECT data_id FROM table_spec_data WHERE specification_id = OLD.specification_id)
  AND cust_boolean_id IN (SELECT cust_boolean_id FROM table_cust_boolean WHERE cust_boolean_source_type = 5);
CREATE TRIGGER spec_cust_choice_value BEFORE DELETE ON table_spec FOR EACH ROW
  DELETE FROM table_cust_choice_value WHERE source_id IN (SELECT data_id FROM table_spec_data WHERE specification_id = OLD.specification_id)
  AND cust_choice_id IN (SELECT cust_choice_id FROM table_cust_choice WHERE cust_choice_source_type = 5);
CREATE TRIGGER spec_cust_date_value BEFORE DELETE ON table_spec FOR EACH ROW
  DELETE FROM table_cust_date_value WHERE source_id IN (SELECT data_id FROM table_spec_data WHERE specification_id = OLD.specification_id)
  AND cust_date_id IN (SELECT cust_date_id FROM table_cust_date WHERE cust_date_source_type = 5);
CREATE TRIGGER spec_cust_html_value BEFORE DELETE ON table_spec FOR EACH ROW
  DELETE FROM table_cust_html_value WHERE source_id IN (SELECT data_id FROM table_spec_data WHERE specification_id = OLD.specification_id)
  AND cust_html_id IN (SELECT cust_html_id FROM table_cust_html WHERE cust_html_source_type = 5);
CREATE TRIGGER spec_cust_integer_value BEFORE DELETE ON table_spec FOR EACH ROW
  DELETE FROM table_cust_integer_value WHERE source_id IN (SELECT data_id FROM table_spec_data WHERE specification_id = OLD.specification_id)
  AND cust_integer_id IN (SELECT cust_integer_id FROM table_cust_integer WHERE cust_integer_source_type = 5);
CREATE TRIGGER spec_cust_string_value BEFORE DELETE ON table_spec FOR EACH ROW
  DELETE FROM table_cust_string_value WHERE source_id IN (SELECT data_id FROM table_spec_data WHERE specification_id = OLD.specification_id)
  AND cust_string_id IN (SELECT cust_string_id FROM table_cust_string WHERE cust_string_source_type = 5);
CREATE TRIGGER spec_cust_user_value BEFORE DELETE ON table_spec FOR EACH ROW
  DELETE FROM table_cust_user_value WHERE source_id IN (SELECT data_id FROM table_spec_data WHERE specification_id = OLD.specification_id)
  AND cust_user_id IN (SELECT cust_user_id FROM table_cust_user WHERE cust_user_source_type = 5);
CREATE TRIGGER spec_cust_usergroup_value BEFORE DELETE ON table_spec FOR EACH ROW
  DELETE FROM table_cust_usergroup_value WHERE source_id IN (SELECT data_id FROM table_spec_data WHERE specification_id = OLD.specification_id)
  AND cust_usergroup_id IN (SELECT cust_usergroup_id FROM table_cust_usergroup WHERE cust_usergroup_source_type = 5);
CREATE TRIGGER test_cust_boolean_value BEFORE DELETE ON table_test FOR EACH ROW
  DELETE FROM table_cust_boolean_value WHERE source_id IN (SELECT data_id FROM table_test_data WHERE test_id = OLD.test_id)
  AND cust_boolean_id IN (SELECT cust_boolean_id FROM table_cust_boolean WHERE cust_boolean_source_type = 6);
CREATE TRIGGER test_cust_choice_value BEFORE DELETE ON table_test FOR EACH ROW
  DELETE FROM table_cust_choice_value WHERE source_id IN (SELECT data_id FROM table_test_data WHERE test_id = OLD.test_id)
  AND cust_choice_id IN (SELECT cust_choice_id FROM table_cust_choice WHERE cust_choice_source_type = 6);
CREATE TRIGGER test_cust_date_value BEFORE DELETE ON table_test FOR EACH ROW
  DELETE FROM table_cust_date_value WHERE source_id IN (SELECT data_id FROM table_test_data WHERE test_id = OLD.test_id)
  AND cust_date_id IN (SELECT cust_date_id FROM table_cust_date WHERE cust_date_source_type = 6);
CREATE TRIGGER test_cust_html_value BEFORE DELETE ON table_test FOR EACH ROW
  DELETE FROM table_cust_html_value WHERE source_id IN (SELECT data_id FROM table_test_data WHERE test_id = OLD.test_id)
  AND cust_html_id IN (SELECT cust_html_id FROM table_cust_html WHERE cust_html_source_type = 6);
CREATE TRIGGER test_cust_integer_value BEFORE DELETE ON table_test FOR EACH ROW
  DELETE FROM table_cust_integer_value WHERE source_id IN (SELECT data_id FROM table_test_data WHERE test_id = OLD.test_id)
  AND cust_integer_id IN (SELECT cust_integer_id FROM table_cust_integer WHERE cust_integer_source_type = 6);
CREATE TRIGGER test_cust_string_value BEFORE DELETE ON table_test FOR EACH ROW
  DELETE FROM table_cust_string_value WHERE source_id IN (SELECT data_id FROM table_test_data WHERE test_id = OLD.test_id)
  AND cust_string_id IN (SELECT cust_string_id FROM table_cust_string WHERE cust_string_source_type = 6);
CREATE TRIGGER test_cust_user_value BEFORE DELETE ON table_test FOR EACH ROW
  DELETE FROM table_cust_user_value WHERE source_id IN (SELECT data_id FROM table_test_data WHERE test_id = OLD.test_id)
  AND cust_user_id IN (SELECT cust_user_id FROM table_cust_user WHERE cust_user_source_type = 6);
CREATE TRIGGER test_cust_usergroup_value BEFORE DELETE ON table_test FOR EACH ROW
  DELETE FROM table_cust_usergroup_value WHERE source_id IN (SELECT data_id FROM table_test_data WHERE test_id = OLD.test_id)
  AND cust_usergroup_id IN (SELECT cust_usergroup_id FROM table_cust_usergroup WHERE cust_usergroup_source_type = 6);
CREATE TRIGGER def_int_cust_boolean_value BEFORE DELETE ON table_def_int FOR EACH ROW
  DELETE FROM table_cust_boolean_value WHERE source_id IN (SELECT data_id FROM table_def_int_data WHERE defect_id = OLD.defect_id)
  AND cust_boolean_id IN (SELECT cust_boolean_id FROM table_cust_boolean WHERE cust_boolean_source_type = 10);
CREATE TRIGGER def_int_cust_choice_value BEFORE DELETE ON table_def_int FOR EACH ROW
  DELETE FROM table_cust_choice_value WHERE source_id IN (SELECT data_id FROM table_def_int_data WHERE defect_id = OLD.defect_id)
  AND cust_choice_id IN (SELECT cust_choice_id FROM table_cust_choice WHERE cust_choice_source_type = 10);
CREATE TRIGGER def_int_cust_date_value BEFORE DELETE ON table_def_int FOR EACH ROW
  DELETE FROM table_cust_date_value WHERE source_id IN (SELECT data_id FROM table_def_int_data WHERE defect_id = OLD.defect_id)
  AND cust_date_id IN (SELECT cust_date_id FROM table_cust_date WHERE cust_date_source_type = 10);
CREATE TRIGGER def_int_cust_html_value BEFORE DELETE ON table_def_int FOR EACH ROW
  DELETE FROM table_cust_html_value WHERE source_id IN (SELECT data_id FROM table_def_int_data WHERE defect_id = OLD.defect_id)
  AND cust_html_id IN (SELECT cust_html_id FROM table_cust_html WHERE cust_html_source_type = 10);
CREATE TRIGGER def_int_cust_integer_value BEFORE DELETE ON table_def_int FOR EACH ROW
  DELETE FROM table_cust_integer_value WHERE source_id IN (SELECT data_id FROM table_def_int_data WHERE defect_id = OLD.defect_id)
  AND cust_integer_id IN (SELECT cust_integer_id FROM table_cust_integer WHERE cust_integer_source_type = 10);
CREATE TRIGGER def_int_cust_string_value BEFORE DELETE ON table_def_int FOR EACH ROW
  DELETE FROM table_cust_string_value WHERE source_id IN (SELECT data_id FROM table_def_int_data WHERE defect_id = OLD.defect_id)
  AND cust_string_id IN (SELECT cust_string_id FROM table_cust_string WHERE cust_string_source_type = 10);
CREATE TRIGGER def_int_cust_user_value BEFORE DELETE ON table_def_int FOR EACH ROW
  DELETE FROM table_cust_user_value WHERE source_id IN (SELECT data_id FROM table_def_int_data WHERE defect_id = OLD.defect_id)
  AND cust_user_id IN (SELECT cust_user_id FROM table_cust_user WHERE cust_user_source_type = 10);
CREATE TRIGGER def_int_cust_usergroup_value BEFORE DELETE ON table_def_int FOR EACH ROW
  DELETE FROM table_cust_usergroup_value WHERE source_id IN (SELECT data_id FROM table_def_int_data WHERE defect_id = OLD.defect_id)
  AND cust_usergroup_id IN (SELECT cust_usergroup_id FROM table_cust_usergroup WHERE cust_usergroup_source_type = 10);
CREATE TRIGGER def_int_test_exec_def BEFORE DELETE ON table_def_int FOR EACH ROW
  DELETE FROM table_test_exec_def WHERE defect_id = OLD.defect_id AND conn_index = 0;
CREATE TRIGGER def_int_def_expl BEFORE DELETE ON table_def_int FOR EACH ROW
  DELETE FROM table_def_expl WHERE defect_id = OLD.defect_id AND conn_index = 0;
CREATE TRIGGER case_cust_boolean_value BEFORE DELETE ON table_case FOR EACH ROW
  DELETE FROM table_cust_boolean_value WHERE reusable = 0 AND source_id IN (SELECT data_id FROM table_case_case_data WHERE case_id = OLD.case_id)
  AND source_id NOT IN (SELECT data_id FROM table_case_case_data WHERE case_id <> OLD.case_id AND data_id IS NOT NULL)
  AND cust_boolean_id IN (SELECT cust_boolean_id FROM table_cust_boolean WHERE cust_boolean_source_type = 7);
CREATE TRIGGER case_cust_choice_value BEFORE DELETE ON table_case FOR EACH ROW
  DELETE FROM table_cust_choice_value WHERE reusable = 0 AND source_id IN (SELECT data_id FROM table_case_case_data WHERE case_id = OLD.case_id)
  AND source_id NOT IN (SELECT data_id FROM table_case_case_data WHERE case_id <> OLD.case_id AND data_id IS NOT NULL)
  AND cust_choice_id IN (SELECT cust_choice_id FROM table_cust_choice WHERE cust_choice_source_type = 7);
CREATE TRIGGER case_cust_date_value BEFORE DELETE ON table_case FOR EACH ROW
  DELETE FROM table_cust_date_value WHERE reusable = 0 AND source_id IN (SELECT data_id FROM table_case_case_data WHERE case_id = OLD.case_id)
  AND source_id NOT IN (SELECT data_id FROM table_case_case_data WHERE case_id <> OLD.case_id AND data_id IS NOT NULL)
  AND cust_date_id IN (SELECT cust_date_id FROM table_cust_date WHERE cust_date_source_type = 7);
CREATE TRIGGER case_cust_html_value BEFORE DELETE ON table_case FOR EACH ROW
  DELETE FROM table_cust_html_value WHERE reusable = 0 AND source_id IN (SELECT data_id FROM table_case_case_data WHERE case_id = OLD.case_id)
  AND source_id NOT IN (SELECT data_id FROM table_case_case_data WHERE case_id <> OLD.case_id AND data_id IS NOT NULL)
  AND cust_html_id IN (SELECT cust_html_id FROM table_cust_html WHERE cust_html_source_type = 7);
CREATE TRIGGER case_cust_integer_value BEFORE DELETE ON table_case FOR EACH ROW
  DELETE FROM table_cust_integer_value WHERE reusable = 0 AND source_id IN (SELECT data_id FROM table_case_case_data WHERE case_id = OLD.case_id)
  AND source_id NOT IN (SELECT data_id FROM table_case_case_data WHERE case_id <> OLD.case_id AND data_id IS NOT NULL)
  AND cust_integer_id IN (SELECT cust_integer_id FROM table_cust_integer WHERE cust_integer_source_type = 7);
CREATE TRIGGER case_cust_string_value BEFORE DELETE ON table_case FOR EACH ROW
  DELETE FROM table_cust_string_value WHERE reusable = 0 AND source_id IN (SELECT data_id FROM table_case_case_data WHERE case_id = OLD.case_id)
  AND source_id NOT IN (SELECT data_id FROM table_case_case_data WHERE case_id <> OLD.case_id AND data_id IS NOT NULL)
  AND cust_string_id IN (SELECT cust_string_id FROM table_cust_string WHERE cust_string_source_type = 7);
CREATE TRIGGER case_cust_user_value BEFORE DELETE ON table_case FOR EACH ROW
  DELETE FROM table_cust_user_value WHERE reusable = 0 AND source_id IN (SELECT data_id FROM table_case_case_data WHERE case_id = OLD.case_id)
  AND source_id NOT IN (SELECT data_id FROM table_case_case_data WHERE case_id <> OLD.case_id AND data_id IS NOT NULL)
  AND cust_user_id IN (SELECT cust_user_id FROM table_cust_user WHERE cust_user_source_type = 7);
CREATE TRIGGER case_cust_usergroup_value BEFORE DELETE ON table_case FOR EACH ROW
  DELETE FROM table_cust_usergroup_value WHERE reusable = 0 AND source_id IN (SELECT data_id FROM table_case_case_data WHERE case_id = OLD.case_id)
  AND source_id NOT IN (SELECT data_id FROM table_case_case_data WHERE case_id <> OLD.case_id AND data_id IS NOT NULL)
  AND cust_usergroup_id IN (SELECT cust_usergroup_id FROM table_cust_usergroup WHERE cust_usergroup_source_type = 7);
INSERT INTO table_folder (folder_id, folder_id_2, folder_name, category_id, company_id, project_id) VALUES
  (1, 1, 'Users', 1, 1, 1), (2, 2, 'SUTs', 1, 1, 1), (3, 3, 'Requirements', 1, 1, 1), (4, 4, 'Specifications', 1, 1, 1),
  (5, 5, 'Tests', 1, 1, 1), (6, 6, 'Campaigns', 1, 1, 1), (7, 7, 'Defects', 1, 1, 1), (8, 8, 'Agents', 1, 1, 1),
  (9, 9, 'Projects', 1, 1, 1), (11, 11, 'Documents', 1, 1, 1), (12, 12, 'SQL reports', 1, 1, 1), (13, 13, 'Assets', 1, 1, 1);
-- each tree's recycle bin: a folder under the tree's root (1000 + the root's id) with the recycle-bin marker as its name; the server's start reads their ids
INSERT INTO table_folder (folder_id, folder_id_2, folder_name, category_id, company_id, project_id) VALUES
  (1002, 2, '5DA2FD92227351F5FF241CC0A4D9964235687B62D3CACC25', 1, 1, 1), (1003, 3, '5DA2FD92227351F5FF241CC0A4D9964235687B62D3CACC25', 1, 1, 1),
  (1004, 4, '5DA2FD92227351F5FF241CC0A4D9964235687B62D3CACC25', 1, 1, 1), (1005, 5, '5DA2FD92227351F5FF241CC0A4D9964235687B62D3CACC25', 1, 1, 1),
  (1006, 6, '5DA2FD92227351F5FF241CC0A4D9964235687B62D3CACC25', 1, 1, 1), (1007, 7, '5DA2FD92227351F5FF241CC0A4D9964235687B62D3CACC25', 1, 1, 1),
  (1008, 8, '5DA2FD92227351F5FF241CC0A4D9964235687B62D3CACC25', 1, 1, 1), (1011, 11, '5DA2FD92227351F5FF241CC0A4D9964235687B62D3CACC25', 1, 1, 1),
  (1012, 12, '5DA2FD92227351F5FF241CC0A4D9964235687B62D3CACC25', 1, 1, 1), (1013, 13, '5DA2FD92227351F5FF241CC0A4D9964235687B62D3CACC25', 1, 1, 1);
INSERT INTO table_company (company_id, company_name) VALUES (1, 'none');
INSERT INTO table_category (category_id, category_name) VALUES (1, 'none');
INSERT INTO table_tag (tag_id, tag_name, creation_date, submitter_id) VALUES (10, 'LATEST', NOW(), 10);
INSERT INTO table_monitoring_conf (monitoring_conf_id, monitoring_conf_name, monitoring_conf_data) VALUES (10, 'Only cpu', '<object type="root"><feature name="cpu"/></object>');
-- admin signs in as admin/admin (a PasswordHash record); profile 50 holds, as a RightsProfile record, every action right the code checks
INSERT INTO table_user (user_id, user_name, folder_id, user_password, user_local, user_email, title_id, user_enabled, country_id, ldap, ldap_dn, preferences)
  VALUES (10, 'admin', 1, '0007000C40481810082A01AD29C1CD217EC0476D7E93DD336888F040AF42B801', 'en_US', '', '100', 1, 'US', 0, '', '');
INSERT INTO table_usergroup (usergroup_id, usergroup_name, folder_id) VALUES (10, 'admin', 1);
INSERT INTO table_userprofile (userprofile_id, userprofile_name, rights) VALUES (50, 'admin', '0007000C404843465573435C46575E4655464D515D5302704B4449715D5F5A5740474940525241571D7155475573435D46575E4755414D505D510271494149705F585A5642434941515A41561F7055475672435D455C5E4751424D50595702714D4749705B5B5A5142444946515141511E7155405577435A46505E4055444D575D520276494C49775E5E5A5143454946505141511F7155405477435A47505E4054454D575C5D02764C4549765F5E5A5042454947515141501E7755415575435846555E4255434D555D570274494749755F5B5A53464C4944555A41521E7055435577435946535E4355454D545D5D0275494D49745E5C5A5243404945505641521F7555435773435944545E4357404D545F5102754B4149745C5D5A5241414945525541521A7055435170435942505E43514A4D54595C02754C4449745A5F5A5247474945545641521B755543507A435940545E4353414D545A5402754E474974585B5A524A44494559564152167455435D7443594E5C5E435C434D545456027A4944497B5F5C5A5D4247494A5157415D1E77554C5575435647555E4C54414D5B5C51027A4841497B5E585A5D4045494A5557415D1A77554C517543564F565E4C5C464D5B5450027A404249725F5E4249434055424D5259551C6E48405570435F425547585742515241571E724B5857735F5D5A574244515E53535D5002704944536F5D5E465C5E465543514F5F551F73554655725D3E2D012B8AF1C1E94AD692F728C23308B7A92B2A01');
INSERT INTO table_user_role (user_id, usergroup_id, userprofile_id) VALUES (10, 10, 50);
