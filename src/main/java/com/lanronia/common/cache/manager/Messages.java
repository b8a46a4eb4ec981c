package com.lanronia.common.cache.manager;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Internal messages for the Common Cache Manager. The Common Cache Manager
 * provides a connection to an on-disk Caching mechanism.
 *
 */
public final class Messages {
	
	/**
	 * Resolves to the "messages" bundle in this class's package.
	 */
	private static final String BUNDLE_NAME = Messages.class.getPackage().getName() + ".messages";

	/**
	 * These fields are never assigned here. Lookups go through getString with the field's name as
	 * key.
	 */
	public static String CommonCacheManager_CacheException;

	public static String CommonCacheManager_CannotBackupCache;
	
	public static String CommonCacheManager_ExceptionWhileDeleting;
	
	public static String CommonCacheManager_ExceptionWhileShuttingDown;
	
	public static String CommonCacheManager_ActiveCache;
	
	public static String CommonCacheManager_RunningMsg;
	
	/**
	 * Loaded during class initialization, so a missing bundle makes the class unusable.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() { /* Hidden constructor. */ }

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key yields the key wrapped in "!", e.g. "!Foo!", so formatting still
			// produces text.
			return '!' + key + '!';
		}
	}
}
