/*
 * Throws IllegalStateException with the given message whenever the condition is true.
 */
package club.valtavio.schedule.util;

public class Asserts {

    // 表达式为true时中止运行
    public static void isFalse(boolean expression, String message) {
        if (expression) {
            throw new IllegalStateException(message);
        }
    }
}
