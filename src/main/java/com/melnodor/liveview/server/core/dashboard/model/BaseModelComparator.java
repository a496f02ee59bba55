package com.melnodor.liveview.server.core.dashboard.model;

import java.util.Comparator;

/**
 * Utility class to compare two instances of {@link BaseModel}.
 *
 */
public class BaseModelComparator<T extends BaseModel> implements Comparator<T> {
	
	/**
	 * Special field identifiers that are considered for comparison.
	 *
	 */
	public enum FIELD {
		id,
		createdDate,
		modifiedDate
	};
	
	private FIELD[] fields;
	
	/**
	 * Constructs this instance with the next level fields to perform comparisons
	 * on each of the resources.
	 * 
	 * @param fields Next level fields to perform comparisons on each of the resources.
	 */
	public BaseModelComparator(FIELD ... fields) {
		this.fields = fields;
	}

	@Override
	public int compare(T asset1, T asset2) {
		
		// A null model sorts after any non-null one.
		if (asset1 == null || asset2 == null) {
			return asset1 == null ? (asset2 == null ? 0 : 1) : -1;
		}
		
		// With no fields given, the loop never runs and every pair compares as equal.
		int result = 0;
		// Fields act as tie-breakers in the order passed. The first non-zero result decides.
		for (FIELD field : fields) {
			result = compare(asset1, asset2, field);
			if (result != 0) {
				break;
			}
		}

		return result;
	}
	
    private int compare(T asset1, T asset2, FIELD field) {
    	
    	switch (field) {
    		case id:
    			return Long.compare(asset1.getId(), asset2.getId());
    		case createdDate:
    			return Long.compare(asset1.getCreatedDate(), asset2.getCreatedDate());
    		case modifiedDate:
    			return Long.compare(asset1.getModifiedDate(), asset2.getModifiedDate());
    		// Reached only if a FIELD constant is added without a matching case.
    		default:
    			throw new IllegalArgumentException(
    					String.format("Unknown field '%s' in {}", field.toString(), asset1.getClass().getSimpleName()));		
    	}
    }
}
