/*
 * Reads the lock, unlock and min/max access annotations on one method and rewrites them through an
 * ASTRewrite when that method's access level changes. The constructor collects AccessUnlock and
 * AccessLock entries, their Unlocks and Locks containers, and the MaxAccess and MinAccess bounds
 * from the method's modifiers. changeAnnotation then chooses the unlock path for a raise or the
 * lock path for a lowering. Each path queues removal of every annotation found, prunes the
 * in-memory lists, and queues re-insertion of the survivors, either alone or wrapped in a new
 * container. An on-demand import of the annotation package is queued when any annotation remains.
 */
package de.dravavik.accessmodifiermodifier.core;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IExtendedModifier;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;

public class AnnotationProcessor {

	/**
	 * Target level, set by changeAnnotation. The pruning and creation helpers read it, so it must
	 * be set before they run.
	 */
	private AccessModifier modifierChangeTo;
	/**
	 * Level before the change. It becomes the from value of each newly created lock or unlock.
	 */
	private AccessModifier currentModifier;
	private ASTRewrite rewriter;
	private MethodDeclaration methodDecl;
	/**
	 * Unlocks container found while parsing, or the latest one created.
	 * removeAllAnnotationsFromAST queues its removal when it is non-null.
	 */
	private SingleMemberAnnotation unlocks;
	
	/**
	 * Fields stay null when a member is missing, when its value is neither a name nor a string
	 * literal, or when the name is not one of the four qualified access names.
	 */
	private static class ParsedAnnotation {
		AccessModifier from;
		AccessModifier to;
		String author;
		
		ParsedAnnotation(NormalAnnotation anno) {
			List<MemberValuePair> mvpList = anno.values();
			for (MemberValuePair pair : mvpList) {
				String name = pair.getName().getFullyQualifiedName();
				String value = null;
				if (pair.getValue() instanceof Name) {
					value = ((Name)pair.getValue()).getFullyQualifiedName();
				} else if (pair.getValue() instanceof StringLiteral) {
					value = ((StringLiteral)pair.getValue()).getLiteralValue();
				}
				if ("from".equals(name)) {
					this.from = parseAccessModifier(value);
				} else if ("to".equals(name)) {
					this.to = parseAccessModifier(value);
				} else if ("author".equals(name)) {
					this.author = value;
				}
			}
		}
	}
	
	/**
	 * Holds the original annotation nodes from the method, including entries nested in a
	 * container, plus any newly created ones.
	 */
	private List<NormalAnnotation> unlockList = new ArrayList<>();
	private List<NormalAnnotation> lockList = new ArrayList<>();
	protected SingleMemberAnnotation locks;
	/**
	 * When no MaxAccess or MinAccess annotation is present, the bounds default to the full range
	 * PUBLIC..PRIVATE.
	 */
	private AccessModifier maxAccess = AccessModifier.PUBLIC;
	private AccessModifier minAccess = AccessModifier.PRIVATE;
	private String author;

	/**
	 * Parsing runs here, so the lists and bounds are ready before any other call.
	 */
	public AnnotationProcessor(MethodDeclaration methodDecl, AccessModifier currentAccessModifier, ASTRewrite rewriter) {
		this.methodDecl = methodDecl;
		this.currentModifier = currentAccessModifier;
		this.rewriter = rewriter;
		parseAnnotations();
	}
	
	/**
	 * When the levels are equal, neither lock nor unlock runs and the annotations are left
	 * untouched.
	 */
	public void changeAnnotation(AccessModifier modifierChangeTo, String author) {
		this.modifierChangeTo = modifierChangeTo;
		this.author = author;
		
		if (currentModifier.isLesser(modifierChangeTo)) {
			unlock();
		} else if (currentModifier.isGreater(modifierChangeTo)) {
			lock();
		}
		
		// The import is needed whenever at least one lock or unlock will remain on the method
		// after the change.
		if (!(this.lockList.isEmpty() && this.unlockList.isEmpty())) {
			addImportDeclarationForAnnotation();
		}
	}
	
	public AccessModifier getMinimalAllowedAccessAnnotation() {
		return this.minAccess;
	}
	
	public AccessModifier getMaximalAllowedAccessAnnotation() {
		return this.maxAccess;
	}
	
	
	public boolean existsUnlockAnnotation() {
		return !(unlockList.isEmpty());
	}
	
	public void removeLocksAndUnlocksAnnotations() {
		removeAllAnnotationsFromAST();
	}
	
	/**
	 * Smallest from across all unlocks, starting at PUBLIC. With no unlocks the result is PUBLIC.
	 * For example, unlocks from PRIVATE and from PROTECTED give PRIVATE.
	 */
	public AccessModifier getAccessModifierBeforeFirstUnlock() {
		AccessModifier visibBeforeUnlock = AccessModifier.PUBLIC;
		for (NormalAnnotation unlockAnno : unlockList) {
			ParsedAnnotation parsedAnno = new ParsedAnnotation(unlockAnno);
			if (visibBeforeUnlock.isGreater(parsedAnno.from)) {
				visibBeforeUnlock = parsedAnno.from;
			}
		}
		
		return visibBeforeUnlock;
	}
	
	/**
	 * Works in two passes from the last unlock to the first. The first pass finds the greatest
	 * from among unlocks whose author does not match the regex. The second pass takes the smallest
	 * from among matching authors, but only above that bound. For example, another author's unlock
	 * from DEFAULT_ACCESS plus matching unlocks from PRIVATE and PROTECTED skips PRIVATE and gives
	 * PROTECTED. With no eligible match the result is PUBLIC.
	 */
	public AccessModifier getAccessModifierBeforeUnlock(String authorRegEx) {
		AccessModifier visibBeforeUnlock = AccessModifier.PUBLIC;
		AccessModifier greatestVisibBeforeUnlockOfOtherAuthor = null;
		boolean hasUnlockAnnoOfOtherAuthor = false;
		ListIterator iter = unlockList.listIterator(unlockList.size());
		while (iter.hasPrevious()) {
			NormalAnnotation unlockAnno = (NormalAnnotation)iter.previous();
			ParsedAnnotation parsedAnno = new ParsedAnnotation(unlockAnno);
			
			if (!parsedAnno.author.matches(authorRegEx)) {
				// This amounts to: take the first non-matching unlock seen, then replace it only
				// with a strictly greater from.
				if ((!(hasUnlockAnnoOfOtherAuthor)) || ((hasUnlockAnnoOfOtherAuthor) && (parsedAnno.from.isGreater(greatestVisibBeforeUnlockOfOtherAuthor)))) {
					hasUnlockAnnoOfOtherAuthor = true;
					greatestVisibBeforeUnlockOfOtherAuthor = parsedAnno.from;
				}
			}
		}

		iter = unlockList.listIterator(unlockList.size());
		while (iter.hasPrevious()) {
			NormalAnnotation unlockAnno = (NormalAnnotation)iter.previous();
			ParsedAnnotation parsedAnno = new ParsedAnnotation(unlockAnno);
			
			if (((hasUnlockAnnoOfOtherAuthor) && (parsedAnno.from.isGreater(greatestVisibBeforeUnlockOfOtherAuthor)))
					|| (!(hasUnlockAnnoOfOtherAuthor))) {
				if (visibBeforeUnlock.isGreater(parsedAnno.from)) {
					if (parsedAnno.author.matches(authorRegEx)) {
						visibBeforeUnlock = parsedAnno.from;
					}
				}
			}
		}
		
		return visibBeforeUnlock;
	}
	
	/**
	 * Removal is queued before pruning so the pruned nodes are removed from the source too.
	 * Survivors are re-inserted afterwards.
	 */
	private void lock() {
	
		removeAllAnnotationsFromAST();
		
		boolean isAddLockAnnotation = removeUnnecessaryAnnotationsForLock();
		
		if (isAddLockAnnotation) {
			lockList.add(createLockAnnotation(author));
		}
		
		// Both inserts use insertFirst, so the unlocks, inserted second, end up ahead of the locks
		// in the modifier list.
		addLockAnnotationsToAST();
		addUnlockAnnotationToAST();
		
	}
	
	private void unlock() {
		
		removeAllAnnotationsFromAST();
		
		removeUnnecessaryAnnotationsForUnlockAndAddUnlock();
		
		addLockAnnotationsToAST();
		addUnlockAnnotationToAST();
	}
	
	/**
	 * Returns whether a new lock is needed. Example with target DEFAULT_ACCESS: an unlock from
	 * PRIVATE survives and a lock is added. An unlock from DEFAULT_ACCESS is dropped as direct,
	 * which means the change only undoes that unlock, so no lock is added. Locks whose to is at or
	 * above the target are also dropped.
	 */
	private boolean removeUnnecessaryAnnotationsForLock() {
		boolean existsDirectUnlockAnnotation = false;
		List removeList = new ArrayList<>();
		for (NormalAnnotation unlockAnno : unlockList) {
			ParsedAnnotation parsedAnno = new ParsedAnnotation(unlockAnno);
			if (modifierChangeTo.compareTo(parsedAnno.from) < 0) { // change to is lesser than access_before
				removeList.add(unlockAnno); // remove all unnecessary unlocks
			} else if (modifierChangeTo.compareTo(parsedAnno.from) == 0) {
				existsDirectUnlockAnnotation = true;
				removeList.add(unlockAnno); // if change to is equal to access_before (that means lock was unecessary!)
			}
		}
		unlockList.removeAll(removeList);
		
		removeList = new ArrayList<>();
		for (NormalAnnotation lockAnno : lockList) {
			ParsedAnnotation parsedAnno = new ParsedAnnotation(lockAnno);
			if (modifierChangeTo.compareTo(parsedAnno.to) <= 0) { // if we change to a direct lock access, that means we are deleting all lock annotations
				removeList.add(lockAnno);
			}
		}
		
		lockList.removeAll(removeList);
		
		if ((!existsDirectUnlockAnnotation) && (!unlockList.isEmpty())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Drops unlocks whose from is at or above the target, and locks whose from is at or below it.
	 * Example: current PRIVATE, target PROTECTED, and a lock from DEFAULT_ACCESS; the lock is
	 * removed, so no new unlock is added.
	 */
	private void removeUnnecessaryAnnotationsForUnlockAndAddUnlock() {
		List removeList = new ArrayList();
		for (NormalAnnotation unlockAnno : unlockList) {
			ParsedAnnotation parsedAnno = new ParsedAnnotation(unlockAnno);
			if (modifierChangeTo.isLesserOrEqual(parsedAnno.from)) {
				removeList.add(unlockAnno); // remove all useless unlocks
			}
		}
		unlockList.removeAll(removeList);
		
		removeList = new ArrayList();
		for (NormalAnnotation lockAnno : lockList) {
			ParsedAnnotation parsedAnno = new ParsedAnnotation(lockAnno);
			if (modifierChangeTo.compareTo(parsedAnno.from) >= 0) { // if we change to a direct lock access, that means we are deleting all lock annotations
				removeList.add(lockAnno);
			}
		}
		lockList.removeAll(removeList);
		
		AccessModifier greatestUnlock = AccessModifier.PRIVATE;
		for (NormalAnnotation unlockAnno : unlockList) {
			ParsedAnnotation parsedAnno = new ParsedAnnotation(unlockAnno);
			if (parsedAnno.to.isGreater(greatestUnlock)) {
				greatestUnlock = parsedAnno.to;
			}
		}
		
		// an unlock annotation is only added when no lock was removed
		if (removeList.isEmpty()) {
			// The new entry records currentModifier as from and modifierChangeTo as to.
			unlockList.add(createUnlockAnnotation(currentModifier, author));
		}
	}
	
	private NormalAnnotation getLessStartModifier(List<NormalAnnotation> annos) {
		if (annos.isEmpty()) {
			return null;
		}
		AccessModifier lessStartModifier = AccessModifier.PUBLIC;
		NormalAnnotation firstAnno = null;
		for (NormalAnnotation anno : annos) {
			ParsedAnnotation parsedAnno = new ParsedAnnotation(anno);
			if (parsedAnno.from.isLesser(lessStartModifier)) {
				firstAnno = anno;
			}
		}
		return firstAnno;
	}
	
	private void getGreatestChangeToModifier(List annos) {
		
	}
	
	/**
	 * A single lock is inserted as it is. Several locks are copied into a new Locks container,
	 * which is kept in locks so a later removal can find it.
	 */
	@SuppressWarnings("unchecked")
	private void addLockAnnotationsToAST() {
		if (lockList.isEmpty()) {
			return;
		}
		
		ASTNode node;
		if (lockList.size() == 1) {
			node = lockList.get(0);
		} else {
			locks = createLocksAnnotation();
			ArrayInitializer array = (ArrayInitializer) locks.getValue();
			AST ast = methodDecl.getAST();
			// Copies are needed because a JDT node may have only one parent, and the originals
			// still belong to the method or are newly created.
			List<Annotation> copyList = ASTNode.copySubtrees(ast, lockList);
			array.expressions().addAll(copyList);
			node = locks;
		}
		
		
		ListRewrite lrw = rewriter.getListRewrite(methodDecl, MethodDeclaration.MODIFIERS2_PROPERTY);
		// Passing null as the edit group records the insert without attaching it to a text edit
		// group.
		lrw.insertFirst(node, null);
	}
	
	@SuppressWarnings("unchecked")
	private void addUnlockAnnotationToAST() {
		if (unlockList.isEmpty()) {
			return;
		}
		

		
		ASTNode node;
		if (unlockList.size() == 1) {
			node = unlockList.get(0);
		} else {
			unlocks = createUnlocksAnnotation();
			ArrayInitializer array = (ArrayInitializer) unlocks.getValue();
			AST ast = methodDecl.getAST();
			List<Annotation> copyList = ASTNode.copySubtrees(ast, unlockList);
			array.expressions().addAll(copyList);
			node = unlocks;
		}
		
		ListRewrite lrw = rewriter.getListRewrite(methodDecl, MethodDeclaration.MODIFIERS2_PROPERTY);
		lrw.insertFirst(node, null);
	}


	@SuppressWarnings("unchecked")
	private void removeAllAnnotationsFromAST() {
		for (NormalAnnotation lockAnno : lockList) {
			rewriter.remove(lockAnno, null);
		}
		
		for (NormalAnnotation unlockAnno : unlockList) {
			rewriter.remove(unlockAnno, null);
		}
		
		if (unlocks != null) {
			rewriter.remove(unlocks, null);
		}
		if (locks != null) {
			rewriter.remove(locks, null);
		}
	}
	
	private void parseAnnotations() {
		// The visitor returns true, so entries nested inside Unlocks or Locks arrays are visited
		// and collected as well. Type names are compared as written, so a fully qualified
		// annotation name would not match.
		ASTVisitor annotationVisitor = new ASTVisitor() {

			public boolean visit(NormalAnnotation anno) {
				if ("AccessUnlock".equals(anno.getTypeName().getFullyQualifiedName())) {
					unlockList.add(anno);
				} else if ("AccessLock".equals(anno.getTypeName().getFullyQualifiedName())) {
					lockList.add(anno);
				}
				return true;
			}

			public boolean visit(SingleMemberAnnotation anno) {
				if ("Unlocks".equals(anno.getTypeName().getFullyQualifiedName())) {
					unlocks = anno;
				} else if ("Locks".equals(anno.getTypeName().getFullyQualifiedName())) {
					locks = anno;
				} else if ("MaxAccess".equals(anno.getTypeName().getFullyQualifiedName())) {
					// Assumes the value is a name such as AccessModifier.PUBLIC. Any text other
					// than the four qualified forms yields a null bound.
					String qualName = ((Name)anno.getValue()).getFullyQualifiedName();
					maxAccess = parseAccessModifier(qualName);
				} else if ("MinAccess".equals(anno.getTypeName().getFullyQualifiedName())) {
					String qualName = ((Name)anno.getValue()).getFullyQualifiedName();
					minAccess = parseAccessModifier(qualName);
				}
				return true;
			}
		};		
		List<IExtendedModifier> modifiers = methodDecl.modifiers();
		for (IExtendedModifier modifier : modifiers) {
			if (modifier instanceof Annotation) {
				((Annotation)modifier).accept(annotationVisitor);
			}
		}
	}

	/**
	 * Returns null when the text is not exactly "AccessModifier." followed by a constant, for
	 * example a bare PUBLIC.
	 */
	private static AccessModifier parseAccessModifier(String qualName) {
		AccessModifier modifier = null;
		if (qualName.equals(AccessModifier.PRIVATE.getQualifiedName())) {
			modifier = AccessModifier.PRIVATE;
		} else if (qualName.equals(AccessModifier.DEFAULT_ACCESS.getQualifiedName())) {
			modifier = AccessModifier.DEFAULT_ACCESS;
		} else if (qualName.equals(AccessModifier.PROTECTED.getQualifiedName())) {
			modifier = AccessModifier.PROTECTED;
		} else if (qualName.equals(AccessModifier.PUBLIC.getQualifiedName())) {
			modifier = AccessModifier.PUBLIC;
		}
		return modifier;
	}
	
	
	/**
	 * Returns a container with an empty array initializer. The caller fills the array with copied
	 * entries.
	 */
	private SingleMemberAnnotation createUnlocksAnnotation() {
		AST ast = methodDecl.getAST();
		SingleMemberAnnotation annotation = ast.newSingleMemberAnnotation();
		annotation.setTypeName(ast.newSimpleName("Unlocks"));
		ArrayInitializer ai = ast.newArrayInitializer();
		annotation.setValue(ai);
		return annotation;
	}
	
	private SingleMemberAnnotation createLocksAnnotation() {
		AST ast = methodDecl.getAST();
		SingleMemberAnnotation annotation = ast.newSingleMemberAnnotation();
		annotation.setTypeName(ast.newSimpleName("Locks"));
		ArrayInitializer ai = ast.newArrayInitializer();
		annotation.setValue(ai);
		return annotation;
	}
	
	private Annotation createAnnotation(String typeName, AccessModifier from, AccessModifier to, String author) {
		AST ast = methodDecl.getAST();
		NormalAnnotation annotation = ast.newNormalAnnotation();
		annotation.setTypeName(ast.newSimpleName(typeName));
		
		MemberValuePair mvPair = ast.newMemberValuePair();
		mvPair.setName(ast.newSimpleName("from"));
		mvPair.setValue(ast.newQualifiedName(ast.newSimpleName("AccessModifier"), ast.newSimpleName(from.toString())));
		annotation.values().add(mvPair);
		
		mvPair = ast.newMemberValuePair();
		mvPair.setName(ast.newSimpleName("to"));
		mvPair.setValue(ast.newQualifiedName(ast.newSimpleName("AccessModifier"), ast.newSimpleName(to.toString())));
		annotation.values().add(mvPair);
		
		MemberValuePair mvpAuthor = ast.newMemberValuePair();
		mvpAuthor.setName(ast.newSimpleName("author"));
		StringLiteral literal = ast.newStringLiteral();
		literal.setLiteralValue(author);
		mvpAuthor.setValue(literal);
		annotation.values().add(mvpAuthor);
		
		return annotation;
	}
	
	/**
	 * The to value is always the current target, modifierChangeTo.
	 */
	private NormalAnnotation createUnlockAnnotation(AccessModifier from, String author) {
		return (NormalAnnotation)createAnnotation("AccessUnlock", from, modifierChangeTo, author);
	}
	
	/**
	 * Records the change from currentModifier down to modifierChangeTo.
	 */
	private NormalAnnotation createLockAnnotation(String author) {
		return (NormalAnnotation)createAnnotation("AccessLock", currentModifier, modifierChangeTo, author);
	}
	
	
	/**
	 * Compares only the import name, not the on-demand flag. It reads the parsed imports, so an
	 * insert already queued on the rewriter is not seen.
	 */
	private void addImportDeclarationForAnnotation() {
		CompilationUnit astRoot = (CompilationUnit) methodDecl.getRoot();
		@SuppressWarnings("unchecked")
		List<ImportDeclaration> imports = astRoot.imports();
		for (ImportDeclaration importDecl : imports) {
			if ("de.dravavik.ammannotations".equals(importDecl.getName().getFullyQualifiedName())) {
				return;
			}
		}
		ImportDeclaration importDecl = createImportDeclarationForAnnotation();
		ListRewrite lrw = rewriter.getListRewrite(astRoot, CompilationUnit.IMPORTS_PROPERTY);
		lrw.insertLast(importDecl, null);
	}
	
	/**
	 * Keeps the first import of the annotation package and queues removal of each later one. Only
	 * imports present in the parsed unit are checked.
	 */
	public static void removeUnnecessaryImportDeclarations(CompilationUnit astRoot, ASTRewrite rewriter) {
		@SuppressWarnings("unchecked")
		List<ImportDeclaration> imports = astRoot.imports();
		boolean firstImportDecl = true;
		for (ImportDeclaration importDecl : imports) {
			if ("de.dravavik.ammannotations".equals(importDecl.getName().getFullyQualifiedName())) {
				if (firstImportDecl) {
					firstImportDecl = false;
					continue;
				}
				ListRewrite lrw = rewriter.getListRewrite(astRoot, CompilationUnit.IMPORTS_PROPERTY);
				lrw.remove(importDecl, null);
			}
		}
	}
	
	private ImportDeclaration createImportDeclarationForAnnotation() {
		AST ast = methodDecl.getAST();
		ImportDeclaration importDecl = ast.newImportDeclaration();
		// On demand gives the wildcard form, so every annotation type in the package resolves
		// through this one import.
		importDecl.setOnDemand(true);
		importDecl.setName(ast.newName("de.dravavik.ammannotations"));
		return importDecl;
	}
	
	
}
