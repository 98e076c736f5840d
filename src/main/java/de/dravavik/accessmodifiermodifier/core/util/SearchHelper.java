/*
 * Queries the JDT type hierarchy of a type to list its subtypes or superclasses in several orders
 * and filters. Every public method builds a new hierarchy with no progress monitor, so nothing is
 * cached between calls. The static methods filter or order the hierarchy's results, while the two
 * instance methods narrow subtypes by package or look for same-named methods whose parameter types
 * differ from a given method.
 */
package de.dravavik.accessmodifiermodifier.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.corext.util.JavaModelUtil;

public class SearchHelper {

	/**
	 * Returns all transitive subtypes from the full hierarchy; a null or anonymous type gives an
	 * empty array instead of a hierarchy lookup.
	 */
	public static IType[] getSubTypes(IType supertype) throws JavaModelException {
		// anonymous classes have no subtypes
		if (supertype == null || supertype.isAnonymous()) return new IType[0];
		ITypeHierarchy hierarchy = supertype.newTypeHierarchy(null);
		IType[] subTypes = hierarchy.getAllSubtypes(supertype);
		return subTypes;
	}

	public static IType[] getSubTypesFiltered(IType supertype, boolean includeLocalType,
			boolean includeAnonymousClass) throws JavaModelException {
		IType[] subTypes = getSubTypes(supertype);
		List<IType> subtypesFilter = new ArrayList<IType>();
		for (IType type : subTypes) {
			// skip local subtypes unless they are selected to be considered
			if (type.isLocal() && !type.isAnonymous() && !includeLocalType) {
				continue;
			}
			// skip anonymous subtypes unless they are selected to be considered
			if (type.isAnonymous() && !includeAnonymousClass) {
				continue;
			}
			subtypesFilter.add(type);
		}
		return subtypesFilter.toArray(new IType[subtypesFilter.size()]);
	}

	/**
	 * Walks the superclass chain upward from type, leaving out type itself, then reverses the list
	 * so the root-most class comes first; without includeBinary it stops at the first binary
	 * class. Example: C extends B extends A extends Object, with Object binary, gives [A, B] for
	 * C, or [Object, A, B] with includeBinary.
	 */
	public static IType[] getSuperTypesInDescendingOrder(IType type, boolean includeBinary) throws JavaModelException {
		if (!includeBinary && type.isBinary()) return new IType[0];
		ITypeHierarchy hierarchy = type.newSupertypeHierarchy(null);
		List<IType> superclasses = new ArrayList<IType>();
		for (IType superclass = type; (superclass = hierarchy.getSuperclass(superclass)) != null;) {
			if (!includeBinary && superclass.isBinary()) {
				break;
			}
			superclasses.add(superclass);
		}
		Collections.reverse(superclasses);
		return superclasses.toArray(new IType[superclasses.size()]);
	}

	public static IType[] getSubtypesInDescendingOrder(IType type) throws JavaModelException {
		ITypeHierarchy hierarchy = type.newTypeHierarchy(null);

		List<IType> subclasses = new ArrayList<IType>();

		addSubclassesDescOrder(type, hierarchy, subclasses);

		return subclasses.toArray(new IType[subclasses.size()]);

	}

	/**
	 * Preorder: each subclass is added before its own subclasses, so for A with subclasses B and
	 * C, and B with subclass D, the result is [B, D, C].
	 */
	private static void addSubclassesDescOrder(IType type, ITypeHierarchy hierarchy, List<IType> subclasses) {


		IType[] directSubclasses = hierarchy.getSubclasses(type);

		for (IType directSub : directSubclasses) {
			subclasses.add(directSub);
			addSubclassesDescOrder(directSub, hierarchy, subclasses);
		}

	}

	public static IType[] getSubtypesInPostorder(IType type) throws JavaModelException {
		ITypeHierarchy hierarchy = type.newTypeHierarchy(null);

		List<IType> subclasses = new ArrayList<IType>();

		addSubclassesPostorder(type, hierarchy, subclasses);

		return subclasses.toArray(new IType[subclasses.size()]);

	}

	/**
	 * Postorder: each subclass is added after all of its own subclasses, so the same tree gives
	 * [D, B, C] and every class comes after the classes extending it.
	 */
	private static void addSubclassesPostorder(IType type, ITypeHierarchy hierarchy, List<IType> subclasses) {
		IType[] directSubclasses = hierarchy.getSubclasses(type);

		for (IType directSub : directSubclasses) {
			addSubclassesPostorder(directSub, hierarchy, subclasses);
			subclasses.add(directSub);
		}
	}

	/**
	 * Instance method, unlike the static ones; keeps the subtypes whose package fragment matches
	 * that of supertype.
	 */
	public IType[] getSubTypesInSamePackage(IType supertype) throws JavaModelException {
		IType[] subTypes = getSubTypes(supertype);
		List<IType> subtypesSamePackage = new ArrayList<IType>();
		for (IType subtype : subTypes) {
			if (JavaModelUtil.isSamePackage(subtype.getPackageFragment(), supertype.getPackageFragment())) {
				subtypesSamePackage.add(subtype);
			}
		}
		return subtypesSamePackage.toArray(new IType[subtypesSamePackage.size()]);
	}

	/**
	 * Returns all sub types that contain methods with the same name but different
	 * parameters.
	 *
	 * @return sub types that may have problems after overloading
	 */
	public IType[] getTypesWithPossibleOverloadingProblems(IMethod method) throws JavaModelException {
		IType klass = method.getDeclaringType();
		ITypeHierarchy hierarchy = klass.newTypeHierarchy(null);
		IType[] subTypes = hierarchy.getAllSubtypes(klass);
		List<IType> problemTypes = new ArrayList<IType>();
		// A subtype is reported once if any of its own methods shares the name and parameter count
		// of method but not its parameter type signatures; foo(int) against foo(String) is
		// reported, foo(int, int) is not.
		for (IType type : subTypes) {
			if (hasTypePossibleProblemMethod(type, method)) {
				problemTypes.add(type);
			}
		}
		return problemTypes.toArray(new IType[problemTypes.size()]);
	}

	private boolean hasTypePossibleProblemMethod(IType type, IMethod klassMethod) throws JavaModelException {
		IMethod[] methods = type.getMethods();
		// A method without parameters is never reported, because a same-named method with zero
		// parameters would have equal parameter lists.
		if (klassMethod.getNumberOfParameters() > 0) {
			for (IMethod method : methods) {
				if (klassMethod.getNumberOfParameters() == method.getNumberOfParameters()) {
					if (klassMethod.getElementName().equals(method.getElementName())) {
						if (!equalsTypeParameters(klassMethod, method)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private boolean equalsTypeParameters(IMethod method1, IMethod method2) throws JavaModelException {
		String[] parameters1 = method1.getParameterTypes();
		String[] parameters2 = method2.getParameterTypes();

		method1.getNumberOfParameters();
		// Compares the parameter type signature strings, as JDT returns them, element by element
		// and in order.
		return Arrays.equals(parameters1, parameters2);
	}

}
