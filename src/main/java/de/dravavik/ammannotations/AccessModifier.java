/*
 * Lists four access levels in declared order from PRIVATE to PUBLIC, which fixes their ordinals.
 */
package de.dravavik.ammannotations;

public enum AccessModifier {
    PRIVATE, DEFAULT_ACCESS, PROTECTED, PUBLIC
}
