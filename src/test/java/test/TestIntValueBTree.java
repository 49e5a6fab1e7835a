/*
 * Creates an IntValueBtree under target/intvaluebtree, stores an int array for one string key
 * through checkInsert, reads it back with find and prints each value. The close call sits in
 * finally, so it runs even when the insert or the lookup throws.
 */
package test;

import com.midetix.ontobase.core.common.CoreException;
import com.midetix.ontobase.core.mvaule.IntValueBtree;

public class TestIntValueBTree {
    @org.junit.Test
    public void testValueBTree() throws CoreException {
        boolean create = true;
        // 1024 cubed is 1073741824, which still fits in an int.
        int divSize = 1024 * 1024 * 1024;
        int countPerSegment = 64;
        int cacheSize = 1024 * 1024 * 64;
        int nodeLen = 4096;
        IntValueBtree ivb = new IntValueBtree(create, "target/intvaluebtree", divSize, countPerSegment, cacheSize, nodeLen);
        try {
            String _key = "adfsfdfdsa";
            // The value 3 appears twice, so the printed output shows how repeated values come
            // back.
            int[] values = { 5, 8, 3, 6, 2, 9, 3 };
            ivb.checkInsert(_key, values);
            int[] v = ivb.find(_key);
            for (int i : v) {
                System.out.println(i);
            }
        } finally {
            ivb.close();
        }
    }
}
