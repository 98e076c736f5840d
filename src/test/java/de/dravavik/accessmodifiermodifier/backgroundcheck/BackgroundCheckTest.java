/*
 * Tests the background checking end to end in the workbench: opening a class in the Java editor
 * marks each method whose visibility can be narrowed, saving an edit and activating another Java
 * editor check again, the single quick fix applies the change, and switching the preference off
 * removes all warnings. Each step waits through waitUntil, because the markers are written by
 * background work and not during the call that triggers it.
 */
package de.dravavik.accessmodifiermodifier.backgroundcheck;

import static de.dravavik.accessmodifiermodifier.TestWorkspace.createProject;
import static de.dravavik.accessmodifiermodifier.TestWorkspace.preferences;
import static de.dravavik.accessmodifiermodifier.TestWorkspace.source;
import static de.dravavik.accessmodifiermodifier.TestWorkspace.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.Test;

/**
 * The warnings of the background checking in the Java editor, their quick fix and the switch on the preference page.
 */
public class BackgroundCheckTest {

	/**
	 * helper is called only inside Marked and run only from User in the same package, while main
	 * keeps public as a program's entry, so two warnings are expected.
	 */
	private static final String MARKED = "package p;\npublic class Marked {\n\tpublic void helper() {}\n"
			+ "\tpublic void run() { helper(); }\n\tpublic static void main(String[] args) {}\n}\n";
	private static final String USER = "package p;\npublic class User {\n\tpublic void use() { new Marked().run(); }\n}\n";

	@Test
	public void activeEditorIsMarkedAndQuickFixed() throws Exception {
		IJavaProject project = createProject("background", "p/Marked.java", MARKED, "p/User.java", USER);
		IFile marked = project.getProject().getFile("src/p/Marked.java");
		IFile user = project.getProject().getFile("src/p/User.java");
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

		ITextEditor editor = (ITextEditor) IDE.openEditor(page, marked);
		waitUntil(() -> warnings(marked).size() == 2, "warnings in Marked");
		assertEquals("[helper: The visibility can be changed to private, run: The visibility can be changed to default access]",
				warnings(marked).toString());

		// saving an edit checks again
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		// The edit goes to the editor's document and not to the file; doSave writes it, and saving
		// starts the new check.
		document.set(document.get().replace("public void helper()", "private void helper()"));
		editor.doSave(null);
		waitUntil(() -> warnings(marked).size() == 1, "warning of helper gone");
		assertEquals("[run: The visibility can be changed to default access]", warnings(marked).toString());

		// activating another Java editor checks its class
		IDE.openEditor(page, user);
		// use is called nowhere, so it can become private.
		waitUntil(() -> warnings(user).size() == 1, "warnings in User");
		assertEquals("[use: The visibility can be changed to private]", warnings(user).toString());

		// the quick fix
		IMarker marker = marked.findMarkers(IAccessModifierModifierMarker.MarkerName, false, IResource.DEPTH_ZERO)[0];
		IMarkerResolution[] resolutions = IDE.getMarkerHelpRegistry().getResolutions(marker);
		assertEquals(1, resolutions.length);
		assertEquals("Change visibility to default access", resolutions[0].getLabel());
		resolutions[0].run(marker);
		waitUntil(() -> warnings(marked).isEmpty(), "warning of run gone");
		String fixed = source(project, "p/Marked.java");
		// Default access has no keyword, so the fixed declaration starts with the tab and void.
		assertTrue(fixed.contains("\tvoid run()"), fixed);

		// switched off on the preference page
		preferences().setValue("background.marker.activate", false);
		try {
			waitUntil(() -> warnings(user).isEmpty(), "warnings removed");
			page.activate(editor);
			// A condition that always holds still waits until no job runs, so any check the
			// activation might start has finished before the assertion.
			waitUntil(() -> true, "no check");
			assertTrue(warnings(user).isEmpty() && warnings(marked).isEmpty());
		} finally {
			// Restores the preference and closes the editors without saving, so later tests start
			// from the default state.
			preferences().setToDefault("background.marker.activate");
			page.closeAllEditors(false);
		}
	}

	/** "method: message" of each warning of the plug-in on the file */
	private static List<String> warnings(IFile file) {
		List<String> warnings = new ArrayList<>();
		try {
			String source = new String(file.getContents(true).readAllBytes());
			for (IMarker marker : file.findMarkers(IAccessModifierModifierMarker.MarkerName, false, IResource.DEPTH_ZERO)) {
				// The marker's character range covers the method name in the source, e.g.
				// "helper", which becomes the prefix of the entry.
				int start = marker.getAttribute(IMarker.CHAR_START, 0), end = marker.getAttribute(IMarker.CHAR_END, 0);
				warnings.add(source.substring(start, end) + ": " + marker.getAttribute(IMarker.MESSAGE, ""));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Sorting makes the result independent of the order findMarkers returns.
		warnings.sort(null);
		return warnings;
	}
}
