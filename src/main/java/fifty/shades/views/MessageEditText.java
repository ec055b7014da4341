package fifty.shades.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * Edit text that tells its listener when backspace is pressed, on the soft keyboard or a hardware
 * one, before the key changes the text.
 */
public class MessageEditText extends EditText {

    private OnBackspacePressedListener listener;

    public MessageEditText(Context context) {
        super(context);
    }

    public MessageEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnBackspacePressedListener(OnBackspacePressedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && listener != null) listener.onBackspacePressed();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Soft keyboards mostly delete the character before the cursor rather than send the key.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new InputConnectionWrapper(super.onCreateInputConnection(outAttrs), true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                if (beforeLength == 1 && afterLength == 0 && listener != null) listener.onBackspacePressed();
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }

    public interface OnBackspacePressedListener {
        void onBackspacePressed();
    }
}
