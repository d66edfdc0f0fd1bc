/*
 * Holds the data a launcher needs for one campaign session and gives subclasses helpers built on
 * that data. Callers push session data in through the setters: configuration forms, test and
 * testcase ids, attachments, custom fields, defects per bug-tracking connector and SUT details.
 * The getters and print methods read the same shared fields back, and setBugtrackingType must run
 * before the per-connector defect setters because it allocates their arrays. Configuration
 * parameters are parsed from a DOM form tree into a table of repeated forms, then read through
 * typed getters that check the declared type and throw CParamParsingException on a mismatch. Other
 * helpers scan a folder tree into CScannedTest entries, collect attachment files within a size
 * limit, substitute %name% parameters into text, and optionally write a session report, then
 * download and run a post-processing script.
 */
package com.zenrano.xagent.launcher;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.CTestExecution;
import com.zenrano.xagent.CTestcaseExecution;
import com.zenrano.xagent.launcher.runner.CRunner;
import com.zenrano.xcommon.CFileWriter;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstantsLog;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.type.CParam;
import com.zenrano.xcommon.type.CParamParsingException;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;
import com.zenrano.xcommon.type.descriptor.CDefectDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdAndNameDescriptor;
import com.zenrano.xcommon.type.descriptor.CNameAndValueDescriptor;
import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CUtils;
import com.zenrano.xlauncher.CHttpDownloader;
import com.zenrano.xlauncher.CReportJUnitFactory;
import com.zenrano.xlauncher.CReportXStudioFactory;
import com.zenrano.xlauncher.IReportFactory;
import com.zenrano.xstudio_agent.run_common.category.agent.instance.IInstanceSessionThread;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.regex.Pattern;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The base class answers the optional capabilities with fixed values. canScanPhysicalTests and
 * isReadyToBeFinalized return false, scanPhysicalTests returns an empty vector, displayGui returns
 * null and getDefaultTestcaseMustBeCreated returns true. A subclass changes this behaviour only by
 * overriding those methods.
 */
public abstract class CLauncher implements ILauncher, IConstantsLog {
  // Trace stream.
  public OutputStream traceStream;

  /**
   * Configuration keyed by form name. Each key maps to one parameter table per occurrence of that
   * form, in the order setConfiguration(Node) met them, so index 0 is the first form with that
   * name. Each table maps a parameter name to its CParam.
   */
  private Hashtable<String, Vector<Hashtable<String, CParam>>> groupParamHashtable;

  /**
   * Text placed between the priority marker and the message in every trace line; it is fixed at
   * construction.
   */
  private final String descriptor;

  /**
   * Each count is set together with its type array by setRequirementType or setBugtrackingType,
   * and it always equals that array's length.
   */
  public int nbRequirementConnectors;
  public short[] requirementType;
  public int nbBugTrackingConnectors;
  public short[] bugTrackingType;

  /**
   * Starts false, and only setSutMustBeCreated changes it; it is read through getSutMustBeCreated.
   */
  private boolean sutMustBeCreated = false;

  private String operatorName = null;
  private String operatorEmail = null;
  private Vector<String> ccEmailVector = null;

  /**
   * An id of -1 and a null name or version mean that no SUT was given; printConfiguration prints
   * only the values that differ from these.
   */
  private int sutId = -1;
  private String sutName = null;
  private String sutVersion = null;

  // xStudio: attached files.
  protected Vector<File> sessionMessageAttachments = new Vector<File>();

  // xStudio: attached files.
  protected Vector<File> testcaseMessageAttachments = new Vector<File>();

  private final Vector<CTestAttribute> attributes = null;

  // Campaignsession.campaignsession_name
  public String campaignSessionName = "";
  // Identifier of the new session.
  public int campaignSessionId = -1;
  // Identifier of the instance.
  public int instanceId = -1;

  // TestExecution vector.
  public Vector<CTestExecution> testExecutionVector;
  // Test identifiers vector.
  public Vector<Integer> testIdVector;
  // Testcase identifiers vector.
  public Vector<Integer> testcaseIdVector;
  // Not-executable testcase identifiers vector.
  public Vector<Integer> notExecutableTestcaseIdVector;
  // Testcase identifiers vectors for each test.
  public HashMap<Integer, Vector<Integer>> testIdTestcaseIdVectorHashmap;

  // List of attachments associated to Campaignsession (initialized in setCampaignSessionAttachments()).
  public Vector<CIdAndNameDescriptor> campaignSessionAttachments;
  // List of attachments per Test (initialized in setTestAttachmentsHashtable()).
  public Hashtable<Integer, Vector<CIdAndNameDescriptor>> testAttachmentsHashtable;
  // List of attachments per Testcase (initialized in setTestcaseAttachmentsHashtable()).
  public Hashtable<Integer, Vector<CIdAndNameDescriptor>> testcaseAttachmentsHashtable;
  // List of attachments per Testcase (initialized in setTestcaseMessageAttachmentsHashtable()).
  public Hashtable<Integer, Vector<CIdAndNameDescriptor>> testcaseMessageAttachmentsHashtable;

  // List of assets associated to Campaignsession (initialized in setCampaignSessionAssets()).
  public Vector<CIdAndNameDescriptor> campaignSessionAssets;
  // List of assets per Test (initialized in setTestAssetsHashtable()).
  public Hashtable<Integer, Vector<CIdAndNameDescriptor>> testAssetsHashtable;

  // List of Boolean custom fields per test (initialized in setTestBooleanCustomFieldsHashtable()).
  public Hashtable<Integer, Vector<CNameAndValueDescriptor>> testBooleanCustomFieldsHashtable;
  // List of Integer custom fields per test (initialized in setTestIntegerCustomFieldsHashtable()).
  public Hashtable<Integer, Vector<CNameAndValueDescriptor>> testIntegerCustomFieldsHashtable;
  // List of String custom fields per test (initialized in setTestStringCustomFieldsHashtable()).
  public Hashtable<Integer, Vector<CNameAndValueDescriptor>> testStringCustomFieldsHashtable;
  // List of Wiki-style custom fields per test (initialized in setTestHtmlCustomFieldsHashtable()).
  public Hashtable<Integer, Vector<CNameAndValueDescriptor>> testHtmlCustomFieldsHashtable;
  // List of drop-down custom fields per test (initialized in setTestStringChoiceCustomFieldsHashtable()).
  public Hashtable<Integer, Vector<CNameAndValueDescriptor>> testStringChoiceCustomFieldsHashtable;

  // List of Boolean custom fields per testcase (initialized in setTestcaseBooleanCustomFieldsHashtable()).
  public Hashtable<Integer, Vector<CNameAndValueDescriptor>> testcaseBooleanCustomFieldsHashtable;
  // List of Integer custom fields per testcase (initialized in setTestcaseIntegerCustomFieldsHashtable()).
  public Hashtable<Integer, Vector<CNameAndValueDescriptor>> testcaseIntegerCustomFieldsHashtable;
  // List of String custom fields per testcase (initialized in setTestcaseStringCustomFieldsHashtable()).
  public Hashtable<Integer, Vector<CNameAndValueDescriptor>> testcaseStringCustomFieldsHashtable;
  // List of Wiki-style custom fields per testcase (initialized in setTestcaseHtmlCustomFieldsHashtable()).
  public Hashtable<Integer, Vector<CNameAndValueDescriptor>> testcaseHtmlCustomFieldsHashtable;
  // List of drop-down custom fields per testcase (initialized in setTestcaseStringChoiceCustomFieldsHashtable()).
  public Hashtable<Integer, Vector<CNameAndValueDescriptor>> testcaseStringChoiceCustomFieldsHashtable;

  // List of Boolean custom fields associated to SUT (initialized in setSutBooleanCustomFieldsVector()).
  public Vector<CNameAndValueDescriptor> sutBooleanCustomFieldsVector;
  // List of Integer custom fields associated to SUT (initialized in setSutIntegerCustomFieldsVector()).
  public Vector<CNameAndValueDescriptor> sutIntegerCustomFieldsVector;
  // List of String custom fields associated to SUT (initialized in setSutStringCustomFieldsVector()).
  public Vector<CNameAndValueDescriptor> sutStringCustomFieldsVector;
  // List of Wiki-style custom fields associated to SUT (initialized in setSutHtmlCustomFieldsVector()).
  public Vector<CNameAndValueDescriptor> sutHtmlCustomFieldsVector;
  // List of drop-down custom fields associated to SUT (initialized in setSutStringChoiceCustomFieldsVector()).
  public Vector<CNameAndValueDescriptor> sutStringChoiceCustomFieldsVector;

  // Map for test prerequisites.
  public LinkedHashMap<Integer, String> testPrerequisiteLinkedHashMap;
  // Map for test descriptions.
  public LinkedHashMap<Integer, String> testDescriptionLinkedHashMap;
  // Map for testcase descriptions.
  public LinkedHashMap<Integer, String> testcaseDescriptionLinkedHashMap;
  // Map for testcase steps (if the testcase is a step-oriented testcase).
  public LinkedHashMap<Integer, String> testcaseStepsLinkedHashMap;
  // Map for testcase editor types.
  public LinkedHashMap<Integer, Short> testcaseEditorTypeLinkedHashMap;

  // Test attributes per test.
  public HashMap<Integer, Vector<CTestAttribute>> testAttributeValuesHashMap;
  // Testcase params per testcase.
  public HashMap<Integer, Vector<CTestcaseParam>> testcaseParamValuesHashMap;

  /**
   * Defects are linked to test executions in other sessions.
   */
  public Hashtable<Integer, Vector<CDefectDescriptor>>[] testDefectsInOtherSessionsHashtable;
  /**
   * Defects are linked to test executions in the current session.
   */
  public Hashtable<Integer, Vector<CDefectDescriptor>>[] testDefectsInCurrentSessionHashtable;

  // Kalistick environment variable.
  public String kalistickEnvironmentVariable = "";

  // URL that must be used to log in Kalistick.
  public String kalistickAddCookieUrl = "";

  // True if a defect can be created in the xStudio's session report.
  public boolean defectCreationEnabled = false;

  // True if existing defects of the bug tracker can be linked to xStudio defects.
  public boolean defectLinkingEnabled = false;

  /**
   * Upper bound in bytes for a single attachment, compared with File.length in _addAttachment; 0
   * turns the check off.
   */
  private int maxSizeAttachments = 0;

  /**
   * Filled by readPostProcessingParameters from the "Post-processing" form;
   * downloadAndRunPostProcessingScript reads the factory name and the script URL.
   */
  protected boolean postProcessingEnabled = false;
  protected String postProcessingReportFactory = null;
  protected String postProcessingScriptHttpUrl = null;

  /**
   * Both are set by downloadAndRunPostProcessingScript. The report file stays on disk afterwards,
   * while the script file is deleted at the end of that method.
   */
  protected File reportFile = null;
  protected File scriptFile = null;

  // Session texts: context (read by launchers), introduction and conclusion.
  private String context = null;
  private String introduction = null;
  private String conclusion = null;

  // The agent instance thread running this launcher (gives access to testcase attachments).
  private IInstanceSessionThread xAgentInstanceSessionThread = null;

  /**
   * Starts with an empty configuration table, so the form lookups return empty or zero results
   * instead of failing when no setConfiguration call has happened yet.
   */
  public CLauncher(String descriptor) {
    this.groupParamHashtable = new Hashtable<String, Vector<Hashtable<String, CParam>>>();
    this.descriptor = descriptor;
  }

  public void setMaxSizeAttachments(int maxSizeAttachments) {
    this.maxSizeAttachments = maxSizeAttachments;
  }

  public void setSutDetails(int sutId, String sutName, String sutVersion) {
    this.sutId = sutId;
    this.sutName = sutName;
    this.sutVersion = sutVersion;
  }

  public void setOperatorName(String operatorName) {
    this.operatorName = operatorName;
  }

  public void setOperatorEmail(String operatorEmail) {
    this.operatorEmail = operatorEmail;
  }

  public void setCcEmailVector(Vector<String> ccEmailVector) {
    this.ccEmailVector = ccEmailVector;
  }

  /**
   * The array must not be null, because its length becomes the connector count.
   */
  public void setRequirementType(short[] requirementType) {
    this.requirementType = requirementType;
    this.nbRequirementConnectors = requirementType.length;
  }

  /**
   * Stores the types and sets nbBugTrackingConnectors. It must run before
   * setTestDefectsInOtherSessionsHashtable or setTestDefectsInCurrentSessionHashtable, whose slots
   * live in the arrays allocated here. Calling it again replaces both arrays and drops every table
   * set before.
   */
  public void setBugtrackingType(short[] bugTrackingType) {
    this.bugTrackingType = bugTrackingType;
    this.nbBugTrackingConnectors = bugTrackingType.length;

    // Fresh arrays with one null slot per connector: two connector types give slots 0 and 1, each
    // empty until its setter runs.
    this.testDefectsInOtherSessionsHashtable = new Hashtable[nbBugTrackingConnectors];
    this.testDefectsInCurrentSessionHashtable = new Hashtable[nbBugTrackingConnectors];
  }

  /**
   * Appends to the existing configuration instead of replacing it. Each "form" child under the
   * node becomes one parameter table, pushed onto the vector for its name attribute. Calling this
   * twice with the same forms therefore doubles getNbFormsWithName for each name. A null node, or
   * a node without forms, leaves the configuration unchanged and only traces a priority 2 warning.
   */
  public void setConfiguration(Node configurationNode) {
    if (configurationNode != null) {
      this.traceln((short) 3, "setting Configuration...");
      // This relative XPath selects only direct children named "form".
      NodeList forms = CXmlDocumentFactory.getNodeObjListFromXPath(configurationNode, "form");
      if (forms != null && forms.getLength() > 0) {
        for (int i = 0; i < forms.getLength(); i++) {
          Node node = forms.item(i);
          // Each form element needs a name attribute; without one, getNamedItem returns null and
          // the getNodeValue call throws NullPointerException.
          String formName = node.getAttributes().getNamedItem("name").getNodeValue();

          Hashtable<String, CParam> formHashtable = new Hashtable<String, CParam>();
          NodeList children = node.getChildNodes();
          // Text, comment and other non-element nodes between items are skipped. Each element
          // child is decoded into one CParam, and a later item with the same name replaces an
          // earlier one in this form's table.
          for (int j = 0; j < children.getLength(); j++) {
            if (children.item(j).getNodeType() != Node.ELEMENT_NODE) {
              continue;
            }
            CParam param = CLauncherUtils.decodeFormItem(children.item(j));
            formHashtable.put(param.getName(), param);
          }

          // The first form of a name creates its vector, and later forms of that name go after it;
          // this order is what the formIndex arguments of the readers count through.
          if (groupParamHashtable.get(formName) == null) {
            this.traceln((short) 3, "Adding params to a newly created form...");
            Vector<Hashtable<String, CParam>> paramHashtableVector = new Vector<Hashtable<String, CParam>>();
            paramHashtableVector.add(formHashtable);
            groupParamHashtable.put(formName, paramHashtableVector);
          }
          else {
            this.traceln((short) 3, "Adding params to an already existing form...");
            groupParamHashtable.get(formName).add(formHashtable);
          }
        }
      }
      else {
        this.traceln((short) 2, "No form found !");
      }
    }
    else {
      this.traceln((short) 2, "No configuration to set !");
    }
  }

  /**
   * Replaces the whole configuration with the given table itself, not a copy, so later changes the
   * caller makes to that table show through the getters. A null argument keeps the current
   * configuration.
   */
  public void setConfiguration(Hashtable<String, Vector<Hashtable<String, CParam>>> groupParamHashtable) {
    if (groupParamHashtable != null) {
      this.traceln((short) 3, "setting Configuration...");
      this.groupParamHashtable = groupParamHashtable;
    }
    else {
      this.traceln((short) 2, "No configuration to set !");
    }
  }

  /**
   * The name, session id and instance id are set together; until this call the two ids hold -1 and
   * the name is empty.
   */
  public void setCampaignSessionAndInstanceId(int _campaignSessionId, String _campaignSessionName, int _instanceId) {
    this.campaignSessionName = _campaignSessionName;
    this.campaignSessionId = _campaignSessionId;
    this.instanceId = _instanceId;
  }

  public void setCampaignSessionAttachments(Vector<CIdAndNameDescriptor> attachments) {
    this.campaignSessionAttachments = attachments;
  }

  public void setCampaignSessionAssets(Vector<CIdAndNameDescriptor> assets) {
    this.campaignSessionAssets = assets;
  }

  public void setTestExecutionVector(Vector<CTestExecution> testExecutionVector) {
    this.testExecutionVector = testExecutionVector;
  }

  public void setTestIdVector(Vector<Integer> testIdVector) {
    this.testIdVector = testIdVector;
  }

  public void setTestcaseIdVector(Vector<Integer> testcaseIdVector) {
    this.testcaseIdVector = testcaseIdVector;
  }

  public void setNotExecutableTestcaseIdVector(Vector<Integer> vector) {
    this.notExecutableTestcaseIdVector = vector;
  }

  public void setTestIdTestcaseIdVectorHashmap(HashMap<Integer, Vector<Integer>> testIdTestcaseIdVectorHashmap) {
    this.testIdTestcaseIdVectorHashmap = testIdTestcaseIdVectorHashmap;
  }

  /**
   * This setter and the following ones store the given reference as is. The per-id getters further
   * down read these tables, so each table must be set before its getter or print method is used.
   */
  public void setTestAttachmentsHashtable(Hashtable<Integer, Vector<CIdAndNameDescriptor>> testAttachmentsHashtable) {
    this.testAttachmentsHashtable = testAttachmentsHashtable;
  }

  public void setTestAssetsHashtable(Hashtable<Integer, Vector<CIdAndNameDescriptor>> testAssetsHashtable) {
    this.testAssetsHashtable = testAssetsHashtable;
  }

  /**
   * connectorIndex must lie between 0 and nbBugTrackingConnectors-1 of the arrays made by
   * setBugtrackingType.
   */
  public void setTestDefectsInOtherSessionsHashtable(int connectorIndex,
      Hashtable<Integer, Vector<CDefectDescriptor>> _testDefectsHashtable) {
    this.testDefectsInOtherSessionsHashtable[connectorIndex] = _testDefectsHashtable;
  }

  public void setTestDefectsInCurrentSessionHashtable(int connectorIndex,
      Hashtable<Integer, Vector<CDefectDescriptor>> _testDefectsHashtable) {
    this.testDefectsInCurrentSessionHashtable[connectorIndex] = _testDefectsHashtable;
  }

  public void setTestcaseAttachmentsHashtable(Hashtable<Integer, Vector<CIdAndNameDescriptor>> testcaseAttachmentsHashtable) {
    this.testcaseAttachmentsHashtable = testcaseAttachmentsHashtable;
  }

  public void setTestcaseMessageAttachmentsHashtable(Hashtable<Integer, Vector<CIdAndNameDescriptor>> testcaseMessageAttachmentsHashtable) {
    this.testcaseMessageAttachmentsHashtable = testcaseMessageAttachmentsHashtable;
  }

  public void setTestBooleanCustomFieldsHashtable(Hashtable<Integer, Vector<CNameAndValueDescriptor>> testBooleanCustomFieldsHashtable) {
    this.testBooleanCustomFieldsHashtable = testBooleanCustomFieldsHashtable;
  }

  public void setTestIntegerCustomFieldsHashtable(Hashtable<Integer, Vector<CNameAndValueDescriptor>> testIntegerCustomFieldsHashtable) {
    this.testIntegerCustomFieldsHashtable = testIntegerCustomFieldsHashtable;
  }

  public void setTestStringCustomFieldsHashtable(Hashtable<Integer, Vector<CNameAndValueDescriptor>> testStringCustomFieldsHashtable) {
    this.testStringCustomFieldsHashtable = testStringCustomFieldsHashtable;
  }

  public void setTestHtmlCustomFieldsHashtable(Hashtable<Integer, Vector<CNameAndValueDescriptor>> testHtmlCustomFieldsHashtable) {
    this.testHtmlCustomFieldsHashtable = testHtmlCustomFieldsHashtable;
  }

  public void setTestStringChoiceCustomFieldsHashtable(
      Hashtable<Integer, Vector<CNameAndValueDescriptor>> testStringChoiceCustomFieldsHashtable) {
    this.testStringChoiceCustomFieldsHashtable = testStringChoiceCustomFieldsHashtable;
  }

  public void setTestcaseBooleanCustomFieldsHashtable(
      Hashtable<Integer, Vector<CNameAndValueDescriptor>> testcaseBooleanCustomFieldsHashtable) {
    this.testcaseBooleanCustomFieldsHashtable = testcaseBooleanCustomFieldsHashtable;
  }

  public void setTestcaseIntegerCustomFieldsHashtable(
      Hashtable<Integer, Vector<CNameAndValueDescriptor>> testcaseIntegerCustomFieldsHashtable) {
    this.testcaseIntegerCustomFieldsHashtable = testcaseIntegerCustomFieldsHashtable;
  }

  public void setTestcaseStringCustomFieldsHashtable(
      Hashtable<Integer, Vector<CNameAndValueDescriptor>> testcaseStringCustomFieldsHashtable) {
    this.testcaseStringCustomFieldsHashtable = testcaseStringCustomFieldsHashtable;
  }

  public void setTestcaseHtmlCustomFieldsHashtable(Hashtable<Integer,
      Vector<CNameAndValueDescriptor>> testcaseHtmlCustomFieldsHashtable) {
    this.testcaseHtmlCustomFieldsHashtable = testcaseHtmlCustomFieldsHashtable;
  }

  public void setTestcaseStringChoiceCustomFieldsHashtable(Hashtable<Integer,
      Vector<CNameAndValueDescriptor>> testcaseStringChoiceCustomFieldsHashtable) {
    this.testcaseStringChoiceCustomFieldsHashtable = testcaseStringChoiceCustomFieldsHashtable;
  }

  public void setSutBooleanCustomFieldsVector(Vector<CNameAndValueDescriptor> sutBooleanCustomFieldsVector) {
    this.sutBooleanCustomFieldsVector = sutBooleanCustomFieldsVector;
  }

  public void setSutIntegerCustomFieldsVector(Vector<CNameAndValueDescriptor> sutIntegerCustomFieldsVector) {
    this.sutIntegerCustomFieldsVector = sutIntegerCustomFieldsVector;
  }

  public void setSutStringCustomFieldsVector(Vector<CNameAndValueDescriptor> sutStringCustomFieldsVector) {
    this.sutStringCustomFieldsVector = sutStringCustomFieldsVector;
  }

  public void setSutHtmlCustomFieldsVector(Vector<CNameAndValueDescriptor> sutHtmlCustomFieldsVector) {
    this.sutHtmlCustomFieldsVector = sutHtmlCustomFieldsVector;
  }

  public void setSutStringChoiceCustomFieldsVector(Vector<CNameAndValueDescriptor> sutStringChoiceCustomFieldsVector) {
    this.sutStringChoiceCustomFieldsVector = sutStringChoiceCustomFieldsVector;
  }

  public void setTestPrerequisiteLinkedHashMap(LinkedHashMap<Integer, String> testPrerequisiteLinkedHashMap) {
    this.testPrerequisiteLinkedHashMap = testPrerequisiteLinkedHashMap;
  }

  public void setTestDescriptionLinkedHashMap(LinkedHashMap<Integer, String> testDescriptionLinkedHashMap) {
    this.testDescriptionLinkedHashMap = testDescriptionLinkedHashMap;
  }

  public void setTestcaseDescriptionLinkedHashMap(LinkedHashMap<Integer, String> testcaseDescriptionLinkedHashMap) {
    this.testcaseDescriptionLinkedHashMap = testcaseDescriptionLinkedHashMap;
  }

  public void setTestcaseStepsLinkedHashMap(LinkedHashMap<Integer, String> testcaseStepsLinkedHashMap) {
    this.testcaseStepsLinkedHashMap = testcaseStepsLinkedHashMap;
  }

  public void setTestcaseEditorTypeLinkedHashMap(LinkedHashMap<Integer, Short> testcaseEditorTypeLinkedHashMap) {
    this.testcaseEditorTypeLinkedHashMap = testcaseEditorTypeLinkedHashMap;
  }

  public void setTestAttributeValuesHashMap(HashMap<Integer, Vector<CTestAttribute>> testAttributeValuesHashMap) {
    this.testAttributeValuesHashMap = testAttributeValuesHashMap;
  }

  public void setTestcaseParamValuesHashMap(HashMap<Integer, Vector<CTestcaseParam>> testcaseParamValuesHashMap) {
    this.testcaseParamValuesHashMap = testcaseParamValuesHashMap;
  }

  public void setKalistickEnvironmentVariable(String kalistickEnvironmentVariable) {
    this.kalistickEnvironmentVariable = kalistickEnvironmentVariable;
  }

  public void setKalistickAddCookieUrl(String kalistickAddCookieUrl) {
    this.kalistickAddCookieUrl = kalistickAddCookieUrl;
  }

  public String getCampaignSessionName() {
    return campaignSessionName;
  }

  public int getCampaignSessionId() {
    return campaignSessionId;
  }

  public int getInstanceId() {
    return instanceId;
  }

  public String getOperatorName() {
    return operatorName;
  }

  public String getOperatorEmail() {
    return operatorEmail;
  }

  public Vector<String> getCcEmailVector() {
    return ccEmailVector;
  }

  public Vector<CTestExecution> getTestExecutionVector() {
    return testExecutionVector;
  }

  public Hashtable<String, Vector<Hashtable<String, CParam>>> getConfiguration() {
    return groupParamHashtable;
  }

  public Vector<CIdAndNameDescriptor> getCampaignSessionAttachments() {
    return campaignSessionAttachments;
  }

  public Vector<CIdAndNameDescriptor> getCampaignSessionAssets() {
    return campaignSessionAssets;
  }

  public Vector<Integer> getTestIdVector() {
    return testIdVector;
  }

  public Vector<Integer> getTestcaseIdVector() {
    return testcaseIdVector;
  }

  /**
   * The int id is boxed to Integer for Hashtable.get, which returns null when the id has no entry.
   * The table itself must have been set, as must the tables behind the similar getters below.
   */
  public Vector<CIdAndNameDescriptor> getTestAttachments(int testId) {
    return testAttachmentsHashtable.get(testId);
  }

  public Vector<CIdAndNameDescriptor> getTestAssets(int testId) {
    return testAssetsHashtable.get(testId);
  }

  /**
   * Picks the connector's table first, then the test. A connector whose table was never set has a
   * null slot, and a test without defects gives a null entry.
   */
  public Vector<CDefectDescriptor> getTestDefectsInOtherSessions(int connectorIndex, int testId) {
    return testDefectsInOtherSessionsHashtable[connectorIndex].get(testId);
  }

  public Vector<CDefectDescriptor> getTestDefectsInCurrentSession(int connectorIndex, int testId) {
    return testDefectsInCurrentSessionHashtable[connectorIndex].get(testId);
  }

  public Vector<CIdAndNameDescriptor> getTestcaseAttachments(int testcaseId) {
    return testcaseAttachmentsHashtable.get(testcaseId);
  }

  public Vector<CIdAndNameDescriptor> getTestcaseMessageAttachments(int testcaseId) {
    return testcaseMessageAttachmentsHashtable.get(testcaseId);
  }

  public Vector<CNameAndValueDescriptor> getTestBooleanCustomFieldsHashtable(int testId) {
    return testBooleanCustomFieldsHashtable.get(testId);
  }

  public Vector<CNameAndValueDescriptor> getTestIntegerCustomFieldsHashtable(int testId) {
    return testIntegerCustomFieldsHashtable.get(testId);
  }

  public Vector<CNameAndValueDescriptor> getTestStringCustomFieldsHashtable(int testId) {
    return testStringCustomFieldsHashtable.get(testId);
  }

  public Vector<CNameAndValueDescriptor> getTestHtmlCustomFieldsHashtable(int testId) {
    return testHtmlCustomFieldsHashtable.get(testId);
  }

  public Vector<CNameAndValueDescriptor> getTestStringChoiceCustomFieldsHashtable(int testId) {
    return testStringChoiceCustomFieldsHashtable.get(testId);
  }

  public Vector<CNameAndValueDescriptor> getTestcaseBooleanCustomFieldsHashtable(int testcaseId) {
    return testcaseBooleanCustomFieldsHashtable.get(testcaseId);
  }

  public Vector<CNameAndValueDescriptor> getTestcaseIntegerCustomFieldsHashtable(int testcaseId) {
    return testcaseIntegerCustomFieldsHashtable.get(testcaseId);
  }

  public Vector<CNameAndValueDescriptor> getTestcaseStringCustomFieldsHashtable(int testcaseId) {
    return testcaseStringCustomFieldsHashtable.get(testcaseId);
  }

  public Vector<CNameAndValueDescriptor> getTestcaseHtmlCustomFieldsHashtable(int testcaseId) {
    return testcaseHtmlCustomFieldsHashtable.get(testcaseId);
  }

  public Vector<CNameAndValueDescriptor> getTestcaseStringChoiceCustomFieldsHashtable(int testcaseId) {
    return testcaseStringChoiceCustomFieldsHashtable.get(testcaseId);
  }

  public Vector<CNameAndValueDescriptor> getSutBooleanCustomFieldsVector() {
    return sutBooleanCustomFieldsVector;
  }

  public Vector<CNameAndValueDescriptor> getSutIntegerCustomFieldsVector() {
    return sutIntegerCustomFieldsVector;
  }

  public Vector<CNameAndValueDescriptor> getSutStringCustomFieldsVector() {
    return sutStringCustomFieldsVector;
  }

  public Vector<CNameAndValueDescriptor> getSutHtmlCustomFieldsVector() {
    return sutHtmlCustomFieldsVector;
  }

  public Vector<CNameAndValueDescriptor> getSutStringChoiceCustomFieldsVector() {
    return sutStringChoiceCustomFieldsVector;
  }

  public LinkedHashMap<Integer, String> getTestPrerequisiteLinkedHashMap() {
    return testPrerequisiteLinkedHashMap;
  }

  public LinkedHashMap<Integer, String> getTestDescriptionLinkedHashMap() {
    return testDescriptionLinkedHashMap;
  }

  public LinkedHashMap<Integer, String> getTestcaseDescriptionLinkedHashMap() {
    return testcaseDescriptionLinkedHashMap;
  }

  public LinkedHashMap<Integer, String> getTestcaseStepsLinkedHashMap() {
    return testcaseStepsLinkedHashMap;
  }

  public LinkedHashMap<Integer, Short> getTestcaseEditorTypeLinkedHashMap() {
    return testcaseEditorTypeLinkedHashMap;
  }

  public HashMap<Integer, Vector<CTestAttribute>> getTestAttributeValuesHashMap() {
    return testAttributeValuesHashMap;
  }

  public HashMap<Integer, Vector<CTestcaseParam>> getTestcaseParamValuesHashMap() {
    return testcaseParamValuesHashMap;
  }

  public String getKalistickEnvironmentVariable() {
    return kalistickEnvironmentVariable;
  }

  public String getKalistickAddCookieUrl() {
    return kalistickAddCookieUrl;
  }

  public void setContext(String context) {
    this.context = context;
  }

  public String getContext() {
    return context;
  }

  public void setIntroduction(String introduction) {
    this.introduction = introduction;
  }

  public void setConclusion(String conclusion) {
    this.conclusion = conclusion;
  }

  public void setXAgentInstanceThread(IInstanceSessionThread xAgentInstanceSessionThread) {
    this.xAgentInstanceSessionThread = xAgentInstanceSessionThread;
  }

  public IInstanceSessionThread getXAgentInstanceSessionThread() {
    return xAgentInstanceSessionThread;
  }

  /**
   * The base answer is false for every launcher that does not override this method.
   */
  public boolean isReadyToBeFinalized() {
    return false;
  }

  /**
   * Hashtable key order is not defined, so callers get the form names in no fixed order.
   */
  public Enumeration<String> getFormNameList() {
    return groupParamHashtable.keys();
  }

  /**
   * Counts the occurrences stored for a form name, giving 0 for an unknown name.
   * printConfiguration uses this count to bound formIndex.
   */
  public int getNbFormsWithName(String formName) {
    Vector<Hashtable<String, CParam>> v = groupParamHashtable.get(formName);
    if (v == null) {
      return 0;
    }
    else {
      return v.size();
    }
  }

  public Enumeration<String> getParamNameList(String formName) {
    return getParamNameList(formName, 0);
  }

  /**
   * The form name must be present, and formIndex must be below getNbFormsWithName(formName). An
   * unknown name gives a null vector, and elementAt throws ArrayIndexOutOfBoundsException for an
   * index outside the vector.
   */
  public Enumeration<String> getParamNameList(String formName, int formIndex) {
    Hashtable<String, CParam> paramHashtable = groupParamHashtable.get(formName).elementAt(formIndex);
    if (paramHashtable != null) {
      return paramHashtable.keys();
    }

    return null;
  }

  /**
   * Shared lookup for the readers below. An unknown form name returns null, but for a known name
   * formIndex must still be in range. A parameter name missing from the chosen table gives null.
   */
  private CParam getParam(String formName, String paramName, int formIndex) {
    if (this.groupParamHashtable.get(formName) == null) {
      return null;
    }

    Hashtable<String, CParam> paramHashtable = this.groupParamHashtable.get(formName).elementAt(formIndex);
    if (paramHashtable != null) {
      return paramHashtable.get(paramName);
    }

    return null;
  }

  /*
   * Methods to read parameters of the configuration.
   */

  public String getParamType(String formName, String paramName, int formIndex) {
    // Returns the declared type string without checking it, or null when the parameter is not
    // found; getParamValue below follows the same rule for the value.
    CParam param = getParam(formName, paramName, formIndex);
    if (param != null) {
      return param.getType();
    }

    return null;
  }

  public String getParamValue(String formName, String paramName, int formIndex) {
    CParam param = getParam(formName, paramName, formIndex);
    if (param != null) {
      return param.getValue();
    }

    return null;
  }

  public String getStringParamValue(String formName, String paramName) throws CParamParsingException {
    return getStringParamValue(formName, paramName, 0);
  }

  /**
   * Accepts any of seven type names, compared ignoring case, and returns the raw value text
   * without conversion. A missing form or parameter, and a parameter of any other type, both end
   * in CParamParsingException, each traced at priority 1 first. The two-argument form reads the
   * first form of that name.
   */
  public String getStringParamValue(String formName, String paramName, int formIndex) throws CParamParsingException {
    String logPrefix = "getting string param " + formName + "/" + paramName + " value: ";
    String logErrorPrefix = "Parsing " + formName + "/" + paramName + " - ";
    CParam param = getParam(formName, paramName, formIndex);
    if (param != null) {
      // A param of type "URL" passes because equalsIgnoreCase is used, while one of type "integer"
      // falls through to the type error.
      if (param.getType().equalsIgnoreCase("string") || param.getType().equalsIgnoreCase("unrestricted_string")
          || param.getType().equalsIgnoreCase("string_choice") || param.getType().equalsIgnoreCase("url")
          || param.getType().equalsIgnoreCase("date") || param.getType().equalsIgnoreCase("launcher")
          || param.getType().equalsIgnoreCase("launcher_configuration")) {
        this.traceln((short) 4, logPrefix + param.getValue());
        return param.getValue();
      }

      this.traceln((short) 1, logPrefix + "<exception thrown because of a wrong type>");
      throw new CParamParsingException(logErrorPrefix + "bad parameter type: " + param.getType() + " instead of string");
    }

    this.traceln((short) 1, logPrefix + "<exception thrown because the param is null>");
    throw new CParamParsingException(logErrorPrefix + "invalid parameter");
  }

  public int getIntegerParamValue(String formName, String paramName) throws CParamParsingException {
    return getIntegerParamValue(formName, paramName, 0);
  }

  /**
   * Only the "integer" and "slider" types qualify. The value goes through Integer.parseInt, so
   * "42" gives 42, while "4.2", "" or a number beyond the int range raise NumberFormatException,
   * which is reported as CParamParsingException with the offending text.
   */
  public int getIntegerParamValue(String formName, String paramName, int formIndex) throws CParamParsingException {
    String logPrefix = "getting integer param " + formName + "/" + paramName + " value: ";
    String logErrorPrefix = "Parsing " + formName + "/" + paramName + " - ";
    CParam param = getParam(formName, paramName, formIndex);
    if (param != null) {
      if (param.getType().equalsIgnoreCase("integer") || param.getType().equalsIgnoreCase("slider")) {
        try {
          this.traceln((short) 4, logPrefix + param.getValue());
          return Integer.parseInt(param.getValue());
        }
        catch (NumberFormatException nfe) {
          this.traceln((short) 1, logPrefix + "<exception thrown while parsing " + param.getValue() + ">");
          throw new CParamParsingException(logErrorPrefix + "bad parameter value: " + param.getValue() + " is not an integer");
        }
      }

      this.traceln((short) 1, logPrefix + "<exception thrown because of a wrong type>");
      throw new CParamParsingException(logErrorPrefix + "bad parameter type: " + param.getType() + " instead of integer");
    }

    this.traceln((short) 1, logPrefix + "<exception thrown because the param is null>");
    throw new CParamParsingException(logErrorPrefix + "invalid parameter");
  }

  public Double getDoubleParamValue(String formName, String paramName) throws CParamParsingException {
    return getDoubleParamValue(formName, paramName, 0);
  }

  /**
   * Only the "percentage" type qualifies. Double.parseDouble turns "12.5" into 12.5, a non-numeric
   * value becomes CParamParsingException, and the result is returned boxed as a Double.
   */
  public Double getDoubleParamValue(String formName, String paramName, int formIndex) throws CParamParsingException {
    String logPrefix = "getting double param " + formName + "/" + paramName + " value: ";
    String logErrorPrefix = "Parsing " + formName + "/" + paramName + " - ";
    CParam param = getParam(formName, paramName, formIndex);
    if (param != null) {
      if (param.getType().equalsIgnoreCase("percentage")) {
        try {
          this.traceln((short) 4, logPrefix + param.getValue());
          return Double.parseDouble(param.getValue());
        }
        catch (NumberFormatException nfe) {
          this.traceln((short) 1, logPrefix + "<exception thrown while parsing " + param.getValue() + ">");
          throw new CParamParsingException(logErrorPrefix + "bad parameter value: " + param.getValue() + " is not a double");
        }
      }

      this.traceln((short) 1, logPrefix + "<exception thrown because of a wrong type>");
      throw new CParamParsingException(logErrorPrefix + "bad parameter type: " + param.getType() + " instead of double");
    }

    this.traceln((short) 1, logPrefix + "<exception thrown because the param is null>");
    throw new CParamParsingException(logErrorPrefix + "invalid parameter");
  }

  public boolean getBooleanParamValue(String formName, String paramName) throws CParamParsingException {
    return getBooleanParamValue(formName, paramName, 0);
  }

  /**
   * Only the "boolean" type qualifies, and the value is not parsed. The text "1" gives true, and
   * any other text, including "0", "true" and "yes", gives false.
   */
  public boolean getBooleanParamValue(String formName, String paramName, int formIndex) throws CParamParsingException {
    String logPrefix = "getting boolean param " + formName + "/" + paramName + " value: ";
    String logErrorPrefix = "Parsing " + formName + "/" + paramName + " - ";
    CParam param = getParam(formName, paramName, formIndex);
    if (param != null) {
      if (param.getType().equalsIgnoreCase("boolean")) {
        if (param.getValue().equalsIgnoreCase("1")) {
          this.traceln((short) 4, logPrefix + "true");
          return true;
        }
        else {
          this.traceln((short) 4, logPrefix + "false");
          return false;
        }
      }

      this.traceln((short) 1, logPrefix + "<exception thrown because of a wrong type>");
      throw new CParamParsingException(logErrorPrefix + "bad parameter type: " + param.getType() + " instead of boolean");
    }

    this.traceln((short) 1, logPrefix + "<exception thrown because the param is null>");
    throw new CParamParsingException(logErrorPrefix + "invalid parameter");
  }

  /*
   * Methods to manipulate Attributes.
   */

  private CTestAttribute getAttribute(Vector<CTestAttribute> testAttributeVector, short type, String name) {
    // Linear search that returns the first attribute whose numeric type and exact, case-sensitive
    // name both match, or null when none does. The string getter below passes type 1, the integer
    // getter type 2 and the boolean getter type 3.
    for (int i = 0; i < testAttributeVector.size(); i++) {
      CTestAttribute testAttribute = (CTestAttribute) testAttributeVector.get(i);
      if (testAttribute.getType() == type && testAttribute.getName().equals(name)) {
        return testAttribute;
      }
    }

    return null;
  }

  /**
   * Returns the first of the sorted values, or null when the attribute is missing, has no values
   * or fails to convert. Failures are swallowed here because getStringAttributeValues has already
   * traced them.
   */
  public String getStringAttributeValue(Vector<CTestAttribute> testAttributeVector, String name) {
    String returnValue = null;

    try {
      Vector<String> attVector = getStringAttributeValues(testAttributeVector, name);
      if (attVector != null && attVector.size() > 0) {
        returnValue = attVector.get(0);
      }
    }
    catch (CAttributeParsingException ape) {
      // Do nothing: the error has already been traced.
    }

    return returnValue;
  }

  /**
   * Looks up the attribute with type 1. Any exception raised while tracing or copying the values
   * becomes CAttributeParsingException with "cast error". A missing attribute raises the same
   * exception type with "invalid parameter".
   */
  public Vector<String> getStringAttributeValues(Vector<CTestAttribute> testAttributeVector, String name) throws CAttributeParsingException {
    String logPrefix = "getting string attribute " + name + " value: ";
    String logErrorPrefix = "Parsing " + name + " - ";
    CTestAttribute attribute = getAttribute(testAttributeVector, (short) 1, name);
    if (attribute != null) {
      try {
        this.traceln((short) 4, logPrefix + (String) attribute.getValue());
        // The values are copied into a new Vector before sorting, so the attribute's own
        // collection is not the one handed to the sort helper.
        return CUtils.sortStringVector(new Vector<String>(attribute.getStringValues()));
      }
      catch (Exception e) {
        this.traceln((short) 1, logPrefix + "<exception thrown because of a wrong cast>");
        throw new CAttributeParsingException(logErrorPrefix + "cast error");
      }
    }

    this.traceln((short) 1, logPrefix + "<exception thrown because the attribute is null or does not exist>");
    throw new CAttributeParsingException(logErrorPrefix + "invalid parameter");
  }

  /**
   * Returns the first of the sorted integer values, or -1 when the attribute is missing, has no
   * values or fails to convert. A stored value of -1 therefore cannot be told apart from these
   * cases by the return value alone.
   */
  public int getIntegerAttributeValue(Vector<CTestAttribute> testAttributeVector, String name) {
    int returnValue = -1;

    try {
      Vector<Integer> attVector = getIntegerAttributeValues(testAttributeVector, name);
      if (attVector != null && attVector.size() > 0) {
        returnValue = attVector.get(0);
      }
    }
    catch (CAttributeParsingException ape) {
      // Do nothing: the error has already been traced.
    }

    return returnValue;
  }

  /**
   * Same scheme as the string variant, with type code 2. The values are copied into a new Vector,
   * sorted by CUtils.sortIntegerVector and returned, and any exception becomes
   * CAttributeParsingException.
   */
  public Vector<Integer> getIntegerAttributeValues(Vector<CTestAttribute> testAttributeVector, String name) throws CAttributeParsingException {
    String logPrefix = "getting integer attribute " + name + " value: ";
    String logErrorPrefix = "Parsing " + name + " - ";
    CTestAttribute attribute = getAttribute(testAttributeVector, (short) 2, name);
    if (attribute != null) {
      try {
        this.traceln((short) 4, logPrefix + (String) attribute.getValue());
        return CUtils.sortIntegerVector(new Vector<Integer>(attribute.getIntegerValues()));
      }
      catch (Exception e) {
        this.traceln((short) 1, logPrefix + "<exception thrown because of a wrong cast>");
        throw new CAttributeParsingException(logErrorPrefix + "cast error");
      }
    }

    this.traceln((short) 1, logPrefix + "<exception thrown because the attribute is null>");
    throw new CAttributeParsingException(logErrorPrefix + "invalid parameter");
  }

  /**
   * Unlike the string and integer variants, this one has no first-value wrapper, so a missing
   * attribute and a bad value both reach the caller as CAttributeParsingException.
   */
  public boolean getBooleanAttributeValue(Vector<CTestAttribute> testAttributeVector, String name) throws CAttributeParsingException {
    String logPrefix = "getting boolean attribute " + name + " value: ";
    String logErrorPrefix = "Parsing " + name + " - ";
    CTestAttribute attribute = getAttribute(testAttributeVector, (short) 3, name);
    if (attribute != null) {
      try {
        this.traceln((short) 4, logPrefix + attribute.getValue());
        // The value is cast to Boolean, then unboxed. A value that is not a Boolean raises
        // ClassCastException and a null value raises NullPointerException; both are caught and
        // reported as a cast error.
        return (Boolean) attribute.getValue();
      }
      catch (Exception e) {
        this.traceln((short) 1, logPrefix + "<exception thrown because of a wrong cast>");
        throw new CAttributeParsingException(logErrorPrefix + "cast error");
      }
    }

    this.traceln((short) 1, logPrefix + "<exception thrown because the attribute is null>");
    throw new CAttributeParsingException(logErrorPrefix + "invalid parameter");
  }

  @Override
  public boolean canScanPhysicalTests() {
    return false;
  }

  @Override
  public Vector<CScannedTest> scanPhysicalTests() {
    // Specific plugins may override this method so that it actually returns a non-empty vector of voices.
    return new Vector<CScannedTest>();
  }

  /**
   * Reads three optional parameters in order. The first missing or mistyped one throws, the catch
   * skips the remaining reads, and those fields keep their earlier values, which are false and
   * null at construction. A form holding only "enabled" therefore sets postProcessingEnabled but
   * leaves the factory name and the URL null.
   */
  protected void readPostProcessingParameters() {
    try {
      postProcessingEnabled = getBooleanParamValue("Post-processing", "enabled");
      postProcessingReportFactory = getStringParamValue("Post-processing", "report factory");
      postProcessingScriptHttpUrl = getStringParamValue("Post-processing", "script http url");

      this.traceln((short) 3, "Post-processing enabled         = " + postProcessingEnabled);
      this.traceln((short) 3, "Post-processing report factory  = " + postProcessingReportFactory);
      this.traceln((short) 3, "Post-processing script http url = " + postProcessingScriptHttpUrl);
    }
    catch (CParamParsingException e) {
      // Only a priority 2 warning; the absence of these parameters is not treated as an error.
      this.traceln((short) 2, "no post-processing parameters (they are optional)");
    }

    // Script file extension is automatically corrected to match the OS ("bat" on Windows, "sh" elsewhere).
    if (postProcessingScriptHttpUrl != null && postProcessingScriptHttpUrl.length() > 10) {
      // Looks for "Windows" anywhere in the os.name system property. Only a URL longer than ten
      // characters is adjusted, and only its final extension is swapped: ".../post.sh" becomes
      // ".../post.bat" on Windows, and the reverse happens elsewhere. A URL ending in neither
      // extension is left as is.
      if (System.getProperty("os.name").indexOf("Windows") >= 0) {
        postProcessingScriptHttpUrl = postProcessingScriptHttpUrl.replaceFirst("\\x2esh$", "." + "bat");
      }
      else {
        postProcessingScriptHttpUrl = postProcessingScriptHttpUrl.replaceFirst("\\x2e" + "bat" + "$", "." + "sh");
      }
    }
    // This line is traced even when nothing changed or the URL is null.
    this.traceln((short) 3, "auto-corrected post-processing script http url = " + postProcessingScriptHttpUrl);
  }

  /**
   * Writes a session report, downloads the script from postProcessingScriptHttpUrl and runs it.
   * postProcessingReportFactory must be non-null because equals is called on it, so
   * readPostProcessingParameters has to have set it first. A failure at any stage is only traced
   * at priority 1 and never thrown.
   */
  protected void downloadAndRunPostProcessingScript(LinkedHashMap<Integer, Short> testResults,
      LinkedHashMap<Integer, Short> testcaseResults, LinkedHashMap<Integer, String> testcaseMessages, String agentId,
      String agentName) {
    // The report name ends with the campaign session id: id 57 gives a name ending in "_57.xml" in
    // the temporary area. A second run for the same session therefore reuses the same file.
    reportFile = CFileUtils.createTmpFile("xstudio_session_report_" + campaignSessionId + ".xml");
    // Starts from an empty file before the report is written into it.
    CFileUtils.deleteAndTouchFile(reportFile);
    this.traceln((short) 3, "local report file = " + reportFile);
    this.traceln((short) 3, "test results      = " + testResults);
    this.traceln((short) 3, "testcase results  = " + testcaseResults);

    IReportFactory xReportFactory = null;
    // The factory name is compared exactly and case-sensitively. "JUnit" and the second accepted
    // name each pick a factory; any other value leaves the factory null and skips the download.
    if (postProcessingReportFactory.equals("JUnit")) {
      xReportFactory = new CReportJUnitFactory(this, testResults, testcaseResults, testcaseMessages, agentId,
          agentName);

    }
    else if (postProcessingReportFactory.equals("XStudio")) {
      xReportFactory = new CReportXStudioFactory(this, testResults, testcaseResults, testcaseMessages, agentId,
          agentName);
    }

    if (xReportFactory != null) {
      CFileWriter.write(reportFile, xReportFactory.generateReport());
      this.traceln((short) 3, "downloading remote script...");
      // The extension comes from the URL, which readPostProcessingParameters may have adjusted to
      // the host OS, so the temporary script file keeps the matching extension.
      String scriptExtension = CFileUtils.getExtension(postProcessingScriptHttpUrl);
      this.traceln((short) 3, "script extension = " + scriptExtension);
      scriptFile = CFileUtils.createTmpRandomFile("xstudio_", scriptExtension);
      this.traceln((short) 3, "script file      = " + scriptFile);
      CHttpDownloader httpDownloader = new CHttpDownloader();
      if (httpDownloader.downloadFile(scriptFile, this.postProcessingScriptHttpUrl)) {
        // Outside Windows, the downloaded file is given the execute permission it needs to be
        // launched, plus read and write, followed by a 200 ms pause before the run.
        if (System.getProperty("os.name").indexOf("Windows") < 0) {
          this.traceln((short) 3, "making script file executable...");
          scriptFile.setExecutable(true);
          scriptFile.setWritable(true);
          scriptFile.setReadable(true);
          CUtils.sleep(200L);
        }
        CRunner runner = new CRunner("execution post-processing script", scriptFile.getAbsolutePath());
        // Only a return value of 1 counts as success; every other value is traced as a failure.
        int results = runner.requestAction((short) 0, (short) -2);

        if (results != 1) {
          this.traceln((short) 1, "failed to execute the script!");
        }
        else {
          this.traceln((short) 3, "script executed successfully!");
        }
      }
      else {
        this.traceln((short) 1, "couldn't download post-processing script!");
      }
    }
    else {
      this.traceln((short) 1, "no valid report factory!");
    }
    // Removes the downloaded script whatever the outcome, while the report file is left in place.
    if (this.scriptFile != null && this.scriptFile.exists()) {

      CFileUtils.deleteFile(this.scriptFile);
    }
  }

  /**
   * Passes a null extension, so when removeExtension is set the file name is cut by
   * CFileUtils.getBasename.
   */
  public void recursivelyScanFolderForTests(Vector<CScannedTest> voiceVector, File rootFolder, String regularExpressionFolder,
      String regularExpressionFile, boolean removeExtension, String separator, String path) {
    recursivelyScanFolderForTests(voiceVector, rootFolder, regularExpressionFolder, regularExpressionFile, removeExtension, null,
        separator, path);
  }

  /**
   * Walks rootFolder depth first and adds one CScannedTest per test found to voiceVector. When
   * regularExpressionFile is set, files whose whole name matches it become tests. When it is null,
   * folders whose whole name matches regularExpressionFolder become tests instead. path is the
   * location relative to the starting folder, joined with separator. A rootFolder that is not a
   * directory adds nothing.
   */
  public void recursivelyScanFolderForTests(Vector<CScannedTest> voiceVector, File rootFolder, String regularExpressionFolder,
      String regularExpressionFile, boolean removeExtension, String extension, String separator, String path) {
    if (rootFolder.isDirectory()) {
      System.out.println(rootFolder + " is well a directory");
      File[] fileVector = rootFolder.listFiles();
      // listFiles returns null when the folder cannot be read, which ends the loop without any
      // entries.
      for (int i = 0; fileVector != null && i < fileVector.length; i++) {
        File file = fileVector[i];

        if (file.isDirectory()) {
          System.out.println("child (directory): " + file);
          System.out.println("regular expression folder: " + regularExpressionFolder);

          // Pattern.matches needs the whole name to match: "test.*" matches "testLogin" but not
          // "myTest". regularExpressionFolder must be non-null whenever a subfolder is met.
          if (Pattern.matches(regularExpressionFolder, file.getName())) {
            System.out.println("recursively parsing " + file + "...");

            // The recursion extends path with the folder name. An empty or blank path gives just
            // the folder name, so "" and folder "ui" give "ui"; then "ui" plus folder "login" with
            // separator "." gives "ui.login".
            if (regularExpressionFile != null) {
              recursivelyScanFolderForTests(voiceVector, file, regularExpressionFolder, regularExpressionFile, removeExtension, extension,
                  separator, (path.trim().length() > 0 ? path + separator + file.getName() : file.getName()));
            }
            else {
              // In case the regularExpressionFile isn't set, this folder is taken as a test.
              String testName = file.getName();
              System.out.println("child name: " + testName);

              CScannedTest voice = new CScannedTest(testName, path);
              System.out.println("> found test \"" + path + " : " + testName + "\"");
              // contains relies on CScannedTest equality, so a folder equal to one already listed
              // is not added again; the folder is still descended below.
              if (!voiceVector.contains(voice)) {
                voice.addScannedTestcase(10, "default");
                voiceVector.add(voice);
              }

              recursivelyScanFolderForTests(voiceVector, file, regularExpressionFolder, regularExpressionFile, removeExtension, extension,
                  separator, (path.trim().length() > 0 ? path + separator + file.getName() : file.getName()));
            }
          }
          else {
            // A non-matching folder is only reported on standard error and is then descended like
            // a matching one, so every subfolder is visited whatever the folder expression is.
            System.err.println("skipping folder \"" + path + separator + file.getName() + "\"...");

            // even if the folder doesn't match the regularExpressionFolder regular expression, we still need
            // to recursively browse it
            recursivelyScanFolderForTests(voiceVector, file, regularExpressionFolder, regularExpressionFile, removeExtension, extension,
                separator, (path.trim().length() > 0 ? path + separator + file.getName() : file.getName()));
          }
        }
        else {
          System.out.println("child (file): " + file);
          System.out.println("regular expression file: " + regularExpressionFile);

          // A null regularExpressionFile means no file becomes a test in this variant.
          if (regularExpressionFile != null && Pattern.matches(regularExpressionFile, file.getName())) {
            String testName = file.getName();
            System.out.println("testName: " + testName);

            // With a given extension, only a literal match at the end of the name is removed:
            // extension ".spec.js" turns "login.spec.js" into "login". Pattern.quote keeps the
            // dots from acting as regex wildcards, and a name that does not end with the extension
            // stays unchanged.
            if (removeExtension) {
              System.out.println("removing extension " + extension + "...");
              if (extension == null) {
                testName = CFileUtils.getBasename(file);
              }
              else {
                testName = testName.replaceFirst(Pattern.quote(extension) + "$", "");
              }
            }
            String category = path;
            // The category is path with its separators turned into "/". "ui.login" becomes
            // "ui/login" for separator ".", and a backslash path is converted the same way; any
            // other separator leaves path as the category. With ".", dots inside folder names are
            // converted too.
            if (separator.equals(".")) {
              category = category.replaceAll("\\x2e", "/");
            }
            else if (separator.equals("\\")) {
              category = category.replaceAll("\\\\", "/");
            }

            // File-based tests carry the category and an empty fourth argument, while the
            // folder-based tests above use the two-argument constructor.
            CScannedTest voice = new CScannedTest(testName, path, category, "");
            System.out.println("> found test \"" + path + " : " + testName + "\"");
            // Checks that this voice is really new.
            if (!voiceVector.contains(voice)) {
              voice.addScannedTestcase(10, "default");
              voiceVector.add(voice);
            }
          }
        }
      }
    }
  }

  /**
   * Each directory level groups its matches into one CScannedTest named after that directory. Its
   * testcases are the matching files, or the matching subfolders when regularExpressionFile is
   * null. The test's path is the parent of path, found by CFileUtils.getParentPath with the first
   * character of separator, so separator must be non-empty. Subfolders are descended whether or
   * not they match, as in the test scan.
   */
  public void recursivelyScanFolderForTestcases(Vector<CScannedTest> voiceVector, File rootFolder, String regularExpressionFolder,
      String regularExpressionFile, boolean removeExtension, String separator, String path) {
    if (rootFolder.isDirectory()) {
      File[] fileVector = rootFolder.listFiles();
      // Created at the first match in this directory and shared by all later matches, so one
      // directory yields at most one test.
      CScannedTest voice = null;
      if (fileVector != null) {
        for (int i = 0; i < fileVector.length; i++) {
          File file = fileVector[i];

          if (file.isDirectory()) {
            if (Pattern.matches(regularExpressionFolder, file.getName())) {
              if (regularExpressionFile != null) {
                recursivelyScanFolderForTestcases(voiceVector, file, regularExpressionFolder, regularExpressionFile, removeExtension,
                    separator, (path.trim().length() > 0 ? path + separator + file.getName() : file.getName()));
              }
              else {
                // In case the regularExpressionFile isn't defined, then the folder corresponds to the testcase.
                String testcaseName = file.getName();
                // The tested entity corresponds to the folder name.
                String testName = rootFolder.getName();

                if (voice == null) {
                  voice = new CScannedTest(testName, CFileUtils.getParentPath(path, separator.charAt(0)));
                  System.out.println("> found test     \"" + path + " : " + testName + "\"");
                }
                // Folder-based testcases all get 1 as their first argument, whereas the file-based
                // ones below get their position in the listing.
                voice.addScannedTestcase(1, testcaseName);
                System.out.println("> found testcase \"" + path + " : " + testcaseName + "\"");

                recursivelyScanFolderForTestcases(voiceVector, file, regularExpressionFolder, regularExpressionFile, removeExtension,
                    separator, (path.trim().length() > 0 ? path + separator + file.getName() : file.getName()));
              }
            }
            else {
              System.err.println("skipping folder \"" + path + separator + file.getName() + "\"...");

              // even if the folder doesn't match the regularExpressionFolder regular expression, we still need
              // to recursively browse it
              recursivelyScanFolderForTestcases(voiceVector, file, regularExpressionFolder, regularExpressionFile, removeExtension,
                  separator, (path.trim().length() > 0 ? path + separator + file.getName() : file.getName()));
            }
          }
          else {
            // Here removeExtension always uses CFileUtils.getBasename, since this variant takes no
            // explicit extension.
            if (regularExpressionFile != null && Pattern.matches(regularExpressionFile, file.getName())) {
              String testcaseName = file.getName();

              if (removeExtension) {
                testcaseName = CFileUtils.getBasename(file);
              }

              // The tested entity corresponds to the folder name.
              String testName = rootFolder.getName();

              if (voice == null) {
                voice = new CScannedTest(testName, CFileUtils.getParentPath(path, separator.charAt(0)));
                System.out.println("> found test     \"" + CFileUtils.getParentPath(path, separator.charAt(0)) + separator + testName + "\"");
              }
              // The number is the file's position in the listFiles array plus one, and folders and
              // non-matching files count too. For entries [a.txt, sub, b.txt] with only b.txt
              // matching, b.txt gets 3. listFiles gives no guaranteed order, so the numbers can
              // differ between hosts.
              voice.addScannedTestcase(i + 1, testcaseName);
              System.out.println("> found testcase \"" + path + separator + testcaseName + "\"");
            }
          }
        }
      }

      // Added after the loop, once all recursive calls have returned, so tests found in deeper
      // folders come before this folder's test in voiceVector. Unlike the test scan, no contains
      // check stops duplicates here.
      if (voice != null) {
        voiceVector.add(voice);
      }
    }
    // Nothing to do if this is not a directory.
  }

  /**
   * Traces once through the current streams, then points both System.out and System.err at
   * printStream for the whole JVM. trace and traceln reach the new stream through those redirected
   * globals, and traceStream only records it.
   */
  public void redirectTraces(PrintStream printStream) {
    this.traceln((short) 3, "redirectTraces...");
    this.traceStream = printStream;
    System.setOut(printStream);
    System.setErr(printStream);
  }

  /**
   * Base launchers have no GUI and return null.
   */
  public CReturnStatus displayGui() {
    return null;
  }

  /**
   * testExecutionVector must be set; each test line is followed by one line per testcase of that
   * test.
   */
  public void printTestExecutionVector() {
    this.traceln((short) 3, "+------------------------------------------+");
    this.traceln((short) 3, "|            Test Execution Vector         |");
    this.traceln((short) 3, "+------------------------------------------+");

    for (int i = 0; i < this.testExecutionVector.size(); i++) {
      CTestExecution testExecution = (CTestExecution) this.testExecutionVector.get(i);
      this.traceln((short) 3, "test [" + testExecution.getId() + "] " + testExecution.getName());
      Vector<CTestcaseExecution> testcaseExecutionVector = testExecution.getTestcaseExecutionVector();
      for (int j = 0; j < testcaseExecutionVector.size(); j++) {
        CTestcaseExecution testcaseExecution = (CTestcaseExecution) testcaseExecutionVector.get(j);
        this.traceln((short) 3, "> [" + testcaseExecution.getId() + "] " + testcaseExecution.getName());
      }
    }
  }

  /**
   * Prints the SUT details, then every form occurrence and each of its parameters with type and
   * value. The indices come from getNbFormsWithName, so getParamNameList stays within range. Form
   * and parameter order follows Hashtable enumeration and is not fixed.
   */
  public void printConfiguration() {
    this.traceln((short) 3, "+------------------------------------------+");
    this.traceln((short) 3, "|               Configuration              |");
    this.traceln((short) 3, "+------------------------------------------+");

    if (sutId != -1) {
      this.traceln((short) 3, "> SUT identifier : " + sutId);
    }
    if (sutName != null) {
      this.traceln((short) 3, "> SUT name       : " + sutName);
    }
    if (sutVersion != null) {
      this.traceln((short) 3, "> SUT version    : " + sutVersion);
    }

    Enumeration<String> formNames = this.getFormNameList();
    while (formNames.hasMoreElements()) {
      String formName = (String) formNames.nextElement();
      int nb = this.getNbFormsWithName(formName);
      for (int j = 0; j < nb; j++) {
        this.traceln((short) 3, "[" + formName + "] (" + j + ")");

        Enumeration<String> paramNames = this.getParamNameList(formName, j);
        while (paramNames.hasMoreElements()) {
          String paramName = (String) paramNames.nextElement();
          this.traceln((short) 3, "- param " + paramName + " (" + this.getParamType(formName, paramName, j) + ") = "
              + this.getParamValue(formName, paramName, j));
        }
      }
    }
  }

  /**
   * Each of the five SUT vectors is optional, and a null vector prints nothing for its kind.
   */
  public void printSutCustomFields() {
    this.traceln((short) 3, "+------------------------------------------+");
    this.traceln((short) 3, "|              SUT Custom Fields           |");
    this.traceln((short) 3, "+------------------------------------------+");

    if (sutBooleanCustomFieldsVector != null) {
      for (CNameAndValueDescriptor nvd : sutBooleanCustomFieldsVector) {
        this.traceln((short) 3, "- [Boolean custom fields]    " + nvd.name + " = " + nvd.value);
      }
    }

    if (sutIntegerCustomFieldsVector != null) {
      for (CNameAndValueDescriptor nvd : sutIntegerCustomFieldsVector) {
        this.traceln((short) 3, "- [Integer custom fields]    " + nvd.name + " = " + nvd.value);
      }
    }

    if (sutStringCustomFieldsVector != null) {
      for (CNameAndValueDescriptor nvd : sutStringCustomFieldsVector) {
        this.traceln((short) 3, "- [String custom fields]     " + nvd.name + " = " + nvd.value);
      }
    }

    if (sutHtmlCustomFieldsVector != null) {
      for (CNameAndValueDescriptor nvd : sutHtmlCustomFieldsVector) {
        this.traceln((short) 3, "- [Wiki-style custom fields] " + nvd.name + " = " + nvd.value);
      }
    }

    if (sutStringChoiceCustomFieldsVector != null) {
      for (CNameAndValueDescriptor nvd : sutStringChoiceCustomFieldsVector) {
        this.traceln((short) 3, "- [Drop-down custom fields]  " + nvd.name + " = " + nvd.value);
      }
    }
  }

  /**
   * All five per-test tables must have been set, but a test id missing from a table just skips
   * that kind. Each present table is looked up twice, once for the check and once for the loop.
   */
  public void printTestCustomFields(int testId) {
    this.traceln((short) 3, "+------------------------------------------+");
    this.traceln((short) 3, "|              Test Custom Fields          |");
    this.traceln((short) 3, "+------------------------------------------+");

    if (testBooleanCustomFieldsHashtable.get(testId) != null) {
      for (CNameAndValueDescriptor nvd : testBooleanCustomFieldsHashtable.get(testId)) {
        this.traceln((short) 3, "- [Boolean custom fields]    " + nvd.name + " = " + nvd.value);
      }
    }

    if (testIntegerCustomFieldsHashtable.get(testId) != null) {
      for (CNameAndValueDescriptor nvd : testIntegerCustomFieldsHashtable.get(testId)) {
        this.traceln((short) 3, "- [Integer custom fields]    " + nvd.name + " = " + nvd.value);
      }
    }

    if (testStringCustomFieldsHashtable.get(testId) != null) {
      for (CNameAndValueDescriptor nvd : testStringCustomFieldsHashtable.get(testId)) {
        this.traceln((short) 3, "- [String custom fields]     " + nvd.name + " = " + nvd.value);
      }
    }

    if (testHtmlCustomFieldsHashtable.get(testId) != null) {
      for (CNameAndValueDescriptor nvd : testHtmlCustomFieldsHashtable.get(testId)) {
        this.traceln((short) 3, "- [Wiki-style custom fields] " + nvd.name + " = " + nvd.value);
      }
    }

    if (testStringChoiceCustomFieldsHashtable.get(testId) != null) {
      for (CNameAndValueDescriptor nvd : testStringChoiceCustomFieldsHashtable.get(testId)) {
        this.traceln((short) 3, "- [Drop-down custom fields]  " + nvd.name + " = " + nvd.value);
      }
    }
  }

  /**
   * Applies the same checks as printTestCustomFields to the five per-testcase tables.
   */
  public void printTestcaseCustomFields(int testcaseId) {
    this.traceln((short) 3, "+------------------------------------------+");
    this.traceln((short) 3, "|            Testcase Custom Fields        |");
    this.traceln((short) 3, "+------------------------------------------+");

    if (testcaseBooleanCustomFieldsHashtable.get(testcaseId) != null) {
      for (CNameAndValueDescriptor nvd : testcaseBooleanCustomFieldsHashtable.get(testcaseId)) {
        this.traceln((short) 3, "- [Boolean custom fields]    " + nvd.name + " = " + nvd.value);
      }
    }

    if (testcaseIntegerCustomFieldsHashtable.get(testcaseId) != null) {
      for (CNameAndValueDescriptor nvd : testcaseIntegerCustomFieldsHashtable.get(testcaseId)) {
        this.traceln((short) 3, "- [Integer custom fields]    " + nvd.name + " = " + nvd.value);
      }
    }

    if (testcaseStringCustomFieldsHashtable.get(testcaseId) != null) {
      for (CNameAndValueDescriptor nvd : testcaseStringCustomFieldsHashtable.get(testcaseId)) {
        this.traceln((short) 3, "- [String custom fields]     " + nvd.name + " = " + nvd.value);
      }
    }

    if (testcaseHtmlCustomFieldsHashtable.get(testcaseId) != null) {
      for (CNameAndValueDescriptor nvd : testcaseHtmlCustomFieldsHashtable.get(testcaseId)) {
        this.traceln((short) 3, "- [Wiki-style custom fields] " + nvd.name + " = " + nvd.value);
      }
    }

    if (testcaseStringChoiceCustomFieldsHashtable.get(testcaseId) != null) {
      for (CNameAndValueDescriptor nvd : testcaseStringChoiceCustomFieldsHashtable.get(testcaseId)) {
        this.traceln((short) 3, "- [Drop-down custom fields]  " + nvd.name + " = " + nvd.value);
      }
    }
  }

  /**
   * Returns the attributes of the test, or an empty vector if there are none.
   */
  public Vector<CTestAttribute> getTestAttributeValues(int testId) {
    // A test with no entry gets a new empty vector that is not stored in the map, so adding to it
    // changes nothing the launcher holds. A stored vector is returned itself, and changes to it
    // persist.
    Vector<CTestAttribute> vector = testAttributeValuesHashMap.get(testId) != null ? testAttributeValuesHashMap.get(testId)
        : new Vector<CTestAttribute>();
    return vector;
  }

  // Returns the params of the testcase, or an empty vector if there are none.
  public Vector<CTestcaseParam> getTestcaseParamValues(int testcaseId) {
    // Follows the same rule as getTestAttributeValues, for testcase parameters.
    Vector<CTestcaseParam> vector = testcaseParamValuesHashMap.get(testcaseId) != null ? testcaseParamValuesHashMap.get(testcaseId)
        : new Vector<CTestcaseParam>();
    return vector;
  }

  /**
   * General method to overload values of an existing vector with values of a new vector. Rule: if a new parameter doesn't already exist in the
   * existing vector, it is added to the existing vector. If the existing vector already contains a parameter with the same name, the existing
   * parameter is replaced by the overloading parameter.
   */
  public static void overloadTestcaseParamVector(Vector<CTestcaseParam> existingVector, Vector<CTestcaseParam> overloadingVector) {
    // Matches parameters by exact name. Existing [a=1, b=2] overloaded by [b=3, c=4] gives [a=1,
    // b=3, c=4], and a replaced parameter moves to the end: existing [a, b] overloaded by [a']
    // gives [b, a']. existingVector is changed in place, and the overloading entries are shared,
    // not copied.
    for (int i = 0; i < overloadingVector.size(); i++) {
      CTestcaseParam np = overloadingVector.get(i);
      boolean alreadyExists = false;
      for (int j = 0; j < existingVector.size(); j++) {
        CTestcaseParam ep = existingVector.get(j);
        if (np.getName().equals(ep.getName())) {
          alreadyExists = true;
          // The break right after this is needed: without it the loop would keep running over a
          // vector whose elements have shifted down at j and which now ends with the appended
          // entry.
          existingVector.remove(ep);
          existingVector.add(np);
          break;
        }
      }
      if (!alreadyExists) {
        existingVector.add(np);
      }
    }
    return;
  }

  /**
   * Substitutes each parameter's value for its %name% placeholder: "Log in as %user%" becomes "Log
   * in as " followed by the attribute-escaped value of user. Names are passed through
   * escapeStringforRegex, so regex characters in a name match literally. text must be non-null
   * when parameters is non-empty, because replaceAll is called on it.
   */
  public static String replaceTestcaseParams(String text, Vector<CTestcaseParam> parameters) {
    // Null or empty parameters return the text unchanged.
    if (parameters != null && parameters.size() > 0) {
      for (Iterator<CTestcaseParam> it = parameters.iterator(); it.hasNext();) {
        CTestcaseParam param = it.next();

        // Replaces both the plain %name% form and the form whose name is wrapped in the
        // parameter colour font tag. The value is attribute-escaped first. Parameters
        // apply in vector order, so a value holding another parameter's %name% is replaced
        // again by a later one.
        text = text.replaceAll(CTextUtils.escapeStringforRegex("%" + param.getName() + "%"), CTextUtils.escapeStringforRegex(CTextUtils.escapeAttributeString(param.getStringValue())))
            .replaceAll(
                CTextUtils.escapeStringforRegex("%<font color=\"#" + CUtils.getColorHexHtmlRepresentation(IConstantsStyle.COLOR_PARAM) + "\">" + param.getName() + "</font>%"),
                CTextUtils.escapeStringforRegex("<font color=\"#" + CUtils.getColorHexHtmlRepresentation(IConstantsStyle.COLOR_PARAM) + "\">" + CTextUtils.escapeAttributeString(param.getStringValue()) + "</font>"));
      }
    }
    return text;
  }

  /*
   * Methods to print Attributes and Params.
   */

  public void printAttributes(Vector<CTestAttribute> testAttributeVector) {
    this.traceln((short) 3, "+------------------------------------------+");
    this.traceln((short) 3, "|               Test Attributes            |");
    this.traceln((short) 3, "+------------------------------------------+");

    if (testAttributeVector != null) {
      if (testAttributeVector.size() == 0) {
        this.traceln((short) 3, "Test attributes: <none>");
      }
      else {
        this.traceln((short) 3, "Test attributes:");
        for (int i = 0; i < testAttributeVector.size(); i++) {
          CTestAttribute attribute = testAttributeVector.get(i);
          this.traceln((short) 3, "> " + attribute.toString());
        }
      }
    }
    else {
      this.traceln((short) 2, "Null test attributes!");
    }
  }

  /**
   * Uses the same layout and null or empty handling as printAttributes, for testcase parameters.
   */
  public void printParams(Vector<CTestcaseParam> testcaseParamVector) {
    this.traceln((short) 3, "+------------------------------------------+");
    this.traceln((short) 3, "|               Testcase Params            |");
    this.traceln((short) 3, "+------------------------------------------+");

    if (testcaseParamVector != null) {
      if (testcaseParamVector.size() == 0) {
        this.traceln((short) 3, "Test params: <none>");
      }
      else {
        this.traceln((short) 3, "Test params:");
        for (int i = 0; i < testcaseParamVector.size(); i++) {
          CTestcaseParam param = testcaseParamVector.get(i);
          this.traceln((short) 3, "> " + param.toString());
        }
      }
    }
    else {
      this.traceln((short) 2, "Null test params!");
    }
  }

  /**
   * Priority 1 goes to standard error and any other priority to standard output, each prefixed by
   * the priority marker and the descriptor, with no line break added. Priority 1 with descriptor
   * "[run] " and message "oops" prints "!!! [run] oops".
   */
  public void trace(short priority, String message) {
    if (priority == 1) {
      System.err.print(priorityToString(priority) + this.descriptor + message);
    }
    else {
      System.out.print(priorityToString(priority) + this.descriptor + message);
    }
  }

  /**
   * Appends "\n" and delegates, so every traced line ends with that newline whatever the platform
   * line separator is.
   */
  public void traceln(short priority, String message) {
    trace(priority, message + "\n");
  }

  /**
   * Returns "" for null or empty input, and otherwise the same text; 255 is only the buffer's
   * starting capacity, not a length limit.
   */
  protected static String formatComment(String message) {
    if (message == null || message.length() <= 0) {
      return "";
    }

    StringBuffer sb = new StringBuffer(255);
    sb.append(message);
    return sb.toString();
  }

  /**
   * Priority 1 gets "!!! ", 2 gets "*** " and every other value gets four spaces, so all trace
   * prefixes are four characters wide.
   */
  private static String priorityToString(short priority) {
    switch (priority) {
    case 1:
      return "!!! ";
    case 2:
      return "*** ";
    }
    return "    ";
  }

  // Kalistick: if the execution is done in Kalistick, you may automatically add the cookie to the web browser.
  public void addKalistickCookieToTheBrowser(String browserPath) {
    // Runs only when a cookie URL was set and browserPath is non-empty and not the "[None]"
    // choice. browserPath must not be null, because length is called on it. The command line is
    // the quoted browser path, a space, then the URL.
    if (this.kalistickAddCookieUrl != null && this.kalistickAddCookieUrl.length() > 0 && browserPath.length() > 0
        && !browserPath.equals("[None]")) {
      this.traceln((short) 3, "starting the browser on the kalistick URL " + this.kalistickAddCookieUrl
          + " so that the cookie is automatically added to the browser before we start the test...");
      CRunner browserRunner = new CRunner("[add cookie] ",
          CFileUtils.quoteFilePath(browserPath) + " " + this.kalistickAddCookieUrl);
      browserRunner.requestAction((short) 0, (short) -1);
    }
  }

  /*
   * Methods to deal with SUT selection.
   */

  public int getSutId() {
    return this.sutId;
  }

  public String getSutName() {
    return this.sutName;
  }

  public String getSutVersion() {
    return this.sutVersion;
  }

  /**
   * Stays false unless setSutMustBeCreated(true) has been called.
   */
  public boolean getSutMustBeCreated() {
    return sutMustBeCreated;
  }

  /**
   * Base value true; a subclass can override this method to change it.
   */
  public boolean getDefaultTestcaseMustBeCreated() {
    return true;
  }

  /**
   * Each of these setters changes one SUT field, whereas setSutDetails sets all three at once.
   */
  public void setSutId(int sutId) {
    this.sutId = sutId;
  }

  public void setSutName(String sutName) {
    this.sutName = sutName;
  }

  public void setSutVersion(String sutVersion) {
    this.sutVersion = sutVersion;
  }

  public void setSutMustBeCreated(boolean create) {
    this.sutMustBeCreated = create;
  }

  // Attached files to the session message in xStudio.
  public void addSessionMessageAttachment(File file) {
    // Session and testcase attachments share the private helpers below and differ only in the
    // target vector; the deprecated methods further down all act on the testcase vector.
    _addAttachment(file, sessionMessageAttachments);
  }

  // Attached files to the session message in xStudio.
  public void addSessionMessageAttachments(Vector<File> fileVector) {
    _addAttachments(fileVector, sessionMessageAttachments);
  }

  // Attached folder to the session message in xStudio.
  public void addSessionMessageAttachmentFolder(File rootFolder) {
    _addAttachmentFolder(rootFolder, sessionMessageAttachments);
  }

  // Attached files to the session message in xStudio.
  public void deleteSessionMessageAttachments() {
    // Deletes the files from disk but keeps them in the vector; clearSessionMessageAttachments
    // empties it.
    _deleteAttachments(sessionMessageAttachments);
  }

  // Attached files to the session message in xStudio.
  public Vector<File> getSessionMessageAttachments() {
    return sessionMessageAttachments;
  }

  // Attached files to the session message in xStudio.
  public void clearSessionMessageAttachments() {
    _clearAttachments(sessionMessageAttachments);
  }

  // Attached files to the testcase message in xStudio.
  public void addTestcaseMessageAttachment(File file) {
    _addAttachment(file, testcaseMessageAttachments);
  }

  // Attached files to the testcase message in xStudio.
  public void addTestcaseMessageAttachments(Vector<File> fileVector) {
    _addAttachments(fileVector, testcaseMessageAttachments);
  }

  // Attached folder to the testcase message in xStudio.
  public void addTestcaseMessageAttachmentFolder(File rootFolder) {
    _addAttachmentFolder(rootFolder, testcaseMessageAttachments);
  }

  // Attached files to the testcase message in xStudio.
  public void deleteTestcaseMessageAttachments() {
    _deleteAttachments(testcaseMessageAttachments);
  }

  // Attached files to the testcase message in xStudio.
  public Vector<File> getTestcaseMessageAttachments() {
    return testcaseMessageAttachments;
  }

  // Attached files to the testcase message in xStudio.
  public void clearTestcaseMessageAttachments() {
    _clearAttachments(testcaseMessageAttachments);
  }

  // Attached files to the testcase message in xStudio.
  @Deprecated
  public void addAttachment(File file) {
    // Behaves exactly like addTestcaseMessageAttachment.
    _addAttachment(file, testcaseMessageAttachments);
  }

  // Attached files to the testcase message in xStudio.
  @Deprecated
  public void addAttachments(Vector<File> fileVector) {
    _addAttachments(fileVector, testcaseMessageAttachments);
  }

  // Attached folder to the testcase message in xStudio.
  @Deprecated
  public void addAttachmentFolder(File rootFolder) {
    _addAttachmentFolder(rootFolder, testcaseMessageAttachments);
  }

  // Attached files to the testcase message in xStudio.
  @Deprecated
  public void deleteAttachments() {
    _deleteAttachments(testcaseMessageAttachments);
  }

  // Attached files to the testcase message in xStudio.
  @Deprecated
  public Vector<File> getAttachments() {
    return testcaseMessageAttachments;
  }

  // Attached files to the testcase message in xStudio.
  @Deprecated
  public void clearAttachments() {
    _clearAttachments(testcaseMessageAttachments);
  }

  // Adds a file to the given attachments, unless it exceeds the size limit.
  private void _addAttachment(File file, Vector<File> attachments) {
    // Missing paths and directories are ignored without a trace. With a limit of 1000 bytes, a
    // 1500-byte file is refused and traced at priority 1, while a 1000-byte file is accepted. The
    // same file can be added twice, because no duplicate check is made.
    if (file != null && file.exists() && file.isFile()) {
      if (this.maxSizeAttachments != 0 && file.length() > this.maxSizeAttachments) {
        this.traceln((short) 1,
            "attachment not added because it exceeds the limit set by the server configuration: " + file.length() + " > "
                + this.maxSizeAttachments + " (bytes)");
      }
      else {
        attachments.add(file);
      }
    }
  }

  // Adds files to the given attachments.
  private void _addAttachments(Vector<File> fileVector, Vector<File> attachments) {
    // fileVector must be non-null, and each of its files goes through the same existence and size
    // checks.
    for (int i = 0; i < fileVector.size(); i++) {
      _addAttachment(fileVector.get(i), attachments);
    }
  }

  // Recursively adds the files of a folder to the given attachments.
  private void _addAttachmentFolder(File rootFolder, Vector<File> attachments) {
    // Descends every subdirectory and passes each non-directory entry to _addAttachment. A path
    // that is not a directory, the root included, is treated as a single file, so passing one
    // plain file also works.
    if (rootFolder.isDirectory()) {
      String[] fileNameVector = rootFolder.list();
      for (int i = 0; i < fileNameVector.length; i++) {
        _addAttachmentFolder(new File(rootFolder, fileNameVector[i]), attachments);
      }
    }
    else {
      // Traced at priority 1 before the existence and size checks, so a file that is missing or
      // then refused is announced here as well.
      traceln((short) 1, "Adding attachment \"" + rootFolder + "\"...");
      _addAttachment(rootFolder, attachments);
    }
  }

  // Deletes the files of the given attachments from disk.
  private void _deleteAttachments(Vector<File> attachments) {
    // Removes the files from disk one by one; a failed delete is traced and the loop carries on.
    // The vector keeps its entries, so a clear is needed afterwards to empty it.
    for (int i = 0; i < attachments.size(); i++) {
      File file = (File) attachments.get(i);
      if (file.exists() && file.isFile()) {
        this.traceln((short) 3, "deleting attachment " + file);
        try {
          if (!file.delete()) {
            this.traceln((short) 1, "delete failed (" + file + ")");
          }
        }
        catch (Exception e) {
          this.traceln((short) 1, "delete failed (" + file + "): " + e.getMessage());
        }
      }
      else {
        this.traceln((short) 2, "attachment " + file + " does NOT exist !");
      }
    }
  }

  // Empties the given attachments.
  private void _clearAttachments(Vector<File> attachments) {
    // Empties the vector without touching the files on disk.
    attachments.removeAllElements();
  }
}
