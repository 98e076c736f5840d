/*
 * Dialog titled ErrorLog that shows a preset error text in a multi-line, wrapping text field.
 */
package de.dravavik.accessmodifiermodifier.gui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ErrorLogDialog extends Dialog {


	private Text	text;
	private String	errorText	= ""; //$NON-NLS-1$


	public ErrorLogDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * errorText is read only here, so setErrorText must be called before the dialog opens to have
	 * any effect. The text widget goes straight into parent, ahead of the standard dialog area.
	 */
	protected Control createDialogArea(Composite parent) {
		parent.setSize(393, 358);
		text	= new Text(parent, SWT.MULTI | SWT.WRAP);
		text.setText(errorText);
		Composite area = (Composite) super.createDialogArea(parent);

		return area;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("ErrorLog"); //$NON-NLS-1$
	}

	@Override
	public boolean close() {
		return super.close();
	}

	public void setErrorText(String text) {
		errorText = text;
	}
}
