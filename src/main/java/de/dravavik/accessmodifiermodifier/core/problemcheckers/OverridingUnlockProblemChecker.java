/*
 * Checks the opposite direction: raising a private or package-private method's visibility can make
 * existing methods in subtypes with a matching signature start overriding it. errorDueToSubtypes
 * collects one matching method per subtype and keeps those that do not already override. For each
 * kept method it walks the superclass chain from the subtype up to the declaring class, checking
 * at each step that the method would be visible there and that no class in between declares a
 * matching method. checkPreconditions runs only this subtype check and records no error.
 */
package de.dravavik.accessmodifiermodifier.core.problemcheckers;

import de.dravavik.accessmodifiermodifier.core.AccessModifier;
import de.dravavik.accessmodifiermodifier.core.MethodStatistic;
import de.dravavik.accessmodifiermodifier.core.TypeCache;
import de.dravavik.accessmodifiermodifier.core.util.DomJavaModelUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.internal.corext.dom.Bindings;

/**
 * Checks whether raising the visibility of a private or package-private method
 * makes it overridden by methods in subtypes that did not override it before.
 */
public class OverridingUnlockProblemChecker
        extends OverridingLockProblemChecker {

    public OverridingUnlockProblemChecker(final TypeCache typeCache) {
        super(typeCache);
    }

    @Override
    public boolean checkPreconditions(final MethodStatistic method, final AccessModifier changeVisibility)
            throws JavaModelException {
        return !errorDueToSubtypes(method, changeVisibility);
    }

    @Override
    protected boolean errorDueToSubtypes(final MethodStatistic method, final AccessModifier changedVisibilityTo)
            throws JavaModelException {
        // Protected and public methods are already overridable, so widening them creates no new
        // overrides.
        if (method.getOriginalVisibility().isGreaterOrEqual(AccessModifier.PROTECTED)) {
            return false;
        }
        IMethodBinding supermethod = method.getMethodDecl().resolveBinding();
        // Unlike the parent's test, private methods pass here, since private is exactly what is
        // being opened up.
        if (!couldBeOverwrittenAfterUnlock(supermethod)) {
            return false;
        }
        IType klass = DomJavaModelUtil.convertToIType(supermethod.getDeclaringClass(),
                method.getUnit().getJavaProject());

        ITypeBinding[] subtypes = typeCache.getAllSubtypeBindings(klass);
        List<IMethodBinding> methodsInSubtypesThatCouldOverride = getMethodsInSubtypesWithSubSignature(supermethod, subtypes);

        List<IMethodBinding> methodsThatNotOverrideBeforeChange = new ArrayList<>();
        // Private methods are never overridden, so every candidate is new; for package-private
        // methods only candidates not already linked by overriding count, such as methods in
        // subtypes from another package.
        if (method.getOriginalVisibility() == AccessModifier.PRIVATE) {
            methodsThatNotOverrideBeforeChange.addAll(methodsInSubtypesThatCouldOverride);
        } else if (method.getOriginalVisibility() == AccessModifier.DEFAULT_ACCESS) {
            for (IMethodBinding subMethodBind : methodsInSubtypesThatCouldOverride) {
                if (!overridesBeforeChange(supermethod, subMethodBind)) {
                    methodsThatNotOverrideBeforeChange.add(subMethodBind);
                }
            }
        }
        for (IMethodBinding subMethodBind : methodsThatNotOverrideBeforeChange) {
            // A single newly overriding method is enough to reject the change.
            if (willOverrideAfterChange(supermethod, subMethodBind, changedVisibilityTo)) {
                return true;
            }
        }
        return false;
    }

    private List<IMethodBinding> getMethodsInSubtypesWithSubSignature(
            IMethodBinding supermethod,
            ITypeBinding[] subtypes) {
        List<IMethodBinding> methodsThatCouldOverride = new ArrayList<>();
        // Adds at most one method per subtype, the first declared match.
        for (ITypeBinding subtype : subtypes) {
            IMethodBinding methodBind =
                    getMethodWithEqualSubsignatureInType(supermethod, subtype);
            if (methodBind != null) {
                methodsThatCouldOverride.add(methodBind);
            }
        }
        return methodsThatCouldOverride;
    }

    private boolean overridesBeforeChange(IMethodBinding supermethod,
                                          IMethodBinding overridingMethod) {
        IMethodBinding overriddenMethod =
                Bindings.findOverriddenMethod(overridingMethod, true);
        if (overriddenMethod != null && supermethod.isEqualTo(overriddenMethod)) {
            return true;
        }
        return false;
    }

    private boolean willOverrideAfterChange(IMethodBinding supermethod,
                                            IMethodBinding overridingMethod, AccessModifier changeTo) {
        // The package test is always on here, so visibility is checked at every step of the walk.
        return isMethodVisibleOrOverwrittenInSubtypeAfterUnlock(supermethod,
                overridingMethod.getDeclaringClass(), changeTo, true);
    }

    private boolean isMethodVisibleOrOverwrittenInSubtypeAfterUnlock(IMethodBinding supertypMethod,
                                                                     final ITypeBinding subtype, AccessModifier changeTo, boolean testPackageVisibility) {
        ITypeBinding superclass = supertypMethod.getDeclaringClass();
        // The subtype itself must see the method before the intermediate classes are considered.
        if (testPackageVisibility) {
            boolean visible =
                    testPackageVisbililtyAfterChange(superclass, subtype, changeTo);
            if (!visible) {
                return false;
            }
        }

        // walk the classes between the subtype and the declaring class
        ITypeBinding deltaSuperclass = subtype.getSuperclass();
        // If the subtype's direct superclass is the declaring class, the loop body never runs and
        // the result is true.
        while (!superclass.isEqualTo(deltaSuperclass.getTypeDeclaration())) { // a parameterized superclass is not its generic declaration
            if (testPackageVisibility) {
                boolean visible =
                        testPackageVisbililtyAfterChange(superclass, deltaSuperclass, changeTo);
                if (!visible) {
                    return false;
                }
            }
            IMethodBinding[] deltaSuperclassMethods = deltaSuperclass.getDeclaredMethods();
            for (IMethodBinding deltaSuperclassMethod : deltaSuperclassMethods) {
                // A class in between declares a matching method, so the subtype method would
                // override that method rather than the widened one.
                if (deltaSuperclassMethod.isSubsignature(supertypMethod)) {
                    return false;
                }
            }
            // Step one class up toward the declaring class.
            deltaSuperclass = deltaSuperclass.getSuperclass();
        }
        return true;
    }

    private boolean testPackageVisbililtyAfterChange(ITypeBinding supertype,
                                                     ITypeBinding subtype, AccessModifier changedTo) {
        // A private method is never visible to another type; package-private requires the same
        // package, so a supertype in package a and a subtype in package b give false, while
        // protected and public give true.
        if (changedTo == AccessModifier.PRIVATE) {
            return false;
        }
        if (changedTo == AccessModifier.DEFAULT_ACCESS
                && !supertype.getPackage()
                .isEqualTo(subtype.getPackage())) {
            return false;
        }
        return true;
    }

    private boolean couldBeOverwrittenAfterUnlock(IMethodBinding method) {
        int modifiers = method.getModifiers();
        // Private is not excluded, unlike couldBeOverwritten, because the method is about to stop
        // being private.
        return !(method.isConstructor() || Modifier.isFinal(modifiers) || Modifier.isStatic(modifiers));
    }
}
