/*
 * Gives every method of the selected compilation unit the visibility named by the command
 * parameter, through a fresh ClassLockMarker; selections that are not compilation units are
 * ignored.
 */
package de.dravavik.accessmodifiermodifier.gui.handlers;

import de.dravavik.accessmodifiermodifier.core.AccessModifier;
import de.dravavik.accessmodifiermodifier.core.ClassLockMarker;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;

/**
 * Sets all methods of the selected compilation unit to the visibility of the command parameter.
 */
public class SetAllMethodsHandler extends AbstractHandler {

	public static final String VISIBILITY_PARAMETER = "de.dravavik.accessModifierModifier.visibility";

	@Override
	public Object execute(ExecutionEvent event) {
		IJavaElement element = HandlerHelper.getSelectedElement(event);
		if (element instanceof ICompilationUnit) {
			// The parameter must be an exact AccessModifier constant name such as PRIVATE. valueOf
			// throws IllegalArgumentException for any other text and NullPointerException when the
			// parameter is missing.
			new ClassLockMarker().changeModifierOfAllMethods((ICompilationUnit) element,
					AccessModifier.valueOf(event.getParameter(VISIBILITY_PARAMETER)));
		}
		return null;
	}
}
