/*
 * Maps status ids to names, localized labels and colors. The status list is read as XML from the
 * select engine once, when the class is first loaded, and the id and name attributes of each
 * list/object element fill two lookup maps. A repeated id or name keeps the last entry.
 */
package acme;

import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;

import java.awt.Color;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class StatusCodes implements ReportExportable, IConstants
{
	private static HashMap idToName = new HashMap();
	private static HashMap nameToId = new HashMap();
	
	static
	{
		Document statusObj = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getStatusListXml());
		NodeList nodeList = CXmlDocumentFactory.getNodeObjListFromXPath(statusObj, "list/object");
		
		for (int i=0; i<nodeList.getLength();i++)
		{
			NamedNodeMap attrs = nodeList.item(i).getAttributes();
			
			// A non-numeric id makes Short.parseShort throw, which aborts class initialization.
			idToName.put(Short.parseShort(attrs.getNamedItem("id").getNodeValue()), attrs.getNamedItem("name").getNodeValue());
			nameToId.put(attrs.getNamedItem("name").getNodeValue(), Short.parseShort(attrs.getNamedItem("id").getNodeValue()));
		}
	}

	/**
	 * Only ids 10 and 30 get localized labels; any other id, for example 20, gets the placeholder
	 * text.
	 */
	public static String getStatusLabel(short statusId)
	{
		switch (statusId)
		{
			case 10: return AppContext.localization.getTerm("absence.status.New");
			case 30: return AppContext.localization.getTerm("absence.status.Approved");
			default: return "???status???";
		}
	}
	
	/**
	 * Returns null for any id other than 10 and 30, so callers must handle a missing color.
	 */
	public static Color getStatusColor(short statusId)
	{
		Color result = null;
		
		switch (statusId)
		{
			case 10: result = IConstantsStyle.COLOR_STATUS_NEW; break;
			case 30: result = IConstantsStyle.COLOR_STATUS_APPROVED; break;
			default:
				break;
		}
		return result;
	}

	public static String getStatusName(short statusId)
	{
		// The short autoboxes to Short, which matches the keys parsed in the static block; an
		// unknown id gives an empty string.
		String result = (String) idToName.get(statusId);
		
		return	result != null? result:"";
	}
}
