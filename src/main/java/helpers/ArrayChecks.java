/*
 * Tests whether an array holds a value, matching by equals.
 */
package helpers;

import java.util.Arrays;

public class ArrayChecks {
  public static boolean contains(Object[] array, Object value) {
    return Arrays.asList(array).contains(value);
  }
}
