/*
 * Root accessor that reads and writes a model property by name. The four fields every model shares
 * (id, createdDate, modifiedDate, author) are handled directly. Any other name is resolved through
 * JavaBeans introspection of the model's runtime class, and subclasses fall back to this class for
 * names they do not handle.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.model.BaseModel;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

public class BaseModelPropertyAccessor implements ModelPropertyAccessor {

	@Override
	public Object get(BaseModel data, String fieldName) throws ReflectiveOperationException {
		// The shared fields are matched by exact, case-sensitive name; any other string goes to
		// the bean lookup below.
		if (fieldName.equals("id")) {
			return data.getId();
		} else if (fieldName.equals("createdDate")) {
			return data.getCreatedDate();
		} else if (fieldName.equals("modifiedDate")) {
			return data.getModifiedDate();
		} else if (fieldName.equals("author")) {
			return data.getAuthor();
		} else {
			try {
				final PropertyDescriptor descriptor = getDescriptor(data.getClass(), fieldName);
				if (descriptor != null && descriptor.getReadMethod() != null) {
					// If the getter itself throws, that exception arrives wrapped in an
					// InvocationTargetException, which is a ReflectiveOperationException.
					return descriptor.getReadMethod().invoke(data);
				}
			} catch (IntrospectionException e) {
				throw new IllegalArgumentException(String.format("cannot find %s in %s", fieldName, data.getClass().getName()), e);
			}
		}
		// Reached when no bean property has this name or the property has no getter.
		throw new IllegalArgumentException(String.format("cannot find %s in %s", fieldName, data.getClass().getName()));
	}

	@Override
	public void set(BaseModel data, String fieldName, Object value) throws ReflectiveOperationException {
		if (fieldName.equals("id")) {
			// The id and date fields take a Long or null and author takes a String; a value of
			// another type throws ClassCastException.
			data.setId((Long) value);
		} else if (fieldName.equals("createdDate")) {
			data.setCreatedDate((Long) value);
		} else if (fieldName.equals("modifiedDate")) {
			data.setModifiedDate((Long) value);
		} else if (fieldName.equals("author")) {
			data.setAuthor((String) value);
		} else {
			try {
				final PropertyDescriptor descriptor = getDescriptor(data.getClass(), fieldName);
				// A read-only property has no write method, so it falls through to the
				// IllegalArgumentException below.
				if (descriptor != null && descriptor.getWriteMethod() != null) {
					descriptor.getWriteMethod().invoke(data, value);
					return;
				}
			} catch (IntrospectionException e) {
				throw new IllegalArgumentException(String.format("cannot find %s in %s", fieldName, data.getClass().getName()), e);
			}
			throw new IllegalArgumentException(String.format("cannot find %s in %s", fieldName, data.getClass().getName()));
		}
	}
	
	/**
	 * Scans the class's property descriptors in order and returns null when none matches. Names
	 * follow bean naming, so "ogElemId" matches getOgElemId and setOgElemId.
	 */
	private PropertyDescriptor getDescriptor(Class<? extends BaseModel> clazz, String fieldName) throws IntrospectionException {
		final BeanInfo beanInfo = Introspector.getBeanInfo(clazz);
		for (final PropertyDescriptor propertyDescriptor : beanInfo.getPropertyDescriptors()) {
			if (propertyDescriptor.getName().equals(fieldName)) {
				return propertyDescriptor;
			}
		}
		return null;
	}

}
