/*
 * Builds the panel of options for locking methods' access modifiers and links it to the plugin's
 * preferences. The constructor works in a fixed order: it builds the widgets, attaches listeners,
 * then loads stored values. Each step uses widgets made by the one before, so the order cannot
 * change. Two helper methods enable or disable the controls that depend on the hierarchy checkbox
 * and the "only after unlock" checkbox. They run on user clicks and again after values are set in
 * code, because SWT's setSelection fires no selection event. updatePreferences writes the option
 * values back under the same keys they were read from. main shows the panel alone in a shell.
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Package-private class. lockHierarchy, lockSuperclasses, lockSubclasses and
 * authorRegularExpression are public so that other code in the package can change them after
 * construction, as the project dialog does.
 */
class LockComposite extends Composite{

	public Button lockHierarchy;
	private Composite composite4;
	private Button fromDefaultToPrivate;
	private Label label4;
	private Composite composite3;
	private Composite composite2;
	private Group group1;
	private Label labelForCheckButton;
	private Label label7;
	public Text authorRegularExpression;
	private Label label6;
	private Text authorText;
	private Group group3;
	private Group group2;
	private Button lockIfUnlockSameAuthor;
	private Button minVisibDueToUnlock;
	private Button lockIfUnlockAnno;
	private Button fromProtectedToPrivate;
	private Button fromProtectedToDefault;
	private Composite composite6;
	private Button lockInnerClasses;
	private Label label3;
	private Button fromPublicToPrivate;
	private Button fromPublicToDefault;
	private Button fromPublicToProtected;
	private Label label2;
	private Composite composite1;
	private Label label1;
	public Button lockSubclasses;
	public Button lockSuperclasses;
	
	boolean isLockSubclasse;
	/**
	 * Set only by the lockSuperclasses listener, so it follows user clicks. The setSelection calls
	 * made in code leave it unchanged, because they fire no event.
	 */
	boolean isLockSuperclasses;

	/**
	 * Also used as the checkbox tooltips inside this panel.
	 */
	public static final String tootipLockSuperclasses = "The supertypes of the selected class and its inner classes.";
	public static final String tootipLockSubtypes = "The subtypes of the selected class and its inner classes.";
	/**
	 * Set on both the textless checkbox and the wrapping label beside it, so hovering over either
	 * one shows the same explanation.
	 */
	private static final String tooltipCheckbox_minVisibDueToUnlock = "If the calculated minimal visibility of a method is lesser\nthan before the first unlock, the visibility of the method\nwill be set to the visibility before the first unlock.";


	/**
	 * Shows the panel on its own, outside any dialog, through showGUI.
	 */
	public static void main(String[] args) {
		showGUI();
	}

	/**
	 * Creates a shell holding one panel, sizes the shell to fit, and then runs the SWT event loop
	 * until the shell is closed. The calling thread is blocked until then.
	 */
	public static void showGUI() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		LockComposite inst = new LockComposite(shell, SWT.NULL);
		Point size = inst.getSize();
		shell.setLayout(new FillLayout());
		shell.layout();
		// A zero size means no size was set, so the widgets' preferred sizes are used. initGUI
		// sets 371 x 455, so the other branch runs unless initGUI failed before that call.
		if(size.x == 0 && size.y == 0) {
			inst.pack();
			shell.pack();
		} else {
			// computeTrim adds the shell's borders and title bar to the wanted client size, so
			// that the client area itself is 371 x 455.
			Rectangle shellBounds = shell.computeTrim(0, 0, size.x, size.y);
			shell.setSize(shellBounds.width, shellBounds.height);
		}
		shell.open();
		// Standard SWT loop: it dispatches pending events and sleeps when there are none, until
		// the shell is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	public LockComposite(Composite parent, int style) {
		super(parent, style);
		// Registers this composite with the resource manager before initGUI asks it for the shared
		// Tahoma font and the cursor.
		SWTResourceManager.registerResourceUser(this);
		initGUI();
		// Must follow initGUI, because the listeners are added to widgets that initGUI creates.
		// Loading values comes last, so that the final enable/disable pass sees the stored
		// selections.
		initListener();
		initValuesFromPreferences();
	}

	/**
	 * Builds three groups stacked on a FormLayout: Hierarchy, Options and Annotations. Most edges
	 * use FormAttachment(n, 1000, offset), which places the edge at n thousandths of the parent's
	 * size plus offset pixels. Positions therefore scale with the panel, while width and height
	 * act only as size hints.
	 */
	private void initGUI() {
		try {
			FormLayout thisLayout = new FormLayout();
			this.setLayout(thisLayout);
			// This size is what showGUI reads, and it is the base for the fractional attachments
			// until a parent layout resizes the panel.
			setSize(371, 455);
			{
				group2 = new Group(this, SWT.NONE);
				FormLayout group2Layout = new FormLayout();
				group2.setLayout(group2Layout);
				FormData group2LData = new FormData();
				group2LData.width = 350+1;
				group2LData.height = 88+1;
				// Worked example: at a panel height of 455, the bottom edge of this group lands at
				// 247 * 455 / 1000 = 112 px. Left and right at 19 and 982 thousandths leave a
				// margin of about 2% on each side.
				group2LData.bottom = new FormAttachment(247, 1000, 0);
				group2LData.left = new FormAttachment(19, 1000, 0);
				group2LData.right = new FormAttachment(982, 1000, 0);
				group2.setLayoutData(group2LData);
				group2.setText("Hierarchy");
				group2.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
				{
					// Master checkbox: changeHierarchieSelection ties the supertype and subtype
					// boxes below to its state.
					lockHierarchy = new Button(group2, SWT.CHECK | SWT.LEFT);
					FormData lockHierarchyLData = new FormData();
					lockHierarchyLData.width = 90+1;
					lockHierarchyLData.height = 13+1;
					lockHierarchyLData.left =  new FormAttachment(12, 1000, 0);
					lockHierarchyLData.right =  new FormAttachment(261, 1000, 0);
					lockHierarchyLData.top =  new FormAttachment(95, 1000, 0);
					lockHierarchyLData.bottom =  new FormAttachment(252, 1000, 0);
					lockHierarchy.setLayoutData(lockHierarchyLData);
					lockHierarchy.setText("Lock hierarchy");
					lockHierarchy.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
				}
				{
					lockSuperclasses = new Button(group2, SWT.CHECK | SWT.LEFT);
					FormData lockSuperclassesLData = new FormData();
					lockSuperclassesLData.width = 111+1;
					lockSuperclassesLData.height = 13+1;
					// The left edge at 50 thousandths, against 12 for lockHierarchy, indents the
					// supertype and subtype boxes under the master box they depend on.
					lockSuperclassesLData.left =  new FormAttachment(50, 1000, 0);
					lockSuperclassesLData.right =  new FormAttachment(357, 1000, 0);
					lockSuperclassesLData.top =  new FormAttachment(331, 1000, 0);
					lockSuperclassesLData.bottom =  new FormAttachment(488, 1000, 0);
					lockSuperclasses.setLayoutData(lockSuperclassesLData);
					lockSuperclasses.setText("Lock all supertypes");
					lockSuperclasses.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
					lockSuperclasses.setToolTipText(tootipLockSuperclasses);
				}
				{
					lockSubclasses = new Button(group2, SWT.CHECK | SWT.LEFT);
					FormData lockSubclassesLData = new FormData();
					lockSubclassesLData.width = 104+1;
					lockSubclassesLData.height = 13+1;
					lockSubclassesLData.left =  new FormAttachment(50, 1000, 0);
					lockSubclassesLData.right =  new FormAttachment(338, 1000, 0);
					lockSubclassesLData.top =  new FormAttachment(567, 1000, 0);
					lockSubclassesLData.bottom =  new FormAttachment(724, 1000, 0);
					lockSubclasses.setLayoutData(lockSubclassesLData);
					lockSubclasses.setText("Lock all subtypes");
					lockSubclasses.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
					lockSubclasses.setToolTipText(tootipLockSubtypes);
				}
				{
					// initValuesFromPreferences always checks and disables this box, so its state
					// is fixed. updatePreferences does not write it.
					lockInnerClasses = new Button(group2, SWT.CHECK | SWT.LEFT);
					FormData lockInnerClassesLData = new FormData();
					lockInnerClassesLData.width = 202+1;
					lockInnerClassesLData.height = 13+1;
					lockInnerClassesLData.left =  new FormAttachment(12, 1000, 0);
					lockInnerClassesLData.right =  new FormAttachment(591, 1000, 0);
					lockInnerClassesLData.top =  new FormAttachment(803, 1000, 0);
					lockInnerClassesLData.bottom =  new FormAttachment(960, 1000, 0);
					lockInnerClasses.setLayoutData(lockInnerClassesLData);
					lockInnerClasses.setText("Lock member classes and local classes");
					lockInnerClasses.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
				}
			}
			{
				group3 = new Group(this, SWT.NONE);
				// GridLayout defaults to one column, so label1 sits above the row of three
				// visibility columns.
				GridLayout group3Layout = new GridLayout();
				FormData group3LData = new FormData();
				group3LData.width = 350+1;
				group3LData.height = 116+1;
				group3LData.left = new FormAttachment(19, 1000, 0);
				group3LData.top = new FormAttachment(262, 1000, 0);
				group3LData.bottom = new FormAttachment(554, 1000, 0);
				group3LData.right = new FormAttachment(982, 1000, 0);
				group3.setLayoutData(group3LData);
				group3.setText("Options");
				group3.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
				group3.setLayout(group3Layout);
				{
					label1 = new Label(group3, SWT.NONE);
					label1.setText("Lock a method, if its visibility can be changed");
					label1.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
				}
				{
					composite4 = new Composite(group3, SWT.NONE);
					// FillLayout.HORIZONTAL gives composite1, composite2 and composite3 equal
					// widths side by side, one column for each source visibility.
					FillLayout composite4Layout = new FillLayout(SWT.HORIZONTAL);
					GridData composite4LData = new GridData();
					composite4.setLayoutData(composite4LData);
					composite4.setLayout(composite4Layout);
					{
						// A one-column GridLayout stacks the heading label above the checkboxes
						// for the lower target visibilities.
						composite1 = new Composite(composite4, SWT.NONE);
						GridLayout composite1Layout = new GridLayout();
						composite1Layout.makeColumnsEqualWidth = true;
						composite1.setLayout(composite1Layout);
						{
							label2 = new Label(composite1, SWT.NONE);
							label2.setText("from public to:");
							label2.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
						}
						{
							fromPublicToProtected = new Button(composite1, SWT.CHECK | SWT.LEFT);
							fromPublicToProtected.setText("protected");
							fromPublicToProtected.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
						}
						{
							fromPublicToDefault = new Button(composite1, SWT.CHECK | SWT.LEFT);
							fromPublicToDefault.setText("default");
							fromPublicToDefault.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
						}
						{
							fromPublicToPrivate = new Button(composite1, SWT.CHECK | SWT.LEFT);
							fromPublicToPrivate.setText("private");
							fromPublicToPrivate.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
						}
					}
					{
						composite2 = new Composite(composite4, SWT.NONE);
						GridLayout composite2Layout = new GridLayout();
						composite2Layout.makeColumnsEqualWidth = true;
						composite2.setLayout(composite2Layout);
						{
							label3 = new Label(composite2, SWT.NONE);
							label3.setText("from protected to:");
							label3.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
						}
						{
							fromProtectedToDefault = new Button(composite2, SWT.CHECK | SWT.LEFT);
							fromProtectedToDefault.setText("default");
							fromProtectedToDefault.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
						}
						{
							fromProtectedToPrivate = new Button(composite2, SWT.CHECK | SWT.LEFT);
							fromProtectedToPrivate.setText("private");
							fromProtectedToPrivate.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
						}
					}
					{
						composite3 = new Composite(composite4, SWT.NONE);
						GridLayout composite3Layout = new GridLayout();
						composite3Layout.makeColumnsEqualWidth = true;
						composite3.setLayout(composite3Layout);
						{
							label4 = new Label(composite3, SWT.NONE);
							label4.setText("from default to:");
							label4.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
						}
						{
							fromDefaultToPrivate = new Button(composite3, SWT.CHECK | SWT.LEFT);
							fromDefaultToPrivate.setText("private");
							fromDefaultToPrivate.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
						}
					}
				}
			}
			{
				group1 = new Group(this, SWT.NONE);
				FormLayout group1Layout = new FormLayout();
				group1.setLayout(group1Layout);
				FormData group1LData = new FormData();
				group1LData.width = 350 + 1;
				group1LData.height = 165+1;
				// The group has no bottom attachment, so its height comes from the height hint of
				// 166 px and not from the panel's size.
				group1LData.left = new FormAttachment(19, 1000, 0);
				group1LData.top = new FormAttachment(570, 1000, 0);
				group1LData.right = new FormAttachment(982, 1000, 0);
				group1.setLayoutData(group1LData);
				group1.setText("Annotations");
				group1.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
				{
					label7 = new Label(group1, SWT.NONE);
					label7.setText("Author of this lock:");
					label7.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
					FormData label7LData = new FormData();
					label7LData.width = 90+1;
					label7LData.height = 20+1;
					// Offsets from 1000/1000 measure back from the group's right and bottom edges.
					// The label's right edge stays 248 px from the group's right edge, and its
					// bottom stays 134 px above the group's bottom.
					label7LData.right =  new FormAttachment(1000, 1000, -248);
					label7LData.top =  new FormAttachment(0, 1000, 11);
					label7LData.bottom =  new FormAttachment(1000, 1000, -134);
					label7LData.left =  new FormAttachment(0, 1000, 12);
					label7.setLayoutData(label7LData);
					label7.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_WAIT));
				}
				{
					composite6 = new Composite(group1, SWT.NONE);
					FormLayout composite6Layout = new FormLayout();
					FormData composite6LData = new FormData();
					composite6LData.width = 342+1;
					composite6LData.height = 132+1;
					composite6LData.left =  new FormAttachment(12, 1000, 0);
					composite6LData.right =  new FormAttachment(990, 1000, 0);
					// Starting at 177 thousandths of group1's height leaves the top row free for
					// the author label and the author text field.
					composite6LData.top =  new FormAttachment(177, 1000, 0);
					composite6LData.bottom =  new FormAttachment(978, 1000, 0);
					composite6.setLayoutData(composite6LData);
					composite6.setLayout(composite6Layout);
					{
						// SWT.WRAP with a fixed width of 294 px lets this long caption wrap onto
						// two lines. It acts as the text of the minVisibDueToUnlock checkbox,
						// which has no text of its own.
						labelForCheckButton = new Label(composite6, SWT.WRAP);
						labelForCheckButton.setText("The visibility after this lock must not be lesser than before the first unlock");
						labelForCheckButton.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
						FormData labelForCheckButtonLData = new FormData();
						labelForCheckButtonLData.left =  new FormAttachment(0, 1000, 35);
						labelForCheckButtonLData.top =  new FormAttachment(0, 1000, 91);
						labelForCheckButtonLData.width =  293+1;
						labelForCheckButtonLData.height =  27+1;
						labelForCheckButton.setLayoutData(labelForCheckButtonLData);
						labelForCheckButton.setToolTipText(tooltipCheckbox_minVisibDueToUnlock);
					}
					{
						authorRegularExpression = new Text(composite6, SWT.BORDER);
						authorRegularExpression.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
						FormData authorRegularExpressionLData = new FormData();
						// The FormData is filled in after it is attached. The layout reads this
						// same object when it lays out, so the values set after this line still
						// take effect.
						authorRegularExpression.setLayoutData(authorRegularExpressionLData);
						authorRegularExpressionLData.width =  176+1;
						authorRegularExpressionLData.height =  14+1;
						authorRegularExpressionLData.left =  new FormAttachment(0, 1000, 147);
						authorRegularExpressionLData.top =  new FormAttachment(0, 1000, 63);
						authorRegularExpression.setToolTipText("Enter the name of the author. The name can be a regular expression.");
					}
					{
						label6 = new Label(composite6, SWT.NONE);
						FormData label6LData = new FormData();
						label6LData.width = 97+1;
						label6LData.height = 13+1;
						label6LData.left =  new FormAttachment(0, 1000, 45);
						label6LData.top =  new FormAttachment(0, 1000, 67);
						label6.setLayoutData(label6LData);
						label6.setText("Author (as RegEx):");
						label6.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
					}
					{
						// Its state decides whether the author filter, the author pattern and the
						// minimum-visibility option can be used (see changeAnnoSelection).
						lockIfUnlockAnno = new Button(composite6, SWT.CHECK | SWT.LEFT);
						FormData openDueToUnlockAnnoLData = new FormData();
						openDueToUnlockAnnoLData.width = 328+1;
						openDueToUnlockAnnoLData.height = 27+1;
						openDueToUnlockAnnoLData.left =  new FormAttachment(21, 1000, 0);
						openDueToUnlockAnnoLData.right =  new FormAttachment(981, 1000, 0);
						openDueToUnlockAnnoLData.top =  new FormAttachment(56, 1000, 0);
						openDueToUnlockAnnoLData.bottom =  new FormAttachment(266, 1000, 0);
						lockIfUnlockAnno.setLayoutData(openDueToUnlockAnnoLData);
						lockIfUnlockAnno.setText("Lock a method only, if the method has been unlocked");
						lockIfUnlockAnno.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
					}
					{
						lockIfUnlockSameAuthor = new Button(composite6, SWT.CHECK | SWT.LEFT);
						FormData lockIfUnlockSameAuthorLData = new FormData();
						lockIfUnlockSameAuthorLData.width = 293+1;
						lockIfUnlockSameAuthorLData.height = 27+1;
						lockIfUnlockSameAuthorLData.left =  new FormAttachment(61, 1000, 0);
						lockIfUnlockSameAuthorLData.right =  new FormAttachment(901, 1000, 0);
						lockIfUnlockSameAuthorLData.top =  new FormAttachment(266, 1000, 0);
						lockIfUnlockSameAuthorLData.bottom =  new FormAttachment(477, 1000, 0);
						lockIfUnlockSameAuthor.setLayoutData(lockIfUnlockSameAuthorLData);
						lockIfUnlockSameAuthor.setText("The canceled unlocks must have the author:");
						lockIfUnlockSameAuthor.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
					}
					{
						// Left without text and only 14 px wide, so that the wrapping label to its
						// right can supply a caption on several lines.
						minVisibDueToUnlock = new Button(composite6, SWT.CHECK | SWT.LEFT | SWT.WRAP);
						FormData minVisibDueToUnlockLData = new FormData();
						minVisibDueToUnlockLData.width = 13+1;
						minVisibDueToUnlockLData.height = 27+1;
						// With composite6 at its 343 px width hint, the box spans 61 * 343 / 1000
						// = 20 px to 101 * 343 / 1000 = 34 px. The caption label, which starts at
						// 35 px, therefore follows it directly.
						minVisibDueToUnlockLData.left =  new FormAttachment(61, 1000, 0);
						minVisibDueToUnlockLData.right =  new FormAttachment(101, 1000, 0);
						minVisibDueToUnlockLData.top =  new FormAttachment(635, 1000, 0);
						minVisibDueToUnlockLData.bottom =  new FormAttachment(845, 1000, 0);
						minVisibDueToUnlock.setLayoutData(minVisibDueToUnlockLData);
						minVisibDueToUnlock.setText("");
						minVisibDueToUnlock.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
						minVisibDueToUnlock.setToolTipText(tooltipCheckbox_minVisibDueToUnlock);
					}
				}
				{
					// The author name placed in the @AccessLock annotation. It is not tied to
					// lockIfUnlockAnno and stays enabled.
					authorText = new Text(group1, SWT.BORDER);
					authorText.setFont(SWTResourceManager.getFont("Tahoma", 8, 0, false, false));
					authorText.setToolTipText("Enter the name that will be shown in the @AccessLock annotation.");
					FormData text1LData = new FormData();
					text1LData.left =  new FormAttachment(0, 1000, 109);
					text1LData.width = 190+1;
					text1LData.height = 14+1;
					text1LData.bottom =  new FormAttachment(1000, 1000, -137);
					text1LData.top =  new FormAttachment(0, 1000, 8);
					authorText.setLayoutData(text1LData);
					authorText.setOrientation(SWT.HORIZONTAL);
				}
			}
			// Applies all the FormData and Grid settings just assigned, so that the widgets get
			// their positions now.
			this.layout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the listeners. A click on lockHierarchy calls changeHierarchieSelection, and a click on
	 * lockIfUnlockAnno calls changeAnnoSelection. Public, so it can be called again, but each call
	 * adds another set of listeners.
	 */
	public void initListener() {
		//Wird die Elternklasse nicht gesperrt, dann auch die ueberziehenden Klassen nicht
		lockHierarchy.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				changeHierarchieSelection();
			}
		});

		lockIfUnlockAnno.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt){
				changeAnnoSelection();
			}
		});
		// Brings the dependent controls in line with the checkbox's current state before any click
		// happens. initValuesFromPreferences repeats this after loading the stored value.
		changeAnnoSelection();


		lockSuperclasses.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				isLockSuperclasses = lockSuperclasses.getSelection();
			}
		});

	}

	/**
	 * Enables the author-filter checkbox, the author pattern field with its label, and the
	 * minimum-visibility checkbox with its caption only while lockIfUnlockAnno is checked. Their
	 * selections and text are kept while they are disabled, so updatePreferences still writes
	 * them.
	 */
	private void changeAnnoSelection() {
		if (lockIfUnlockAnno.getSelection()) {
			lockIfUnlockSameAuthor.setEnabled(true);
			minVisibDueToUnlock.setEnabled(true);
			label6.setEnabled(true);
			authorRegularExpression.setEnabled(true);
			labelForCheckButton.setEnabled(true);
		} else {
			lockIfUnlockSameAuthor.setEnabled(false);
			minVisibDueToUnlock.setEnabled(false);
			label6.setEnabled(false);
			authorRegularExpression.setEnabled(false);
			labelForCheckButton.setEnabled(false);
		}
	}

	/**
	 * Checking lockHierarchy enables and checks both the supertype and the subtype boxes.
	 * Unchecking it clears and disables them. So neither box can stay checked while the master box
	 * is unchecked, although the user can still uncheck either one afterwards.
	 */
	private void changeHierarchieSelection() {
		if (lockHierarchy.getSelection()) {
			lockSuperclasses.setEnabled(true);
			lockSubclasses.setEnabled(true);
			lockSuperclasses.setSelection(true);
			lockSubclasses.setSelection(true);
		} else {
			lockSuperclasses.setEnabled(false);
			lockSubclasses.setEnabled(false);
			lockSuperclasses.setSelection(false);
			lockSubclasses.setSelection(false);
		}
	}

	/**
	 * Resets the panel to its stored state. Inner classes are forced on, the hierarchy boxes are
	 * forced off, and the remaining options are read from the plugin preferences. The two helpers
	 * then run last to fix which controls are enabled.
	 */
	public void initValuesFromPreferences() {
		// Inner classes are always locked: the box is checked and cannot be changed.
		lockInnerClasses.setSelection(true);
		lockInnerClasses.setEnabled(false);
		Preferences pref = Activator.getDefault().getPluginPreferences();
		//ungueltige Einstellungen werden nun korrigiert
		lockHierarchy.setSelection(false);
		// The hierarchy choices have no preference keys. They always start unchecked here, and a
		// caller that wants them checked must set them after construction.
		lockSuperclasses.setSelection(false);
		lockSubclasses.setSelection(false);

		// Each key matches one written in updatePreferences, so a confirmed dialog's choices come
		// back on the next load. A key with no stored value yields the preference default.
		fromPublicToProtected.setSelection(pref.getBoolean("lock.considerFromPublicToProtected"));
		fromPublicToDefault.setSelection(pref.getBoolean("lock.considerFromPublicToDefault"));
		fromPublicToPrivate.setSelection(pref.getBoolean("lock.considerFromPublicToPrivate"));

		fromProtectedToDefault.setSelection(pref.getBoolean("lock.considerFromProtectedToDefault"));
		fromProtectedToPrivate.setSelection(pref.getBoolean("lock.considerFromProtectedToPrivate"));

		fromDefaultToPrivate.setSelection(pref.getBoolean("lock.considerFromDefaultToPrivate"));

		lockIfUnlockAnno.setSelection(pref.getBoolean("lock.lockOnlyAfterUnlock"));
		lockIfUnlockSameAuthor.setSelection(pref.getBoolean("lock.lockOnlyAfterUnlock.lockOnlyIfSameAuthor"));
		authorRegularExpression.setText(pref.getString("author.search.AsRegularExpression"));
		minVisibDueToUnlock.setSelection(pref.getBoolean("lock.lockOnlyAfterUnlock.minVisibilityIsVisibilityBeforeUnlock"));
		authorText.setText(pref.getString("author"));
		// Needed because the setSelection calls above fire no selection events. With lockHierarchy
		// now unchecked, changeHierarchieSelection also disables the supertype and subtype boxes.
		changeAnnoSelection();
		changeHierarchieSelection();
	}

	/**
	 * Writes eleven values under the keys that initValuesFromPreferences reads, including the
	 * values of disabled controls. The hierarchy and inner-class choices are not written.
	 */
	public void updatePreferences() {
		Preferences pref = Activator.getDefault().getPluginPreferences();
		pref.setValue("lock.considerFromPublicToProtected", fromPublicToProtected.getSelection());
		pref.setValue("lock.considerFromPublicToDefault", fromPublicToDefault.getSelection());
		pref.setValue("lock.considerFromPublicToPrivate", fromPublicToPrivate.getSelection());

		pref.setValue("lock.considerFromProtectedToDefault", fromProtectedToDefault.getSelection());
		pref.setValue("lock.considerFromProtectedToPrivate", fromProtectedToPrivate.getSelection());

		pref.setValue("lock.considerFromDefaultToPrivate", fromDefaultToPrivate.getSelection());

		pref.setValue("lock.lockOnlyAfterUnlock", lockIfUnlockAnno.getSelection());
		pref.setValue("lock.lockOnlyAfterUnlock.lockOnlyIfSameAuthor", lockIfUnlockSameAuthor.getSelection());
		// The pattern is stored exactly as typed. It is not checked here that it compiles as a
		// regular expression.
		pref.setValue("author.search.AsRegularExpression", authorRegularExpression.getText());
		pref.setValue("lock.lockOnlyAfterUnlock.minVisibilityIsVisibilityBeforeUnlock", minVisibDueToUnlock.getSelection());
		pref.setValue("author", authorText.getText());
	}

}
