package com.zenrano.xmcpserver;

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
        // Keeps the caller's array itself; later changes to it show through.
        this.body = body;
    }
}
