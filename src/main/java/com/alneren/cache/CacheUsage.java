package com.alneren.cache;

public enum CacheUsage {
	NO_CACHE,
	USE_CACHE,
	REFRESH_CACHE;

	/**
	 * Convert the specified string value to the corresponding enum.
	 * @param value      A string representation of the enum
	 * @return           The corresponding enum value
	 */
	public static CacheUsage fromString(String value) {
		// Null means no caching. Matching ignores case, and unknown names make valueOf throw
		// IllegalArgumentException.
		if (value == null) return NO_CACHE;
		return valueOf(value.toUpperCase());
	}
}
