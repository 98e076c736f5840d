/*
 * Quick fix that changes a method's visibility from one of the plug-in's warning markers. The
 * constructor turns the marker's problem key into label text. run maps the same key to an
 * AccessModifier, reads the marker's character range and method text, and asks ClassLockMarker to
 * rewrite the unit. It deletes the marker only when that rewrite threw nothing.
 */
package de.dravavik.accessmodifiermodifier.backgroundcheck;

import de.dravavik.accessmodifiermodifier.core.AccessModifier;
import de.dravavik.accessmodifiermodifier.core.ClassLockMarker;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IMarkerResolution2;

public class AccessModifierResolution implements IMarkerResolution2 {

	private String visibility;

	private int problemKey;

	private ICompilationUnit unit;

	/**
	 * Instantiates the passed visibility
	 * 
	 * @param problemKey
	 * @param unit
	 */
	public AccessModifierResolution(int problemKey, ICompilationUnit unit) {
		this.problemKey = problemKey;
		this.unit = unit;

		// Keys other than the four known ones leave visibility null; run instead falls back to
		// PUBLIC for them.
		switch (problemKey) {
		case IAccessModifierModifierMarker.KEY_PUBLIC:
			this.visibility = "public";
			break;
		case IAccessModifierModifierMarker.KEY_PROTECTED:
			this.visibility = "protected";
			break;
		case IAccessModifierModifierMarker.KEY_DEFAULT_ACCESS:
			this.visibility = "default access";
			break;
		case IAccessModifierModifierMarker.KEY_PRIVATE:
			this.visibility = "private";
			break;
		}
	}

	/**
	 * The description of the quickfix resolution
	 */
	public String getDescription() {
		return null;
	}

	/**
	 * The image of the resolution
	 */
	public Image getImage() {
		return null;
	}

	/**
	 * The label of the quickfix
	 */
	public String getLabel() {
		// For example, key 2 gives "Change visibility to default access".
		return "Change visibility to " + this.visibility.toLowerCase();
	}

	/**
	 * Run method of the quickfix resolution Transforms the component visibility
	 */
	public void run(IMarker marker) {
		AccessModifier changeVisibilityTo = null;
		switch (problemKey) {
		case IAccessModifierModifierMarker.KEY_PUBLIC:
			changeVisibilityTo = AccessModifier.PUBLIC;
			break;
		case IAccessModifierModifierMarker.KEY_PROTECTED:
			changeVisibilityTo = AccessModifier.PROTECTED;
			break;
		case IAccessModifierModifierMarker.KEY_DEFAULT_ACCESS:
			changeVisibilityTo = AccessModifier.DEFAULT_ACCESS;
			break;
		case IAccessModifierModifierMarker.KEY_PRIVATE:
			changeVisibilityTo = AccessModifier.PRIVATE;
			break;
		default:
			changeVisibilityTo = AccessModifier.PUBLIC;
			break;
		}

		// Missing attributes fall back to 0 and the empty string, so an incomplete marker passes
		// an empty range instead of failing here.
		int charStart = marker.getAttribute(IMarker.CHAR_START, 0);
		int charEnd = marker.getAttribute(IMarker.CHAR_END, 0);
		String methodString = marker.getAttribute(IAccessModifierModifierMarker.METHOD_STRING, "");
		
		try {
			new ClassLockMarker().lockMethodFromQuickFix(this.unit, changeVisibilityTo, methodString, charStart, charEnd);
		} catch (Exception e1) {
			e1.printStackTrace();
			return; // nothing changed: the warning stays
		}

		// A failed delete is only printed, since the rewrite has already been applied by then.
		try {
			marker.delete();
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

}
