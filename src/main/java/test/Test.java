/*
 * Prints a TreeSet of three numeric strings sorted as text, giving [21, 211, 223] because the
 * prefix "21" sorts first.
 */
package test;

import java.util.SortedSet;
import java.util.TreeSet;

public class Test {
    public static void main(String[] args) {
    	SortedSet<String> sorted = new TreeSet<String>();
    	sorted.add("211");
    	sorted.add("21");
    	sorted.add("223");
    	System.out.println(sorted);
    }
}
