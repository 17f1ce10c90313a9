package com.zalnoren.mprm.gateway.impl.agent.ee;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Represents an object in the typed manifest syntax. Static methods in this
 * class offer help when working with typed manifest.
 */
class TypedValue {

    private static String TYPE_STRING = "String"; //$NON-NLS-1$

    private static String TYPE_DOUBLE = "Double"; //$NON-NLS-1$

    private static String TYPE_LONG = "Long"; //$NON-NLS-1$

    private static String TYPE_VERSION = "Version"; //$NON-NLS-1$

    private static String TYPE_LIST = "List"; //$NON-NLS-1$
    
    /**
     * Return an Object
     * @param className property name
     * @param value property value
     * @return Object according to className
     */
    static Object getObject(String className, String value) {
        return getObject(className, value, false);
    }
    
    /**
     * Splits a given string to parts separated by comma. A backslash escapes
     * the next character. A trailing empty part is not taken into account.
     * 
     * @param toSplit
     *            the string to split
     * @param quoteEscape
     *            whether commas inside quotes are kept in the current part
     * @return the result of the splitting
     */
    static List escapeSplit(String toSplit, boolean quoteEscape) {
        // Example: a,"b,c",d\,e, with quoteEscape gives the parts 'a', '"b,c"' and 'd,e'; the
        // trailing empty part is dropped. Quote characters stay in the parts, and empty parts in
        // the middle are kept.
        ArrayList parts = new ArrayList(3);
        StringBuffer current = new StringBuffer();
        
        boolean inQuotes = false;
        
        int len = toSplit.length();
        for (int i = 0; i < len; i++) {
                char ch = toSplit.charAt(i);
                // A backslash as the last character has no next character and is kept as it is. An
                // escaped quote does not toggle the quote state.
                if (ch == '\\' && i + 1 < len) {
                        // Ignore escape character and get the next one
                       current.append(toSplit.charAt(i + 1));
                    i++;
                } else if (ch == '"') {
                        // Ignore commas in quotes
                        inQuotes = !inQuotes;
                        current.append('"');
                } else if (ch == ',' && !(quoteEscape && inQuotes)) {
                        parts.add(current.toString());
                        current.delete(0, current.length());
                } else {
                        // Not a meta character
                        current.append(ch);
                }
        }
        
        if (current.length() > 0) {
            parts.add(current.toString());
        }
        
        return parts;
    }

    /**
     * trimList is reached only through getObject(String, String), which always passes false.
     */
    private static Object getObject(String className, String value, boolean trimList) {
        // An empty value returns an empty String for every type, including Double, Long and List.
        if (value.length() == 0) {
            return ""; //$NON-NLS-1$ 
        }
        
        // first strip quotes from the value, just to be sure
        if (value.charAt(0) == '"') {
            value = value.substring(1);
        }
        
        if (value.endsWith("\"")) { //$NON-NLS-1$
            value = value.substring(0, value.length() - 1);
        }
        
        // Omit spaces
        StringBuffer fixedName = new StringBuffer();
        // Removing spaces lets 'List < Long >' match as 'List<Long>'.
        for (int i = 0; i < className.length(); i++) {
                char c = className.charAt(i);
                if (c != ' ') {
                        fixedName.append(c);
                }
        }
        
        className = fixedName.toString();

        if (TYPE_STRING.equals(className)) {
                return value;
        } else if (TYPE_DOUBLE.equals(className)) {
                // Malformed numbers throw NumberFormatException to the caller.
                return new Double(Double.parseDouble(value));
        } else if (TYPE_LONG.equals(className)) {
                return new Long(Long.parseLong(value));
        } else if (TYPE_VERSION.equals(className)) {
                // Versions are returned as the unparsed String.
                return value;
        } else if (className.startsWith(TYPE_LIST)) {
                String genericType = null;
                int open = className.indexOf('<');
                int close = className.indexOf('>');
                // If '<' or '>' is missing or out of order, genericType stays null and the list
                // holds Strings, as it does for an unknown element type.
                if (open != -1 && open < close) {
                        genericType = className.substring(
                                        open + 1, close);
                }

                List paramList = new ArrayList(1);
        
        int listType = 0;
        if (TYPE_STRING.equals(genericType)) {
            listType = 1;     
        } else if (TYPE_DOUBLE.equals(genericType)) {
            listType = 2;   
        } else if (TYPE_LONG.equals(genericType)) {
            listType = 3;   
        } else if (TYPE_VERSION.equals(genericType)) {
            listType = 4;   
        }

                // No quote escaping here, since the outer quotes are already stripped and every
                // comma separates an element. '1, 2' as List<Long> gives 1 and 2.
                Collection tokens = escapeSplit(value, false);
                
        switch (listType) {
            case 0:
            case 1:
            {
                for (Iterator it = tokens.iterator(); it.hasNext(); ) {
                String token = (String)it.next();                    
                // trimList is false, so String elements keep their spaces: ' b' stays ' b'.
                paramList.add(trimList ? token.trim() : token);
                }
            }
            break;
            
            case 2:
            {
            for (Iterator it = tokens.iterator(); it.hasNext(); ) {
                    String token = (String)it.next();                    
                paramList.add(new Double(Double.parseDouble(token.trim())));
                }
            }
            break;
            
            case 3:
            {
            for (Iterator it = tokens.iterator(); it.hasNext(); ) {
                String token = (String)it.next();                    
                paramList.add(new Long(Long.parseLong(token.trim())));
                }
            }
            break;
            
            case 4:
            {
            for (Iterator it = tokens.iterator(); it.hasNext(); ) {
                String token = (String)it.next();                    
                    paramList.add(token.trim());
                }                     
            }
            break;       
            
            default:
                break;
        }

                return paramList;
        }
        
        // Any other type name ends parsing with an IllegalArgumentException.
        throw new IllegalArgumentException(className + ' ' + value);
    }
}
