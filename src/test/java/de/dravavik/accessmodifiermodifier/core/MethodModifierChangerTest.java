/*
 * Rewrites one method of a fixed class at a time through rewrite with lockMethod or unlockMethod,
 * appends each boolean result, and checks both the result sequence and the final source.
 */
package de.dravavik.accessmodifiermodifier.core;

import static de.dravavik.accessmodifiermodifier.TestWorkspace.rewrite;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Locking and unlocking a single method: only in its direction, within @MinAccess/@MaxAccess when asked.
 */
public class MethodModifierChangerTest {

	private static final String SOURCE = "import de.dravavik.ammannotations.*;\nclass X {\n"
			+ "\t@MinAccess(AccessModifier.DEFAULT_ACCESS) public void bounded() {}\n"
			+ "\t@MaxAccess(AccessModifier.PROTECTED) private void capped() {}\n"
			+ "\tvoid plain() {}\n}\n";

	@Test
	public void lockAndUnlockKeepTheirDirectionAndBounds() throws Exception {
		StringBuilder results = new StringBuilder();
		// Differs from the changer used on plain only in its last argument; in the steps below
		// this one stops at @MinAccess and @MaxAccess.
		MethodModifierChanger bounded = new MethodModifierChanger(false, "a", true);
		// bounded is public, so an unlock to PROTECTED would narrow it: the result is false and
		// the source is unchanged.
		String source = rewrite(SOURCE, "bounded", (m, r) -> results.append(bounded.unlockMethod(m, AccessModifier.PROTECTED, r)));
		assertEquals(SOURCE, source, "unlocking never narrows");
		// Locking to PRIVATE stops at the @MinAccess bound, leaving bounded package-private.
		source = rewrite(source, "bounded", (m, r) -> results.append(bounded.lockMethod(m, AccessModifier.PRIVATE, r)));
		// capped is private, so a lock to PROTECTED would widen it and returns false; the unlock
		// to PUBLIC then stops at @MaxAccess PROTECTED.
		source = rewrite(source, "capped", (m, r) -> results.append(bounded.lockMethod(m, AccessModifier.PROTECTED, r)));
		source = rewrite(source, "capped", (m, r) -> results.append(bounded.unlockMethod(m, AccessModifier.PUBLIC, r)));
		source = rewrite(source, "plain", (m, r) -> results.append(new MethodModifierChanger(false, "a", false).lockMethod(m, AccessModifier.PRIVATE, r)));
		assertEquals("falsetruefalsetruetrue", results.toString());
		assertEquals("import de.dravavik.ammannotations.*;\nclass X {\n"
				+ "\t@MinAccess(AccessModifier.DEFAULT_ACCESS) void bounded() {}\n"
				+ "\t@MaxAccess(AccessModifier.PROTECTED) protected void capped() {}\n"
				+ "\tprivate void plain() {}\n}\n", source);
	}
}
