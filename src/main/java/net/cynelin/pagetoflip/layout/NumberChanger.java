package net.cynelin.pagetoflip.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A stepper: a minus button, the number and a plus button. The number stays within the min and max
 * values; the listener hears only the changes the user makes with the buttons.
 */
public class NumberChanger extends LinearLayout {

    private int mNumber;
    private int mMinValue = 0;
    /**
     * No upper limit until setMinMaxValue is called.
     */
    private int mMaxValue = Integer.MAX_VALUE;
    private OnNumberChangeListener mOnNumberChangeListener;

    private Button mMinusButton;
    private TextView mNumberView;
    private Button mPlusButton;

    private final View.OnClickListener mButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Computed as long, so a step at Integer.MAX_VALUE does not overflow.
            long step = v == mPlusButton ? 1 : -1;
            // Clamped in changeNumber; at a limit the number stays and the listener is not called.
            changeNumber(mNumber + step);
        }
    };

    public NumberChanger(Context context) {
        super(context);
    }

    public NumberChanger(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberChanger(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Builds the buttons and the number view; call it once after the view has been created. It
     * needs no window, so rows can be built off the UI thread.
     */
    public void init() {
        // Removes what an earlier call built, so calling it again does not add the buttons twice.
        removeAllViews();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        Context context = getContext();

        mMinusButton = new Button(context);
        // The minus sign character, not a hyphen.
        mMinusButton.setText("\u2212");
        mMinusButton.setOnClickListener(mButtonListener);

        mNumberView = new TextView(context);
        mNumberView.setGravity(Gravity.CENTER);
        // At least two ems wide, so short numbers do not make the buttons shift.
        mNumberView.setMinEms(2);

        mPlusButton = new Button(context);
        mPlusButton.setText("+");
        mPlusButton.setOnClickListener(mButtonListener);

        addView(mMinusButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mNumberView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mPlusButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Shows the number, which may have been set before init, when there were no views to
        // update.
        updateViews();
    }

    /**
     * Sets the number without telling the listener; it is clamped to the min and max values.
     */
    public void setNumber(int number) {
        mNumber = clamp(number);
        updateViews();
    }

    /**
     * Sets the range; a current number outside it is moved into it without telling the listener.
     */
    public void setMinMaxValue(int minValue, int maxValue) {
        mMinValue = minValue;
        // A max below min is raised to min: setMinMaxValue(5, 3) allows only 5.
        mMaxValue = Math.max(minValue, maxValue);
        mNumber = clamp(mNumber);
        updateViews();
    }

    public void setOnNumberChangeListener(OnNumberChangeListener listener) {
        mOnNumberChangeListener = listener;
    }

    private void changeNumber(long value) {
        int newValue = clamp(value);
        // No listener call when the clamped value equals the current one.
        if (newValue == mNumber) {
            return;
        }
        int oldValue = mNumber;
        mNumber = newValue;
        updateViews();
        if (mOnNumberChangeListener != null) {
            mOnNumberChangeListener.onNumberChange(newValue, oldValue);
        }
    }

    private int clamp(long value) {
        // Takes a long: at max Integer.MAX_VALUE a plus step gives 2^31, which clamps back to max
        // before the cast.
        return (int) Math.max(mMinValue, Math.min(mMaxValue, value));
    }

    /**
     * Shows the number; a button that cannot step any further is disabled.
     */
    private void updateViews() {
        // Before init there are no views; the number is shown when init runs.
        if (mNumberView == null) {
            return;
        }
        mNumberView.setText(String.valueOf(mNumber));
        mMinusButton.setEnabled(mNumber > mMinValue);
        mPlusButton.setEnabled(mNumber < mMaxValue);
    }

    /**
     * Hears a number changed by the user, with its value before the change.
     */
    public interface OnNumberChangeListener {
        void onNumberChange(int newValue, int oldValue);
    }
}
