/*
 * Static helpers work on a slice of a char array given by offset and length, so callers can handle
 * text without building String objects. The case changes rewrite the slice in place and hand back
 * the same array, while trim, split and concat copy into new arrays. Searches return absolute
 * indexes into the whole array, or -1 when nothing is found.
 */
package com.midetix.ontobase.core.util.array;

import java.util.ArrayList;
import java.util.List;

public class CharArrayUtil {
	
	public static final char[] toUpperCase(char[] chars, int off, int len) {
		for ( int i = off; i < off + len; i++ ) {
			chars[i] = Character.toUpperCase(chars[i]);
		}
		return chars;
	}
	
	public static final char[] toLowerCase(char[] chars, int off, int len) {
		for ( int i = off; i < off + len; i++ ) {
			chars[i] = Character.toLowerCase(chars[i]);
		}
		return chars;
	}
	
	/**
	 * Any char at or below the space char, control chars included, counts as blank and is cut from
	 * both ends; the result is a new array, not a view of the input.
	 */
	public static final char[] trim(char[] chars, int off, int len) {
		
		int length = off + len;
		int offset = off;

		while (offset < length && 
				chars[offset] <= ' ') {
			offset++; 
		}

		while (offset < length && 
				chars[length-1] <= ' ') {
			length--;
		}
		
		char[] newChars = new char[length - offset];
		// Once the whole range is trimmed away, offset equals length and an empty array comes back.
		if (length > offset) {
			System.arraycopy(chars, offset, newChars, 0, (length - offset));
			return newChars;
		}
		return new char[0];
	}
	
	public static int indexOf(char[] chars, int off, int len, char find) {
		
		for (int i = off; i < off + len; i++) {
			if (chars[i] == find) {
				return i;
			}
		}
		
		return -1;
	}

	public static int lastIndexOf(char[] chars, int off, int len, char find) {
		
		// The scan runs backward from the slice's last char, so the match nearest the end wins.
		for (int i = off + len - 1; i >= off; i--) {
			if (chars[i] == find) {
				return i;
			}
		}
		
		return -1;
	}
	
	public static int compareTo(char[] one, int oOff, int oLen, char[] another, int aOff, int aLen) {
		
	    int n = Math.min(oLen, aLen);
	    // With equal offsets one index serves both arrays; both branches compare at most the
	    // shorter length.
	    if (oOff == aOff) {
	    	int lim = n + oOff;
	    	for (int k = oOff; k < lim; k++) {
	    		char c1 = one[k];
	    		char c2 = another[k];
	    		if (c1 != c2) {
	    			// The result is the difference of the first mismatched chars, or the length
	    			// difference when one slice is a prefix of the other; e.g. "ab" vs "abc" gives
	    			// -1.
	    			return c1 - c2;
	    		}
	    	}
	    } else {
	    	while (n-- != 0) {
	    		char c1 = one[oOff++];
	    		char c2 = another[aOff++];
	    		if (c1 != c2) {
	    			return c1 - c2;
	    		}
	    	}
	    }
	    return oLen - aLen;
	}
	
	public static final boolean equals(char[] one, int oOff, int oLen, char[] another, int aOff, int aLen) {
		
		if (oLen != aLen) {
			return false;
		}
		
		for ( int i = oOff; i < oOff + oLen; i++ ) {
			if (one[i] != another[aOff++]) {
				return false;
			}
		}
		
		return true;
	}
	
	public static char[][] split(char[] chars, int off, int len, char delim) {
		List<char[]> sList = new ArrayList<char[]>();
		int find = 0;
		int newOff = off;
		// The search range shrinks to the part of the slice after the previous delimiter.
		while ((find = CharArrayUtil.indexOf(chars, newOff, len + off - newOff, delim)) >= 0) {
			// Empty pieces are dropped, so splitting ",a,,b," on ',' yields just "a" and "b".
			if (find - newOff > 0) {
				char[] split = new char[find - newOff];
				System.arraycopy(chars, newOff, split, 0, (find - newOff));
				sList.add(split);
			}
			newOff = find + 1;
		}
		
		// The text after the last delimiter becomes the final piece only if it is not empty.
		if (len + off - newOff > 0) {
			char[] split = new char[len + off - newOff];
			System.arraycopy(chars, newOff, split, 0, (len + off - newOff));
			sList.add(split);
		}
		
		return sList.toArray(new char[sList.size()][]);
	}
	
	public static char[] concat(char[] one, int oOff, int oLen, char[] another, int aOff, int aLen) {
		char[] merge = new char[oLen + aLen];
		System.arraycopy(one, oOff, merge, 0, oLen);
		System.arraycopy(another, aOff, merge, oLen, aLen);
		return merge;
	}
	
	public static boolean startsWith( char[] one, int oOff, int oLen, char [] another, int aOff, int aLen, int toffset) {
        
		// toffset is counted from oOff, so the check covers the chars from oOff + toffset onward.
		int  to = oOff + toffset;
	    // A negative toffset, or one that leaves fewer than aLen chars in the first slice, cannot
	    // match.
	    if ((toffset < 0) || (toffset > oLen - aLen)) {
	        return false;
	    }
	    
	    while (--aLen >= 0) {
	        if (one[to++] != another[aOff++]) {
	            return false;
	        }
	    }
	    
	    return true;
	}

}
