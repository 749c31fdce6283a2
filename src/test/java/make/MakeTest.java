/*
 * Tests four utilities of the make packages with JUnit: splitting a multipart MIME body into
 * parts, shallow and deep copies of DOM nodes, a map that iterates by value, and a stream that
 * rewrites line ends as LF. Each test builds its input in memory and compares the results with
 * fixed expected values, and the tests share no state.
 */
package make;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import make.io.UnixLineOutputStream;
import make.mime.ArrayMessage;
import make.mime.MIMEUtil;
import make.mime.Message;
import make.mime.MultiPartDecoder;
import make.util.ValueSortedMap;
import make.xml.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ProcessingInstruction;

class MakeTest {

    @Test
    void multiPartDecoderSplitsPartsWithTheirHeadersAndBodies() throws Exception {
        String body = "\r\n--XYZ\r\nContent-Id: a.info\r\nContent-Type: text/xml; charset=utf-8\r\n\r\n<plugin/>\r\n"
                + "--XYZ\r\nContent-Id: b.info\r\n\r\nline 1\r\nline 2\r\n--XYZ--\r\n";
        Message message = new ArrayMessage(body.getBytes(StandardCharsets.US_ASCII), "multipart/mixed; boundary=XYZ");

        MultiPartDecoder decoder = new MultiPartDecoder(message);
        List<String> parts = new ArrayList<String>();
        while (decoder.hasMoreParts()) {
            Message part = decoder.nextPart();
            // The header is asked for as content-id although the body writes Content-Id, so the
            // expected list holds only if header lookup ignores case.
            parts.add(part.getHeader("content-id") + "=" + new String(part.getInputStream().readAllBytes(), StandardCharsets.US_ASCII));
            if (parts.size() == 1) {
                assertEquals("utf-8", MIMEUtil.getParameter(part.getHeader("Content-Type"), "charset"));
            }
        }
        // The CRLF before each boundary is not part of a body, while the CRLF between the two
        // lines of part b is kept.
        assertEquals(List.of("a.info=<plugin/>", "b.info=line 1\r\nline 2"), parts);

        // the usual form opens with the boundary on the first line
        message = new ArrayMessage(body.substring(2).getBytes(StandardCharsets.US_ASCII), "multipart/mixed; boundary=XYZ");
        decoder = new MultiPartDecoder(message);
        assertEquals("a.info", decoder.nextPart().getHeader("content-id"));
    }

    @Test
    void cloneNodeCopiesAttributesCdataAndTheDoctype() throws Exception {
        Document source = DOMUtil.parse(new StringReader("<!DOCTYPE a SYSTEM \"a.dtd\"><?pi data?><a x=\"1\"><b y=\"2\"/><![CDATA[<text>]]></a>"),
                DOMUtil.emptyEntityResolver);
        // A shallow copy into another document keeps the attributes of the element but none of its
        // children.
        Element shallow = (Element) DOMUtil.cloneNode(DOMUtil.createDocument(), source.getDocumentElement(), false);
        assertEquals("1", shallow.getAttribute("x"));
        assertFalse(shallow.hasChildNodes());

        Document copy = (Document) DOMUtil.cloneNode(null, source, true);
        assertEquals("a.dtd", copy.getDoctype().getSystemId());
        // The processing instruction is expected as the second child of the copy, right after the
        // doctype.
        assertEquals("data", ((ProcessingInstruction) copy.getFirstChild().getNextSibling()).getData());
        assertEquals("2", ((Element) copy.getDocumentElement().getFirstChild()).getAttribute("y"));
        // The CDATA section comes back with its text as it was, not escaped.
        assertEquals("<text>", copy.getDocumentElement().getLastChild().getNodeValue());
    }

    @Test
    void valueSortedMapIteratesByValueAndKeepsKeysUnique() {
        Map map = new ValueSortedMap(String.CASE_INSENSITIVE_ORDER);
        map.put("1", "beta");
        map.put("2", "Alpha");
        map.put("3", "gamma");
        map.put("4", "alpha");
        // Trace: "alpha" compares equal to "Alpha" and goes after it. Re-putting key 1 removes
        // "beta" and inserts "delta" after both alphas and before "gamma".
        map.put("1", "delta");

        List<String> keys = new ArrayList<String>();
        for (Object entry : map.entrySet()) {
            keys.add((String) ((Map.Entry) entry).getKey());
        }
        assertEquals(List.of("2", "4", "1", "3"), keys);
        assertEquals("delta", map.get("1"));
        // The value that key 1 held before is gone, because put replaces the whole entry.
        assertFalse(map.containsValue("beta"));
    }

    @Test
    void unixLineOutputStreamWritesLineFeeds() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStream out = new UnixLineOutputStream(bytes);
        // FilterOutputStream passes each byte to write(int). Each CR becomes an LF, and an LF
        // right after a CR is dropped, so "\r\n", a lone "\r" and "\n" each become one LF.
        out.write("a\r\nb\rc\nd\r\n".getBytes(StandardCharsets.US_ASCII));
        out.close();
        assertEquals("a\nb\nc\nd\n", bytes.toString(StandardCharsets.US_ASCII));
    }
}
