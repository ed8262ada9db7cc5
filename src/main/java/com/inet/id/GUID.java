package com.inet.id;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;

@JsonData
@InternalApi
public class GUID implements Serializable
{

  /**
   * Declares the minimal length of the {@link GUID}.
   */
  public static final int MINIMUM_LENGTH = 25;

  /**
   * The {@link GUID} string representation.
   */
  private String id;

  /**
   * Creates a {@link GUID} from the given id. Shorter ids are filled up with '0' to {@link #MINIMUM_LENGTH}.
   * 
   * @param guid the id
   * @exception IllegalArgumentException if an invalid id
   */
  public GUID( String guid )
  {
    checkID( guid );
    if( guid.length() < MINIMUM_LENGTH )
    {
      // Pads on the right, e.g. "abc" becomes "abc" followed by 22 '0' characters; ids of 25 or
      // more characters are kept as given.
      guid += new String( new char[MINIMUM_LENGTH - guid.length()] ).replace( (char)0, '0' );
    }
    this.id = guid;
  }

  /**
   * Check if the provided id is syntactically valid for that class.
   * 
   * @param id to check
   * @exception IllegalArgumentException if an invalid id
   */
  public static void checkID( String id )
  {
    if( id == null )
    {
      throw new IllegalArgumentException( "GUID can not be null" );
    }
    for( char ch : id.toCharArray() )
    {
      // Only digits and lowercase a-z pass; an uppercase id is rejected, not lowercased.
      if( (ch < '0' || ch > '9') && (ch < 'a' || ch > 'z') )
      {
        throw new IllegalArgumentException( "Invalid GUID: '" + id + "'" );
      }
    }
  }

  /**
   * Returns a list of all valid characters that may appear in a {@link GUID}.
   * 
   * @return a list of all valid characters 0-9 and a-z.
   */
  public static List<Character> getAllValidCharacters()
  {
    List<Character> validCharacters = new ArrayList<>();
    for( char c = '0'; c <= '9'; c++ )
    {
      validCharacters.add( c );
    }
    for( char c = 'a'; c <= 'z'; c++ )
    {
      validCharacters.add( c );
    }
    return validCharacters;
  }

  @Override
  public String toString()
  {
    return id;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((id == null) ? 0 : id.hashCode());
    return result;
  }

  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
      return true;

    if( obj == null )
    {
      return false;
    }

    // Compares the exact class, so an instance of a subclass never equals a plain GUID.
    if( getClass() != obj.getClass() )
    {
      return false;
    }

    return Objects.equals( id, ((GUID)obj).id );
  }

  /**
   * Verifies that the provided string is conform to the ID format of {@link GUID}. If so, a {@link GUID} is
   * instantiated, if not an {@link IllegalArgumentException} is thrown.
   * 
   * @param id a string
   * @return the instantiated {@link GUID}
   * @exception IllegalArgumentException if the provided input is not valid
   */
  @Nonnull
  public static GUID valueOf( String id )
  {
    return new GUID( id );
  }

  /**
   * Creates a new {@link GUID} based on {@link UUID#randomUUID()}.
   * 
   * @return a {@link GUID}.
   */
  @Nonnull
  public static GUID generateNew()
  {
    return generateBasedOn( UUID.randomUUID() );
  }

  /**
   * Creates a new {@link GUID} based on {@link UUID#nameUUIDFromBytes(byte[])}.
   * 
   * @param id the id is used as name
   * @return a {@link GUID}.
   */
  @Nonnull
  public static GUID generateFor( int id )
  {
    // Name-based, so the same int always yields the same GUID.
    return generateBasedOn( UUID.nameUUIDFromBytes( String.valueOf( id ).getBytes( StandardCharsets.UTF_8 ) ) );
  }

  /**
   * Takes a {@link UUID} and converts it to a {@link GUID} based on {@link BigInteger#toString(int)} with a radix of 36.
   * Then fills it up to {@link #MINIMUM_LENGTH} with '0'.
   * 
   * @param uuid to generate the {@link GUID} on
   * @return the {@link GUID}
   */
  @Nonnull
  private static GUID generateBasedOn( UUID uuid )
  {
    // Turns the 128 UUID bits into base 36. Because 36^25 exceeds 2^128, the result has at most 25
    // digits, and the left padding makes every generated GUID exactly 25 characters.
    String guid = new BigInteger( uuid.toString().replace( "-", "" ), 16 ).toString( 36 );
    if( guid.length() < MINIMUM_LENGTH )
    {
      // Leading '0' digits leave the base-36 value unchanged, unlike the right padding the
      // constructor applies.
      String prefix = new String( new char[MINIMUM_LENGTH - guid.length()] ).replace( (char)0, '0' );
      guid = prefix + guid;
    }
    return GUID.valueOf( guid );
  }

  /**
   * Returns the quoted {@link GUID}.
   * 
   * @return a quoted {@link #toString} representation of the {@link GUID}.
   * @deprecated
   */
  @Deprecated
  public String toSQLString()
  {
    return '\'' + toString() + '\'';
  }


}
