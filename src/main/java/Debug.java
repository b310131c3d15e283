/**
 * Trace output.
 */
public class Debug {

    /**
     * Prints the line to standard output, followed by a line break.
     */
    static void log(String line) {
        System.out.println(line);
    }
}
