/*
 * Defines the marker type id, its attribute names and the problem-key values shared by marker
 * creation and the visibility quick fix.
 */
package de.dravavik.accessmodifiermodifier.backgroundcheck;

/**
 * Marker definitions
 */
public interface IAccessModifierModifierMarker {
	public String PROBLEMKEY = "problemkey";
	public int KEY_PUBLIC = 0;
	public int KEY_PROTECTED = 1;
	public int KEY_DEFAULT_ACCESS = 2;
	public int KEY_PRIVATE = 3;
	public String METHOD_STRING = "methodString";
	public String MarkerName = "de.dravavik.accessModifierModifier.accessModifierFixMarker";
}
