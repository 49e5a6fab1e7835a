package test;

import java.util.SortedSet;
import java.util.TreeSet;

public class Test {
    public static void main(String[] args) {
    	// TreeSet sorts strings lexicographically, so this prints [21, 211, 223].
    	SortedSet<String> aa = new TreeSet<String>();
    	aa.add("211");
    	aa.add("21");
    	aa.add("223");
    	System.out.println(aa);
    }
}
