/*
 * Runs the plugin's commands through executeCommand with a selected element, as from the Package
 * Explorer, and answers each dialog with answerDialogs. Expected visibilities sit in
 * @TestProjectMin or @TestProjectMax annotations checked by assertVisibilities, or in direct
 * source checks. The cases cover locking and unlocking a class or a project, refusal on compile
 * errors, Cancel, setting every method to one visibility, removing lock annotations, and dialog
 * choices kept for the next run.
 */
package de.dravavik.accessmodifiermodifier.gui.handlers;

import static de.dravavik.accessmodifiermodifier.TestWorkspace.answerDialogs;
import static de.dravavik.accessmodifiermodifier.TestWorkspace.assertVisibilities;
import static de.dravavik.accessmodifiermodifier.TestWorkspace.click;
import static de.dravavik.accessmodifiermodifier.TestWorkspace.createProject;
import static de.dravavik.accessmodifiermodifier.TestWorkspace.executeCommand;
import static de.dravavik.accessmodifiermodifier.TestWorkspace.find;
import static de.dravavik.accessmodifiermodifier.TestWorkspace.press;
import static de.dravavik.accessmodifiermodifier.TestWorkspace.source;
import static de.dravavik.accessmodifiermodifier.TestWorkspace.unit;
import static de.dravavik.accessmodifiermodifier.TestWorkspace.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dravavik.accessmodifiermodifier.Activator;

import java.util.Map;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Each command run as from the Package Explorer's context menu, the dialogs answered by the test.
 */
public class CommandsTest {

	/**
	 * Prefix of every command id and of the visibility parameter id given to setAllMethods.
	 */
	private static final String PREFIX = "de.dravavik.accessModifierModifier.";

	/**
	 * helper is called only by run and can go private; run and reopened are called by C in the
	 * same package and end at default; api is called by B from package q and stays public.
	 * reopened carries an earlier unlock by author a.
	 */
	private static final String A = "package p;\nimport de.dravavik.ammannotations.*;\npublic class A {\n"
			+ "\t@TestProjectMin(AccessModifier.PRIVATE) public void helper() {}\n"
			+ "\t@TestProjectMin(AccessModifier.DEFAULT_ACCESS) public void run() { helper(); }\n"
			+ "\t@TestProjectMin(AccessModifier.PUBLIC) public void api() {}\n"
			+ "\t@TestProjectMin(AccessModifier.DEFAULT_ACCESS)\n\t@AccessUnlock(from = AccessModifier.PRIVATE, to = AccessModifier.PUBLIC, author = \"a\")\n"
			+ "\tpublic void reopened() {}\n}\n";
	private static final String C = "package p;\nclass C {\n\tpublic void use(A a) { a.run(); a.reopened(); }\n}\n";
	/**
	 * B's use has no caller and is expected private only when B itself is locked.
	 */
	private static final String B = "package q;\nimport de.dravavik.ammannotations.*;\npublic class B {\n"
			+ "\t@TestProjectMin(AccessModifier.PRIVATE) public void use() { new p.A().api(); }\n}\n";

	/**
	 * Clears the plugin's preference node so choices made in one test do not reach the next.
	 */
	@AfterEach
	public void resetPreferences() throws Exception {
		InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID).clear();
	}

	@Test
	public void lockClassNarrowsItsMethodsAndLogs() throws Exception {
		IJavaProject project = createProject("lockClass", "p/A.java", A, "p/C.java", C, "q/B.java", B);
		// Two dialogs open and each is answered with OK.
		answerDialogs(() -> run("lockClass", unit(project, "p/A.java")), press("OK"), press("OK"));
		assertVisibilities(unit(project, "p/A.java"), "TestProjectMin");
		String source = source(project, "p/A.java");
		// A lock recording public to default with author default appears, and the older unlock on
		// reopened is kept.
		assertTrue(source.contains("@AccessLock(from = AccessModifier.PUBLIC, to = AccessModifier.DEFAULT_ACCESS, author = \"default\")")
				&& source.contains("@AccessUnlock(from = AccessModifier.PRIVATE, to = AccessModifier.PUBLIC, author = \"a\")"), source);
		// Only A's unit was selected, so B keeps its public method.
		assertTrue(source(project, "q/B.java").contains("public void use()"), "another class is left alone");
	}

	@Test
	public void lockClassIsRefusedOnCompileErrorsAndCancelChangesNothing() throws Exception {
		// The call to an undefined method keeps the project from compiling, so lockClass shows one
		// dialog and leaves A as it was.
		String broken = "package q;\npublic class Broken {\n\tvoid m() { undefined(); }\n}\n";
		IJavaProject project = createProject("refused", "p/A.java", A, "q/Broken.java", broken);
		answerDialogs(() -> run("lockClass", unit(project, "p/A.java")), press("OK"));
		assertEquals(A, source(project, "p/A.java"));

		// With the broken file deleted the project compiles again; Cancel must still leave A
		// untouched.
		project.getProject().getFile("src/q/Broken.java").delete(true, null);
		answerDialogs(() -> run("lockClass", unit(project, "p/A.java")), press("Cancel"));
		assertEquals(A, source(project, "p/A.java"));
	}

	@Test
	public void unlockClassWidensItsMethods() throws Exception {
		// hidden has no caller and should open up to public; shadowed and alsoShadowed should stay
		// private, as V and an anonymous subclass of U declare public methods of the same names.
		String u = "package p;\nimport de.dravavik.ammannotations.*;\npublic class U<T> {\n"
				+ "\t@TestProjectMax(AccessModifier.PUBLIC) private void hidden(int i) {}\n"
				+ "\t@TestProjectMax(AccessModifier.PRIVATE) private void shadowed() {}\n"
				+ "\t@TestProjectMax(AccessModifier.PRIVATE) private void alsoShadowed() {}\n}\n";
		String v = "package p;\nclass V extends U<String> {\n\tpublic void shadowed() {}\n"
				+ "\tObject o = new U<Integer>() { public void alsoShadowed() {} };\n}\n";
		IJavaProject project = createProject("unlockClass", "p/U.java", u, "p/V.java", v);
		// The selection is the primary type rather than the compilation unit.
		answerDialogs(() -> run("unlockClass", unit(project, "p/U.java").findPrimaryType()), press("OK"), press("OK"));
		assertVisibilities(unit(project, "p/U.java"), "TestProjectMax");
		assertTrue(source(project, "p/U.java").contains("@AccessUnlock(from = AccessModifier.PRIVATE, to = AccessModifier.PUBLIC"));
	}

	@Test
	public void lockProjectNarrowsAllClasses() throws Exception {
		IJavaProject project = createProject("lockProject", "p/A.java", A, "p/C.java", C, "q/B.java", B);
		// an edit saved in the Java editor with the background marking on, as a user makes it before locking
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		ITextEditor editor = (ITextEditor) IDE.openEditor(page, project.getProject().getFile("src/p/A.java"));
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		// Makes helper private in the open editor and saves it, so the project lock starts from
		// that saved state.
		document.set(document.get().replace("public void helper()", "private void helper()"));
		editor.doSave(null);
		waitUntil(() -> true, "the marking");
		page.closeAllEditors(false);
		// Selecting the Java project locks A and B together behind a single dialog.
		answerDialogs(() -> run("lockProject", project), press("OK"));
		assertVisibilities(unit(project, "p/A.java"), "TestProjectMin");
		assertVisibilities(unit(project, "q/B.java"), "TestProjectMin");
	}

	@Test
	public void unlockProjectWidensAllClasses() throws Exception {
		// open is package-private with no callers yet expected public; bounded goes only to
		// PROTECTED, its @MaxAccess limit.
		String u = "package p;\nimport de.dravavik.ammannotations.*;\nclass U {\n"
				+ "\t@TestProjectMax(AccessModifier.PUBLIC) void open() {}\n"
				+ "\t@TestProjectMax(AccessModifier.PROTECTED) @MaxAccess(AccessModifier.PROTECTED) private void bounded() {}\n}\n";
		IJavaProject project = createProject("unlockProject", "p/U.java", u);
		// The selection is the workspace project from getProject() rather than the Java project.
		answerDialogs(() -> run("unlockProject", project.getProject()), press("OK"));
		assertVisibilities(unit(project, "p/U.java"), "TestProjectMax");
	}

	@Test
	public void setAllMethodsChangesEveryMethod() throws Exception {
		// The three methods start at different visibilities and must all end PROTECTED, whatever
		// their callers.
		String s = "package p;\nimport de.dravavik.ammannotations.*;\npublic class S {\n"
				+ "\t@TestProjectMin(AccessModifier.PROTECTED) public void a() {}\n"
				+ "\t@TestProjectMin(AccessModifier.PROTECTED) private void b() {}\n"
				+ "\t@TestProjectMin(AccessModifier.PROTECTED) void c() {}\n}\n";
		IJavaProject project = createProject("setAll", "p/S.java", s);
		answerDialogs(() -> run("setAllMethods", Map.of(PREFIX + "visibility", "PROTECTED"), unit(project, "p/S.java")), press("OK"));
		assertVisibilities(unit(project, "p/S.java"), "TestProjectMin");
	}

	@Test
	public void removeAnnotationsLeavesTheCode() throws Exception {
		// m carries an @AccessLock; n carries an @Unlocks container with two @AccessUnlock entries
		// and a @MinAccess, which is not a lock annotation.
		String r = "package p;\nimport de.dravavik.ammannotations.*;\npublic class R {\n"
				+ "\t@AccessLock(from = AccessModifier.PUBLIC, to = AccessModifier.PRIVATE, author = \"a\") private void m() {}\n"
				+ "\t@Unlocks({@AccessUnlock(from = AccessModifier.PRIVATE, to = AccessModifier.DEFAULT_ACCESS, author = \"a\"),"
				+ " @AccessUnlock(from = AccessModifier.DEFAULT_ACCESS, to = AccessModifier.PUBLIC, author = \"b\")})\n"
				+ "\t@MinAccess(AccessModifier.PROTECTED) public void n() {}\n}\n";
		IJavaProject project = createProject("removeAnnotations", "p/R.java", r);
		run("removeAnnotations", unit(project, "p/R.java"));
		String source = source(project, "p/R.java");
		// No lock or unlock annotation may remain, the @Unlocks container included.
		assertFalse(source.contains("Lock") || source.contains("Unlock"), source);
		// The modifiers stay as they were and @MinAccess is kept.
		assertTrue(source.contains("private void m() {}") && source.contains("@MinAccess(AccessModifier.PROTECTED) public void n() {}"), source);
	}

	@Test
	public void dialogsKeepTheirChoices() throws Exception {
		IJavaProject project = createProject("settings", "p/A.java", A, "p/C.java", C);
		answerDialogs(() -> run("lockClass", unit(project, "p/A.java")), shell -> {
			// Unchecks the first private button, so public may no longer go to private, and
			// switches on locking only unlocked methods.
			click(find(shell, "private", 0)); // from public to private
			click(find(shell, "Lock a method only, if the method has been unlocked", 0));
			press("OK").accept(shell);
		}, press("OK"));
		String locked = source(project, "p/A.java");
		// helper, never unlocked, stays public, while reopened, unlocked earlier, is locked down
		// to default.
		assertTrue(locked.contains("public void helper()") && locked.contains("\tvoid reopened()"), "only the unlocked method is locked: " + locked);
		answerDialogs(() -> run("lockClass", unit(project, "p/A.java")), shell -> {
			// The reopened dialog shows the last run's choices: the first private button off, the
			// second still on, and the unlock-only option on.
			assertFalse(find(shell, "private", 0).getSelection());
			assertTrue(find(shell, "private", 1).getSelection());
			assertTrue(find(shell, "Lock a method only, if the method has been unlocked", 0).getSelection());
			press("Cancel").accept(shell);
		});
		answerDialogs(() -> run("unlockClass", unit(project, "p/A.java")), shell -> {
			// Toggles the annotate option, which the next unlock dialog must show as off.
			click(find(shell, "Annotate the unlock", 0));
			press("OK").accept(shell);
		}, press("OK"));
		answerDialogs(() -> run("unlockClass", unit(project, "p/A.java")), shell -> {
			assertFalse(find(shell, "Annotate the unlock", 0).getSelection());
			press("Cancel").accept(shell);
		});
	}

	private static void run(String command, Object selected) {
		run(command, null, selected);
	}

	/**
	 * Wraps any checked exception from executeCommand in a RuntimeException, so callers need not
	 * handle checked exceptions.
	 */
	private static void run(String command, Map<String, String> parameters, Object selected) {
		try {
			executeCommand(PREFIX + command, parameters, selected);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
