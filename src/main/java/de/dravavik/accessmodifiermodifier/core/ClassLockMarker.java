package de.dravavik.accessmodifiermodifier.core;

import de.dravavik.accessmodifiermodifier.Activator;
import de.dravavik.accessmodifiermodifier.backgroundcheck.UnitMarker;
import de.dravavik.accessmodifiermodifier.core.problemcheckers.MethodReferencesChecker;
import de.dravavik.accessmodifiermodifier.core.problemcheckers.OverloadingLockProblemChecker;
import de.dravavik.accessmodifiermodifier.core.problemcheckers.OverridingLockProblemChecker;
import de.dravavik.accessmodifiermodifier.core.util.DomJavaModelUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Bestimmt für alle Methoden einer Klasse die Markierungen die gesetzt werden
 * sollen
 */
public class ClassLockMarker extends ClassLock {
	/**
	 * public -> protected markieren
	 */
	private boolean markIfCanChangeToProtected;
	/**
	 * public -> default markieren
	 */
	private boolean markIfCanChangeToDefault;
	/**
	 * default -> private markieren
	 */
	private boolean markIfCanChangeToPrivate;

	/**
	 * This override runs from the superclass constructor, before this class's field initializers
	 * would run, so the three flags must keep having no initializer or these values would be
	 * overwritten. It does not call super, so lock.annotateChanges and author are not read here.
	 */
	@Override
	public void initValuesFromPreferences() {
		Preferences pref = Activator.getDefault().getPluginPreferences();
		markIfCanChangeToProtected = pref.getBoolean("background.marker.consider.protected");
		markIfCanChangeToDefault = pref.getBoolean("background.marker.consider.default");
		markIfCanChangeToPrivate = pref.getBoolean("background.marker.consider.private");
		// Overrides the superclass default of true with the background-marker preference.
		analyzeMinMaxAnnotation = pref.getBoolean("background.marker.consider.minAccessAnnotation");
	}

	/**
	 * erstellt die einzelnen Prüfer die zum veringern der Sichtbarkeit von
	 * Methoden notwendig sind. Es wird nur eine grobe Prüfung durchgeführt bei
	 * der Fälle bei denen Methoden zusammen nur gemeinsam die Sichtbarkeit
	 * verändern können nicht erkannt werden.
	 */
	@Override
	protected void initCheckersInaccurate() {
		checkers = new ArrayList<>();
		checkers.add(new OverridingLockProblemChecker(typeCache));
		checkers.add(new OverloadingLockProblemChecker(typeCache));
		checkers.add(new MethodReferencesChecker(typeCache));
	}

	/**
	 * Analysiert die Methoden der Compilation-Unit auf ihre mögliche
	 * Sichtbarkeitsverringerung und markiert die Unit entsprechend. Es wird nur
	 * die grobe Prüfung verwendet, daher werden Methoden, die nur gemeinsam die
	 * Sichtbarkeit ändern können, nicht erkannt.
	 * 
	 * @param unit
	 * @throws CoreException
	 */
	public void markLockableMethodsBackgroundCheck(ICompilationUnit unit, IProgressMonitor monitor) throws CoreException {
		// Markers from an earlier run are removed before the preference check, so stale markers
		// disappear even when every marker option is off.
		UnitMarker.removeMarkers(unit);

		// With no level enabled, nothing could be marked, so parsing and checking are skipped.
		if (!markIfCanChangeToProtected && !markIfCanChangeToDefault
				&& !markIfCanChangeToPrivate) {
			// keine Markierungen gewünscht
			return;
		}

		MethodFilter methodSearcher = new MethodFilter();
		List<MethodDeclaration> methodList = getMethodDeclarationList(unit,
				methodSearcher, true);
		// The statistics must exist before checkMinMaxAnnotations walks statisticList. The new
		// cache must exist before the checkers are built, because each checker receives typeCache
		// at construction.
		initStatistics(methodList, unit);
		initCache();
		initCheckersInaccurate();

		checkMinMaxAnnotations(); // min/max Annotations auswerten und ggf. vorhandene Prüfungen wieder rausfiltern

		for (MethodStatistic method : statisticList) {
			MethodDeclaration methodDecl = method.getMethodDecl();
			monitor.subTask(" Check method "
					+ DomJavaModelUtil.getReadableString(methodDecl));

			// A main method keeps its original visibility and is never marked.
			if (DomJavaModelUtil.isMainMethod(method.getMethodDecl().resolveBinding())) {
				method.setPossibleMinVisibility(method.getOriginalVisibility());
				continue;
			}

			computeExtremalPossibleVisibility(method, true);
			// Stops the whole run; markers already set for earlier methods stay in place.
			if (cancelChecking == true) {
				return;
			}
			if (!method.canChangeVisibilityIfLocking()) {
				continue;
			}
			// getMarkerModifier falls back to the original visibility when no enabled level fits,
			// and the next check filters that case out.
			AccessModifier markWithModifier = getMarkerModifier(method);
			if (markWithModifier.isGreaterOrEqual(method.getOriginalVisibility())) {
				continue;
			}
			// Spelled out so the message does not show the enum name DEFAULT_ACCESS.
			String visibilityString = (markWithModifier == AccessModifier.DEFAULT_ACCESS) ? "default access" : markWithModifier.toString().toLowerCase();
			String message = "The visibility can be changed to "
					+ visibilityString;
			// The marker spans only the method name. Its start offset is what
			// searchMethodDeclaration later matches first.
			int charStart = methodDecl.getName().getStartPosition();
			int charEnd = charStart + methodDecl.getName().getLength();
			// Stored with the marker as a second way to find the method if the name offset no
			// longer matches.
			String methodString = convertMethodToKeyString(methodDecl);
			UnitMarker.markUnit(unit, message, methodString,
					charStart, charEnd, markWithModifier);
		}
	}


	/**
	 * Diese Methode führt die gleichen Schritte durch, wie
	 * markLockableMethodsBackgroundCheck. Nur, das die Ergebnisse nicht
	 * Marker in der Unit gesetzt werden sondern als Statistic-Daten (inkl.
	 * möglicher Fehler) zurückgeliefert werden, damit Tests die ergebnisse
	 * prüfen können.
	 * 
	 * @param unit
	 * @return Statistik-DAten (inkl. Fehler) für alle Methoden der Unit.
	 * @throws JavaModelException
	 */
	public List<MethodStatistic> checkMethodsForTest(ICompilationUnit unit)
			throws JavaModelException {
		// Same steps as the background check, but no markers are removed or set, the marker
		// preferences do not gate the run, and cancelChecking does not stop the loop.
		MethodFilter methodSearcher = new MethodFilter();
		List<MethodDeclaration> methodList = getMethodDeclarationList(unit,
				methodSearcher, true);
		initStatistics(methodList, unit);
		initCache();
		initCheckersInaccurate();

		checkMinMaxAnnotations(); // min/max Annotations auswerten und ggf. vorhandene Prüfungen wieder rausfiltern

		for (MethodStatistic method : statisticList) {
			if (DomJavaModelUtil.isMainMethod(method.getMethodDecl().resolveBinding())) {
				method.setPossibleMinVisibility(method.getOriginalVisibility());
				continue;
			}

			computeExtremalPossibleVisibility(method, true);
		}

		return statisticList;
	}

	/**
	 * ermittelt die erlaubte Sichtbarkeit die für die übergebene Methode benötigt wird.
	 * Dabei wird ausgehend von der möglichen Sichtbarkeit (get/setPossibleMinVisibility)
	 * die Sichtbarkeiten der höheren Stufe durchgelaufen, bis eine gefunden wird, 
	 * die der Marker verwenden darf
	 * @param method	Methode
	 * @return	die entsprechend den Einstellungen geeignete Sichtbarkeit, sonst die ursprüngliche Sichtbarkeit
	 */
	private AccessModifier getMarkerModifier(MethodStatistic method) {
		// Walks upward from the possible minimum, stopping before the original visibility, and
		// returns the first level whose option is enabled. For example, with original PUBLIC,
		// possible minimum PRIVATE and only the protected option on, PRIVATE and DEFAULT_ACCESS
		// are passed over and PROTECTED is returned. If the minimum is not below the original, the
		// loop body never runs.
		for (
			AccessModifier markerVisibility = method.getPossibleMinVisibility();
			markerVisibility.isLesser(method.getOriginalVisibility());
			markerVisibility = markerVisibility.getNextGreater()
		) {
			switch (markerVisibility) {
				case PRIVATE:
					if (markIfCanChangeToPrivate) {
						return AccessModifier.PRIVATE;
					}
				break;
				case DEFAULT_ACCESS:
					if (markIfCanChangeToDefault) {
						return AccessModifier.DEFAULT_ACCESS;
					}
				break;
				case PROTECTED:
					if (markIfCanChangeToProtected) {
						return AccessModifier.PROTECTED;
					}
				break;
			}
		}
		return method.getOriginalVisibility();
	}

	/**
	 * ändert die Sichtbarkeit der angegebenen Methode, mit den Einstellungen
	 * für die Marker.
	 * 
	 * @param unit
	 * @param charStart
	 * @param charEnd
	 */
	public void lockMethodFromQuickFix(ICompilationUnit unit,
			AccessModifier changeToModifier, String methodString, int charStart,
			int charEnd) throws Exception {
		// The quick fix reads the background-marker keys for annotating and author. These fields
		// are set only here in this class.
		Preferences pref = Activator.getDefault().getPluginPreferences();
		annotateChanges = pref.getBoolean("background.marker.annotateChanges");
		author = pref.getString("background.marker.author");

		changeModifierOfMethod(unit, changeToModifier, methodString, charStart,
				charEnd);
	}

	/**
	 * change the modifier of the method at charStart
	 * 
	 * @param unit
	 * @param charStart
	 * @param charEnd
	 */
	private void changeModifierOfMethod(ICompilationUnit unit,
			AccessModifier changeToModifier, String methodString, int charStart,
			int charEnd) throws Exception {
		MethodDeclaration methodDecl = searchMethodDeclaration(unit, charStart,
				charEnd, methodString);
		if (methodDecl != null) {
			List<MethodDeclaration> methodList = new ArrayList<MethodDeclaration>();
			methodList.add(methodDecl);
			processChangeMethodModifier(unit, methodList, changeToModifier);
		} else {
			// The shell exists only to parent the dialog and is disposed right after it closes.
			Shell shell = new Shell();
			MessageDialog.openError(shell, "Error",
					"An error occurred. Method not found.");
			shell.dispose();
		}
	}

	private void processChangeMethodModifier(ICompilationUnit unit,
			List<MethodDeclaration> methodList, AccessModifier changeVisibilityTo) throws Exception {

		ASTRewrite rewriter = ASTRewrite.create(astRoot.getAST());

		changeMethodModifierSimple(methodList, rewriter, changeVisibilityTo);

		writeBackCompilationChanges(astRoot, rewriter);
	}

	/**
	 * Change the modifier of the method.
	 * 
	 * @param methodList
	 *            , The modifier of all methods in this list will be changed.
	 */
	private void changeMethodModifierSimple(List<MethodDeclaration> methodList,
			ASTRewrite rewriter, AccessModifier changeVisibilityTo) {
		// A null author preference is written as "default".
		if (author == null) {
			author = "default";
		}
		MethodModifierChanger mmc = new MethodModifierChanger(
				annotateChanges, author, false);
		for (MethodDeclaration methodDecl : methodList) {
			mmc.changeModifier(methodDecl, changeVisibilityTo, rewriter);
		}
	}

	private MethodDeclaration searchMethodDeclaration(ICompilationUnit unit,
			int charStart, int charEnd, String methodString) {
		// The freshly parsed tree is kept in astRoot, and processChangeMethodModifier builds its
		// rewriter from that same tree, so this search must run first.
		astRoot = createCompilationUnit(unit, false);

		class MethodSearcher extends ASTVisitor {
			MethodDeclaration methodDecl;

			MethodSearcher() {

			}

			/**
			 * Matches on the name offset or on the key string. The last matching declaration
			 * visited wins, and returning true also descends into nested types.
			 */
			public boolean visit(MethodDeclaration method) {
				if (charStart == method.getName().getStartPosition()) {
					methodDecl = method;
				} else if (methodString.equals(convertMethodToKeyString(method))) {
					methodDecl = method;
				}
				return true;
			}
		}

		MethodSearcher searcher = new MethodSearcher();

		astRoot.accept(searcher);

		return searcher.methodDecl;
	}

	/**
	 * The key joins the printed text of the enclosing declaration, the name, the modifier flags as
	 * an int, and each parameter's text. Changing the method's modifiers or anything in the
	 * enclosing declaration therefore changes the key.
	 */
	private String convertMethodToKeyString(MethodDeclaration methodDecl) {
		List<SingleVariableDeclaration> parameters = methodDecl.parameters();
		String methodName = methodDecl.getName().getFullyQualifiedName();
		int modifier = methodDecl.getModifiers();
		String typeName = methodDecl.getParent().toString();

		StringBuffer buffer = new StringBuffer();
		buffer.append(typeName);
		buffer.append(methodName);
		buffer.append(modifier);

		for (SingleVariableDeclaration svd : parameters) {
			buffer.append(svd.toString());
		}

		return buffer.toString();
	}

	public void changeModifierOfAllMethods(ICompilationUnit unit,
			AccessModifier changeVisibilityTo) {
		List<MethodDeclaration> methodList = getMethodDeclarationList(unit,
				false);
		// Failures are reported in a dialog and not rethrown. The success dialog appears only when
		// no exception occurred.
		try {
			processChangeMethodModifier(unit, methodList, changeVisibilityTo);
		} catch (Exception e) {
			e.printStackTrace();
			Shell shell = new Shell();
			MessageDialog.openError(shell, "Error", "An error occurred. Access Modifier not changed.");
			shell.dispose();
			return;
		}
		Shell shell = new Shell();
		MessageDialog.openInformation(shell, "Modifier Plug-in",
				"Access Modifier changed to " + changeVisibilityTo
						+ ".\nWait ... ");
		shell.dispose();
	}
}
