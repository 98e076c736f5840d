/*
 * Sets up Java projects in the running workspace for the plug-in tests and drives the workbench as
 * a user would. createProject gives each project a src folder, compliance level 17, the JRE
 * container and the folder or jar that holds the plug-in's annotation classes, writes the given
 * sources and runs a full build, so bindings and markers exist before unit, source or
 * assertVisibilities read the project. rewrite parses a source string with no project and applies
 * an ASTRewrite to a Document, for tests that need only syntax. executeCommand, answerDialogs and
 * waitUntil must run on the UI thread: answerDialogs polls the display for new dialogs while the
 * action runs, and waitUntil dispatches events until a condition holds and the job manager is
 * idle.
 */
package de.dravavik.accessmodifiermodifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Java projects in the test workspace, commands run as from a menu, and dialogs answered by the test.
 */
public class TestWorkspace {

	/**
	 * Creates and builds a Java project with the plug-in's annotations on its build path.
	 * @param sources path below the source folder and source, in turns
	 */
	public static IJavaProject createProject(String name, String... sources) throws Exception {
		NullProgressMonitor pm = new NullProgressMonitor();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// A project of the same name left by an earlier run is deleted with its content, so each
		// test starts from exactly the sources it passes.
		if (project.exists()) {
			project.delete(true, true, pm);
		}
		project.create(pm);
		project.open(pm);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, pm);
		IJavaProject javaProject = JavaCore.create(project);
		// getOptions(false) returns only the project-specific options; setComplianceOptions writes
		// compliance, source and target level 17 into that map, so the project and not the
		// workspace default decides the language level.
		Map<String, String> options = javaProject.getOptions(false);
		JavaCore.setComplianceOptions("17", options);
		javaProject.setOptions(options);
		IFolder src = project.getFolder("src");
		src.create(true, true, pm);
		// The raw classpath has three entries: src as the only source folder, the JRE container,
		// and the annotations library, so test sources can use the plug-in's annotations; class
		// files go to bin.
		javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()),
				JavaCore.newContainerEntry(new Path("org.eclipse.jdt.launching.JRE_CONTAINER")),
				JavaCore.newLibraryEntry(annotationsLibrary(), null, null) }, project.getFolder("bin").getFullPath(), pm);
		// The sources come in pairs, a path below src followed by its content, so i steps by two
		// and the count must be even.
		for (int i = 0; i < sources.length; i += 2) {
			IFile file = src.getFile(sources[i]);
			// Creates the file's parent folder when it does not exist yet, e.g. src/p for
			// "p/Marked.java"; after the create the loop condition finds it existing and stops.
			for (IFolder folder = (IFolder) file.getParent(); !folder.exists(); folder = (IFolder) file.getParent()) {
				folder.create(true, true, pm);
			}
			file.create(new ByteArrayInputStream(sources[i + 1].getBytes(StandardCharsets.UTF_8)), true, pm);
		}
		// The full build runs before returning, so the tests find resolved references and compiler
		// markers.
		build(javaProject);
		return javaProject;
	}

	/** the folder (or jar) of the plug-in's classes, which holds de.dravavik.ammannotations */
	private static Path annotationsLibrary() throws Exception {
		// toFileURL turns the bundle-relative URL of a known class file into a file URL, so its
		// path can be cut down to the library root.
		URL url = FileLocator.toFileURL(Activator.class.getResource("/de/dravavik/ammannotations/AccessLock.class"));
		String path = url.getPath();
		// Cutting off the class file's path below the root leaves either a folder, or for classes
		// inside a jar a text such as "file:/x.jar!", whose "file:" prefix and trailing "!" are
		// then removed.
		path = path.substring(0, path.length() - "/de/dravavik/ammannotations/AccessLock.class".length());
		return new Path(path.endsWith("!") ? path.substring("file:".length(), path.length() - 1) : path);
	}

	public static void build(IJavaProject project) throws Exception {
		// An incremental build could skip files whose state the builder thinks is current; the
		// full build recompiles everything before returning.
		project.getProject().build(IncrementalProjectBuilder.FULL_BUILD, new NullProgressMonitor());
	}

	public static ICompilationUnit unit(IJavaProject project, String path) {
		return JavaCore.createCompilationUnitFrom(project.getProject().getFile("src/" + path));
	}

	public static String source(IJavaProject project, String path) throws Exception {
		// getContents(true) reads the file even when the workspace is out of sync with the disk;
		// the bytes are decoded as UTF-8, as createProject wrote them.
		return new String(project.getProject().getFile("src/" + path).getContents(true).readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Asserts for each method annotated with the given annotation (TestProjectMin, TestProjectMax, ...) that its
	 * visibility is the annotation's value.
	 */
	public static void assertVisibilities(ICompilationUnit unit, String annotation) {
		ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
		parser.setSource(unit);
		List<String> expected = new ArrayList<>(), actual = new ArrayList<>();
		((CompilationUnit) parser.createAST(null)).accept(new ASTVisitor() {
			@Override
			public boolean visit(SingleMemberAnnotation anno) {
				// Only single-member annotations placed directly on a method count, and the name
				// is compared as written in the source, e.g. "TestProjectMin".
				if (anno.getTypeName().getFullyQualifiedName().equals(annotation) && anno.getParent() instanceof MethodDeclaration) {
					MethodDeclaration method = (MethodDeclaration) anno.getParent();
					int modifiers = method.getModifiers();
					// The modifier bits map to the AccessModifier constant names; a method with no
					// visibility keyword is DEFAULT_ACCESS.
					String visibility = Modifier.isPublic(modifiers) ? "PUBLIC" : Modifier.isProtected(modifiers) ? "PROTECTED"
							: Modifier.isPrivate(modifiers) ? "PRIVATE" : "DEFAULT_ACCESS";
					// Both lists start with the method name, so a failing assertEquals shows which
					// method differs: "@X(AccessModifier.PRIVATE) public void m()" gives expected
					// "m PRIVATE" and actual "m PUBLIC".
					expected.add(method.getName() + " " + anno.getValue().toString().replace("AccessModifier.", ""));
					actual.add(method.getName() + " " + visibility);
				}
				return true;
			}
		});
		// Without this check a misspelled or absent annotation would leave both lists empty and
		// the test would pass.
		assertTrue(!expected.isEmpty(), "no method with @" + annotation);
		assertEquals(expected, actual);
	}

	/**
	 * Parses the source (no bindings), lets the change rewrite the method with the given name and returns the new source.
	 */
	public static String rewrite(String source, String method, BiConsumer<MethodDeclaration, ASTRewrite> change) throws Exception {
		ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
		parser.setSource(source.toCharArray());
		CompilationUnit astRoot = (CompilationUnit) parser.createAST(null);
		// The rewriter only records changes; rewriteAST later turns them into text edits against
		// the unchanged source.
		ASTRewrite rewriter = ASTRewrite.create(astRoot.getAST());
		astRoot.accept(new ASTVisitor() {
			@Override
			public boolean visit(MethodDeclaration declaration) {
				if (declaration.getName().getIdentifier().equals(method)) {
					change.accept(declaration, rewriter);
				}
				// Returning false skips method bodies, so methods of local or anonymous classes
				// inside a body are never passed to the change.
				return false;
			}
		});
		Document document = new Document(source);
		rewriter.rewriteAST(document, null).apply(document);
		return document.get();
	}

	/**
	 * Runs the command as a menu entry does, with the element selected.
	 */
	public static void executeCommand(String commandId, Map<String, String> parameters, Object selected) throws Exception {
		ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
		IHandlerService handlerService = PlatformUI.getWorkbench().getService(IHandlerService.class);
		// The snapshot leaves out the current selection (false), so the selection the test adds
		// below is the one the handler sees.
		IEvaluationContext context = handlerService.createContextSnapshot(false);
		context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(selected));
		handlerService.executeCommandInContext(
				ParameterizedCommand.generateCommand(commandService.getCommand(commandId), parameters), null, context);
	}

	/**
	 * Answers the dialogs that open while the action runs, in turn, each with one of the answers; fails on a
	 * dialog too many or an answer left over.
	 */
	@SafeVarargs
	public static void answerDialogs(Runnable action, Consumer<Shell>... answers) {
		Display display = Display.getCurrent();
		// The answers are used in the order the dialogs appear.
		Deque<Consumer<Shell>> pending = new ArrayDeque<>(Arrays.asList(answers));
		List<Shell> answered = new ArrayList<>();
		List<String> unexpected = new ArrayList<>();
		// A one-element array lets the timer Runnable see the flag change after the action ends,
		// since inner classes can only capture effectively final locals.
		boolean[] running = { true };
		// Modal dialogs run their own event loop, so this timer still fires while the action
		// blocks in one and can answer it.
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				if (!running[0]) {
					return;
				}
				for (Shell shell : display.getShells()) {
					// Only visible JFace dialogs count, progress dialogs excepted; the answered
					// list keeps a dialog that is still closing from being answered twice.
					if (shell.isVisible() && shell.getData() instanceof Dialog && !(shell.getData() instanceof ProgressMonitorDialog)
							&& !answered.contains(shell)) {
						answered.add(shell);
						if (pending.isEmpty()) {
							// A dialog beyond the given answers is recorded by its title and
							// closed, so the action can finish and the assertion below reports it.
							unexpected.add(shell.getText());
							shell.close();
						} else {
							pending.poll().accept(shell);
						}
						// One dialog per tick; a second open dialog is handled 100 ms later.
						break;
					}
				}
				// Once running is false the next tick returns without rescheduling, which ends the
				// polling.
				display.timerExec(100, this);
			}
		});
		try {
			action.run();
		} finally {
			// Set in finally so that polling also stops when the action throws.
			running[0] = false;
		}
		assertEquals("[]", unexpected.toString(), "unexpected dialogs");
		// Answers left over mean fewer dialogs opened than expected.
		assertEquals(0, pending.size(), "dialogs that did not open");
	}

	/** an answer: press the button with this label */
	public static Consumer<Shell> press(String label) {
		// The button is looked up only when the dialog opens, because its controls do not exist
		// before.
		return shell -> click(find(shell, label, 0));
	}

	/**
	 * The index-th button with this label (without mnemonic) in the composite, depth first.
	 */
	public static Button find(Composite composite, String label, int index) {
		List<Button> buttons = new ArrayList<>();
		collect(composite, label, buttons);
		// index is zero-based, so with a single matching button only index 0 passes.
		assertTrue(buttons.size() > index, "button " + label + " in " + composite);
		return buttons.get(index);
	}

	private static void collect(Composite composite, String label, List<Button> buttons) {
		for (Control control : composite.getChildren()) {
			// The & that marks a mnemonic is removed, so "&Yes" matches "Yes"; a matching button
			// is a leaf, other composites are searched depth first in child order.
			if (control instanceof Button && ((Button) control).getText().replace("&", "").equals(label)) {
				buttons.add((Button) control);
			} else if (control instanceof Composite) {
				collect((Composite) control, label, buttons);
			}
		}
	}

	/** clicks the button; a check box changes its state */
	public static void click(Button button) {
		// notifyListeners does not toggle a check box as a real click does, so the state is
		// flipped first and the listeners see the new value.
		if ((button.getStyle() & SWT.CHECK) != 0) {
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Dispatches events until the condition holds and no job runs, or fails after the timeout.
	 */
	public static void waitUntil(BooleanSupplier condition, String what) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 30000;
		// Waiting for idle jobs as well catches work the condition does not show, such as a marker
		// update still running after the first warnings appear.
		while (!(condition.getAsBoolean() && Job.getJobManager().isIdle())) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			// When no event is pending the thread sleeps; the empty 50 ms timer wakes it, so the
			// condition and the job manager are checked again even if no UI event arrives.
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> { });
				display.sleep();
			}
		}
	}

	/** sets a preference for the test, as the dialogs and the preference page do */
	public static IPreferenceStore preferences() {
		// Values set here stay in the plug-in's store after the test, so a test that changes one
		// resets it, as BackgroundCheckTest does with setToDefault.
		return Activator.getDefault().getPreferenceStore();
	}
}
