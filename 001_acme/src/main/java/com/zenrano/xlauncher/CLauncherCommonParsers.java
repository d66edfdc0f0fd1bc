/*
 * Reads a JUnit-style XML result file and turns one named testcase into a CReturnStatus, appending
 * CExecutionStep entries to the caller's steps vector as it goes. Every exit returns a status
 * built on that same vector. An unreadable file or a missing testcase gives 2. Otherwise the
 * result comes from the testcase's child elements.
 */
package com.zenrano.xlauncher;

import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.utils.CCalendarUtils;

import java.io.File;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Result file parsers shared by the launchers.
 */
public class CLauncherCommonParsers
{
	/**
	 * Finds the testcase named testcaseName (and of class className unless it is null) in a JUnit XML
	 * result file and turns it into a return status: failure or error gives 2, skipped 0, else 1.
	 */
	public static CReturnStatus parseJUnitXmlFile(File resultFile, String className, String testcaseName, Vector<CExecutionStep> steps)
	{
		// When createXMLDoc gives no document, the method stops with status 2 before any testcase
		// lookup.
		Document xmlDoc = CXmlDocumentFactory.createXMLDoc(resultFile);
		if (xmlDoc == null)
		{
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "run: invalid result file " + resultFile));
			return new CReturnStatus((short)2, steps);
		}
		NodeList testcaseNodeList = CXmlDocumentFactory.getNodeList(xmlDoc, "testcase");
		for (int i = 0; i < testcaseNodeList.getLength(); i++)
		{
			Element testcaseNode = (Element)testcaseNodeList.item(i);
			// The name must match exactly, and the classname is checked only when className is
			// non-null, so a null className takes the first testcase of that name in document
			// order. Only that first match is used, because the loop returns from inside.
			if (!testcaseNode.getAttribute("name").equals(testcaseName) || (className != null && !testcaseNode.getAttribute("classname").equals(className)))
				continue;
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)8, "execution time: " + testcaseNode.getAttribute("time")));
			// The result starts at 1 and only moves away from it. With <skipped/><failure/>,
			// skipped sets 0 and failure then sets 2. With <failure/><skipped/>, the result stays
			// 2 because skipped needs result 1. Each failure or error child adds its own step.
			short result = 1;
			NodeList children = testcaseNode.getChildNodes();
			for (int j = 0; j < children.getLength(); j++)
			{
				Node child = children.item(j);
				// Text and whitespace nodes between the child tags are skipped, so getNodeName
				// only sees element names.
				if (child.getNodeType() != Node.ELEMENT_NODE)
					continue;
				String kind = child.getNodeName();
				if (kind.equals("failure") || kind.equals("error"))
				{
					result = 2;
					steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "Testcase " + kind + ": " + ((Element)child).getAttribute("message")));
				}
				else if (kind.equals("skipped") && result == 1)
				{
					result = 0;
					steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)8, "Testcase skipped " + ((Element)child).getAttribute("message")));
				}
			}
			// The pass step is added only when no failure, error or skipped child was seen.
			if (result == 1)
				steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)1, "Testcase passed"));
			return new CReturnStatus(result, steps);
		}
		// This is reached when no testcase matched, including a file with no testcase elements at
		// all.
		steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short)2, "run: couldn't find the testcase [" + testcaseName + "] in " + resultFile));
		return new CReturnStatus((short)2, steps);
	}
}
