/*
 * Builds the SWT panel that both unlock dialogs embed: a "Hierarchy" group of checkboxes and an
 * "Annotations" group with a checkbox and an author field. The constructor creates the widgets,
 * then hooks the hierarchy listener unless it is used by the project dialog, then loads values
 * from the plugin preferences. Checking the hierarchy box turns both the supertype and subtype
 * boxes on, and unchecking it turns them off. Only the annotation flag and the author text are
 * stored back to preferences, through updatePreferences. The dialogs read the three public
 * checkboxes directly.
 */
package de.dravavik.accessmodifiermodifier.gui.dialogs;

import com.cloudgarden.resource.SWTResourceManager;

import de.dravavik.accessmodifiermodifier.Activator;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

class UnlockComposite extends Composite {
	private Group group2;
	/**
	 * Public so the dialogs can read and preset the hierarchy choices; the other controls stay
	 * private and reach preferences only through updatePreferences.
	 */
	public Button unlockHierarchy;
	public Button unlockSuperclasses;
	private Text authorText;
	private Label label5;
	private Button annotateChanges;
	private Group group1;
	private Button unlockInnerClasses;
	public Button unlockSubclasses;
	
	public static void main(String[] args) {
		UnlockComposite.showGUI();
	}
	
	/**
	 * Auto-generated method to display this 
	 * org.eclipse.swt.widgets.Composite inside a new Shell.
	 */
	public static void showGUI() {
	    Display display = Display.getDefault();
	    Shell shell = new Shell(display);
	    // Passing false installs the hierarchy listener, so the standalone panel behaves as it
	    // does in the single-element dialog.
	    UnlockComposite inst = new UnlockComposite(shell, SWT.NULL, false);
	    Point size = inst.getSize();
	    shell.setLayout(new FillLayout());
	    shell.layout();
	    // initGUI sets the size to 385x224, so normally the else branch runs. There, computeTrim
	    // adds the shell's border and title so that the client area is exactly 385x224. Packing
	    // happens only if the size stayed zero.
	    if(size.x == 0 && size.y == 0) {
	        inst.pack();
	        shell.pack();
	    } else {
	    	Rectangle shellBounds = shell.computeTrim(0, 0, size.x, size.y);
	        shell.setSize(shellBounds.width, shellBounds.height);
	    }
	    shell.open();
	    // Standard SWT event loop: showGUI returns only after the shell is disposed.
	    while (!shell.isDisposed()) {
	        if (!display.readAndDispatch())
	            display.sleep();
	    }
	}

	/**
	 * The call order matters: initGUI creates every widget that initListener and
	 * initValuesFromPreferences touch. A true flag skips the listener, because the project dialog
	 * fixes and disables the hierarchy boxes itself.
	 */
	public UnlockComposite(org.eclipse.swt.widgets.Composite parent, int style, boolean isParentProjectDialog) {
		super(parent, style);
		SWTResourceManager.registerResourceUser(this);
		initGUI();
		
		if (!isParentProjectDialog) {
			initListener();
		}
		
		// Runs last and overwrites the selections set in initGUI, so a caller that wants other
		// checkbox states must set them after construction.
		initValuesFromPreferences();
	}

	/**
	 * Initializes the GUI.
	 */
	private void initGUI() {
		try {
			FormLayout thisLayout = new FormLayout();
			setLayout(thisLayout);
			// Every FormAttachment below is a per-mille fraction of the parent (numerator,
			// denominator 1000, offset 0).
			this.setSize(385, 224);
			{
				group2 = new Group(this, SWT.NONE);
				FormLayout group2Layout = new FormLayout();
				group2.setLayout(group2Layout);
				group2.setText("Hierarchy");
				group2.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
				{
					FormData group2LData = new FormData();
					group2LData.width = 365;
					group2LData.height = 96;
					// Example: 533/1000 of the composite's 224-pixel height puts this group's
					// bottom near pixel 119. The Annotations group's top at 564/1000 starts near
					// pixel 126, which leaves a small gap between the groups.
					group2LData.bottom =  new FormAttachment(533, 1000, 0);
					group2.setLayoutData(group2LData);
				}
				{
					unlockHierarchy = new Button(group2, SWT.CHECK | SWT.LEFT);
					unlockHierarchy.setSelection(false);
					unlockHierarchy.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
					unlockHierarchy.setText("Unlock hierarchy");
					// Where both left and right, or both top and bottom, are attached, the
					// attachments fix that extent and the width or height hint does not apply.
					FormData lockHierarchyLData = new FormData();
					lockHierarchyLData.width = 98;
					lockHierarchyLData.height = 22;
					lockHierarchyLData.left =  new FormAttachment(12, 1000, 0);
					lockHierarchyLData.right =  new FormAttachment(280, 1000, 0);
					lockHierarchyLData.top =  new FormAttachment(56, 1000, 0);
					lockHierarchyLData.bottom =  new FormAttachment(280, 1000, 0);
					unlockHierarchy.setLayoutData(lockHierarchyLData);
				}
				{
					unlockSuperclasses = new Button(group2, SWT.CHECK | SWT.LEFT);
					unlockSuperclasses.setSelection(false);
					unlockSuperclasses.setText("Unlock all supertypes");
					unlockSuperclasses.setToolTipText("The supertypes of the selected class and its inner classes.");
					FormData lockSuperclassesLData = new FormData();
					lockSuperclassesLData.width = 119;
					lockSuperclassesLData.height = 14;
					lockSuperclassesLData.left =  new FormAttachment(50, 1000, 0);
					lockSuperclassesLData.right =  new FormAttachment(376, 1000, 0);
					lockSuperclassesLData.top =  new FormAttachment(307, 1000, 0);
					lockSuperclassesLData.bottom =  new FormAttachment(453, 1000, 0);
					unlockSuperclasses.setLayoutData(lockSuperclassesLData);
					unlockSuperclasses.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
					unlockSuperclasses.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent evt) {							
						}
					});
				}
				{
					unlockSubclasses = new Button(group2, SWT.CHECK | SWT.LEFT);
					unlockSubclasses.setSelection(false);
					unlockSubclasses.setText("Unlock all subtypes");
					unlockSubclasses.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
					unlockSubclasses.setToolTipText("The subtypes of the selected class and its inner classes.");
					FormData lockSubclassesLData = new FormData();
					lockSubclassesLData.width = 112;
					lockSubclassesLData.height = 14;
					lockSubclassesLData.left =  new FormAttachment(50, 1000, 0);
					lockSubclassesLData.right =  new FormAttachment(357, 1000, 0);
					lockSubclassesLData.top =  new FormAttachment(526, 1000, 0);
					lockSubclassesLData.bottom =  new FormAttachment(671, 1000, 0);
					unlockSubclasses.setLayoutData(lockSubclassesLData);
				}
				{
					unlockInnerClasses = new Button(group2, SWT.CHECK | SWT.LEFT);
					// Always checked and disabled, so the user cannot turn off member and local
					// classes; initValuesFromPreferences repeats both calls.
					unlockInnerClasses.setSelection(true);
					unlockInnerClasses.setText("Unlock member classes and local classes");
					unlockInnerClasses.setFont(SWTResourceManager
							.getFont("Tahoma", 8, 0, false, false));
					FormData lockInnerClassesLData = new FormData();
					lockInnerClassesLData.width = 210;
					lockInnerClassesLData.height = 22;
					lockInnerClassesLData.left =  new FormAttachment(9, 1000, 0);
					lockInnerClassesLData.right =  new FormAttachment(584, 1000, 0);
					lockInnerClassesLData.top =  new FormAttachment(709, 1000, 0);
					lockInnerClassesLData.bottom =  new FormAttachment(933, 1000, 0);
					unlockInnerClasses.setLayoutData(lockInnerClassesLData);
					unlockInnerClasses.setEnabled(false);
				}
			}
			{
				group1 = new Group(this, SWT.NONE);
				FormLayout group1Layout = new FormLayout();
				group1.setLayout(group1Layout);
				{
					FormData group1LData = new FormData();
					group1LData.width = 365;
					group1LData.height = 68;
					group1LData.top =  new FormAttachment(564, 1000, 0);
					group1.setLayoutData(group1LData);
				}
				group1.setText("Annotations");
				group1.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
				{
					annotateChanges = new Button(group1, SWT.CHECK | SWT.LEFT);
					FormData annotateChangesLData = new FormData();
					annotateChangesLData.width = 140;
					annotateChangesLData.height = 14;
					annotateChangesLData.left =  new FormAttachment(11, 1000, 0);
					annotateChangesLData.right =  new FormAttachment(381, 1000, 0);
					annotateChangesLData.top =  new FormAttachment(125, 1000, 0);
					annotateChangesLData.bottom =  new FormAttachment(330, 1000, 0);
					annotateChanges.setLayoutData(annotateChangesLData);
					annotateChanges.setText("Annotate the unlock");
					annotateChanges.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
				}
				{
					FormData text1LData = new FormData();
					text1LData.width = 191;
					text1LData.height = 15;
					text1LData.left =  new FormAttachment(300, 1000, 0);
					text1LData.right =  new FormAttachment(856, 1000, 0);
					text1LData.top =  new FormAttachment(536, 1000, 0);
					text1LData.bottom =  new FormAttachment(845, 1000, 0);
					authorText = new Text(group1, SWT.BORDER);
					authorText.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
					authorText.setToolTipText("Enter the name of the author.");
					authorText.setLayoutData(text1LData);
				}
				{
					// The label's right edge (294/1000) ends just before the text field's left
					// edge (300/1000), and their vertical bands overlap, so they read as one row.
					label5 = new Label(group1, SWT.NONE);
					FormData label5LData = new FormData();
					label5LData.width = 105;
					label5LData.height = 14;
					label5LData.left =  new FormAttachment(6, 1000, 0);
					label5LData.right =  new FormAttachment(294, 1000, 0);
					label5LData.top =  new FormAttachment(580, 1000, 0);
					label5LData.bottom =  new FormAttachment(786, 1000, 0);
					label5.setLayoutData(label5LData);
					label5.setText("Author of the unlock:");
					label5.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
				}
			}
			// Lays out the children now, so the attachments take effect before the panel is shown
			// or packed.
			this.layout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Initializes some event listeners.
	 */
	public void initListener() {
		// Only the hierarchy checkbox drives other widgets; the supertype and subtype boxes have
		// no effect on anything else here.
		unlockHierarchy.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				changeHierarchieSelection();
			}
		});

		unlockSuperclasses.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			}
		});
	}

	/**
	 * Enables and selects the supertype and subtype options according to
	 * the hierarchy selection.
	 */
	private void changeHierarchieSelection() {
		// Keeps the dependent boxes in step with the hierarchy box: they are enabled and checked
		// together, or disabled and cleared together. After the hierarchy box is checked, the user
		// can still clear either one on its own.
		if (unlockHierarchy.getSelection()) {
			unlockSuperclasses.setEnabled(true);
			unlockSubclasses.setEnabled(true);
			unlockSuperclasses.setSelection(true);
			unlockSubclasses.setSelection(true);
		} else {
			unlockSuperclasses.setEnabled(false);
			unlockSubclasses.setEnabled(false);
			unlockSuperclasses.setSelection(false);
			unlockSubclasses.setSelection(false);
		}
	}
	
	public void initValuesFromPreferences() {
		Preferences pref = Activator.getDefault().getPluginPreferences();
		
		// These three states are fixed here rather than read from preferences, so each time the
		// panel is created the hierarchy option starts off.
		unlockInnerClasses.setSelection(true);
		unlockInnerClasses.setEnabled(false);
		unlockHierarchy.setSelection(false);
		// When a key has no stored or default value, the library returns false for the boolean and
		// the empty string for the text.
		annotateChanges.setSelection(pref.getBoolean("unlock.annotateChanges"));
		authorText.setText(pref.getString("author"));
		
		// Because the hierarchy box was just cleared, this leaves the supertype and subtype boxes
		// disabled and unchecked until the user checks the hierarchy box.
		changeHierarchieSelection();
	}
	
	/**
	 * Needs live widgets, so the dialogs call it in close before super.close disposes them. The
	 * hierarchy choices are not stored here.
	 */
	public void updatePreferences() {
		Preferences pref = Activator.getDefault().getPluginPreferences();
		pref.setValue("unlock.annotateChanges", annotateChanges.getSelection());
		pref.setValue("author", authorText.getText());
	}
}
