/*
 * Wraps a servlet request so its body is served from a byte array held in memory; getInputStream
 * and getReader each start a fresh stream at the first byte, so the body can be read more than
 * once, and getContentLength reports the array length.
 */
package com.zenrano.xmcpserver;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/** {@link HttpServletRequestWrapper} that holds pre-read body bytes. */
class CachedBodyRequest extends HttpServletRequestWrapper
{
    // Attributes
    final byte[] body;

    // Constructor
    CachedBodyRequest(HttpServletRequest request, byte[] body)
    {
        super(request);
        // The array is stored as given, not copied; a null body makes each accessor below throw
        // NullPointerException.
        this.body = body;
    }

    @Override
    public ServletInputStream getInputStream()
    {
        final ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream()
        {
            public int read() { return in.read(); }
            // Finished once every cached byte has been read; the read listener is never invoked
            // because the data is already available.
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) { }
        };
    }

    @Override
    public BufferedReader getReader()
    {
        // Always decodes as UTF-8, whatever encoding the request declares.
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(body), StandardCharsets.UTF_8));
    }

    @Override
    public int getContentLength()
    {
        return body.length;
    }
}
