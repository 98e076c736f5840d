package de.dravavik.accessmodifiermodifier.core.util;

import de.dravavik.accessmodifiermodifier.core.AccessModifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.internal.corext.dom.Bindings;

/**
 * Static helpers that map between DOM AST bindings and Java model elements, and that render
 * methods as readable signatures.
 */
public class DomJavaModelUtil {

	/**
	 * Looks up the declaring class of the given method in the hierarchy of
	 * the given type of the new AST and returns the method declared there
	 * that is equal to the given one, or null if there is none.
	 */
	public static IMethodBinding findMethodBindingInNewAST(IMethodBinding methodInOldAST, ITypeBinding subtypeInNewAST) {
		ITypeBinding typeOldAST = methodInOldAST.getDeclaringClass();
		String	fullyQualifiedTypeName	= typeOldAST.getQualifiedName();
		// The match goes by qualified name because the new AST has its own binding objects,
		// separate from those of the old AST.
		ITypeBinding	type	= Bindings.findTypeInHierarchy(subtypeInNewAST, fullyQualifiedTypeName);
		IMethodBinding[]	declaredMethods	= type.getDeclaredMethods();
		for (IMethodBinding method : declaredMethods) {
			if (method.getMethodDeclaration().isEqualTo(methodInOldAST)) { // the type found may be a parameterized form of a generic class
				return method;
			}
		}
		return null;
	}

	/**
	 * Returns the class declaration whose binding has klass's qualified name. Interfaces are never
	 * found because getAllClasses skips them. If nothing matches by qualified or simple name, a
	 * JavaModelException is thrown.
	 */
	public static TypeDeclaration convertToTypeDeclaration(IType klass, CompilationUnit astRoot) throws JavaModelException {
		String qualifiedClassName = klass.getFullyQualifiedName('.');
		List<TypeDeclaration> typeDecls = getAllClasses(astRoot);
		for (TypeDeclaration typeDecl : typeDecls) {
			if (qualifiedClassName.equals(typeDecl.resolveBinding().getQualifiedName())) {
				return typeDecl;
			}
		}

		// Fallback match by simple name: the first declaration in visit order wins, so equally
		// named classes in different scopes are not told apart.
		String simpleClassName = klass.getElementName();
		for (TypeDeclaration typeDeclBySimpleName : typeDecls) {
			if (simpleClassName.equals(typeDeclBySimpleName.getName().getFullyQualifiedName())) {
				return typeDeclBySimpleName;
			}
		}

		throw new JavaModelException(new CoreException(null));
	}

	/**
	 * Converts klass into an ITypeBinding
	 */
	public static ITypeBinding convertToITypeBinding(IType klass, CompilationUnit astRoot) throws JavaModelException {
		// Anonymous types have no TypeDeclaration, so they are matched through the Java element of
		// their binding instead.
		if (klass.isAnonymous()) {
			List<AnonymousClassDeclaration> anonymousClasses = getAnonymousClasses(astRoot);
			for (AnonymousClassDeclaration declaration : anonymousClasses) {
				if (klass.equals(declaration.resolveBinding().getJavaElement())) { // the occurrence count is per member, not per file
					return declaration.resolveBinding();
				}
			}
		}
		// An anonymous type with no matching declaration also ends up in this name lookup.
		return convertToTypeDeclaration(klass, astRoot).resolveBinding();
	}

	private static List<TypeDeclaration> getAllClasses(CompilationUnit astRoot) {
		final List<TypeDeclaration> classes = new ArrayList<TypeDeclaration>();
		ASTVisitor visitor = new ASTVisitor() {
			public boolean visit(TypeDeclaration typeDeclaration) {
				// Interfaces are left out, but returning true still reaches nested and local
				// classes inside them.
				if (!typeDeclaration.isInterface()) {
					classes.add(typeDeclaration);
				}
				return true;// we have to visit inner classes as well
			}
		};
		astRoot.accept(visitor);
		return classes;
	}

	/**
	 * Converts the AST-Binding into an IType.
	 *
	 * @return corresponding type
	 */
	public static IType convertToIType(ITypeBinding typeBinding, IJavaProject javaProject) throws JavaModelException {
		String fullyQualifiedName = typeBinding.getQualifiedName();
		return javaProject.findType(fullyQualifiedName);
	}

	/**
	 * Converts the AST-Binding into an IMethod.
	 *
	 * @return corresponding method
	 */
	public static IMethod convertToIMethod(IMethodBinding methodBinding, IJavaProject javaProject) throws JavaModelException {
		return (IMethod) methodBinding.getJavaElement(); // the IType of an open working copy can no longer resolve its parameter types once the plug-in wrote the file
	}

	/**
	 * Accepts only public static void main with exactly one parameter whose simple type name is
	 * "String[]". A varargs String... parameter also matches, because its type is an array.
	 */
	public static boolean isMainMethod(IMethodBinding method) {
		if (!"main".equals(method.getName())) { //$NON-NLS-1$
			return false;
		}
		if (!"void".equals(method.getReturnType().getName())) { //$NON-NLS-1$
			return false;
		}

		int modifiers = method.getModifiers();
		if (!Modifier.isPublic(modifiers) || !Modifier.isStatic(modifiers)) {
			return false;
		}

		ITypeBinding[] parameters = method.getParameterTypes();
		if (parameters.length != 1) {
			return false;
		}
		return "String[]".equals(parameters[0].getName()); //$NON-NLS-1$
	}

	public static String getReadableString(MethodDeclaration methodDecl) {
		List<SingleVariableDeclaration> parameters = methodDecl.parameters();
		String methodName = methodDecl.getName().getFullyQualifiedName();
		StringBuffer buffer = new StringBuffer();
		buffer.append(methodName);
		buffer.append("("); //$NON-NLS-1$
		// i counts from 1 so the separator follows every parameter but the last. For example,
		// foo(int, String) gives "foo(int, String)", and no parameters give "foo()".
		int i = 1;
		for (SingleVariableDeclaration svd : parameters) {
			// Uses the type as written in the source, so it may be qualified or generic, and can
			// differ from the binding-based version below.
			buffer.append(svd.getType().toString());
			if (i < parameters.size()) {
				buffer.append(", "); //$NON-NLS-1$
			}
			i++;
		}

		buffer.append(")"); //$NON-NLS-1$
		return buffer.toString();
	}

	public static String getReadableString(IMethodBinding method) {
		ITypeBinding[] parameters = method.getParameterTypes();
		String methodName = method.getName();
		StringBuffer buffer = new StringBuffer();
		buffer.append(methodName);
		buffer.append("("); //$NON-NLS-1$
		int i = 1;
		for (ITypeBinding pType : parameters) {
			// Uses binding simple names, never qualified ones.
			buffer.append(pType.getName());
			if (i < parameters.length) {
				buffer.append(", "); //$NON-NLS-1$
			}
			i++;
		}
		buffer.append(")"); //$NON-NLS-1$
		return buffer.toString();
	}

	public static AccessModifier getAccessModifier(IMethodBinding methodBinding) {
		int modifiers = methodBinding.getModifiers();
		// A method with none of these flags set has package access.
		if (Modifier.isPublic(modifiers)) return AccessModifier.PUBLIC;
		if (Modifier.isProtected(modifiers)) return AccessModifier.PROTECTED;
		if (Modifier.isPrivate(modifiers)) return AccessModifier.PRIVATE;
		return AccessModifier.DEFAULT_ACCESS;
	}

	public static List<AnonymousClassDeclaration> getAnonymousClasses(CompilationUnit astRoot) {
		final List<AnonymousClassDeclaration> classes = new ArrayList<AnonymousClassDeclaration>();
		ASTVisitor visitor = new ASTVisitor() {
			// Anonymous classes nested in other anonymous classes are collected too, outer before
			// inner.
			public boolean visit(AnonymousClassDeclaration anonymousClassDeclaration) {
				classes.add(anonymousClassDeclaration);
				return true;// we have to visit inner classes as well
			}
		};
		astRoot.accept(visitor);
		return classes;
	}

}
