package com.inet.lib.util;

import com.inet.annotations.InternalApi;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Hashing of passwords and other secrets.
 */
@InternalApi
public class PasswordHashing {

    /**
     * The iterations of the key derivation of new hashes.
     */
    private static final int          ITERATIONS = 10000;

    /**
     * One generator is shared by all calls. SecureRandom may be used by several threads at once.
     */
    private static final SecureRandom RANDOM     = new SecureRandom();

    /**
     * Hash a password in the form that {@link #isMatching(String, char[])} checks: a random salt of 16 bytes and a
     * key of 32 bytes.
     *
     * @param password the password to hash
     * @return the hash in the form <code>iterations:salt:key</code>
     */
    @Nonnull
    public static String hash( @Nonnull char[] password ) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes( salt );
        try {
            // 256 bits give the 32-byte key.
            PBEKeySpec spec = new PBEKeySpec( password, salt, ITERATIONS, 256 );
            byte[] key = SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA256" ).generateSecret( spec ).getEncoded();
            // The iteration count is stored in the hash and read back by isMatching, so ITERATIONS
            // can change without invalidating older hashes.
            return ITERATIONS + ":" + Base64.getEncoder().encodeToString( salt ) + ":" + Base64.getEncoder().encodeToString( key );
        } catch( GeneralSecurityException e ) {
            // every Java runtime has PBKDF2WithHmacSHA256
            throw new IllegalStateException( e );
        }
    }

    /**
     * Check if a password matches a stored hash. The hash has the form
     * <code>iterations:salt:key</code>, with salt and key in Base64 and the key derived from the password with
     * PBKDF2WithHmacSHA256.
     *
     * @param hash the stored hash, null or a hash of another form never matches
     * @param password the password to check
     * @return true if the password matches
     */
    public static boolean isMatching( String hash, @Nonnull char[] password ) {
        // null gives no parts. A hash with more or fewer than two colons never matches.
        String[] parts = hash == null ? new String[0] : hash.split( ":" );
        if( parts.length != 3 ) {
            return false;
        }
        try {
            byte[] salt = Base64.getDecoder().decode( parts[1] );
            byte[] key = Base64.getDecoder().decode( parts[2] );
            // The key length comes from the stored key, e.g. a 32-byte key asks for 256 bits.
            PBEKeySpec spec = new PBEKeySpec( password, salt, Integer.parseInt( parts[0] ), key.length * 8 );
            byte[] actual = SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA256" ).generateSecret( spec ).getEncoded();
            // compares in constant time
            return MessageDigest.isEqual( key, actual );
        } catch( IllegalArgumentException | GeneralSecurityException e ) {
            // Bad Base64, a non-numeric count, a count of zero or less, or an empty salt all end
            // up here as no match.
            return false;
        }
    }
}
