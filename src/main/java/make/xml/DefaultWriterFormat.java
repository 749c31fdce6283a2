/*
 * Format policy for DOMWriter that marks no element preformatted or flowing, so nested elements
 * get their own indented lines. It answers true for preserving inner space and false for outer
 * space.
 */
package make.xml;

import org.w3c.dom.Element;

public class DefaultWriterFormat implements DOMWriterFormat
{
    public boolean isPreformatted( Element el )
    {
        return false;
    }

    public boolean isFlowing( Element el )
    {
        return false;
    }

    public boolean getPreserveInnerSpace( Element el )
    {
        return true;
    }

    public boolean getPreserveOuterSpace( Element el )
    {
        return false;
    }
}
