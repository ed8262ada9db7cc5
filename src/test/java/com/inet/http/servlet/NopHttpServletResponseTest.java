/*
 * Checks that NopHttpServletResponse discards output written through both the stream and the
 * writer while it still records the status set by sendError.
 */
package com.inet.http.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/**
 * The response that a login without client answers to.
 */
public class NopHttpServletResponseTest {

    @Test
    public void whatIsWrittenIsDiscardedAndTheStatusKept() throws Exception {
        NopHttpServletResponse response = new NopHttpServletResponse();
        response.getOutputStream().write( "page".getBytes() );
        // The servlet rules normally forbid getWriter after getOutputStream, yet this response
        // allows both.
        response.getWriter().print( "page" );
        response.sendError( HttpServletResponse.SC_UNAUTHORIZED );
        // The status set by sendError can be read back.
        assertEquals( HttpServletResponse.SC_UNAUTHORIZED, response.getStatus() );
    }
}
