/*
 * Ranks the four Java access levels from PRIVATE (lowest) to PUBLIC (highest) and offers
 * comparisons, neighbour steps and the "AccessModifier.X" text form used when reading and writing
 * annotation values.
 */
package de.dravavik.accessmodifiermodifier.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Declaration order is the ranking: every comparison goes through compareTo, which uses ordinals,
 * so reordering these constants changes the result of every method below.
 */
public enum AccessModifier {
    PRIVATE,
    DEFAULT_ACCESS,
    PROTECTED,
    PUBLIC;
    
    public boolean isGreater(AccessModifier am) {
        if (this.compareTo(am) > 0) {
            return true;
        }
        return false;
    }
    
    public boolean isLesser(AccessModifier am) {
        if (this.compareTo(am) < 0) {
            return true;
        }
        return false;
    }
    
    public boolean isGreaterOrEqual(AccessModifier am) {
        if (this.compareTo(am) >= 0) {
            return true;
        }
        return false;
    }
    
    public boolean isLesserOrEqual(AccessModifier am) {
        if (this.compareTo(am) <= 0) {
            return true;
        }
        return false;
    }
    
    
    /**
     * Relies on switch fall-through, so results run from nearest-lower to PRIVATE. For example,
     * PROTECTED adds DEFAULT_ACCESS, then falls into the next case and adds PRIVATE. PRIVATE
     * matches no case and gives an empty array.
     */
    public AccessModifier[] getAllLesser() {
        List<AccessModifier> modifiers = new ArrayList<>(3);
        switch (this) {
            case PUBLIC:
                modifiers.add(PROTECTED);
            case PROTECTED:
                modifiers.add(DEFAULT_ACCESS);
            case DEFAULT_ACCESS:
                modifiers.add(PRIVATE);
                break;
        }
        return modifiers.toArray(new AccessModifier[modifiers.size()]);
    }
    
    /**
     * Clamps at the bottom: PRIVATE returns itself. The trailing null is never reached for the
     * four constants.
     */
    public AccessModifier getNextLesser() {
        switch (this) {
            case PRIVATE:
                return PRIVATE;
            case DEFAULT_ACCESS:
                return PRIVATE;
            case PROTECTED:
                return DEFAULT_ACCESS;
            case PUBLIC:
                return PROTECTED;
        }
        return null;
    }
    
    /**
     * Clamps at the top: PUBLIC returns itself.
     */
    public AccessModifier getNextGreater() {
        switch (this) {
        case PRIVATE:
            return DEFAULT_ACCESS;
        case DEFAULT_ACCESS:
            return PROTECTED;
        case PROTECTED:
            return PUBLIC;
        case PUBLIC:
            return PUBLIC;
    }
    return null;
    }
    
    /**
     * Gives text such as "AccessModifier.PUBLIC", which is the exact form parseAccessModifier
     * compares against.
     */
    public String getQualifiedName() {
        return new StringBuilder("AccessModifier.").append(this.toString()).toString();
    }
}
