/*
 * Checks that the key store type from CombinedProvider lists the same trusted certificates as the
 * JDK cacerts file and cannot be changed.
 */
package com.inet.http.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The combined trust store.
 */
public class CombinedProviderTest {

    @Test
    public void theCombinedKeyStoreListsTheCertificatesOfTheJdk() throws Exception {
        KeyStore combined = KeyStore.getInstance( CombinedProvider.getKeystoreType() );
        // Loading with a null stream initializes the combined store without reading a file.
        combined.load( null, null );
        KeyStore cacerts = KeyStore.getInstance( "JKS" );
        try( InputStream in = CombinedKeyStore.openSystemCacerts() ) {
            // For JKS a null password loads the entries without checking the store's integrity.
            cacerts.load( in, null );
        }
        // An empty cacerts would make the alias comparison prove nothing.
        assertTrue( cacerts.size() > 0 );
        // The same aliases in the same order.
        assertEquals( Collections.list( cacerts.aliases() ), Collections.list( combined.aliases() ) );
        String alias = cacerts.aliases().nextElement();
        // The first alias holds the same certificate, stored as a trusted certificate entry.
        assertEquals( cacerts.getCertificate( alias ), combined.getCertificate( alias ) );
        assertTrue( combined.isCertificateEntry( alias ) );
        // read only
        assertThrows( UnsupportedOperationException.class, () -> combined.deleteEntry( alias ) );
    }
}
