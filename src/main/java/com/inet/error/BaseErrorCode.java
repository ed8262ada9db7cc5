package com.inet.error;

import com.inet.annotations.InternalApi;

/**
 * The basic error codes of the framework.
 */
@InternalApi
public enum BaseErrorCode implements ErrorCode {
    /**
     * A path or location that may not be accessed.
     */
    IllegalPath
}
