/*
 * Reads and writes a model's properties by name through its JavaBean getter and setter, which it
 * finds by introspecting the model's runtime class. On write, a non-null value is first passed
 * through the catalog's modifier for its runtime class and the property's declared type, if one
 * exists; otherwise it is set as is. Unknown names and reflection errors surface as
 * IllegalArgumentException.
 */
package com.melnodor.liveview.server.persistence.model.util;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.util.datamojo.DataTypeModifier;
import com.melnodor.liveview.server.persistence.model.util.datamojo.DataTypeModifierCatalog;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;

public class GetSetBasedPropertyAccessor implements ModelPropertyAccessor {

	/**
	 * Consulted by set for every non-null value, so it must be supplied through the constructor or
	 * the setter before set is called with one.
	 */
	private DataTypeModifierCatalog dataTypeModifierCatalog;

	public GetSetBasedPropertyAccessor() {
	}

	public GetSetBasedPropertyAccessor(DataTypeModifierCatalog dataModiferCatalog) {
		this.dataTypeModifierCatalog = dataModiferCatalog;
	}

	@Override
	public Object get(BaseModel data, String fieldName) throws LiveViewException {
		try {
			PropertyDescriptor descriptor = getDescriptor(data.getClass(), fieldName);
			// A property without a getter is reported the same way as an unknown name: both fall
			// through to the exception below.
			if (descriptor != null && descriptor.getReadMethod() != null) {
				return descriptor.getReadMethod().invoke(data);
			}
		} catch (Exception e) {
			// Reflection failures, including an exception thrown by the getter itself, are
			// rewrapped with the same message as a missing property, keeping the cause.
			throw new IllegalArgumentException(
					String.format("cannot find %s in %s", fieldName, data.getClass().getName()), e);
		}
		throw new IllegalArgumentException(
				String.format("cannot find %s in %s", fieldName, data.getClass().getName()));
	}

	@Override
	public void set(BaseModel data, String fieldName, Object value) throws LiveViewException {
		try {
			PropertyDescriptor descriptor = this.getDescriptor(data.getClass(), fieldName);
			// Unlike get, a property without a setter is left unchanged and no exception is
			// raised.
			if (descriptor != null && descriptor.getWriteMethod() != null) {
				Object destination = null;
				// A null value skips conversion and reaches the setter as null.
				if (value != null) {
					Class<?> sourceClazz = value.getClass();
					Class<?> destinationClazz = descriptor.getPropertyType();
					// With ServerDataModifier entries the match is exact class identity, e.g. an
					// Integer value for a primitive long property needs a modifier registered for
					// Integer.class to long.class.
					DataTypeModifier mod = dataTypeModifierCatalog.getModifier(sourceClazz, destinationClazz);
					if (mod != null) {
						destination = mod.convert(value);
					} else {
						destination = value;
					}
				}

				descriptor.getWriteMethod().invoke(data, destination);
			}

		} catch (IntrospectionException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			throw new IllegalArgumentException(
					String.format("cannot find %s in %s", fieldName, data.getClass().getName()),
					e);
		}
	}

	public void setDataTypeModifierCatalog(DataTypeModifierCatalog dataTypeModifierCatalog) {
		this.dataTypeModifierCatalog = dataTypeModifierCatalog;
	}

	public DataTypeModifierCatalog getDataTypeModifierCatalog() {
		return this.dataTypeModifierCatalog;
	}

	/**
	 * Returns null when no property has exactly that case-sensitive name.
	 */
	private PropertyDescriptor getDescriptor(Class<? extends BaseModel> clazz, String fieldName)
			throws IntrospectionException {
		BeanInfo beanInfo = Introspector.getBeanInfo(clazz);
		for (PropertyDescriptor propertyDescriptor : beanInfo.getPropertyDescriptors()) {
			if (propertyDescriptor.getName().equals(fieldName)) {
				return propertyDescriptor;
			}
		}

		return null;
	}

}
