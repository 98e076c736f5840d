package de.dravavik.accessmodifiermodifier.gui.handlers;

import de.dravavik.accessmodifiermodifier.core.ClassRefactorer;
import de.dravavik.accessmodifiermodifier.gui.dialogs.ErrorLogDialog;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * What the command handlers share: the selected Java element and the run of a class refactoring.
 */
class HandlerHelper {

	interface Refactoring {
		void run(IProgressMonitor monitor) throws Exception;
	}

	/**
	 * @return the first selected element as Java element, or null
	 */
	static IJavaElement getSelectedElement(ExecutionEvent event) {
		return Adapters.adapt(HandlerUtil.getCurrentStructuredSelection(event).getFirstElement(), IJavaElement.class);
	}

	/**
	 * @return the selected class, or the primary type of the selected compilation unit, or null
	 */
	static IType getSelectedType(ExecutionEvent event) {
		IJavaElement element = getSelectedElement(event);
		if (element instanceof ICompilationUnit) {
			return ((ICompilationUnit) element).findPrimaryType();
		}
		return element instanceof IType ? (IType) element : null;
	}

	/**
	 * Refuses the refactoring of a class whose project has compile errors.
	 */
	static boolean checkPrecondition(Shell shell, IType type) {
		if (ClassRefactorer.checkPreconditionForRefactoring(type.getJavaProject())) {
			return true;
		}
		MessageDialog.openError(shell, "Access Modifier Modifier", "The project " + type.getJavaProject().getElementName()
				+ " has compile errors. Fix them before changing the access modifiers.");
		return false;
	}

	/**
	 * Runs the refactoring with a progress dialog and shows the error log of the refactorer.
	 */
	static void refactorClass(Shell shell, ClassRefactorer refactorer, Refactoring refactoring) {
		try {
			new ProgressMonitorDialog(shell).run(false, true, monitor -> {
				try {
					refactoring.run(monitor);
				} catch (Exception e) {
					throw new InvocationTargetException(e);
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			e.printStackTrace();
			MessageDialog.openError(shell, "Refactoring Error", "An unexpected error occurred. Refactoring aborted.");
			return;
		}
		ErrorLogDialog dialog = new ErrorLogDialog(shell);
		dialog.setErrorText(refactorer.getErrorLog());
		dialog.open();
	}
}
