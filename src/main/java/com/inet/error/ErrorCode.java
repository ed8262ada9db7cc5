package com.inet.error;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * An error code of the application. Error code enums such as {@link BaseErrorCode} implement it.
 */
@InternalApi
public interface ErrorCode {

    /**
     * Throw any throwable, also a checked exception, without wrapping it and without declaring it.
     * The method never returns; its return type lets a caller write {@code throw ErrorCode.throwAny( th );}.
     *
     * @param th the throwable to throw
     * @param <T> the type the throwable is thrown as, inferred as an unchecked type
     * @return never returns
     * @throws T always the given throwable
     */
    @SuppressWarnings( "unchecked" )
    static <T extends Throwable> RuntimeException throwAny( @Nonnull Throwable th ) throws T {
        // The cast is erased at run time, so the original throwable, checked or not, propagates
        // unchanged; callers still write throw before the call.
        throw (T)th;
    }
}
