package com.zenrano.xagent;

import java.util.Hashtable;

import org.json.JSONObject;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * One testcase of a test execution, with its position in the test, its completion flags and its
 * additional information.
 */
public class CTestcaseExecution 
{

	//=================================================== INSTANCE VARIABLES
	/** ID of the testcase. */
	private final int id;

	/** human-readable name of the testcase. */
	private final String name;
	
	/** order-index position in test. */
	private final int index;
	
	/** is development completed flag. */
	private final boolean devCompleted;
	
	/** is authorised for use flag. */
	private final boolean authCompleted;
	
	/** additionalInfo field for this testcase. */
	private String additionalInfo;
	
		
	//======================================================= CONSTRUCTORS
	/** build an TestcaseExecution object using the supplied raw data. */
	public CTestcaseExecution(int id, String name, int index, boolean devCompleted, boolean authCompleted)
	{
		this.id = id;
		this.name = name;
		this.index = index;
		this.devCompleted = devCompleted;
		this.authCompleted = authCompleted;
		this.additionalInfo = "";
	}
	
	/** build an TestcaseExecution object using the supplied DOM node. */
	public CTestcaseExecution(Node domNode)
	{
		NamedNodeMap attrs = domNode.getAttributes();
		// All five attributes must be present; a missing one throws NullPointerException. Any flag
		// value other than "true", ignoring case, yields false.
		this.id = Integer.parseInt(attrs.getNamedItem("id").getNodeValue());
		this.name = attrs.getNamedItem("name").getNodeValue();
		this.index = Integer.parseInt(attrs.getNamedItem("index").getNodeValue());
		this.devCompleted = Boolean.parseBoolean(attrs.getNamedItem("devCompleted").getNodeValue());
		this.authCompleted = Boolean.parseBoolean(attrs.getNamedItem("authCompleted").getNodeValue());
		this.additionalInfo = "";
	}

	/** build an TestcaseExecution object using the supplied JSON object. */
	public CTestcaseExecution(JSONObject jsonObject)
	{
		// Numbers and flags are read as strings; additionalInfos must exist, which the test-level
		// JSON constructor ensures before calling this.
		this.id = Integer.parseInt(jsonObject.getString("id"));
		this.name = jsonObject.getString("name");
		this.index = Integer.parseInt(jsonObject.getString("index"));
		this.devCompleted = jsonObject.getString("devCompleted").equalsIgnoreCase("true");
		this.authCompleted = jsonObject.getString("authCompleted").equalsIgnoreCase("true");
		this.additionalInfo = jsonObject.getString("additionalInfos");
	}
	
	//===================================================== PUBLIC METHODS
	/** 
	 * Updates all fields that are/can be overwritten by enduser, such as Additional Information for Test result in Testcase under this testcaseExecution.
	 * @param hIdToAdditionalInfo hastable of testcaseId -> additionalInformationForTestResult
	 */
	public void updateAdditionalInfos(Hashtable<Integer,String> hIdToAdditionalInfo)
	{
		// An absent id resets the field to an empty string, so an earlier value never survives an
		// update for a testcase missing from the map.
		if((String)hIdToAdditionalInfo.get(this.id) != null)
		{
			this.additionalInfo = (String)hIdToAdditionalInfo.get(this.id);
		}
		else
		{
			this.additionalInfo = "";
		}
	}	
	
	
	//===================================================== GETTERS
	public int getId()
	{
		return this.id;
	}
	
	public String getName()
	{
		return this.name;
	}

	public int getIndex()
	{
		return this.index;
	}

	public String getAdditionalInfo()
	{
		return this.additionalInfo;
	}

	public boolean isDevCompleted()
	{
		return this.devCompleted;
	}

	public boolean isAuthCompleted()
	{
		return this.authCompleted;
	}

	public String toString()
	{
		return "   > "+this.index+" - "+this.name+" ("+this.id+") dev="+this.devCompleted+" auth="+this.authCompleted+" {"+additionalInfo+"}";
	}

}
