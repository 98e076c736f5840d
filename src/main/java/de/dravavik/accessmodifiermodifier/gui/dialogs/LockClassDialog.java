/*
 * Dialog that shows a LockComposite and, when the user confirms with OK, keeps whether to lock
 * superclasses and subclasses, plus an author regular expression, for callers to read after it
 * closes.
 */
package de.dravavik.accessmodifiermodifier.gui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class LockClassDialog extends Dialog {

	private boolean isLockSuperclasses;

	private boolean isLockSubclasses;

	private String authorAsRegEx;

	private LockComposite comp;

	public LockClassDialog(Shell parentShell) {
		super(parentShell);
	}

	protected Control createDialogArea(Composite parent) {

		Composite area = (Composite) super.createDialogArea(parent);
		comp = new LockComposite(area, SWT.LEFT);

		return area;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Settings for locking"); //$NON-NLS-1$
	}

	@Override
	public boolean close() {
		// The widget values are copied before super.close disposes the widgets. After a cancel,
		// the getters keep their defaults of false and null.
		if (getReturnCode() != OK) {
			return super.close(); // cancelled: the choices are not kept
		}
		comp.updatePreferences();

		isLockSuperclasses = comp.lockSuperclasses.getSelection();
		isLockSubclasses   = comp.lockSubclasses.getSelection();
		authorAsRegEx      = comp.authorRegularExpression.getText();

		return super.close();
	}

	public boolean isLockSuperclasses() {
		return isLockSuperclasses;
	}

	public boolean isLockSubclasses() {
		return isLockSubclasses;
	}

	public String authorAsRegEx() {
		return authorAsRegEx;
	}

}
