package net.eldarex.catalina.servlets;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * The <code>MultiByteServletInputStream</code> reads a multipart stream
 * and re-encodes the part headers with the given header character encoding.
 */
public class MultiByteServletInputStream extends ServletInputStream
{
    private static final int RUD_EOF = -1;
    private static final int RUD_DELIM = -2;
    private static final int IC_DO_NOTHING = -1;
    private static final int IC_INSERT_CR_IF_NOT_EXISTS = -2;
    private static final int STAT_START = 0;
    private static final int STAT_AFTER_BOUNDARY = 1;
    private static final int STAT_BODY = 2;
    private static final byte[] SEPARATOR = { 0x0d, 0x0a, 0x0d, 0x0a };
    private static final int CODE_CR = 0x0d;
    private static final int CODE_MINUS = 0x2d;
    private String headerEncoding_; // Header encoding.
    private byte[] boundary_; // Boundary.
    private InputStream in_; // Input stream.
    private byte[] buf_; // Buffer for searching delimiter.
    private int st_ = 0; // Start and end positions in the ring buffer buf_.
    private int en_ = 0;
    private ByteArrayOutputStream baos_ = null; // Byte array output stream.
    private BufferedOutputStream bos_ = null;   // Buffered output stream.
    private byte[] buffer_; // Buffer.
    private int pos_; // Stream pointer.

    private int stat_; // Current state.
    private int insertChar_ = IC_DO_NOTHING; // while reading header, insert CR.

    /**
     * Construct MultiByteServletInputStream from javax.servlet.http.HttpServletRequest
     */
    public MultiByteServletInputStream(HttpServletRequest request)
        throws IOException
    {
        // Parse content type.
        String contentType =request.getContentType();
        // The boundary parameter may follow others, such as a charset. If there is no ';', the
        // whole content type is examined.
        String bd = "";
        for (String param : contentType.split(";"))
        {
            if (param.trim().startsWith("boundary="))
            {
                bd = param.trim();
            }
        }

        if (!bd.startsWith("boundary="))
        {
            throw new IllegalArgumentException("Illegal format");
        }

        // substring(9) skips "boundary="; a quoted value loses its quotes, which a boundary never
        // holds. The "--" prefix forms the delimiter line as it appears in the body.
        boundary_ = new StringBuffer().append("--").append(bd.substring(9).replace("\"", "")).
            toString().getBytes();

        // Parse request.
        in_ = request.getInputStream();
        // The ring must hold the longer of the two delimiters searched with it: the boundary or
        // SEPARATOR.
        int len = boundary_.length >= SEPARATOR.length ? boundary_.length: SEPARATOR.length;
        buf_ = new byte[len];
        baos_ = new ByteArrayOutputStream();
        bos_ = new BufferedOutputStream(baos_);

        // Start.
        stat_ = STAT_START;
    }

    /**
     * Set header character encoding.
     */
    public void setHeaderCharacterEncoding(String headerEncoding)
    {
        headerEncoding_ = headerEncoding;
    }

    /**
     * Read data from input stream.
     */
    public int read()
        throws IOException
    {
        int b = readFromBuffer();

        if (b >= 0)
        {
            return b;
        }
        switch (stat_)
        {
        case STAT_START:
            b = readUntilDelimiter(boundary_);

            if (b == RUD_EOF)
            {
                return RUD_EOF;
            }
            else if (b == RUD_DELIM)
            {
                stat_ = STAT_AFTER_BOUNDARY;
                // readUntilDelimiter returns RUD_DELIM in place of the delimiter's final byte, so
                // that byte is emitted here and the caller still sees the full boundary.
                b = boundary_[boundary_.length - 1] & 0xff;

                return b;
            }
            else
            {
                return b;
            }

        case STAT_AFTER_BOUNDARY:
            // Right after a boundary, a CR is inserted before the next byte unless that byte is CR
            // or '-'. A '-' starts the closing "--" of the final boundary.
            insertChar_ = IC_INSERT_CR_IF_NOT_EXISTS;

            // The whole header, up to and including the blank line, is collected and re-encoded at
            // once. On EOF the state stays STAT_AFTER_BOUNDARY.
            if (!fillBuffer(SEPARATOR))
            { // Found end of header.
                stat_ = STAT_BODY;
            }

            b = readFromBuffer();

            return b;

        case STAT_BODY:
            b = readUntilDelimiter(boundary_);

            if (b == RUD_EOF)
            {
                return RUD_EOF;
            }
            else if (b == RUD_DELIM)
            {
                stat_ = STAT_AFTER_BOUNDARY;
                b = boundary_[boundary_.length - 1] & 0xff;

                return b;
            }
            else
            {
                return b;

            }

        default:
            throw new RuntimeException("logic error");
        }
    }

    /**
     * Encode.
     */
    protected byte[] encode(byte[] bytes)
        throws IOException
    {
        if (headerEncoding_ == null)
        {
            return bytes;
        }
        else
        {
            // getBytes() with no argument re-encodes in the platform default charset.
            return new String(bytes, headerEncoding_).getBytes();
        }
    }

    /**
     * Fill bytes until meet delimiter
     */
    private boolean fillBuffer(byte[] delim)
        throws IOException
    {
        int b;

        while ((b = readUntilDelimiter(delim)) != RUD_EOF)
        {
            if (b == RUD_DELIM)
            {
                // This writes the separator's last byte, which readUntilDelimiter reported as
                // RUD_DELIM.
                bos_.write(delim[delim.length - 1]);

                break;
            }
            else
            {
                bos_.write(b);
            }
        }
        bos_.flush();

        // Set buffer & reset.
        if (baos_.size() > 0)
        {
            pos_ = 0;
            // The header bytes are decoded with headerEncoding_ and served from buffer_ starting
            // at pos_ 0.
            buffer_ = encode(baos_.toByteArray());
            baos_.reset();
        }

        if (b == RUD_EOF)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Read until found delimiter.
     * Bytes are returned as they are read; when the delimiter is completed,
     * RUD_DELIM is returned instead of its last byte. <br>
     * Return value is a following definition<br>
     * RUD_EOF = -1 (EOF)<br>
     * RUD_DELIM = -2 (found a delimiter)<br>
     * Otherwise, 0 ~ 255 (Read a character).<br>
     */
    private int readUntilDelimiter(byte[] delim)
        throws IOException
    {
        if (insertChar_ == IC_INSERT_CR_IF_NOT_EXISTS)
        {
            // After a boundary, insert CR unless the next byte is CR, '-' or EOF.
            int b = in_.read();

            if ((b == CODE_CR) || (b == CODE_MINUS) || (b == RUD_EOF))
            {
              insertChar_ = IC_DO_NOTHING;
            }
            else
            {
                // The byte just read is kept and returned on the next call, after the inserted CR.
                insertChar_ = b;
                b = CODE_CR;
            }

            return b;
        }
        else if (insertChar_ != IC_DO_NOTHING)
        {
            int b = insertChar_;

            insertChar_ = IC_DO_NOTHING;

            return b;
        }

        // Put head as a new byte.
        int b = in_.read();

        if (b == RUD_EOF)
        {
            return RUD_EOF;
        }

        // The ring buffer receives every byte before the check, so the delimiter is matched
        // against the most recent bytes, including ones that wrapped around the end of buf_.
        buf_[en_] = (byte)b;
        en_ = (en_ + 1) % buf_.length;

        // Detection
        boolean detectDelim = isTheSame(delim, buf_, st_, en_, delim.length);

        // Shift.
        if (en_ == st_)
        {
            st_ = (st_ + 1) % buf_.length;
        }

        if (detectDelim)
        {
            // Reset pointer.
            st_ = en_ = 0;

            return RUD_DELIM;
        }
        else
        {
            return b;
        }
    }

    /**
     * Read from current buffer.
     */
    private int readFromBuffer()
        throws IOException
    {
        if ((buffer_ != null) && (pos_ < buffer_.length))
        {
            // From buffer_
            return (buffer_[pos_++]) & 0xff;
        }
        else
        {
            // Returns a sign of current buffer ends.
            return RUD_EOF;
        }
    }

    /**
     * Whether orig equals the last len bytes stored in the ring buffer bytes between st and en.
     */
    private boolean isTheSame(byte[] orig, byte[] bytes, int st, int en, int len)
    {
        // The length stored in bytes.
        int end;

        // When st equals en the ring is full, so end is bytes.length + en. For example, with a
        // length of 4 and st = en = 1, the stored length l is 4.
        if (st < en)
        {
            end = en;
        }
        else
        {
            end = bytes.length + en;
        }

        int l = end - st;

        if (l < len)
        {
            // One cannot judge.
            return false;
        }

        // This compares only the last len bytes. The ring may hold more when it is sized for a
        // longer delimiter, such as a boundary longer than SEPARATOR.
        int start = st + l - len;

        for (int i = 0; i < len; i++)
        {
            if (orig[i] != bytes[(start + i) % bytes.length])
            {
                return false;
            }
        }

        return true;
    }
}
