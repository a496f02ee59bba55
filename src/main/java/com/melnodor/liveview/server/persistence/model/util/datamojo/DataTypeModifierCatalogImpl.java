/*
 * Keeps registered conversions in an insertion-ordered set and answers each lookup by scanning
 * that set.
 */
package com.melnodor.liveview.server.persistence.model.util.datamojo;

import java.util.LinkedHashSet;
import java.util.Set;

public class DataTypeModifierCatalogImpl implements DataTypeModifierCatalog {
	
	/**
	 * For ServerDataModifier instances, duplicates are decided by equals(Object) and hashCode, not
	 * by the class-pair overload, so two separate instances for the same pair both stay in the
	 * set.
	 */
	private Set<DataTypeModifier<?, ?>> modifierSet = new LinkedHashSet<DataTypeModifier<?,?>>();
	
	@Override
	public DataTypeModifierCatalog register(DataTypeModifier<?, ?> dataModifier) {
		modifierSet.add(dataModifier);
		return this;
	}

	@Override
	public Set<DataTypeModifier<?, ?>> getRegisteredModifiers() {
		// Returns the field itself, so callers see later registrations and can change its
		// contents.
		return modifierSet;
	}
	
	@Override
	public <S, D> boolean hasModifier(Class<S> sourceType, Class<D> destinationType) {
		// Compares each modifier's reported classes by identity directly, whereas getModifier asks
		// each modifier's own matches.
		return modifierSet.stream()
					.anyMatch(mod -> mod.getDestinationType() == destinationType && mod.getSourceType() == sourceType);
	}
	
	@Override
	public <S, D> DataTypeModifier<S, D> getModifier(Class<S> sourceType, Class<D> destinationType) {
		// Returns null when nothing matches; if several modifiers match, findAny does not fix
		// which one is returned.
		return modifierSet.stream()
							.filter(mod -> mod.matches(sourceType, destinationType))
							.map(mod -> (DataTypeModifier<S, D>) mod).findAny()
							.orElse(null);
		
	}
	
}
