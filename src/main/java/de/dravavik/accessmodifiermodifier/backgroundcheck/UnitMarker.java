/*
 * Creates and deletes this plug-in's warning markers. markUnit attaches a marker to the unit's
 * resource carrying the message, character range, method text and a problem key derived from the
 * target AccessModifier; AccessModifierResolution reads these values back. The remove methods
 * delete these markers from one unit's resource or from the whole workspace. CoreExceptions are
 * printed, not rethrown.
 */
package de.dravavik.accessmodifiermodifier.backgroundcheck;

import de.dravavik.accessmodifiermodifier.core.AccessModifier;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;

/**
 * Fault Marker Class Adds or Removes markers in user interface allocated to
 * fault.
 * 
 * */
public class UnitMarker {

	public static void markUnit(ICompilationUnit unit, String message, String methodString, int charStart, int charEnd,
			AccessModifier accessModifier) {
		try {
			IMarker marker = unit.getCorrespondingResource().createMarker(IAccessModifierModifierMarker.MarkerName);
			Map<String, Object> attributes = new HashMap<String, Object>(6);
			attributes.put(IMarker.MESSAGE, message);
			attributes.put(IMarker.CHAR_START, charStart);
			attributes.put(IMarker.CHAR_END, charEnd);
			attributes.put(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
			// Stored as an int that AccessModifierResolution switches on; for example PROTECTED is
			// stored as 1 and labelled "Change visibility to protected".
			attributes.put(IAccessModifierModifierMarker.PROBLEMKEY, getProblemKey(accessModifier));
			attributes.put(IAccessModifierModifierMarker.METHOD_STRING, methodString);
			marker.setAttributes(attributes);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	private static int getProblemKey(AccessModifier modifier) {
		switch (modifier) {
		case PRIVATE:
			return IAccessModifierModifierMarker.KEY_PRIVATE;
		case DEFAULT_ACCESS:
			return IAccessModifierModifierMarker.KEY_DEFAULT_ACCESS;
		case PROTECTED:
			return IAccessModifierModifierMarker.KEY_PROTECTED;
		case PUBLIC:
			return IAccessModifierModifierMarker.KEY_PUBLIC;
		default:
			// An unmatched modifier yields -1, which the quick fix turns into a change to public.
			return -1;
		}
	}

	public static void removeMarkersInWorkspace() {
		try {
			// false excludes marker subtypes, and DEPTH_INFINITE reaches every resource under the
			// workspace root.
			ResourcesPlugin.getWorkspace().getRoot().deleteMarkers(IAccessModifierModifierMarker.MarkerName, false, IResource.DEPTH_INFINITE);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	public static void removeMarkers(ICompilationUnit unit) {
		try {
			unit.getCorrespondingResource().deleteMarkers(IAccessModifierModifierMarker.MarkerName, false, IResource.DEPTH_INFINITE);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
}
