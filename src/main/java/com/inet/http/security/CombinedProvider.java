/*
 * Loading this class adds it as a security provider that maps the "Combined" KeyStore type to
 * CombinedKeyStore.
 */
package com.inet.http.security;

import java.security.Provider;
import java.security.Security;

import javax.annotation.Nonnull;

public class CombinedProvider extends Provider {

  static {
    Security.addProvider( new CombinedProvider() );
    // Makes "Combined" the default SSL trust store type, so the JVM's SSL trust store loads
    // through CombinedKeyStore.
    System.setProperty( "javax.net.ssl.trustStoreType", getKeystoreType() );
  }

  private static final String KEYSTORE_TYPE = "Combined";

  private CombinedProvider() {
    super( "CombinedKeystore", 1.0, "Combined keystore provider" );
    put( "KeyStore." + KEYSTORE_TYPE, CombinedKeyStore.class.getName() );
  }

  public static @Nonnull String getKeystoreType() {
    return KEYSTORE_TYPE;
  }
}
