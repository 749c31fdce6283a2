package make;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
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
            parts.add(part.getHeader("content-id") + "=" + new String(part.getInputStream().readAllBytes(), StandardCharsets.US_ASCII));
            if (parts.size() == 1) {
                assertEquals("utf-8", MIMEUtil.getParameter(part.getHeader("Content-Type"), "charset"));
            }
        }
        assertEquals(List.of("a.info=<plugin/>", "b.info=line 1\r\nline 2"), parts);
    }

    @Test
    void valueSortedMapIteratesByValueAndKeepsKeysUnique() {
        Map map = new ValueSortedMap(String.CASE_INSENSITIVE_ORDER);
        map.put("1", "beta");
        map.put("2", "Alpha");
        map.put("3", "gamma");
        map.put("4", "alpha");
        map.put("1", "delta");

        List<String> keys = new ArrayList<String>();
        for (Object entry : map.entrySet()) {
            keys.add((String) ((Map.Entry) entry).getKey());
        }
        assertEquals(List.of("2", "4", "1", "3"), keys);
        assertEquals("delta", map.get("1"));
        assertFalse(map.containsValue("beta"));
    }

    @Test
    void unixLineOutputStreamWritesLineFeeds() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStream out = new UnixLineOutputStream(bytes);
        out.write("a\r\nb\rc\nd\r\n".getBytes(StandardCharsets.US_ASCII));
        out.close();
        assertEquals("a\nb\nc\nd\n", bytes.toString(StandardCharsets.US_ASCII));
    }
}
