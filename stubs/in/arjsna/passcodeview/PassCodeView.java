// Stand-in for the outside passcode keypad library (package in.arjsna.passcodeview); not the real one.
// A small digit keypad written for this project.
package in.arjsna.passcodeview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dot line over a 1-9, 0 and Del keypad. Each digit key appends to the text and Del drops its
 * last digit; after either the whole text goes to the TextChangeListener. reset() clears the text.
 */
public class PassCodeView extends LinearLayout {

    /** Told the whole text after each key. */
    public interface TextChangeListener {
        void onTextChanged(String text);
    }

    private final StringBuilder text = new StringBuilder();
    private final TextView dotsView;
    private TextChangeListener listener;

    /**
     * Keys are Buttons in nested LinearLayouts in this stub, while the real view is a single View
     * that draws its keypad and dots itself.
     */
    public PassCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        dotsView = new TextView(context);
        dotsView.setTextColor(Color.WHITE);
        dotsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        dotsView.setGravity(Gravity.CENTER);
        dotsView.setMinHeight(dp(48));
        addView(dotsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        String[][] rows = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"", "0", "Del"}};
        for (String[] row : rows) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(HORIZONTAL);
            for (String key : row) {
                LayoutParams params = new LayoutParams(0, dp(64), 1f);
                if (key.isEmpty()) {
                    rowLayout.addView(new View(context), params);
                    continue;
                }
                Button button = new Button(context);
                button.setText(key);
                button.setTextColor(Color.WHITE);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                button.setBackgroundColor(Color.TRANSPARENT);
                button.setOnClickListener(v -> onKey(key));
                rowLayout.addView(button, params);
            }
            addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * Digits are appended with no length cap in this stub, while the real view takes a set digit
     * count and ignores keys beyond it.
     */
    private void onKey(String key) {
        if (key.equals("Del")) {
            if (text.length() == 0) {
                return;
            }
            text.deleteCharAt(text.length() - 1);
        } else {
            text.append(key);
        }
        showDots();
        if (listener != null) {
            listener.onTextChanged(text.toString());
        }
    }

    private void showDots() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            dots.append('\u25CF');
        }
        dotsView.setText(dots);
    }

    public void setOnTextChangeListener(TextChangeListener listener) {
        this.listener = listener;
    }

    /** Clears the text. */
    public void reset() {
        text.setLength(0);
        showDots();
    }
}
