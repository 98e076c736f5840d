package de.dravavik.accessmodifiermodifier.core;

import java.util.List;

import org.eclipse.jdt.core.dom.IExtendedModifier;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Modifier.ModifierKeyword;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;

/***
 * Changes the visibility of the given method.
 */
@SuppressWarnings("restriction")
public class MethodModifierChanger {
	
	/**
	 * Target of the latest call. It is read by isUnlock, isLock and getPossibleChangeTo.
	 */
	private AccessModifier modifierChangeTo; 

	private AccessModifier currentModifier;
	private MethodDeclaration methodDecl;
	private ASTRewrite rewriter;
	private Modifier currentModifierNode;
	private boolean annotateChanges;

	private boolean analyzeMinMaxAnnotation;

	// Bounds for the visibility; overwritten by the min/max annotations of the method if analyzeMinMaxAnnotation is set.
	private AccessModifier maxAllowedAccess = AccessModifier.PUBLIC; 
	private AccessModifier minAllowedAccess = AccessModifier.PRIVATE; 

	private String author;
	
	/***
	 * Creates a modifierChanger. The method to change is passed to
	 * {@link MethodModifierChanger#changeModifier(MethodDeclaration, AccessModifier, ASTRewrite)},
	 * {@link MethodModifierChanger#lockMethod(MethodDeclaration, AccessModifier, ASTRewrite)} or
	 * {@link MethodModifierChanger#unlockMethod(MethodDeclaration, AccessModifier, ASTRewrite)}.
	 */
	public MethodModifierChanger(boolean annotateChanges, String author, boolean analyzeMinMaxAnnotation){
		this.annotateChanges = annotateChanges;
		this.analyzeMinMaxAnnotation = analyzeMinMaxAnnotation;
		this.author = author;
	}

	/***
	 * Changes the visibility but not checking validity, so must not be used in public.
	 * @param methodDecl 
	 * @param changeTo
	 * @param rewriter
	 */
	public void changeModifier(MethodDeclaration methodDecl, AccessModifier changeTo, ASTRewrite rewriter){
		this.methodDecl = methodDecl;
		this.modifierChangeTo = changeTo;
		this.rewriter = rewriter;
		
		computeCurrentAccessModifier();
		
		// The processor captures the visibility from before the change. ASTRewrite only records
		// the edit, so the method node still shows the old modifiers afterwards.
		AnnotationProcessor annoProcessor = new AnnotationProcessor(methodDecl, currentModifier, rewriter);		
		adaptAccessModifier(changeTo);
		
		if(annotateChanges){
			annoProcessor.changeAnnotation(changeTo, author);
		}
	}
	
	/***
	 * Unlocks the method and sets visibility to the given value if possible. Unlocking works only if the 
	 * current visibility is not greater than the modifierChangeTo.
	 * @param methodDecl
	 * @param changeTo must not be lesser than current visibility.
	 * @param rewriter 
	 * @return true if unlock possible, false otherwise
	 */
	public boolean unlockMethod(MethodDeclaration methodDecl, AccessModifier changeTo, ASTRewrite rewriter){
		this.rewriter = rewriter;
		this.methodDecl = methodDecl;
		this.modifierChangeTo = changeTo;
		
		computeCurrentAccessModifier();
		// Unlocking stops only if the method is already more visible than requested. Equal
		// visibility passes and is rewritten and annotated again.
		if(currentModifier.isGreater(changeTo)){
			return false;
		}
		changeModifierAndAnnotation();
		return true;
	}
	
	/***
	 * Locks the method and sets visibility to the given value if possible. Locking works only if the 
	 * current visibility is not lesser than the modifierChangeTo.
	 * @param methodDecl
	 * @param changeTo must not be greater than current visibility
	 * @param rewriter 
	 * @return true if lock possible, false otherwise
	 */
	public boolean lockMethod(MethodDeclaration methodDecl, AccessModifier changeTo, ASTRewrite rewriter){
		this.rewriter = rewriter;
		this.methodDecl = methodDecl;
		this.modifierChangeTo = changeTo;
		
		computeCurrentAccessModifier();
		// Mirror of unlockMethod: it stops only if the method is already less visible than
		// requested. Equal visibility still passes.
		if(currentModifier.isLesser(changeTo)){
			return false;
		}
		changeModifierAndAnnotation();
		return true;
	}
	
	private void changeModifierAndAnnotation(){
		AnnotationProcessor annoProcessor = new AnnotationProcessor(methodDecl, currentModifier, rewriter);
		// With annotation analysis off, the bounds stay at PRIVATE and PUBLIC, so
		// getPossibleChangeTo never narrows the target.
		if(analyzeMinMaxAnnotation){
			this.maxAllowedAccess = annoProcessor.getMaximalAllowedAccessAnnotation();
			this.minAllowedAccess = annoProcessor.getMinimalAllowedAccessAnnotation();
		}
		
		adaptAccessModifier(getPossibleChangeTo());
		
		if(annotateChanges){
			annoProcessor.changeAnnotation(getPossibleChangeTo(), author);
		}
	}
	
	/**
	 * Clamps the target to the annotated bound. For example, unlocking PRIVATE to PUBLIC with a
	 * maximum of PROTECTED yields PROTECTED. If the current visibility equals the target, neither
	 * branch applies and the target is returned unchanged.
	 */
	private AccessModifier getPossibleChangeTo(){
		AccessModifier possibleModifier = modifierChangeTo;
		if(isUnlock()){
			if(modifierChangeTo.isGreater(maxAllowedAccess)){
				possibleModifier = maxAllowedAccess;
			}
		} else if(isLock()){
			if(modifierChangeTo.isLesser(minAllowedAccess)){
				possibleModifier = minAllowedAccess;
			}
		}
		return possibleModifier;
	}
	
	private void adaptAccessModifier(AccessModifier changeTo){
		// Default access has no modifier node, so a keyword must be inserted. Here
		// currentModifierNode is null and must not be set or removed.
		if(currentModifier == AccessModifier.DEFAULT_ACCESS){
			if(changeTo != AccessModifier.DEFAULT_ACCESS){
				// insert modifier
				Modifier newModifier = methodDecl.getAST().newModifier(getModifierKeyword(changeTo));
				ListRewrite lrw = rewriter.getListRewrite(methodDecl, MethodDeclaration.MODIFIERS2_PROPERTY);
				lrw.insertLast(newModifier, null);
			}
			// else: just do nothing
		} else{
			// Setting the keyword on the existing node keeps its position among other modifiers
			// such as static or final.
			if(changeTo != AccessModifier.DEFAULT_ACCESS){
				// just change the modifier
				rewriter.set(currentModifierNode, Modifier.KEYWORD_PROPERTY, getModifierKeyword(changeTo), null);
			} else{
				// remove the modifier
				rewriter.remove(currentModifierNode, null);
			}
		}
	}
	
	/**
	 * The first public, protected or private keyword wins, and annotations and other modifiers are
	 * skipped. Both fields are reset on every call, so they never point to a previous method's
	 * node.
	 */
	private void computeCurrentAccessModifier(){
		@SuppressWarnings("unchecked")
		List<IExtendedModifier> modifierList = methodDecl.modifiers();
		for(IExtendedModifier extModifier : modifierList){
			if(extModifier.isModifier()){
				Modifier modifier = (Modifier)extModifier;
	              if(modifier.isPublic()){
	            	  currentModifier = AccessModifier.PUBLIC;
	            	  currentModifierNode = modifier;
	                  return;
	              }
	              if(modifier.isProtected()){
	            	  currentModifier = AccessModifier.PROTECTED;
	            	  currentModifierNode = modifier;
	                  return;
	              }
	              if(modifier.isPrivate()){
	            	  currentModifier = AccessModifier.PRIVATE;
	            	  currentModifierNode = modifier;
	                  return;
	              }
			}
		}
		// set to default
		currentModifier = AccessModifier.DEFAULT_ACCESS;
		currentModifierNode = null;
		return;
	}
	
	/**
	 * Only PRIVATE, PROTECTED and PUBLIC reach this from adaptAccessModifier. The DEFAULT_ACCESS
	 * case is handled before the keyword is needed.
	 */
	private ModifierKeyword getModifierKeyword(AccessModifier modifier){
		switch(modifier){
		case PRIVATE:
	    	 return ModifierKeyword.PRIVATE_KEYWORD;
	     case DEFAULT_ACCESS:
	    	 return null;
	     case PROTECTED: 
	    	 return ModifierKeyword.PROTECTED_KEYWORD;
	     case PUBLIC:
	    	 return ModifierKeyword.PUBLIC_KEYWORD;
	     default:
	    	 return null;
	     }
	}
	
	/**
	 * compareTo follows the declaration order of AccessModifier, so that order decides what counts
	 * as an unlock or a lock.
	 */
	private boolean isUnlock(){
		if(this.currentModifier.compareTo(this.modifierChangeTo) < 0){
			return true;
		}
		return false;
	}
	
	private boolean isLock(){
		if(this.currentModifier.compareTo(this.modifierChangeTo) > 0){
			return true;
		}
		return false;
	}
}
