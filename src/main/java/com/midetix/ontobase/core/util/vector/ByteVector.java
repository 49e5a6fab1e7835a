/*
 * Mutable view of a byte range: array holds the bytes, off the first index used and len how many
 * follow.
 */
package com.midetix.ontobase.core.util.vector;

public class ByteVector {
    public byte[] array;
    public int    off;
    public int    len;
    
    public ByteVector(){
    	array = new byte[0];
    }
    
    public ByteVector(byte[] array, int off, int len) {
        set(array, off, len);
    }
    
    /**
     * Stores the given array reference as is, with no copy or bounds check.
     */
    public void set(byte[] array, int off, int len){
    	this.array = array;
    	this.off = off;
    	this.len = len;
    }
}
