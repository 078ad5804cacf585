// Stand-in for the outside pattern-lock widget library (package locker.android.lockpattern.widget);
// not the real library.
package locker.android.lockpattern.widget;

import java.util.List;

/**
 * Pattern to string: one digit per cell, row * 3 + column, in drawing order ("0124" is the top
 * row left to right, then the centre). This is the form AppLockPrefs stores.
 */
public class LockPatternUtils {

    public static String patternToString(List<LockPatternView.Cell> cells) {
        StringBuilder builder = new StringBuilder();
        for (LockPatternView.Cell cell : cells) {
            builder.append(cell.getRow() * 3 + cell.getColumn());
        }
        return builder.toString();
    }
}
