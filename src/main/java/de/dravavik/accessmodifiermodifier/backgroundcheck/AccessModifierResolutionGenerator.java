/*
 * Builds the quick fix for a background-check marker. It reads the marker's problem key, which
 * defaults to KEY_PUBLIC when the attribute is absent, and pairs it with the compilation unit of
 * the marker's file in one AccessModifierResolution.
 */
package de.dravavik.accessmodifiermodifier.backgroundcheck;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IMarkerResolutionGenerator;

/**
 * Hands out the quick fix for a marker of the background checking.
 */
public class AccessModifierResolutionGenerator implements IMarkerResolutionGenerator {

	@Override
	public IMarkerResolution[] getResolutions(IMarker marker) {
		int problemKey = marker.getAttribute(IAccessModifierModifierMarker.PROBLEMKEY, IAccessModifierModifierMarker.KEY_PUBLIC);
		return new IMarkerResolution[] {
				new AccessModifierResolution(problemKey, JavaCore.createCompilationUnitFrom((IFile) marker.getResource())) };
	}
}
