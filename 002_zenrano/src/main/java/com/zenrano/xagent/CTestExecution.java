package com.zenrano.xagent;

import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.utils.CConversionUtils;

import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A test of an execution with its testcases in order, built from raw values, a DOM node or a JSON
 * object.
 */
public class CTestExecution 
{

	//=================================================== INSTANCE VARIABLES
	/** ID of the test. */
	private final int id;

	/** Human-readable name of the test (= file name). */
	private final String name;

	/** Path of the test in tree. */
	private final String treePath;

	/** Canonical path of the test. */
	private String canonicalPath;

	/** additional infos about the test. */
	private String additionalInfo;

	/** vector of all testcases. */
	private Vector<CTestcaseExecution> testcaseExecutionVector;


	//======================================================= CONSTRUCTORS
	/** build an TestExecution object using the supplied raw test data. */
	public CTestExecution(int id, String name, String path)
	{
		this.id = id;
		this.name = name;
		this.treePath = path;
		this.canonicalPath = "";
		this.additionalInfo = "";
		this.testcaseExecutionVector = new Vector<CTestcaseExecution>();
	}

	/** build an TestExecution object using the supplied DOM node. */
	public CTestExecution(Node domNode)
	{
		NamedNodeMap attrs = domNode.getAttributes();
		// The id, name and treePath attributes must all be present; a missing one throws
		// NullPointerException and a non-numeric id throws NumberFormatException.
		this.id = Integer.parseInt(attrs.getNamedItem("id").getNodeValue());
		this.name = attrs.getNamedItem("name").getNodeValue();
		this.treePath = attrs.getNamedItem("treePath").getNodeValue();
		this.canonicalPath = "";
		this.additionalInfo = "";
		
		this.testcaseExecutionVector = new Vector<CTestcaseExecution>();

		// add each testcase...
		NodeList domNodeList = CXmlDocumentFactory.getNodeObjListFromXPath(domNode, "testcase");
		for (int i=0; i<domNodeList.getLength(); i++)
		{
			this.addTestcaseExecution(domNodeList.item(i));
		}
	}

	/** build an TestExecution object using the supplied JSON object. */
	public CTestExecution(JSONObject jsonObject, Hashtable<Integer,String> hTestcaseIdToAdditionalInfo)
	{
		// These reads sit outside the try block, so a missing or malformed field aborts
		// construction; the id is expected as a numeric string.
		this.id = Integer.parseInt(jsonObject.getString("id"));
		this.name = jsonObject.getString("name");
		this.treePath = jsonObject.getString("treePath");
		this.canonicalPath = jsonObject.getString("canonicalPath");
		this.additionalInfo = jsonObject.getString("additionalInfos");
		
		this.testcaseExecutionVector = new Vector<CTestcaseExecution>();
		try
		{
			// A missing testcase key throws JSONException, caught below, which leaves the test
			// with no testcases.
			Object object = jsonObject.get("testcase");
			if(object != null)
			{
				JSONArray array = CConversionUtils.jsonConvertToArrayIfNeeded(object);
		        if(array == null)
		        {
		        	System.out.println("Unexpected testcase!");
		        }
		        for(int i=0; array != null && i < array.length(); i++)
		        {
		        	JSONObject jsonTestcaseObject = array.getJSONObject(i);
		        	int testcaseId = jsonTestcaseObject.getInt("id");

		        	// Overwrite the correct/latest version of /additionalInfo/...
		        	if(hTestcaseIdToAdditionalInfo.get(testcaseId) != null)
		        	{
		        		jsonTestcaseObject.put("additionalInfos", (String)hTestcaseIdToAdditionalInfo.get(testcaseId));
		        	}
		        	else
		        	{
		        		jsonTestcaseObject.put("additionalInfos", "");
		        	}
		        	
		        	this.addTestcaseExecution(jsonTestcaseObject);
		        }
			}
		}
		catch(JSONException jsone)
		{
			System.err.println("JSONException occured! "+jsone);
		}
		catch(Exception e)
		{
			System.err.println("Exception occured! "+e);
		}
	}

	
	//===================================================== PUBLIC METHODS
	/** 
	 * Updates all fields that are/can be overwritten by enduser, such as Canonical Path, Additional Information and Additional Information for Test result in Testcase under this testExecution.
	 * @param hIdToCanonicalPath hastable of testId -> canonicalPath
	 * @param hIdToAdditionalInfo hastable of testId -> additionalInformation
	 * @param testcaseAdditionalInfosHashtable hastable of testcaseId -> additionalInformationForTestResult
	 */
	public void updateAdditionalInfos(Hashtable<Integer,String> hIdToCanonicalPath, Hashtable<Integer,String> hIdToAdditionalInfo, Hashtable<Integer,String> testcaseAdditionalInfosHashtable)
	{
		// An id absent from either map sets the field to null, unlike the testcase update, which
		// falls back to an empty string.
		this.canonicalPath = hIdToCanonicalPath.get(this.id);
		this.additionalInfo = hIdToAdditionalInfo.get(this.id);
		
		for (int i=0; i<this.testcaseExecutionVector.size(); i++)
		{
			// Update all testcaseExecution within the testExecution (that is a testcase-in-execution view...)
			((CTestcaseExecution)this.testcaseExecutionVector.get(i)).updateAdditionalInfos(testcaseAdditionalInfosHashtable);
		}
	}

	/** add a TestcaseExecution object using the supplied DOM node. */
	public void addTestcaseExecution(Node domNode)
	{
		this.testcaseExecutionVector.add(new CTestcaseExecution(domNode));
	}	

	/** add a TestcaseExecution object using the supplied JSON object. */
	public void addTestcaseExecution(JSONObject jsonObject)
	{
		this.testcaseExecutionVector.add(new CTestcaseExecution(jsonObject));
	}	
	
	/** add a TestcaseExecution object using the supplied raw testcase data. */
	public void addTestcaseExecution(int id, String name, int index, boolean dev, boolean auth)
	{
		this.testcaseExecutionVector.add(new CTestcaseExecution(id, name, index, dev, auth));
	}	
	
	/** set the entire testcase Vector attribute param. */
	public void setTestcaseExecutionVector(Vector<CTestcaseExecution> vector)
	{
		// The vector is stored as given, not copied, so later changes by the caller show up here.
		this.testcaseExecutionVector = vector;
	}	

	/** return a printable representation of this object. */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("* "+canonicalPath+" ("+id+") "+name+" {"+additionalInfo+"} ["+treePath+"]");
    	sb.append("\n");
		for(int i=0; i<this.testcaseExecutionVector.size(); i++)
		{
			sb.append((CTestcaseExecution)this.testcaseExecutionVector.get(i));
			// Testcases are separated by newlines with no trailing newline.
			if(i<this.testcaseExecutionVector.size()-1)
			{
		    	sb.append("\n");
			}
		}
		return sb.toString();
	}


	
	//===================================================== GETTERS
	public int getNbTestcases()
	{
		return this.testcaseExecutionVector.size();
	}

	public int getId()
	{
		return id;
	}

	public String getCanonicalPath()
	{
		return this.canonicalPath;
	}

	public String getTreePath()
	{
		return treePath;
	}

	public String getName()
	{
		return name;
	}

	public String getAdditionalInfo()
	{
		return additionalInfo;
	}

	public Vector<CTestcaseExecution> getTestcaseExecutionVector()
	{
		return testcaseExecutionVector;
	}

}
