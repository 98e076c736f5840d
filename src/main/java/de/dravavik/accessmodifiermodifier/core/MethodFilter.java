package de.dravavik.accessmodifiermodifier.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * This class gives access to methods of a type and all its inner classes, beginning from a compilation unit.
 */
public class MethodFilter {

    /**
     * Sorts the collected methods by the kind of class that declares them; the lists are reused
     * across searches.
     */
    class ModifierVisitor extends ASTVisitor {

        List packageClassMethods = new ArrayList();
        List memberClassMethods = new ArrayList();
        List localClassMethods = new ArrayList();
        List anonymousClassMethods = new ArrayList();

        /**
         * When enabled, the inner visitor takes every method under the anonymous class, including
         * methods of classes nested in it. Returning true then lets this visitor also collect
         * named nested classes into the other lists.
         */
        @Override
        public boolean visit(AnonymousClassDeclaration node) {
            if (!visitAnonymousClassDeclaration){
                return false;
            }
            node.accept(new ASTVisitor() {
                @Override
                public boolean visit(MethodDeclaration method) {
                    anonymousClassMethods.add(method);
                    return true;
                }
            });
            return true;
        }

        /**
         * Annotation types and enums are skipped together with everything nested inside them.
         */
        @Override
        public boolean visit(AnnotationTypeDeclaration type){
            return false;
        }

        @Override
        public boolean visit(EnumDeclaration type){
            return false;
        }

        @Override
        public boolean visit(TypeDeclaration type) {
            // Interfaces are skipped, and so are types nested inside them.
            if (type.isInterface()){
                return false;
            }
            // Returning false also stops descent, so nested classes of a skipped type are never
            // visited.
            if (!type.isPackageMemberTypeDeclaration() && visitOnlyPackageMemberTypeDeclaration){
                return false;
            }
            if (type.isLocalTypeDeclaration() && !visitLocalTypeDeclaration){
                return false;
            }
            if (type.isMemberTypeDeclaration() && !visitMemberTypeDeclaration){
                return false;
            }

            // only the methods declared directly in this type; nested types are collected when the visitor descends into them
            List<MethodDeclaration> methods = Arrays.asList(type.getMethods());
            // A type declaration is exactly one of package member, member or local, so each method
            // lands in one list.
            if (type.isPackageMemberTypeDeclaration()) {
                packageClassMethods.addAll(methods);
            }
            if (type.isMemberTypeDeclaration()){
                memberClassMethods.addAll(methods);
            }
            if (type.isLocalTypeDeclaration()){
                localClassMethods.addAll(methods);
            }
            return true;
        }

    }

    private ModifierVisitor visitor = new ModifierVisitor();

    private IType typeToSearchFor;
    private String nameOfTypeToSearchFor;
    private boolean visitOnlyPreassignedType = false;
    private boolean visitLocalTypeDeclaration = true;
    private boolean visitAnonymousClassDeclaration = false;
    private boolean visitOnlyPackageMemberTypeDeclaration = false;
    private boolean visitMemberTypeDeclaration = true;


    /**
     * When set the methods which are resolved are limited to the type called 'type' and its inner classes.
     * @param type - only inspect this type and its inner classes when visiting the AST
     * @throws JavaModelException due to JDT
     */
    public void isSearchTypeAndInnerTypes(IType type) throws JavaModelException{
        // Nothing in this class resets the flag, so every later search(CompilationUnit) stays
        // restricted to this type.
        typeToSearchFor = type;
        nameOfTypeToSearchFor = type.getFullyQualifiedName('.');
        visitOnlyPreassignedType = true;
    }


    /**
     * Calls search for specified compilation unit.
     * @param astRoot of compilation unit to analyze
     */
    public void search(CompilationUnit astRoot){
        // Results of the previous search are cleared first. Lists returned earlier by the getters
        // are the same objects and are emptied too.
        clearMethodLists();
        if (visitOnlyPreassignedType){
            searchForType(astRoot);
        } else {
            astRoot.accept(visitor);
        }
    }

    /**
     * Call visitor for general ASTNodes. If a top level declaration is given also for list use {@link #search search(CompilationUnit)}.
     * @param node to analyze
     */
    public void search(ASTNode node){
        // Ignores the preassigned type and visits the given node directly.
        clearMethodLists();
        node.accept(visitor);
    }

    /**
     * Searches for a certain type and its inner classes and collects all methods contained in these classes of the specified compilation
     * unit. This is a subroutine in case of this.visitOnlyPreassignedType == true.
     *
     * @param astRoot compilation unit to find type.
     */
    private void searchForType(CompilationUnit astRoot){

        clearMethodLists();


        class TypeVisitor extends ASTVisitor {

            TypeDeclaration typeDecl;

            @Override
            public boolean visit(TypeDeclaration type) {
                // Needs an AST parsed with bindings resolved, or resolveBinding returns null. The
                // second test compares simple names only.
                if (nameOfTypeToSearchFor.equals(type.resolveBinding().getQualifiedName())){
                    typeDecl = type;
                    return false;
                }
                if (typeToSearchFor.getElementName().equals(type.getName().getFullyQualifiedName())){
                    typeDecl = type;
                    return false;
                }
                return true;
            }

        }

        TypeVisitor typeVisitor = new TypeVisitor();
        astRoot.accept(typeVisitor);

        // Call all the methods inside the found type declaration
        typeVisitor.typeDecl.accept(visitor);
    }


    private void clearMethodLists(){
        visitor.packageClassMethods.clear();
        visitor.localClassMethods.clear();
        visitor.memberClassMethods.clear();
        visitor.anonymousClassMethods.clear();
    }


    /**
     * Collects all methods of package member, local and member classes in a new list.
     * @return all methods found until now the visit of the compilation unit - results are deleted when a new search is run
     */
    public List<MethodDeclaration> getAllMethods(){
        // Returns a new list and leaves out anonymous class methods.
        List<MethodDeclaration> methods = new ArrayList<>();
        methods.addAll(visitor.packageClassMethods);
        methods.addAll(visitor.localClassMethods);
        methods.addAll(visitor.memberClassMethods);
        return methods;
    }

    /**
     * In case of a filter this should only return all methods of the sought type.
     * @return all methods declared in a package member
     */
    public List<MethodDeclaration> getPackageClassMethods(){
        // Returns the live list, which the next search clears.
        return visitor.packageClassMethods;
    }

    /**
     * @return all methods declared in a member class
     */
    public List<MethodDeclaration> getMemberClassMethods(){
        return visitor.memberClassMethods;
    }

    /**
     * @return all methods declared in a local class
     */
    public List<MethodDeclaration> getLocalClassMethods(){
        return visitor.localClassMethods;
    }

    /**
     * @return all methods declared in an anonymous class
     */
    public List<MethodDeclaration> getAnonymousClassMethods(){
        return visitor.anonymousClassMethods;
    }

}
