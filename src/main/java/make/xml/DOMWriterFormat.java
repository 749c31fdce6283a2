package make.xml;

import org.w3c.dom.Element;

/**
 * Formatting rules that DOMWriter asks per element.
 */
public interface DOMWriterFormat
{
    /**
     * True if the content of the element is written as it is, without line breaks.
     */
    public boolean isPreformatted( Element el );

    /**
     * True if all child elements are written as one flowing line.
     */
    public boolean isFlowing( Element el );

    /**
     * True if space inside the element is preserved.
     */
    public boolean getPreserveInnerSpace( Element el );

    /**
     * True if space around the content of the element is preserved.
     */
    public boolean getPreserveOuterSpace( Element el );
}
