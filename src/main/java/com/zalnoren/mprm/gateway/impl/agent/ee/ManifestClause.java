package com.zalnoren.mprm.gateway.impl.agent.ee;

import java.util.List;
import java.util.ListIterator;

/**
 * It represents a ManifestClause. It contains the ManifestClause String along
 * with the parameters and directives attached to it.
 */
public class ManifestClause {

    /**
     * The ManifestClause String
     */
    private final String clause;
    
    /**
     * The parameters attached to the ManifestClause.
     */
    private final AttributePair[] parameters;
    
    /**
     * The directives attached to the ManifestClause.
     */
    private final AttributePair[] directives;
	
    /**
     * This constructor is called by the Parser of Manifest header values.
     * @param clause the ManifestClause String
     * @param paramKeys the parameters keys
     * @param paramValues the parameters values
     * @param dirKeys the directives keys
     * @param dirValues the directives values
     */
    ManifestClause(String clause, List paramKeys, List paramValues, List dirKeys, List dirValues) {
        this.clause = clause;
        
        // Both arrays are sized from the key lists. Each value list must hold at least as many
        // elements as its key list, or next() throws NoSuchElementException. Extra values are
        // ignored, and keys and values are paired by position.
        this.parameters = new AttributePair[paramKeys.size()];
        this.directives = new AttributePair[dirKeys.size()];
        
        ListIterator it1 = paramKeys.listIterator();
        ListIterator it2 = paramValues.listIterator();
        int index = 0;
        while(it1.hasNext()) {
            parameters[index++] = new AttributePair((String)it1.next(), it2.next());
        }

        it1 = dirKeys.listIterator();
        it2 = dirValues.listIterator();
        index = 0;
        
        while(it1.hasNext()) {
            directives[index++] = new AttributePair((String)it1.next(), it2.next());
        }
    }
    
    /**
     * Returns the ManifestClause String
     * @return the ManifestClause String
     */
    public String getClause() {
        return clause;
    }
    
    /**
     * Returns the value of a parameter if present in the ManifestClause.
     * @param name the name of parameter
     * @return the value of the attribute if found; null otherwise
     */
    public Object getAttribute(String name) {
        // This is a linear search over the parameters only, so directives are never found here.
        // With duplicate keys the first match wins, and a null name never matches.
        for (int i = 0; i < parameters.length; i++) {
          if (parameters[i].key.equals(name)) {
            return parameters[i].value;
          }
        }
        return null;
    }

	/**
	 * Represents a key/value pair.
	 */
	public static class AttributePair {
		
        public String key;
        
        public Object value;

        AttributePair(String key, Object value) {
            this.key = key;
            this.value = value;
        }
	}
}
