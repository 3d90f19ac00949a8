/*
 * Keeps one process-wide map from string keys to cache entries, capped at 30 entries, each
 * expiring five minutes after it was created. Callers get an entry that already holds a reference
 * for them and must close it. The map keeps its own reference until the entry expires or is
 * evicted. NO_CACHE, or a failed file creation, yields a shared entry that stores nothing.
 */
package com.alneren.cache;

import com.alneren.TableConsumer;
import com.alneren.TemporaryFile;
import com.alneren.resources.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheManager {
	private static final Logger LOGGER = Logger.getLogger(CacheManager.class.getName());
	private static final CacheEntry NULL_ENTRY = new NullCacheEntry();
	private static final int MAX_ENTRIES = 30;
	private static final long MAX_AGE_MILLISECONDS = 300000;

	private static final CacheManager INSTANCE = new CacheManager();

	private Map<String, CacheEntry> cacheEntries = new HashMap<String, CacheEntry>();

	/**
	 * The resource's class simple name and its name, joined by a tab, form the type ID; for
	 * example, a resource named db of class Foo gives Foo, tab, db.
	 */
	public static CacheEntry getEntry(CacheUsage cacheUsage, Resource resource, Object... keyComponents) {
		String typeName = resource.getClass().getSimpleName();
		String typeInstance = resource.getName();
		return getEntry(cacheUsage, typeName + "\t" + typeInstance, keyComponents);
	}

	public static CacheEntry getEntry(CacheUsage cacheUsage, String cacheTypeID, Object... keyComponents) {
		if (cacheUsage == CacheUsage.NO_CACHE) {
			return NULL_ENTRY;
		}

		StringBuilder key = new StringBuilder(cacheTypeID);
		// Components are tab-separated. Strings, numbers, booleans and enums are added by value,
		// other objects by hashCode, and null as an empty field. For example, type ID T with
		// components "a", 5 and null gives T, a, 5 and an empty last field, all joined by tabs.
		for (Object keyComponent : keyComponents) {
			key.append('\t');
			if ((keyComponent instanceof String) || (keyComponent instanceof Number) || (keyComponent instanceof Boolean) || (keyComponent instanceof Enum)) {
				// Define the hashkey for these types to be the value of the object.
				key.append(keyComponent);
			} else if (keyComponent != null) {
				// Define the hashkey for all other types to be the hash of the object.
				key.append(keyComponent.hashCode());
			}
		}
		CacheEntry entry = INSTANCE.getEntry(key.toString());
		// Refresh marks the entry unpopulated, so reads return null until the next writer fills it
		// again.
		if (cacheUsage == CacheUsage.REFRESH_CACHE) entry.repopulate();
		return entry;
	}

	private synchronized CacheEntry getEntry(String key) {
		CacheEntry entry = cacheEntries.get(key);

		// Age counts from creation, not from last use, so even a busy entry is replaced after
		// 300000 ms.
		if ((entry != null) && isExpired(entry)) {
			cacheEntries.remove(key);
			entry.close();
			entry = null;
		}

		if (entry == null) {
			if (cacheEntries.size() >= MAX_ENTRIES) {
				// Remove least-recently-used entry.
				CacheEntry oldestEntry = null;
				String oldestKey = null;
				for (Map.Entry<String, CacheEntry> e : cacheEntries.entrySet()) {
					if ((oldestEntry == null) || (e.getValue().getLastUsed() < oldestEntry.getLastUsed())) {
						oldestEntry = e.getValue();
						oldestKey = e.getKey();
					}
				}
				// Closing here drops only the map's reference, so callers still holding the entry
				// keep its file until they close it.
				cacheEntries.remove(oldestKey);
				oldestEntry.close();
			}
			try {
				entry = new CacheEntry(new TemporaryFile(".cache"));
				cacheEntries.put(key, entry);
			} catch (IOException | RuntimeException e) {
				LOGGER.log(Level.WARNING, "Failed to create cache file", e);
				entry = NULL_ENTRY;
			}
		}

		// The caller's reference is added here, so a freshly created entry ends with a count of 2:
		// one for the map and one for the caller.
		entry.setLastUsed();
		entry.addRef();
		return entry;
	}

	private static boolean isExpired(CacheEntry entry) {
		long age = System.currentTimeMillis() - entry.getFirstUsed();
		return age > MAX_AGE_MILLISECONDS;
	}

	public static class NullCacheEntry extends CacheEntry {
		public NullCacheEntry() {
			super(null);
		}

		@Override
		public void addRef() {
			// Do nothing
		}

		@Override
		public void close() {
			// Do nothing
		}

		@Override
		public InputStream read() {
			return null;
		}

		@Override
		public InputStream write(InputStream stream, String fileExt, String contentType) {
			// Do nothing in this implementation.
			return stream;
		}

		@Override
		public OutputStream write(String fileExt, String contentType) throws IOException {
			return null;
		}

		@Override
		public TableConsumer writeTable(TableConsumer table) throws IOException {
			return table;
		}
	}
}
