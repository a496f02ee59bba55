/*
 * Declares a registry of value conversions keyed by source and destination class; register returns
 * the catalog so registrations can be chained.
 */
package com.melnodor.liveview.server.persistence.model.util.datamojo;

import java.util.Set;

public interface DataTypeModifierCatalog {
	public DataTypeModifierCatalog register(DataTypeModifier<?, ?> dataModifier);
	public Set<DataTypeModifier<?, ?>> getRegisteredModifiers();
	public <S, D> boolean hasModifier(Class<S> sourceType, Class<D> destinationType);
	public <S, D> DataTypeModifier<S, D> getModifier(Class<S> sourceType, Class<D> destinationType);
}
