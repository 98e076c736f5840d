package de.dravavik.accessmodifiermodifier.core.problemcheckers;

import de.dravavik.accessmodifiermodifier.core.AccessModifier;
import de.dravavik.accessmodifiermodifier.core.ClassRefactorer;
import de.dravavik.accessmodifiermodifier.core.MethodStatistic;
import de.dravavik.accessmodifiermodifier.core.TypeCache;

import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;

/**
 * Checks whether raising a method's visibility lets it take over calls that used to resolve to
 * another overload.
 */
public class OverloadingUnlockProblemChecker extends OverloadingLockProblemChecker {
	public OverloadingUnlockProblemChecker(final TypeCache typeCache) {
		super(typeCache);
	}

	@Override
	public boolean checkPreconditions(final MethodStatistic method, final AccessModifier changeVisibility) throws JavaModelException {
		final IMethodBinding methodOldAST = method.getMethodDecl().resolveBinding();

		javaProject = method.getUnit().getJavaProject();
		changedVisibilityFrom = method.getOriginalVisibility();
		changedVisibilityTo = changeVisibility;
		changedMethod = methodOldAST;

		methodOldAST.getModifiers();
		// Unlike the lock check, private methods are included, since they can be widened.
		if(!methodOldAST.isConstructor()) {
			if(methodOldAST.getParameterTypes().length == 0) {
				return true;
			}

			if(existsOverloadingProblemInSupertype() || existsOverloadingProblemInSubtype(methodOldAST)) {
				method.addError(new ClassRefactorer.ErrorLog(changeVisibility, problemMessage));
				method.setOverloadingProblems(true);
				return false;
			}
			return true;
		}
		return true;
	}

	@Override
	protected void computeProblemVisibModifierInSupertype() {
		if(changedVisibilityFrom == AccessModifier.PRIVATE) {
			minVisibProblem = AccessModifier.DEFAULT_ACCESS;
		}
		else if(changedVisibilityFrom == AccessModifier.DEFAULT_ACCESS) {
			minVisibProblem = AccessModifier.PROTECTED;
		}
		else if(changedVisibilityFrom == AccessModifier.PROTECTED) {
			minVisibProblem = AccessModifier.PUBLIC;
		}
	}

	@Override
	protected void computeProblemVisibModifierInSubtype(final ITypeBinding subclass) {
		// Computed from the current binding, so this reflects visibility before the change.
		final boolean visibleBeforeChange = isMethodVisibleInSubtype(changedMethod, subclass, true);
		
		if(changedVisibilityTo == AccessModifier.DEFAULT_ACCESS) {
			/* Es muss nur geprüft werden, ob die Methode nach der Änderung im Subtyp noch sichtbar ist
			 * (ob sie nicht durch Overriding / Hiding verdeckt wird).*/
			if(isMethodVisibleInSubtypeAfterChange(changedMethod, subclass, AccessModifier.DEFAULT_ACCESS)) {
				/* Dann kann jede Methode im Subtyp ein Problem erzeugen. */
				minVisibProblem = AccessModifier.PRIVATE;
			} else {
				/* Sonst gibt's keins, oder es ist schon aufgetreten */
				minVisibProblem = null;
			}
		} else if(changedVisibilityTo == AccessModifier.PROTECTED) {
			/* War die Methode vorher schon sichtbar, müssen nur Methoden ab protected beachtet werden. */
			if(visibleBeforeChange) {
				minVisibProblem = AccessModifier.PROTECTED;
			} else {
				if(isMethodVisibleInSubtypeAfterChange(changedMethod, subclass, AccessModifier.PROTECTED)) {
					// Every subtype method, private ones included, can now collide, because the
					// method appears there for the first time.
					minVisibProblem = AccessModifier.PRIVATE;	/* Methode wird erst durch die Änderung im Subtyp sichtbar */
				} else {
					minVisibProblem = null;
				}
			}
		} else if(changedVisibilityTo == AccessModifier.PUBLIC) {
			/* War die Methode vorher schon sichtbar, müssen nur Methoden ab der ursprünglichen
			 * Sichtbarkeit beachtet werden. */
			if(visibleBeforeChange) {
				// Call sites that already saw the method only gain access where rivals at or above
				// the original level compete.
				minVisibProblem = changedVisibilityFrom;
			} else {
				if(isMethodVisibleInSubtypeAfterChange(changedMethod, subclass, AccessModifier.PUBLIC)) {
					minVisibProblem = AccessModifier.PRIVATE;	/* Methode wird erst durch die Änderung im Subtyp sichtbar */
				} else {
					minVisibProblem = null;
				}
			}
		}
	}
}
