package com.norbevia.es21;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name string kept as a compile-time constant so code can refer to it without
         * repeating the literal.
         */
        public static final String C2D_MESSAGE="com.norbevia.es21.permission.C2D_MESSAGE";
    }
}
