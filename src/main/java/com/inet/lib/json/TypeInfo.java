package com.inet.lib.json;

import com.inet.annotations.JsonData;
import com.inet.lib.util.DebugUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A helper to get information from reflection and cached by {@link Type}.
 */
class TypeInfo
{

  /**
   * This cache store the resolved {@link TypeInfo} instances based on the provided {@link Type}.
   */
  private static final Map<Type, TypeInfo> typeCache = new ConcurrentHashMap<>();

  /**
   * Return an empty {@link Type} array to avoid further array instances.
   */
  private static final Type[] noTypes = new Type[0];

  final static int JSON_NON_QUOTE = 1;

  final static int JSON_QUOTE = 2;

  final static int JSON_COLLECTION = 3;

  final static int JSON_MAP = 4;

  final static int JSON_ARRAY = 5;

  final static int JSON_ENUM = 6;

  final static int JSON_OBJECT = 7;

  final static int JSON_DATE = 8;

  final static int JSON_BOOLEAN = 9;

  final static int JSON_BYTE = 10;

  final static int JSON_SHORT = 11;

  final static int JSON_INTEGER = 12;

  final static int JSON_LONG = 13;

  final static int JSON_FLOAT = 14;

  final static int JSON_DOUBLE = 15;

  final static int JSON_CHAR = 16;

  final static int JSON_BYTES = 17;

  /**
   * The raw class of the {@link Type} of this {@link TypeInfo}.
   */
  private final Class<?> rawClass;

  /**
   * This cache store the resolved {@link Field} instances based on the provided field name.
   */
  private final Map<String, Field> fieldCache = new ConcurrentHashMap<>();
  
  // The following fields are initialized lazily on first access.

  /**
   * Stores the JSON format of {@link Type} like described in {@link #JSON_NON_QUOTE}.
   */
  private int jsonType;

  private int kind;

  private Method valueOfMethod;

  private Type[] typeArguments;

  private Constructor<?> constructor;

  private Field[] fields;

  private final Type type;

  private JsonSubTypeResolver<?> subTypeResolver;

  /**
   * 
   * @param type {@link Type} the type to provide with all needed information in this class.
   */
  private TypeInfo( Type type )
  {
    rawClass = toRawClass( type );
    this.type = type;
  }

  /**
   * Return an instance of {@link TypeInfo} which provides additional informations about the provided {@link Type} and
   * manage some caching of this informations.
   * @param type {@link Type}
   * @return {@link TypeInfo}
   */
  static TypeInfo forType( Type type )
  {
    TypeInfo typeInfo = typeCache.get( type );
    if( typeInfo == null )
    {
      // Void gets a subclass whose newInstance always returns null, because JSON only offers null
      // for it.
      typeInfo = type != Void.class ? new TypeInfo( type ) : new TypeInfo( type )
      {

        /**
         * JSON does not really support the {@link Void} type except the "null" value.
         * @return {@link Object} which will be "null" in all cases
         * @throws JsonException never
         */
        @Override
        Object newInstance() throws JsonException
        {
          return null;
        }
      };
      typeCache.put( type, typeInfo );
    }
    return typeInfo;
  }

  /**
   * Returns the raw {@link Class} of the {@link Type} provided to {@link #forType(Type)}.
   * @return {@link Class}
   */
  Class<?> getRawClass()
  {
    return rawClass;
  }

  /**
   * Find an instance of {@link Field} for the provided field name. If such field can not be found null will be
   * returned.
   * @param name the name of the field of {@link #type}.
   * @return {@link Field}
   */
  Field getField( final String name )
  {
    Field field = fieldCache.get( name );
    if( field != null )
    {
      return field;
    }
    // The first miss fills the cache with all serializable fields at once.
    for( Field f : getFields() )
    {
      fieldCache.put( f.getName(), f );
    }

    field = fieldCache.get( name );
    if( field != null )
    {
      return field;
    }

    // Covers names outside the serializable fields, such as static or transient ones. The search
    // walks declared fields up the class chain, opens the match for access and caches it; null if
    // no class declares the name.
    return AccessController.doPrivileged( new PrivilegedAction<Field>()
    {

      @SuppressWarnings("synthetic-access")
      public Field findField()
      {
        Class<?> c = rawClass;
        while (c != null)
        {
          try
          {
            Field field = c.getDeclaredField( name );
            field.setAccessible( true );
            fieldCache.put( name, field );
            return field;
          }
          catch( NoSuchFieldException e )
          {
            // ignore
          }
          c = c.getSuperclass();
        }
        return null;
      }

      @Override
      public Field run()
      {
        return findField();
      }
    } );
  }

  /**
   * kind reuses the JSON_* values with its own meaning: JSON_QUOTE for char, JSON_MAP for enums,
   * JSON_NON_QUOTE for a public static valueOf(String), and JSON_COLLECTION for String and
   * everything else.
   */
  private void resolveKind() throws JsonException
  {
    if( rawClass == Character.class || rawClass == char.class )
    {
      kind = JSON_QUOTE;
    }
    else if( rawClass == String.class )
    {
      kind = JSON_COLLECTION;
    }
    else if( Enum.class.isAssignableFrom( rawClass ) )
    {
      kind = JSON_MAP;
    }
    else
    {
      try
      {
        valueOfMethod = rawClass.getMethod( "valueOf", new Class[]{String.class} );
        // A valueOf(String) that is not static cannot be called with a null target, so such a type
        // falls back to JSON_COLLECTION.
        if( (valueOfMethod.getModifiers() & Modifier.STATIC) > 0 )
        {
          kind = JSON_NON_QUOTE;
        }
        else
        {
          kind = JSON_COLLECTION;
        }
      }
      catch( Exception e )
      {
        kind = JSON_COLLECTION;
      }
    }
  }

  /**
   * Checks if the raw class of this {@link TypeInfo} has a static method called "valueOf" with one parameter of type
   * {@link String}.
   * @return <code>true</code> if the raw class of this type has a static "valueOf(String)" method.
   */
  boolean hasStaticValueOf()
  {
    if( kind == 0 )
    {
      resolveKind();
    }
    return kind == JSON_NON_QUOTE;
  }

  /**
   * Converts the provided raw JSON value to the raw class of this type.
   * @param rawValue the (inner) internal formatted JSON value of this type.
   * @param raw if true a value of a type without a static valueOf method is returned as string, otherwise it is
   *          converted to a Boolean, Integer or Long.
   * @return the converted rawValue.
   */
  Object convertValue( String rawValue, boolean raw ) throws JsonException
  {
    switch (kind)
    {
      case JSON_NON_QUOTE:
        try
        {
          return valueOfMethod.invoke( null, rawValue );
        }
        catch( Exception e )
        {
          throw (JsonException)new JsonException( "Value '" + rawValue + "' can't convert to type: " + rawClass )
              .initCause( e );
        }
      case JSON_QUOTE:
        // Only the first character is kept; an empty value throws StringIndexOutOfBoundsException.
        return new Character( rawValue.charAt( 0 ) );
      case JSON_COLLECTION:
        if( raw )
        {
          return rawValue;
        }
        switch (rawValue)
        {
          case "true":
            return Boolean.TRUE;
          case "false":
            return Boolean.FALSE;
        }
        try
        {
          // The non-raw fallback turns "true" and "false" into Booleans, then tries Integer before
          // Long, e.g. "42" gives an Integer and "3000000000" gives a Long; anything else throws.
          return Integer.valueOf( rawValue );
        }
        catch( NumberFormatException e )
        {
          // ignore
        }
        try
        {
          return Long.valueOf( rawValue );
        }
        catch( NumberFormatException e )
        {
          // ignore
        }
        throw new JsonException( "Value '" + rawValue + "' can't convert to type: " + rawClass );
      case JSON_MAP:
        return Enum.valueOf( (Class)rawClass, rawValue );
      default:
        // kind is 0 on first use; it is resolved once and the call repeats with the known kind.
        resolveKind();
        return convertValue( rawValue, raw );
    }
  }

  /**
   * Create a new instance of the final raw {@link Class} of the {@link Type}.
   * @return {@link Object} instance represented by the {@link Type}, maybe null if the {@link Type} is {@link Void}.
   * @throws JsonException if no instance can be created. For a generic {@link Collection} or {@link Map} type without
   *           usable constructor an {@link ArrayList}, {@link HashSet} or {@link HashMap} is used.
   */
  Object newInstance() throws JsonException
  {
    try
    {
      if( constructor == null )
      {
        try
        {
          return AccessController.doPrivileged( new PrivilegedExceptionAction<Object>()
          {
            @SuppressWarnings("synthetic-access")
            @Override
            public Object run() throws Exception
            {
              Constructor<?> cons = rawClass.getDeclaredConstructor();
              cons.setAccessible( true );
              Object obj = cons.newInstance();
              // The constructor is remembered only after it has produced an instance, so later
              // calls skip the lookup.
              constructor = cons;
              return obj;
            }
          } );
        }
        catch( Exception e )
        {
          // With no usable no-arg constructor, a supertype of ArrayList such as List or Collection
          // gets ArrayList, Set gets HashSet and Map gets HashMap; any other type rethrows.
          if( rawClass.isAssignableFrom( ArrayList.class ) )
          {
            constructor = ArrayList.class.getConstructor();
          }
          else if( rawClass.isAssignableFrom( Set.class ) )
          {
            constructor = HashSet.class.getConstructor();
          }
          else if( rawClass.isAssignableFrom( Map.class ) )
          {
            constructor = HashMap.class.getConstructor();
          }
          else
          {
            throw e;
          }
        }
      }
      return constructor.newInstance();
    }
    catch( Exception e )
    {
      throw JsonException.create( e );
    }

  }

  private Class<?> toRawClass( final Type type )
  {
    if( type instanceof ParameterizedType )
    {
      // get the generic type
      return (Class<?>)((ParameterizedType)type).getRawType();
    }
    if( type instanceof GenericArrayType )
    {
      // get the type of the array
      Class<?> componentClass = toRawClass( ((GenericArrayType)type).getGenericComponentType() );
      // Creates an empty array of the component class only to obtain its array class, e.g.
      // List<String>[] gives List[].
      return Array.newInstance( componentClass, 0 ).getClass();
    }
    return (Class<?>)type;
  }

  /**
   * Returns all fields that are member of the instance of {@link TypeInfo}.
   * @return the fields
   */
  Field[] getFields()
  {
    if( fields == null )
    {
      AccessController.doPrivileged( new PrivilegedAction<Object>()
      {
        @SuppressWarnings("synthetic-access")
        @Override
        public Object run()
        {
          String name = rawClass.getName();

          // In debug mode, every type outside java. and javax. must carry JsonData.
          if( DebugUtils.DEBUG && !name.startsWith( "java." ) && !name.startsWith( "javax." ) && rawClass.getAnnotation( JsonData.class ) == null )
          {
            throw new JsonException( rawClass + " has no JsonData annotation" );
          }

          Field[] fa = null;
          try
          {
            // A class may supply its own field list through a public static getDeclaredFields();
            // any failure falls back to reflection.
            fa = (Field[])rawClass.getMethod( "getDeclaredFields" ).invoke( null );
          }
          catch( Throwable e )
          {
            // ignore
          }
          if( fa == null )
          {
            fa = rawClass.getDeclaredFields();
          }
          // remove all static and transient fields
          for( int j = 0; j < fa.length; j++ )
          {
            Field field = fa[j];
            if( (field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) > 0 )
            {
              // Drops index j by copying the rest one place left, e.g. [a, s, b] with s static
              // becomes [a, b]; j-- rechecks the element now at j.
              Field[] f2 = Arrays.copyOf( fa, fa.length - 1 );
              System.arraycopy( fa, j + 1, f2, j, f2.length - j );
              fa = f2;
              j--;
            }
          }
          for( int j = 0; j < fa.length; j++ )
          {
            fa[j].setAccessible( true );
          }
          // add fields from super class (recursive add all fields)
          Class<?> superClass = rawClass.getSuperclass();
          if( superClass != null )
          {
            Field[] superFields = TypeInfo.forType( superClass ).getFields();
            if( superFields.length > 0 )
            {
              int l = superFields.length;
              // Superclass fields come first, followed by the fields this class declares.
              Field[] f2 = Arrays.copyOf( superFields, l + fa.length );
              System.arraycopy( fa, 0, f2, l, fa.length );
              fa = f2;
            }
          }
          // A duplicate appears when a class declares a field with the same name as one in a
          // superclass.
          if( DebugUtils.DEBUG && fa.length > 0 )
          {
            HashSet<String> fieldNames = new HashSet<>();
            for( Field f : fa )
            {
              if( !fieldNames.add( f.getName() ) )
              {
                throw new JsonException( rawClass + " has a duplicate field: " + f.getName() );
              }
            }
          }
          fields = fa;
          return null;
        }
      } );
    }
    return fields;
  }

  /**
   * Resolves the JSON type of this type. An initial call to this type caches the result to avoid further performance
   * issue during future access.
   * @return one of the internal types like {@link #JSON_ARRAY}, {@link #JSON_BOOLEAN}, {@link #JSON_BYTE}, ...
   */
  int getJsonType()
  {
    if( jsonType == 0 )
    {
      if( Boolean.class == rawClass || boolean.class == rawClass )
      {
        jsonType = JSON_BOOLEAN;
      }
      else if( Byte.class == rawClass || byte.class == rawClass )
      {
        jsonType = JSON_BYTE;
      }
      else if( Short.class == rawClass || short.class == rawClass )
      {
        jsonType = JSON_SHORT;
      }
      else if( Integer.class == rawClass || int.class == rawClass )
      {
        jsonType = JSON_INTEGER;
      }
      else if( Long.class == rawClass || long.class == rawClass )
      {
        jsonType = JSON_LONG;
      }
      else if( Float.class == rawClass || float.class == rawClass )
      {
        jsonType = JSON_FLOAT;
      }
      else if( Double.class == rawClass || double.class == rawClass )
      {
        jsonType = JSON_DOUBLE;
      }
      else if( Number.class.isAssignableFrom( rawClass ) )
      {
        // Any other Number, such as BigDecimal, is written unquoted; boxed and primitive numbers
        // were matched above.
        jsonType = JSON_NON_QUOTE;
      }
      else if( Collection.class.isAssignableFrom( rawClass ) )
      {
        jsonType = JSON_COLLECTION;
      }
      else if( Map.class.isAssignableFrom( rawClass ) )
      {
        jsonType = JSON_MAP;
      }
      else if( String.class == rawClass )
      {
        jsonType = JSON_QUOTE;
      }
      else if( Character.class == rawClass || char.class == rawClass )
      {
        jsonType = JSON_CHAR;
      }
      else if( byte[].class == rawClass )
      {
        jsonType = JSON_BYTES;
      }
      else
      {
        if( rawClass.isArray() )
        {
          jsonType = JSON_ARRAY;
        }
        else if( Enum.class.isAssignableFrom( rawClass ) )
        {
          jsonType = JSON_ENUM;
        }
        else if( Date.class == rawClass )
        {
          jsonType = JSON_DATE;
        }
        else if( hasStaticValueOf() )
        {
          // Checked after arrays, enums and Date so those keep their own JSON type; other types
          // with a static valueOf(String) are written as quoted strings.
          jsonType = JSON_QUOTE;
        }
        else if( CharSequence.class.isAssignableFrom( rawClass ) )
        {
          jsonType = JSON_QUOTE;
        }
        else
        {
          jsonType = JSON_OBJECT;
        }
      }
    }
    return jsonType;
  }

  /**
   * Should return an array of all actual used type arguments. For {@link Collection} or {@link Map} the position and
   * meaning of the type arguments are like defined in the interfaces. If the type is not parameterized the type
   * arguments of the generic super class are used.
   * @return {@link Type} array of actually used type arguments, or null if no type arguments are known.
   */
  Type[] getTypeArguments()
  {
    if( typeArguments == null )
    {
      Type[] typeArray;
      if( type instanceof ParameterizedType )
      {
        typeArray = ((ParameterizedType)type).getActualTypeArguments();
        try
        {
          // forType is used to validate the arguments
          for( Type t : typeArray )
          {
            // A type argument that is not a Class or parameterized type, such as a type variable
            // or wildcard, fails the cast in toRawClass, and then all arguments count as unknown.
            forType( t );
          }
        }
        catch( Exception ex )
        {
          // type arguments that can't be resolved are treated as unknown
          typeArray = noTypes;
        }
      }
      else
      {
        // look into the generic super type
        Type superType = rawClass.getGenericSuperclass();
        // E.g. a class extending ArrayList<String> reports String through its generic superclass.
        if( superType != null )
        {
          TypeInfo superTypeInfo = TypeInfo.forType( superType );
          typeArray = superTypeInfo.getTypeArguments();
          if( typeArray == null )
          {
            // the super type has no known type arguments
            typeArray = noTypes;
          }
        }
        else
        {
          typeArray = noTypes;
        }
      }
      // An empty array records "no arguments" so the lookup is not repeated; callers receive null
      // instead.
      typeArguments = typeArray;
    }
    if( typeArguments.length == 0 )
    {
      return null;
    }
    return typeArguments;
  }

  /**
   * Check if this {@link TypeInfo} has a {@link JsonSubTypeResolver} assigned.
   * @return <code>true</code> if this type has a {@link JsonSubTypeResolver}.
   */
  boolean hasSubTypeResolver()
  {
    return subTypeResolver != null;
  }

  /**
   * Assign the given {@link JsonSubTypeResolver} to this {@link TypeInfo}
   * @param resolver to assign.
   */
  void setSubTypeResolver( JsonSubTypeResolver<?> resolver )
  {
    this.subTypeResolver = resolver;
  }

  Type resolveType( Map<String, Object> json, HashMap<String, Object> reader ) throws JsonException
  {
    // Requires a resolver to be set; callers check hasSubTypeResolver first.
    return subTypeResolver.getTypeFor( json, reader );
  }
}
