/*
 * Runs a project-wide unlock when the command id is UNLOCK_PROJECT, otherwise a project-wide lock,
 * on the Java project of the selected element. The refactorer shows its own dialog. An empty or
 * non-Java selection does nothing, and any exception is rethrown as ExecutionException.
 */
package de.dravavik.accessmodifiermodifier.gui.handlers;

import de.dravavik.accessmodifiermodifier.core.ProjectLock;
import de.dravavik.accessmodifiermodifier.core.ProjectRefactorer;
import de.dravavik.accessmodifiermodifier.core.ProjectUnlock;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jdt.core.IJavaElement;

/**
 * Locks or unlocks (command "unlockProject") all classes of the selected Java project.
 */
public class ProjectHandler extends AbstractHandler {

	public static final String UNLOCK_PROJECT = "de.dravavik.accessModifierModifier.unlockProject";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IJavaElement element = HandlerHelper.getSelectedElement(event);
		if (element != null) {
			// Any command id other than UNLOCK_PROJECT bound to this handler falls through to a
			// lock.
			ProjectRefactorer refactorer = UNLOCK_PROJECT.equals(event.getCommand().getId()) ? new ProjectUnlock() : new ProjectLock();
			try {
				refactorer.refactorProjectWithDialog(element.getJavaProject());
			} catch (Exception e) {
				throw new ExecutionException("Refactoring the project failed", e);
			}
		}
		return null;
	}
}
