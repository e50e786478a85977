/*
 * Static helpers for reading a stream into text and finding a JSP's declared character encoding.
 * getJSPEncoding reads the whole page as ISO-8859-1 through readStream, then scans every page
 * directive in order. The first pageEncoding found wins at once. Failing that, the charset from
 * the first contentType that carries one is used.
 */
package com.garletia.common.agent.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public final class Utils
{

    private static final String DEFAULT_JSP_ENCODING = "ISO-8859-1";

    private static final Pattern PAGE_DIRECTIVE = Pattern.compile("<%@\\s*page\\s(.*?)%>", Pattern.DOTALL);
    /**
     * Captures the value up to a quote or whitespace, so pageEncoding=" UTF-8 " yields UTF-8.
     */
    private static final Pattern PAGE_ENCODING = Pattern.compile("\\bpageEncoding\\s*=\\s*[\"']\\s*([^\"'\\s]+)");
    private static final Pattern CONTENT_TYPE = Pattern.compile("\\bcontentType\\s*=\\s*[\"']([^\"']*)[\"']");
    /**
     * On "text/html; charset=UTF-8" this yields UTF-8, stopping at a semicolon or whitespace.
     */
    private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*([^;\\s]+)", Pattern.CASE_INSENSITIVE);

    private Utils()
    {
    }

    /**
     * Returns the encoding declared by the page directive of a JSP: its pageEncoding, else the
     * charset of its contentType, else ISO-8859-1. The stream is closed.
     */
    public static String getJSPEncoding(InputStream in)
    {
        String text;
        try
        {
            // ISO-8859-1 maps every byte to a char, so the ASCII directive text decodes whatever
            // the page's real encoding is.
            text = readStream(in, DEFAULT_JSP_ENCODING);
        }
        catch (IOException e)
        {
            return DEFAULT_JSP_ENCODING;
        }
        String charset = null;
        Matcher directive = PAGE_DIRECTIVE.matcher(text);
        while (directive.find())
        {
            String attributes = directive.group(1);
            Matcher matcher = PAGE_ENCODING.matcher(attributes);
            if (matcher.find())
            {
                return matcher.group(1);
            }
            matcher = CONTENT_TYPE.matcher(attributes);
            // Only the first contentType charset is kept, but the loop goes on because a later
            // directive's pageEncoding still overrides it.
            if (charset == null && matcher.find())
            {
                Matcher charsetMatcher = CHARSET.matcher(matcher.group(1));
                if (charsetMatcher.find())
                {
                    charset = charsetMatcher.group(1);
                }
            }
        }
        return charset != null ? charset : DEFAULT_JSP_ENCODING;
    }

    /**
     * Reads the whole stream, decodes it with the encoding and closes the stream.
     */
    public static String readStream(InputStream in, String encoding) throws IOException
    {
        try
        {
            return IOUtils.toString(in, encoding);
        }
        finally
        {
            in.close();
        }
    }

}
