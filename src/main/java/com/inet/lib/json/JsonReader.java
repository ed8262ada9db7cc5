/*
 * Parses JSON text from a character stream into Java values of requested types, one character at a
 * time with a single character of lookahead. readArray and readValue choose a parser from the
 * first non-whitespace character (readString, readObject, readList or readUnquoted), and scalar
 * text ends in convertScalar, which picks a conversion from the TypeInfo JSON type. Objects fill a
 * Map, a newly created instance's fields, or a PendingObject when the target type has a sub-type
 * resolver, and unknown keys of a PendingObject are kept as raw text via readRawValue. The
 * pushback slot and the shared StringBuilder are state that every low-level reader depends on.
 */
package com.inet.lib.json;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Stack;

/**
 * Reader that read a JSON structure from an reader stream.
 */
class JsonReader extends JsonReaderBase {

    private final Reader reader;
    /**
     * Together with pushedBackChar this is a one-character lookahead; there is a single slot, so a
     * second pushBack before nextChar replaces the first character.
     */
    private boolean pushedBack;
    private int pushedBackChar;
    /**
     * Shared by readString, readUnquoted and readRawValue; each clears it on entry and returns its
     * toString(), so its contents are only valid until the next of these calls.
     */
    private final StringBuilder buffer = new StringBuilder();

    /**
     * Create a reader with the given reader object and the given map of classes
     * to field name that should be ignored.
     *
     * @param reader a reader
     * @param ignoredFields a map of classes to field names that should be
     * ignored
     * @param typeResolver the {@link JsonTypeResolver} to resolve the type for a JSON object
     */
    JsonReader(Reader reader, Map<Class<?>, Map<String, String>> ignoredFields, JsonTypeResolver typeResolver) {
        super(ignoredFields, typeResolver);
        this.reader = reader;
    }

    /**
     * Reads a JSON array whose element count must equal types.length, converting element i with
     * types[i]. After each value exactly one separator is allowed: ',' before the last element and
     * ']' after it. For example, with two types "[1,2]" succeeds, "[1]" fails on ']' at i=0 and
     * "[1,2,3]" fails on ',' at i=1. With zero types the loop doesn't run, so only '[' is consumed
     * and ']' stays unread.
     */
    Object[] readArray(Type[] types) throws IOException, JsonException {
        Object[] values = new Object[types.length];
        int b = nextNonWhitespace();
        if (b == '[') {
            for (int i = 0; i < types.length; i++) {
                Type type = types[i];
                values[i] = readValue(type);
                b = nextNonWhitespace();
                switch (b) {
                    case -1:
                        throw new EOFException("Unexpected end of stream");
                    case ',':
                        if (i < types.length - 1) {
                            break;
                        }
                        throw new JsonException("Unexpected character: " + (char)b);
                    case ']':
                        if (i >= types.length - 1) {
                            break;
                        }
                        throw new JsonException("Unexpected character: " + (char)b);
                    default:
                        throw new JsonException("Unexpected character: " + (char)b + " [" + b + "]");
                }
            }
        } else if (b == -1) {
                throw new EOFException("Unexpected end of stream, no data at all");
        } else {
            throw new JsonException("Unexpected character: " + (char)b + " [" + b + "]");
        }
        return values;
    }

    /**
     * Anything other than a quote, brace or bracket is pushed back and read as unquoted text up to
     * the next ',', '}' or ']', which covers numbers, booleans and null. Both double and single
     * quotes open a string, and the same character must close it.
     */
    Object readValue(Type type) throws IOException {
        int b = nextNonWhitespace();
        switch (b) {
        case -1:
            throw new EOFException("Unexpected end of JSON data");
        case '"':
        case '\'':
            return convertValue(readString((char)b), type);
        case '{':
            return readObject(type);
        case '[':
            return readList(type);
        default:
            pushBack(b);
            return convertNullableValue(readUnquoted(), type);
        }
    }

    /**
     * Called after '{' has been consumed; reads key/value pairs until '}' and returns the filled
     * Map, the instance with its fields set, or the object built from a PendingObject.
     */
    Object readObject(Type type) throws IOException {
        boolean fieldKeys = false;
        TypeInfo typeInfo = TypeInfo.forType(type);
        Object obj;
        Type defaultKeyType = String.class;
        Type defaultValueType = null;
        // With a sub-type resolver the concrete class can't be chosen until the fields are seen,
        // so values are collected in a PendingObject and build() creates the result at '}'.
        if (typeInfo.hasSubTypeResolver()) {
            obj = new PendingObject(typeInfo);
            fieldKeys = true;
        } else {
            // An untyped target (Object) is read as a Map.
            if (type == Object.class) {
                typeInfo = TypeInfo.forType(Map.class);
            }
            // create the instance first
            obj = typeInfo.newInstance();
            // A parameterized Map takes its key and value types from the type arguments; a raw Map
            // reads both as Object.
            if (obj instanceof Map) {
                Type[] extractedTypes = typeInfo.getTypeArguments();
                if (extractedTypes != null) {
                    defaultKeyType = extractedTypes[0];
                    defaultValueType = extractedTypes[1];
                } else {
                    defaultKeyType = Object.class;
                    defaultValueType = Object.class;
                }
            } else {
                defaultKeyType = String.class;
            }
        }
        // assume next will be a key
        boolean onKey = true;
        // onKey is false only right after a complete pair, and a ',' is accepted only then, so a
        // leading or doubled comma throws. A '}' is accepted in any state, so a trailing comma as
        // in {"a":1,} is tolerated.
        while (true) {
            int b = nextNonWhitespace();
            switch (b) {
            case -1:
                throw new EOFException("Unexpected end of JSON data");
            case '}':
                return fieldKeys ? ((PendingObject)obj).build() : obj;
            case ',':
                if (!onKey) {
                    onKey = true;
                    continue;
                }
                throw new JsonException("Unexpected character: " + (char)b);
            default:
                pushBack(b);
                Type keyType = defaultKeyType;
                // Keys go through readValue, so they may be quoted or unquoted, and for a Map they
                // are converted with the key type taken from its type arguments.
                Object key = readValue(keyType);
                b = nextNonWhitespace();
                if (b != ':') {
                    throw new JsonException("Expected a character ':' after a key name.");
                } else {
                    try {
                        Field field;
                        if (fieldKeys) {
                            // Known fields are parsed with their declared generic type; unknown
                            // keys keep their JSON text unparsed so the resolver can still use it.
                            field = typeInfo.getField(String.valueOf(key));
                            if (field != null) {
                                Object value = readValue(field.getGenericType());
                                ((PendingObject)obj).fieldValues.put(String.valueOf(key), value);
                            } else {
                                ((PendingObject)obj).rawValues.put(String.valueOf(key), readRawValue());
                            }
                        } else if ((obj instanceof Map)) {
                            // The resolver may pick a value type per key; its result is stored
                            // back in defaultValueType, so it becomes the starting type passed in
                            // for the next key.
                            defaultValueType = typeResolver.getMapValueType(key, defaultValueType);
                            Object value = readValue(defaultValueType);
                            ((Map)obj).put(key, value);
                        } else {
                            field = typeInfo.getField(String.valueOf(key));
                            if (field != null) {
                                // The field type is resolved against the instance as filled so
                                // far, which lets the type resolver refine generic field types.
                                Object value = readValue(typeResolver.getGenericType(obj, field));
                                try {
                                    field.set(obj, value);
                                } catch (IllegalAccessException e) {
                                    // The value has already been consumed, so an access failure is
                                    // printed and parsing continues with the next pair.
                                    e.printStackTrace(System.err);
                                }
                            } else {
                                handleUnknownField(obj, String.valueOf(key));
                            }
                        }
                    } catch (Exception e) {
                        // Every failure, including an EOFException or a nested JsonException, is
                        // wrapped with the key and target type name, so errors from nested values
                        // chain one cause per level.
                        throw new JsonException("Can't parse value for field '" + key + "' in type '" + type.getTypeName() + "'", e);
                    }
                    onKey = false;
                }
            }
        }
    }

    /**
     * Reads the next JSON value as raw string without parsing it.
     *
     * @return the raw value
     * @throws JsonException
     * @throws IOException
     */
    @Override
    Object read() throws JsonException, IOException {
        // Returns the next value's JSON text without converting it.
        return readRawValue();
    }

    /**
     * Called after '[' has been consumed. Arrays are first collected in an ArrayList, because the
     * length is unknown, and copied into a typed array at ']'.
     */
    private Object readList(Type type) throws IOException {
        Class<?> listType = null;
        TypeInfo typeInfo = TypeInfo.forType(type);
        Class<?> classType = typeInfo.getRawClass();
        Collection<Object> list;
        Type[] extractedTypes = typeInfo.getTypeArguments();
        Type defaultValueType = null;
        if (classType.isArray()) {
            list = new ArrayList<Object>();
            listType = classType.getComponentType();
            if (extractedTypes != null) {
                defaultValueType = extractedTypes[0];
            } else {
                defaultValueType = listType;
            }
        } else {
            // An untyped target becomes an ArrayList of Object; other collection types are
            // instantiated through TypeInfo and use their first type argument as element type.
            if (type == Object.class) {
                list = new ArrayList<Object>();
                defaultValueType = Object.class;
            } else {
                if (extractedTypes != null) {
                    defaultValueType = extractedTypes[0];
                } else {
                    defaultValueType = Object.class;
                }
                list = (Collection<Object>)TypeInfo.forType(type).newInstance();
            }
        }
        // assume next will be an item
        boolean onItem = true;
        // Same separator rules as readObject: ',' only after an item, ']' in any state, so a
        // trailing comma is tolerated.
        while (true) {
            int b = nextNonWhitespace();
            switch (b) {
            case -1:
                throw new EOFException("Unexpected end of JSON data");
            case ']':
                if (listType != null) {
                    // Array.set unboxes for primitive component types, e.g. Integer items into an
                    // int[].
                    Object array = Array.newInstance(listType, list.size());
                    int index = 0;
                    for (Object item : list) {
                        Array.set(array, index++, item);
                    }
                    return array;
                } else {
                    return list;
                }
            case ',':
                if (!onItem) {
                    onItem = true;
                    continue;
                }
                throw new JsonException("Unexpected character: " + (char)b);
            default:
                pushBack(b);
                // The element type may depend on the items already in the list, as decided by the
                // type resolver.
                Type itemType = typeResolver.getCollectionValueType(list, defaultValueType);
                Object item = readValue(itemType);
                list.add(item);
                onItem = false;
                break;
            }
        }
    }

    // --------------- Low Level --------------
    /**
     * Returns next non whitespace byte value from reader.
     *
     * @return next non whitespace byte or -1 if end of stream has reached.
     * @throws IOException
     */
    private int nextNonWhitespace() throws IOException {
        // Skips space and every control character (codes 0 to 32, including tab and newlines); -1
        // is not skipped, so the loop ends at end of stream.
        int b = -1;
        do {
            b = nextChar();
        } while (b <= ' ' && b >= 0);
        return b;
    }

    /**
     * Returns next character from reader.
     *
     * @return next character or -1 if end of stream has reached.
     * @throws IOException
     */
    private int nextChar() throws IOException {
        // A pushed-back character is returned exactly once before reading continues from the
        // stream.
        if (pushedBack) {
            pushedBack = false;
            return pushedBackChar;
        }
        return reader.read();
    }

    /**
     * Store a pushed back character.
     *
     * @param pushedBackChar The character to push back.
     */
    private void pushBack(int pushedBackChar) {
        this.pushedBackChar = pushedBackChar;
        this.pushedBack = true;
    }

    /**
     * Reads quoted string
     *
     * @param endChar END char that terminates the quoted string
     * @return the quoted string
     * @throws IOException
     */
    private String readString(char endChar) throws IOException {
        // Called after the opening quote; collects characters until endChar. A raw newline,
        // carriage return or end of stream inside the string throws.
        StringBuilder sb = buffer;
        sb.setLength(0);
        mainloop: while (true) {
            int b = nextChar();
            switch (b) {
            case '\\': // backslash escape
                b = nextChar();
                switch (b) {
                case '/':
                case '\\':
                case '\'':
                case '"':
                    sb.append((char)b);
                    break;
                case 'n':
                    sb.append('\n');
                    break;
                case 'r':
                    sb.append('\r');
                    break;
                case 't':
                    sb.append('\t');
                    break;
                case 'b':
                    sb.append('\b');
                    break;
                case 'f':
                    sb.append('\f');
                    break;
                case 'u':
                    StringBuilder hex = new StringBuilder();
                    for (int i = 0; i < 4; i++) {
                        hex.append((char)nextChar());
                    }
                    sb.append((char)Integer.parseInt(hex.toString(), 16));
                    break;
                default:
                    // prepare for parsing error
                    sb.insert(0, endChar);
                    // Builds the error text: the string so far prefixed by the quote, then
                    // backslash, the bad character and up to 16 more characters, a newline, and
                    // spaces so '^' sits under the bad character. For "ab\x: after the insert and
                    // the backslash sb is 4 chars, insertPos is 4, x is at index 4 and the caret
                    // follows 4 spaces.
                    sb.append('\\');
                    int insertPos = sb.length();
                    sb.append((char)b);
                    for (int i = 0; i < 16; i++) {
                        int next = nextChar();
                        if (next >= 0) {
                            sb.append((char)next);
                        } else {
                            break;
                        }
                    }
                    sb.append('\n');
                    for (int i = 0; i < insertPos; i++) {
                        sb.append(' ');
                    }
                    sb.append('^');
                    throw new JsonException("Illegal escape character in quoted string:" + (char)b + " at:\n" + sb);
                }
                break;
            case -1: //EOF
            case '\n':
            case '\r':
                throw new JsonException("Quotation mark not closed.");
            default:
                if (b == endChar) {
                    break mainloop;
                } else {
                    sb.append((char)b);
                }
                break;
            }
        }
        return prepareString(sb.toString());
    }

    /**
     * Reads a unquoted string in the buffer reader
     *
     * @return the string
     * @throws IOException
     */
    private String readUnquoted() throws IOException {
        // Reads raw text up to ',', '}', ']' or end of stream and pushes the terminator back for
        // the caller; surrounding whitespace is kept here and trimmed by convertNullableValue.
        StringBuilder sb = buffer;
        sb.setLength(0);
        while (true) {
            int b = nextChar();
            switch (b) {
            case -1:
                return sb.toString();
            case ',':
            case '}':
            case ']':
                pushBack(b);
                return sb.toString();
            default:
                sb.append((char)b);
            }
        }
    }

    /**
     * Reads a raw value. This method support nested objects and arrays, but don't parse it.
     *
     * @return the string
     * @throws IOException
     */
    private String readRawValue() throws IOException {
        // Copies one value's JSON text without converting it. endSign is the closing bracket
        // expected for the innermost open container and the stack saves the outer ones, so ',',
        // '}' and ']' end the value only at depth zero, where the terminator is pushed back.
        StringBuilder sb = buffer;
        sb.setLength(0);
        Stack<Character> stack = new Stack<Character>();
        int endSign = -1;
        while (true) {
            final int b = nextChar();
            switch (b) {
            case -1:
                // At depth zero end of stream just ends the value, so a bare top-level scalar is
                // returned normally.
                if (stack.size() == 0) {
                    return sb.toString();
                }
                throw new EOFException("Unexpected end of JSON data");
            case ',':
            case '}':
            case ']':
                if (stack.size() == 0) {
                    pushBack(b);
                    return sb.toString();
                }
                break;
            case '{':
                stack.push(new Character((char)endSign));
                endSign = '}';
                sb.append((char)b);
                continue;
            case '[':
                stack.push(new Character((char)endSign));
                endSign = ']';
                sb.append((char)b);
                continue;
            // String contents are copied verbatim so brackets and commas inside them aren't
            // counted. escape is set only by an unescaped backslash, so in "a\\" the second
            // backslash resets it and the next quote closes the string.
            case '"':
                sb.append((char)b);
                boolean escape = false;
                for (int b2 = nextChar(); b2 != -1; b2 = nextChar()) {
                    sb.append((char)b2);
                    if (b2 == '"' && !escape) {
                        break;
                    }
                    escape = (!escape && b2 == '\\');
                }
                continue;
            }
            // Inside a container only the expected closer pops a level; other closing characters
            // are copied as text.
            if (b == endSign) {
                endSign = stack.pop();
            }
            sb.append((char)b);
        }
    }

    // ---------------------------- VALUE CONVERSION -----------------------------------

    /**
     * Converts a String with quotes to the defined value. All masked characters are transformed back. If the value is
     * a primitive or an unknown string then is already converted.
     *
     * @param string input string
     * @param type the type to convert the string to.
     * @return the converted value
     */
    private Object convertValue(String string, Type type) {
        // Quoted text is passed with raw=true so TypeInfo knows it came from a string literal;
        // quoted numbers such as "5" still convert to numeric types.
        return convertScalar(string, type, true);
    }

    /**
     * Converts a String to the defined value. Default {@link Object} return {@link String}.
     *
     * @param string input string
     * @param type the type to convert the string to.
     * @return the converted value
     */
    private Object convertNullableValue(String string, Type type) {
        String trimmedString = string.trim();
        // Case-insensitive, so NULL and Null also give null, while the quoted string "null"
        // reaches convertValue and stays text.
        if (trimmedString.equalsIgnoreCase("null")) { // differ between null and String "null"
            return null;
        }
        return convertScalar(trimmedString, type, false);
    }

    private Object convertScalar(String inputTrimmedString, Type type, boolean raw) {
        TypeInfo ti = TypeInfo.forType(type);
        switch (ti.getJsonType()) {
            case TypeInfo.JSON_DATE:
                // Dates are read as epoch milliseconds; non-numeric text throws
                // NumberFormatException.
                return new Date(Long.parseLong(inputTrimmedString));
            case TypeInfo.JSON_BOOLEAN:
                // Only "true" or "1", in any case, give true; every other text gives false rather
                // than an error.
                return inputTrimmedString.equalsIgnoreCase("true") || inputTrimmedString.equalsIgnoreCase("1");
            case TypeInfo.JSON_BYTE:
                // Numeric parsing throws NumberFormatException on bad or out-of-range text, e.g.
                // "300" for a byte.
                return convertNumber(Byte.valueOf(inputTrimmedString));
            case TypeInfo.JSON_SHORT:
                return convertNumber(Short.valueOf(inputTrimmedString));
            case TypeInfo.JSON_INTEGER:
                return convertNumber(Integer.valueOf(inputTrimmedString));
            case TypeInfo.JSON_LONG:
                return convertNumber(Long.valueOf(inputTrimmedString));
            case TypeInfo.JSON_FLOAT:
                return convertNumber(Float.valueOf(inputTrimmedString));
            case TypeInfo.JSON_DOUBLE:
                return convertNumber(Double.valueOf(inputTrimmedString));
            default: // String
                // All other types, including String and enums or custom types handled by TypeInfo,
                // are converted there, with raw telling whether the text was quoted.
                return ti.convertValue(inputTrimmedString, raw);
        }
    }

}
