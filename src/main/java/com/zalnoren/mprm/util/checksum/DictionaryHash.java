package com.zalnoren.mprm.util.checksum;

import java.lang.reflect.Array;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class provides methods for calculating hash function of java dictionary objects.
 */
public class DictionaryHash
{
    /**
     * Calculates the hash of an array of dictionaries. Each property is having its own hash.
     * Each hash is counted based on name of the property as well value(in string representation) of it.
     * The order of properties does not change the resulting hash value.
     *
     * @param services array of properties objects
     * @return hash value.
     */
    public static int calculateServicesHash(Dictionary[] services)
    {
	  if (services == null)
	     return 0;
	  int hash = services.length;
	  for(int i=0;i<services.length;i++)
		hash+=calculateHash(services[i]);

	  return hash;

    }

	public static int calculateHash(Dictionary props)
	{
	    if (props == null)
	       return 0;

		int hash = 0;
		Enumeration keys = props.keys();
		while(keys.hasMoreElements())
		{
		    String key = (String)keys.nextElement();
		    hash+=calcPropertyHash(key,props.get(key));
		}

		return hash;
    }

    /**
     * Returns hash for property name as well as for the property value
     */
    public static int calcPropertyHash(String propName, Object value)
    {
		return (stringHash(propName)<<16) + calcValueHash(value);
    }

	private static int calcValueHash(Object value)
	{
		if (value == null)
		   return 0;

		if (value instanceof Vector)
			return calcVectorHash((Vector)value);

		if (value.getClass().isArray())
			return calcArrayHash(value);

		return stringHash(value.toString());
	}

	private static int calcVectorHash(Vector value)
	{
		int hash = 0;
		for(int i=0;i<value.size();i++)
			hash+=calcValueHash(value.elementAt(i));

		return hash;
	}


	private static int calcArrayHash(Object val)
	{
		int hash = 0;
		int len = Array.getLength(val);
		for(int i=0;i<len;i++)
		{
			Object elem = Array.get(val,i);
			hash += calcValueHash(elem);
		}

		return hash;
	}

	public static int stringHash(String value)
	{
		if (value == null)
		   return 0;

		int hash = value.length();
		for(int i=0;i<value.length();i++)
			hash+=value.charAt(i);

		return hash;
	}

}
