package fifty.shades.views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import fifty.shades.application.ShadyApplication;

/**
 * Field for a numeric passcode whose digits are hidden. The keyboard's action is Done.
 */
public class ShadyPasscodeField extends ShadyEditText {

    public ShadyPasscodeField(Context context) {
        super(context);
        init();
    }

    public ShadyPasscodeField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        // A password input type resets the typeface.
        setTypeface(ShadyApplication.getInstance().getAppFont());
    }
}
