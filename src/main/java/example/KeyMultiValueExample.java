package example;

import com.midetix.ontobase.core.mvaule.KeyMultiValueManager;

/**
 * Stores a few values under two keys at the path given as the argument, closes the store, reopens
 * it with create=false and prints the values back.
 */
public class KeyMultiValueExample {
    public static void main(String[] args) throws Exception {
        String path = args[0];
        // Parts of up to 1 GiB each, and a cache of 64 MiB.
        int divSize = 1024 * 1024 * 1024;
        int countPerSegment = 64;
        int cacheSize = 1024 * 1024 * 64;

        // create=true starts a new store; the reopen below passes false and reads what close
        // wrote.
        KeyMultiValueManager kmv = new KeyMultiValueManager(true, path, divSize, countPerSegment, cacheSize, 4096, 8, 4);
        kmv.add("fruit", "apple");
        kmv.add("fruit", "pear");
        kmv.add("colour", "red");
        kmv.add("colour", "green");
        // Closing before the reopen makes the reads below come from the files.
        kmv.close();

        kmv = new KeyMultiValueManager(false, path, divSize, countPerSegment, cacheSize, 4096, 8, 4);
        for (String key : new String[] {"fruit", "colour"}) {
            for (String value : kmv.getVaule(key)) {
                System.out.println(key + " = " + value);
            }
        }
        kmv.close();
    }
}
