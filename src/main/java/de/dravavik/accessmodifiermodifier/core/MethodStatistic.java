package de.dravavik.accessmodifiermodifier.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;

/**
 * Collected facts about one method: its original visibility, the range of visibility it can take,
 * and any errors found for it.
 */
public class MethodStatistic{
	
	private MethodDeclaration methodDecl;
	private ICompilationUnit unit;
	private AccessModifier originalVisibility;
	// needs initialization because it is checked
	private AccessModifier possibleMinVisibility = AccessModifier.PRIVATE;
	// needs initialization because it is checked
	private AccessModifier possibleMaxVisibility = AccessModifier.PUBLIC;
	
	/**
	 * The list is public and mutable. addError is only one way in, so callers may also add to it
	 * directly.
	 */
	public List<ClassRefactorer.ErrorLog> errorList = new ArrayList<ClassRefactorer.ErrorLog>();
	
	// an overloaded method can not be set private if it 
	// has the same signature as another method in the same class
	private boolean overloadingProblems = false;
	
	public MethodStatistic(MethodDeclaration methodDecl){
		setMethodDecl(methodDecl);
	}


	/**
	 * @return true if the visibility of the method can be changed
	 */
	public boolean canChangeVisibilityIfLocking(){
		// Enum values are singletons, so identity comparison is exact. True when locking can lower
		// the visibility below the original. If the original visibility was never set, it is null
		// and this returns true.
		if(this.getOriginalVisibility() != this.getPossibleMinVisibility()){
			return true;
		}
		return false;
	}
	
	/**
	 * @return true if the visibility of the method can be changed
	 */
	public boolean canChangeVisibilityIfUnlocking(){
		// True when unlocking can raise the visibility above the original. A null original
		// visibility also gives true.
		if(this.getOriginalVisibility() != this.getPossibleMaxVisibility()){
			return true;
		}
		return false;
	}
	
	public void addError(ClassRefactorer.ErrorLog error){
		this.errorList.add(error);
	}
	
	/**
	 * @param methodDecl the methodDecl to set
	 */
	public void setMethodDecl(MethodDeclaration methodDecl) {
		this.methodDecl = methodDecl;
	}
	/**
	 * @return the methodDecl
	 */
	public MethodDeclaration getMethodDecl() {
		return methodDecl;
	}

	/**
	 * @param unit the unit to set
	 */
	public void setUnit(ICompilationUnit unit) {
		this.unit = unit;
	}
	/**
	 * @return the unit
	 */
	public ICompilationUnit getUnit() {
		return unit;
	}
	
	/**
	 * @param originalVisibility the originalVisibility to set
	 */
	public void setOriginalVisibility(AccessModifier originalVisibility) {
		this.originalVisibility = originalVisibility;
	}

	/**
	 * @return the originalVisibility
	 */
	public AccessModifier getOriginalVisibility() {
		return originalVisibility;
	}

	/**
	 * @param possibleMinVisibility the possibleMinVisibility to set
	 */
	public void setPossibleMinVisibility(AccessModifier possibleMinVisibility) {
		this.possibleMinVisibility = possibleMinVisibility;
	}

	/**
	 * @return the possibleMinVisibility
	 */
	public AccessModifier getPossibleMinVisibility() {
		return possibleMinVisibility;
	}

	/**
	 * @param possibleMaxVisibility the possibleMaxVisibility to set
	 */
	public void setPossibleMaxVisibility(AccessModifier possibleMaxVisibility) {
		this.possibleMaxVisibility = possibleMaxVisibility;
	}

	/**
	 * @return the possibleMaxVisibility
	 */
	public AccessModifier getPossibleMaxVisibility() {
		return possibleMaxVisibility;
	}

	/**
	 * @param hasOverloadingProblems the overloadingProblems to set
	 */
	public void setOverloadingProblems(boolean hasOverloadingProblems) {
		this.overloadingProblems = hasOverloadingProblems;
	}


	/**
	 * @return true if this method can not be set private because it has the same signature as another method in the same class
	 */
	public boolean hasOverloadingProblems() {
		return this.overloadingProblems;
	}

}
