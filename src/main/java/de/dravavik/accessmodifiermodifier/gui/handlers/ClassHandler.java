/*
 * Command handler that locks or unlocks a class and, on request, its supertypes and subtypes. It
 * resolves the selection to a type and stops with an error message when the project fails the
 * refactoring precondition. It then opens the unlock or lock dialog according to the command id.
 * On OK, refactor runs a new refactorer with the dialog's superclass and subclass choices under a
 * modal progress dialog and then shows that refactorer's error log.
 */
package de.dravavik.accessmodifiermodifier.gui.handlers;

import de.dravavik.accessmodifiermodifier.core.ClassLock;
import de.dravavik.accessmodifiermodifier.core.ClassRefactorer;
import de.dravavik.accessmodifiermodifier.core.ClassUnlock;
import de.dravavik.accessmodifiermodifier.gui.dialogs.ErrorLogDialog;
import de.dravavik.accessmodifiermodifier.gui.dialogs.LockClassDialog;
import de.dravavik.accessmodifiermodifier.gui.dialogs.UnlockDialog;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Locks or unlocks (command "unlockClass") the selected class or the primary type of the selected compilation unit,
 * and, per dialog, its supertypes and subtypes.
 */
public class ClassHandler extends AbstractHandler {

	public static final String UNLOCK_CLASS = "de.dravavik.accessModifierModifier.unlockClass";

	@Override
	public Object execute(ExecutionEvent event) {
		IJavaElement element = HandlerHelper.getSelectedElement(event);
		// A compilation unit yields its primary type; any other element, an empty selection, or a
		// unit without a primary type yields null, and the command does nothing.
		IType type = element instanceof ICompilationUnit ? ((ICompilationUnit) element).findPrimaryType()
				: element instanceof IType ? (IType) element : null;
		Shell shell = HandlerUtil.getActiveShell(event);
		if (type == null) {
			return null;
		}
		// Checked before any dialog opens, so the user is not asked for options on a project that
		// fails the check.
		if (!ClassRefactorer.checkPreconditionForRefactoring(type.getJavaProject())) {
			MessageDialog.openError(shell, "Access Modifier Modifier", "The project " + type.getJavaProject().getElementName()
					+ " has compile errors. Fix them before changing the access modifiers.");
			return null;
		}
		// the refactorer is created after the dialog: it reads the options the dialog stored
		if (UNLOCK_CLASS.equals(event.getCommand().getId())) {
			UnlockDialog dialog = new UnlockDialog(shell);
			// Cancel or closing the dialog skips the refactoring entirely.
			if (dialog.open() == Window.OK) {
				refactor(shell, new ClassUnlock(), type, dialog.isIncludeSuperclasses(), dialog.isIncludeSubclasses());
			}
		} else {
			LockClassDialog dialog = new LockClassDialog(shell);
			if (dialog.open() == Window.OK) {
				refactor(shell, new ClassLock(), type, dialog.isLockSuperclasses(), dialog.isLockSubclasses());
			}
		}
		return null;
	}

	/**
	 * Runs the refactoring with a progress dialog and shows the error log of the refactorer.
	 */
	private static void refactor(Shell shell, ClassRefactorer refactorer, IType type, boolean superclasses, boolean subclasses) {
		try {
			// fork=false runs the work in the UI thread, and cancelable=true enables the Cancel
			// button. The lambda wraps any exception in InvocationTargetException because that
			// type and InterruptedException are the only checked exceptions the runnable may
			// throw.
			new ProgressMonitorDialog(shell).run(false, true, monitor -> {
				try {
					refactorer.refactorClassHierarchy(type, superclasses, subclasses, monitor);
				} catch (Exception e) {
					throw new InvocationTargetException(e);
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			// On failure the stack trace goes to standard error and a generic message appears. The
			// early return means the error log dialog is not shown.
			e.printStackTrace();
			MessageDialog.openError(shell, "Refactoring Error", "An unexpected error occurred. Refactoring aborted.");
			return;
		}
		// Reached only when the run finished without an exception, so the log reflects a full
		// refactoring pass.
		ErrorLogDialog dialog = new ErrorLogDialog(shell);
		dialog.setErrorText(refactorer.getErrorLog());
		dialog.open();
	}
}
