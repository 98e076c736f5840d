package de.dravavik.accessmodifiermodifier.core;

import de.dravavik.accessmodifiermodifier.Activator;
import de.dravavik.accessmodifiermodifier.core.problemcheckers.OverloadingUnlockProblemChecker;
import de.dravavik.accessmodifiermodifier.core.problemcheckers.OverridingUnlockProblemChecker;
import de.dravavik.accessmodifiermodifier.core.problemcheckers.ProblemChecker;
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
 * This class provides some functions to refactor a Java class in order to unlock its methods, i.e. to widen their access as far as
 * possible without introducing problems (the public refactoring method is {@link #refactorClassHierarchy}).
 * <p>
 * <i>The actual modification is performed by this class (by using {@link MethodModifierChanger}) while the indications whether a method
 * can be unlocked ({@link #computeExtremalPossibleVisibility} and {@link #checkMethodAccurate}) are given by the
 * {@link ProblemChecker}s and by building the project.
 */
public class ClassUnlock extends ClassRefactorer {


    /**
     * Runs after the inherited preferences are read; annotateChanges is used only for the final
     * write in changeVisibility, never for the trial writes.
     */
    @Override
    public void initValuesFromPreferences() {
        super.initValuesFromPreferences();
        Preferences pref = Activator.getDefault().getPluginPreferences();
        annotateChanges = pref.getBoolean("unlock.annotateChanges");
        author = pref.getString("author");
    }

    /**
     * Subtypes are processed before the type and supertypes after it. Java forbids an override
     * from having weaker access than the method it overrides, so subtype methods get the chance to
     * widen before a supertype method does.
     */
    @Override
    public List<IType> refactorClassHierarchy(IType type, boolean refactorSuperclasses, boolean refactorSubclasses, IProgressMonitor monitor) throws Exception {
        List<IType> allRefactoredTypes = new ArrayList<>();
        // If the root type cannot be refactored, nothing is done and the list is empty; its
        // subtypes and supertypes are not visited either.
        if (!isTypePossibleToRefactor(type)){
            return allRefactoredTypes;
        }
        if (refactorSubclasses){
            IType[] subtypes = SearchHelper.getSubtypesInPostorder(type);
            for (IType subtype : subtypes) {
                // Each type is added before it is refactored, so the result lists types in
                // processing order even if a later type throws.
                allRefactoredTypes.add(subtype);
                refactorClassAndInnerClasses(subtype, monitor);
            }
        }
        allRefactoredTypes.add(type);
        refactorClassAndInnerClasses(type, monitor);
        if (refactorSuperclasses){
            IType[] supertypes = SearchHelper.getSuperTypesInDescendingOrder(type, false);
            // Walks the supertype array from its last entry back to its first.
            for (int i = supertypes.length - 1; i >= 0; i--) {
                allRefactoredTypes.add(supertypes[i]);
                refactorClassAndInnerClasses(supertypes[i], monitor);
            }
        }
        return allRefactoredTypes;
    }

    @Override
    protected void initCheckersAccurate() {
        checkers = new ArrayList<>();
        checkers.add(new OverridingUnlockProblemChecker(typeCache));
        checkers.add(new OverloadingUnlockProblemChecker(typeCache));
    }

    /**
     * Tries candidate visibilities from the possible maximum down, one step at a time. The first
     * candidate that every checker accepts is stored. A checker that rejects stops the others for
     * that candidate. If nothing is accepted, the original visibility is stored.
     */
    @Override
    protected void computeExtremalPossibleVisibility(MethodStatistic methodSt, boolean checkPreconditions) throws JavaModelException {
        /**
         * Iterate from the most accessible visibility back to the original one, let all checkers test each visibility and keep the
         * first one that none of them rejects.
         */
        boolean checkResult;
        AccessModifier changedVisibility = methodSt.getPossibleMaxVisibility();
        // The original visibility itself is never checked; it is the fallback after the loop.
        while(changedVisibility.isGreater(methodSt.getOriginalVisibility())){
            checkResult = true;
            for (ProblemChecker checker : checkers) {
                boolean  condition;
                if (checkPreconditions){
                    condition = checker.checkPreconditions(methodSt, changedVisibility);
                } else {
                    condition = checker.checkPostconditions(methodSt, changedVisibility);
                }
                if (!condition){
                    checkResult = false;
                    break;
                }
            }
            if (checkResult){
                methodSt.setPossibleMaxVisibility(changedVisibility);
                return;
            }
            changedVisibility = changedVisibility.getNextLesser();
        }
        methodSt.setPossibleMaxVisibility(methodSt.getOriginalVisibility());
    }

    /**
     * Each candidate costs a real write to the file, an incremental build and an undo. The source
     * on disk is therefore modified while this runs.
     */
    @Override
    protected void checkMethodAccurate(MethodStatistic method) throws Exception {
        MethodModifierChanger mmc = new MethodModifierChanger(false, author, false);

        ASTRewrite rewriter;
        boolean visibilityChanged;
        /**
         * Iterate from the most accessible visibility back to the original one, simulate each change, build the project and undo the
         * change again; keep the most accessible visibility that compiles without errors.
         */
        AccessModifier changedVisibility = method.getPossibleMaxVisibility();
        while(changedVisibility.isGreater(method.getOriginalVisibility())){
            // Problem check with compiler integration and undo the change
            rewriter = ASTRewrite.create(astRoot.getAST());
            visibilityChanged = mmc.unlockMethod(method.getMethodDecl(), changedVisibility, rewriter);
            // Leads to the fallback to the original visibility below.
            if (! visibilityChanged){
                // i.e. visibility is original visibility which has not been changed - no need to check
                break;
            }
            writeBackToCheckAccessModifierChange(astRoot, rewriter);
            /* Construct list of errors; when the list is empty compilation was successfully */
            IJavaProject javaProject = method.getUnit().getJavaProject();
            IProject p = ((IProject)javaProject.getCorrespondingResource());
            // Must follow the write-back so the builder compiles the modified source; the error
            // markers are read afterwards.
            p.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
            List<IMarker> errorMarkers = getErrorMarker(javaProject);

            // Undo the refactoring to find new modifier access setting
            undoChanges(astRoot);
            if (errorMarkers.isEmpty()){
                /* No Problems - visibility is okay */
                method.setPossibleMaxVisibility(changedVisibility);
                return;
            }

            changedVisibility = changedVisibility.getNextLesser();
        }
        method.setPossibleMaxVisibility(method.getOriginalVisibility());
    }

    @Override
    protected void changeVisibility() throws Exception {
        MethodModifierChanger mmc = new MethodModifierChanger(annotateChanges, author, false);

        // One rewriter collects all method changes, so the file is written once.
        ASTRewrite rewriter = ASTRewrite.create(astRoot.getAST());
        for (MethodStatistic method : statisticList) {
            if (!method.canChangeVisibilityIfUnlocking()){
                continue;
            }
            mmc.changeModifier(method.getMethodDecl(), method.getPossibleMaxVisibility(), rewriter);
        }
        writeBackCompilationChanges(astRoot, rewriter);
        try {
            // All entries are taken to share the unit of the first one; an empty list skips the
            // import cleanup.
            if (statisticList.size() >= 1){
                removeUnnecessaryImportDeclarations(statisticList.get(0).getUnit());
            }
        } catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    @Override
    protected boolean isLock() {
        return false;
    }

}
