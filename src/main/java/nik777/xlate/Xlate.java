package nik777.xlate;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Copy & extract the values of an object to/from a generic XML stream.
 */
public class Xlate {

    protected String namespace;
    /**
     * Every value element uses this name. The reader ignores elements with other names, though it
     * still visits their children.
     */
    protected String elem;
    ////////////////////////////////////////////////////////////////
    public final static byte DETAIL_XML_HEADER = 0x01;
    public final static byte DETAIL_XML_NAMESPACE = 0x02;
    ////////////////////////////////////////////////////////////////
    protected final static String Xlate = "Xlate";
    protected final static String NAME = "name";
    protected final static String VALUE = "value";
    protected final static String TYPE = "type";
    protected final static String ELEMS = "elems";
    protected final static String ID = "id";

    /**
     * Create an Xlate object to create/read generic XML.
     * @param namespace if not null then the namespace written by <code>writeHeader()</code>
     * @param elem the element names to use for each node/value. (ex. <code><i>elem</i> value='some value' /></code>)
     */
    public Xlate(String namespace, String elem) {
	this.namespace = namespace;
	this.elem = elem;
    }

    /** 
     * Optionally output the XML &lt;?xml ?&gt; header, and/or the xlate namespace header.
     * @param xml the stream to write to
     * @param detail the flags indicating which headers/setup to output
     * @throws IOException when there are problems with the output stream
     */
    public void writeHeader(Writer xml, byte detail) throws IOException {
	// The flags combine. DETAIL_XML_HEADER|DETAIL_XML_NAMESPACE, which is 3, writes both headers.
	if ((detail & DETAIL_XML_HEADER) != 0) {
	    xml.write("<?xml version=\"1.0\"?>");
	}
	// The namespace header is written only when a namespace was given.
	if ((detail & DETAIL_XML_NAMESPACE) != 0 && namespace != null) {
	    xml.write("\n<?xmlns Xlate=\"");
	    xml.write("ns://xlate/");
	    xml.write(namespace);
	    xml.write("\" ?>\n");
	}
    }

    // ==========================================================================
    // --------------------------------------------------------------------------
    // READ PROCESS
    // --------------------------------------------------------------------------
    /**
     * Read and copy xml values into an object.  Values in the XML stream
     * can be char/int/etc if the type='typename', or the full name of a JDK
     * String, Number, Boolean, Character, Map or List class (or of obj's
     * array element class) to create a new object for setting/adding child elements.
     * XML Format: <pre>
     * &lt;elem name='field' value='xyz' /&gt;
     * &lt;elem name='submap' type='java.util.HashMap'&gt;
     *   &lt;elem name='key' value='1' /&gt;
     * &lt;/elem&gt;
     * </pre>
     * @param xml an xml input stream to read tags from
     * @param obj an object (or array, Map or List) to set values to
     * @param container if not empty, the name of the element that must wrap the values
     * @param args if not null, receives the attributes of the container element
     * @return obj with the values set from xml, or the read value if obj is a String
     * @throws IOException there was some error reading from xml
     * @throws IllegalArgumentException if there was some problem setting a value in obj
     */
    public Object copy(Reader xml, Object obj, String container, Map args)
	throws IOException, IllegalArgumentException {
	XmlStreamParser xmls = new XmlStreamParser();
	xmls.open(xml);
	return copy(xmls, obj, container, args);
    }

    public Object copy(XmlStreamParser xml, Object obj, String container, Map args)
        throws IOException, IllegalArgumentException {
        String val = null;
        String typeName = null;
        int elemCount = -1;
        // sort out if we are processing this object
        if (container != null && container.length() > 0) {
            // The first element must be the container, or a RuntimeException is thrown. All its
            // attributes go into args.
            xml.next(XmlStreamParser.ELEMENT); // move to the container element
            if (!(xml.value().equals(container))) {
                throw new RuntimeException("Xlate.copy: XML is not a valid "+container+" definition");
            }
            while (xml.next() == XmlStreamParser.ATTRIBUTE) { // attributes of the container element
                String att = xml.value();
                val = xml.nextValue();
                if (args != null) args.put(att, val);
                if (att.equals(TYPE)) typeName = val;
                if (att.equals(ELEMS)) {
                    elemCount = Integer.parseInt(val);
                }
            }
        }
        // Recorded after the container's attributes. Each nested copy() returns as soon as the
        // parser rises above its own start level, so it consumes exactly the children of its
        // element.
        int level = xml.level(); // level of container element for stopping
        Map map = null;
        List list = null;
        int[] iarray = null;
        long[] larray = null;
        float[] farray = null;
        double[] darray = null;
        short[] sarray = null;
        byte[] barray = null;
        char[] carray = null;
        boolean[] tfarray = null;
        Object[] oarray = null;
        // obj must not be null here, since its class decides how each value is stored.
        Class valType, type=obj.getClass();
        Class elemType=type.getComponentType();
        // JDK classes and primitive arrays have no class loader (null), so the fallback uses
        // Xlate's loader without initialising the class.
        ClassLoader loader=type.getClassLoader();
        if (elemType != null) {
            if (elemType == Integer.TYPE) {
                iarray = (int[])obj;
            } else if (elemType == Long.TYPE) {
                larray = (long[])obj;
            } else if (elemType == Float.TYPE) {
                farray = (float[])obj;
            } else if (elemType == Double.TYPE) {
                darray = (double[])obj;
            } else if (elemType == Short.TYPE) {
                sarray = (short[])obj;
            } else if (elemType == Byte.TYPE) {
                barray = (byte[])obj;
            } else if (elemType == Character.TYPE) {
                carray = (char[])obj;
            } else if (elemType == Boolean.TYPE) {
                tfarray = (boolean[])obj;
            } else {
                oarray = (Object[])obj;
            }
        }
        if (Map.class.isAssignableFrom(type)) {
            map = (Map)obj;
        } else if (List.class.isAssignableFrom(type)) {
            list = (List)obj;
        }
        String name = null, value = null;
        Object subObj = null;
        int index = 0;
        Class[] sig = new Class[1];
        Object[] arg = new Object[1];
        while ((xml.next()) != XmlStreamParser.NONE) {
            // stop once we are back above the level we started at
            if (xml.level() < level) {
                return obj;
            }
            if (xml.type() != XmlStreamParser.ELEMENT) continue; // only elements are processed
            // we need to re-init some variables
            name = null;
            value = null;
            valType = null;
            elemCount=-1;
            subObj = null;
            if (!xml.value().equals(elem)) continue;
            while (xml.next() == XmlStreamParser.ATTRIBUTE) { // attributes of the value element
                val = xml.value();
                if (val.equals(NAME)) {
                    name = xml.nextValue();
                } else if (val.equals(VALUE)) {
                    value = xml.nextValue();
                } else if (val.equals(ELEMS)) {
                    elemCount = Integer.parseInt(xml.nextValue());
                } else if (val.equals(TYPE)) {
                    val = xml.nextValue();
                    try {
                        // Names without a dot are primitive names. An unknown one leaves valType
                        // null, and the element is read as a plain value.
                        if (val.indexOf('.') < 0) {
                            if (val.equals("int"))
                                { valType = Integer.TYPE; }
                            if (val.equals("long"))
                                { valType = Long.TYPE; }
                            if (val.equals("float"))
                                { valType = Float.TYPE; }
                            if (val.equals("double"))
                                { valType = Double.TYPE; }
                            if (val.equals("byte"))
                                { valType = Byte.TYPE; }
                            if (val.equals("short"))
                                { valType = Short.TYPE; }
                            if (val.equals("char"))
                                { valType = Character.TYPE; }
                            if (val.equals("boolean"))
                                { valType = Boolean.TYPE; }
                        } else if (elemType != null && val.equals(elemType.getName())) {
                            valType = elemType;
                        } else {
                            if (loader != null) {
                                valType = loader.loadClass(val);
                            } else {
                                valType = Class.forName(val, false, Xlate.class.getClassLoader());
                            }
                            // only the JDK's value and collection classes are built from a type name
                            if (!val.startsWith("java.") || !(valType == String.class || valType == Boolean.class || valType == Character.class
                                || Number.class.isAssignableFrom(valType) || Map.class.isAssignableFrom(valType) || List.class.isAssignableFrom(valType)))
                                throw new ClassNotFoundException(val);
                        }
                    } catch (Exception e) {
                        System.out.println("Error finding type: "+e);
                        valType = Object.class;
                    }
                } else {
                    // An unknown attribute's value is read and dropped.
                    xml.next();	// process value and move on
                }
            }
            // primitives and strings without an element count are read as plain values
            if (elemCount < 0 && (valType == String.class ||
                (valType != null && valType.isPrimitive()))) {
                valType = null;
            }
            if (valType != null) {
                try {
                    if (valType != Object.class) {
                        // A value attribute builds the object through a one-String constructor:
                        // type='java.lang.Integer' value='5' gives new Integer("5").
                        if (value != null) {
                            sig[0] = String.class;
                            Constructor ctor = valType.getConstructor(sig);
                            arg[0] = value;
                            subObj = ctor.newInstance(arg);
                        } else {
                            if (elemCount >= 0) {
                                // The array is sized up front. For example, type='int' elems='3'
                                // gives an int[3] that the child elements fill by position.
                                subObj=Array.newInstance(valType, elemCount);
                            } else {
                                subObj = valType.newInstance();
                            }
                            copy(xml, subObj, null, null); // read in the subobj from xml
                        }
                    } else if (obj != null) {
                        // Type names outside the allowed set become Object.class. Such an element
                        // fills the existing array slot in place, and index advances so the next
                        // one fills the next slot.
                        if (elemType != null) { // use the prev objs, dont remake the array !
                            subObj = oarray[index++];
                        } else {
                            // For a non-array the child values are copied into obj itself, at the
                            // same depth as its other values.
                            subObj = obj;
                        }
                        copy(xml, subObj, null, null); // read in the subobj from xml
                        continue;
                    } else {
                        System.out.println("Obj is null and cannot create");
                        continue;
                    }
                } catch (Exception e) {
                    System.out.println("Xlate.read: error creating subObj: "+e);
                    // Nothing was created, so the element's children are still unread. Copying
                    // them into a throwaway HashMap consumes them, so they are not taken as values
                    // of obj.
                    if (subObj == null && xml.type() == XmlStreamParser.CLOSE) {
                        copy(xml, new HashMap(), null, null); // skip its child elements
                    }
                    continue;	// skip on
                }
            } else if (value == null) {
                // With neither a value attribute nor a usable type, the value is the element's
                // text.
                xml.next(XmlStreamParser.CONTENT); // the value is the element's text
                value = xml.value();
            }
            try {
                // if obj==String then maybe we're just retrieving the data
                if (type == String.class) {
                    // A String obj cannot be filled in, so the first value read is returned
                    // instead.
                    return ((value != null) ? value : subObj.toString());
                }
                // Named values go into the Map or onto obj through set(). Unnamed ones are stored
                // by position in the array or List.
                if (name != null) {
                    if (map != null) {
                        map.put(name, ((subObj != null) ? subObj : value));
                    } else {
                        set(obj,name,((subObj!=null) ? subObj : value));
                    }
                } else if (iarray != null) {
                    // The index is taken and advanced before the value is parsed. A bad value such
                    // as 'x' leaves its slot at 0, and the values after it keep their positions.
                    iarray[index++] = Integer.parseInt(value);
                } else if (larray != null) {
                    larray[index++] = Long.parseLong(value);
                } else if (farray != null) {
                    farray[index++] = Float.parseFloat(value);
                } else if (darray != null) {
                    darray[index++] = Double.parseDouble(value);
                } else if (sarray != null) {
                    sarray[index++] = Short.parseShort(value);
                } else if (barray != null) {
                    barray[index++] = Byte.parseByte(value);
                } else if (carray != null) {
                    // Only the first character is kept. An empty value throws and is logged below.
                    carray[index++] = value.charAt(0);
                } else if (tfarray != null) {
                    // Any text other than "true", in any case, reads as false.
                    tfarray[index++] = value.equalsIgnoreCase("true");
                } else if (oarray != null) {
                    oarray[index++] = ((subObj!=null) ? subObj : value);
                } else if (List.class.isAssignableFrom(type)) {
                    list.add((subObj != null) ? subObj : value);
                }
            } catch (ArrayStoreException e) {
                // Raised when the value's class does not fit the array's element class, for
                // example a String stored into an Integer[].
                System.out.println("Xlate.read: failed to store value in array: "+((subObj!=null) ? subObj : value));
            } catch (IllegalArgumentException e) {
                System.out.println("Xlate.read: error: "+e);
            } catch (Exception e) {
                System.out.println("Xlate.read: error: "+e);
            }
        }
        // Reached only when the stream ends before the start level is left.
        return obj;
    }

    // --------------------------------------------------------------------------
    // XML WRITE PROCESS
    // --------------------------------------------------------------------------

    /**
     * Write out the given object to an xml stream, optionally wrapped in a
     * container element.  This will examine the object and determine whether
     * it is an array, a String, a Map, a List or a general object (output
     * through its public fields), and output each value as an element:
     * <pre>&lt;xlate name='name' type='java.lang.String' value='' /&gt;
     * </pre>
     * Non-string values also get their class in the <i>type</i> attribute,
     * arrays the element class and an <i>elems</i> attribute with the length,
     * and their content is written as child elements:
     * <pre>&lt;xlate type='int' elems='length'&gt;
     *    &lt;xlate type='int' value='1' /&gt;
     * &lt;/xlate&gt;</pre>
     * Non-empty strings are written as the element text.  Map entries use
     * the key and object fields the field name as the <i>name</i> attribute.
     * @param obj the object to write
     * @param xml an output stream
     * @param container the element to contain all the outputted data.  If
     * this is null, the resulting xml stream will have no container node, just
     * xlate nodes for each value.
     * @param args if not null the parameters to add to the container element
     * tag
     * @throws IOException if there was a problem writing to the given stream
     */
    public void copy(Object obj, Writer xml, String container, Map args)
	throws IOException, IllegalArgumentException {
	if (container != null && container.length() > 0) {
	    xml.write("\n<");
	    xml.write(container);
	    if (args != null && args.size() > 0) {
		xml.write(" ");
		for (Iterator iter = args.entrySet().iterator();iter.hasNext();) {
		    Map.Entry entry = (Map.Entry)iter.next();
		    // Argument keys are written unescaped, and both keys and values must be Strings.
		    xml.write((String)entry.getKey());
		    xml.write("='");
		    xml.write(escape((String)entry.getValue()));
		    xml.write("' ");
		}
	    }
	    xml.write(">\n");
	}
	// A null obj writes just an empty container, or nothing at all when there is no container.
	if (obj == null) {
	    if (container != null && container.length() > 0) {
		xml.write("\n</");
		xml.write(container);
		xml.write(">\n");
	    }
	    return;
	}

	int maxval;
	Class type = obj.getClass();
	Class valType = type.getComponentType();
	Map map = null;
	List list = null;
	Iterator iter = null;
	Field[] fields = null;
	int[] iarray = null;
        long[] larray = null;
        float[] farray = null;
        double[] darray = null;
        short[] sarray = null;
        byte[] barray = null;
        char[] carray = null;
        boolean[] tfarray = null;
        Object[] oarray = null;

        if (valType != null) { // array of values/objects/primitives
		if (valType == Integer.TYPE) {
			iarray = (int[])obj;
			maxval = iarray.length;
		} else if (valType == Long.TYPE) {
			larray = (long[])obj;
			maxval = larray.length;
		} else if (valType == Long.TYPE) {
			larray = (long[])obj;
			maxval = larray.length;
		} else if (valType == Float.TYPE) {
			farray = (float[])obj;
			maxval = farray.length;
		} else if (valType == Double.TYPE) {
			darray = (double[])obj;
			maxval = darray.length;
		} else if (valType == Short.TYPE) {
			sarray = (short[])obj;
			maxval = sarray.length;
		} else if (valType == Byte.TYPE) {
			barray = (byte[])obj;
			maxval = barray.length;
		} else if (valType == Character.TYPE) {
			carray = (char[])obj;
			maxval = carray.length;
		} else if (valType == Boolean.TYPE) {
			tfarray = (boolean[])obj;
			maxval = tfarray.length;
		} else {
			oarray = (Object[])obj;
			maxval = oarray.length;
		}
        } else if (type == String.class) {
            maxval = 1; // just output the string as a value by itself
        } else if (Map.class.isAssignableFrom(type)) {
            map = (Map)obj;
            iter = map.entrySet().iterator();
            maxval = map.size();
        } else if (List.class.isAssignableFrom(type)) {
            list = (List)obj;
            iter = list.iterator();
            maxval = list.size();
        } else {	// if it's a general object, then get its fields
            // Only public fields are written, including inherited ones.
            fields = type.getFields();
            maxval = fields.length;
        }
        String name=null;
        Object val=null;
	Map.Entry entry=null;
	for (int x=0;x<maxval;x++) {
	    name = null;
	    if (iarray != null) {
		val = String.valueOf(iarray[x]);
	    } else if (larray != null) {
		val = String.valueOf(larray[x]);
	    } else if (farray != null) {
		val = String.valueOf(farray[x]);
	    } else if (darray != null) {
		val = String.valueOf(darray[x]);
	    } else if (sarray != null) {
		val = String.valueOf(sarray[x]);
	    } else if (barray != null) {
		val = String.valueOf(barray[x]);
	    } else if (carray != null) {
		val = String.valueOf(carray[x]);
	    } else if (tfarray != null) {
		val = String.valueOf(tfarray[x]);
	    } else if (oarray != null) {
		val = oarray[x];
	    } else if (type == String.class) {
		// With valType set to String, the string is written as element text below.
		valType = String.class;
		val = new String(obj.toString());
	    } else if (iter != null) {
		// This stops early if the iterator yields fewer entries than the size taken above.
		if (!iter.hasNext()) break;
		if (map != null) {
		    entry = (Map.Entry)iter.next();
		    // Keys are written through toString(), so any key type reads back as a String key.
		    name = entry.getKey().toString();
		    val = entry.getValue();
		} else if (list != null) {
		    name = null;
		    val = iter.next();
		}
		// Numbers and Booleans become Strings but keep their class as the type, giving
		// type='java.lang.Integer' value='5'. The reader rebuilds that value through the
		// one-String constructor.
		valType = ((val!=null) ? val.getClass() : Object.class);
		if (Number.class.isAssignableFrom(valType) ||
		    valType == Boolean.class) {
		    val = val.toString();
		}
	    } else {
		// get() returns primitive fields as Strings, so they are written inline; other objects
		// recurse.
		name = fields[x].getName();
		val = get(obj, name);
	    }
	    // Only a value that is obj itself is caught here; the element is not written and the
	    // method returns.
	    if (val == obj) {
		System.out.println("Xlate: loop detected: val="+val);
		return;
	    }
	    xml.write("\n\t<");
	    xml.write(elem);
	    xml.write(" ");
	    if (name != null && name.length() > 0) {
		xml.write(NAME);
		xml.write("='");
		xml.write(escape(name));
		xml.write("' ");
	    }
	    // Null is written as value='', so it reads back as an empty String.
	    if (val == null || (val instanceof String)) {
		xml.write(TYPE);
		xml.write("='");
		xml.write((valType==null) ? String.class.getName() : valType.getName());
		xml.write("' ");
		String sval = ((val!=null) ? (String)val : "");
		// Non-empty Strings are written as element text. Empty ones and non-String values declared
		// as String use the value attribute.
		if (val != null && sval.length() != 0 && valType == String.class) {
		    xml.write(">\n\t");
		    xml.write(escape(sval));
		    xml.write("\n\t</");
		    xml.write(elem);
		    xml.write(">");
		} else {
		    xml.write(VALUE);
		    xml.write("='");
		    if (val != null) {
			xml.write(escape(sval));
		    }
		    xml.write("' />");
		}
	    } else { // if its' an object, then recurse...
		type = val.getClass();
		valType = type.getComponentType();
		xml.write(TYPE);
		xml.write("='");
		if (valType != null) {
		    xml.write(valType.getName());
		    xml.write("' ");
		    xml.write(ELEMS);
		    xml.write("='");
		    // The length lets the reader allocate the array before its children arrive. An int[3]
		    // is written as type='int' elems='3'.
		    xml.write(String.valueOf(Array.getLength(val)));
		} else {
		    xml.write(type.getName());
		}
		xml.write("'>\n");
		copy(val, xml, null, null);
		xml.write("\n\t</");
		xml.write(elem);
		xml.write(">");
	    }
	}
	if (container != null && container.length() > 0) {
	    xml.write("\n</");
	    xml.write(container);
	    xml.write(">");
	}
	// The stream is flushed after every copy(), including the nested ones.
	xml.flush();
    }

    /** The text with its {@code & < > " '} written as entities, which XmlStreamParser reads back. */
    protected static String escape(String text) {
	// The & is replaced first so the entities added after it are not escaped again: "<" becomes
	// "&lt;", not "&amp;lt;".
	return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    // --------------------------------------------------------------------------
    // OBJECT TO OBJECT PROCESS
    // --------------------------------------------------------------------------

    /**
     * Set the values of the given map into the given object.
     * @param values a map of names to values to push into obj; entries
     *     with a null name or value are skipped
     * @param obj The object to set values into
     * @throws IllegalArgumentException if there was some failure setting
     *     a value into obj.
     */
    public static void copy(Map values, Object obj)
	throws IllegalArgumentException {
	String name = null;
	Object value = null;
	Map.Entry entry = null;
	// Keys must be Strings.
	for (Iterator iter=values.entrySet().iterator();iter.hasNext();) {
	    entry = (Map.Entry)iter.next();
	    name = (String)entry.getKey();
	    value = entry.getValue();
	    if (name != null && value != null) {
		set(obj, name, value);
	    }
	}
    }

    /**
     * Get the values of the given object, and store them into the given map.
     * @param obj The object to get values from
     * @param values a map to store the values into, or null to create one
     * @return the map holding the values
     * @throws IllegalArgumentException if there was some failure getting
     *     values from obj and putting them into values, an exception is
     *     thrown with the given object used to report the problem.
     */
    public static Map copy(Object obj, Map values)
	throws IllegalArgumentException {
	if (values == null) {
	    values = new HashMap(32);
	}
	Class type = obj.getClass();
	Field[] fields = type.getFields();
	int maxfield = fields.length;
	String name = null;
	for (int x=0;x<maxfield;x++) {
	    name = fields[x].getName();
	    values.put(name, getObject(obj, name));
	}
	return values;
    }

    /**
     * Get the fields of the from object, and store them into the given object.
     * @param from The object to get values from
     * @param to the object to store the values into
     * @throws IllegalArgumentException if some fields could not be copied,
     *     listing the names of those fields.
     */
    public static void copy(Object from, Object to)
	throws IllegalArgumentException {
	Class type = from.getClass();
	Field[] fields = type.getFields();
	int maxfield = fields.length;
	String name = null;
	Object value = null;
	StringBuffer errors=null;
	for (int x=0;x<maxfield;x++) {
	    try {
		name = fields[x].getName();
		value = getObject(from, name);
		// Null values are skipped, so to keeps its own value for those fields.
		if (value != null) {
		    set(to, name, value);
		}
	    } catch (Exception e) {
		// Failures are collected so that every other field is still copied before the single
		// exception.
		if (errors == null) {
		    errors = new StringBuffer(512);
		}
		errors.append(", ").append(name);
	    }
	}
	if (errors != null && errors.length() > 0) {
	    throw new IllegalArgumentException("Xlate.copy: could not copy the following fields:\n"+errors.toString());
	}
    }

    /** 
     * Set the given Object's field with the given name to the given Value.
     * The name may descend through public fields separated by dots.
     * The public field is tried first, converting a String value to the
     * primitive field type, or else building the field's type through a
     * constructor taking the value (or its String form).
     * If that fails, a setX method taking one argument is looked for, and
     * the value is converted the same way for its parameter type.
     * If the field or method could not be found or if there were
     * some type mistmatch, an exception is thrown.
     * @param obj the object to set the given value to
     * @param name the name of the element in the object to set the value to
     * @param value the value to be copied into that field/method
     * @throws IllegalArgumentException if there was some problem setting or
     *     converting the value. Note that this is merely 'first pass' at
     *     being able to convert a value - it's not guarenteed to work.
     */
    public static void set(Object obj, String name, Object value)
	throws IllegalArgumentException {
	Class type = obj.getClass();
	// value must not be null.
	Class valType = value.getClass();
	Class cast = null;
	Constructor ctor = null;
	Field field = null;
	Class[] sig = new Class[1];
	Object[] arg = new Object[1];
	try { // try to set the value to a field first
	    field = null;
	    int x=0;
	    // Worked through for "a.b": the first pass looks up field a and moves obj to its value,
	    // and the second looks up b on it. A name without a dot fails its first pass on
	    // substring(0,-1); that pass only moves y to the end, so the second pass looks up the
	    // whole name.
	    int y=name.indexOf('.');
	    int max=name.length();
	    do { // see if we need to descend through field names
		try {
		    field = type.getField(name.substring(x,y));
		    x=y+1; // skip past the dot too ...
		    y=name.indexOf('.',x);
		    if (x<max) {
			// The rest of the path, and the setter fallback, now work on the nested object and its
			// class.
			obj = field.get(obj);
			type = obj.getClass();
		    }
		} catch (Exception e) {
		    x=y+1; // skip past the dot too ...
		    y=name.indexOf('.',x);
		}
		if (y<0) {
		    y=max;
		}
	    } while (x<max);
	    if (field != null) {
		cast=field.getType();
		// String values are parsed into the primitive field's type, for example "5" into an int
		// field.
		if (valType == String.class) {
		    if (cast == String.class) {
			field.set(obj, value);
			return; // all done
		    } else { // try some conversion
			String strVal = value.toString();
			if (cast == Integer.TYPE) {
			    field.setInt(obj, Integer.parseInt(strVal));
			    return; // all done
			} else if (cast == Boolean.TYPE) {
			    field.setBoolean(obj, strVal.equalsIgnoreCase("true"));
			    return; // all done
			} else if (cast == Float.TYPE) {
			    field.setFloat(obj, Float.parseFloat(strVal));
			    return; // all done
			} else if (cast == Long.TYPE) {
			    field.setLong(obj, Long.parseLong(strVal));
			    return; // all done
			} else if (cast == Double.TYPE) {
			    field.setDouble(obj, Double.parseDouble(strVal));
			    return; // all done
			} else if (cast == Byte.TYPE) {
			    field.setByte(obj, Byte.parseByte(strVal));
			    return; // all done
			} else if (cast == Character.TYPE) {
			    field.setChar(obj, strVal.charAt(0));
			    return; // all done
			} else if (cast == Short.TYPE) {
			    field.setShort(obj, Short.parseShort(strVal));
			    return; // all done
			}
		    }
		}
		try {
		    field.set(obj, value);
		    return;
		} catch (Exception e) {
		    // Primitives map to their wrappers so that a constructor can be looked up. A String
		    // "5" into an Integer field ends as new Integer("5").
		    if (cast.isPrimitive()) {
			// convert this primitive to a java object so we can find a constructor for it.
			if (cast == Integer.TYPE) {
			    cast=Integer.class;
			} else if (cast == Long.TYPE) {
			    cast=Long.class;
			} else if (cast == Float.TYPE) {
			    cast=Float.class;
			} else if (cast == Double.TYPE) {
			    cast=Double.class;
			} else if (cast == Byte.TYPE) {
			    cast=Byte.class;
			} else if (cast == Short.TYPE) {
			    cast=Short.class;
			} else if (cast == Character.TYPE) {
			    cast=Character.class;
			} else if (cast == Boolean.TYPE) {
			    cast=Boolean.class;
			}
		    }
		    sig[0] = valType;
		    // try to find a constructor for this value type, 
		    // else a string constructor since objects have them all...
		    try {
			ctor = cast.getConstructor(sig);
		    } catch (Exception e2) {
			// ignore for now...
		    }
		    if (ctor == null) { // try to conver to a string - must be an object at that....
			sig[0] = String.class;
			try {
			    ctor = cast.getConstructor(sig);
			    // The value is passed in String form to match the constructor found.
			    value = value.toString();
			} catch (Exception e2) {
			    // ignore for now...
			}
		    }
		    if (ctor != null) {
			// NOTE: cast cannot be primitive...
			arg[0] = value;
			field.set(obj, ctor.newInstance(arg));
			return; // all is good
		    }
		}
	    }
	} catch (Exception e) {
	    // Any failure on the field path is logged, and the setter is tried next.
	    System.out.println("Xlate.set (field): "+e);
	}
	// fall back to setting the value into a method
	try {
	    Method[] method = type.getMethods();
	    int maxmethod = method.length;
	    Method set = null;
	    // assume method is called set<name> ...
	    int cut = name.lastIndexOf('.');
	    // Only the last path segment is used and compared without case, so "a.b" matches setB on
	    // the nested object. The error below then names "setb".
	    name = "set"+((cut>0) ? name.substring(cut+1) : name);
	    for (int x=0;x<maxmethod;x++) {
		// The first one-argument method with that name is taken, whatever its overloads.
		if (name.equalsIgnoreCase(method[x].getName())&&
		    method[x].getParameterTypes().length==1) {
		    set = method[x];
		    break;
		}
	    }
	    if (set != null) {
		arg[0] = null; // clear any value left from the field attempt above
		cast = set.getParameterTypes()[0];
		if (valType == String.class) {
		    String strValue = (String)value;
		    if (cast == String.class) {
			arg[0] = value;
		    } else {
			if (cast == Integer.TYPE) {
			    arg[0] = new Integer(strValue);
			} else if (cast == Boolean.TYPE) {
			    arg[0] = Boolean.valueOf(strValue.equalsIgnoreCase("true"));
			} else if (cast == Float.TYPE) {
			    arg[0] = new Float(strValue);
			} else if (cast == Long.TYPE) {
			    arg[0] = new Long(strValue);
			} else if (cast == Double.TYPE) {
			    arg[0] = new Double(strValue);
			} else if (cast == Byte.TYPE) {
			    arg[0] = new Byte(strValue);
			} else if (cast == Character.TYPE) {
			    arg[0] = new Character(strValue.charAt(0));
			} else if (cast == Short.TYPE) {
			    arg[0] = new Short(strValue);
			} else { // try a string constructor
			    sig[0] = String.class;
			    ctor = cast.getConstructor(sig);
			    if (ctor != null) {
				arg[0] = value;
				arg[0] = ctor.newInstance(arg);
			    }
			}
		    }
		} else {
		    // A non-String value is passed as is only if the parameter type accepts it. Otherwise
		    // a constructor taking the value's class is tried below.
		    if (cast.isAssignableFrom(valType)) {
			arg[0] = value;
		    }
		}
		if (arg[0] == null) {
		    sig[0] = valType;
		    // try a constructor of the parameter type taking the value's type
		    ctor = cast.getConstructor(sig);
		    if (ctor != null) {
			arg[0] = value;
			arg[0] = ctor.newInstance(arg);
		    }
		}
		// with a method arg list that exactly takes the 'cast' param class
		if (arg[0] != null) {
		    set.invoke(obj, arg);
		    return;
		}
	    }
	} catch (Exception e) {
	    // ignore - no go
	}
	// Thrown whenever neither a field nor a setter could take the value.
	throw new IllegalArgumentException("Xlate.set: cannot set a value for "+name);
    }

    /** 
     * Get the Object or String value of the given field name or method name
     * of obj.  If the name is null, then simply return the object itself
     * (as a String for Numbers and Booleans).  Else go get the field, then
     * the method, and then throw an exception if neither work.
     * @param obj the object to get the field name from
     * @param name the actual name of obj's member (field or method name)
     * @return obj if name is null, else the given object's
     *    field or method call result, as an object.
     * @throws IllegalArgumentException the name couldn't be found in obj's
     *    class, or the value couldn't be get for it.
     */
    public static Object get(Object obj, String name)
	throws IllegalArgumentException {
	Class type = obj.getClass();
	//short-circuit for native types
	if (name == null) {
	    // With no name, Numbers and Booleans are returned as Strings and other objects as they
	    // are.
	    if (Number.class.isAssignableFrom(type) ||
		type == Boolean.class) {
		return obj.toString();
	    } else {
		return obj;
	    }
	}
	try {
	    Field field = type.getField(name);
	    Class valType = field.getType();
	    // try to get a native value type...
	    if (valType == String.class) {
		return field.get(obj);
	    } else if (valType == Integer.TYPE) {
		return String.valueOf(field.getInt(obj));
	    } else if (valType == Boolean.TYPE) {
		return String.valueOf(field.getBoolean(obj));
	    } else if (valType == Float.TYPE) {
		return String.valueOf(field.getFloat(obj));
	    } else if (valType == Long.TYPE) {
		return String.valueOf(field.getLong(obj));
	    } else if (valType == Double.TYPE) {
		return String.valueOf(field.getDouble(obj));
	    } else if (valType == Byte.TYPE) {
		return String.valueOf(field.getByte(obj));
	    } else if (valType == Character.TYPE) {
		return String.valueOf(field.getChar(obj));
	    } else if (valType == Short.TYPE) {
		return String.valueOf(field.getShort(obj));
	    } else if (Number.class.isAssignableFrom(valType)) {
		// A null Number field throws here and falls through to getObject(), which returns the
		// null.
		return field.get(obj).toString();
	    } else {
		return field.get(obj);
	    }
	} catch (Exception e) {
	    // fall through to the lookup below
	}
	// fall back to methods for bean support
	return getObject(obj, name);
    }

    /** Same as get(), but values are returned as they are, without
     * converting primitives to Strings.
     * @param obj the object to get the field name from
     * @param name the actual name of obj's member (field or method name)
     * @return the given object's field or method call result, as an object.
     * @throws IllegalArgumentException the name couldn't be found in obj's
     *    class, or the value couldn't be get for it.
     */
    public static Object getObject(Object obj, String name)
	throws IllegalArgumentException {
	Class type = obj.getClass();
	try {
	    Field field = type.getField(name);
	    return field.get(obj);
	} catch (Exception e) { // fall back to methods for bean support
	    Method[] methods = type.getMethods();
	    int maxmethod = methods.length;
	    Method get = null;
	    // Compared without case, so "size" matches getSize. The error message shows the
	    // get-prefixed name.
	    name = "get"+name; // assume get<name>
	    try {
		for (int x=0;x<maxmethod;x++) {
		    get = methods[x];
		    if (get.getName().equalsIgnoreCase(name)&&
			get.getParameterTypes().length==0) {
			return get.invoke(obj, null);
		    }
		}
	    } catch (Exception e2) {
		// eat - it's thrown below
	    }
	    throw new IllegalArgumentException("Xlate.get: cannot get value for "+name);
	}
    }

    /**
     * Return the obj.get(name).toString() value.
     * @param obj the object to get the field name from
     * @param name the actual name of obj's member (field or method name)
     * @return toString() of obj.get(name)
     * @throws IllegalArgumentException thrown from get(obj,name)
     */
    public static String getString(Object obj, String name)
	throws IllegalArgumentException {
	// A null value from get() throws a NullPointerException here.
	return get(obj, name).toString();
    }
}
