package de.dravavik.accessmodifiermodifier.core;

import de.dravavik.accessmodifiermodifier.Activator;
import de.dravavik.accessmodifiermodifier.core.problemcheckers.ProblemChecker;
import de.dravavik.accessmodifiermodifier.core.util.DomJavaModelUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

/**
 * Class to remove the unnessesary modifier from the selected class.
 */
public abstract class ClassRefactorer extends CompilationUnitChanger {
	protected List<MethodStatistic> statisticList;
	protected List<ProblemChecker> checkers;

	/**
	 * addErrorLog prints only message and changedVisibility; the second constructor sets just
	 * those two fields.
	 */
	public static class ErrorLog {
		String methodName;
		AccessModifier originalVisibility;
		List<IProblem> errors;
		private AccessModifier changedVisibility;
		private String message;

		public ErrorLog(String methodName, AccessModifier originalVisibility,
				AccessModifier changedVisibility,
				List<IProblem> errors) {
			this.methodName = methodName;
			this.originalVisibility = originalVisibility;
			this.changedVisibility = changedVisibility;
			this.errors = errors;
		}

		public ErrorLog(AccessModifier changedVisibility, String message) {
			this.changedVisibility = changedVisibility;
			this.message = message;
		}

	}

	protected boolean cancelChecking = false;
	protected TypeCache typeCache;

	/**
	 * Only appended to by addErrorLog, so it collects the logs of every class handled by this
	 * instance.
	 */
	protected String errorLog = "";

	protected String author;
	protected boolean analyzeMinMaxAnnotation = true;
	protected boolean annotateChanges = true;


	/**
	 * This calls an overridable method from the constructor, so subclass overrides run before the
	 * subclass's own field initializers.
	 */
	public ClassRefactorer() {
		initValuesFromPreferences();
	}

	/**
	 * Lädt Konfigurationswerte aus dem Plugin-Projekt und setzt die lokalen
	 * Variablen (siehe Doku bei Werten)
	 */
	public void initValuesFromPreferences() {
		Preferences pref = Activator.getDefault().getPluginPreferences();

		annotateChanges = pref.getBoolean("lock.annotateChanges");
		author = pref.getString("author");
	}

	/**
	 * Removes the unnessary modifiers from the given class and from its subclasses.
	 * @param type	the class to handle
	 * @param includeInnerClasses	true -> Änderungen im inneren der Klasse selbst vornehmen, ansonsten nur für seine Kindklassen
	 * @param includeSubclasses		true -> Änderungen auch in seinen sub-classes vornehmen, ansonsten nur der ausgewählten Klasse
	 * @param monitor	the progress monitor
	 * @returns new changed classes or an empty list
	 * @throws Exception
	 */
	public abstract List<IType> refactorClassHierarchy(IType type, boolean includeInnerClasses, boolean includeSubclasses, IProgressMonitor monitor) throws Exception;

	/**
	 * @param project
	 *            , the javaProject
	 * @return true if no error markers exist, false otherwise
	 */
	public static boolean checkPreconditionForRefactoring(IJavaProject project) {
		// A failure to read markers also returns false, so refactoring is refused when the error
		// state is unknown.
		try {
			List<IMarker> errorList = getErrorMarker(project);
			return errorList.isEmpty();
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * entfernt für die externe Klasse und alle ihre inneren Klassen der
	 * unnötige Modifier.
	 * 
	 * @param type
	 *            class which is selected to remove the modifiers.
	 * @param monitor
	 * @throws Exception
	 */
	protected void refactorClassAndInnerClasses(IType type, IProgressMonitor monitor)
			throws Exception {

		// Interfaces, binary types and anonymous classes are left untouched.
		if (!isTypePossibleToRefactor(type)) {
			return;
		}

		compUnit = type.getCompilationUnit();

		// Just in case something fails, it is important to restore the document
		try {
			// The document is cached before any change so that restoreDocument can undo partial
			// writes. If caching fails, the exception propagates before anything is modified.
			cacheDocument(compUnit);
		} catch (CoreException e) {
			e.printStackTrace();
			throw e;
		}

		try {
			checkClassAndInnerClasses(type, monitor);
			// A cancel during checking returns before changeVisibility, so the document is left
			// unchanged.
			if (monitor.isCanceled()) {
				return;
			}
			changeVisibility();
			addErrorLog(type);
			formatCode(type.getCompilationUnit());
		} catch (Exception e) {
			e.printStackTrace();
			restoreDocument();
			throw e;
		} catch (Error e) {
			e.printStackTrace();
			restoreDocument();
			throw e;
		}
	}

	protected void checkClassAndInnerClasses(IType type, IProgressMonitor monitor)
			throws Exception {
		if (monitor.isCanceled()) {
			return;
		}
		monitor.subTask(" check class " + type.getFullyQualifiedName());

		ICompilationUnit unit = type.getCompilationUnit();

		// Restricts the collected methods to this type and its inner types.
		MethodFilter methodSearcher = new MethodFilter();
		methodSearcher.isSearchTypeAndInnerTypes(type);

		List<MethodDeclaration> methodList = getMethodDeclarationList(unit,
				methodSearcher, true);
		// Order matters: statistics first, then a fresh cache, then checkers holding that cache.
		// Annotation limits are applied before the precondition computation and the per-method
		// checks.
		initStatistics(methodList, unit);
		initCache();
		initCheckersAccurate();

		checkMinMaxAnnotations();
		checkUnlockAnnotations();
		checkPreconditions(monitor);
		checkMethodsAccurate(monitor);
	}


	/**
	 * überprüft für jede Methode welche Sichtbarkeiten möglich bzw. gefordert sind.
	 * @param monitor
	 * @throws JavaModelException
	 */
	protected void checkPreconditions(IProgressMonitor monitor)
			throws JavaModelException {
		// On cancel, the remaining methods are left without a computed visibility.
		for (MethodStatistic method : statisticList) {
			if (monitor.isCanceled()) {
				break;
			}
			computeExtremalPossibleVisibility(method, true);
		}
	}

	/**
	 * Ermittelt die Sichtbarkeiten nach der Änderung für jede Methode.
	 * @param monitor
	 * @throws JavaModelException
	 */
	protected void checkPostconditions(IProgressMonitor monitor)
			throws JavaModelException {
		for (MethodStatistic method : statisticList) {
			if (monitor.isCanceled()) {
				break;
			}
			computeExtremalPossibleVisibility(method, false);
		}
	}

	/**
	 * Ermittelt die minimalen/maximalen Sichtbarkeiten. 
	 * Zur festlegung der Sichtbarkeiten siehe doc bei der Implementierungen.
	 * @param method
	 * @param isPrecondition
	 * @throws JavaModelException
	 */
	protected abstract void computeExtremalPossibleVisibility(
			MethodStatistic method, boolean isPrecondition)
			throws JavaModelException;

	/**
	 * Durchsucht die Methoden nach @MinAccess und @MaxAccess Annotations und
	 * beschränkt die möglichen Sichtbarkeiten entsprechend. Jede Beschränkung
	 * wird als Fehler bei der Methode vermerkt. Wird nur ausgewertet, wenn
	 * analyzeMinMaxAnnotation gesetzt ist.
	 */
	protected void checkMinMaxAnnotations() {
		if (!analyzeMinMaxAnnotation) {
			return;
		}

		for (MethodStatistic method : statisticList) {
			// A null rewriter is passed because the annotations are only read here, not rewritten.
			AnnotationProcessor annoProcessor = new AnnotationProcessor(
					method.getMethodDecl(), method.getOriginalVisibility(),
					null);
			AccessModifier maxAllowedAccess = annoProcessor
					.getMaximalAllowedAccessAnnotation();
			AccessModifier minAllowedAccess = annoProcessor
					.getMinimalAllowedAccessAnnotation();
			// überprüfe ob die ermittelten Min/Max Sichtbarkeiten durch die Annotationsbedingungen so nicht sein dürfen
			if (method.getPossibleMinVisibility().isLesser(minAllowedAccess)) {
				// MinVisibility liegt unter der durch die Annotation erlaubten, dann setze diese Visibility auf die mindestens erlaubte
				method.addError(new ErrorLog(method
						.getPossibleMinVisibility(),
						"durch @MinAccess Annotation Beschränkung auf "
								+ minAllowedAccess));
				method.setPossibleMinVisibility(minAllowedAccess);
			}
			if (method.getPossibleMaxVisibility().isGreater(maxAllowedAccess)) {
				// MaxVisibility liegt über der durch die Annotation erlaubten, dann setze diese Visibility auf die maximal erlaubte
				method.addError(new ErrorLog(method
						.getPossibleMaxVisibility(),
						"durch @MaxAccess Annotation Beschränkung auf "
								+ maxAllowedAccess));
				method.setPossibleMaxVisibility(maxAllowedAccess);
			}
		}
	}

	/**
	 * Ermittelt, welche Sichtbarkeiten bei den KeyMethoden/Calls der Locks/Unlocks eingehalten werden müssen
	 */
	protected void checkUnlockAnnotations() {
		// zur Zeit keine Lock/Unlock Annotations im AccessModifier Markers auswerten
	}



	/**
	 * erstellt die einzelnen Prüfer die zum veringern der Sichtbarkeit von
	 * Methoden notwendig sind. Es bleibt dem Unterklassen überlassen, die Prüfer, die vor den Änderungen benötigt werden, zu erstellen
	 */
	protected abstract void initCheckersAccurate();

	/**
	 * Erstellt einen neuen Typ-Cache
	 * 
	 * @throws JavaModelException
	 */
	protected void initCache() throws JavaModelException {
		// A new cache per run means type data from an earlier unit is never reused.
		this.typeCache = new TypeCache();
	}

	protected void initStatistics(List<MethodDeclaration> methodList,
			ICompilationUnit unit) {
		// Replaces any earlier list, with one entry per declaration in methodList order.
		statisticList = new ArrayList<MethodStatistic>();

		for (MethodDeclaration methodDeclaration : methodList) {
			MethodStatistic methodSt = new MethodStatistic(methodDeclaration);
			methodSt.setUnit(unit);
			IMethodBinding binding = methodDeclaration.resolveBinding();
			methodSt.setOriginalVisibility(DomJavaModelUtil
					.getAccessModifier(binding));
			statisticList.add(methodSt);
		}
	}


	/**
	 * checks if type is a class from source that is not anonymous
	 * 
	 * @param type
	 *            the type to check
	 * @return true if the type is a non-binary, non-anonymous class, false
	 *         otherwise
	 * @throws JavaModelException
	 *             if something went wrong in the java modell.
	 */
	protected boolean isTypePossibleToRefactor(IType type)
			throws JavaModelException {
		if (type.isClass() && !type.isBinary()) {
			if (type.isAnonymous()) {
				return false;
			}
			return true;
		}
		return false;
	}

	protected void checkMethodsAccurate(IProgressMonitor monitor)
			throws Exception {
		for (MethodStatistic method : statisticList) {
			if (monitor.isCanceled()) {
				break;
			}

			checkMethodAccurate(method);
		}
	}

	protected abstract void checkMethodAccurate(MethodStatistic method)
			throws Exception;



	/**
	 * @param javaProject
	 *            the javaProject to check
	 * @return a list with all markers for compile errors
	 * @throws CoreException
	 *             if something went wrong
	 */
	protected static List<IMarker> getErrorMarker(IJavaProject javaProject)
			throws CoreException {
		IProject project = (IProject) javaProject.getCorrespondingResource();
		IMarker[] problemMarkers = project.findMarkers(
				"org.eclipse.jdt.core.problem", true, IResource.DEPTH_INFINITE);
		List<IMarker> errorMarkerList = new ArrayList<IMarker>();
		for (IMarker marker : problemMarkers) {
			// Only markers at SEVERITY_ERROR or above count; warnings and infos do not block
			// refactoring.
			int severity = (Integer) marker
					.getAttribute(IMarker.SEVERITY);
			if (severity >= IMarker.SEVERITY_ERROR) {
				errorMarkerList.add(marker);
			}
		}
		return errorMarkerList;
	}

	protected abstract void changeVisibility() throws Exception;

	protected void removeUnnecessaryImportDeclarations(ICompilationUnit unit) throws Exception {
		// The unit is parsed again rather than reusing astRoot, so the rewrite is based on the
		// unit's current content after earlier writes.
		CompilationUnit astRootNEW = createCompilationUnit(unit, false);
		ASTRewrite rewriter = ASTRewrite.create(astRootNEW.getAST());
		AnnotationProcessor.removeUnnecessaryImportDeclarations(astRootNEW, rewriter);
		writeBackCompilationChanges(astRootNEW, rewriter);
	}

	protected abstract boolean isLock();

	protected void printErrorLog() {

	}

	public String getErrorLog() {
		return errorLog;
	}

	/**
	 * Header and footer are appended for every class, even when no method has errors.
	 */
	protected void addErrorLog(IType type) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("\nLock-Log: \n--------------\n");
		buffer.append("for class : " + type.getFullyQualifiedName());
		for (MethodStatistic method : statisticList) {
			if (method.errorList == null || method.errorList.isEmpty()) {
				continue; // Method has no error to show
			}
			buffer.append("\n beim Versuch die Sichbarkeit der Methode "
					+ DomJavaModelUtil.getReadableString(method.getMethodDecl())
					+ "\n");
			buffer.append("     zu ändern (von "
					+ method.getOriginalVisibility() + "), traten folgende Fehler auf:\n");
			for (ErrorLog errorLog :
					method.errorList) {
				buffer.append("       - " + errorLog.message + " (nach "
						+ errorLog.changedVisibility + ")" + "\n");
			}
		}
		buffer.append("--------------\n");
		errorLog += buffer.toString();
	}

	/**
	 * Remove all methods and unit annotations, which are added by the plugin.
	 * 
	 * @param unit
	 * @throws Exception
	 */
	public void removePluginAnnotations(ICompilationUnit unit) throws Exception {
		List<MethodDeclaration> methodList = getMethodDeclarationList(unit,
				false);
		ASTRewrite rewriter =  ASTRewrite.create(astRoot.getAST());
		for (MethodDeclaration methodDecl : methodList) {
			AnnotationProcessor annoProcessor = new AnnotationProcessor(
					methodDecl, null, rewriter);
			annoProcessor.removeLocksAndUnlocksAnnotations();
		}
		writeBackCompilationChanges(astRoot, rewriter);
	}
}
