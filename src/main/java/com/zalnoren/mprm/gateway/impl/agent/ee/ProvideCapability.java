/*
 * Parses a manifest header value into a list of ManifestClause objects, one per comma-separated
 * clause. TypedValue.escapeSplit first cuts the value at commas outside quotes, and each clause is
 * then cut at semicolons. The first piece becomes the clause name unless it already holds '='.
 * Each later piece becomes a directive (key ending in ':'), a typed parameter (key containing ':',
 * converted by TypedValue.getObject) or a plain parameter. All parsing happens in the constructor,
 * so getClauses only hands back the finished list.
 */
package com.zalnoren.mprm.gateway.impl.agent.ee;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.osgi.framework.BundleException;

public class ProvideCapability {
    
    private static final String SEP1 = ";";
    
    private static final String SEP2 = "=";
    
    /**
     * Holds one ManifestClause per clause of the header, in header order; getClauses returns this
     * list itself, so callers share it.
     */
    private final ArrayList clauses = new ArrayList(2);
    
    public ProvideCapability(String value) throws BundleException {
        // Non-strict mode: a clause whose first piece contains '=' gets an empty name instead of
        // an exception.
        this(value, false);
    }

    /**
     * 
     * @param value the header value to parse
     * @param strict whether a clause must start with a name
     * @throws BundleException if strict is set to true and the clause does not start with a name
     */
    public ProvideCapability(String value, boolean strict) throws BundleException{
        // Commas inside double quotes stay in their clause and a backslash escapes the next
        // character. A trailing empty clause is dropped, but an empty clause between two commas is
        // kept and yields a clause with a null name and no attributes.
        List tokens = TypedValue.escapeSplit(value, true);
        ArrayList paramKeys = new ArrayList(2);
        ArrayList paramValues = new ArrayList(2);
        ArrayList dirKeys = new ArrayList(2);
        ArrayList dirValues = new ArrayList(2);

        for(int i = 0; i < tokens.size(); i++) {
                // The four lists are reused for every clause and must be cleared first; reuse
                // works because the ManifestClause constructor copies their contents into its own
                // arrays.
                paramKeys.clear();
                paramValues.clear();
                dirKeys.clear();
                dirValues.clear();
                String clauseName = null;

                StringTokenizer inner = new StringTokenizer((String)tokens.get(i), SEP1, false);

                int tokenNo = 0;
                while(inner.hasMoreTokens()) {
                        boolean isDirective = false;
                        boolean isTyped = false;
                        String param = inner.nextToken();
                        List parts = splitString(param, SEP2);
                        
                        // In "pkg;a=1" the piece "pkg" becomes the name and the loop moves on. In
                        // "a=1;b=2" the piece "a=1" sets the name to "" (or throws when strict)
                        // and then falls through to be parsed as a parameter.
                        if (tokenNo == 0) {
                                if (parts.size() > 1) {
                                    if (strict) {
                                        throw new BundleException("Clause must start with a name");
                                    } else {
                                        clauseName = ""; //$NON-NLS-1$ 
                                    }
                                } else {
                                    clauseName = param.trim();
                                    tokenNo ++;
                                    continue;
                                }
                        }

                        // splitString drops empty pieces, so "k==v" splits into ["k","v"]; a later
                        // piece made only of '=' characters leaves the list empty, and get(0) then
                        // throws IndexOutOfBoundsException.
                        String key = (String)parts.get(0);
                        Object val = null;

                        // "res:=x" splits into ["res:","x"]; the trailing colon marks a directive
                        // whose key is "res".
                        if (key.endsWith(":")) { //$NON-NLS-1$
                                isDirective = true;
                                key = key.substring(0, key.length() - 1);
                        } else { 
                                int pos;
                                // A colon inside the key gives the type: 'version:Version=1.0'
                                // gives key 'version' and type 'Version'. Without '=' the value
                                // stays null; with it, the value is all text after the first '='.
                                if ((pos = key.indexOf(':')) >= 0) {
                                        isTyped = true;
                                        String className = key.substring(pos + 1);
                                        key = key.substring(0, pos);
                                        if (parts.size() > 1) {
                                                val = TypedValue.getObject(className, param.substring(param.indexOf('=') + 1).trim());
                                        }
                                }
                        }

                        // An untyped value is rebuilt from every part after the key, joined with
                        // '=', so "filter=(a=b)" gives "(a=b)". Empty pieces dropped by
                        // splitString are not restored: "a=b==c" gives "b=c". With no '=' the
                        // value stays null.
                        if (!isTyped && parts.size() > 1) {
                            if (parts.size() == 2) {
                                val = parts.get(1);
                            } 
                            StringBuffer joined = new StringBuffer();
                            for (int idx = 1; idx < parts.size() - 1; idx ++) {
                                joined.append((String) parts.get(idx) + '=');
                            }
                            joined.append(parts.get(parts.size() - 1));
                            val = joined.toString();
                        }
                        
                        if (isDirective) {
                                dirKeys.add(key.trim());
                                // Directive and plain parameter values go through fixQuotes; typed
                                // values are stored exactly as TypedValue.getObject returned them.
                                dirValues.add(val != null ? fixQuotes(val) : null);
                        } else if (isTyped) {
                                paramKeys.add(key.trim());
                                paramValues.add(val);
                        } else {
                                paramKeys.add(key.trim());
                                paramValues.add(val != null ? fixQuotes(val) : null);
                        }

                        tokenNo++;
                }
                
                // A clause is added even when it has no name or no attributes.
                clauses.add(new ManifestClause(clauseName, paramKeys, paramValues, 
                        dirKeys, dirValues));
        }
    }
    
    public List getClauses() {
        return clauses;
    }
    
    /**
     * Strips one pair of enclosing double quotes, then trims, so "\"a b\"" becomes "a b". The
     * quote check runs before trimming, so " \"x\"" keeps its quotes and becomes "\"x\"". Values
     * shorter than two characters are only trimmed.
     */
    private static String fixQuotes(Object val) {
        String v = (String)val;
        if (v.length() < 2) {
            return v.trim();
        }
        
        if (v.startsWith("\"") && v.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
            v = v.substring(1, v.length() - 1);
        }

        return v.trim();
   }
    
   /**
    * Splits a given string to parts separated by the given separator. Empty
    * Strings are skipped.
    * @param toSplit the string to split
    * @param sep the separator
    * @return the result of the splitting
    */
   private static List splitString(String toSplit, String sep) {
      // StringTokenizer skips consecutive separators, so no empty parts are produced.
      List parts = new ArrayList(2);
      StringTokenizer token = new StringTokenizer(toSplit, sep, false);
      while (token.hasMoreTokens()) {
         parts.add(token.nextToken());
      }
      return parts;
   }       
}
