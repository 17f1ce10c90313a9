package com.zalnoren.mprm.util.externalizable;

import com.zalnoren.util.io.ExternalizableDictionary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is special class which serialize java.util.Dictionary, and java.util.Hashtable objects.
 * The difference between ExternalizableDictionary and this class is that, this class
 * is intelligent to figure out the exactly datatype of values put into the Dictionary.
 */
public class DictionaryStreamer
{
    /**
     * Type not supported by the API, but may be support by the protocol.
     */
    public static final int UNKNOWN  = 0;
    /**
     * Vector
     */
    public static final int VECTOR   = 12;
    /**
     * Array
     */
    public static final int ARRAY    = 13;
    /**
     * Null
     */
    public static final int NULL     = 14;

    // element classes indexed by type code - 1
    private static final Class [] types = { 
        stringClass = classForName("java.lang.String"),
        long.class,
        int.class,
        short.class,
        char.class,
        byte.class,
        double.class,
        float.class,
        null,
        null,
        boolean.class
    };

    static Class stringClass;
	static Class longClass;
    static Class integerClass;
	static Class shortClass;
	static Class characterClass;
	static Class byteClass;
	static Class doubleClass;
	static Class floatClass;
	static Class booleanClass;
  
    static
    {
        try
        {
            types[8] = Class.forName("java.math.BigInteger");
            types[9] = Class.forName("java.math.BigDecimal");
        }
        catch ( Throwable t )
        {}
    }

	/**
	* Write a <code>Dictionary</code> object into the specified stream.
	*
	* @param out the destination stream
	* @param props the Dictionary to store
	*
	* @exception IOException in case of stream IO error
	*/      
	public static void writeDictionary(OutputStream out, Dictionary props) throws IOException
	{
	    DataOutputStream dataOut =
		out instanceof DataOutputStream ? (DataOutputStream) out : new DataOutputStream(out);

		if(props == null)
		{
			dataOut.writeInt(-1);
			return;
		}

		dataOut.writeInt(props.size());
		for(Enumeration keys = props.keys(); keys.hasMoreElements(); )
		{
			String key = (String)keys.nextElement();
			dataOut.writeUTF(key);
			writeValue(dataOut, props.get(key));
		}
	}

	/**
	* Read a <code>Dictionary</code> object from the specified stream.
	*
	* @param in  the input stream
	*
	* @return the Dictionary
	*
	* @exception IOException in case of stream IO error
	*/
	public static Dictionary readDictionary(InputStream in) throws IOException
	{
		Dictionary result;
	    DataInputStream dataIn =
		in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in); 
		
		int size = dataIn.readInt(); // get the length of the dictionary
		if(size == -1) return null; // if -1 returned (saved) - return null.
		result = new ExternalizableDictionary(); // initialize the dictionary
		String key;
		Object val;

		for(int i = 0; i < size; ++i)
		{
			key = dataIn.readUTF();
			val = readValue(dataIn);
			if(val != null) result.put(key, val);
		}
		
		return result;
	}

	/**
	 * Read a <code>Dictionary</code> object from the specified stream.
	 *
	 * @param in  the input stream
	 * @param result the dictionary to use for return the readed properties
	 *
	 * @return the Dictionary
	 *
	 * @exception IOException in case of stream IO error
	 */
	public static Dictionary readDictionary(InputStream in, Dictionary result) throws IOException
	{
	    DataInputStream dataIn =
		in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in);

		int size = dataIn.readInt(); // get the length of the dictionary
		if(size == -1) return null; // if -1 returned (saved) - return null.

		String key;
		Object val;

		for(int i = 0; i < size; ++i)
		{
			key = dataIn.readUTF();
			val = readValue(dataIn);
			if(val != null) result.put(key, val);
		}

		return result;
	}

	/**
	 * Read a <code>Dictionary</code> object from the specified stream into a new instance of
	 * the given dictionary class.
	 *
	 * @param in  the input stream
	 * @param dictionaryClass the Dictionary class to instantiate
	 *
	 * @return the Dictionary
	 *
	 * @exception IOException in case of stream IO error or if the class can't be instantiated
	 */
	public static Dictionary readDictionary(InputStream in, Class dictionaryClass) throws IOException
	{
		try
		{
			return readDictionary(in, (Dictionary) dictionaryClass.newInstance());
		}
		catch(InstantiationException e)
		{
			throw new IOException(e.toString());
		}
		catch(IllegalAccessException e)
		{
			throw new IOException(e.toString());
		}
	}

	/**
	* Serialize a <code>Dictionary</code> object to a byte array.
	*
	* @param props the Dictionary to serialize
	*
	* @return serialized Dictionary
	*/
	public static byte[] dictToBytes(Dictionary props)
	{
		try
		{
			ByteArrayOutputStream buff = new ByteArrayOutputStream();
			DictionaryStreamer.writeDictionary(new DataOutputStream(buff), props);
			return buff.toByteArray();
		}
		catch(IOException ioex)
		{
		}
		return new byte[0];
	}

	/**
	* Deserialize a <code>Dictionary</code> object from a byte array.
	*
	* @param bytes the serialized Dictionary
	*
	* @return Dictionary
	*/
	public static Dictionary bytesToDict(byte[] bytes)
	{
		try
		{
			ByteArrayInputStream in = new ByteArrayInputStream(bytes);
			return readDictionary(new DataInputStream(in));
		}
		catch(IOException ioex)
		{
		}
		return new Hashtable();
	}

	static void writeValue(DataOutputStream out, Object value) throws IOException
	{
		if(value == null)
		{
			out.write(NULL);
		}
		else if(value instanceof Vector)
		{
			writeVector(out, (Vector) value);
		}
		else if(value.getClass().isArray())
		{
			writeArray(out, value);
		}
		else
		{
			out.write(getCode(value.getClass()));
			writeObject(out, value);
		}
	} // writeValue

	private static void writeObject(DataOutputStream out, Object obj) throws IOException
	{
		if(obj instanceof String) out.writeUTF((String) obj);
		else if(obj instanceof Long) out.writeLong(((Long)obj).longValue());
		else if(obj instanceof Integer) out.writeInt(((Integer) obj).intValue());
		else if(obj instanceof Short) out.writeShort(((Short) obj).shortValue());
		else if(obj instanceof Character) out.writeChar(((Character) obj).charValue());
		else if(obj instanceof Byte) out.writeByte(((Byte) obj).byteValue());
		else if(obj instanceof Double) out.writeDouble(((Double) obj).doubleValue());
		else if(obj instanceof Float) out.writeFloat(((Float) obj).floatValue());
		// save BigInt and BigDec as string
		else if(obj.getClass().getName().equals("java.math.BigInteger")) out.writeUTF(obj.toString());
		else if(obj.getClass().getName().equals("java.math.BigDecimal")) out.writeUTF(obj.toString());
		if(obj instanceof Boolean) out.writeBoolean(((Boolean) obj).booleanValue());
	}

	private static void writeVector(DataOutputStream out, Vector vector) throws IOException
	{
		out.write(VECTOR);
		out.writeInt(vector.size());

		for(int i = 0; i < vector.size(); ++i)
			writeValue(out, vector.elementAt(i));
	}

	private static void writeArray(DataOutputStream out, Object array) throws IOException
	{
		out.write(ARRAY);

		int typeCode = getCode(array.getClass().getComponentType());
		out.write(typeCode);

		int len = Array.getLength(array);
		out.writeInt(len);
		if (typeCode == UNKNOWN)
			return;

		for(int i = 0; i < len; ++i)
			writeValue(out, Array.get(array, i));
	}

	private static int getCode(Class clazz)
	{
		if(clazz.equals(stringClass == null? (stringClass = classForName("java.lang.String")) : stringClass)) return 1;
		else if(clazz.equals(longClass == null? (longClass = classForName("java.lang.Long")) : longClass) || clazz.equals(long.class)) return 2;
		else if(clazz.equals(integerClass == null? (integerClass = classForName("java.lang.Integer")) : integerClass) || clazz.equals(int.class)) return 3;
		else if(clazz.equals(shortClass == null? (shortClass = classForName("java.lang.Short")) : shortClass) || clazz.equals(short.class)) return 4;
		else if(clazz.equals(characterClass == null? (characterClass = classForName("java.lang.Character")) : characterClass) || clazz.equals(char.class)) return 5;
		else if(clazz.equals(byteClass == null? (byteClass = classForName("java.lang.Byte")) : byteClass) || clazz.equals(byte.class)) return 6;
		else if(clazz.equals(doubleClass == null? (doubleClass = classForName("java.lang.Double")) : doubleClass) || clazz.equals(double.class)) return 7;
		else if(clazz.equals(floatClass == null? (floatClass = classForName("java.lang.Float")) : floatClass) || clazz.equals(float.class)) return 8;
		else if(clazz.getName().equals("java.math.BigInteger")) return 9;
		else if(clazz.getName().equals("java.math.BigDecimal")) return 10;
		else if(clazz.equals(booleanClass == null? (booleanClass = classForName("java.lang.Boolean")) : booleanClass) || clazz.equals(boolean.class)) return 11;
		return UNKNOWN;
	}

	static Object readValue(DataInputStream in) throws IOException
	{
		int typeCode = in.read();
		if(typeCode == NULL) return null;
		else if(typeCode == VECTOR) return readVector(in);
		else if(typeCode == ARRAY) return readArray(in);

		return readObject(in, typeCode);
	}

	private static Object readVector(DataInputStream in) throws IOException
	{
		Vector result = new Vector();
		int len = in.readInt();
		for(int i = 0; i < len; ++i)
			result.addElement(readValue(in));

		return result;
	}

	private static Object readArray(DataInputStream in) throws IOException
	{
		int typeCode = in.read();
		int len = in.readInt();
		Class elementClass = getClass(typeCode);
		if(elementClass == null) return null;
		if(len < 0)
			throw new IOException("Invalid array length: " + len);

		Vector values = new Vector();
		for(int i = 0; i < len; ++i)
			values.addElement(readValue(in));

		Object result = Array.newInstance(elementClass, values.size());
		for(int i = 0; i < values.size(); ++i)
			Array.set(result, i, values.elementAt(i));

		return result;
	}

	private static Class getClass(int typeCode)
	{
		if((typeCode > UNKNOWN) && (typeCode < VECTOR))
			return types[typeCode-1];
		return null;
	}

	private static Object readObject(DataInputStream in, int typeCode) throws IOException
	{
		switch(typeCode)
		{
			case 1:
				return in.readUTF();
			case 2:
				return new Long(in.readLong());
			case 3:
				return new Integer(in.readInt());
			case 4:
				return new Short(in.readShort());
			case 5:
				return new Character(in.readChar());
			case 6:
				return new Byte(in.readByte());
			case 7:
				return new Double(in.readDouble());
			case 8:
				return new Float(in.readFloat());
			case 9:
				try
				{
					return Class.forName("java.math.BigInteger").getConstructor
						(new Class[] { stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass }).newInstance
						(new Object[] { in.readUTF() });
				}
				catch (Throwable t) {}
				break;
			case 10:
				try
				{
					return Class.forName("java.math.BigDecimal").getConstructor
						(new Class[] { stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass }).newInstance
						(new Object[] { in.readUTF() });
				}
				catch (Throwable t) {}
				break;
			case 11:
				return new Boolean(in.readBoolean());
		}
		return null;
	}

	static Class classForName( String name )
	{
		try
		{
			return Class.forName( name );		
		}
		catch ( ClassNotFoundException e )
		{
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}
}
