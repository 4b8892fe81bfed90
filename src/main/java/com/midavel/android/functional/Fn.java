/*
 * Holds functional interfaces. VoidUnary is a callback that takes one value and returns nothing.
 */
package com.midavel.android.functional;

public class Fn {
    public interface VoidUnary<T> {
        void apply(T t);
    }
}
