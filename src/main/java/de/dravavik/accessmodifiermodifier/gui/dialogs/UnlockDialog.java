package de.dravavik.accessmodifiermodifier.gui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog with the settings for unlocking an element.
 */
public class UnlockDialog extends Dialog {
	private boolean considerHierarchy;
	private boolean considerSuperclasses;
	private boolean considerSubclasses;
	/**
	 * Created in createDialogArea, so it is null until the dialog is opened.
	 */
	private UnlockComposite comp;

	/**
	 * Creates a new dialog for unlocking.
	 * @param parentShell the parent shell
	 */
	public UnlockDialog(Shell parentShell) {
		super(parentShell);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		comp = new UnlockComposite(area, SWT.LEFT, false);
		return area;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		
		newShell.setText("Settings for unlocking");
	}
	
	@Override
	public boolean close() {
		// Values are copied only for OK. They are read before super.close, because closing
		// disposes the widgets.
		if (getReturnCode() != OK) {
			return super.close(); // cancelled: the choices are not kept
		}
		comp.updatePreferences();
		considerHierarchy = comp.unlockHierarchy.getSelection();
		considerSuperclasses = comp.unlockSuperclasses.getSelection();
		considerSubclasses = comp.unlockSubclasses.getSelection();
		return super.close();
	}
	
	/**
	 * Returns whether subclasses should also be unlocked.
	 * @return true if subclasses should be considered, otherwise false
	 */
	public boolean isIncludeSubclasses() {
		// Stays false unless the dialog was closed with OK while this option was checked.
		return considerSubclasses;
	}
	
	/**
	 * Returns whether superclasses should also be unlocked.
	 * @return true if superclasses should be considered, otherwise false
	 */
	public boolean isIncludeSuperclasses() {
		return considerSuperclasses;
	}
}
