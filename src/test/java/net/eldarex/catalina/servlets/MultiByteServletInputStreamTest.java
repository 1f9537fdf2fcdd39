/*
 * Checks MultiByteServletInputStream by wrapping a byte array in the example's proxy request,
 * draining the stream one byte at a time and comparing the result with expected bytes. Expected
 * and input bytes are built with latin1, so each character stands for one byte, and concat joins
 * those pieces. The cases cover plain pass-through, re-encoding of part headers, boundary lookup
 * in the content type, CR insertion after a boundary and a body that stops mid-header.
 */
package net.eldarex.catalina.servlets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class MultiByteServletInputStreamTest
{
    /**
     * The delimiter lines in the bodies below are therefore "--XYZ", and "--XYZ--" closes the
     * body.
     */
    private static final String CONTENT_TYPE = "multipart/form-data; boundary=XYZ";

    @Test
    public void readingPassesTheBodyThrough()
        throws IOException
    {
        // 0xFF in a header and in a body is a byte like any other, not the end.
        byte[] body = latin1("preamble\r\n--XYZ\r\nContent-Disposition: form-data; name=\"a\"\u00ff\r\n\r\n"
            + "value \u00ff\r\n--XYZ\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\nvalue b\r\n"
            + "--XYZ--\r\nepilogue");

        assertArrayEquals(body, readAll(CONTENT_TYPE, null, body));
    }

    @Test
    public void reEncodingChangesHeadersAlone()
        throws IOException
    {
        // The same bytes go into the filename header and the part body, so any change that shows
        // up in the output can come only from the header.
        byte[] name = "\u65e5\u672c.txt".getBytes("Shift_JIS");
        byte[] header = concat(latin1("\r\nContent-Disposition: form-data; name=\"f\"; filename=\""), name,
            latin1("\"\r\n\r\n"));
        byte[] partBody = concat(name, latin1("\u0082\u00a0"));
        byte[] body = concat(latin1("--XYZ"), header, partBody, latin1("\r\n--XYZ--"));

        byte[] out = readAll(CONTENT_TYPE, "Shift_JIS", body);

        // The header is decoded as Shift_JIS and re-encoded with the platform default charset,
        // while the boundary lines and the part body must come out byte for byte.
        assertArrayEquals(concat(latin1("--XYZ"), new String(header, "Shift_JIS").getBytes(), partBody,
            latin1("\r\n--XYZ--")), out);
        // Keeps the case meaningful: where the default charset is Shift_JIS the expected bytes
        // would equal the input, and this fails.
        assertFalse(Arrays.equals(body, out));
    }

    @Test
    public void refusesAContentTypeWithoutBoundary()
    {
        // The body is null, so this passes only if the constructor rejects the content type before
        // it touches the stream.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> new MultiByteServletInputStream(
                MultiByteServletInputStreamExample.request("multipart/form-data", null)));

        assertEquals("Illegal format", e.getMessage());
    }

    @Test
    public void insertsCrAfterABoundaryFollowedByABareLf()
        throws IOException
    {
        // The closing boundary's "--" gets no CR before it.
        assertArrayEquals(latin1("--XYZ\r\nH: 1\r\n\r\nv\r\n--XYZ\r\nH: 2\r\n\r\nw\r\n--XYZ--\n"),
            readAll(CONTENT_TYPE, null, latin1("--XYZ\nH: 1\r\n\r\nv\r\n--XYZ\nH: 2\r\n\r\nw\r\n--XYZ--\n")));
        // The boundary is found after another parameter and without its quotes.
        assertArrayEquals(latin1("--XYZ\r\nH: 1\r\n\r\nv\r\n--XYZ--"),
            readAll("multipart/form-data; charset=UTF-8; boundary=\"XYZ\"", null, latin1("--XYZ\nH: 1\r\n\r\nv\r\n--XYZ--")));
    }

    @Test
    public void splitsPartsOnABoundaryShorterThanTheSeparator()
        throws IOException
    {
        // A CR is put in only after a boundary that was found, so the second one shows the split.
        assertArrayEquals(latin1("--a\r\nH: 1\r\n\r\nv\r\n--a\r\nH: 2\r\n\r\nw\r\n--a--"),
            readAll("multipart/form-data; boundary=a", null, latin1("--a\nH: 1\r\n\r\nv\r\n--a\nH: 2\r\n\r\nw\r\n--a--")));
    }

    @Test
    public void endsInsideAPartHeader()
        throws IOException
    {
        // Built by hand instead of through readAll so that reads after the end can be checked.
        MultiByteServletInputStream in = new MultiByteServletInputStream(
            MultiByteServletInputStreamExample.request(CONTENT_TYPE, new ByteArrayInputStream(latin1("--XYZ\r\nH"))));

        for (byte b : latin1("--XYZ\r\nH"))
        {
            assertEquals(b, in.read());
        }
        assertEquals(-1, in.read());
        // A second read still returns -1, so the end of input holds once reached.
        assertEquals(-1, in.read());
    }

    /**
     * headerEncoding is set even when it is null, as the pass-through tests do, so null has to be
     * accepted.
     */
    private static byte[] readAll(String contentType, String headerEncoding, byte[] body)
        throws IOException
    {
        MultiByteServletInputStream in = new MultiByteServletInputStream(
            MultiByteServletInputStreamExample.request(contentType, new ByteArrayInputStream(body)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;

        in.setHeaderCharacterEncoding(headerEncoding);
        while ((b = in.read()) != -1)
        {
            out.write(b);
        }

        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        for (byte[] part : parts)
        {
            out.write(part, 0, part.length);
        }

        return out.toByteArray();
    }

    private static byte[] latin1(String s)
    {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
