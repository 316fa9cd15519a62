/*
 * Helpers for sorting object arrays, a string hash-set lookup and image scaling. sort hands the
 * whole range to quickSort, which asks compareByMode for each comparison; mode 1 orders TypedPoint
 * objects by x. buildBuckets groups strings by hash into a table that contains later probes with
 * the same hash and the table's length, so a table must be queried as built. scaleImage resamples
 * pixels by nearest neighbour.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Utility class.
 */
public class Utils {
    
    private static final byte compareX(
        TypedPoint left, TypedPoint right) {
        if (left.x < right.x) {
            return -1;
        } else if (left.x > right.x) {
            return 1;
        } else {
            return 0;
        }
    }
    
    private static final byte compareByMode(Object x, Object y, byte mode) {
        // mode 1 compares points by their x coordinate
        if (mode == 1) {
            return compareX((TypedPoint) x, (TypedPoint) y);
        }
        return -1;
    }
    
    /** A generic sort.
     * @param a - array of objects to sort
     */
    public static final void sort(Object[] a, byte mode) {
        quickSort(a, 0, a.length - 1, mode);
    }

    /** A recursive, in place quick sort.
     * @param a - array of objects to sort
     */
    public static final void quickSort(Object[] a, int lo, int hi, byte mode) {
        // Generic quicksort. lo=left boundary hi=right boundary.
        int i = lo, j = hi;
        Object p;

        // Ranges of zero or one element end the recursion.
        if (hi-lo<1) return;	// Only one element.
        
        // The first element is the pivot.
        p = a[lo];

        // i skips elements not greater than the pivot and j skips greater ones; out-of-place pairs
        // are swapped until they cross. For x values [3,1,4]: i stops at 2, j stops at 1, no swap,
        // then the pivot swap gives [1,3,4].
        while (j>i) {
            while (i<=hi && j>i && compareByMode(a[i],p,mode) <= 0) {
                i++;
            }
            
            while (j>=lo && j>=i && compareByMode(a[j],p,mode) > 0) {
                j--;
            }
            
            if (j>i) {
                swap(a,i,j);
            }
        }
        
        // Move the pivot to its final place.
        swap(a,lo,j);
        
        // j now holds the pivot, so both halves exclude it and shrink each call.
        quickSort(a,lo,j-1, mode);
        quickSort(a,j+1,hi, mode);
    }

    private static final void swap(Object[] x, int a, int b) {
        Object t = x[a];
        x[a] = x[b];
        x[b] = t;
    }
    
    public static final int hash(final String s,
                                 final int mod) {
        final char[] chars = s.toCharArray();
        
        int sum = 0;
        for (int i = 0; i < chars.length; i++) {
            // Each character is weighted by its index, so the first one adds nothing: "ab" gives
            // 0*97+1*98 = 98, which is bucket 8 for mod 10.
            sum += (i * chars[i]);
        }
        return sum % mod;
    }

    public static final boolean contains(final String s,
                                         final String[][] modTab) {
        String[] bucket = modTab[hash(s, modTab.length)];
        // Hashes with no strings keep a null bucket, which reads as absent.
        if (bucket == null) {
            return false;
        } else {
            for (int i = 0; i < bucket.length; i++) {
                if (bucket[i].equals(s)) {
                    return true;
                }
            }
            return false;
        }
    }
    
    public static final String[][] buildBuckets(String[] stringArray,
                                                int modulus) {
        String[][] table = new String[modulus][];
        Vector[] buckets = new Vector[modulus];

        for (int i = 0; i < stringArray.length; i++) {
            final String s = stringArray[i];
            final int index = hash(s, modulus);

            Vector v = buckets[index];
            if (v == null) {
              v = new Vector(10);
              buckets[index] = v;
            }
            v.addElement(s);
        }
        
        for (int i = 0; i < buckets.length; i++) {
            Vector v = buckets[i];
            // Only non-empty buckets get an array; the rest stay null for contains.
            if ((v != null) && (v.size() > 0)) {
                String[] b = new String[v.size()];
                v.copyInto(b);
                table[i] = b;
                v.removeAllElements();
            }
            v = null;
            buckets[i] = null;
        }
        
        buckets = null;
        
        return table;
    }
    
    public static Image scaleImage(final Image im, int width, int height) {
        int[] arraySrc = new int[im.getWidth() * im.getHeight()];
        im.getRGB(arraySrc, 0, im.getWidth(),
                0, 0, im.getWidth(), im.getHeight());
        
        int[] arrayRes = new int[width * height];
        for (int i=0; i<height; i++) {
            // Source row comes from integer division, e.g. source height 10 to target 5 maps row 3
            // to 30/5 = 6.
            int cY = i * im.getHeight() / height;
            for (int j=0; j<width; j++) {
                int cX = j * im.getWidth() / width;
                arrayRes[width*i + j] = arraySrc[cY*im.getWidth() + cX];
            }
        }
        
        // The true flag keeps each pixel's alpha.
        return Image.createRGBImage(arrayRes, width, height, true);
    }

}
