/*
 * Builds small workspace projects whose methods carry @TestProjectMin with the visibility each
 * should end at, runs ClassLock.refactorClassHierarchy on one type, and checks the rewritten unit
 * with assertVisibilities. The cases cover narrowing only as far as callers, overrides and
 * interface methods allow, the @MinAccess bound, the lock-after-unlock options with an author
 * pattern, the switches that forbid some narrowing steps, and the order of a locked hierarchy.
 * Options set through preferences() are wiped after each test.
 */
package de.dravavik.accessmodifiermodifier.core;

import static de.dravavik.accessmodifiermodifier.TestWorkspace.assertVisibilities;
import static de.dravavik.accessmodifiermodifier.TestWorkspace.build;
import static de.dravavik.accessmodifiermodifier.TestWorkspace.createProject;
import static de.dravavik.accessmodifiermodifier.TestWorkspace.preferences;
import static de.dravavik.accessmodifiermodifier.TestWorkspace.source;
import static de.dravavik.accessmodifiermodifier.TestWorkspace.unit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dravavik.accessmodifiermodifier.Activator;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The rules of locking a class: as far as the project compiles, within the annotations and the options.
 */
public class ClassLockTest {

	/**
	 * Prefix for sources that use the annotations; it fixes package p, which the cross-package
	 * expectations rely on.
	 */
	private static final String HEADER = "package p;\nimport de.dravavik.ammannotations.*;\n";

	/**
	 * Clears the plugin's instance-scope preference node so options set in one test, such as
	 * lock.lockOnlyAfterUnlock, do not reach the next.
	 */
	@AfterEach
	public void resetPreferences() throws Exception {
		InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID).clear();
	}

	@Test
	public void locksAsFarAsTheProjectCompiles() throws Exception {
		// run stays public as Runnable's method, hook protected for Sub's override from package q,
		// api and the no-arg constructor public for Other in q, Base(int) default for Factory in
		// p, and self private since nothing calls it. bounded, called only inside Base, is held at
		// DEFAULT_ACCESS by @MinAccess, and main stays public although nothing calls it.
		String base = HEADER + "public class Base implements Runnable {\n"
				+ "\t@TestProjectMin(AccessModifier.PUBLIC) public void run() {}\n"
				+ "\t@TestProjectMin(AccessModifier.PROTECTED) public void hook() {}\n"
				+ "\t@TestProjectMin(AccessModifier.PUBLIC) public void api() {}\n"
				+ "\t@TestProjectMin(AccessModifier.DEFAULT_ACCESS) @MinAccess(AccessModifier.DEFAULT_ACCESS) public void bounded() {}\n"
				+ "\t@TestProjectMin(AccessModifier.PRIVATE) protected void self() { bounded(); }\n"
				+ "\t@TestProjectMin(AccessModifier.PUBLIC) public Base() {}\n"
				+ "\t@TestProjectMin(AccessModifier.DEFAULT_ACCESS) public Base(int i) {}\n"
				+ "\t@TestProjectMin(AccessModifier.PUBLIC) public static void main(String[] args) {}\n}\n";
		String sub = "package q;\npublic class Sub extends p.Base {\n\t@Override public void hook() {}\n}\n";
		String other = "package q;\nclass Other {\n\tvoid use() { new p.Base().api(); }\n}\n";
		String factory = "package p;\nclass Factory {\n\tBase create() { return new Base(1); }\n}\n";
		IJavaProject project = createProject("lockRules", "p/Base.java", base, "q/Sub.java", sub, "q/Other.java", other, "p/Factory.java", factory);
		ClassLock classLock = new ClassLock();
		// Both flags are false here; the hierarchy test passes true for both and gets supertypes
		// and subtypes back as well.
		classLock.refactorClassHierarchy(project.findType("p.Base"), false, false, new NullProgressMonitor());
		assertVisibilities(unit(project, "p/Base.java"), "TestProjectMin");
		build(project);
		// After the rebuild, the narrowed project must still pass the compile precondition.
		assertTrue(ClassRefactorer.checkPreconditionForRefactoring(project), "the project compiles");
		// The log must record the @MinAccess limit to DEFAULT_ACCESS, which only bounded carries;
		// the whole log is the failure message.
		assertTrue(classLock.getErrorLog().contains("durch @MinAccess Annotation Beschränkung auf DEFAULT_ACCESS"), classLock.getErrorLog());
	}

	@Test
	public void locksOnlyWhatWasUnlocked() throws Exception {
		// With the options below, never has no unlock and stays public, mine goes back to PRIVATE,
		// theirs keeps public because its author is other, and raised returns only to
		// DEFAULT_ACCESS, its visibility before the unlock, though nothing calls it.
		String unlocked = HEADER + "public class Unlocked {\n"
				+ "\t@TestProjectMin(AccessModifier.PUBLIC) public void never() {}\n"
				+ "\t@TestProjectMin(AccessModifier.PRIVATE) @AccessUnlock(from = AccessModifier.PRIVATE, to = AccessModifier.PUBLIC, author = \"me\") public void mine() {}\n"
				+ "\t@TestProjectMin(AccessModifier.PUBLIC) @AccessUnlock(from = AccessModifier.PRIVATE, to = AccessModifier.PUBLIC, author = \"other\") public void theirs() {}\n"
				+ "\t@TestProjectMin(AccessModifier.DEFAULT_ACCESS) @AccessUnlock(from = AccessModifier.DEFAULT_ACCESS, to = AccessModifier.PUBLIC, author = \"me\") public void raised() {}\n}\n";
		// Copy is the same class renamed, so the second pass runs on untouched source.
		IJavaProject project = createProject("lockAfterUnlock", "p/Unlocked.java", unlocked, "p/Copy.java", unlocked.replace("Unlocked", "Copy"));
		preferences().setValue("lock.lockOnlyAfterUnlock", true);
		preferences().setValue("lock.lockOnlyAfterUnlock.lockOnlyIfSameAuthor", true);
		// The pattern m. matches the author me, but other holds no m at all.
		preferences().setValue("author.search.AsRegularExpression", "m.");
		preferences().setValue("lock.lockOnlyAfterUnlock.minVisibilityIsVisibilityBeforeUnlock", true);
		new ClassLock().refactorClassHierarchy(project.findType("p.Unlocked"), false, false, new NullProgressMonitor());
		assertVisibilities(unit(project, "p/Unlocked.java"), "TestProjectMin");
		assertTrue(source(project, "p/Unlocked.java").contains("\tprivate void mine() {"), "the lock back cancels the unlock");

		// an unlock by any author, down to the lowest possible visibility
		preferences().setValue("lock.lockOnlyAfterUnlock.lockOnlyIfSameAuthor", false);
		// Without the author and before-unlock limits, theirs and raised drop to private, while
		// never, with no unlock, keeps public.
		preferences().setValue("lock.lockOnlyAfterUnlock.minVisibilityIsVisibilityBeforeUnlock", false);
		new ClassLock().refactorClassHierarchy(project.findType("p.Copy"), false, false, new NullProgressMonitor());
		String copy = source(project, "p/Copy.java");
		assertTrue(copy.contains("public void never()") && copy.contains("private void theirs()") && copy.contains("private void raised()"), copy);
	}

	@Test
	public void fromToOptionsChooseTheLowestAllowedVisibility() throws Exception {
		// pub and def are called only inside Options, but with these three steps switched off pub
		// can go no lower than PROTECTED and def stays DEFAULT_ACCESS; prot may still go from
		// protected to private, and used stays public for User in q.
		String options = HEADER + "public class Options {\n"
				+ "\t@TestProjectMin(AccessModifier.PROTECTED) public void pub() {}\n"
				+ "\t@TestProjectMin(AccessModifier.PRIVATE) protected void prot() {}\n"
				+ "\t@TestProjectMin(AccessModifier.DEFAULT_ACCESS) void def() {}\n"
				+ "\t@TestProjectMin(AccessModifier.PUBLIC) public void used() { pub(); prot(); def(); }\n}\n";
		String user = "package q;\nclass User {\n\tvoid use() { new p.Options().used(); }\n}\n";
		IJavaProject project = createProject("fromTo", "p/Options.java", options, "q/User.java", user);
		preferences().setValue("lock.considerFromPublicToPrivate", false);
		preferences().setValue("lock.considerFromPublicToDefault", false);
		preferences().setValue("lock.considerFromDefaultToPrivate", false);
		new ClassLock().refactorClassHierarchy(project.findType("p.Options"), false, false, new NullProgressMonitor());
		assertVisibilities(unit(project, "p/Options.java"), "TestProjectMin");
	}

	@Test
	public void hierarchyIsLockedFromTheRootDown() throws Exception {
		IJavaProject project = createProject("hierarchy", "p/Top.java", HEADER + "public class Top {\n"
				+ "\t@TestProjectMin(AccessModifier.PRIVATE) public void top() {}\n}\n",
				"p/Mid.java", "package p;\npublic class Mid extends Top {\n}\n",
				"p/Leaf.java", "package p;\npublic class Leaf extends Mid {\n}\n",
				"p/Deep.java", "package p;\npublic class Deep extends Leaf {\n}\n");
		// Started from Mid, the result runs root first: Top, Mid, then the subclasses down to
		// Deep, two levels below.
		List<IType> locked = new ClassLock().refactorClassHierarchy(project.findType("p.Mid"), true, true, new NullProgressMonitor());
		assertEquals("[Top, Mid, Leaf, Deep]", locked.stream().map(IType::getElementName).toList().toString());
		// top() has no caller anywhere in the hierarchy, so it ends private.
		assertVisibilities(unit(project, "p/Top.java"), "TestProjectMin");
	}
}
