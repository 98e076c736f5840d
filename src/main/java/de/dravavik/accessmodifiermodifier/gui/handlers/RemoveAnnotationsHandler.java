/*
 * Strips the plug-in's lock and unlock annotations from the selected compilation unit through a
 * fresh ClassUnlock. Other selections are ignored, and failures are rethrown as ExecutionException
 * with the cause attached.
 */
package de.dravavik.accessmodifiermodifier.gui.handlers;

import de.dravavik.accessmodifiermodifier.core.ClassUnlock;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;

/**
 * Removes the plug-in's lock and unlock annotations from the selected compilation unit.
 */
public class RemoveAnnotationsHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IJavaElement element = HandlerHelper.getSelectedElement(event);
		if (element instanceof ICompilationUnit) {
			try {
				new ClassUnlock().removePluginAnnotations((ICompilationUnit) element);
			} catch (Exception e) {
				throw new ExecutionException("Removing the annotations failed", e);
			}
		}
		return null;
	}
}
