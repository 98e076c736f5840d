/*
 * Preference page with one field editor per background-marker key in a grid layout. The boolean
 * keys shown are among those Activator defaults to true, and the author key defaults to the
 * configured default author. Edits are stored in the plug-in's preference store, where the
 * background checking reads them.
 */
package de.dravavik.accessmodifiermodifier.gui.preferences;

import de.dravavik.accessmodifiermodifier.Activator;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Settings of the background marking of methods whose visibility can be narrowed, and of its quick fix.
 */
public class BackgroundMarkerPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public BackgroundMarkerPreferencePage() {
		super(GRID);
		// The store is set in the constructor so that it is already in place when the field
		// editors load and store their values; this requires the Activator to have started,
		// because getDefault is null otherwise.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription("Marks the methods of the active Java editor whose visibility can be narrowed.");
	}

	@Override
	protected void createFieldEditors() {
		// Each ampersand marks the following letter as the keyboard mnemonic of that label.
		addField(new BooleanFieldEditor("background.marker.activate", "&Mark methods whose visibility can be narrowed", getFieldEditorParent()));
		addField(new BooleanFieldEditor("background.marker.consider.protected", "Mark if the visibility can be changed to p&rotected", getFieldEditorParent()));
		addField(new BooleanFieldEditor("background.marker.consider.default", "Mark if the visibility can be changed to &default access", getFieldEditorParent()));
		addField(new BooleanFieldEditor("background.marker.consider.private", "Mark if the visibility can be changed to &private", getFieldEditorParent()));
		addField(new BooleanFieldEditor("background.marker.consider.minAccessAnnotation", "Consider @Min&Access and @MaxAccess annotations", getFieldEditorParent()));
		addField(new BooleanFieldEditor("background.marker.annotateChanges", "A&nnotate the changes of the quick fix", getFieldEditorParent()));
		addField(new StringFieldEditor("background.marker.author", "A&uthor of the quick fix changes:", getFieldEditorParent()));
	}

	@Override
	public void init(IWorkbench workbench) {
	}
}
