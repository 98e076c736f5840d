/*
 * Decides whether lowering a method's visibility to a given modifier would break any of its
 * references. It searches the method's Java project for references and keeps only accurate
 * matches. Each match is wrapped in a MethodInvocInfo, then refined by walking the referencing
 * compilation unit's AST, which records the receiver type or drops references that resolve to
 * another method. The search results, the method binding and the declaring type's subtypes are
 * cached in fields and reused while the same binding is checked again. canVisibilityChangedTo then
 * tests every remaining reference against the target modifier.
 */
package de.dravavik.accessmodifiermodifier.core.problemcheckers;

import de.dravavik.accessmodifiermodifier.core.AccessModifier;
import de.dravavik.accessmodifiermodifier.core.MethodStatistic;
import de.dravavik.accessmodifiermodifier.core.TypeCache;
import de.dravavik.accessmodifiermodifier.core.util.DomJavaModelUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.jdt.core.search.SearchParticipant;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jdt.core.search.SearchRequestor;

/**
 * Checks whether all references to a method stay valid after its visibility
 * has been changed.
 */
public class MethodReferencesChecker implements ProblemChecker {

	/**
	 * References to the method held in changedMethod; createInfos rebuilds this list and
	 * checkReferenceAccurate prunes it.
	 */
	private List<MethodInvocInfo> methodInvocations = new ArrayList<MethodInvocInfo>();

	/**
	 * Binding whose references are cached; null until the first check, and the cache key compared
	 * in hasOnlyValidReferences.
	 */
	private IMethodBinding changedMethod;
	private TypeCache typeCache;
	/**
	 * All subtypes of the changed method's declaring type, read only by the protected check.
	 */
	private IType[] subtypes;
	/**
	 * When true, search results are refined against the AST before any visibility test runs.
	 */
	private boolean checkAccurate = true;

	public MethodReferencesChecker(TypeCache typeCache) {
		this.typeCache = typeCache;
	}

	/**
	 * Any exception from the check, checked or not, is printed and turns into a failed
	 * precondition (false).
	 */
	public boolean checkPreconditions(MethodStatistic method,
			AccessModifier changeVisibility) throws JavaModelException {
		try {
			return hasOnlyValidReferences(method, changeVisibility);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * References are judged entirely before the change, so nothing is left to verify afterwards.
	 */
	public boolean checkPostconditions(MethodStatistic method,
			AccessModifier changeVisibility) throws JavaModelException {
		return true;
	}

	/**
	 * Returns true at once for methods of local or anonymous classes; otherwise the cached
	 * references are tested against changedVisibilityTo.
	 */
	private boolean hasOnlyValidReferences(MethodStatistic method,
			AccessModifier changedVisibilityTo) throws CoreException {
		IMethodBinding changedMethodBind = method.getMethodDecl()
				.resolveBinding();
		if (changedMethodBind.getDeclaringClass().isLocal()
				|| changedMethodBind.getDeclaringClass().isAnonymous()) {
			return true;
		}
		IMethod methodJavaModel = DomJavaModelUtil.convertToIMethod(
				changedMethodBind, method.getUnit().getJavaProject());
		IType typeOfChangedMethod = methodJavaModel.getDeclaringType();
		// A new search runs only for a different binding, so checking one method against several
		// modifiers searches once and reuses the refined list.
		if (changedMethod == null
				|| !changedMethodBind.isEqualTo(changedMethod)) {
            // The search scope covers only the Java project containing the method's compilation
            // unit.
            int includeMask = 1;
			IJavaSearchScope scope = SearchEngine.createJavaSearchScope(
					new IJavaElement[] { method.getUnit().getJavaProject() },
					  includeMask);
			// The field is set before refinement and testing because both read changedMethod
			// rather than the parameter.
			changedMethod = changedMethodBind;
			List<SearchMatch> searchMatchesInWorkspace = searchMethodReferences(
					methodJavaModel, scope);
			createInfos(searchMatchesInWorkspace);
			subtypes = typeCache.getAllSubtypes(typeOfChangedMethod);
			if (checkAccurate) {
				checkReferenceAccurate(changedMethodBind);
			}
		}
		return canVisibilityChangedTo(changedVisibilityTo, typeOfChangedMethod);
	}

	/**
	 * Fresh infos have no instance type, so each one counts as a non-instance invocation until
	 * checkReferenceAccurate sets a receiver.
	 */
	private void createInfos(List<SearchMatch> searchMatchesInWorkspace) {
		methodInvocations.clear();
		for (SearchMatch searchMatch : searchMatchesInWorkspace) {
			methodInvocations.add(new MethodInvocInfo(searchMatch));
		}
	}

	/**
	 * Fails on the first reference that the target modifier would make invalid; an empty reference
	 * list passes every modifier.
	 */
	private boolean canVisibilityChangedTo(AccessModifier changedVisibilityTo,
			IType typeOfChangedMethod) throws JavaModelException {
		for (MethodInvocInfo invocInfo : methodInvocations) {
			boolean canChangeVisibility = true;
			Object element = invocInfo.getSearchMatch().getElement();
			// For a non-member element, PUBLIC passes, PRIVATE fails, and DEFAULT_ACCESS or
			// PROTECTED pass only when the package names are equal.
			if (!(element instanceof IMember)) {
				// e.g. a static import: it needs the method's package, from another package public
				if (changedVisibilityTo != AccessModifier.PUBLIC && (changedVisibilityTo == AccessModifier.PRIVATE
						|| !((IJavaElement) element).getAncestor(IJavaElement.PACKAGE_FRAGMENT).getElementName()
								.equals(typeOfChangedMethod.getPackageFragment().getElementName()))) {
					return false;
				}
				continue;
			}
			IMember refMember = ((IMember) element);
			// Only a top-level type has no declaring type, so in that case the referencing member
			// is itself the type.
			IType refType = refMember.getDeclaringType();
			if (refType == null) {
				refType = (IType) refMember;
			}

			switch (changedVisibilityTo) {
			case PRIVATE:
				// Private access needs the referencing type and the declaring type to share an
				// enclosing class chain.
				canChangeVisibility = hasSameOuterClass(refType,
						typeOfChangedMethod);
				if (canChangeVisibility && invocInfo.isInstanceInvocation()) {
					typeCache.getCompilationUnit(refType);
					// an invocation on an instance of another type prevents private
					canChangeVisibility = invocInfo.getTypeOfInstance().isEqualTo(
							changedMethod.getDeclaringClass());
				}
				break;
			case DEFAULT_ACCESS:
				canChangeVisibility = canVisibilityChangedToDefault(
						typeOfChangedMethod, invocInfo, refType);
				break;
			case PROTECTED:
				canChangeVisibility = canVisibilityChangedToProtected(typeOfChangedMethod, invocInfo, refType);
				break;
			// PUBLIC never invalidates a reference, so the answer is settled by the first member
			// reference.
			case PUBLIC:
				return true;
			}
			if (!canChangeVisibility) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Default access needs the same package name; invocations that reach the method through a
	 * subclass are additionally checked for still resolving to it.
	 */
	private boolean canVisibilityChangedToDefault(IType typeOfChangedMethod,
			MethodInvocInfo invocInfo, IType refType)
			throws JavaModelException {
		if (!refType.getPackageFragment().getElementName()
				.equals(typeOfChangedMethod.getPackageFragment().getElementName())) {
			return false;
		}
		ITypeBinding typeOfInvocation = null;
		// With no receiver expression, the call is made from within the referencing type, which
		// may inherit the method.
		if (!invocInfo.isInstanceInvocation()) {
			// find out, if refType has changedMethod's declaringClass as super
			// type (check is done with TypeBinding's for this)
			CompilationUnit astRoot = typeCache.getCompilationUnit(refType);
			ITypeBinding referenceIsInType = DomJavaModelUtil
					.convertToITypeBinding(refType, astRoot);

			ITypeBinding changedMethodInTypeBind = changedMethod
					.getDeclaringClass();
			ITypeBinding loopBind = referenceIsInType;
			// Walks the whole superclass chain up to its end; if the declaring class appears
			// anywhere, the referencing type is the one the call goes through.
			while (loopBind != null) {
				if (loopBind.isEqualTo(changedMethodInTypeBind)) {
					typeOfInvocation = referenceIsInType;
				}
				loopBind = loopBind.getSuperclass();
			}
		} else {
			typeOfInvocation = invocInfo.getTypeOfInstance();
		}
		// Example: B extends A in A's package and calls m() unqualified, so typeOfInvocation is B,
		// not A, and the overloading checker decides whether m stays visible in B; a call inside A
		// itself skips this test.
		if (typeOfInvocation != null
				&& !typeOfInvocation.isEqualTo(changedMethod
						.getDeclaringClass())) {
			boolean isMethodVisible = new OverloadingLockProblemChecker(
					typeCache).isMethodVisibleInSubtypeAfterChange(
					changedMethod, typeOfInvocation, AccessModifier.DEFAULT_ACCESS);
			if (!isMethodVisible) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Same package always passes. From another package, the reference must sit in a subtype of the
	 * declaring type, matched by key, and any receiver must be exactly that referencing type.
	 */
	private boolean canVisibilityChangedToProtected(IType typeOfChangedMethod,
			MethodInvocInfo invocInfo, IType refType) 
			throws JavaModelException {
		if (!refType.getPackageFragment().getElementName()
				.equals(typeOfChangedMethod.getPackageFragment().getElementName())) {
			// Without subtypes, no type in another package can reach a protected member.
			if (subtypes.length == 0) {
				return false;
			}
			boolean isRefInSubtype = false;
			for (IType subtype : subtypes) {
				if (refType.getKey().equals(subtype.getKey())) {
					isRefInSubtype = true;
					break;
				}
			}
			CompilationUnit astRoot = typeCache.getCompilationUnit(refType);
			ITypeBinding referenceIsInType = DomJavaModelUtil
					.convertToITypeBinding(refType, astRoot);
			if (invocInfo.isInstanceInvocation()) {
				// Example: in subclass C of A in another package, a call on a variable of type A
				// fails, while an unqualified call has no receiver and only needs C to be a
				// subtype.
				if (!invocInfo.getTypeOfInstance().isEqualTo(referenceIsInType)) {
					return false;
				}
			}
			return isRefInSubtype;
		}
		return true;
	}

	/**
	 * Tells whether the invocation is done on an instance of the class
	 * declaring the changed method.
	 */
	private boolean isInstanceResponsibleForImplementation(
			MethodInvocInfo invocInfo) {
		if (invocInfo.isInstanceInvocation()
				&& invocInfo.getTypeOfInstance().isEqualTo(
						changedMethod.getDeclaringClass())) {
			return true;
		}
		return false;
	}

	/**
	 * Removes references that resolve to a different method and records each remaining reference's
	 * receiver type; non-member results stay unchanged.
	 */
	private void checkReferenceAccurate(IMethodBinding changedMethodBind)
			throws JavaModelException {
		for (Iterator iter = methodInvocations.iterator(); iter.hasNext();) {
			MethodInvocInfo methodInvocInfo = (MethodInvocInfo) iter.next();
			SearchMatch match = methodInvocInfo.getSearchMatch();
			Object element = match.getElement();
			// search results that are not members are left untouched
			if (!(element instanceof IMember)) {
				continue;
			}
			IType refType = ((IMember) match.getElement()).getDeclaringType();
			
			// A top-level type as the element is kept only for constructors, where its own binding
			// becomes the instance type; other such references are dropped.
			if (refType == null) {
				if (changedMethodBind.isConstructor()) {
					IMember member = (IMember) match.getElement();
					if (member instanceof IType) {
						refType = ((IType) member);
						refType.isAnonymous();
						CompilationUnit astRoot = typeCache.getCompilationUnit(refType);
						ITypeBinding typeBinding = DomJavaModelUtil.convertToITypeBinding(refType, astRoot);
						methodInvocInfo.setTypeOfInstance(typeBinding);
					}
				} else {
					iter.remove();
				}
				continue;
			}
			CompilationUnit astRoot = typeCache.getCompilationUnit(refType);
			// Only MethodInvocation nodes are inspected, so references in other node kinds leave
			// typeOfExpression null and are later treated as non-instance invocations.
			class MethodInvocVisitor extends ASTVisitor {

				boolean foundSubclassMethod = false;
				ITypeBinding typeOfExpression;
				int matchOffset;

				public MethodInvocVisitor(int offset) {
					this.matchOffset = offset;
				}

				public boolean visit(MethodInvocation methodInvoc) {
					// the invocation belongs to the match if its name starts at the match offset
					if (methodInvoc.getName().getStartPosition() == matchOffset) {
						IMethodBinding methodBind = methodInvoc
								.resolveMethodBinding();
						if (!methodBind.isEqualTo(changedMethodBind)) {
							foundSubclassMethod = true;
						}
						Expression expr = methodInvoc.getExpression();
						// An unqualified call has no expression, leaving typeOfExpression null.
						if (expr != null) {
							typeOfExpression = expr.resolveTypeBinding();
						}
					}
					return true;
				}
			}
			MethodInvocVisitor invocVisitor = new MethodInvocVisitor(match
					.getOffset());
			// The whole unit is visited; only the invocation whose name starts at the match offset
			// changes the visitor's fields.
			astRoot.accept(invocVisitor);
			// references that resolve to a different method (e.g. one declared
			// in a subclass) are dropped
			if (invocVisitor.foundSubclassMethod) {
				iter.remove();
			} else {
				methodInvocInfo.setTypeOfInstance(invocVisitor.typeOfExpression);
			}
		}
	}

	/**
	 * True when type2 or one of its enclosing types is type1 or one of type1's enclosing classes,
	 * compared by key. Example: Outer.Inner against Outer matches at Outer, while two separate
	 * top-level classes do not match.
	 */
	private boolean hasSameOuterClass(IType type1, IType type2)
			throws JavaModelException {
		List<IType> outerClassesFromType1 = new ArrayList<IType>();
		outerClassesFromType1.add(type1);
		IType outerClassType1 = type1;
		// The climb stops at the first type that is not a member class, but that type is still
		// added to the list.
		while (outerClassType1 != null
				&& outerClassType1.isMember() && outerClassType1.isClass()) {
			outerClassType1 = outerClassType1.getDeclaringType();
			outerClassesFromType1.add(outerClassType1);
		}
		IType outerClass = type2;
		// look if outerClass has one of the classes from type1's as his parent
		do {
			String outerClassKey = outerClass.getKey();
			for (IType outerClassFromType1 : outerClassesFromType1) {
				if (outerClassFromType1.getKey().equals(outerClassKey)) {
					return true;
				}
			}
			// Each step moves one level outward; a top-level type ends the search with false.
			if (outerClass.isMember()) {
				outerClass = outerClass.getDeclaringType();
				if (outerClass == null) {
					return false;
				}
			} else {
				return false;
			}
		} while (true);

	}

	/**
	 * Runs a JDT reference search for the element with the default participant and no progress
	 * monitor; the search finishes before returning, so the list is complete.
	 */
	private List<SearchMatch> searchMethodReferences(IJavaElement method,
			IJavaSearchScope scope) throws CoreException {
		final List<SearchMatch> searchMatches = new ArrayList<SearchMatch>();
		SearchPattern pattern = SearchPattern.createPattern(method, IJavaSearchConstants.REFERENCES);
		SearchRequestor requestor = new SearchRequestor() {
			public void acceptSearchMatch(SearchMatch match)
					throws CoreException {
				// only accurate matches are collected
				if (match.getAccuracy() == SearchMatch.A_ACCURATE) {
					searchMatches.add(match);
				}
			}
		};
		SearchEngine searchEngine = new SearchEngine();
		searchEngine
				.search(
						pattern,
						new SearchParticipant[] { SearchEngine
								.getDefaultSearchParticipant() }, scope,
						requestor, null);
		return searchMatches;
	}

	/**
	 * Returns the minimal access modifier the method defined by the given
	 * method binding can have (cares only about the visibility of references).
	 * The parameter changedVisibilityFrom tells in which AccessModifier the
	 * method is currently declared. If it is declared private, returns private;
	 * otherwise the modifiers are tested in declaration order up to
	 * changedVisibilityFrom and the first one allowed by all references is
	 * returned.
	 */
	@Deprecated
	public AccessModifier getMinimalPossibleVisibility(ICompilationUnit unit, IMethodBinding changedMethod,
			AccessModifier changedVisibilityFrom)
			throws CoreException {
		// The loop replaces this initial value whenever it meets changedVisibilityFrom or a
		// modifier that every reference allows.
		AccessModifier minimalVisib = AccessModifier.PUBLIC;
		if (changedVisibilityFrom == AccessModifier.PRIVATE) {
			return AccessModifier.PRIVATE;
		}
		// Unlike hasOnlyValidReferences, this path always searches again and overwrites the cached
		// references and subtypes.
		IMethod method = DomJavaModelUtil.convertToIMethod(changedMethod,unit.getJavaProject());
		IType type = method.getDeclaringType();
		int includeMask = 1;
		IJavaSearchScope scope = SearchEngine.createJavaSearchScope(
				new IJavaElement[] { unit.getJavaProject() }, includeMask);
		List<SearchMatch> searchMatchesInWorkspace = searchMethodReferences(method, scope);
		this.changedMethod = changedMethod; // the checks below and later cached checks use the field
		createInfos(searchMatchesInWorkspace);
		subtypes = typeCache.getAllSubtypes(type);
		if (checkAccurate) {
			checkReferenceAccurate(changedMethod);
		}
		for (AccessModifier changeTo : AccessModifier.values()) {
			// Reaching the current modifier stops the scan, so the result is never wider than the
			// current declaration.
			if (changeTo == changedVisibilityFrom) {
				minimalVisib = changeTo;
				break;
			}
			if (canVisibilityChangedTo(changeTo, type)) {
				minimalVisib = changeTo;
				break;
			}
		}
		return minimalVisib;
	}
	
	/**
	 * Pairs a search match with the static type of the call's receiver; a null receiver type means
	 * no receiver expression was recorded.
	 */
	private static class MethodInvocInfo {

		private SearchMatch searchMatch;
		private ITypeBinding typeOfInstance;

		public MethodInvocInfo(SearchMatch searchMatch) {
			this.searchMatch = searchMatch;
		}

		boolean isInstanceInvocation() {
			if (typeOfInstance != null) {
				return true;
			}
			return false;
		}

		void setTypeOfInstance(ITypeBinding typeOfInstance) {
			this.typeOfInstance = typeOfInstance;
		}

		ITypeBinding getTypeOfInstance() {
			return typeOfInstance;
		}

		void setSearchMatch(SearchMatch searchMatch) {
			this.searchMatch = searchMatch;
		}

		SearchMatch getSearchMatch() {
			return searchMatch;
		}

	}

}
