/*
 * Ranks dependency kinds by declaration order; best returns the stronger of two.
 */
package com.alneren.charts;

public enum DependencyType {
    PASSIVE,
    AUTOMATIC,
    DIRECT,
    DIRECT_REPEAT;

    public static DependencyType best(DependencyType type1, DependencyType type2) {
        return type1.compareTo(type2) >= 0 ? type1 : type2;
    }
}
