/*
 * Tests how MethodModifierChanger records changes in @AccessUnlock, @Unlocks and @AccessLock
 * annotations and what AnnotationProcessor reads back from them. All sources are parsed without a
 * project through TestWorkspace.rewrite, so only syntax is involved.
 */
package de.dravavik.accessmodifiermodifier.core;

import static de.dravavik.accessmodifiermodifier.TestWorkspace.rewrite;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * How the @AccessUnlock/@AccessLock annotations record the changes, and what they tell about earlier unlocks.
 */
public class AnnotationProcessorTest {

	/**
	 * m was unlocked once, from private to default access.
	 */
	private static final String UNLOCKED = "import de.dravavik.ammannotations.*;\nclass X {\n"
			+ "\t@AccessUnlock(from = AccessModifier.PRIVATE, to = AccessModifier.DEFAULT_ACCESS, author = \"a\") void m() {}\n}\n";

	@Test
	public void unlocksAreRecordedAndLockingBackCancelsThem() throws Exception {
		// A second unlock to public by another author joins the existing @AccessUnlock in an
		// @Unlocks container, oldest first.
		String unlocked = rewrite(UNLOCKED, "m", (m, r) -> new MethodModifierChanger(true, "b", false).changeModifier(m, AccessModifier.PUBLIC, r));
		assertEquals("import de.dravavik.ammannotations.*;\nclass X {\n"
				+ "\t@Unlocks({ @AccessUnlock(from = AccessModifier.PRIVATE, to = AccessModifier.DEFAULT_ACCESS, author = \"a\"),\n"
				+ "\t\t\t@AccessUnlock(from = AccessModifier.DEFAULT_ACCESS, to = AccessModifier.PUBLIC, author = \"b\") })\n"
				+ "\tpublic void m() {}\n}\n", unlocked);
		// Narrowing from public to protected adds an @AccessLock beside the unlocks instead of
		// removing one.
		String relocked = rewrite(unlocked, "m", (m, r) -> new MethodModifierChanger(true, "b", false).changeModifier(m, AccessModifier.PROTECTED, r));
		assertEquals(unlocked.replace("\tpublic void m()",
				"\t@AccessLock(from = AccessModifier.PUBLIC, to = AccessModifier.PROTECTED, author = \"b\")\n\tprotected void m()"), relocked);
		// Locking to default access, the visibility right after the first unlock, removes both the
		// second unlock and the lock and restores the starting source exactly, although this
		// author differs from both earlier ones.
		String lockedBack = rewrite(relocked, "m", (m, r) -> new MethodModifierChanger(true, "c", false).changeModifier(m, AccessModifier.DEFAULT_ACCESS, r));
		assertEquals(UNLOCKED, lockedBack, "the unlock to public and the lock are cancelled");
		String plain = rewrite("package p;\nclass X {\n\tvoid m() {}\n}\n", "m", (m, r) -> new MethodModifierChanger(true, "b", false).changeModifier(m, AccessModifier.PROTECTED, r));
		// A source without the annotations import gets one after the package declaration,
		// separated by a blank line.
		assertEquals("package p;\n\nimport de.dravavik.ammannotations.*;\nclass X {\n"
				+ "\t@AccessUnlock(from = AccessModifier.DEFAULT_ACCESS, to = AccessModifier.PROTECTED, author = \"b\")\n"
				+ "\tprotected void m() {}\n}\n", plain, "the unlock is recorded, with the import");
	}

	@Test
	public void visibilityBeforeUnlockHonoursTheAuthors() throws Exception {
		// m was unlocked from private to default access by one author and then from default access
		// to protected by another, and carries @MinAccess and @MaxAccess; n has no annotation.
		String source = "import de.dravavik.ammannotations.*;\nclass X {\n"
				+ "\t@Unlocks({@AccessUnlock(from = AccessModifier.PRIVATE, to = AccessModifier.DEFAULT_ACCESS, author = \"anna\"),"
				+ " @AccessUnlock(from = AccessModifier.DEFAULT_ACCESS, to = AccessModifier.PROTECTED, author = \"bob\")})\n"
				+ "\t@MinAccess(AccessModifier.DEFAULT_ACCESS) @MaxAccess(AccessModifier.PROTECTED) protected void m() {}\n"
				+ "\tvoid n() {}\n}\n";
		StringBuilder found = new StringBuilder();
		rewrite(source, "m", (m, r) -> {
			AnnotationProcessor processor = new AnnotationProcessor(m, AccessModifier.PROTECTED, null);
			found.append(processor.existsUnlockAnnotation()).append(' ').append(processor.getAccessModifierBeforeFirstUnlock())
					.append(' ').append(processor.getAccessModifierBeforeUnlock("anna")) // bob's unlock builds on anna's
					.append(' ').append(processor.getAccessModifierBeforeUnlock("bob"))
					.append(' ').append(processor.getAccessModifierBeforeUnlock("anna|bob"))
					.append(' ').append(processor.getMinimalAllowedAccessAnnotation()).append(' ').append(processor.getMaximalAllowedAccessAnnotation());
		});
		// n carries no unlock annotation, so existsUnlockAnnotation gives false.
		rewrite(source, "n", (n, r) -> found.append(' ').append(new AnnotationProcessor(n, AccessModifier.DEFAULT_ACCESS, null).existsUnlockAnnotation()));
		// Read in order: an unlock exists, the first one started at PRIVATE, the first author's
		// pattern gives PUBLIC (no usable unlock), the second author's gives DEFAULT_ACCESS, a
		// pattern matching both gives PRIVATE, then the @MinAccess and @MaxAccess values and n's
		// false.
		assertEquals("true PRIVATE PUBLIC DEFAULT_ACCESS PRIVATE DEFAULT_ACCESS PROTECTED false", found.toString());
	}
}
