package de.dravavik.accessmodifiermodifier.core;

import de.dravavik.accessmodifiermodifier.Activator;
import de.dravavik.accessmodifiermodifier.core.problemcheckers.MethodReferencesChecker;
import de.dravavik.accessmodifiermodifier.core.problemcheckers.OverloadingLockProblemChecker;
import de.dravavik.accessmodifiermodifier.core.problemcheckers.OverridingLockProblemChecker;
import de.dravavik.accessmodifiermodifier.core.problemcheckers.ProblemChecker;
import de.dravavik.accessmodifiermodifier.core.util.DomJavaModelUtil;
import de.dravavik.accessmodifiermodifier.core.util.SearchHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

/**
 * This class provides some functions to refactor a Java class in order to lock its methods, i.e. to narrow their access as far as
 * possible without introducing problems (the public refactoring method is {@link #refactorClassHierarchy}).
 * <p>
 * <i>The actual modification is performed by this class (by using {@link MethodModifierChanger}) while the indications whether a method
 * can be locked ({@link #computeExtremalPossibleVisibility} and {@link #checkMethodAccurate}) are given by the
 * {@link ProblemChecker}s and by building the project.
 */
public class ClassLock extends ClassRefactorer {

	/**
	 * [from][to] (ordinals of {@link AccessModifier}): a method may be locked from the one visibility to the other (options "from ... to ...")
	 */
	protected boolean[][] considerFromTo;
	/**
	 * lock a method only if it has been unlocked (it has an @AccessUnlock annotation)
	 */
	protected boolean lockOnlyAfterUnlock;
	/**
	 * the unlock must be by an author that matches {@link #authorAsRegularExpression}
	 */
	protected boolean lockOnlyIfSameAuthor;
	/**
	 * the visibility after the lock must not be lesser than before the unlock
	 */
	protected boolean minVisibilityIsVisibilityBeforeUnlock;
	protected String authorAsRegularExpression;

	@Override
	public void initValuesFromPreferences() {
		super.initValuesFromPreferences();
		Preferences pref = Activator.getDefault().getPluginPreferences();
		considerFromTo = new boolean[4][4];
		int publicAccess = AccessModifier.PUBLIC.ordinal(), protectedAccess = AccessModifier.PROTECTED.ordinal();
		int defaultAccess = AccessModifier.DEFAULT_ACCESS.ordinal(), privateAccess = AccessModifier.PRIVATE.ordinal();
		considerFromTo[publicAccess][protectedAccess] = pref.getBoolean("lock.considerFromPublicToProtected");
		considerFromTo[publicAccess][defaultAccess] = pref.getBoolean("lock.considerFromPublicToDefault");
		considerFromTo[publicAccess][privateAccess] = pref.getBoolean("lock.considerFromPublicToPrivate");
		considerFromTo[protectedAccess][defaultAccess] = pref.getBoolean("lock.considerFromProtectedToDefault");
		considerFromTo[protectedAccess][privateAccess] = pref.getBoolean("lock.considerFromProtectedToPrivate");
		considerFromTo[defaultAccess][privateAccess] = pref.getBoolean("lock.considerFromDefaultToPrivate");
		lockOnlyAfterUnlock = pref.getBoolean("lock.lockOnlyAfterUnlock");
		lockOnlyIfSameAuthor = pref.getBoolean("lock.lockOnlyAfterUnlock.lockOnlyIfSameAuthor");
		authorAsRegularExpression = pref.getString("author.search.AsRegularExpression");
		minVisibilityIsVisibilityBeforeUnlock = pref.getBoolean("lock.lockOnlyAfterUnlock.minVisibilityIsVisibilityBeforeUnlock");
	}

	/**
	 * Stops the checking of the remaining methods (used by the background checking).
	 */
	public void cancelChecking() {
		cancelChecking = true;
	}

	@Override
	public List<IType> refactorClassHierarchy(IType type, boolean lockSuperclasses, boolean lockSubclasses, IProgressMonitor monitor) throws Exception {
		List<IType> allRefactoredTypes = new ArrayList<>();
		if (!isTypePossibleToRefactor(type)) {
			return allRefactoredTypes;
		}
		if (lockSuperclasses) {
			// from the root of the hierarchy down to the direct superclass
			for (IType supertype : SearchHelper.getSuperTypesInDescendingOrder(type, false)) {
				allRefactoredTypes.add(supertype);
				refactorClassAndInnerClasses(supertype, monitor);
			}
		}
		allRefactoredTypes.add(type);
		refactorClassAndInnerClasses(type, monitor);
		if (lockSubclasses) {
			// from the direct subclasses down to the leaves
			for (IType subtype : SearchHelper.getSubtypesInDescendingOrder(type)) {
				allRefactoredTypes.add(subtype);
				refactorClassAndInnerClasses(subtype, monitor);
			}
		}
		return allRefactoredTypes;
	}

	/**
	 * Creates the checkers for narrowing the visibility of methods.
	 */
	protected void initCheckersInaccurate() {
		checkers = new ArrayList<>();
		checkers.add(new OverridingLockProblemChecker(typeCache));
		checkers.add(new OverloadingLockProblemChecker(typeCache));
		checkers.add(new MethodReferencesChecker(typeCache));
	}

	@Override
	protected void initCheckersAccurate() {
		initCheckersInaccurate();
	}

	/**
	 * With lockOnlyAfterUnlock, a method that has not been unlocked (by the author, with lockOnlyIfSameAuthor) keeps its
	 * visibility; with minVisibilityIsVisibilityBeforeUnlock it is not locked below its visibility before the (author's or
	 * first) unlock.
	 */
	@Override
	protected void checkUnlockAnnotations() {
		if (!lockOnlyAfterUnlock) {
			return;
		}
		for (MethodStatistic method : statisticList) {
			AnnotationProcessor annoProcessor = new AnnotationProcessor(method.getMethodDecl(), method.getOriginalVisibility(), null);
			AccessModifier visibilityBeforeUnlock = lockOnlyIfSameAuthor
					? annoProcessor.getAccessModifierBeforeUnlock(authorAsRegularExpression)
					: annoProcessor.getAccessModifierBeforeFirstUnlock();
			// an unlock always starts below public, so public means: no (matching) unlock
			if (visibilityBeforeUnlock == AccessModifier.PUBLIC) {
				method.setPossibleMinVisibility(method.getOriginalVisibility());
			} else if (minVisibilityIsVisibilityBeforeUnlock && method.getPossibleMinVisibility().isLesser(visibilityBeforeUnlock)) {
				method.setPossibleMinVisibility(visibilityBeforeUnlock);
			}
		}
	}

	/**
	 * The main method of a program keeps its visibility, as in the background checking ({@link ClassLockMarker}).
	 */
	@Override
	protected void checkPreconditions(IProgressMonitor monitor) throws JavaModelException {
		for (MethodStatistic method : statisticList) {
			if (DomJavaModelUtil.isMainMethod(method.getMethodDecl().resolveBinding())) {
				method.setPossibleMinVisibility(method.getOriginalVisibility());
			}
		}
		super.checkPreconditions(monitor);
	}

	@Override
	protected void computeExtremalPossibleVisibility(MethodStatistic methodSt, boolean checkPreconditions) throws JavaModelException {
		/**
		 * Iterate from the least accessible visibility up to the original one, let all checkers test each visibility and keep the
		 * first one that none of them rejects.
		 */
		boolean checkResult;
		AccessModifier changedVisibility = methodSt.getPossibleMinVisibility();
		while (changedVisibility.isLesser(methodSt.getOriginalVisibility())) {
			checkResult = true;
			for (ProblemChecker checker : checkers) {
				boolean condition;
				if (checkPreconditions) {
					condition = checker.checkPreconditions(methodSt, changedVisibility);
				} else {
					condition = checker.checkPostconditions(methodSt, changedVisibility);
				}
				if (!condition) {
					checkResult = false;
					break;
				}
			}
			if (checkResult) {
				methodSt.setPossibleMinVisibility(changedVisibility);
				return;
			}
			changedVisibility = changedVisibility.getNextGreater();
		}
		methodSt.setPossibleMinVisibility(methodSt.getOriginalVisibility());
	}

	@Override
	protected void checkMethodAccurate(MethodStatistic method) throws Exception {
		MethodModifierChanger mmc = new MethodModifierChanger(false, author, false);

		ASTRewrite rewriter;
		boolean visibilityChanged;
		/**
		 * Iterate from the least accessible visibility up to the original one, simulate each change, build the project and undo the
		 * change again; keep the least accessible visibility that compiles without errors.
		 */
		AccessModifier changedVisibility = method.getPossibleMinVisibility();
		while (changedVisibility.isLesser(method.getOriginalVisibility())) {
			// Problem check with compiler integration and undo the change
			rewriter = ASTRewrite.create(astRoot.getAST());
			visibilityChanged = mmc.lockMethod(method.getMethodDecl(), changedVisibility, rewriter);
			if (!visibilityChanged) {
				break;
			}
			writeBackToCheckAccessModifierChange(astRoot, rewriter);
			/* Construct list of errors; when the list is empty compilation was successfully */
			IJavaProject javaProject = method.getUnit().getJavaProject();
			IProject p = ((IProject) javaProject.getCorrespondingResource());
			p.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
			List<IMarker> errorMarkers = getErrorMarker(javaProject);

			// Undo the refactoring to find new modifier access setting
			undoChanges(astRoot);
			if (errorMarkers.isEmpty()) {
				/* No Problems - visibility is okay */
				method.setPossibleMinVisibility(changedVisibility);
				return;
			}
			changedVisibility = changedVisibility.getNextGreater();
		}
		method.setPossibleMinVisibility(method.getOriginalVisibility());
	}

	@Override
	protected void changeVisibility() throws Exception {
		MethodModifierChanger mmc = new MethodModifierChanger(annotateChanges, author, false);

		ASTRewrite rewriter = ASTRewrite.create(astRoot.getAST());
		for (MethodStatistic method : statisticList) {
			method.setPossibleMinVisibility(getLockVisibility(method));
			if (!method.canChangeVisibilityIfLocking()) {
				continue;
			}
			mmc.changeModifier(method.getMethodDecl(), method.getPossibleMinVisibility(), rewriter);
		}
		writeBackCompilationChanges(astRoot, rewriter);
		if (statisticList.size() >= 1) {
			removeUnnecessaryImportDeclarations(statisticList.get(0).getUnit());
		}
	}

	/**
	 * From the possible minimal visibility upwards, the first visibility below the original one that the options
	 * "from ... to ..." allow; otherwise the original visibility.
	 */
	private AccessModifier getLockVisibility(MethodStatistic method) {
		AccessModifier original = method.getOriginalVisibility();
		for (AccessModifier lockVisibility = method.getPossibleMinVisibility(); lockVisibility.isLesser(original); lockVisibility = lockVisibility.getNextGreater()) {
			if (considerFromTo[original.ordinal()][lockVisibility.ordinal()]) {
				return lockVisibility;
			}
		}
		return original;
	}

	@Override
	protected boolean isLock() {
		return true;
	}
}
