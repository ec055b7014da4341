package fifty.shades.views;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

import fifty.shades.application.ShadyApplication;

/**
 * Centered edit text in the app font. What is typed is upper-cased, as the font shows it and as
 * usernames are stored.
 */
public class ShadyEditText extends EditText {

    public ShadyEditText(Context context) {
        super(context);
        init();
    }

    public ShadyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        setTypeface(ShadyApplication.getInstance().getAppFont());
    }
}
