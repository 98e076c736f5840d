/*
 * Looks for overloads that could clash with a method once its access level changes, and rejects
 * the change when one is found. checkPreconditions stores the method, its project and the old and
 * new access in fields. It then scans the declaring class and its superclass chain, and after that
 * every cached subtype, for a same-named method with as many parameters that is not a subsignature
 * and whose parameter types could accept the changed method's arguments. Each scan first writes a
 * minimum access into minVisibProblem, which isProblemMethod reads, so that field must be set
 * before any candidate is tested. The first hit sets problemMessage, which is written to the
 * method's error log.
 */
package de.dravavik.accessmodifiermodifier.core.problemcheckers;

import de.dravavik.accessmodifiermodifier.core.AccessModifier;
import de.dravavik.accessmodifiermodifier.core.ClassRefactorer;
import de.dravavik.accessmodifiermodifier.core.MethodStatistic;
import de.dravavik.accessmodifiermodifier.core.TypeCache;
import de.dravavik.accessmodifiermodifier.core.util.DomJavaModelUtil;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.internal.corext.dom.Bindings;

public class OverloadingLockProblemChecker implements ProblemChecker {
	/**
	 * Set by checkPreconditions to the resolved binding. It is then replaced for each subtype in
	 * existsOverloadingProblemInSubtype and by canMethodBeSubstituted, so its value reflects the
	 * last call that set it.
	 */
	protected IMethodBinding changedMethod;
	protected IJavaProject javaProject;
	protected AccessModifier changedVisibilityFrom;
	protected AccessModifier changedVisibilityTo;
	/**
	 * Lowest access a candidate method needs to count as a problem. In the subtype scan, null
	 * means the current subtype is skipped.
	 */
	protected AccessModifier minVisibProblem;
	protected String problemMessage;
	
	private IMethodBinding problemMethod;
	
	protected TypeCache typeCache;
	
	public OverloadingLockProblemChecker(final TypeCache typeCache) {
		this.typeCache = typeCache;
	}

	@Override
	public boolean checkPreconditions(final MethodStatistic method, final AccessModifier changeVisibility) throws JavaModelException {
		// All fields below must be filled before either scan, because the scans read them instead
		// of taking parameters.
		final IMethodBinding methodOldAST = method.getMethodDecl().resolveBinding();
		
		javaProject = method.getUnit().getJavaProject();
		changedVisibilityFrom = method.getOriginalVisibility();
		changedVisibilityTo = changeVisibility;
		changedMethod = methodOldAST;
		
		final int modifiers = methodOldAST.getModifiers();
		// Private methods and constructors are accepted without any search.
		if(!Modifier.isPrivate(modifiers) && !methodOldAST.isConstructor()) {
			// A same-named method with no parameters would be a subsignature, which
			// isProblemMethod rejects, so no search is needed.
			if(methodOldAST.getParameterTypes().length == 0) {
				return true;
			}
			
			// The subtype scan runs only when the supertype scan finds nothing, so problemMessage
			// describes the hit that stopped the search.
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
	public boolean checkPostconditions(final MethodStatistic method, final AccessModifier changeVisibility) throws JavaModelException {
		return true;
	}
	
	/**
	 * Prüft die eigene Klasse und alle Superklassen auf Methoden, die ein Überladungsproblem erzeugen.
	 */
	protected boolean existsOverloadingProblemInSupertype() throws JavaModelException {
		final ITypeBinding klass = changedMethod.getDeclaringClass();
		
		// The threshold must be set before hasKlassProblemMethod runs, since isProblemMethod
		// compares each candidate against it.
		computeProblemVisibModifierInSupertype();
		if(hasKlassProblemMethod()) {
			return true;
		}
		
		ITypeBinding typeBind = klass;
		// Follows only getSuperclass until it returns null, so interfaces are never visited.
		do {
			typeBind = typeBind.getSuperclass();
			if(typeBind == null)
				return false;
			if(hasSupertypeProblemMethod(typeBind, klass)) {
				return true;
			}
		} while(true);
	}
	
	protected void computeProblemVisibModifierInSupertype() {
		// The threshold is one level above the target. For example, a target of DEFAULT_ACCESS
		// sets PROTECTED, so a candidate whose access isLesser than PROTECTED is ignored.
		if(changedVisibilityTo == AccessModifier.PRIVATE) {
			minVisibProblem = AccessModifier.DEFAULT_ACCESS;
		}
		else if(changedVisibilityTo == AccessModifier.DEFAULT_ACCESS) {
			minVisibProblem = AccessModifier.PROTECTED;
		}
		else if(changedVisibilityTo == AccessModifier.PROTECTED) {
			minVisibProblem = AccessModifier.PUBLIC;
		}
	}
	
	private boolean hasKlassProblemMethod() {
		final ITypeBinding klass = changedMethod.getDeclaringClass();
		final IMethodBinding[] methodBindings = klass.getDeclaredMethods();
		for(final IMethodBinding methodBinding : methodBindings) {
			// isEqualTo keeps the changed method from matching itself.
			if(!methodBinding.isEqualTo(changedMethod) && isProblemMethod(methodBinding)) {
				problemMessage = "Überladungsproblem durch Methode " + DomJavaModelUtil.getReadableString(methodBinding);
				return true;
			}
		}
		return false;
	}
	
	private boolean hasSupertypeProblemMethod(final ITypeBinding typeBind, final ITypeBinding klass) {
		if(typeBind != null) {
			final IMethodBinding[] methodBindings = typeBind.getDeclaredMethods();
			for(final IMethodBinding methodBinding : methodBindings) {
				// Only methods reachable from klass count: visible from its package and not
				// overridden or hidden by any class between the two.
				if(isMethodVisibleInSubtype(methodBinding, klass, true)) {
					if(isProblemMethod(methodBinding)) {
						problemMessage = "Überladungsprobleme in Supertyp durch Methode " + DomJavaModelUtil.getReadableString(methodBinding);
						return true;
					}
				}
			}
			return false;
		}
		
		return false;
	}
	
	protected boolean existsOverloadingProblemInSubtype(final IMethodBinding methodFromSuperclassOldAST) throws JavaModelException {
		// typeCache takes a Java-model type, so the binding is first converted to an IMethod to
		// reach its declaring IType.
		final IMethod convertMethod = DomJavaModelUtil.convertToIMethod(methodFromSuperclassOldAST, javaProject);
		final ITypeBinding[] subtypeBindings = typeCache.getAllSubtypeBindings(convertMethod.getDeclaringType());
		for(final ITypeBinding subtypBinding : subtypeBindings) {
			final IMethodBinding[] subtypMethods = subtypBinding.getDeclaredMethods();
			
			// Each subtype comes with its own binding of the changed method, which is looked up
			// again here. After the loop, the field still holds the binding from the last subtype.
			changedMethod = DomJavaModelUtil.findMethodBindingInNewAST(methodFromSuperclassOldAST, subtypBinding);
			computeProblemVisibModifierInSubtype(subtypBinding);
			if(minVisibProblem != null) {
				for(final IMethodBinding methodInSubtyp : subtypMethods) {
					if(isProblemMethod(methodInSubtyp)) {
						problemMessage = "Überladungsproblem in Subtype durch Methode " + DomJavaModelUtil.getReadableString(methodInSubtyp);
						return true;
					}
				}
			}	
		}
		return false;
	}
	
	protected void computeProblemVisibModifierInSubtype(final ITypeBinding subclass) {
		// The method was not visible in this subtype before the change, so nothing there can be
		// affected.
		if(!isMethodVisibleInSubtype(changedMethod, subclass, true)) {
			/* Methode ist nicht sichtbar in Subtyp, also können keine Überladugnsprobleme existieren */
			minVisibProblem = null;
		}
		/* Methode war vor der Änderung sichtbar*/
		else {
			// A target of PRIVATE lowers the threshold to PRIVATE. A target of DEFAULT_ACCESS
			// gives PROTECTED if the method stays reachable in subclass, or PRIVATE if default
			// access hides it there. A target of PROTECTED gives PUBLIC.
			if(changedVisibilityTo == AccessModifier.PRIVATE) {
				minVisibProblem = AccessModifier.PRIVATE;
			}
			else if(changedVisibilityTo == AccessModifier.DEFAULT_ACCESS) {
				if(isMethodVisibleInSubtypeAfterChange(changedMethod, subclass, AccessModifier.DEFAULT_ACCESS)) {
					minVisibProblem = AccessModifier.PROTECTED;
				} else {
					minVisibProblem = AccessModifier.PRIVATE;
				}
			}
			else if(changedVisibilityTo == AccessModifier.PROTECTED) {
				minVisibProblem = AccessModifier.PUBLIC;
			}
		}
	}
	
	/**
	 * Relies on changedMethod and minVisibProblem being set, and stores a match in problemMethod.
	 */
	private boolean isProblemMethod(final IMethodBinding methodInSubOrSuperType) {
		/* Konstruktoren werden nicht berücksichtigt*/
		if(methodInSubOrSuperType.isConstructor())
			return false;
		final AccessModifier amInSubOrSuperType = DomJavaModelUtil.getAccessModifier(methodInSubOrSuperType);
		if(amInSubOrSuperType.isLesser(minVisibProblem)) {
			/* Wenn Methode die Sichtbarkeiten nicht erfüllt, dann kann kein Problem erzeugt werden.*/
			return false;
		}
		// The parameter-count test must stay before areParametersSubstitutable, because that
		// method indexes both parameter arrays by the candidate's length.
		if(methodInSubOrSuperType.getName().equals(changedMethod.getName()) &&
				methodInSubOrSuperType.getParameterTypes().length == changedMethod.getParameterTypes().length &&
				!methodInSubOrSuperType.isSubsignature(changedMethod) && 
				areParametersSubstitutable(methodInSubOrSuperType)) {
			problemMethod = methodInSubOrSuperType;
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Overwrites the shared changedMethod and minVisibProblem, so it must not be called in the
	 * middle of a checkPreconditions run.
	 */
	public boolean canMethodBeSubstituted(final IMethodBinding methodToBeSubstituted, final IMethodBinding methodThatSubstitute) {
		changedMethod = methodToBeSubstituted;
		minVisibProblem = AccessModifier.PRIVATE;	/* Temporärer Wert, damit isProblemMethod()
													 * richtig funktioniert */
		
		if(!isProblemMethod(methodThatSubstitute)) {
			return false;
		}
		
		// Any wrapper-typed parameter rejects the pair even after isProblemMethod has matched. For
		// example, foo(int) against foo(long) returns true, but foo(Integer) against foo(long)
		// returns false here.
		for(final ITypeBinding typeBind : methodToBeSubstituted.getParameterTypes()) {
			final String typeName = typeBind.getQualifiedName();
			if(typeName.equals(Double.class.getName()) ||
					typeName.equals(Float.class.getName()) ||
					typeName.equals(Long.class.getName()) ||
					typeName.equals(Integer.class.getName()) ||
					typeName.equals(Short.class.getName()) ||
					typeName.equals(Byte.class.getName()) ||
					typeName.equals(Character.class.getName()) ||
					typeName.equals(Boolean.class.getName()))
			{
				return false;
			}
		}
		
		return true;
	}
	
	private boolean areParametersSubstitutable(final IMethodBinding methodBinding) {
		final ITypeBinding[] types = methodBinding.getParameterTypes();
		final ITypeBinding[] typesOfChangedMethod = changedMethod.getParameterTypes();
		// Both arrays have the same length, because isProblemMethod checks the counts before
		// calling.
		for(int i = 0; i < types.length; i++) {
			if(!areTypesSubstitutable(typesOfChangedMethod[i], types[i])) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * type1 is the changed method's parameter and type2 the candidate's, so the order matters. The
	 * three checks are tried in turn, ending with the binding's own subtype test.
	 */
	private boolean areTypesSubstitutable(final ITypeBinding type1, final ITypeBinding type2) {
		if(canSubstitutePrimitiveOrReferenceWithPrimitive(type1, type2)) {
			return true;
		}
		else if(canSubstitutePrimitiveWithReference(type1, type2)) {
			return true;
		}
		else {
			return type1.isSubTypeCompatible(type2);
		}
	}
	
	/**
	 * Each list holds the primitive types a value of type1, or of its wrapper, can widen to. For
	 * example, short or Short against int matches the short list and returns true, while long
	 * against int returns false.
	 */
	private boolean canSubstitutePrimitiveOrReferenceWithPrimitive(final ITypeBinding type1, final ITypeBinding type2) {
		/* Besitzt type2 Primitve als typ, können ausschließlich entweder Primitive oder
		 * dessen Referenztyp ersetzt werden*/
		if(!type2.isPrimitive()) {
			return false;
		}
		/* Boolean kann nur boolean substituieren, Double kann double substituieren */
		final String type1Name = type1.getQualifiedName();
		final String type2Name = type2.getQualifiedName();
		// boolean and double widen to nothing else, so each matches only itself.
		if((type1Name.equals(Boolean.class.getName()) || type1Name.equals("boolean")) && type2Name.equals("boolean")) {
			return true;
		}
		else if((type1Name.equals(Double.class.getName()) || type1Name.equals("double")) && type2Name.equals("double")) {
			return true;
		}
		final String substTypesFor_Float[] = {"double", "float"};
		final String substTypesFor_Long[] = {"double", "float", "long"};
		final String substTypesFor_Integer[] = {"double", "float", "long", "int"};
		final String substTypesFor_Short[] = {"double", "float", "long", "int", "short"};
		final String substTypesFor_Byte[] = {"double", "float", "long", "int", "short", "byte"};
		// char widens to int and wider types but not to short, so short is left out of this list.
		final String substTypesFor_Character[] = {"double", "float", "long", "int", "char"};
		if(type1Name.equals(Float.class.getName()) || type1Name.equals("float")) {
			for(final String substType : substTypesFor_Float) {
				if(type2Name.equals(substType))
					return true;
			}
			return false;
		}
		else if(type1Name.equals(Long.class.getName()) || type1Name.equals("long")) {
			for(final String substType : substTypesFor_Long) {
				if(type2Name.equals(substType))
					return true;
			}
			return false;
		}
		else if(type1Name.equals(Integer.class.getName()) || type1Name.equals("int")) {
			for(final String substType : substTypesFor_Integer) {
				if(type2Name.equals(substType))
					return true;
			}
			return false;
		}
		else if(type1Name.equals(Short.class.getName()) || type1Name.equals("short")) {
			for(final String substType : substTypesFor_Short) {
				if(type2Name.equals(substType))
					return true;
			}
			return false;
		}
		else if(type1Name.equals(Byte.class.getName()) || type1Name.equals("byte")) {
			for(final String substType : substTypesFor_Byte) {
				if(type2Name.equals(substType))
					return true;
			}
			return false;
		}
		else if(type1Name.equals(Character.class.getName()) || type1Name.equals("char")) {
			for(final String substType : substTypesFor_Character) {
				if(type2Name.equals(substType))
					return true;
			}
			return false;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Covers a primitive argument meeting a wrapper parameter. For example, int against
	 * java.lang.Long returns true because Long is in the int list, while int against
	 * java.lang.Short returns false.
	 */
	private boolean canSubstitutePrimitiveWithReference(final ITypeBinding type1, final ITypeBinding type2) {
		if(!type1.isPrimitive())
			return false;
		if(type2.isPrimitive())
			return false;
		
		final String type1Name = type1.getQualifiedName();
		final String type2Name = type2.getQualifiedName();
		
		// Only the wrapper class names listed here match. Any other reference type returns false,
		// and the caller falls back to the subtype test.
		final String substTypesFor_boolean[] = {Boolean.class.getName()};
		final String substTypesFor_double[] = {Double.class.getName()};
		final String substTypesFor_float[] = {Double.class.getName(), Float.class.getName()};
		final String substTypesFor_long[] = {Double.class.getName(), Float.class.getName(), Long.class.getName()};
		final String substTypesFor_int[] = {Double.class.getName(), Float.class.getName(), Long.class.getName(), Integer.class.getName()};
		final String substTypesFor_short[] = {Double.class.getName(),
											Float.class.getName(),
											Long.class.getName(),
											Integer.class.getName(),
											Short.class.getName()};
		final String substTypesFor_byte[] = {Double.class.getName(),
											Float.class.getName(),
											Long.class.getName(),
											Integer.class.getName(),
											Short.class.getName(),
											Byte.class.getName()};
		final String substTypesFor_char[] = {Double.class.getName(),
											Float.class.getName(),
											Long.class.getName(),
											Integer.class.getName(),
											Character.class.getName()};
		if(type1Name.equals("boolean")) {
			for(final String substType : substTypesFor_boolean) {
				if(type2Name.equals(substType))
					return true;
			}
			return false;
		}
		else if(type1Name.equals("double")) {
			for(final String substType : substTypesFor_double) {
				if(type2Name.equals(substType))
					return true;
			}
			return false;
		}
		else if(type1Name.equals("float")) {
			for(final String substType : substTypesFor_float) {
				if(type2Name.equals(substType))
					return true;
			}
			return false;
		}
		else if(type1Name.equals("long")) {
			for(final String substType : substTypesFor_long) {
				if(type2Name.equals(substType))
					return true;
			}
			return false;
		}
		else if(type1Name.equals("int")) {
			for(final String substType : substTypesFor_int) {
				if(type2Name.equals(substType))
					return true;
			}
			return false;
		}
		else if(type1Name.equals("short")) {
			for(final String substType : substTypesFor_short) {
				if(type2Name.equals(substType))
					return true;
			}
			return false;
		}
		else if(type1Name.equals("byte")) {
			for(final String substType : substTypesFor_byte) {
				if(type2Name.equals(substType))
					return true;
			}
			return false;
		}
		else if(type1Name.equals("char")) {
			for(final String substType : substTypesFor_char) {
				if(type2Name.equals(substType))
					return true;
			}
			return false;
		}
		else {
			return false;
		}
	}
	
	/**
	 * @param subtype muss Subtyp von supertypMethod.getDeclaringClass() sein!
	 */
	protected boolean isMethodVisibleInSubtype(final IMethodBinding supertypMethod, final ITypeBinding subtype, final boolean testPackageVisibility) {
		final ITypeBinding superclass = supertypMethod.getDeclaringClass();
		
		// Recurses up to the class directly below the declaring class first, so every class on the
		// path is checked, not only subtype.
		if(!superclass.isEqualTo(subtype.getSuperclass())) {
			final boolean visible = isMethodVisibleInSubtype(supertypMethod,
					subtype.getSuperclass(), testPackageVisibility);
			if(!visible) {
				return false;
			}
		}
		if(testPackageVisibility) {
			// With testPackageVisibility false, this step is skipped and only overriding or hiding
			// along the path is tested.
			final boolean visible = Bindings.isVisibleInHierarchy(supertypMethod,
					subtype.getPackage());
			if(!visible) {
				return false;
			}
		}

		/* Jetzt muss bestimmt werden, ob Methode durch andere hiding oder overriding ist. */
		final IMethodBinding[] subtypeMethods = subtype.getDeclaredMethods();
		for(final IMethodBinding subtypMethod : subtypeMethods) {
			// A subsignature declared at any level of the path hides or overrides the method for
			// everything below that level.
			if(subtypMethod.isSubsignature(supertypMethod)) {
				return false;
			}
		}
		
		return true;
	}

	protected boolean isMethodOverriddenOrHiddenInSubtype(final IMethodBinding method,
			final ITypeBinding subtype) {
		// True when some class on the path down to subtype declares a subsignature method. Package
		// access plays no part here.
		return !isMethodVisibleInSubtype(method, subtype, false);
	}


	protected boolean isMethodVisibleInSubtypeAfterChange(final IMethodBinding supertypMethod,
			final ITypeBinding subtype,
			final AccessModifier accessChangedTo) {
		// A private method is never visible in a subtype.
		if(accessChangedTo == AccessModifier.PRIVATE) {
			return false;
		}
		/* Wenn neue Sichtbarkeit default ist und ein Typ auf dem Weg von der deklarierenden Klasse
		 * zu subtype in einem anderen Paket liegt, dann ist sie automatisch verborgen. */
		if(accessChangedTo == AccessModifier.DEFAULT_ACCESS) {
			if(isHiddenIfChangeToDefault(supertypMethod, subtype)) {
				return false;
			}
		}

		// Protected and public methods reach subclasses in any package, so only overriding or
		// hiding remains to be tested.
		return !isMethodOverriddenOrHiddenInSubtype(supertypMethod, subtype);
	}

	public static boolean isHiddenIfChangeToDefault(final IMethodBinding supertypMethod,
			final ITypeBinding subtype) {
		final ITypeBinding superclass = supertypMethod.getDeclaringClass();
		// Compares packages one level at a time up to the declaring class. For example, with A in
		// p, B extends A in p, and C extends B in q, the call for C returns true at once, while
		// the call for B reaches A and returns false.
		if(!superclass.getPackage().isEqualTo(subtype.getPackage())) {
			return true;
		}

		if(!superclass.isEqualTo(subtype.getSuperclass())) {
			return isHiddenIfChangeToDefault(supertypMethod, subtype.getSuperclass());
		}
		else {
			return false;
		}
	}
}
