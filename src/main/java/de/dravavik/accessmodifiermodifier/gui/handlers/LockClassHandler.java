package de.dravavik.accessmodifiermodifier.gui.handlers;

import de.dravavik.accessmodifiermodifier.core.ClassLock;
import de.dravavik.accessmodifiermodifier.gui.dialogs.LockClassDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Locks the selected class (and, per dialog, its supertypes and subtypes).
 */
public class LockClassHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		IType type = HandlerHelper.getSelectedType(event);
		Shell shell = HandlerUtil.getActiveShell(event);
		if (type == null || !HandlerHelper.checkPrecondition(shell, type)) {
			return null;
		}
		LockClassDialog dialog = new LockClassDialog(shell);
		if (dialog.open() != Window.OK) {
			return null;
		}
		// created after the dialog: it reads the options the dialog stored
		ClassLock classLock = new ClassLock();
		HandlerHelper.refactorClass(shell, classLock, monitor -> classLock.refactorClassHierarchy(type,
				dialog.isLockSuperclasses(), dialog.isLockSubclasses(), monitor));
		return null;
	}
}
