/*
 * An image view whose picture follows a State. setState picks one of three drawables and either
 * shows it at full opacity or fades it in.
 */
package com.zennolix.View;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bs.applock.R;

/**
 * The fingerprint icon of the lock screens. Each state shows its own image: ON while the sensor
 * waits for a finger, ERROR after a print that was not recognised or a lockout, OFF otherwise.
 */
public class SwirlView extends AppCompatImageView {
    public enum State {
        OFF,
        ON,
        ERROR
    }

    /**
     * In milliseconds.
     */
    private static final long FADE_DURATION = 200;

    public SwirlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwirlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The OFF image is set during construction, so the view never starts empty.
        setState(State.OFF);
    }

    public void setState(State state) {
        setState(state, false);
    }

    /**
     * Shows the image of the state; with animate the new image fades in.
     */
    public void setState(State state, boolean animate) {
        switch (state) {
            case ON:
                setImageResource(R.drawable.swirl_on);
                break;
            case ERROR:
                setImageResource(R.drawable.swirl_error);
                break;
            case OFF:
            default:
                setImageResource(R.drawable.swirl_off);
                break;
        }
        if (animate) {
            // Any running fade is cancelled first, so the alpha set here is not overwritten by an
            // older animation. The fade then runs from 0 to 1 over FADE_DURATION milliseconds.
            animate().cancel();
            setAlpha(0f);
            animate().alpha(1f).setDuration(FADE_DURATION);
        } else {
            animate().cancel();
            setAlpha(1f);
        }
    }
}
