/*
 * Wraps JAXP parsing, XPath lookup, XSLT transformation and DOM serialization in static helpers
 * built on one DocumentBuilder, one XPath evaluator and one SAX parser factory, all set up once in
 * the static initializer. Callers parse a string, file or byte array into a Document, then read it
 * through the XPath getters, which lock the shared evaluator around each call. The flat-node
 * helpers deep-clone a main node and then overwrite, add, remove or intersect its children by
 * matching attribute values, building XPath predicates through toXPathLiteral. Parse, XPath and
 * transform failures are logged to the console and returned as null, empty or default values
 * rather than thrown.
 */
package com.zenrano.xcommon;

import com.zenrano.xcommon.utils.CTextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class CXmlDocumentFactory {

    /**
     * Charset for the writer that wraps System.err for parser diagnostics.
     */
    private final static String ENCODING = "UTF-8";

    /**
     * Single XPath evaluator used by every query method; each use is wrapped in
     * synchronized(xpathFactory) because XPath objects are not thread-safe.
     */
    private final static XPath xpathFactory;
    private static DocumentBuilderFactory documentBuilderFactory;
    /**
     * Shared by all createXMLDoc overloads; it stays null if creation fails in the static block,
     * and then each createXMLDoc call throws a NullPointerException on the lock, logs it and
     * returns null.
     */
    private static DocumentBuilder documentBuilder;
    /**
     * Source of the per-call SAX parsers in getTransformedXML; it is namespace-aware and gets the
     * same feature table as the DOM factory.
     */
    private static SAXParserFactory saxParserFactory;

    private static TransformerFactory transformerFactory;

    /**
     * Holds the System.err writer that CErrorHandler prints warnings through.
     */
    private static OutputStreamWriter outpuStreamWriter;

    /**
     * Name/value pairs applied to both parser factories: the first three turn off external general
     * entities, external parameter entities and loading of external DTDs, and the last switches on
     * the JAXP secure-processing feature. Values are kept as strings so one table feeds
     * Boolean.parseBoolean.
     */
    private static final String[][] SECURE_PARSER_FEATURES = {

        {"http://xml.org/sax/features/external-general-entities", "false"},
        {"http://xml.org/sax/features/external-parameter-entities", "false"},
        {"http://apache.org/xml/features/nonvalidating/load-external-dtd", "false"},

        {"http://javax.xml.XMLConstants/feature/secure-processing", "true"},
    };

    static {
        xpathFactory = XPathFactory.newInstance().newXPath();

        documentBuilderFactory = DocumentBuilderFactory.newInstance();
        saxParserFactory = SAXParserFactory.newInstance();

        transformerFactory = TransformerFactory.newInstance();

        System.err.println("JAVA               : " + System.getProperty("java.version"));
        System.err.println("transformerFactory : " + transformerFactory);
        // Only the SAX factory is made namespace-aware; the DOM factory keeps its default of
        // false, so documents from createXMLDoc are parsed without namespace awareness.
        saxParserFactory.setNamespaceAware(true);

        // Each feature is set in its own try for each factory, because a parser that does not
        // recognize a feature throws; a rejected feature is logged and the remaining ones are
        // still applied.
        for (String[] f : SECURE_PARSER_FEATURES) {
            try {
                // set parser feature(s)
                documentBuilderFactory.setFeature(f[0], Boolean.parseBoolean(f[1]));
            } catch (Exception e) {
                System.err.println("XML parser: couldn't set the security feature " + f[0] + " (" + e + ")");
            }
            try {
                // set parser feature(s)
                saxParserFactory.setFeature(f[0], Boolean.parseBoolean(f[1]));
            } catch (Exception e) {
                System.err.println("XML SAX parser: couldn't set the security feature " + f[0] + " (" + e + ")");
            }
        }

        // disable XInclude processing
        documentBuilderFactory.setXIncludeAware(false);
        // With XInclude off, include elements are kept as ordinary elements and no other documents
        // are pulled in during parsing.
        saxParserFactory.setXIncludeAware(false);

        // The builder is created only after the features are set, since a DocumentBuilder takes
        // the factory settings in force when it is created. Any exception here is swallowed,
        // leaving documentBuilder null.
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            outpuStreamWriter = new OutputStreamWriter(System.err, ENCODING);
            // Warnings are printed through this writer; errors and fatal errors abort the parse.
            documentBuilder.setErrorHandler(new CErrorHandler(new PrintWriter(outpuStreamWriter, true)));
        } catch (Exception ex) {
        }
    }

    /**
     * This function can be used to remove BOM from provided @XmlString in case has one.
     *
     * @param XmlString String to check and fix.
     * @return returns input string with removed BOM (in case it had any before).
     */
    public static String removeBOMIfAnyFromXmlContent(String XmlString) {
        // Null, empty, or already starting with '<' is returned unchanged without compiling a
        // regex.
        if ((XmlString == null) || (XmlString.length() == 0 || XmlString.charAt(0) == '<')) {
            // To save time for most common cases.
            return XmlString;
        }
        
        Matcher m = Pattern.compile("^([\\W]+)<").matcher(XmlString.trim());
        String s = m.replaceFirst("<");
        return s;
    }

    /**
     * Parses an in-memory string; returns null on any failure, including the SAXException that
     * CErrorHandler throws for errors and fatal errors. The method-level lock and the lock on
     * documentBuilder both serialize use of the one shared builder.
     */
    public static synchronized Document createXMLDoc(String xml) {
        Document doc = null;
        try {
            StringReader reader = new StringReader(xml);
            InputSource source = new InputSource(reader);
            synchronized(documentBuilder) {
                doc = documentBuilder.parse(source);
            }
        } catch (Exception e) {
            System.err.println("create document exception: " + e.toString());
        } catch (Throwable t) {
            // Non-Exception throwables are caught too, so nothing escapes; these are logged to
            // System.out rather than System.err.
            System.out.println("builder.parse: " + t);
        }        
        return doc;
    }

    /**
     * @return an XML Document instance, or null if it could not be valid XML
     */
    public static synchronized Document createXMLDoc(File file) {
        Document doc = null;
        try {
            synchronized(documentBuilder) {
                // Parsing by URL string gives the parser a system ID, which then appears in
                // CErrorHandler's messages.
                doc = documentBuilder.parse(file.toURI().toURL().toString());
            }
        } catch (Exception e) {
            System.err.println("create document exception: " + e.toString());
        } catch (Throwable t) {
            System.out.println("builder.parse: " + t);
        }
        return doc;
    }

    /**
     * @return an XML Document instance, or null if it could not be valid XML
     */
    public static synchronized Document createXMLDoc(byte[] xmlBytes) {

        Document doc = null;
        try {
            synchronized(documentBuilder) {
                // Character encoding is detected by the parser from the bytes themselves (BOM or
                // XML declaration).
                doc = documentBuilder.parse(new ByteArrayInputStream(xmlBytes));
            }
        } catch (Exception e) {
            System.err.println("create document exception: " + e.toString());
        } catch (Throwable t) {
            System.out.println("builder.parse: " + t);
        }

        return doc;
    }

    public static Element getDocumentElement(Document xmlDocument) {
        return xmlDocument.getDocumentElement();
    }

    /**
     * getElementsByTagName searches all descendants in document order and returns a live list; "*"
     * matches every element.
     */
    public static NodeList getNodeList(Document xmlDocument, String namedNode) {

        NodeList nodeList = xmlDocument.getElementsByTagName(namedNode);
        return nodeList;
    }

    /**
     * Returns the first element with that tag name in document order, or null when there is none.
     */
    public static Node getNode(Document xmlDocument, String namedNode) {
        NodeList nodeList = CXmlDocumentFactory.getNodeList(xmlDocument, namedNode);
        Node node = null;

        if (nodeList.getLength() > 0) {
            node = nodeList.item(0);
        }

        return node;
    }

    /**
     * @param node the node containing the text node or CDATA section
     * @param xpath the xpath of a text node or CDATA node
     * @return TextNode value. Empty String if not found.
     */
    public static String getNodeTextOrCDataContent(Node node, String xpath) {
        Node textNode;
        String textValue;
        NodeList cNodes;

        // The xpath is evaluated relative to node; an invalid expression yields null here just as
        // no match does, so both give "".
        textNode = CXmlDocumentFactory.getNodeFromXPath(node, xpath);
        if (textNode == null) {
            return "";
        }
        cNodes = textNode.getChildNodes();
        // Only direct children are scanned: the first CDATA section, or the first text node that
        // is not whitespace only, wins, and its value is returned untrimmed. Example: for <a>\n
        // <![CDATA[x]]></a> the indentation node is skipped and "x" is returned; for
        // <a>foo<b/>bar</a> only "foo" is returned.
        for (int j = 0; j < cNodes.getLength(); j++) {
            textNode = cNodes.item(j);
            if (textNode.getNodeType() == Node.CDATA_SECTION_NODE ||
                    (textNode.getNodeType() == Node.TEXT_NODE && textNode.getNodeValue().trim().length() > 0)) {
                textValue = textNode.getNodeValue();
                return textValue;
            }
        }
        return "";
    }

    /**
     * Same child scan as the XPath overload, applied to the given node itself; null gives "".
     */
    public static String getNodeTextOrCDataContent(Node node) {
        Node textNode;
        String textValue;
        NodeList cNodes;

        if (node == null) {
            return "";
        }
        cNodes = node.getChildNodes();
        for (int j = 0; j < cNodes.getLength(); j++) {
            textNode = cNodes.item(j);
            if (textNode.getNodeType() == Node.CDATA_SECTION_NODE ||
                    (textNode.getNodeType() == Node.TEXT_NODE && textNode.getNodeValue().trim().length() > 0)) {
                textValue = textNode.getNodeValue();
                return textValue;
            }
        }
        return "";
    }

    /**
     * Evaluates against the whole document and returns null, not an empty list, when the
     * expression is invalid, so callers that call getLength directly depend on a valid expression.
     */
    public static NodeList getNodeObjListFromXPath(Document xmlDoc, String xPathQueryStr) {
        NodeList nodeList = null;
        Object objNodeList;

        try {
            synchronized(xpathFactory) {
                objNodeList = xpathFactory.evaluate(xPathQueryStr, xmlDoc, XPathConstants.NODESET);
            }
            nodeList = (NodeList) objNodeList;
        } catch (XPathExpressionException e) {
            System.out.println("evaluate: " + xPathQueryStr + " --> " + e);
        }
        return nodeList;
    }

    /**
     * A relative expression such as a bare element name selects children of rootNode. Besides
     * syntax errors, any other exception is caught as well and also yields null.
     */
    public static NodeList getNodeObjListFromXPath(Node rootNode, String xPathQueryStr) {
        NodeList nodeList = null;
        Object objNodeList;

        try {
            synchronized(xpathFactory) {
                objNodeList = xpathFactory.evaluate(xPathQueryStr, rootNode, XPathConstants.NODESET);
            }
            nodeList = (NodeList) objNodeList;
        } catch (XPathExpressionException e) {
            System.out.println("evaluate1: " + xPathQueryStr + " --> " + e);
        } catch (Exception ee) {
            System.out.println("evaluate2: " + xPathQueryStr + " --> " + ee);
        }

        return nodeList;
    }

    /**
     * Returns the first matching node in document order, or null both when nothing matches and
     * when the expression is invalid.
     */
    public static Node getNodeFromXPath(Document xmlDoc, String xPathQueryStr) {
        Node Node = null;
        Object objNode = null;
        try {
            synchronized(xpathFactory) {
                objNode = xpathFactory.evaluate(xPathQueryStr, xmlDoc, XPathConstants.NODE);
            }
        } catch (XPathExpressionException e) {
            System.out.println("evaluate: " + xPathQueryStr + " --> " + e);
        }
        Node = (Node) objNode;
        return Node;
    }

    public static Node getNodeFromXPath(Node rootNode, String xPathQueryStr) {
        Node Node = null;
        Object objNode = null;
        try {
            synchronized(xpathFactory) {
                objNode = xpathFactory.evaluate(xPathQueryStr, rootNode, XPathConstants.NODE);
            }
        } catch (XPathExpressionException e) {
            System.out.println("evaluate: " + xPathQueryStr + " --> " + e);
        }
        Node = (Node) objNode;
        return Node;
    }

    /**
     * Reads only the first child's value, so text split by a comment returns just the first piece,
     * and an element as first child gives null. Returns null rather than "" when nothing matches,
     * unlike getNodeTextOrCDataContent.
     */
    public static String getNodeStringValueFromXPath(Node rootNode, String xPathQueryStr) {
        Node node = CXmlDocumentFactory.getNodeFromXPath(rootNode, xPathQueryStr);

        String nodeValue = null;
        if (node != null) {
            Node childNode = node.getFirstChild();
            if (childNode != null) {
                nodeValue = childNode.getNodeValue();
            }
        }
        return nodeValue;
    }
    
    /**
     * -1 comes back only for an invalid expression. When nothing matches, the XPath number
     * conversion gives NaN and Double.intValue turns NaN into 0; fractions are cut toward zero, so
     * "2.9" gives 2.
     */
    public static int getNodeIntegerValueFromXPath(Node rootNode, String xPathQueryStr) {
        int nodeValue = -1;
        try {
            synchronized(xpathFactory) {
                nodeValue = ((Double) xpathFactory.evaluate(xPathQueryStr, rootNode, XPathConstants.NUMBER)).intValue();
            }
        } catch (XPathExpressionException e) {
            System.out.println("evaluate: " + xPathQueryStr + " --> " + e);
        }
        return nodeValue;
    }

    /**
     * Returns -1 only for an invalid expression; a missing node or non-numeric text comes back as
     * NaN, which equals nothing, so callers must test it with Double.isNaN.
     */
    public static double getNodeDoubleValueFromXPath(Node rootNode, String xPathQueryStr) {
        double nodeIntegerValue = -1;
        try {
            synchronized(xpathFactory) {
                nodeIntegerValue = ((Double) xpathFactory.evaluate(xPathQueryStr, rootNode, XPathConstants.NUMBER));
            }
        } catch (XPathExpressionException e) {
            System.out.println("evaluate:  " + xPathQueryStr + " --> " + e);
        }
        return nodeIntegerValue;
    }
    
    /**
     * Double.shortValue narrows through int, so out-of-range values wrap: 70000 becomes 4464
     * (70000 - 65536). NaN gives 0 as in the integer getter.
     */
    public static short getNodeShortValueFromXPath(Node rootNode, String xPathQueryStr) {
        short nodeShortValue = -1;
        try {
            synchronized(xpathFactory) {
                nodeShortValue = ((Double) xpathFactory.evaluate(xPathQueryStr, rootNode, XPathConstants.NUMBER)).shortValue();
            }
        } catch (XPathExpressionException e) {
            System.out.println("evaluate:  " + xPathQueryStr + " --> " + e);
        }

        return nodeShortValue;
    }

    /**
     * The result is read as a string, and Boolean.valueOf accepts only "true" in any letter case,
     * so "1", "yes" or a missing node all give false.
     */
    public static boolean getNodeBooleanValueFromXPath(Node rootNode, String xPathQueryStr) {

        boolean nodeBooleanValue = false;
        try {
            synchronized(xpathFactory) {
                nodeBooleanValue = Boolean.valueOf((String) xpathFactory.evaluate(xPathQueryStr, rootNode, XPathConstants.STRING));
            }
        } catch (XPathExpressionException e) {
            System.out.println("evaluate:  " + xPathQueryStr + " --> " + e);
        }
        return nodeBooleanValue;
    }

    /**
     * The input XML is read by a fresh namespace-aware reader from saxParserFactory, so the
     * feature settings from the static block apply to it; the stylesheet is read by
     * transformerFactory from a plain StreamSource. A new Transformer is compiled on every call,
     * and null is returned on configuration, transform or parser errors.
     */
    public static String getTransformedXML(String xml, String xsl) {

        String transformedXML = null;

        try {
            XMLReader reader;
            // newSAXParser is called under a lock on the shared factory because factories are not
            // guaranteed to be thread-safe.
            synchronized(saxParserFactory) {
                SAXParser parser = saxParserFactory.newSAXParser();
                reader = parser.getXMLReader();
            }

            SAXSource source = new SAXSource(reader, new InputSource(new StringReader(xml)));

            // the factory pattern supports different XSLT processors
            StreamSource xslDoc = new StreamSource(new StringReader(xsl));
            StringWriter xmlWriter = new StringWriter();
            StreamResult result = new StreamResult(xmlWriter);

            Transformer trans = transformerFactory.newTransformer(xslDoc);
            trans.transform(source, result);

            xmlWriter.flush();
            transformedXML = xmlWriter.getBuffer().toString();

        } catch (TransformerConfigurationException tce) {
            System.out.println("XSL: Configuration error: " + tce.getMessage());
        } catch (TransformerException te) {
            System.out.println("XSL: Transform error: " + te.getMessage());
        } catch (ParserConfigurationException | SAXException pce) {
            System.out.println("XSL: XML parser error: " + pce.getMessage());
        }
        return transformedXML;
    }

    public static String nodeToString(Node node) {
        return nodeToString(node, false);
    }

    /**
     * Serializes through an identity Transformer from a newly created TransformerFactory, so the
     * shared factory is not involved. Output is indented, and the XML declaration is written only
     * when addXMLTag is true. On a TransformerException the result is whatever reached the buffer,
     * possibly "".
     */
    public static String nodeToString(Node node, boolean addXMLTag) {
        StringWriter sw = new StringWriter();
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            if (addXMLTag == false) {
                t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(node), new StreamResult(sw));
        } catch (TransformerException te) {
            System.out.println("nodeToString Transformer Exception");
        }
        return sw.toString();
    }

    /**
     * Quotes a value as an XPath string literal, so that quotes in the value
     * cannot alter the expression it is placed in.
     */
    private static String toXPathLiteral(String value) {
        // Uses the quote character that does not occur in the value: it's becomes "it's" in double
        // quotes. A null value also takes this branch and becomes the literal 'null'.
        if (value == null || value.indexOf('\'') < 0) {
            return "'" + value + "'";
        }
        if (value.indexOf('"') < 0) {
            return "\"" + value + "\"";
        }
        // A value holding both quote kinds is split at each single quote and rejoined with concat:
        // a'b"c becomes concat('a',"'",'b"c').
        return "concat('" + value.replace("'", "',\"'\",'") + "')";
    }

    /**
     * Works on a deep clone of nMain, so neither input is modified. Each nodename match in
     * nReplacing that carries every attribute named in keys is looked up in the clone by a
     * predicate on those attributes, and the first clone node with equal values is replaced by a
     * deep copy of the replacing node. Items lacking any key, and items with no counterpart in the
     * clone, are skipped.
     */
    public static Node overwriteFlatNodes(Node nMain, Node nReplacing, String nodename, Vector<String> keys) {
        Node result = nMain.cloneNode(true);

        Hashtable mainHash = new Hashtable();

        NodeList nlMain = getNodeObjListFromXPath(result, nodename);
        for (int i=0; i<nlMain.getLength(); i++) {
            Node n = nlMain.item(i);

            Vector keyvalues = new Vector();
            for (String key : keys) {
                try {
                    Node keyAttr = n.getAttributes().getNamedItem(key);
                    if (keyAttr != null) {
                        keyvalues.add(keyAttr.getNodeValue());
                    }
                } catch (DOMException exc) {
                    exc.printStackTrace();
                }
            }
            // Stored only when every key attribute was found, so list positions line up with keys
            // when predicates are built.
            if (keys.size() == keyvalues.size()) {
                mainHash.put(n, keyvalues);
            }
        }

        Hashtable replaceHash = new Hashtable();
        NodeList nlRep = getNodeObjListFromXPath(nReplacing, nodename);
        for (int i=0; i<nlRep.getLength(); i++) {
            Node n = nlRep.item(i);
            Vector keyvalues = new Vector();
            for (String key : keys) {
                try {
                    Node keyAttr = n.getAttributes().getNamedItem(key);
                    if (keyAttr != null) {
                        keyvalues.add(keyAttr.getNodeValue());
                    }
                } catch (DOMException exc) {
                    exc.printStackTrace();
                }
            }
            if (keys.size() == keyvalues.size()) {
                replaceHash.put(n, keyvalues);
            }
        }
        for (int i=0; i<nlRep.getLength(); i++) {
            Node nRep = nlRep.item(i);
            Vector keyvalues = (Vector)replaceHash.get(nRep);
            if (keyvalues == null) {
                continue;
            }

            StringBuffer expr = new StringBuffer();
            for (int j=0; j<keys.size(); j++) {
                String key = (String)keys.get(j);
                String value = (String)keyvalues.get(j);
                if (expr.length() > 0) {
                    expr.append(" and ");
                }
                // For keys [id, lang] and values [7, en] this builds @id='7' and @lang='en';
                // values go through toXPathLiteral so embedded quotes stay inside the literal.
                expr.append("@" + key + "=" + toXPathLiteral(value));
            }


            Node nOld = getNodeFromXPath(result, nodename+"["+expr.toString()+"]");
            if (nOld != null) {
                Node nParent = nOld.getParentNode();

                Node newClone = nRep.cloneNode(true);
                // replaceChild requires the new child to belong to the same document as the
                // parent, and nReplacing may come from another document, so the copy is adopted
                // into the clone's document first.
                result.getOwnerDocument().adoptNode(newClone);

                // The replacement goes to the old node's own parent, so matches at any depth under
                // the clone are replaced in place.
                nParent.replaceChild(newClone, nOld);
            }
        }
        return result;
    }


    /**
     * Adds to a deep clone of nMain one new element for each key value in nAdding that the clone
     * lacks; nodes without the key are skipped. The new element is always named "object", carries
     * only the key attribute whatever nodename is, and is appended directly to the clone. Example:
     * clone has id 1, nAdding has ids 1 and 2, so only <object id="2"/> is appended.
     */
    public static Node mergeFlatNodes(Node nMain, Node nAdding, String nodename, String key) {
        Node result = nMain.cloneNode(true);

        NodeList nl = getNodeObjListFromXPath(nAdding, nodename);
        for (int i=0; i<nl.getLength(); i++) {
            try {
                Node keyAttr = nl.item(i).getAttributes().getNamedItem(key);
                if (keyAttr == null) {
                    continue;
                }
                String value = keyAttr.getNodeValue();
                Node n = getNodeFromXPath(result, nodename+"[@"+key+"="+toXPathLiteral(value)+"]");
                if (n == null) {
                    Element o = result.getOwnerDocument().createElement("object");
                    o.setAttribute(key, value);
                    result.appendChild(o);
                }
            } catch (DOMException exc) {
                System.err.println("error");
            }
        }
        return result;
    }

    /**
     * Two-key version; every node in nAdding must carry both attributes, since a missing one makes
     * getNamedItem return null and the following getNodeValue throws a NullPointerException that
     * the DOMException handler does not catch.
     */
    public static Node mergeFlatNodes(Node nMain, Node nAdding, String nodename, String key1, String key2) {
        Node result = nMain.cloneNode(true);

        NodeList nl = getNodeObjListFromXPath(nAdding, nodename);

        for (int i=0; i<nl.getLength(); i++) {
            try {
                String value1 = nl.item(i).getAttributes().getNamedItem(key1).getNodeValue();
                String value2 = nl.item(i).getAttributes().getNamedItem(key2).getNodeValue();
                Node n = getNodeFromXPath(result, nodename+"[@"+key1+"="+toXPathLiteral(value1)+" and @"+key2+"="+toXPathLiteral(value2)+"]");
                if (n == null) {
                    Element o = result.getOwnerDocument().createElement("object");
                    o.setAttribute(key1, value1);
                    o.setAttribute(key2, value2);
                    result.appendChild(o);
                }
            } catch (DOMException exc) {
                System.err.println("error");
            }
        }
        return result;
    }

    /**
     * Removes from a deep clone of nMain the first node whose key value equals that of each node
     * in nRemoving, and each of those must carry the key attribute. removeChild accepts only
     * direct children of the clone; a match deeper down raises a DOMException, which is logged as
     * "error" and skipped.
     */
    public static Node diffFlatNodes(Node nMain, Node nRemoving, String nodename, String key) {
        Node result = nMain.cloneNode(true);

        NodeList nl = getNodeObjListFromXPath(nRemoving, nodename);

        for (int i=0; i<nl.getLength(); i++) {
            try {
                String value = nl.item(i).getAttributes().getNamedItem(key).getNodeValue();
                Node n = getNodeFromXPath(result, nodename+"[@"+key+"="+toXPathLiteral(value)+"]");
                if (n != null) {
                    result.removeChild(n);
                }
            } catch (DOMException exc) {
                System.err.println("error");
            }
        }
        return result;
    }

    /**
     * Same removal run twice: key values found in nRemoving and those found in nAdding are both
     * removed from the clone, so nAdding only contributes removals here.
     */
    public static Node diffFlatNodes(Node nMain, Node nRemoving, Node nAdding, String nodename, String key) {
        Node result = nMain.cloneNode(true);

        NodeList nl = getNodeObjListFromXPath(nRemoving, nodename);
        for (int i=0; i<nl.getLength(); i++) {
            try {
                String value = nl.item(i).getAttributes().getNamedItem(key).getNodeValue();
                Node n = getNodeFromXPath(result, nodename+"[@"+key+"="+toXPathLiteral(value)+"]");
                if (n != null) {
                    result.removeChild(n);
                }
            } catch (DOMException exc) {
                System.err.println("error");
            }
        }

        NodeList nl1 = getNodeObjListFromXPath(nAdding, nodename);
        for (int i=0; i<nl1.getLength(); i++) {
            try {
                String value = nl1.item(i).getAttributes().getNamedItem(key).getNodeValue();
                Node n = getNodeFromXPath(result, nodename+"[@"+key+"="+toXPathLiteral(value)+"]");
                if (n != null) {
                    result.removeChild(n);
                }
            } catch (DOMException exc) {
                System.err.println("error");
            }
        }

        return result;
    }


    /**
     * Walks nMain's own nodes and looks each key value up in nCmp1, nCmp2 and the clone. A value
     * present in both comparison nodes is removed from nCmp1 and nCmp2 themselves, so the caller's
     * arguments change; a value in only one is removed from the clone; a value in neither is kept.
     */
    public static Node intersectFlatNodes(Node nMain, Node nCmp1, Node nCmp2, String nodename, String key) {
        Node result = nMain.cloneNode(true);

        NodeList nl = getNodeObjListFromXPath(nMain, nodename);
        for (int i=0; i<nl.getLength(); i++) {
            try {
                String value = nl.item(i).getAttributes().getNamedItem(key).getNodeValue();
                Node n1 = getNodeFromXPath(nCmp1, nodename+"[@"+key+"="+toXPathLiteral(value)+"]");
                Node n2 = getNodeFromXPath(nCmp2, nodename+"[@"+key+"="+toXPathLiteral(value)+"]");
                Node n = getNodeFromXPath(result, nodename+"[@"+key+"="+toXPathLiteral(value)+"]");
                // Example: main ids 1,2,3, cmp1 ids 1,2, cmp2 id 1: id 1 is removed from both
                // comparison nodes, id 2 is removed from the result, and the result keeps 1 and 3.
                if (n1 != null && n2 != null) {
                    nCmp1.removeChild(n1);
                    nCmp2.removeChild(n2);
                }
                else if (n1 != null || n2 != null) {
                    result.removeChild(n);
                }
            } catch (DOMException exc) {
                System.err.println("error");
            }
        }

        return result;
    }

    private static class CErrorHandler implements ErrorHandler {

        private final PrintWriter out;

        CErrorHandler(PrintWriter out) {
            this.out = out;
        }

        /**
         * Warnings are printed and parsing continues.
         */
        @Override
        public void warning(SAXParseException exception) throws SAXException {
            String systemId = exception.getSystemId();
            String err = "Warning: "
                    + "Error at line "
                    + exception.getLineNumber()
                    + (systemId == null ? "" : " (system id = "
                    + systemId + ")") + " : " + exception.getMessage();
            out.println(err);
        }

        /**
         * Even errors the parser could recover from become a SAXException, so such documents yield
         * null from createXMLDoc.
         */
        @Override
        public void error(SAXParseException exception) throws SAXException {
            String systemId = exception.getSystemId();
            String err = "Error: "
                    + "Error at line "
                    + exception.getLineNumber()
                    + (systemId == null ? "" : " (system id = "
                    + systemId + ")") + " : " + exception.getMessage();
            throw new SAXException(err);
        }

        @Override
        public void fatalError(SAXParseException exception) throws SAXException {
            String systemId = exception.getSystemId();
            String err = "Fatal Error: "
                    + "Error at line "
                    + exception.getLineNumber()
                    + (systemId == null ? "" : " (system id = "
                    + systemId + ")") + " : " + exception.getMessage();
            throw new SAXException(err);
        }

    }

    /**
     * For each name in store, adds the attribute to the given node only when it is missing, under
     * the name produced by CTextUtils.encodeAttributeName; attributes already present stay
     * unchanged. The node must be an element, since getAttributes is null for other node types.
     */
    public static void addAttributes(Node o, Vector<String> store, Hashtable<String, String> found) {
        for (String s : store) {
            Node attr = o.getAttributes().getNamedItem(CTextUtils.encodeAttributeName(s));
            if (attr == null) {
                Attr newAttr = o.getOwnerDocument().createAttribute(CTextUtils.encodeAttributeName(s));
                // found is looked up by the raw name, not the encoded one; its value is escaped
                // with CTextUtils.escapeAttributeString, and "-" is written when found has no
                // entry.
                newAttr.setValue(found.containsKey(s) ? CTextUtils.escapeAttributeString(found.get(s)) : "-");
                o.getAttributes().setNamedItem(newAttr);
           }
        }
    }
}
