/*
 * Dialog for locking a whole project. It holds a LockComposite and forces the hierarchy options on
 * and locked. When the dialog closes with OK, it writes the panel's options to the preferences.
 */
package de.dravavik.accessmodifiermodifier.gui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class LockProjectDialog extends Dialog {

	/**
	 * Set in createDialogArea. close relies on it being set.
	 */
	LockComposite comp;

	public LockProjectDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		comp = new LockComposite(area, SWT.LEFT);

		// Runs after the LockComposite constructor has unchecked and disabled these boxes, so
		// these settings take effect. A project lock always covers the whole hierarchy.
		comp.lockHierarchy.setSelection(true);
		comp.lockHierarchy.setEnabled(false);
		
		comp.lockSubclasses.setSelection(true);
		comp.lockSuperclasses.setSelection(true);

		comp.lockSubclasses.setEnabled(false);
		comp.lockSuperclasses.setEnabled(false);

		return area;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Settings for locking the project");
	}

	@Override
	public boolean close() {
		if (getReturnCode() != OK) {
			return super.close(); // cancelled: the choices are not kept
		}
		// Only a confirmed dialog stores its options, before the widgets are disposed by
		// super.close().
		comp.updatePreferences();
		return super.close();		
	}
}
