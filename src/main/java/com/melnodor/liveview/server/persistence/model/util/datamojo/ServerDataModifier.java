/*
 * Wraps a function as a conversion between two fixed classes, for registration in a catalog.
 * Matching, and the equals overload built on it, compare classes by identity, so a subclass of the
 * source type, or an implementation of it, does not match.
 */
package com.melnodor.liveview.server.persistence.model.util.datamojo;

import java.util.function.Function;

public class ServerDataModifier<S, D> implements DataTypeModifier<S, D> {

	private Class<S> sourceDataType;
	private Class<D> destinationDataType;
	private Function<S, D> function;

	public ServerDataModifier(Function<S, D> function, Class<S> sourceType, Class<D> destinationType) {
		this.function = function;
		this.sourceDataType = sourceType;
		this.destinationDataType = destinationType;
	}

	@Override
	public Class<S> getSourceType() {
		return this.sourceDataType;
	}

	@Override
	public Class<D> getDestinationType() {
		return this.destinationDataType;
	}

	@Override
	public D convert(S value) {
		// A null value reaches the function unchanged.
		return this.function.apply(value);
	}

	@Override
	public boolean equals(DataTypeModifier<?, ?> obj) {
		// Overloads rather than overrides equals(Object), so hash sets and other collections do
		// not call it.
		return this.matches(obj.getSourceType(), obj.getDestinationType());
	}

	@Override
	public boolean matches(Class<?> sourceType, Class<?> destinationType) {
		if (this.sourceDataType == sourceType && this.destinationDataType == destinationType) {
			return true;
		} else {
			return false;
		}
	}

}
