package de.dravavik.accessmodifiermodifier.core;

import de.dravavik.accessmodifiermodifier.gui.dialogs.UnlockProjectDialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/*** 
 * Try to unlock all Methods in the project as much as possible.
 */
@SuppressWarnings("restriction")
public class ProjectUnlock extends ProjectRefactorer{

	/**
	 * Display.getCurrent() is null off the UI thread, so this must be called from the UI thread.
	 */
	@Override
	protected Dialog getDialog() {
		Shell shell = Display.getCurrent().getActiveShell();
		return new UnlockProjectDialog(shell);
	}

	/**
	 * refactorTypes asks for a fresh ClassUnlock for every hierarchy it processes.
	 */
	@Override
	protected ClassRefactorer getClassRefactorer() {
		return new ClassUnlock();
	}
}
