package make.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import make.util.Debug;
import make.util.LocalizedString;
import make.util.Strings;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This class contains a couple of static utility methods to simplify DOM/SAX processing
 * of an XML document.
 */
public abstract class DOMUtil {
    /** The default locale. */
    public static final Locale locale = Locale.getDefault();

    /** The language of the default locale.
     * @see Locale#getLanguage */
    public static final String language = locale.getLanguage();

    /** EntityResolver which always returns an empty InputSource. */
    public static final EntityResolver emptyEntityResolver =
        new EntityResolver() {
            private byte emptyArray[] = new byte[0];
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new ByteArrayInputStream(emptyArray));
        }
    };

    /** Factory to create new document builders and quickly parse documents. */
    protected static DocumentBuilderFactory documentBuilderFactory;

    /** Factory to create new SAX parsers. */
    protected static SAXParserFactory saxParserFactory;

    // create the DocumentBuilderFactory and SAXParserFactory once with namespace support enabled
    static {
        documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setNamespaceAware(true);

        saxParserFactory = SAXParserFactory.newInstance();
        saxParserFactory.setNamespaceAware(true);
    }

    // -----------------------------------------------------------------------
    // Vector of Node <> Node[]
    // -----------------------------------------------------------------------

    /** Converts a vector with nodes from <code>vc.elementAt(x)</code> to <code>ret[x]</code> */
    protected static Node[] toNodeArray(Vector vc) {
        Node ret[] = new Node[vc.size()];
        for (int z = 0; z < ret.length; z++)
            ret[z] = (Node)vc.elementAt(z);
        return ret;
    }

    /** Converts a vector with elements from <code>vc.elementAt(x)</code> to <code>ret[x]</code> */
    protected static Element[] toElementArray(Vector vc) {
        Element ret[] = new Element[vc.size()];
        for (int z = 0; z < ret.length; z++)
            ret[z] = (Element)vc.elementAt(z);
        return ret;
    }

    // -----------------------------------------------------------------------
    // Element.getChildNodes...()
    // -----------------------------------------------------------------------

    /** Returns all direct child element nodes of <tt>el</tt> or null if <tt>el==null</tt>. */
    public static Element[] getChildElements(Element el) {
        if (el == null) return null;
        NodeList nl = el.getChildNodes();
        int c = nl.getLength();
        Vector vc = new Vector(c);
        for (int z = 0; z < c; z++) {
            Node n = nl.item(z);
            if (n instanceof Element) vc.addElement(n);
        }
        return toElementArray(vc);
    }

    /** Returns all direct child element nodes with the namespace <tt>namespace</tt> of <tt>el</tt> or null if <tt>el==null</tt>. */
    public static Element[] getChildElementsNS(Element el, String namespace) {
        if (el == null) return null;
        NodeList nl = el.getChildNodes();
        int c = nl.getLength();
        Vector vc = new Vector(c);
        for (int z = 0; z < c; z++) {
            Node n = nl.item(z);
            if ((n instanceof Element) && (namespace.equals(n.getNamespaceURI())))
                vc.addElement(n);
        }
        return toElementArray(vc);
    }

    /** Returns all direct child element nodes of <tt>el</tt> with the tag <tt>tag</tt> or null if <tt>el==null</tt>. */
    public static Element[] getChildElements(Element el, String tag) {
        if (el == null) return null;
        NodeList nl = el.getChildNodes();
        int c = nl.getLength();
        Vector vc = new Vector(c);
        for (int z = 0; z < c; z++) {
            Node n = nl.item(z);
            if ((n instanceof Element) && tag.equals(n.getNodeName()))
                vc.addElement(n);
        }
        return toElementArray(vc);
    }

    /** Returns all direct child element nodes of <tt>el</tt> with the namespace <tt>namespace</tt> and local name <tt>tag</tt>
     * or null if <tt>el==null</tt>. */
    public static Element[] getChildElementsNS(Element el, String namespace, String tag) {
        if (el == null) return null;
        NodeList nl = el.getChildNodes();
        int c = nl.getLength();
        Vector vc = new Vector(c);
        for (int z = 0; z < c; z++) {
            Node n = nl.item(z);
            if ((n instanceof Element) && (namespace.equals(n.getNamespaceURI()))
                && tag.equals(n.getLocalName()))
                vc.addElement(n);
        }
        return toElementArray(vc);
    }

    // -----------------------------------------------------------------------
    // utility methods in <tt>DOMUtil</tt>
    // -----------------------------------------------------------------------

    /** Returns the first child of <tt>el</tt> with tag <tt>name</tt>, which has an attribute <tt>attributeName</tt>
     * with the value <tt>compareTo</tt> (string equality), or null if there is none. */
    public static Element getChildElementByAttribute(
        Element el,
        String name,
        String attributeName,
        String compareTo)
    {
        Element[] children = getChildElements(el, name);
        for (int i = 0; i < children.length; i++) {
            if (children[i].getAttribute(attributeName).equals(compareTo))
                return children[i];
        }
        return null;
    }

    /** Returns true if any of the childs of <tt>el</tt> is a tag (element) with name <tt>tag</tt>.
     * @return <tt>el != null && getChildElements(el, tag).length > 0</tt> */
    public static boolean childTagExists(Element el, String tag) {
        return (el != null) && (getChildElements(el, tag).length > 0);
    }

    /** If there exists more than one sub-element of <tt>el</tt> with tag <tt>tag</tt> then
     * the first one is returned. If there exists no subnode or its not an element the method returns null. */
    public static Element getUniqueTag(Element el, String tag) {
        if (el == null) return null;
        NodeList nl = el.getChildNodes();
        int c = nl.getLength();
        for (int z = 0; z < c; z++) {
            Node n = nl.item(z);
            if ((n instanceof Element) && tag.equals(n.getNodeName()))
                return (Element)n;
        }
        return null;
    }

    /** If there exists more than one sub-element of <tt>el</tt> with the namespace <tt>namespace</tt> and
     * with local name <tt>tag</tt> then the first one is returned.
     * If there exists no subnode or its not an element the method returns null. */
    public static Element getUniqueTagNS(Element el, String namespace, String tag) {
        if (el == null) return null;
        NodeList nl = el.getChildNodes();
        int c = nl.getLength();
        for (int z = 0; z < c; z++) {
            Node n = nl.item(z);
            if ((n instanceof Element) && (namespace.equals(n.getNamespaceURI()))
                && tag.equals(n.getLocalName()))
                return (Element)n;
        }
        return null;
    }

    /** Adds (if not yet there) and returns a child element <tt>tag</tt> of <tt>el</tt>. */
    public static Element createUniqueTag(Element el, String tag) {
        if (el == null) return null;
        Element ut = getUniqueTag(el, tag);
        if (ut != null) return ut;
        ut = el.getOwnerDocument().createElement(tag);
        el.appendChild(ut);
        return ut;
    }

    /** Returns a unique tag structure (<tt>tag.split('/')</tt>).
     * For example the call <tt>createDeepUniqueTag(y,"a/b/c")</tt>
     * creates the tree <tt>x = y->a->b->c</tt> if there were no elements <tt>a</tt> or <tt>b</tt>.
     * If there were already elements <tt>a/b</tt> but not <tt>a/b/c</tt> then a new element
     * <tt>c</tt> is added. If both <tt>a/b</tt> and <tt>a/b/c</tt> were already there then
     * <tt>c</tt> will be returned. */
    public static Element createDeepUniqueTag(Element el, String tag) {
        if (el == null) return null;
        if (tag == null) return el;
        StringTokenizer st = new StringTokenizer(tag, "/");
        while ((el != null) && st.hasMoreTokens()) {
            String t = Strings.trim(st.nextToken());
            if ((t != null) && !t.equals(".")) el = createUniqueTag(el, t);
        }
        return el;
    }

    /** Returns the joined text of the adjacent text nodes at the start of <tt>el</tt>, or null if
     * <tt>el</tt> is null or its first child is not a text node. Unless <tt>preserveWS</tt> is set,
     * the whitespace of the result is normalized. */
    public static String getElementString(Element el, boolean preserveWS) {
        if (el == null) return null;
        Node child = el.getFirstChild();
        if ((child == null) || !(child instanceof Text)) return null;
        String data = ((Text)child).getData();
        for (child = child.getNextSibling(); child instanceof Text; child = child.getNextSibling())
            data = data + ((Text)child).getData();
        if (!preserveWS) data = Strings.normalize(data);
        return data;
    }

    /** If it exists, the first child element node with tag <tt>tag</tt> then this function returns <tt>getElementString(getUniqueTag(el, tag), preserveWS)</tt>.
     * Otherwise <tt>null</tt> is returned. */
    public static String getElementString(Element el, String tag, boolean preserveWS) {
        return getElementString(getUniqueTag(el, tag), preserveWS);
    }

    /** If it exists, the first child element node with namespace <tt>namespace</tt> and local name <tt>tag</tt> then this function returns <tt>getElementString(getUniqueTagNS(el, namespace, tag), preserveWS)</tt>.
     * Otherwise <tt>null</tt> is returned. */
    public static String getElementStringNS(Element el, String namespace, String tag, boolean preserveWS) {
        return getElementString(getUniqueTagNS(el, namespace, tag), preserveWS);
    }

    /** Returns <tt>getElementString(el, name, preserveWS)</tt>
     * if it is there otherwise <tt>el.getAttribute(name)</tt> is returned. */
    public static String getElementParameter(Element el, String name, boolean preserveWS) {
        String value = getElementString(el, name, preserveWS);
        if (value != null) return value;
        return Strings.trim(el.getAttribute(name));
    }

    /** Returns <tt>getElementStringNS(el, namespace, name, preserveWS)</tt>
     * if it is there otherwise <tt>el.getAttributeNS(ns, name)</tt> is returned. */
    public static String getElementParameterNS(
        Element el,
        String namespace,
        String name,
        boolean preserveWS)
    {
        String value = getElementStringNS(el, namespace, name, preserveWS);
        if (value != null) return value;
        return Strings.trim(el.getAttributeNS(namespace, name));
    }

    /** Returns <tt>getElementString(el, false)</tt>, i.e. the leading text of <tt>el</tt>
     * with normalized whitespace. */
    public static String getElementString(Element el) {
        return getElementString(el, false);
    }

    /** Returns the string contained in the unique sub-element <tt>tag</tt> of <tt>el</tt>.
     * @return <tt>getElementString(getUniqueTag(el, tag))</tt> */
    public static String getElementString(Element el, String tag) {
        return getElementString(el, tag, false);
    }

    /** Returns the string contained in the unique sub-element specified by <tt>namespace</tt> and <tt>tag</tt> of <tt>el</tt>.
     * @return <tt>getElementStringNS(el, namespace, tag, false)</tt> */
    public static String getElementStringNS(Element el, String namespace, String tag) {
        return getElementStringNS(el, namespace, tag, false);
    }

    /** Returns the unique sub-elements with tag <tt>tag</tt> for which the
     * xml:lang attribute equals <tt>locale.getLanguage()</tt>.
     * If such an element is not available, then the first element with tag <tt>tag</tt>
     * is returned.
     * If no element matches these requirements, null is returned.
     */
    public static Element getLocalizedUniqueTag(Element el, String tag, Locale locale) {
        Element[] ch = getChildElements(el, tag);
        if ((ch == null) || (ch.length == 0)) return null;
        String language = locale.getLanguage();
        for (int z = 0; z < ch.length; z++)
            if (language.equals(ch[z].getAttribute("xml:lang")))
                return ch[z];
        return ch[0];
    }

    /** Returns the unique sub-elements with the namespace <tt>namespace</tt> and the name <tt>tag</tt> for which the
     * xml:lang attribute equals <tt>locale.getLanguage()</tt>.
     * If such an element is not available, then the first element with tag <tt>tag</tt>
     * is returned.
     * If no element matches these requirements, null is returned.
     */
    public static Element getLocalizedUniqueTagNS(Element el, String namespace, String tag, Locale locale) {
        Element[] ch = getChildElementsNS(el, namespace, tag);
        if ((ch == null) || (ch.length == 0)) return null;
        String language = locale.getLanguage();
        for (int z = 0; z < ch.length; z++)
            if (language.equals(ch[z].getAttribute("xml:lang")))
                return ch[z];
        return ch[0];
    }

    /** Returns the string contained in the unique sub-element <tt>tag</tt> of <tt>el</tt>
     * for which the xml:lang attribute equals <tt>locale.getLanguage()</tt>.
     * If that element is not available, then the first element with tag <tt>tag</tt>
     * is used. If no such element exists then null is returned.
     * @return <tt>getElementString(getLocalizedUniqueTag(el, tag, locale))</tt>
     */
    public static String getLocalizedElementString(Element el, String tag, Locale locale, boolean preserveWS) {
        return getElementString(getLocalizedUniqueTag(el, tag, locale), preserveWS);
    }

    /** Returns the string contained in the unique sub-element specified by <tt>namespace</tt> and <tt>tag</tt> of <tt>el</tt>
     * for which the xml:lang attribute equals <tt>locale.getLanguage()</tt>.
     * If that element is not available, then the first element with the specified namespace
     * and tag is used. If no such element exists then null is returned.
     * @return <tt>getElementString(getLocalizedUniqueTagNS(el, namespace, tag, locale))</tt>
     */
    public static String getLocalizedElementStringNS(
        Element el,
        String namespace,
        String tag,
        Locale locale,
        boolean preserveWS)
    {
        return getElementString(getLocalizedUniqueTagNS(el, namespace, tag, locale), preserveWS);
    }

    /** Returns <tt>getLocalizedElementStringNS(el, namespace, name, locale, preserveWS)</tt>
     * if it is there otherwise <tt>el.getAttributeNS(ns, name)</tt> is returned. */
    public static String getLocalizedElementParameterNS(
        Element el,
        String namespace,
        String name,
        Locale locale,
        boolean preserveWS)
    {
        String value = getLocalizedElementStringNS(el, namespace, name, locale, preserveWS);
        if (value != null) return value;
        return Strings.trim(el.getAttributeNS(namespace, name));
    }

    /** Returns a <tt>LocalizedString</tt> of <tt>el</tt> as defined by the sub-elements with name <tt>tag</tt>.
     * The element <tt>el</tt> must have zero or more children with name <tt>tag</tt>, which have the
     * text value of the string as text content. Every element may have an optional
     * attribute <tt>xml:lang</tt> of the form <tt>language_country_variant</tt>; elements without it
     * are stored under the <tt>null</tt> locale. If several elements share a locale, the last one is kept.
     * Elements with no text contents are ignored.
     */
    public static LocalizedString getLocalizedElementString(Element el, String tag, boolean preserveWS) {
        Element ch[] = getChildElements(el, tag);
        Map map = new HashMap(ch.length);
        for (int z = 0; z < ch.length; z++) {
            String text = getElementString(ch[z], preserveWS);
            if (text != null) {
                String localeString = Strings.trim(ch[z].getAttribute("xml:lang"));
                Locale locale;
                if (localeString != null) {
                    String language = "";
                    String country = "";
                    String variant = "";
                    int idx0 = localeString.indexOf('_');
                    if (idx0 >= 0) {
                        language = localeString.substring(0, idx0);
                        int idx1 = localeString.indexOf('_', idx0 + 1);
                        if (idx1 >= 0) {
                            country = localeString.substring(idx0 + 1, idx1);
                            variant = localeString.substring(idx1 + 1);
                        } else
                            country = localeString.substring(idx0 + 1);
                    } else
                        language = localeString;
                    locale = new Locale(language, country, variant);
                } else
                    locale = null;
                map.put(locale, text);
            }
        }
        return LocalizedString.load(map);
    }

    /** Sets all sub-elements with name <tt>tag</tt> to new values as defined by the localized string ls.
     * The value for a locale i as represented by the element:
     * <pre>
     * &lt;el&gt; &lt;tag xml:lang="&lt;i&gt;"&gt;ls.get(i)&lt;/tag&gt; &lt;/el&gt;
     * </pre>
     */
    public static void setLocalizedElementString(Element el, String tag, LocalizedString ls) {
        Element och[] = getChildElements(el, tag);
        for (int z = 0; z < och.length; z++) el.removeChild(och[z]);
        if (ls == null) return;
        Document doc = el.getOwnerDocument();
        for (Iterator it = ls.locales().iterator(); it.hasNext();) {
            Locale locale = (Locale)it.next();
            String text = ls.get(locale);
            Element ch = doc.createElement(tag);
            if (locale != null)
                ch.setAttribute("xml:lang", locale.toString());
            ch.appendChild(doc.createTextNode(text));
            el.appendChild(ch);
        }
    }

    /** Returns the concatenated text of all text nodes (including CDATA sections) below <tt>n</tt>.
     * A null node and any non-text node without children contribute a single space.
     * @param n any DOM node
     */
    public static String getNodeText(org.w3c.dom.Node n) {
        if (n == null)
            return " ";
        if (n instanceof Text)
            return n.getNodeValue();
        if (n.hasChildNodes()) {
            StringBuffer sb = new StringBuffer();
            NodeList nl = n.getChildNodes();
            for (int z = 0; z < nl.getLength(); z++)
                sb.append(getNodeText(nl.item(z)));
            return sb.toString();
        }
        return " ";
    }

    /** Returns the string value in <tt>el</tt> for a specific path <tt>tag</tt> (slash-separated element names,
     * optionally ending with an <tt>@attribute</tt>).
     */
    public static String getDeepString(Element el, String tag) {
        if ((el == null) || (tag == null)) return null;
        StringTokenizer st = new StringTokenizer(tag, "/");
        while ((el != null) && st.hasMoreTokens()) {
            String t = Strings.trim(st.nextToken());
            if ((t != null) && !t.equals(".")) {
                if (t.startsWith("@")) {
                    String attrName = t.substring(1);
                    return Strings.trim(el.getAttribute(attrName));
                } else
                    el = getUniqueTag(el, t);
            }
        }
        return getElementString(el);
    }

    /** Sets the string value in <tt>n</tt> for a specific path <tt>tag</tt> (slash-separated element names).
     * If <tt>value==null</tt> removes all children (or the attribute). If a path component does not exist an element is created.
     */
    public static void setDeepString(Node n, String path, String value) {
        value = Strings.trim(value);
        StringTokenizer st = new StringTokenizer(path, "/");
        while (st.hasMoreTokens()) {
            String t = Strings.trim(st.nextToken());
            if ((t != null) && !t.equals(".")) {
                if (t.startsWith("@")) {
                    String attrName = t.substring(1);
                    if (value == null)
                        ((Element)n).removeAttribute(attrName);
                    else
                        ((Element)n).setAttribute(attrName, value);
                    return;
                }
                Node nn = getUniqueTag((Element)n, t);
                if (nn == null) {
                    nn = n.getOwnerDocument().createElement(t);
                    n.appendChild(nn);
                }
                n = nn;
            }
        }
        setElementString((Element)n, value);
    }

    /** Removes all children of the element <tt>el</tt> and adds a single text child with
     * the value <tt>value</tt>. If <tt>value==null</tt> nothing is added.
     */
    public static void setElementString(Element el, String value) {
        while (el.hasChildNodes()) el.removeChild(el.getLastChild());
        if (value != null)
            el.appendChild(el.getOwnerDocument().createTextNode(value));
    }

    /** Removes all direct child element nodes of <tt>el</tt> with the name <tt>tag</tt>.
     */
    public static void removeElements(Element p, String tag) {
        Element ch[] = getChildElements(p, tag);
        for (int z = 0; z < ch.length; z++) p.removeChild(ch[z]);
    }

    /** Creates a unique element with the name <tt>tag</tt> as a child of the element <tt>el</tt> and sets its value
     * to <tt>value</tt>. If <tt>value==null</tt> all sub-elements with name <tt>tag</tt> are removed.
     * @param el parent element for the new or existing element.
     * @param tag name of the new or existing element.
     * @param value value of the new element. If <tt>value==null</tt> the element <tt>tag</tt> is removed as far as it exists.
     */
    public static void setElementString(Element el, String tag, String value) {
        if (value == null)
            removeElements(el, tag);
        else
            setElementString(createUniqueTag(el, tag), value);
    }

    /** Returns <tt>getElementString(el)</tt> as a boolean value. If the value of the element <tt>el</tt>
     * is <tt>"yes"</tt> then <tt>true</tt> is returned. For all other values or if it does not exist
     * <tt>false</tt> is returned. Incorrectly shaped data is not detected.
     * @param el element with the boolean string as data contents.
     * @return <tt>true</tt> if and only if <tt>el</tt> contains the value <tt>"yes"</tt> and <tt>false</tt> otherwise.
     */
    public static boolean getElementBoolean(Element el) {
        return "yes".equals(getElementString(el));
    }

    /** Returns <tt>getElementBoolean(getUniqueTag(el, name))</tt>.
     * @see #getElementBoolean(Element)
     */
    public static boolean getElementBoolean(Element el, String name) {
        return getElementBoolean(getUniqueTag(el, name));
    }

    /** Converts the remaining nodes of a <tt>NodeIterator</tt> to a new (filled) array of <tt>Nodes</tt>.
     * @param ni a node iterator
     */
    public static Node[] iteratorToArray(NodeIterator ni) {
        Vector vc = new Vector();
        Node el;
        while ((el = ni.nextNode()) != null) vc.addElement(el);
        return (Node[])vc.toArray(new Node[0]);
    }

    /** Adds all elements of the iterator <tt>src</tt> to the vector <tt>dest</tt>.
     * @see #iteratorToArray
     */
    public static void appendIterator(Vector dest, NodeIterator src) {
        Node el;
        while ((el = src.nextNode()) != null) dest.addElement(el);
    }

    /** Creates a new document without a default element. */
    public static Document createDocument() {
        try {
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            return builder.newDocument();
        } catch (ParserConfigurationException e) {
            Debug.report(e);
            throw new InternalError(e.toString());
        }
    }

    /** Creates a new document with a single root element <tt>tag</tt>. */
    public static Element createDocument(String tag) {
        Document doc = createDocument();
        Element root = doc.createElement(tag);
        doc.appendChild(root);
        return root;
    }

    /** Clones a DOM node into the target document <tt>doc</tt>, optionally including its children.
     * @param doc document for the created node or <tt>null</tt> if you are copying a document (n is a DOCUMENT)
     * @param n original node
     * @param recursive if true copies all children, too.
     */
    public static Node cloneNode(Document doc, Node n, boolean recursive) {
        Node result;
        switch (n.getNodeType()) {
            case Node.COMMENT_NODE:
                result = doc.createComment(n.getNodeValue());
                break;
            case Node.ATTRIBUTE_NODE:
                result = doc.createAttribute(n.getNodeName());
                break;
            case Node.ENTITY_REFERENCE_NODE:
                result = doc.createEntityReference(n.getNodeName());
                break;
            case Node.ELEMENT_NODE:
                Element el = (Element)n;
                result = doc.createElement(el.getTagName());
                NamedNodeMap as = el.getAttributes();
                int ac = as.getLength();
                for (int z = 0; z < ac; z++) ((Element)result).setAttributeNode((Attr)cloneNode(doc, as.item(z), true));
                break;
            case Node.TEXT_NODE:
                result = doc.createTextNode(n.getNodeValue());
                break;
            case Node.CDATA_SECTION_NODE:
                result = doc.createCDATASection(n.getNodeValue());
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                result = doc.createProcessingInstruction(n.getNodeName(), n.getNodeValue());
                break;
            case Node.DOCUMENT_TYPE_NODE:
                DocumentType dt = (DocumentType)n;
                result = doc.getImplementation().createDocumentType(dt.getName(), dt.getPublicId(), dt.getSystemId());
                break;
            case Node.DOCUMENT_NODE:
                if (doc != null) throw new InternalError("doc must be null for Document");
                doc = createDocument();
                result = doc;
                break;
            default:
                throw new IllegalArgumentException("unknown node: " + n);
        }
        if (recursive) {
            NodeList ch = n.getChildNodes();
            for (int z = 0, cc = ch.getLength(); z < cc; z++)
                result.appendChild(cloneNode(doc, ch.item(z), true));
        }
        return result;
    }

    // ----------------------------------------------------------------------------
    // Element production according to predefined datatype.
    // ----------------------------------------------------------------------------

    /** Produces a new element and adds a new <tt>String</tt> into this element. */
    public static Element createStringElement(Document doc, String tag, String text) {
        Element el = doc.createElement(tag);
        if (text != null)
            el.appendChild(doc.createTextNode(text));
        return el;
    }

    /** Produces a new element and adds "yes" or "no" depending on the value
     * of <tt>v</tt> into this element.
     */
    public static Element createBooleanElement(Document doc, String tag, boolean v) {
        return createStringElement(doc, tag, v ? "yes" : "no");
    }

    // ----------------------------------------------------------------------------
    // ----------------------------------------------------------------------------
    // ----------------------------------------------------------------------------
    // parsing XML documents
    // ----------------------------------------------------------------------------
    // ----------------------------------------------------------------------------
    // ----------------------------------------------------------------------------

    /** Parses and returns a document. */
    public static Document parse(InputSource is) throws IOException, SAXException {
        try {
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            return builder.parse(is);
        } catch (ParserConfigurationException e) {
            Debug.report(e);
            throw new org.xml.sax.SAXException(e);
        }
    }

    /** Parses and returns a document. */
    public static Document parse(Reader is) throws IOException, SAXException {
        return parse(new InputSource(is));
    }

    /** Parses and returns a document. */
    public static Document parse(InputStream is, String encoding) throws IOException, SAXException {
        return parse(new InputStreamReader(is, encoding));
    }

    /** Parses and returns a document. */
    public static Document parse(InputStream is) throws IOException, SAXException {
        return parse(new InputSource(is));
    }

    /** Parses and returns a document. */
    public static Document parse(byte[] file, String encoding) throws IOException, SAXException {
        return parse(new ByteArrayInputStream(file), encoding);
    }

    /** Parses and returns a document.
     * @param file the file to read.
     * @param encoding the character encoding of the file.
     */
    public static Document parse(File file, String encoding) throws IOException, SAXException {
        FileInputStream in = new FileInputStream(file);
        try {
            return parse(in, encoding);
        } finally {
            in.close();
        }
    }

    // parse with SAX

    /** Parses a document and sends each element and chunk of contents to a ContentHandler. */
    public static void parse(InputSource is, ContentHandler dh)
        throws IOException, SAXException
    {
        try {
            SAXParser saxParser = saxParserFactory.newSAXParser();
            XMLReader parser = saxParser.getXMLReader();
            parser.setContentHandler(dh);
            parser.parse(is);
        } catch (ParserConfigurationException e) {
            Debug.report(e);
            throw new SAXException(e);
        }
    }

    /** Parses a document and sends each element and chunk of contents to a ContentHandler. */
    public static void parse(Reader is, ContentHandler dh) throws IOException, SAXException {
        parse(new InputSource(is), dh);
    }

    /** Parses a document and sends each element and chunk of contents to a ContentHandler. */
    public static void parse(InputStream is, String encoding, ContentHandler dh) throws IOException, SAXException {
        parse(new InputStreamReader(is, encoding), dh);
    }

    /** Parses a document and sends each element and chunk of contents to a ContentHandler. */
    public static void parse(InputStream is, ContentHandler dh) throws IOException, SAXException {
        parse(new InputSource(is), dh);
    }

    /** Parses and returns a document.
     * If <tt>er</tt> is not <tt>null</tt>, it is set as the entity resolver.
     */
    public static Document parse(InputSource is, EntityResolver er) throws IOException, SAXException {
        try {
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            if (er != null) try {
                builder.setEntityResolver(er);
            } catch (Throwable e) {
                // failure to set the resolver is ignored
            }
            return builder.parse(is);
        } catch (ParserConfigurationException e) {
            Debug.report(e);
            throw new org.xml.sax.SAXException(e);
        }
    }

    /** Parses and returns a document.
     * If <tt>er</tt> is not <tt>null</tt>, it is set as the entity resolver.
     */
    public static Document parse(Reader is, EntityResolver er) throws IOException, SAXException {
        return parse(new InputSource(is), er);
    }

    /** Parses and returns a document.
     * If <tt>er</tt> is not <tt>null</tt>, it is set as the entity resolver.
     */
    public static Document parse(InputStream is, String encoding, EntityResolver er) throws IOException, SAXException {
        return parse(new InputStreamReader(is, encoding), er);
    }

    /** Parses and returns a document.
     * If <tt>er</tt> is not <tt>null</tt>, it is set as the entity resolver.
     */
    public static Document parse(InputStream is, EntityResolver er) throws IOException, SAXException {
        return parse(new InputSource(is), er);
    }

    /** Parses and returns a document.
     * If <tt>er</tt> is not <tt>null</tt>, it is set as the entity resolver.
     */
    public static Document parse(byte[] file, String encoding, EntityResolver er) throws IOException, SAXException {
        return parse(new ByteArrayInputStream(file), encoding, er);
    }

    // ----------------------------------------------------------------------------
    // ----------------------------------------------------------------------------
    // ----------------------------------------------------------------------------
    // writing DOM documents
    // ----------------------------------------------------------------------------
    // ----------------------------------------------------------------------------
    // ----------------------------------------------------------------------------

    /** Writes an XML document into a byte array. */
    public static byte[] toByteArray(Document doc, String encoding) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            new DOMWriter(baos, encoding).print(doc);
            return baos.toByteArray();
        } catch (IOException e) {
            Debug.report(e);
            return null;
        }
    }

    /** Writes an XML document into a byte array. */
    public static byte[] toByteArray(Document doc, String encoding, boolean wddxWorkaround) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DOMWriter dw = new DOMWriter(baos, encoding);
            dw.setWDDXWorkaround(wddxWorkaround);
            dw.print(doc);
            return baos.toByteArray();
        } catch (IOException e) {
            Debug.report(e);
            return null;
        }
    }

    /** Writes an XML document into a byte array using the given format. */
    public static byte[] toByteArray(Document doc, String encoding, DOMWriterFormat dt) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DOMWriter dw = new DOMWriter(baos, encoding);
            dw.setFormat(dt);
            dw.print(doc);
            return baos.toByteArray();
        } catch (IOException e) {
            Debug.report(e);
            return null;
        }
    }

    /** Writes an XML document into a byte array using the given format. */
    public static byte[] toByteArray(Document doc, DOMWriterFormat dt, String encoding) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DOMWriter dw = new DOMWriter(baos, encoding);
            dw.setFormat(dt);
            dw.print(doc);
            return baos.toByteArray();
        } catch (IOException e) {
            Debug.report(e);
            return null;
        }
    }

}
