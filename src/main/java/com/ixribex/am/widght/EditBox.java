/*
 * A FrameLayout that wraps an inflated EditText and a clear button, configured from the hint,
 * password and lines XML attributes. The box watches its own text, so the clear button is visible
 * only while there is text. Tapping the button empties the field, which hides the button again
 * through the same watcher. Callers read the text with getText and can attach extra watchers with
 * setTextWatcher.
 */
package com.ixribex.am.widght;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.ixribex.accountmanager.R;

/**
 * 输入框
 */
public class EditBox extends FrameLayout implements TextWatcher,
        View.OnClickListener {

    private View layout;
    private View clearButton;
    private EditText editText;
    private Context context;

    /**
     * initViews must run first because the attribute values are applied to the inflated EditText.
     * lines defaults to 1 and is set as both the line count and the maximum, so the field keeps a
     * fixed height. The TypedArray is recycled once read, and the inflated layout is added as a
     * child only at the end.
     */
    public EditBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.editboxstyle);
        String hint = typedArray.getString(R.styleable.editboxstyle_android_hint);
        boolean isPassword = typedArray
                .getBoolean(R.styleable.editboxstyle_android_password, false);
        int lines = typedArray.getInt(R.styleable.editboxstyle_android_lines, 1);
        if (isPassword) {
            // Combining the text class with the password variation gives a masked text field.
            // Without the password attribute, the input type from the layout stays.
            editText.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD | EditorInfo.TYPE_CLASS_TEXT);
        }
        editText.setHint(hint);
        editText.setLines(lines);
        editText.setMaxLines(lines);
        typedArray.recycle();
        addView(layout);
    }

    @SuppressLint("InflateParams")
    private void initViews() {

        // With a null root the layout's own root parameters are not applied; addView later gives
        // it default FrameLayout parameters.
        layout = LayoutInflater.from(context).inflate(
                R.layout.edit_box_layout, null);
        clearButton = layout.findViewById(R.id.edit_box_clear);
        // The button starts hidden because the field starts empty; INVISIBLE keeps its space in
        // the layout.
        clearButton.setVisibility(View.INVISIBLE);
        clearButton.setOnClickListener(this);

        editText = (EditText) layout.findViewById(R.id.edit_box_text);
        editText.setHintTextColor(ContextCompat.getColor(context,
                R.color.color_hint));
        editText.setTextColor(ContextCompat.getColor(context,
                R.color.color_text));
        editText.addTextChangedListener(this);
    }

    @Override
    public void afterTextChanged(Editable s) {

        if (s.length() == 0) {
            clearButton.setVisibility(View.INVISIBLE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Adds the watcher alongside the internal one rather than replacing it, so each call registers
     * one more watcher.
     */
    public void setTextWatcher(TextWatcher textWatcher) {
        editText.addTextChangedListener(textWatcher);
    }

    public String getText() {
        return editText.getText().toString();
    }

    @Override
    public void onClick(View v) {

        if (v.equals(clearButton)) {
            // Setting empty text fires afterTextChanged, which hides the clear button.
            editText.setText("");
        }
    }


}
