/*
 * Serializes a vector of defect descriptors into a string of sibling <object/> elements, each
 * tagged with the tracker's connector type and index. Key, name and url are attribute-escaped; a
 * null key falls back to the numeric id, and a null name or url becomes empty. An empty vector
 * yields an empty string.
 */
package acme;

import java.util.Vector;

import com.zenrano.xcommon.type.descriptor.CDefectDescriptor;
import com.zenrano.xcommon.utils.CTextUtils;

/** the defects of one tracker as <object/> elements of the session defect lists */
public class DefectXmlFormatter
{
	public static String formatDefects(short connectorType, int connectorIndex, Vector defects)
	{
		StringBuffer xml = new StringBuffer();
		for (int i = 0; i < defects.size(); i++)
		{
			CDefectDescriptor defect = (CDefectDescriptor) defects.get(i);
			xml.append("<object connectorIndex=\"" + connectorIndex + "\" connectorType=\"" + connectorType + "\" id=\"" + defect.id
					+ "\" key=\"" + CTextUtils.escapeAttributeString(defect.key == null ? "" + defect.id : defect.key)
					+ "\" name=\"" + CTextUtils.escapeAttributeString(defect.name == null ? "" : defect.name) + "\" status=\"" + defect.status
					+ "\" severity=\"" + defect.severity + "\" priority=\"" + defect.priority
					+ "\" url=\"" + CTextUtils.escapeAttributeString(defect.url == null ? "" : defect.url) + "\"/>");
		}
		return xml.toString();
	}
}
