/*
 * Describes a one-way value conversion from a source class to a destination class, with matching
 * on that class pair.
 */
package com.melnodor.liveview.server.persistence.model.util.datamojo;

public interface DataTypeModifier<S, D> {
	public Class<S> getSourceType();
	public Class<D> getDestinationType();
	public D convert(S value);
	public boolean equals(DataTypeModifier<?, ?> obj);
	public boolean matches(Class<?> sourceType, Class<?> destinationType);
}
