/*
 * Creates and caches one property accessor per model class. The accessor class is found by naming
 * convention in the storage package, walking up the model's superclasses until a match is found.
 * Accessors are shared across threads through a concurrent map.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.model.BaseModel;

import java.util.concurrent.ConcurrentHashMap;

public final class ModelPropertyAccessorFactory {

	/**
	 * Keys are simple class names, so two model classes with the same simple name in different
	 * packages share one accessor.
	 */
	private static ConcurrentHashMap<String, ModelPropertyAccessor> accessors = new ConcurrentHashMap<>();

	public static ModelPropertyAccessor getPropertyAccessor(Class<? extends BaseModel> clazz) throws StorageException {
		final String name = clazz.getSimpleName();
		try {
			ModelPropertyAccessor propertyAccessor = accessors.get(name);
			if (propertyAccessor == null) {
				propertyAccessor = createPropertyAccessor(clazz);
				// If two threads create an accessor for the same class at once, putIfAbsent keeps
				// the first one stored and every caller returns that one.
				final ModelPropertyAccessor existingPropertyAccessor = accessors.putIfAbsent(name, propertyAccessor);
				if (existingPropertyAccessor != null) {
					propertyAccessor = existingPropertyAccessor;
				}
			}
			return propertyAccessor;
		} catch (InstantiationException e) {
			throw new StorageException(String.format("could not instantiate %s", name), e);
		} catch (IllegalAccessException e) {
			throw new StorageException(String.format("could not access %s", name), e);
		}
	}

	@SuppressWarnings("unchecked")
	private static ModelPropertyAccessor createPropertyAccessor(Class<?> clazz) throws InstantiationException, IllegalAccessException {
		final String name = clazz.getSimpleName();
		while (clazz != null) {
			// For a model class Card this tries the storage package's CardPropertyAccessor, then
			// the same name built from each superclass in turn.
			final String propertyAccessorClassName = PersistentStore.class.getPackage().getName() + '.' + clazz.getSimpleName() + "PropertyAccessor";
			try {
				final Class<? extends ModelPropertyAccessor> propertyAccessorClazz = 
												(Class<? extends ModelPropertyAccessor>) Class.forName(propertyAccessorClassName).asSubclass(ModelPropertyAccessor.class);
				// The accessor class needs an accessible no-argument constructor. A class with the
				// conventional name that does not implement ModelPropertyAccessor fails asSubclass
				// with ClassCastException.
				return propertyAccessorClazz.newInstance();
			} catch (ClassNotFoundException e) {
				// Once the walk passes Object the class becomes null and the loop ends.
				clazz = clazz.getSuperclass();
			}
		}
		// This unchecked exception is not among those that getPropertyAccessor wraps in a
		// StorageException, so it reaches the caller as it is.
		throw new IllegalStateException(String.format("could not find a property accessor for %s", name));
	}
	
}
