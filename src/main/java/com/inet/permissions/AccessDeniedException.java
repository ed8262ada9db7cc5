package com.inet.permissions;

import com.inet.annotations.InternalApi;
import com.inet.error.BaseErrorCode;

import java.net.URL;

/**
 * Thrown if the current user or application may not access a resource.
 */
@InternalApi
public class AccessDeniedException extends RuntimeException
{

    /**
     * Create an exception for a location that may not be accessed.
     *
     * @param errorCode the reason
     * @param url the denied location
     */
    public AccessDeniedException( BaseErrorCode errorCode, URL url )
    {
        // The message is the error code and the URL joined by ": ", each in its string form.
        super( errorCode + ": " + url );
    }
}
