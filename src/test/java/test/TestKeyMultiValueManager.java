/*
 * Exercises KeyMultiValueManager end to end: opens a store under target/testKMV, clears it, adds
 * string keys each paired with one or more string values, and closes it. It then walks every key
 * through a TreeIterator over the manager's key B-tree, prints the values stored for "1.0", and
 * iterates the values of one long numeric key.
 */
package test;

import com.midetix.ontobase.core.common.CoreException;
import com.midetix.ontobase.core.common.btree.BTree;
import com.midetix.ontobase.core.mvaule.KeyMultiValueManager;
import com.midetix.ontobase.core.util.TreeIterator;

import java.util.Iterator;

public class TestKeyMultiValueManager {
    /**
     * Static, so the manager outlives the addAndRead call that assigns it.
     */
    static KeyMultiValueManager kmv = null;

    @org.junit.Test
    public void addAndRead() {
        boolean create = true;
        int divSize = 1024 * 1024 * 1024;
        int countPerSegment = 64;
        int cacheSize = 1024 * 1024 * 64;
        int nodeSize = 4 * 1024;
        int keyLength = 8;
        int valueLength = 4;

        try {
            kmv = new KeyMultiValueManager(create, "target/testKMV", divSize, countPerSegment,
                    cacheSize, nodeSize, keyLength, valueLength);
            // create is set to true above, so this branch always runs and empties the store before
            // the adds.
            if (create) {
                kmv.clear();
            }

            // Four distinct values go under one key; they are read back later through
            // getVauleIterator.
            kmv.add("000272311000087", "000280364800070");
            kmv.add("000272311000087", "000278767300001");
            kmv.add("000272311000087", "000277210500132");
            kmv.add("000272311000087", "000276248800145");
            kmv.add("0.1238", Integer.toString(0));
            kmv.add("0.000568", Integer.toString(0));
            kmv.add("0.1898", Integer.toString(0));
            kmv.add("0.001238", Integer.toString(0));
            kmv.add("0.3538", Integer.toString(0));
            kmv.add("0.7838", Integer.toString(0));
            kmv.add("1.0", Integer.toString(0));
            // After these adds, key "1.0" has been given six values: "0", then "01" through "05".
            kmv.add("1.0", "01");
            kmv.add("1.0", "02");
            kmv.add("1.0", "03");
            kmv.add("1.0", "04");
            kmv.add("1.0", "05");
            kmv.close();

            BTree bt = kmv.getKeyTr();
            TreeIterator<String> ti = new TreeIterator<String>(bt);
            while (ti.hasNext()) {
                System.out.println(ti.next());
            }

            String[] values = kmv.getVaule("1.0");
            if (values != null) {
                for (String v : values) {
                    System.out.println("1.0" + "#" + v);
                }
            }
            System.out.println("===============");
            Iterator<String> iter = kmv.getVauleIterator("000272311000087");
            while (iter.hasNext()) {
                System.out.println(iter.next());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }

    }

    @org.junit.Test
    public void printEnd() throws CoreException {
        System.out.println("종료");
    }

    @org.junit.Test
    public void getValue() {

    }

}
