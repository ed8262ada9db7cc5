/*
 * Combines the key stores of the installed security providers into one read-only store. engineLoad
 * fills the list from every provider service of type JKS, Windows-ROOT, Windows-MY or
 * KeychainStore, so it must run before any lookup; until then every lookup returns null, false or
 * 0. Certificate lookups ask each store in list order and return the first non-null answer, while
 * aliases, size and the membership checks cover all stores. Writing, storing, key retrieval,
 * creation dates and certificate-to-alias lookup log an UnsupportedOperationException and throw
 * it.
 */
package com.inet.http.security;

import com.inet.logging.LogManager;
import com.inet.shared.utils.CompoundEnumeration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.Nullable;

public class CombinedKeyStore extends KeyStoreSpi {

  /**
   * Filled only by engineLoad, in the order of Security.getProviders() and of each provider's
   * services.
   */
  private final List<KeyStoreSpi> keyStores = new ArrayList<>();

  /**
   * Return a InputStream for the default cacerts file.
   *
   * @return InputStream for the default cacerts file or null, if not found.
   * @throws IOException on error
   */
  static @Nullable FileInputStream openSystemCacerts() throws IOException {
    String javaHome = System.getProperty( "java.home" );
    // Resolves to the JVM's own trust store under java.home/lib/security.
    File cacertsFile = new File( javaHome + File.separator + "lib" + File.separator + "security" + File.separator
                                 + "cacerts" );
    if( cacertsFile.exists() ) {
      return new FileInputStream( cacertsFile );
    }
    return null;
  }

  /**
   * Both logs and throws, so the declared return type lets callers write "throw
   * unsupportedOperation()", which satisfies the compiler without a return statement; the outer
   * throw is never reached.
   */
  private UnsupportedOperationException unsupportedOperation() {
    UnsupportedOperationException ex = new UnsupportedOperationException( "CombinedKeyStore method" );
    LogManager.getConfigLogger().error( ex );
    throw ex;
  }

  @Override
  public Key engineGetKey( String alias, char[] password ) throws NoSuchAlgorithmException, UnrecoverableKeyException {
    throw unsupportedOperation();
  }

  @Override
  public Certificate[] engineGetCertificateChain( String alias ) {
    // The first store in load order that knows the alias wins, and later stores holding the same
    // alias are not consulted.
    for( KeyStoreSpi keyStore : keyStores ) {
      Certificate[] result = keyStore.engineGetCertificateChain( alias );
      if( result != null ) {
        return result;
      }
    }
    return null;
  }

  @Override
  public Certificate engineGetCertificate( String alias ) {
    for( KeyStoreSpi keyStore : keyStores ) {
      Certificate result = keyStore.engineGetCertificate( alias );
      if( result != null ) {
        return result;
      }
    }
    return null;
  }

  @Override
  public Date engineGetCreationDate( String alias ) {
    throw unsupportedOperation();
  }

  @Override
  public void engineSetKeyEntry( String alias, Key key, char[] password, Certificate[] chain ) throws KeyStoreException {
    throw unsupportedOperation();
  }

  @Override
  public void engineSetKeyEntry( String alias, byte[] key, Certificate[] chain ) throws KeyStoreException {
    throw unsupportedOperation();
  }

  @Override
  public void engineSetCertificateEntry( String alias, Certificate cert ) throws KeyStoreException {
    throw unsupportedOperation();
  }

  @Override
  public void engineDeleteEntry( String alias ) throws KeyStoreException {
    throw unsupportedOperation();
  }

  @Override
  public Enumeration<String> engineAliases() {
    // One enumeration per store, in list order, passed to CompoundEnumeration to form the combined
    // result.
    @SuppressWarnings( "unchecked" )
    Enumeration<String>[] enumerations = new Enumeration[keyStores.size()];
    for( int i = 0; i < enumerations.length; i++ ) {
      enumerations[i] = keyStores.get( i ).engineAliases();
    }
    return new CompoundEnumeration<>( enumerations );
  }

  @Override
  public boolean engineContainsAlias( String alias ) {
    for( KeyStoreSpi keyStore : keyStores ) {
      if( keyStore.engineContainsAlias( alias ) ) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int engineSize() {
    // Plain sum of the per-store sizes, so an alias held by two stores is counted twice.
    int size = 0;
    for( KeyStoreSpi keyStore : keyStores ) {
      size += keyStore.engineSize();
    }
    return size;
  }

  @Override
  public boolean engineIsKeyEntry( String alias ) {
    for( KeyStoreSpi keyStore : keyStores ) {
      if( keyStore.engineIsKeyEntry( alias ) ) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean engineIsCertificateEntry( String alias ) {
    for( KeyStoreSpi keyStore : keyStores ) {
      if( keyStore.engineIsCertificateEntry( alias ) ) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String engineGetCertificateAlias( Certificate cert ) {
    throw unsupportedOperation();
  }

  @Override
  public void engineStore( OutputStream stream, char[] password ) throws IOException, NoSuchAlgorithmException,
                                                            CertificateException {
    throw unsupportedOperation();
  }

  @Override
  public void engineLoad( InputStream stream, char[] password ) throws IOException, NoSuchAlgorithmException,
                                                          CertificateException {
    // Clearing first makes a repeated load replace the stores instead of appending duplicates.
    keyStores.clear();
    Provider[] providers = Security.getProviders();
    for( Provider provider : providers ) {
      for( Provider.Service keyStoreService : provider.getServices() ) {
        if( "KeyStore".equals( keyStoreService.getType() ) ) {
          String algorithm = keyStoreService.getAlgorithm();
          // Other KeyStore types are skipped, including the "Combined" type that CombinedProvider
          // registers for this class, so loading never creates another instance of itself.
          switch( algorithm ) {
            case "JKS" :
            case "Windows-ROOT" :
            case "Windows-MY" :
            case "KeychainStore" :
              // in case that JKS is requested without an input stream use the cacerts file
              InputStream jksInput = algorithm.equals( "JKS" ) ? stream == null ? openSystemCacerts() : stream : null;
              // A fresh store for each matching service, loaded with the caller's password.
              KeyStoreSpi keyStore = (KeyStoreSpi)keyStoreService.newInstance( null );
              keyStore.engineLoad( jksInput, password );
              keyStores.add( keyStore );
              break;
            default :
              break;
          }
        }
      }
    }
  }
}
