/*
 * Shows the unlock panel for a whole project with the hierarchy, supertype and subtype options
 * forced on and locked. It also stores the annotation settings when the dialog is confirmed with
 * OK.
 */
package de.dravavik.accessmodifiermodifier.gui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class UnlockProjectDialog extends Dialog {
	private UnlockComposite comp;
	
	public UnlockProjectDialog(Shell parentShell) {
		super(parentShell);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		comp = new UnlockComposite(area, SWT.LEFT, true);
		
		// These must follow construction, because the constructor's preference load clears them.
		// No listener is installed in this mode, so nothing resets them later.
		comp.unlockHierarchy.setSelection(true);
		comp.unlockHierarchy.setEnabled(false);
		comp.unlockSubclasses.setSelection(true);
		comp.unlockSuperclasses.setSelection(true);
		comp.unlockSubclasses.setEnabled(false);
		comp.unlockSuperclasses.setEnabled(false);

		return area;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Settings for unlocking the project");
	}
	
	@Override
	public boolean close() {
		if (getReturnCode() != OK) {
			return super.close(); // cancelled: the choices are not kept
		}
		// Runs only for OK, while the panel's widgets still exist, before super.close disposes
		// them.
		comp.updatePreferences();
		return super.close();
	}
}
