/*
 * Holds shared string constants (simple annotation names, the attribute names author, from and to,
 * and a package name for the annotations) plus two switches that are both false.
 */
package de.dravavik.accessmodifiermodifier;

public class Configuration {
	public static final String LOCK_ANNOTATION = "AccessLock"; 
	public static final String UNLOCK_ANNOTATION = "AccessUnlock";
	public static final String DEFAULT_AUTHOR = "default"; 
	
	public static final String AUTHOR = "author";
	public static final String FROM = "from";
	public static final String TO = "to";
	public static final String UNLOCKS_ANNOTATION = "Unlocks";
	public static final String LOCKS_ANNOTATION = "Locks"; 
	public static final String MAX_ACCESS_ANNOTATION = "MaxAccess";
	public static final String MIN_ACCESS_ANNOTATION = "MinAccess";
	public static final String IMPORT_DECLARATION_FOR_ANNOTATIONS = "de.dravavik.ammannotations";
	
	/**
	 * These static final flags are compile-time constants, so code reading them is fixed at build
	 * time and changing them needs a rebuild.
	 */
	public static final boolean DEBUG = false;
	public static final boolean VERBOSE = false;
}
