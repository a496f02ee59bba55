/*
 * Writes JAXB-annotated objects as indented JSON text to a Writer, using reflection. Each non-null
 * declared field becomes a name/value pair. The name comes from XmlElement or XmlAttribute, is
 * "#CDATA" for XmlValue, and otherwise is the Java field name. An object whose fields are all null
 * is written as null. Values are dispatched by type to lists, numbers, strings, calendars, enums,
 * booleans or nested objects. Interceptors registered per exact class can take over writing a
 * whole object or a single field. Besides the writer and the interceptor map, the only state is
 * the depth counter that drives indentation, so startObject and endObject calls must pair up.
 */
package com.melnodor.liveview.server.core.resource;

import com.melnodor.liveview.internal.protocol.jaxb.DataType;
import com.melnodor.liveview.internal.protocol.jaxb.Response;
import com.melnodor.liveview.internal.protocol.jaxb.SchemaType;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.datatype.XMLGregorianCalendar;

import org.codehaus.jettison.json.JSONObject;

public final class JAXBtoJSONMarshaller {
	private final Writer writer;
	/**
	 * Indentation level, written as two spaces per level; only startObject and endObject change
	 * it.
	 */
	private int depth = 0;
	/**
	 * An interceptor returns true when it has written the output itself and false to fall back to
	 * the default writing. The field form also receives the derived name, which may be null, and
	 * is responsible for writing that name.
	 */
	public interface MarshallingInterceptor {
		boolean marshal(JAXBtoJSONMarshaller jeMarshaller, Writer writer, String fieldName, Object obj) throws IOException;
		boolean marshal(JAXBtoJSONMarshaller jeMarshaller, Writer writer, Object obj) throws IOException;
	}
	/**
	 * Keyed by exact runtime class: lookups use getClass(), so a subclass does not match its
	 * parent's interceptor.
	 */
	private final Map<Class<?>, MarshallingInterceptor> interceptors = 
			new HashMap<Class<?>, MarshallingInterceptor>();
	
	public JAXBtoJSONMarshaller(Writer writer) {
		this.writer = writer;
	}

	private void pad() throws IOException {
		for (int i=0; i<depth; i++) {
			writer.append("  ");
		}	
	}
	/**
	 * Sets the field accessible for the read and afterwards restores the previous flag; access
	 * failures are rethrown unchecked.
	 */
	private static Object getFieldValue(Field field, Object parent) {
		boolean isAccessible = field.isAccessible();
		field.setAccessible(true);
		Object obj;
		try {
			obj = field.get(parent);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		field.setAccessible(isAccessible);
		return obj;
	}
	
	public void marshalObject(String name, Object obj) throws IOException {
		marshalObjectName(name);
		marshalObject(obj);
	}
	public void marshalObjectName(String name) throws IOException {
		// Hyphens become underscores, so "start-time" is written as "start_time": followed by the
		// value.
		writer.append('"').append(name.replaceAll("-", "_")).append('"').append(": ");
	}
	private void marshalName(String name, Field field) throws IOException {
		// "##default" is JAXB's marker for an unset name, and it falls back to the field name, as
		// do null and empty names. When both name and field are null, nothing is written.
		if (name != null && !name.isEmpty() && !name.equals("##default")) {
			marshalObjectName(name);
		}
		else if (field != null){
			marshalObjectName(field.getName());
		}
	}
	public void startArray() throws IOException{
		writer.append("[");
	}
	public void endArray() throws IOException {
		writer.append("]");
	}
	public void comma() throws IOException {
		writer.append(", ");
	}
	public void appendNull() throws IOException {
		writer.append("null");
	}
	public void startObject() throws IOException {
		writer.append("{");
		pad();
		depth++;
	}
	public void endObject() throws IOException {
		depth--;
		writer.append("\n");
		pad();
		writer.append("}");
	}
	public void newLine() throws IOException {
		writer.append(System.getProperty("line.separator"));
		pad();
	}

	public void marshalString(String val) throws IOException {
		// quote adds the surrounding quotes and escapes, so te"st becomes "te\"st".
		writer.append(JSONObject.quote(val));
	}
	public void marshalNumber(Number val) throws IOException {
		writer.append(val.toString());
	}
	public void marshalCalendar(XMLGregorianCalendar cal) throws IOException {
		marshalString(cal.toString());
	}
	public void marshalEnum(Enum<?> val) throws IOException {
		try {
			// Reads the enum constant's own field to find XmlEnumValue, writing the annotated
			// value when present and name() otherwise.
			XmlEnumValue v = val.getClass().getField(val.name()).getAnnotation(XmlEnumValue.class);
			if (v == null) {
				marshalString(val.name());
			} else {
				marshalString(v.value());
			}
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}

	}
	public void marshalBoolean(Boolean val) throws IOException {
		writer.append(String.valueOf(val.booleanValue()));		
	}
	/**
	 * Elements are separated by ", ", as in [1, "a"]; nested lists recurse through marshal.
	 */
	public boolean marshalArray(List<?> array) throws IOException {
		startArray();
		
		int i=0;
		for (Object val : array) {
			if (i++>0) {
				comma();
			}
			marshal(val);
		}
		endArray();
		return true;
	}
	/**
	 * List is checked first; any type that matches none of these cases is written field by field
	 * through reflection.
	 */
	private void marshal(Object obj) throws IOException {
		if (obj instanceof List) {
			marshalArray((List<?>)obj);
		} else if (obj instanceof Number) {
			marshalNumber((Number)obj);
		} else if (obj instanceof String) {
			marshalString(obj.toString());
		} else if (obj instanceof XMLGregorianCalendar) {
			marshalCalendar((XMLGregorianCalendar)obj);
		} else if (obj instanceof Enum) {
			marshalEnum((Enum)obj);
		} else if (obj instanceof Boolean) {
			marshalBoolean((Boolean)obj);
		} else {
			marshalObject(obj);
		}
	}
	
	public void marshalObject(Object obj) throws IOException {
		if (obj == null) {
			appendNull();
			return;
		}

		// A registered interceptor gets the first chance, and a true result skips reflection
		// entirely.
		if (interceptors.containsKey(obj.getClass())) {
			if (interceptors.get(obj.getClass()).marshal(this, writer, obj))
				return;
		}
		
		// getDeclaredFields includes static fields and excludes inherited ones, so superclass
		// state is not written.
		Field[] fields = obj.getClass().getDeclaredFields();
		Object[] objs = new Object[fields.length];
		boolean allFieldsNull = true;
		int i=0;
		for (Field f:fields) {
			if ((objs[i++] = getFieldValue(f, obj)) != null) {
				allFieldsNull = false;
			}
		}
		// An object whose declared fields all read as null is written as null rather than {}.
		if (allFieldsNull) {
			appendNull();
			return;
		}
		startObject();
		marshalFields(fields, objs);
		endObject();
	}
	private void marshalFields(Field[] fields, Object[] objs)
			throws IOException {
		int i;
		i = 0;
		boolean afterFirst = false;
		for (Field f : fields) {
			// objs runs parallel to fields, and i advances for every field, null or not, so the
			// two arrays stay aligned.
			Object obj = objs[i++];
			if (obj != null) {
				if (afterFirst) {
					comma();
				}
				afterFirst = true;
				XmlElement e = f.getAnnotation(XmlElement.class);
				XmlAttribute a = f.getAnnotation(XmlAttribute.class);
				XmlValue v = f.getAnnotation(XmlValue.class);
				newLine();
				
				// The name is chosen with XmlElement taking precedence over XmlAttribute, then
				// XmlValue; a field with none of these gives null, which marshalName turns into
				// the field name.
				String name = (e!=null)?e.name():((a!=null)?a.name():((v!=null)?"#CDATA":null));
				// The comma and newline are already written at this point, so an interceptor that
				// returns true only needs to write the name and value.
				if (interceptors.containsKey(obj.getClass())) {
					if (interceptors.get(obj.getClass()).marshal(this, writer, name, obj)) {
						continue;
					}
				}
				marshalName(name, f);
				marshal(obj);
			}
		}
	}

	public void registerInterceptor(Class<?> cls, MarshallingInterceptor interceptor) {
		interceptors.put(cls, interceptor);
	}

	/**
	 * Builds a Response holding one table with one schema field and prints its JSON; the quote in
	 * the description exercises string escaping.
	 */
	public static void main(String[] args) throws Exception {
		Response r = new Response();
		Response.DescribeTables dt = new Response.DescribeTables();
		r.setDescribeTables(dt);
		
		Response.DescribeTables.Table t = new Response.DescribeTables.Table();
		dt.getTable().add(t);
		t.setDescription("te\"st");
		t.setGroup("sys");
		t.setId("aa");
		
		SchemaType st = new SchemaType();
		t.setSchema(st);
		
		SchemaType.Field f = new SchemaType.Field();
		f.setDescription("ttt");
		f.setName("xxx");
		f.setType(DataType.STRING);
		st.getField().add(f);
		
		StringWriter sw = new StringWriter();
		new JAXBtoJSONMarshaller(sw).marshalObject(r);
		System.out.println(sw);
	}
}
