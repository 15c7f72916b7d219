/*
 * Part of the stand-in for the game's native core (nova_core_cpp.c): keeps each line that the
 * native methods print, so that a run can read what reached native code.
 */
package nativecore;

import java.util.ArrayList;
import java.util.List;

public class NativeCalls {
    public static final List<String> lines = new ArrayList<String>();

    static synchronized void record(String line) {
        lines.add(line);
    }
}
