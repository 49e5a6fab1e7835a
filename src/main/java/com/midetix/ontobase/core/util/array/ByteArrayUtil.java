/*
 * Static helpers turn primitives, chars and strings to and from byte arrays, so callers can pack
 * records into a byte buffer. Fixed-width values are big-endian, most significant byte first, and
 * come in three forms: a read at an offset, a write into a caller's array at an offset, and a
 * convert that returns a fresh array. Integers can also use a variable-byte form of 7-bit groups,
 * low group first, with bit 0x80 set only on the last byte. The variable-length string form builds
 * on that integer encoding. Each reader expects the exact layout its matching writer produces, and
 * no bounds are checked beyond Java's own array checks.
 */
package com.midetix.ontobase.core.util.array;

public class ByteArrayUtil {
	
	/** Limit for storing in one byte */
    private static final int SINGLE_BYTE_LIMIT = 0x7F;    // 2^7-1
    /** Limit for storing in two bytes */
    private static final int DOUBLE_BYTE_LIMIT = 0x3FFF;    // 2^14-1
    /** Limit for storing in three bytes */
    private static final int TRIPLE_BYTE_LIMIT = 0x1FFFFF;    // 2^21-1
    /** Limit for storing in four bytes */
    private static final int QUAD_BYTE_LIMIT = 0xFFFFFFF;    // 2^28-1

    public static boolean readBoolean(byte[] bytes, int off) {
    	// Only a byte equal to 1 reads as true; 0 and every other byte value read as false.
    	if (bytes[off] == 1) {
    		return true;
    	}
    	return false;
    }

    public static void writeBoolean(byte[] bytes, int off, boolean value) {
    	if (value) {
    		bytes[off] = 1;
    	}
    	else {
    		bytes[off] = 0;
    	}
    }
    
    /**
     * Despite the name, this yields a one-byte array in the same 1/0 form that writeBoolean
     * stores.
     */
    public static byte[] shortToByte(boolean value) {
    	byte[] bytes = new byte[1];
    	if (value) {
    		bytes[0] = 1;
    	}
    	else {
    		bytes[0] = 0;
    	}
		return bytes;
    }
    
    public static int readShort(byte[] bytes, int off) {
    	// The short cast sign-extends the 16-bit result, so bytes 0xFF,0xFE read back as -2, not
    	// 65534.
    	return (short)(((bytes[off + 0] & 0xFF) << (1 * 8))
         | ((bytes[off + 1] & 0xFF) << (0 * 8)));
    }
    
    public static void writeShort( byte[] bytes, int off, int value )
    {
        // Only the low 16 bits of value are kept; higher bits are dropped by the masks.
        bytes[off + 0] = (byte) ((value & 0x0000FF00) >>> ( 1 * 8 ));
        bytes[off + 1] = (byte) ((value & 0x000000FF) >>> ( 0 * 8 ));
    }
    
    public static byte[] shortToByte(int value) {
    	byte[] bytes = new byte[2];
    	bytes[0] = (byte) ((value & 0x0000FF00) >>> ( 1 * 8 ));
    	bytes[1] = (byte) ((value & 0x000000FF) >>> ( 0 * 8 ));
		return bytes;
    }

    /** Read a big-endian integer from a byte array */
    public static int readInt(byte[] bytes, int off)
    {
        // Each byte is masked with 0xFF before shifting so that a negative byte does not
        // sign-extend over the higher bytes; e.g. 0x00,0x00,0x01,0x2C gives 300.
        return (bytes[off + 3] & 0xFF)  << ( 0 * 8 )
        | (bytes[off + 2] & 0xFF)  << ( 1 * 8 )
        | (bytes[off + 1] & 0xFF)  << ( 2 * 8 )
        | (bytes[off + 0] & 0xFF)  << ( 3 * 8 );
    }

    /** Write a big-endian integer into a byte array */
    public static void writeInt( byte[] bytes, int off, int value )
    {
        bytes[off + 0] = (byte) ((value & 0xFF000000) >>> ( 3 * 8 ));
        bytes[off + 1] = (byte) ((value & 0x00FF0000) >>> ( 2 * 8 ));
        bytes[off + 2] = (byte) ((value & 0x0000FF00) >>> ( 1 * 8 ));
        bytes[off + 3] = (byte) ((value & 0x000000FF) >>> ( 0 * 8 ));
    }
    
    public static byte[] intToByte(int value) {
    	byte[] bytes = new byte[4];
    	bytes[0] = (byte) ((value & 0xFF000000) >>> ( 3 * 8 ));
    	bytes[1] = (byte) ((value & 0x00FF0000) >>> ( 2 * 8 ));
    	bytes[2] = (byte) ((value & 0x0000FF00) >>> ( 1 * 8 ));
    	bytes[3] = (byte) ((value & 0x000000FF) >>> ( 0 * 8 ));
		return bytes;
    }
    
    /** Read a big-endian long from a byte array */
    public static long readLong( byte[] bytes, int off )
    {
        // Each byte is widened to long before shifting because an int shift by 32 or more would
        // wrap and lose the upper four bytes.
        return ((long) (bytes[off + 0] & 0xFF)) << ( 7 * 8 ) |
                        ((long) (bytes[off + 1] & 0xFF)) << ( 6 * 8 ) |
                        ((long) (bytes[off + 2] & 0xFF)) << ( 5 * 8 ) |
                        ((long) (bytes[off + 3] & 0xFF)) << ( 4 * 8 ) |
                        ((long) (bytes[off + 4] & 0xFF)) << ( 3 * 8 ) |
                        ((long) (bytes[off + 5] & 0xFF)) << ( 2 * 8 ) |
                        ((long) (bytes[off + 6] & 0xFF)) << ( 1 * 8 ) |
                        ((long) (bytes[off + 7] & 0xFF)) << ( 0 * 8 ) ;
    }

    /** Write a big-endian long into a byte array */
    public static void writeLong( byte[] bytes, int off, long value )
    {
        bytes[off + 0] = (byte) ((value & 0xFF00000000000000L) >>> ( 7 * 8 ));
        bytes[off + 1] = (byte) ((value & 0x00FF000000000000L) >>> ( 6 * 8 ));
        bytes[off + 2] = (byte) ((value & 0x0000FF0000000000L) >>> ( 5 * 8 ));
        bytes[off + 3] = (byte) ((value & 0x000000FF00000000L) >>> ( 4 * 8 ));
        bytes[off + 4] = (byte) ((value & 0x00000000FF000000L) >>> ( 3 * 8 ));
        bytes[off + 5] = (byte) ((value & 0x0000000000FF0000L) >>> ( 2 * 8 ));
        bytes[off + 6] = (byte) ((value & 0x000000000000FF00L) >>> ( 1 * 8 ));
        bytes[off + 7] = (byte) ((value & 0x00000000000000FFL) >>> ( 0 * 8 ));
    }
    
    public static byte[] longToByte(long value) {
    	byte[] bytes = new byte[8];
    	bytes[0] = (byte) ((value & 0xFF00000000000000L) >>> ( 7 * 8 ));
    	bytes[1] = (byte) ((value & 0x00FF000000000000L) >>> ( 6 * 8 ));
    	bytes[2] = (byte) ((value & 0x0000FF0000000000L) >>> ( 5 * 8 ));
    	bytes[3] = (byte) ((value & 0x000000FF00000000L) >>> ( 4 * 8 ));
    	bytes[4] = (byte) ((value & 0x00000000FF000000L) >>> ( 3 * 8 ));
    	bytes[5] = (byte) ((value & 0x0000000000FF0000L) >>> ( 2 * 8 ));
    	bytes[6] = (byte) ((value & 0x000000000000FF00L) >>> ( 1 * 8 ));
    	bytes[7] = (byte) ((value & 0x00000000000000FFL) >>> ( 0 * 8 ));
		return bytes;
    }
    
    /** Read chars from a byte array */
    public static char[] readChar( byte[] bytes, int off, int len )
    {
    	// len counts bytes, so each char takes two bytes in big-endian order; an odd len leaves
    	// the final byte unread.
    	int length = len / 2;
    	char[] carray = new char[length];
        int pos = off;
        for ( int i = 0; i < length; i++ )
        {
            carray[i] = (char) ((bytes[pos++] & 0xFF) << 8 | (bytes[pos++] & 0xFF) );
        }
        return carray;
    }

    /** Write chars into a byte array */
    public static void writeChar( byte[] bytes, int off, char[] chars, int cOff, int cLen )
    {
    	// Writes 2*cLen bytes starting at off, so the caller must have that much room after off.
    	int limit = cOff + cLen;
    	int pos = 0;
        for(int i = cOff; i < limit; i++) {
            
        	bytes[off + pos++] = (byte) ((chars[i] & 0xFF00) >>> 8);
        	bytes[off + pos++] = (byte) ((chars[i] & 0xFF)  );
        }
    }
    
    public static byte[] charToByte( char[] chars, int off, int len )
    {
        byte[] b = new byte[len * 2];
        int limit = off + len;
    	int pos = 0;
        for(int i = off; i < limit; i++) {
            
        	b[pos++] = (byte) ((chars[i] & 0xFF00) >>> 8);
        	b[pos++] = (byte) ((chars[i] & 0xFF)  );
        }
        return b;
    }

    /** Read string from a byte array */
    public static String readString( byte[] bytes, int off, int len )
    {
        // len is a byte length, so it must be twice the number of chars wanted.
        char[] chars = readChar(bytes, off, len); 
        return new String(chars);
    }

    /** Write string into a byte array */
    public static void writeString( byte[] bytes, int off, String str )
    {
    	// The string's length is not written, so a reader has to learn the byte count some other
    	// way before calling readString.
    	char[] chars = str.toCharArray();
        writeChar(bytes, off, chars, 0, chars.length);
    }
    
    public static byte[] stringToByte( String str ) {
    	char[] chars = str.toCharArray();
        return charToByte(chars, 0, chars.length);
    }
    
    public static boolean equals( byte[] one, byte[] another ) {
    	// Arrays of different lengths are unequal without comparing content; otherwise equality
    	// needs every byte to match.
    	int oLen = one.length;
    	int aLen = another.length;
    	if (oLen != aLen) {
    		return false;
    	}
    	
		for ( int i = 0; i < oLen; i++ ) {
			if (one[i] != another[i]) {
				return false;
			}
		}
		
		return true;
    }
    
    /**
     * Decodes a value from the start of vector in the layout putVariableByte writes: bytes with
     * bit 0x80 clear carry 7 bits each, lowest group first, and the byte with 0x80 set ends the
     * value after its low 7 bits are added.
     */
    public static int getVariableByte(byte[] vector) {

    	int readPos = 0;
        int num=0;
        int shift=0;
        int c=vector[readPos++];
        while ((c&0x80)==0) {
                num|=(c<<shift);
                c=vector[readPos++];
                shift+=7;
        }
        num|=((c&0x7F)<<shift);
        return num;
    }

    /**
     * Computes variable-byte encoding of an integer.
     *
     * @param x integer to be encoded [input]
     * @return array of bytes that represents the compressed integer
     * representation [output]
     */
    public static byte[] putVariableByte(int x) {
    	
    	byte[] vector = null;
	    	
        if (x<=SINGLE_BYTE_LIMIT) { //2^7-1
        	
        	int writePos = 1;
        	
            vector=new byte[writePos];
            // we set the stop bit to indicate stop
            --writePos;
            vector[writePos]=(byte)(x | 0x80);
        }
        else if (x<=DOUBLE_BYTE_LIMIT) {//2^14-1
        	
        	int writePos = 2;
        	
            vector=new byte[writePos];
            
            // we set the stop bit to indicate stop
            --writePos;
            // The stop bit goes on the highest group, which sits in the last array slot because
            // groups are stored lowest first.
            vector[writePos]=(byte)((x>>>7) | 0x80);
            
            --writePos;
            vector[writePos]=(byte)(x & 0x7F);
        }
        else if (x<=TRIPLE_BYTE_LIMIT) {//2^21-1
        	
        	int writePos = 3;
        	
            vector=new byte[writePos];
            
            // we set the stop bit to indicate stop
            --writePos;
            vector[writePos]=(byte)((x>>>14) | 0x80);
            
            --writePos;
            vector[writePos]=(byte)((x>>>7)&0x7F);
            
            --writePos;
            vector[writePos]=(byte)(x & 0x7F);
        }
        else if (x<=QUAD_BYTE_LIMIT) {//2^28-1
        	
        	int writePos = 4;
        	
            vector=new byte[writePos];
            
            // we set the stop bit to indicate stop
            --writePos;
            vector[writePos]=(byte)((x>>>21) | 0x80);
            
            --writePos;
            vector[writePos]=(byte)((x>>>14)&0x7F);
            
            --writePos;
            vector[writePos]=(byte)((x>>>7)&0x7F);
            
            --writePos;
            vector[writePos]=(byte)(x & 0x7F);
        }
        else {
        	
        	int writePos = 5;
        	
            vector=new byte[writePos];
            
            // we set the stop bit to indicate stop
            --writePos;
            // In the five-byte case the top group holds the remaining bits above bit 28.
            vector[writePos]=(byte)((x>>>28) | 0x80);
            
            --writePos;
            vector[writePos]=(byte)((x>>>21)&0x7F);
            
            --writePos;
            vector[writePos]=(byte)((x>>>14)&0x7F);
            
            --writePos;
            vector[writePos]=(byte)((x>>>7)&0x7F);
            
            --writePos;
            vector[writePos]=(byte)(x & 0x7F);
        }
        return vector;
    }


    /**read Variable Length elements*/
    public static final int readVariableInt(byte[] in, int offset){
        int shift=0;
        int n=0;
        // A byte with bit 0x80 clear is non-negative, so shifting it in without masking adds only
        // its 7 value bits.
        while((in[offset]&0x80)==0){
            //128=0x80=10000000
            n |= ((in[offset++]) << shift);
            shift+=7;
      }
      n |= (((in[offset++])&0x7F) << shift);
      return n;
    }

    /**write Variable Length elements*/
    public static final byte[] writeVariableInt(int num) {

        // a non-negative int needs at most 5 groups of 7 bits
        byte[] out=new byte[5];
        int cnt = 0;
        assert num >= 0:num;

        // Each pass stores the low 7 bits with the stop bit clear, so 300 yields 0x2C and then
        // 0x82, matching putVariableByte.
        while (num >= 0x80)    {
            out[cnt++] = ((byte) (num & 0x7f));
            num >>>= 7;
        }
        out[cnt++] = ((byte) (num | 0x80));
        
        // The scratch buffer is trimmed so the result is exactly as long as the encoding.
        byte[] realOut = new byte[cnt];
        System.arraycopy(out, 0, realOut, 0, cnt);
        return realOut;
    }

    /**
     * Writes the same encoding in place at offset and returns how many bytes it used, which lets
     * the caller move its own write position forward.
     */
    public static final int writeVariableInt(byte[] out, int offset, int num) {
        
        int cnt = 0;
        assert num >= 0:num;

        while (num >= 0x80)    {
        	out[offset++] = ((byte) (num & 0x7f));
            cnt++;
            num >>>= 7;
        }
        out[offset++] = ((byte) (num | 0x80));
        cnt++;
        return cnt;
    }
    
    /** Read Variable String elements
     * Format: type
     * first byte(unsigned int) = 1(exists) or 0(not exists)
     * Variable int(char counts)
     * 2 bytes(char)*charcounts
     * */
    public static final String readVariableString(byte[] in, int offset) {
        int length = 0;
        // A leading 0 marks a null string, matching the one-byte array writeVariableString returns
        // for null.
        if (in[offset++] == 0) {
        	return null;
        }

        length = readVariableInt(in, offset);
        // The length is encoded again only to learn how many bytes its variable-length form took,
        // so offset can skip past it to the char data.
        byte[] b = writeVariableInt(length);
        offset += b.length;
        char[] buf = new char[length];
        for (int i = 0; i < length; ++i) {
            // Each char is rebuilt from two big-endian bytes, the same order writeVariableString
            // uses.
            buf[i] = (char) (((in[offset] & 0xFF) << 8) + ((in[offset + 1] & 0xFF) << 0));
            offset+=2;
        }
        return new String(buf);
    }
    
    /** write Variable String elements
     * Format: type
     * first byte(unsigned int) = 1(exists) or 0(not exists)
     * Variable int(char counts)
     * 2 bytes(char)*charcounts
     * */
    public static final byte[] writeVariableString(String value) {
    	
    	if (value == null) {
    		// A fresh byte array is zeroed, so a null string becomes the single byte 0 that
    		// readVariableString maps back to null.
    		return new byte[1];
    	}

    	// The buffer is sized for the worst case: one flag byte, up to five length bytes and two
    	// bytes per char; it is trimmed after writing.
    	byte[] out = new byte[1 + 5 + value.length() * 2];
    	int length = 0;
        int writePos = 0;

        // mark exists
        out[writePos++] = 1;
        
        length = value.length();
        
        int intwrited = writeVariableInt(out, writePos, length);
        
        // Advancing by the count writeVariableInt returns puts the char bytes right after however
        // many bytes the length took.
        writePos += intwrited;
        
        // write string with char counts
        for (int i = 0; i < length; ++i) {
        	char c = value.charAt(i);
            out[writePos++] = ((byte) ((c & 0xFF00) >>> 8));
            out[writePos++] = ((byte) ((c & 0xFF) >>> 0));
        }
        
        // For "ab" the output is 1, 0x82, 0x00, 0x61, 0x00, 0x62, so six of the nine allocated
        // bytes are kept.
        byte[] realOut = new byte[writePos];
        System.arraycopy(out, 0, realOut, 0, writePos);
        return realOut;
    }


}
