package de.dravavik.accessmodifiermodifier.gui.handlers;

import de.dravavik.accessmodifiermodifier.core.ClassUnlock;
import de.dravavik.accessmodifiermodifier.gui.dialogs.UnlockDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Unlocks the selected class (and, per dialog, its supertypes and subtypes).
 */
public class UnlockClassHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		IType type = HandlerHelper.getSelectedType(event);
		Shell shell = HandlerUtil.getActiveShell(event);
		if (type == null || !HandlerHelper.checkPrecondition(shell, type)) {
			return null;
		}
		UnlockDialog dialog = new UnlockDialog(shell);
		if (dialog.open() != Window.OK) {
			return null;
		}
		// created after the dialog: it reads the options the dialog stored
		ClassUnlock classUnlock = new ClassUnlock();
		HandlerHelper.refactorClass(shell, classUnlock, monitor -> classUnlock.refactorClassHierarchy(type,
				dialog.isIncludeSuperclasses(), dialog.isIncludeSubclasses(), monitor));
		return null;
	}
}
