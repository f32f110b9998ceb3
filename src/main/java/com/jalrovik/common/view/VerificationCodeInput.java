/*
 * A custom ViewGroup that lays out a row of one-character EditText boxes for entering a code.
 * initViews builds the boxes with a shared text watcher and key listener. Typing calls
 * checkAndCommit, which joins the filled leading boxes, moves the single enabled box forward and
 * reports the full string to the Listener. Delete calls backEdit, which clears a box and moves
 * back. onMeasure computes the gap between boxes and onLayout places them with it. The styling
 * setters only touch boxes that already exist, so they must be called again after setCount
 * rebuilds them.
 */
package com.jalrovik.common.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.KeyboardUtils;
import com.jalrovik.common.R;

/**
 * 自定义数字控件
 */
public class VerificationCodeInput extends ViewGroup {

    private static final String TYPE_PASSWORD = "password";
    private static final String TYPE_PHONE = "phone";
    private static final String TAG = "VerificationCodeInput";
    private static final String TYPE_NUMBER = "number";
    private static final String TYPE_TEXT = "text";

    /**
     * Side length in pixels used for both width and height in the child params, in onMeasure and
     * in onLayout.
     */
    public int mSquareSize = 200;

    /**
     * Loops in checkAndCommit, clear and the styling setters index children by this count, so it
     * must equal the number of child boxes.
     */
    private int mSquareCount = 4;

    /**
     * Written by onMeasure and read by onLayout as the gap placed before each box.
     */
    private int mHorizontalPadding;

    /**
     * Replaced in the constructor by the inputType attribute, which is null when the attribute is
     * not set.
     */
    public String inputType = TYPE_PASSWORD;
    public Listener listener;

    /**
     * Read by initViews, so boxes rebuilt by setCount pick up the colour last set through
     * setEdTextColor.
     */
    public int textColor = Color.BLACK;

    public VerificationCodeInput(Context context) {
        this(context, null);
    }

    public VerificationCodeInput(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerificationCodeInput(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.vericationCodeInput);
        inputType = array.getString(R.styleable.vericationCodeInput_inputType);
        array.recycle();
        initViews();
    }

    /**
     * Discards all boxes and their typed text and builds new ones. Background, cursor, tint and
     * size set through the setters are lost and must be applied again; the listener is kept.
     */
    public void setCount(int count) {
        mSquareCount = count;
        removeAllViews();
        initViews();
    }

    public void setSquareSize(int Size) {
        mSquareSize = Size;
        requestLayout();
    }

    private void initViews() {
        TextWatcher watcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            /**
             * 输入完触发该方法
             * @param s 内容
             */
            @Override
            public void afterTextChanged(Editable s) {
                // When a box is cleared with setText(""), as backEdit and clear do, the watcher
                // sees empty text and skips the commit, so focus is not pushed forward again.
                if (s.length() != 0) {
                    checkAndCommit();
                }
            }
        };
        OnKeyListener keyListener = new OnKeyListener() {

            @Override
            public synchronized boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.e(TAG, "onKey: keyCode" + keyCode);
                Log.e(TAG, "onKey: event" + event);
                // Only ACTION_DOWN is handled, so one press runs backEdit once rather than again
                // on key-up. Returning true consumes the key, so the EditText does not run its own
                // deletion.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    backEdit(v.getId());
                    return true;
                }
                return false;
            }
        };
        for (int i = 0; i < mSquareCount; i++) {
            EditText editText = new EditText(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mSquareSize, mSquareSize);
            params.gravity = Gravity.CENTER_VERTICAL;
            editText.setOnKeyListener(keyListener);

            editText.setTextColor(textColor);
            editText.setLayoutParams(params);
            editText.setGravity(Gravity.CENTER);
            // Each box holds at most one character, so the length of the joined string equals the
            // number of filled leading boxes.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The id equals the box's position; backEdit uses id - 1 to find the previous box and
            // setEnabled matches on it.
            editText.setId(i);
            editText.setEms(1);
            editText.addTextChangedListener(watcher);
            addView(editText, i);
            // One runnable is posted per box. Each re-enables the first box and opens the keyboard
            // on it after 200 ms.
            postDelayed(new Runnable() {
                @Override
                public void run() {

                    getChildAt(0).setEnabled(true);
                    KeyboardUtils.showSoftInput(getChildAt(0));
                }
            }, 200);

        }
        // Once all boxes exist, only the first is enabled and focused.
        setEnabled(getChildAt(0).getId());
    }

    /**
     * 后退获取焦点
     */
    private void backFocus() {
        // Scans from the last box towards the first and focuses the last box that holds a
        // character, with the cursor placed after it.
        int count = getChildCount();
        EditText editText;
        for (int i = count - 1; i >= 0; i--) {
            editText = (EditText) getChildAt(i);
            if (editText.getText().length() == 1) {
                editText.requestFocus();
                editText.setSelection(1);
                break;
            }
        }
    }

    /**
     * 检查和提交
     */
    private void checkAndCommit() {
        StringBuilder result = new StringBuilder();
        EditText editText = null;
        boolean isFull = true;
        // Stops at the first empty box, so a later filled box after a gap is not included. Example
        // with four boxes "1","2","","": result is "12" and isFull is false.
        for (int i = 0; i < mSquareCount; i++) {
            editText = (EditText) getChildAt(i);
            String string = editText.getText().toString();
            if (string.length() == 0) {
                isFull = false;
                break;
            }
            result.append(string);
        }
        Log.d(TAG, "checkAndCommit:" + result.toString());
        //设置下一个获取焦点
        if (result.toString().length() == 0) {
            // Nothing filled, so the first box gets focus.
            editText = (EditText) getChildAt(0);
            editText.setEnabled(true);
            editText.requestFocus();

        } else if (result.toString().length() == mSquareCount) {
            // All filled, so focus stays on the last box.
            editText = (EditText) getChildAt(mSquareCount - 1);
            editText.setEnabled(true);

            editText.requestFocus();
        } else {
            // The length is the index of the first empty box; "12" gives index 2, the third box.
            editText = (EditText) getChildAt(result.toString().length());
            editText.setEnabled(true);

            editText.requestFocus();
        }
        // Leaves only the chosen box enabled, so typing can go nowhere else.
        setEnabled(editText.getId());
        // Fires on every text change that finds all boxes full, not only the first time they fill.
        if (isFull && listener != null) {
            listener.onComplete(result.toString());
        }
    }

    /**
     * 退一格
     *
     * @param start_id 视图id
     */
    private void backEdit(int start_id) {

        // On delete in an empty box, the previous box is cleared and focused; in a filled box,
        // that box itself is cleared. If the first box is already empty there is no box before it,
        // the exception is caught and nothing changes.
        try {
            Log.e(TAG, "backEdit: start_id-----" + start_id);
            //设置焦点
            EditText view = findViewById(start_id);
            //为空返回上一个焦点
            if (TextUtils.isEmpty(view.getText())) {
                view = findViewById(start_id - 1);

            }
            Log.e(TAG, "backEdit: id-----" + view.getId());

            //清空内容
            view.setText("");
            // Clearing fires the watcher with empty text, which does nothing, so focus stays on
            // this box.
            view.setEnabled(true);

            view.requestFocus();
            setEnabled(view.getId());
        } catch (Exception ignored) {

        }
    }

    /**
     * Enables and focuses the child whose id matches and disables all others. If no child matches,
     * every box ends up disabled.
     */
    public void setEnabled(int id) {
        int count = getChildCount();
        for (int k = 0; k < count; k++) {
            View v = getChildAt(k);
            if (v.getId() == id) {
                v.setEnabled(true);
                v.requestFocus();
            } else {
                v.setEnabled(false);
            }
        }

    }


    public void clear() {
        EditText editText;
        // Each setText("") hits the watcher's empty check, so clearing never calls the listener.
        for (int i = mSquareCount - 1; i >= 0; i--) {
            editText = (EditText) getChildAt(i);
            editText.setText("");
        }
        setEnabled(getChildAt(0).getId());

    }

    public void setOnCompleteListener(Listener watcher) {
        this.listener = watcher;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Gives children declared in XML LinearLayout params, the same type initViews uses.
        return new LinearLayout.LayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Each visible child is measured as an exact square of mSquareSize, whatever its
                // own layout params say.
                measureChild(child, MeasureSpec.makeMeasureSpec(mSquareSize, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(mSquareSize, MeasureSpec.EXACTLY));
            }
        }
        final int wMode = MeasureSpec.getMode(widthMeasureSpec);
        final int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int width;
        int height = getPaddingTop() + getPaddingBottom() + mSquareSize;
        if (wMode == MeasureSpec.EXACTLY) {
            width = wSize;
            int availableWidth = wSize - getPaddingLeft() - getPaddingRight();
            // Spreads the spare width over count + 1 gaps. Example: width 1000, no padding, size
            // 200, count 4 gives (1000 - 800) / 5 = 40 px per gap. The result goes negative if the
            // boxes do not fit.
            mHorizontalPadding = (availableWidth - mSquareSize * mSquareCount) / (mSquareCount + 1);
        } else {
            // Without an exact width the gap is 10 px. Example: 4 × 200 + 10 × 5 = 850 plus
            // horizontal padding, capped at the offered size under AT_MOST.
            mHorizontalPadding = 10;
            width = getPaddingLeft() + getPaddingRight() + mSquareSize * mSquareCount + mHorizontalPadding
                    * (mSquareCount + 1);
            if (wMode == MeasureSpec.AT_MOST) {
                width = Math.min(width, wSize);
            }
        }
        width = resolveSize(width, widthMeasureSpec);
        height = resolveSize(height, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int left = getPaddingLeft();
        int top = getPaddingTop();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // A gap comes before each visible box, which matches the count + 1 gaps in
                // onMeasure and leaves the last gap after the final box.
                left += mHorizontalPadding;
                child.layout(left, top, left + mSquareSize, top + mSquareSize);
                left += mSquareSize;
            }
        }
    }

    /**
     * 获得屏幕宽度
     */

    private int getScreenWidth() {

        // Returns the display width in pixels from the resource display metrics.
        Resources resources = getResources();

        DisplayMetrics dm = resources.getDisplayMetrics(); // 获取屏幕分辨率

        return dm.widthPixels;

    }

    /**
     * 监听
     */
    public interface Listener {
        /**
         * 监听
         *
         * @param result 结果
         */
        void onComplete(String result);
    }

    /**
     * Colour resource ids, resolved each time focus changes rather than stored as colours.
     */
    @ColorRes
    private int tintColorNormal;
    @ColorRes
    private int tintColorFocuse;

    /**
     * 设置edtext 的color
     */
    public void setEdTextColor(@ColorInt int edTextColor) {
        // Kept in textColor as well, so boxes rebuilt by setCount use it too.
        textColor = edTextColor;
        for (int i = 0; i < mSquareCount; i++) {
            EditText ed = (EditText) getChildAt(i);
            ed.setTextColor(textColor);
        }
    }

    /**
     * 设置ed的光标drawable
     */
    public void setEdCurseDrawable(@DrawableRes int drawable) {
        for (int i = 0; i < mSquareCount; i++) {
            EditText ed = (EditText) getChildAt(i);
            // setTextCursorDrawable exists only from API 29, so on older devices the call is
            // skipped and the cursor is unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ed.setTextCursorDrawable(getContext().getDrawable(drawable));
            }
        }
    }


    /**
     * 设置tint颜色
     */
    public void setEdTintColor(@ColorRes int tintColor, @ColorRes int focuseColor) {
        this.tintColorNormal = tintColor;
        tintColorFocuse = focuseColor;

        updateTint();

    }

    /**
     * Tints each box at once by its current focus, then installs a focus listener that swaps the
     * tint. This replaces any focus listener the box had before.
     */
    private void updateTint() {
        for (int i = 0; i < mSquareCount; i++) {
            EditText ed = (EditText) getChildAt(i);
            if (ed.isFocused()) {
                ed.setBackgroundTintList(ColorStateList.valueOf(getContext().getColor(tintColorFocuse)));
            } else {
                ed.setBackgroundTintList(ColorStateList.valueOf(getContext().getColor(tintColorNormal)));
            }
            ed.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        v.setBackgroundTintList(ColorStateList.valueOf(getContext().getColor(tintColorFocuse)));
                    } else {
                        v.setBackgroundTintList(ColorStateList.valueOf(getContext().getColor(tintColorNormal)));
                    }
                }
            });
        }
    }

    /**
     * 设置之间的形状
     */
    public void setEdShape(@DrawableRes int drawable) {
        Drawable drawableReal = null;
        for (int i = 0; i < mSquareCount; i++) {
            EditText ed = (EditText) getChildAt(i);
            // Fetched inside the loop so each box gets its own Drawable object rather than one
            // instance shared by several views.
            drawableReal = getContext().getDrawable(drawable);
            ed.setBackground(drawableReal);
        }
    }


    public void setTextSize(float textSie) {
        for (int i = 0; i < mSquareCount; i++) {
            EditText ed = (EditText) getChildAt(i);
            // The value is read in scaled pixels (sp), the unit that EditText.setTextSize(float)
            // uses.
            ed.setTextSize(textSie);
        }
    }
}
