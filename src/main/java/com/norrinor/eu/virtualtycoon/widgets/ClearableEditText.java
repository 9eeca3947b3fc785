/*
 * Wraps an inflated text field and a clear button in one relative layout, and forwards a few
 * EditText calls to the inner field. Pressing the clear button empties the field and then notifies
 * an optional OnClearListener. The constructor reads the android hint and enabled attributes from
 * the XML attribute set and applies them to the inner views, so these attributes can be set on the
 * widget as on a plain EditText.
 */
package com.norrinor.eu.virtualtycoon.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.norrinor.eu.virtualtycoon.R;

public class ClearableEditText extends RelativeLayout {
    public final String TAG = getClass().getSimpleName();
    private OnClearListener clearListener;

    /**
     * The field is emptied before the listener runs, so getText() called inside onClear() already
     * returns an empty Editable.
     */
    private View.OnClickListener clearButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ClearableEditText.this.textField.setText("");
            if(clearListener != null) {
                clearListener.onClear();
            }
        }
    };
    private EditText textField;
    private Button clearButton;
    private RelativeLayout inflatedLayout;

    public interface OnClearListener {
        public void onClear();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        final String namespace = "http://schemas.android.com/apk/res/android";
        // Passing this as the root attaches the layout's views to this widget, which is why
        // findViewById below can find text_field and clear.
        inflatedLayout = (RelativeLayout) inflate(getContext(), R.layout.clearable_edit_text, this);
        textField = (EditText) findViewById(R.id.text_field);
        // A resource reference such as "@1234567" is looked up: substring(1) drops the '@' and
        // parses the id. A literal hint text is used as it is.
        String hintRef = attrs.getAttributeValue(namespace, "hint");
        if (hintRef != null) {
            String hintValue = hintRef.startsWith("@") ? getResources().getString(Integer.valueOf(hintRef.substring(1))) : hintRef;
            textField.setHint(hintValue);
        }

        clearButton = (Button) findViewById(R.id.clear);
        // A fixed right padding of 50 px keeps typed text from running under the clear button,
        // while the other three paddings are kept.
        textField.setPadding(textField.getPaddingLeft(), textField.getPaddingTop(), 50, textField.getPaddingBottom());
        clearButton.setOnClickListener(clearButtonClickListener);

        String enabledRef = attrs.getAttributeValue(namespace, "enabled");
        if (enabledRef != null) {
            // Boolean.parseBoolean gives true only for "true", ignoring case, so any other value
            // disables both inner views.
            boolean enabled = Boolean.parseBoolean(enabledRef);
            this.setEnabled(enabled);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Copies this widget's layout params onto the inflated layout after each layout pass, so
        // the inner layout is given the size set for the wrapper.
        inflatedLayout.setLayoutParams(this.getLayoutParams());
    }

    public void setText(CharSequence s) {
        textField.setText(s);
    }

    public Editable getText() {
        return textField.getText();
    }

    public void addTextChangedListener(TextWatcher tw) {
        textField.addTextChangedListener(tw);
    }

    /**
     * Enables or disables the field and the button together; super is not called, so the wrapper's
     * own enabled state is left as it was.
     */
    @Override
    public void setEnabled(boolean enabled) {
        textField.setEnabled(enabled);
        clearButton.setEnabled(enabled);
    }

    public OnClearListener getClearListener() {
        return clearListener;
    }

    public void setClearListener(OnClearListener clearListener) {
        this.clearListener = clearListener;
    }

    public void setInputType(int type) {
        textField.setInputType(type);
    }
}
