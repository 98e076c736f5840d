/*
 * For one method and a target access modifier, each checker answers whether the change is allowed,
 * once before and once after it is applied.
 */
package de.dravavik.accessmodifiermodifier.core.problemcheckers;

import de.dravavik.accessmodifiermodifier.core.AccessModifier;
import de.dravavik.accessmodifiermodifier.core.MethodStatistic;

import org.eclipse.jdt.core.JavaModelException;

public interface ProblemChecker {

    boolean checkPreconditions(MethodStatistic method,
                               final AccessModifier changeVisibility) throws JavaModelException;

    boolean checkPostconditions(MethodStatistic method,
                                final AccessModifier changeVisibility) throws JavaModelException;
}
