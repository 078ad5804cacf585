/*
 * Holds static lists of passcode and pattern lock styles, each a LockStyle made of a type code, a
 * style id and a preview drawable. loadStyles creates the lists on its first call and refills them
 * on later calls. clearStyles only empties them. The lists are null until loadStyles runs.
 */
package com.zennolix.util;

import com.zennolix.model.LockStyle;
import com.bs.applock.R;

import java.util.ArrayList;
import java.util.List;

public class LockStyleRegistry {

	/**
	 * These counts equal the number of entries loadStyles adds: 6 passcode and 2 pattern.
	 */
	public static int defaultPasscodeCount = 6;
	public static int defaultPatternCount = 2;

	public static final int PASSCODE_TYPE = 10;
	public static final int PATTERN_TYPE = 20;

	/**
	 * Passcode and pattern ids overlap, since both use 1 and 2. Only the type code tells the two
	 * apart.
	 */
	public static final int STYLE_CLASSIC = 1;
	public static final int STYLE_MODERN = 2;
	public static final int STYLE_IPHONE = 3;
	public static final int STYLE_PREVIEW = 4;
	public static final int STYLE_CIRCLE = 5;
	public static final int STYLE_LOVE = 6;

	public static final int PATTERN_CLASSIC = 1;
	public static final int PATTERN_MODERN = 2;

	public static List<LockStyle> passcodeStyles, patternStyles;

	public static void clearStyles() {
		if (patternStyles != null) {
			patternStyles.clear();
		}
		if (passcodeStyles != null) {
			passcodeStyles.clear();
		}
	}

	public static void loadStyles() {

		// Clearing keeps the same list object, so a reference taken earlier sees the new contents.
		if (passcodeStyles == null) {
			passcodeStyles = new ArrayList<LockStyle>();
		} else {
			passcodeStyles.clear();
		}

		if (patternStyles == null) {
			patternStyles = new ArrayList<LockStyle>();
		} else {
			patternStyles.clear();
		}

		// List order is not id order. IPHONE (3) comes before MODERN (2), so an index is not a
		// style id.
		passcodeStyles.add(new LockStyle(PASSCODE_TYPE, STYLE_CLASSIC,
				R.drawable.passcode_classic_0));
		passcodeStyles.add(new LockStyle(PASSCODE_TYPE, STYLE_IPHONE,
				R.drawable.passcode_iphone_1));
		passcodeStyles.add(new LockStyle(PASSCODE_TYPE, STYLE_MODERN,
				R.drawable.passcode_modern_2));
		passcodeStyles.add(new LockStyle(PASSCODE_TYPE, STYLE_PREVIEW,
				R.drawable.preview_passcode));
		passcodeStyles.add(new LockStyle(PASSCODE_TYPE, STYLE_CIRCLE,
				R.drawable.prev_circle));
		passcodeStyles.add(new LockStyle(PASSCODE_TYPE, STYLE_LOVE,
				R.drawable.prev_love));

		patternStyles.add(new LockStyle(PATTERN_TYPE, PATTERN_CLASSIC,
				R.drawable.pattern_classic_0));
		patternStyles.add(new LockStyle(PATTERN_TYPE, PATTERN_MODERN,
				R.drawable.pattern_modern_1));
	}
}
