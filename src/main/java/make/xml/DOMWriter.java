/*
 * Serializes a DOM tree as indented XML text through a PrintWriter and wraps lines near WIDTH
 * columns. print(Node) recurses over the tree and dispatches on node type. It writes through
 * printNoBreak, print and println, which share the column budget in left, the indent buffer and
 * the spaceAllowed and preformatted flags. An optional DOMWriterFormat decides per element whether
 * it is flowing (no line breaks of its own) or preformatted (text written verbatim, with no
 * wrapping inside). The WDDX workaround drops the XML declaration and every line break the writer
 * adds, and escapes text through Strings.escapeWDDXText. Output is flushed automatically only
 * after a whole Document.
 */
package make.xml;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import make.util.Strings;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML Writer для w3c/dom абстракции. Позволяет более читаемо отформатировать
 * XML документ.
 *
 * Стандартное использование:
 * <pre>
 * Document doc = ...;
 * PrintWriter out = ...;
 * new DOMWriter(out, "UTF-8").print( doc );
 * </pre>
 *
 */
public class DOMWriter
{
    public static final int WIDTH = 79;
    public static final String DEFAULT_ENCODING = "UTF-8";

    protected PrintWriter           out;
    protected DOMWriterFormat               format;
    /**
     * When false, print never breaks the line. This keeps words and markup together inside
     * preformatted content and after text that ends in the middle of a word.
     */
    protected boolean               spaceAllowed = true;

    protected boolean               wddxWorkaround = false;

    protected int                   left = WIDTH;
    protected StringBuffer          indent = new StringBuffer();

    protected String     encoding = DEFAULT_ENCODING;

    /**
     * Starts true, so an element printed at the top level, or directly under the document, always
     * counts as flowing. During recursion it holds whether the enclosing element is preformatted.
     */
    protected boolean               preformatted = true;

    /**
     * The encoding is only written into the XML declaration; the given PrintWriter keeps its own
     * character encoding. A null encoding leaves the attribute out.
     */
    public DOMWriter( PrintWriter wr, String enc )
    {
        this.out = wr;
        this.encoding = enc;
    }

    public DOMWriter(Writer wr,String enc)
    {
        this(new PrintWriter(wr),enc);
    }

    public DOMWriter(OutputStream os, String enc) throws UnsupportedEncodingException
    {
        this(new OutputStreamWriter(os, enc), enc);
    }

    public void flush()
    {
        out.flush();
    }

    public void setFormat(DOMWriterFormat f)
    {
        this.format = f;
    }

    public void setWDDXWorkaround(boolean workaround)
    {
        this.wddxWorkaround = workaround;
    }

    protected void printNoBreak( String s )
    {
        out.print( s );
        left -= s.length();
    }

    /**
     * Starts a new line first when s would overflow the remaining columns and breaking is allowed.
     * For example, with left at 5, a 10-character attribute string moves to a new line first. A
     * string longer than a whole line is still written unbroken.
     */
    protected void print( String s )
    {
        if( s.length() > left && spaceAllowed ) println();
        printNoBreak( s );
    }

    /**
     * Ends the line, writes the current indent and resets left to WIDTH minus the indent length.
     * With the WDDX workaround it does nothing, so the output stays on one line and left keeps
     * shrinking.
     */
    protected void println()
    {
        if (!wddxWorkaround) {
            out.println();
            out.print( indent.toString() );
            left = WIDTH-indent.length();
        }
    }

    public void print( Node node )
    {
        if (node == null) return;

        int type = node.getNodeType();

        switch( type ) {

            case Node.DOCUMENT_NODE:
                Document doc = (Document) node;

                // XML Header
                //
                doc.getDocumentElement().getTagName();

                indent.setLength( 0 );

                if (!wddxWorkaround)
                {
                    out.print( "<?xml version=\"1.0\"" );
                    if( encoding != null ) {
                        out.print(" encoding=\"" + encoding + '\"' );
                    }
                    out.println( "?>" );
                    // out.println has already ended the line, so this second break leaves an empty
                    // line after the declaration and resets left.
                    println();
                }

                // Print document
                //
                NodeList nl = node.getChildNodes();
                for( int i = 0; i < nl.getLength(); i++ ) {
                    print( nl.item( i ) );
                }
                println();
                flush();
                spaceAllowed = true;
                break;

            case Node.ELEMENT_NODE:

                // An element is flowing, and gets no line break before it, whenever its parent is
                // preformatted, no format is set, or the format says so.
                boolean flowing = preformatted || format == null || format.isFlowing( (Element)node );

                if( !flowing ) println();
                printNoBreak( "<" );
                printNoBreak( node.getNodeName() );

                // build "nodes" - first childNodes and then attributes

                nl = node.getChildNodes();
                // The array has one slot more than there are children. That last slot stays null
                // and ends the child loop below, and children[1] == null means there is exactly
                // one child.
                Node[] children = new Node[nl.getLength()+1];

                int childIndex = 0;

                for( int i = 0; i < nl.getLength(); i++ ){
                    Node ch = nl.item( i );
                    children[childIndex++] = ch;
                }

                // Write out attributes

                Attr[] attrs = sortAttributes( node.getAttributes() );

                for( int i = 0; i < attrs.length; i++ ){
                    Attr attr = attrs[ i ];
                    String val = Strings.escapeXMLText( attr.getNodeValue() );
                    print( ' ' + attr.getNodeName() + "=\"" + val + '"' );
                }

                if( children[0] == null ) {
                    printNoBreak( "/>" );
                    break;
                }

                // True when the only child is a text node that fits on the rest of the line with
                // four columns to spare. Example: left 40, tag "name" (4) and text "Alice" (5)
                // gives 36 > 9, so <name>Alice</name> stays on one line.
                boolean text1 = (children[0].getNodeType() == Node.TEXT_NODE) &&
                        children[1] == null &&
                        left-4 > children[0].getNodeValue().length()+node.getNodeName().length();

                boolean pre = format == null || format.isPreformatted( (Element)node );

                printNoBreak( ">" );
                // A non-flowing element indents its children two more spaces and breaks after the
                // start tag, unless the content is one short text, is preformatted, or starts with
                // an element child.
                if( !flowing ) {
                    indent.append( "  " );
                    if( !text1 && !pre && children[0].getNodeType() != Node.ELEMENT_NODE ) println();
                }

                boolean oldPreformatted = preformatted;
                boolean oldSpaceAllowed = spaceAllowed;

                preformatted = pre;
                if( preformatted ) spaceAllowed = false;

                try
                {
                    for( int childPos = 0; children[childPos] != null; childPos++ ) {
                        print( children[childPos] );
                    }
                }
                finally
                {
                    // Restored in finally so the flags set for this element do not leak to its
                    // siblings, even when a child throws.
                    preformatted = oldPreformatted;
                    spaceAllowed = oldSpaceAllowed;
                }

                if( !flowing ) {
                    indent.setLength( indent.length()-2 );
                    if( !text1 && !pre ) println();
                }
                if( pre ) printNoBreak( "</" + node.getNodeName() + '>' );
                else print( "</" + node.getNodeName() + '>' );
                break;

            case Node.ENTITY_REFERENCE_NODE:
                print( '&' + node.getNodeName() + ';');
                break;

            case Node.CDATA_SECTION_NODE:
                print( "<![CDATA[" + node.getNodeValue() + "]]>" );
                break;

            case Node.TEXT_NODE:

                StringBuffer word = new StringBuffer();

                String text = wddxWorkaround
                        ? Strings.escapeWDDXText( node.getNodeValue(), preformatted )
                        : Strings.escapeXMLText( node.getNodeValue(), preformatted );

                if( preformatted ) {
                    print( text );
                    break;
                }

                // Each run of whitespace becomes one space attached to the word before it. Each
                // word goes through print, so lines wrap only between words. Example: "a  b\n c"
                // is written as "a ", "b ", "c".
                boolean wasSpace = false;
                spaceAllowed = true;

                char[] textc = text.toCharArray();

                for( int k = 0; k < textc.length; k++ ){
                    char ch = textc[k];
                    if( Character.isWhitespace( ch ) ) {
                        if( !wasSpace ) {
                            word.append( ' ' );
                            print( word.toString() );
                            word.setLength( 0 );
                            wasSpace = true;
                        }
                    }
                    else {
                        word.append( ch );
                        wasSpace = false;
                    }
                }

                if( word.length() > 0 ) print( word.toString() );
                // Breaking stays allowed afterwards only if the text ended in whitespace, so
                // markup that directly follows a word is not split from it.
                spaceAllowed = wasSpace;

                break;

            case Node.PROCESSING_INSTRUCTION_NODE:

                printNoBreak( "<?" + node.getNodeName() );

                String data = node.getNodeValue();
                if( data != null && data.length() > 0 ) printNoBreak( ' ' + data );

                printNoBreak( "?>" );

                break;
        }
    }

    /**
     * Copies the attributes into an array and selection-sorts it by name with String.compareTo.
     * That comparison is case-sensitive and puts uppercase first: "id", "class", "Name" becomes
     * "Name", "class", "id". A null map yields an empty array.
     */
    protected Attr[] sortAttributes( NamedNodeMap attrs )
    {
        int len = attrs == null ? 0 : attrs.getLength();

        Attr[] array = new Attr[ len ];

        // Convert to array.
        //
        for( int i = 0; i < len; i++ )
        {
            array[i] = (Attr)attrs.item( i );
        }

        // Order array
        //
        for( int i = 0; i < len - 1; i++ )
        {
            String  name  = array[i].getNodeName();
            int index = i;

            for( int j = i + 1; j < len; j++ )
            {
                String curName = array[j].getNodeName();

                if( curName.compareTo( name ) < 0 )
                {
                    name  = curName;
                    index = j;
                }
            }

            if( index != i )
            {
                Attr temp  = array[ i ];

                array[i]     = array[ index ];
                array[index] = temp;
            }
        }

        return array;
    }
}
