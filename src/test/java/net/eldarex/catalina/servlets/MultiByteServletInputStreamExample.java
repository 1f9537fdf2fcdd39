package net.eldarex.catalina.servlets;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Example: reads a multipart body from standard input through <code>MultiByteServletInputStream</code>
 * and copies what it returns to standard output.
 * Arguments: the content type, and optionally the header character encoding.
 */
public class MultiByteServletInputStreamExample
{
    public static void main(String[] args)
        throws IOException
    {
        // args[0] is required; without it this throws ArrayIndexOutOfBoundsException.
        MultiByteServletInputStream in = new MultiByteServletInputStream(request(args[0], System.in));

        if (args.length > 1)
        {
            in.setHeaderCharacterEncoding(args[1]);
        }

        int b;

        while ((b = in.read()) != -1)
        {
            // write(int) keeps the low eight bits, so each byte goes out unchanged; the flush
            // below pushes out whatever is still buffered.
            System.out.write(b);
        }
        System.out.flush();
    }

    /**
     * The container's part: a request that answers getContentType() and getInputStream() alone.
     */
    static HttpServletRequest request(final String contentType, final InputStream body)
    {
        final ServletInputStream in = new ServletInputStream()
        {
            public int read()
                throws IOException
            {
                return body.read();
            }
        };

        // Any method other than these two throws UnsupportedOperationException, so the stream
        // under test may call only getContentType() and getInputStream().
        return (HttpServletRequest)Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) ->
            {
                switch (method.getName())
                {
                case "getContentType":
                    return contentType;
                case "getInputStream":
                    return in;
                default:
                    throw new UnsupportedOperationException(method.getName());
                }
            });
    }
}
