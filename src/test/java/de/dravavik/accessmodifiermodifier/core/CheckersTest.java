/*
 * Builds a project in which Checked's methods are implemented, overridden, overloaded and called
 * from classes in packages p and q, runs the background check of ClassLockMarker on Checked, and
 * compares each method's computed lowest visibility with its @TestBackgroundMin value. The other
 * classes only supply the uses that set these limits.
 */
package de.dravavik.accessmodifiermodifier.core;

import static de.dravavik.accessmodifiermodifier.TestWorkspace.createProject;
import static de.dravavik.accessmodifiermodifier.TestWorkspace.unit;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import org.junit.jupiter.api.Test;

/**
 * The problem checkers (overriding, overloading, references) and @MinAccess, as the background marking uses them:
 * each method carries the lowest visibility they allow in @TestBackgroundMin.
 */
public class CheckersTest {

	@Test
	public void checkersFindTheLowestVisibilityWithoutProblems() throws Exception {
		// Expected limits follow from the uses below: run implements Runnable and inherited
		// overrides Parent's protected method; overridden is overridden in Child of the same
		// package, forSubclass is called from a subclass in q, forOthers from an unrelated class
		// in q, forPackage from Near in p; unused has no caller and bounded is held by @MinAccess.
		String checked = "package p;\nimport de.dravavik.ammannotations.*;\npublic class Checked extends Parent implements Runnable {\n"
				+ "\t@TestBackgroundMin(AccessModifier.PUBLIC) public void run() {}\n"
				+ "\t@TestBackgroundMin(AccessModifier.PROTECTED) public void inherited() {}\n"
				+ "\t@TestBackgroundMin(AccessModifier.DEFAULT_ACCESS) public void overridden() {}\n"
				+ "\t@TestBackgroundMin(AccessModifier.PROTECTED) public void overriddenTwice() {}\n"
				+ "\t@TestBackgroundMin(AccessModifier.PRIVATE) public void unused() {}\n"
				+ "\t@TestBackgroundMin(AccessModifier.PROTECTED) public void forSubclass() {}\n"
				+ "\t@TestBackgroundMin(AccessModifier.PUBLIC) public void forOthers() {}\n"
				+ "\t@TestBackgroundMin(AccessModifier.DEFAULT_ACCESS) public void forPackage() {}\n"
				+ "\t@TestBackgroundMin(AccessModifier.PROTECTED) public void viaSub() {}\n"
				+ "\t@TestBackgroundMin(AccessModifier.DEFAULT_ACCESS) @MinAccess(AccessModifier.DEFAULT_ACCESS) public void bounded() {}\n"
				+ "\t@TestBackgroundMin(AccessModifier.PUBLIC) public void put(String s) {}\n"
				+ "\t@TestBackgroundMin(AccessModifier.PRIVATE) public void put(Object o) {}\n"
				+ "\t@TestBackgroundMin(AccessModifier.PUBLIC) public static void main(String[] args) {}\n}\n";
		// Each path is followed by its source, as createProject expects.
		IJavaProject project = createProject("checkers", "p/Checked.java", checked,
				"p/Parent.java", "package p;\npublic class Parent {\n\tprotected void inherited() {}\n}\n",
				"p/Child.java", "package p;\nclass Child extends Checked {\n\tpublic void overridden() {}\n\tpublic void overriddenTwice() {}\n}\n",
				"p/Near.java", "package p;\nclass Near {\n\tvoid use() { new Checked().forPackage(); Object o = new Object() {}; }\n"
						+ "\tvoid inherit() { new q.Sub() { void x() { viaSub(); } }; }\n}\n",
				"q/Sub.java", "package q;\npublic class Sub extends p.Checked {\n\tvoid use() { forSubclass(); new p.Checked() { public void overriddenTwice() {} }; }\n}\n",
				"q/Far.java", "package q;\nclass Far {\n\tvoid use() { new p.Checked().forOthers(); }\n}\n");
		List<String> expected = new ArrayList<>(), computed = new ArrayList<>();
		for (MethodStatistic method : new ClassLockMarker().checkMethodsForTest(unit(project, "p/Checked.java"))) {
			for (Object modifier : method.getMethodDecl().modifiers()) {
				if (modifier instanceof Annotation && ((Annotation) modifier).getTypeName().getFullyQualifiedName().equals("TestBackgroundMin")) {
					// The parameter list is part of the name, e.g. "put([String s]) ", so the two
					// put overloads are told apart.
					String name = method.getMethodDecl().getName() + "(" + method.getMethodDecl().parameters() + ") ";
					expected.add(name + ((SingleMemberAnnotation) modifier).getValue().toString().replace("AccessModifier.", ""));
					computed.add(name + method.getPossibleMinVisibility());
				}
			}
		}
		// The count ensures all thirteen annotated methods came back from the check; a method
		// missing from the result would drop from both lists and go unnoticed.
		assertEquals(13, expected.size());
		assertEquals(expected, computed);
	}
}
