/*
 * Decides whether lowering a method's visibility would break an overriding relationship, either
 * with the superclass or interface method it overrides or with subtype methods that override it.
 * checkPreconditions runs the supertype check and then the subtype check, and records an ErrorLog
 * carrying the current problemMessage on the first failure. getMinimalPossibleVisibility runs the
 * same two checks for each narrower level in turn. Both checks write problemMessage as a side
 * effect, so this field is instance state that carries over between calls, and subtype lookups go
 * through the shared TypeCache.
 */
package de.dravavik.accessmodifiermodifier.core.problemcheckers;

import de.dravavik.accessmodifiermodifier.core.AccessModifier;
import de.dravavik.accessmodifiermodifier.core.ClassRefactorer;
import de.dravavik.accessmodifiermodifier.core.MethodStatistic;
import de.dravavik.accessmodifiermodifier.core.TypeCache;
import de.dravavik.accessmodifiermodifier.core.util.DomJavaModelUtil;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.internal.corext.dom.Bindings;

public class OverridingLockProblemChecker implements ProblemChecker {

    protected TypeCache typeCache;
    /**
     * Default text, replaced by the checks whenever they detect a specific cause.
     */
    protected String problemMessage = "Problem durch Überschreiben möglich";

    public OverridingLockProblemChecker(final TypeCache typeCache) {
        this.typeCache = typeCache;
    }

    @Override
    public boolean checkPreconditions(final MethodStatistic method, final AccessModifier changeVisibility)
            throws JavaModelException {
        // The DOM binding is needed because overriding is resolved through JDT bindings rather
        // than source text.
        IMethodBinding methodBind = method.getMethodDecl().resolveBinding();
        // The supertype check runs first, so a method that fails both reports the supertype
        // message.
        if (errorDueToSupertype(methodBind, changeVisibility)) {
            method.addError(new ClassRefactorer.ErrorLog(changeVisibility, problemMessage));
            return false;
        }
        if (errorDueToSubtypes(method, changeVisibility)) {
            method.addError(new ClassRefactorer.ErrorLog(changeVisibility, problemMessage));
            return false;
        }
        return true;
    }

    @Override
    public boolean checkPostconditions(final MethodStatistic method, final AccessModifier changeVisibility)
            throws JavaModelException {
        // Every check is done before the change, so nothing is left to verify afterwards.
        return true;
    }

    /**
     * Calculates the minimal possible visibility level for this method without
     * causing a problem.
     * <p>
     * The levels are tried from protected down to private; the search stops at
     * the first level that causes a problem with a supertype or a subtype.
     *
     * @param method
     * @return the minimal possible visibility level for the method that does
     * not cause an overriding problem.
     * @throws JavaModelException
     */
    public AccessModifier getMinimalPossibleVisibility(final MethodStatistic method) throws JavaModelException {
        // Ordered from widest to narrowest, so the break below leaves minimalVisib at the last
        // level that passed. For example, if PROTECTED passes and DEFAULT_ACCESS fails, the result
        // is PROTECTED; if PROTECTED already fails, the result stays PUBLIC.
        AccessModifier[] modifierSequence = {AccessModifier.PROTECTED, AccessModifier.DEFAULT_ACCESS,
                AccessModifier.PRIVATE};
        final IMethodBinding methodBind = method.getMethodDecl().resolveBinding();
        AccessModifier minimalVisib = AccessModifier.PUBLIC;
        for (AccessModifier changedVisibility : modifierSequence) {
            if (errorDueToSupertype(methodBind, changedVisibility) || errorDueToSubtypes(method, changedVisibility)) {
                break;
            }
            minimalVisib = changedVisibility;
        }
        return minimalVisib;
    }

    /*
     * An implemented interface method is always a violation; for an overridden
     * method there is no violation if this.visib >= overriden.visib, otherwise
     * violation.
     */
    protected boolean errorDueToSupertype(final IMethodBinding method, final AccessModifier changedVisibilityTo) {
        // The loop below replaces this result with the last match found in a directly implemented
        // interface, so an interface method takes precedence and triggers the interface error.
        IMethodBinding overriddenMethod = Bindings.findOverriddenMethod(method, true);
        ITypeBinding[] interfaces = method.getDeclaringClass().getInterfaces();
        for (ITypeBinding anInterface : interfaces) {
            IMethodBinding implementedMethod = Bindings.findOverriddenMethodInHierarchy(anInterface, method);
            if (implementedMethod != null) {
                overriddenMethod = implementedMethod;
            }
        }
        if (overriddenMethod != null) {
            // Implementing an interface method blocks every narrowing, even to PROTECTED, because
            // interface methods are public.
            if (overriddenMethod.getDeclaringClass().isInterface()) {
                problemMessage = "Methode implementiert eine " + "Methode eines Interfaces.";
                return true;
            }
            AccessModifier visibOverriddenMethod = DomJavaModelUtil.getAccessModifier(overriddenMethod);
            // Example: the overridden method is protected; changing to DEFAULT_ACCESS is lesser
            // and fails, while changing to PROTECTED passes.
            if (changedVisibilityTo.isLesser(visibOverriddenMethod)) {
                problemMessage = "Die Sichtbarkeit einer überschriebenen Methode ist geringer.";
                return true;
            }
        }
        return false;
    }

    /*
     * Detects whether lowering the visibility breaks methods in subtypes that
     * override this method.
     */
    protected boolean errorDueToSubtypes(final MethodStatistic method, final AccessModifier changedVisibilityTo)
            throws JavaModelException {
        IMethodBinding methodBind = method.getMethodDecl().resolveBinding();
        // TypeCache looks up subtypes by IType, so the binding of the declaring class is converted
        // first.
        final IType klass = DomJavaModelUtil.convertToIType(methodBind.getDeclaringClass(),
                method.getUnit().getJavaProject());

        // Constructors and final, private or static methods have no overriders, so there is
        // nothing to break.
        if (!couldBeOverwritten(methodBind)) {
            return false;
        }
        if (changedVisibilityTo == AccessModifier.PRIVATE) {
            // The language rejects private abstract methods, so an abstract method can never
            // become private.
            if (Modifier.isAbstract(methodBind.getModifiers())) {
                problemMessage = "Methode ist abstract.";
                return true;
            }
            // Going private fails as soon as any subtype overrides this method, because private
            // methods are never overridden.
            ITypeBinding[] subtypesDecl = typeCache.getAllSubtypeBindings(klass);
            if (computeOverridingMethodsMakeProblem(subtypesDecl, methodBind, changedVisibilityTo)) {
                problemMessage = "Methode darf nicht private gesetzt werden, "
                        + "da sie in Subklassen überschrieben wird.";
                return true;
            }

        } else if (changedVisibilityTo == AccessModifier.DEFAULT_ACCESS) {
            // Going package-private fails only when an overriding subtype method would stop
            // overriding after the change.
            ITypeBinding[] subtypesDecl = typeCache.getAllSubtypeBindings(klass);
            if (computeOverridingMethodsMakeProblem(subtypesDecl, methodBind, changedVisibilityTo)) {
                return true;
            }
        } else if (changedVisibilityTo == AccessModifier.PROTECTED) {
            return false; // all other cases in this.visibility = protected are no problem.
        }
        return false;
    }

    protected boolean computeOverridingMethodsMakeProblem(final ITypeBinding[] subtypes, final IMethodBinding method,
                                                          final AccessModifier accessChangedTo) {
        // A subtype counts only when its matching method really overrides this exact method and
        // would no longer do so after the change; the loop returns on the first such subtype.
        for (ITypeBinding subtype : subtypes) {
            final IMethodBinding subMethodBind = getMethodWithEqualSubsignatureInType(method, subtype);
            if (subMethodBind != null) {
                final IMethodBinding overriddenMethod = Bindings.findOverriddenMethod(subMethodBind, true);
                if (overriddenMethod != null && method.isEqualTo(overriddenMethod)
                        && !couldMethodBeOverriddenInSubtypeAfterChange(method, subMethodBind.getDeclaringClass(),
                            accessChangedTo)) {
                    return true; // every overriding subtype is checked, not only the first
                }
            }
        }
        return false;
    }

    /**
     * Only methods declared in the subtype itself are searched, not inherited ones, and the first
     * match is returned.
     */
    protected static IMethodBinding getMethodWithEqualSubsignatureInType(final IMethodBinding supermethod,
                                                                         final ITypeBinding subtype) {
        for (IMethodBinding subMethodBind : subtype.getDeclaredMethods()) {
            if (supermethod.isSubsignature(subMethodBind)) {
                return subMethodBind;
            }
        }
        return null;
    }

    /**
     * Answers whether an override in the given subtype survives the change: never for PRIVATE, for
     * DEFAULT_ACCESS only if OverloadingLockProblemChecker does not consider the method hidden
     * from the subtype, and always otherwise.
     */
    private boolean couldMethodBeOverriddenInSubtypeAfterChange(final IMethodBinding supertypMethod,
                                                                final ITypeBinding subtype, final AccessModifier accessChangedTo) {
        if (accessChangedTo == AccessModifier.PRIVATE) {
            return false; //private methods are not overridden
        }
        if (accessChangedTo == AccessModifier.DEFAULT_ACCESS) {
            return !OverloadingLockProblemChecker.isHiddenIfChangeToDefault(supertypMethod, subtype);
        }
        return true; // public and protected methods stay overridable
    }

    protected boolean couldBeOverwritten(final IMethodBinding method) {
        int modifiers = method.getModifiers();
        // False for constructors and for final, private or static methods, true otherwise.
        return !(method.isConstructor() || Modifier.isFinal(modifiers) || Modifier.isPrivate(modifiers) || Modifier
                .isStatic(modifiers));
    }

    /**
     * Same search as computeOverridingMethodsMakeProblem but without the visibility test: true if
     * any subtype declares a method that overrides this one.
     */
    static boolean isOverriddenInSubtypes(final ITypeBinding[] subtypes, final IMethodBinding method) {
        for (ITypeBinding subtype : subtypes) {
            final IMethodBinding subMethodBind = getMethodWithEqualSubsignatureInType(method, subtype);
            if (subMethodBind != null) {
                final IMethodBinding overriddenMethod = Bindings.findOverriddenMethod(subMethodBind, true);
                if (overriddenMethod != null && method.isEqualTo(overriddenMethod)) {
                    return true;
                }
            }
        }
        return false;
    }
}
