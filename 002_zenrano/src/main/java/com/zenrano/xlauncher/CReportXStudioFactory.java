package com.zenrano.xlauncher;

import com.zenrano.xagent.CTestExecution;
import com.zenrano.xagent.CTestcaseExecution;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;
import com.zenrano.xcommon.type.descriptor.CDefectDescriptor;
import com.zenrano.xcommon.type.descriptor.CNameAndValueDescriptor;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xstudio.sql.tree.descriptor.CRequirementDescriptor;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

//***************************************************************************************
/**
 *      This class generates the XStudio report
 *
 */
public class CReportXStudioFactory implements IReportFactory, IConstantsResults
{
  //-----------------------------------------------------------------------------------------------
  /** the tags to trace */
  static final String  TRACE_HEADER   = "    {zenrano factory }  ";
  //-----------------------------------------------------------------------------------------------
  /** the launcher */
  private final CLauncher                     launcher ;
  /** test results, as a hashtable */
  private final HashMap<Integer, Short>       testResults ;
  /** testcases results, as a hashtable */
  private final HashMap<Integer, Short>       testcaseResults;
  /** testcases messages, as hashtable of strings */
  private final HashMap<Integer, String>      testcaseMessages;
  /** the agent id */
  private final String                        agentId;
  /** the agent name */
  private final String                        agentName;
  /** the test execution vector */
  private final Vector<CTestExecution>        testExecutionVector;
  //-------------------------------------------------------------------------
  /** full constructor
   *
   *  @param  launcher          a reference to launcher
   *  @param  testResults       test results, as a hashtable
   *  @param  testcaseResults   testcases results, as a hashtable
   *  @param  testcaseMessages testcases messages, as hashtable of strings
   *  @param  agentId           the agent id
   *  @param  agentName         the agent's name
   */
  public CReportXStudioFactory
                        (
                          CLauncher                   launcher,
                          HashMap<Integer, Short>     testResults,
                          HashMap<Integer, Short>     testcaseResults,
                          HashMap<Integer, String>    testcaseMessages,
                          String                      agentId,
                          String                      agentName
                        )
  {
    this.launcher             = launcher;
    this.testResults          = testResults;
    this.testcaseResults      = testcaseResults;
    this.testcaseMessages     = testcaseMessages;
    this.agentId              = agentId ;
    this.agentName            = agentName ;
    // This keeps the launcher's own vector, not a copy, so the report lists the tests the vector
    // holds when generateReport runs. A null launcher throws NullPointerException here.
    this.testExecutionVector  = launcher.testExecutionVector ;

    // info
    System.err.println("- - -  test results     : " + testResults);
    // These diagnostics go to stderr and print the maps through their toString, before any report
    // is built.
    System.err.println("- - -  test attributes  : " + launcher.testAttributeValuesHashMap);
    System.err.println("- - -  test bugs        : " + launcher.testDefectsInCurrentSessionHashtable);
    System.err.println("- - -  testcase results : " + testcaseResults);
    System.err.println("- - -  testcase messages: " + testcaseMessages);
    System.err.println("- - -  testcase params  : " + launcher.testcaseParamValuesHashMap);
  }
  //-----------------------------------------------------------------------------------------------
// interface IReportFactory
  //-----------------------------------------------------------------------------------------------
  /** Generate a formatted XML report about the session tests
   *
   *  @return the report
   */
  @Override
  public String generateReport()
  {
    //--- info
    System.out.println("generating XStudio factory report...");

    //--- init
    final StringBuffer reportBuffer = new StringBuffer();

    //--- doc header ---
    reportBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n") ;

    //--- start tag: "reports"
    reportBuffer.append("<reports date=\"" + CCalendarUtils.getCurrentTime() + "\">\n");

    //--- start tag: "campaignsession"
    reportBuffer.append("   <campaignsession id=\"" + launcher.campaignSessionId + "\" name=\"" + CTextUtils.escapeAttributeString(launcher.campaignSessionName) + "\">\n");

    //--- SUT
    reportBuffer.append("      <sut id=\"" + launcher.getSutId() + "\" name=\"" + CTextUtils.escapeAttributeString(launcher.getSutName()) + "\" version=\"" + CTextUtils.escapeAttributeString(launcher.getSutVersion()) + "\"/>\n");

    //--- operator
    reportBuffer.append("      <operator name=\"" + CTextUtils.escapeAttributeString(launcher.getOperatorName()) + "\"/>\n");

    //--- agent
    reportBuffer.append("      <agent id=\"" + agentId + "\" name=\"" + CTextUtils.escapeAttributeString(agentName) + "\"/>\n");

    //--- Custom fields
    reportBuffer.append(encodeCustomFields("boolean", launcher.sutBooleanCustomFieldsVector));
    // Custom fields always come in the order boolean, string, integer, string_choice, html. Tests
    // and testcases below use the same order.
    reportBuffer.append(encodeCustomFields("string", launcher.sutStringCustomFieldsVector));
    reportBuffer.append(encodeCustomFields("integer", launcher.sutIntegerCustomFieldsVector));
    reportBuffer.append(encodeCustomFields("string_choice", launcher.sutStringChoiceCustomFieldsVector));
    reportBuffer.append(encodeCustomFields("html", launcher.sutHtmlCustomFieldsVector));

    //--- start tag: "configurations" ---
    reportBuffer.append("      <configurations>\n");

    final Enumeration formNamesEnum = launcher.getFormNameList();

    //-- loop on all the forms ---
    while(formNamesEnum.hasMoreElements())
    {
      final String formName = (String)formNamesEnum.nextElement();
      reportBuffer.append("         <form name=\"" + CTextUtils.escapeAttributeString(formName) + "\">");

      //--- loop on all the instances of the current form ---
      final int nbInstances = launcher.getNbFormsWithName(formName);
      // Each instance of a form repeats every parameter of that form, with the type and value
      // looked up by instance index. Two instances of a form with three parameters give six
      // formItem elements.
      for(int formInstanceIndex = 0; formInstanceIndex < nbInstances; formInstanceIndex++)
      {
        //--- loop on params of form instance ------------------
        final Enumeration paramNames = launcher.getParamNameList(formName);
        // The name enumeration is fetched again for each instance because an Enumeration can only
        // be walked once.
        while(paramNames.hasMoreElements())
        {
          //--- get then encode the name/value pair ---
          final String  paramName   = (String)paramNames.nextElement();
          final String  paramType   = launcher.getParamType(formName, paramName, formInstanceIndex);
          final String  paramValue  = launcher.getParamValue(formName, paramName, formInstanceIndex);

          reportBuffer.append("            <formItem type=\"" + paramType + "\" name=\"" + CTextUtils.escapeAttributeString(paramName) + "\" value=\"" + CTextUtils.escapeAttributeString(paramValue) + "\"/>");
        }
      }

      //--- end tag: "form" ---
      reportBuffer.append("         </form>");
    }

    //--- end tag: "configurations" ---
    reportBuffer.append("      </configurations>\n");

    //--------------------------------------------------------------

    //--- loop on all tests ---
    for(int testIndex = 0; testIndex < testExecutionVector.size(); testIndex++)
    {
      //--- get the test instance ---
      final CTestExecution testExecution = testExecutionVector.get(testIndex) ;
      Short currentTestResult = testResults.get(testExecution.getId()) ;
      // A test with no entry in testResults is reported with status 0 instead of failing on a null
      // unbox.
      if (currentTestResult == null) currentTestResult = Short.valueOf((short) 0) ;


      //--- start tag: "test" ---
      reportBuffer.append("         <test id=\"" + testExecution.getId() + "\" name=\"" + CTextUtils.escapeAttributeString(testExecution.getName())+ "\" status=\"" + currentTestResult + "\">\n") ;
      reportBuffer.append("            <attributes>\n") ;
      // A test with no attribute entry still gets an empty attributes element, because the encoder
      // returns an empty string for null.
      reportBuffer.append(encodeTestAttributes(launcher.testAttributeValuesHashMap.get(Integer.valueOf(testExecution.getId())))) ;
      reportBuffer.append("            </attributes>\n") ;
      reportBuffer.append("            <defects>\n") ;
      // One pass per bug-tracking connector.
      for(int connectorIndex = 0; connectorIndex < launcher.nbBugTrackingConnectors; connectorIndex++)
      {
        // cId carries bugTrackingType[connectorIndex] and cIndex the loop index, so connector 0 of
        // type 2 gives cId="2" cIndex="0". A test with no defects on a connector gets a null
        // vector, which encodes to nothing.
        reportBuffer.append(encodeTestDefects (
                                                launcher.bugTrackingType[connectorIndex],
                                                connectorIndex,
                                                launcher.testDefectsInCurrentSessionHashtable[connectorIndex].get(Integer.valueOf(testExecution.getId()))
                                              )
                           ) ;
      }
      reportBuffer.append("            </defects>\n") ;
      // Element text is escaped with the attribute escaper, the same as attribute values.
      reportBuffer.append("            <prerequisites>" + CTextUtils.escapeAttributeString(launcher.testPrerequisiteLinkedHashMap.get(Integer.valueOf(testExecution.getId()))) + "</prerequisites>\n") ;
      reportBuffer.append("            <description>" + CTextUtils.escapeAttributeString(launcher.testDescriptionLinkedHashMap.get(Integer.valueOf(testExecution.getId()))) + "</description>\n") ;
      // Each lookup is by boxed test id. A test with no fields of a type gets null, which
      // encodeCustomFields turns into an empty string.
      reportBuffer.append(encodeCustomFields("boolean", launcher.testBooleanCustomFieldsHashtable.get(Integer.valueOf(testExecution.getId())))) ;
      reportBuffer.append(encodeCustomFields("string", launcher.testStringCustomFieldsHashtable.get(Integer.valueOf(testExecution.getId())))) ;
      reportBuffer.append(encodeCustomFields("integer", launcher.testIntegerCustomFieldsHashtable.get(Integer.valueOf(testExecution.getId())))) ;
      reportBuffer.append(encodeCustomFields("string_choice", launcher.testStringChoiceCustomFieldsHashtable.get(Integer.valueOf(testExecution.getId())))) ;
      reportBuffer.append(encodeCustomFields("html", launcher.testHtmlCustomFieldsHashtable.get(Integer.valueOf(testExecution.getId())))) ;

      //--- loop on all testcases of current test ---
      final Vector testcaseExecutionVector = testExecution.getTestcaseExecutionVector();
      // The vector is raw, so each element is cast. Any element that is not a CTestcaseExecution
      // throws ClassCastException.
      for(int testcaseIndex = 0; testcaseIndex < testcaseExecutionVector.size(); testcaseIndex++)
      {
        //--- get the testcase ---
        final CTestcaseExecution testcaseExecution = (CTestcaseExecution)testcaseExecutionVector.get(testcaseIndex);

        //--- get testcase result ---
        Short currentTestcaseResult = testcaseResults.get(testcaseExecution.getId());
        // Same rule as for tests: a testcase with no recorded result is written with status 0.
        if(currentTestcaseResult == null) currentTestcaseResult = Short.valueOf((short) 0) ;

        //--- start tag: "testcase" ---
        reportBuffer.append("            <testcase id=\"" + testcaseExecution.getId() + "\" name=\"" + CTextUtils.escapeAttributeString(testcaseExecution.getName()) + "\" status=\"" + currentTestcaseResult + "\">\n");
        reportBuffer.append("               <params>\n") ;
        // A testcase with no parameter entry produces an empty params element.
        reportBuffer.append(encodeTestcaseParams(launcher.testcaseParamValuesHashMap.get(Integer.valueOf(testcaseExecution.getId())))) ;
        reportBuffer.append("               </params>") ;
        reportBuffer.append(encodeCustomFields("boolean", launcher.testcaseBooleanCustomFieldsHashtable.get(Integer.valueOf(testcaseExecution.getId())))) ;
        reportBuffer.append(encodeCustomFields("string", launcher.testcaseStringCustomFieldsHashtable.get(Integer.valueOf(testcaseExecution.getId())))) ;
        reportBuffer.append(encodeCustomFields("integer", launcher.testcaseIntegerCustomFieldsHashtable.get(Integer.valueOf(testcaseExecution.getId())))) ;
        reportBuffer.append(encodeCustomFields("string_choice", launcher.testcaseStringChoiceCustomFieldsHashtable.get(Integer.valueOf(testcaseExecution.getId())))) ;
        reportBuffer.append(encodeCustomFields("html", launcher.testcaseHtmlCustomFieldsHashtable.get(Integer.valueOf(testcaseExecution.getId())))) ;
        reportBuffer.append("               <description>" + CTextUtils.escapeAttributeString(launcher.testcaseDescriptionLinkedHashMap.get(Integer.valueOf(testcaseExecution.getId()))) + "</description>\n") ;

        //--- append the testcase messages as they are ---
        if((testcaseMessages != null) && (testcaseMessages.get(testcaseExecution.getId()) != null))
        {
          // Messages are appended as they are, without escaping, so each stored message must
          // already be well-formed XML or the whole report stops parsing. The null check above
          // uses the same id key, boxed automatically.
          reportBuffer.append(testcaseMessages.get(Integer.valueOf(testcaseExecution.getId()))) ;
        }

        //--- end tag: "testcase" ---
        reportBuffer.append("            </testcase>\n");
      }

      //--- end tag: "test" ---
      reportBuffer.append("         </test>\n");
    }

    //--- end tag: "campaignsession"
    reportBuffer.append("   </campaignsession>\n");

    //--- end tag: "reports"
    reportBuffer.append("</reports>");

    //--- info ---
    System.out.println("---------------------------------");
    // The full report is echoed to stdout. toString is called again for the return value, so the
    // text is built twice.
    System.out.println("report: "  +  reportBuffer.toString());
    System.out.println("---------------------------------");

    //--- return report ---
    return reportBuffer.toString();
  }
  //-----------------------------------------------------------------------------------------------
  /** Encode a CNameAndValue vector into an xml string
   *
   * @param type  the type of the custom field
   * @param fields  vector containing all the 'custom fields' pair names/value
   * @return the encoded xml string
  */
  private String encodeCustomFields(String type, Vector<CNameAndValueDescriptor> fields)
  {
    //--- check the vector ---
    if(fields == null) return "" ;

    //--- init ---
    StringBuffer fieldBuffer = new StringBuffer();

    // A null vector has already returned an empty string. An empty vector also gives an empty
    // string, so nothing is written for a type with no fields.
    for(CNameAndValueDescriptor field:fields)
    {
      // Name and value are escaped. Type is written as passed, and every caller passes a fixed
      // literal.
      fieldBuffer.append("               <customField type=\"" + type + "\" name=\"" + CTextUtils.escapeAttributeString(field.name) + "\" value=\"" + CTextUtils.escapeAttributeString(field.value) + "\"/>\n") ;
    }

    //--- end ---
    return fieldBuffer.toString();
  }
  //-----------------------------------------------------------------------------------------------
  /** Encode a test attributes into a string that conforms to the XStudio 'attribute' xml.
   *
   *  @param   attributeVector vector containing all the attribute name/value pairs
   *  @return  the encoded xml string
  */
  private static String encodeTestAttributes(Vector<CTestAttribute> attributeVector)
  {
    // A null vector yields an empty string, so the caller's attributes wrapper still closes
    // properly.
    if(attributeVector == null) return "" ;

    //--- encode ---
    StringBuffer reportBuffer = new StringBuffer();
    for (CTestAttribute testAttribute:attributeVector)
    {
      // Each attribute is written through its string form, so the report does not carry the
      // attribute's type.
      reportBuffer.append("               <attribute name=\"" + CTextUtils.escapeAttributeString(testAttribute.getName()) + "\" value=\"" + CTextUtils.escapeAttributeString(testAttribute.getStringValue()) + "\"/>\n") ;
    }
    return reportBuffer.toString() ;
  }
  //-----------------------------------------------------------------------------------------------
  /** Encode a test defects into a string that conforms to the XStudio 'defect' xml.
   *
   *  @param defectVector vector containing all the defect description records
   *  @return  the encoded xml string
  */
  public static String encodeTestDefects(int connectorId, int connectorIndex, Vector<CDefectDescriptor> defectVector)
  {
    // Null yields an empty string, which leaves the connector's share of the defects element
    // empty.
    if(defectVector == null) return "" ;

    //--- encode ---
    StringBuffer reportBuffer = new StringBuffer();
    for (CDefectDescriptor defect:defectVector)
    {
      // Only key, name and url are escaped. The numeric and status fields go in through plain
      // concatenation. For example, defect id 7 on connector 0 of type 2 starts as <defect cId="2"
      // cIndex="0" id="7".
      reportBuffer.append("<defect" + " cId=\"" + connectorId + "\" " + " cIndex=\"" + connectorIndex + "\" " + "id=\"" + defect.id + "\" " + "key=\"" + CTextUtils.escapeAttributeString(defect.key) + "\" " + "name=\"" + CTextUtils.escapeAttributeString(defect.name) + "\" " + "status=\"" + defect.status + "\" " + "priority=\"" + defect.priority + "\" " + "severity=\"" + defect.severity + "\" " + "projectId=\"" + defect.projectId + "\" " + "url=\"" + CTextUtils.escapeAttributeString(defect.url) + "\" " + "/>\n") ;
    }
    return reportBuffer.toString() ;
  }
  //-----------------------------------------------------------------------------------------------
  /** Encode a defect requirements into a string that conforms to the XStudio 'requirement' xml.
   *
   * @param requirementVector vector containing all the requirement description records
   * @return  the encoded xml string
  */
  public static String encodeDefectRequirements(int connectorId, int connectorIndex, Vector<CRequirementDescriptor> requirementVector)
  {
    // Null yields an empty string, mirroring encodeTestDefects.
    if(requirementVector == null) return "" ;

    //--- encode ---
    StringBuffer reportBuffer =  new StringBuffer();
    for (CRequirementDescriptor requirement:requirementVector)
    {
      // Same layout as a defect element, with risk in place of severity. Only key, name and url
      // are escaped.
      reportBuffer.append("<requirement" + " cId=\"" + connectorId + "\" "+ " cIndex=\"" + connectorIndex + "\" " + "id=\"" + requirement.id + "\" " + "key=\"" + CTextUtils.escapeAttributeString(requirement.key) + "\" " + "name=\"" + CTextUtils.escapeAttributeString(requirement.name) + "\" " + "status=\"" + requirement.status + "\" " + "priority=\"" + requirement.priority + "\" " + "risk=\"" + requirement.risk + "\" " + "projectId=\"" + requirement.projectId + "\" " + "url=\"" + CTextUtils.escapeAttributeString(requirement.url) + "\" " + "/>\n") ;
    }
    return reportBuffer.toString() ;
  }
  //-----------------------------------------------------------------------------------------------
  /** Encode testcase parameters as an xml string.
   *
   *  @param paramVector vector containing all the parameter name/value pairs
   *  @return the encoded xml string
  */
  private static String encodeTestcaseParams(Vector<CTestcaseParam> paramVector)
  {
    // Null yields an empty string, so the params wrapper stays balanced.
    if(paramVector == null) return "" ;

    //--- encode ---
    StringBuffer reportBuffer = new StringBuffer();
    for (CTestcaseParam testcaseParam:paramVector)
    {
      // The value is written in its string form. Both name and value are escaped.
      reportBuffer.append("               <param name=\"" + CTextUtils.escapeAttributeString(testcaseParam.getName()) + "\" value=\"" + CTextUtils.escapeAttributeString(testcaseParam.getStringValue()) + "\"/>\n") ;
    }
    return reportBuffer.toString() ;
  }
}
