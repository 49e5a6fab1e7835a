/*
 * Mutable view of an int range: array holds the values, off the first index used and len how many
 * follow.
 */
package com.midetix.ontobase.core.util.vector;

public class IntVector {
    public int[] array;
    public int   off;
    public int   len;
    
    public IntVector(){
    	array = new int[0];
    }

    public IntVector(int[] array, int off, int len) {
        set(array, off, len);
    }

    /**
     * Keeps the caller's array itself, so changes through either reference are seen by both.
     */
    public void set(int[] array, int off, int len) {
        this.array = array;
        this.off = off;
        this.len = len;
    }
}
