/*
 * A clickable FrameLayout built from the shady_button layout that swaps between a text label and a
 * progress spinner. When processing, the spinner shows and the label is hidden but keeps its
 * space; an error hides the spinner and flashes the message through ShadyTextView.
 */
package fifty.shades.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import fifty.shades.R;

public class ShadyButton extends FrameLayout {

    private ShadyTextView textView;
    private ProgressBar progressBar;

    public ShadyButton(Context context) {
        super(context);
        // With no attributes the label text is left unset.
        init();
    }

    public ShadyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ShadyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init() {
        inflate(getContext(), R.layout.shady_button, this);
        textView = (ShadyTextView) findViewById(R.id.text);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        setClickable(true);
    }

    private void init(AttributeSet attrs) {
        init();
        TypedArray styled = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.text, android.R.attr.textSize});
        // Index 0 matches android.R.attr.text, the first entry of the requested array; recycle
        // releases the TypedArray once read.
        textView.setText(styled.getText(0));
        styled.recycle();
    }

    public void setProcessing(boolean processing) {
        progressBar.setVisibility(processing ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the label's space so the button does not change size while the spinner
        // shows.
        textView.setVisibility(processing ? View.INVISIBLE : View.VISIBLE);
    }

    public String getText(){
        return textView.getText().toString();
    }

    public void setText(String text){
        // Re-arms shrink-to-fit so the new text is fitted on the next layout.
        textView.setTextAndResize(text);
    }

    public void showError(String error){
        // The spinner is hidden first so the error message is visible.
        setProcessing(false);
        textView.showError(error);
    }
}
