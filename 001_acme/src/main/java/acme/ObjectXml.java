/*
 * Builds the XML text for a tree of object elements whose type attribute is root, operator, step,
 * parameters, parameter, checks or check, and turns such DOM nodes back into ObjectItem and
 * StepOperator values. The writers are static string builders. The caller pairs each open-tag
 * method with its close tag, and every close tag is the same </object>. The parameter and check
 * builders emit self-closing elements instead. Descriptions are passed through
 * escapeAttributeString on the way out and unescapeAttributeString on the way in.
 */
package acme;

import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CTextUtils;

import org.w3c.dom.Node;

public class ObjectXml implements ReportExportable, IConstants, IConstantsResults, IConstantsThread
{
    public ObjectXml()
    {
    }

    public static String wrapRoot ()
    {
        // Yields an empty root element with no children, the open and close tags joined directly.
        return rootOpenTag() + rootCloseTag();
    }

    // ------------------------------------------------------------------------------
    // root
    // ------------------------------------------------------------------------------
    public static String rootOpenTag ()
    {
        return "<object type=\"root\">";
    }

    public static String rootCloseTag ()
    {
        return "</object>";
    }

    // ------------------------------------------------------------------------------
    // operator
    // ------------------------------------------------------------------------------
    public static String operatorObject (
        StepOperator operator)
    {
        // A null operator yields an empty string, so no tag is opened for it.
        if (operator != null)
            return "<object type=\"operator\" operator=\"" + StepOperator.formatId(operator.getId()) + "\">";
        else
            return "";
    }

    public static String operatorCloseTag ()
    {
        return "</object>";
    }

    public static StepOperator parseOperator (
        Node node)
    {
        // The node must carry an operator attribute, because getNamedItem returns null when it is
        // absent and getNodeValue then throws a NullPointerException. The value is read with
        // StepOperator.parseId, the counterpart of the formatId used in operatorObject.
        short id = StepOperator.parseId(node.getAttributes().getNamedItem("operator").getNodeValue());
    
        return new StepOperator(id);
    }

    // ------------------------------------------------------------------------------
    // common
    // ------------------------------------------------------------------------------
    public static ObjectItem parseObjectItem (
        Node node)
    {
        StepOperator operator;
        Node subNode;
        String description;
        
        // default value
        short type = 1;
        
        // A node without a type attribute keeps the default type 1, which yields a plain
        // ObjectItem with no operator and no description.
        if (node.getAttributes().getNamedItem("type") != null)
            type = ObjectItem.parseType(node.getAttributes().getNamedItem("type").getNodeValue());

        ObjectItem objectItem;

        // The type decides what data goes into the item: 14 reads the operator attribute, 16, 18
        // and 20 read a description from the node, 17 and 19 take a fixed localized term, and any
        // other value gets the placeholder description ???.
        switch (type)
        {
            case 1:
                objectItem = new ObjectItem(type);
                break;

            case 14:
                operator = parseOperator(node);
                objectItem = new ObjectItem(type, operator);
                break;

            case 16:
            case 18:
            case 20:
                // Stays empty when the node has neither a description attribute nor a description
                // child element.
                description = "";

                // first try the description as an attribute of the node
                if (node.getAttributes().getNamedItem("description") != null)
                {
                    // The attribute form takes precedence; its text is unescaped to match the
                    // escapeAttributeString used by the writer methods.
                    description = CTextUtils.unescapeAttributeString(
                        node.getAttributes().getNamedItem("description").getNodeValue());
                }

                // if the description is not an attribute of the node, try as a child
                else
                {
                    // The fallback finds a child element named description by relative XPath and
                    // takes its text or CDATA content.
                    subNode = CXmlDocumentFactory.getNodeFromXPath(node, "description");
                    if (subNode != null)
                        description = CXmlDocumentFactory.getNodeTextOrCDataContent(subNode);
                }

                objectItem = new ObjectItem(type, description);
                break;

            case 17:
                description = AppContext.localization.getTerm("element.parameters");
                objectItem = new ObjectItem(type, description);
                break;

            case 19:
                description = AppContext.localization.getTerm("element.checks");
                objectItem = new ObjectItem(type, description);
                break;

            default:
                objectItem = new ObjectItem(type, "???");
        }

        return objectItem;
    }

    public static String stepObject (
        String description)
    {
        return "<object type=\"step\" description=\"" + CTextUtils.escapeAttributeString(description) + "\">";
    }

    public static String stepCloseTag ()
    {
        return "</object>";
    }

    public static String parameterObject (
        String description)
    {
        // Self-closing, unlike stepObject, so no close tag follows it; the caller places it
        // between parametersOpenTag and parametersCloseTag.
        return "<object type=\"parameter\" description=\"" + CTextUtils.escapeAttributeString(description) + "\"/>";
    }
    public static String parametersOpenTag ()
    {
        return "<object type=\"parameters\">";
    }

    public static String parametersCloseTag ()
    {
        return "</object>";
    }
    public static String checkObject (
        String description)
    {
        // Also self-closing; the caller places it between checksOpenTag and checksCloseTag.
        return "<object type=\"check\" description=\"" + CTextUtils.escapeAttributeString(description) + "\"/>";
    }

    public static String checksOpenTag ()
    {
        return "<object type=\"checks\">";
    }

    public static String checksCloseTag ()
    {
        return "</object>";
    }

}
