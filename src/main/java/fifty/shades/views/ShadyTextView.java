/*
 * A TextView that centres its text, takes the app font and element height from ShadyApplication on
 * each measure, and shrinks its text size on layout so one line fits the width. Resizing runs only
 * while the flag is set: it starts set, setTextAndResize sets it again, and a successful
 * doResizeText clears it so later layouts keep the size. showError swaps in a message that fades
 * out, then puts the earlier text back.
 */
package fifty.shades.views;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import fifty.shades.application.ShadyApplication;

import static fifty.shades.application.ShadyConstants.ERROR_DURATION;

public class ShadyTextView extends TextView{

    /**
     * Starts true so the first layout fits the text.
     */
    private boolean mShouldResize = true;
    /**
     * Zero until the first measure outside edit mode; the base for the shrink step and the minimum
     * size.
     */
    private float initialSize;

    public ShadyTextView(Context context) {
        super(context);
    }

    public ShadyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The parameter is a boxed Boolean, so passing null throws on unboxing.
     */
    public void setShouldResize(Boolean shouldResize) {
        this.mShouldResize = shouldResize;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        setGravity(Gravity.CENTER);
        if (mShouldResize) {
            // Width free for text: the view width minus compound padding, e.g. 400 - 20 - 20 =
            // 360.
            int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            doResizeText(widthLimit);
        }

        // The size is set before super.onLayout so this layout pass uses it.
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(!this.isInEditMode()){ //breaks design mode
            // Font and height are taken again on every measure, initialSize only on the first,
            // before a resize shrinks the text.
            this.setTypeface(ShadyApplication.getInstance().getAppFont());
            this.setHeight(ShadyApplication.getInstance().getUiElementHeight());
            if (this.initialSize == 0)
                this.initialSize = this.getTextSize();
        }
    }

    public void setTextAndResize(CharSequence text) {
        // The flag is set before setText so the layout that the new text triggers fits it.
        setShouldResize(true);
        setText(text);
    }

    public void setTextAndResize(int id) {
        setShouldResize(true);
        setText(id);
    }

    /**
     * The current text is captured before the error replaces it. After a 2 second fade, the text
     * and full opacity are restored. An earlier error still fading is ended first, which restores
     * its text.
     */
    public void showError(String error){
        this.animate().cancel();
        // Captured after the cancel, so an earlier error's restored text is kept rather than its
        // message.
        final String text = this.getText().toString();
        this.setTextAndResize(error);
        this.animate().alpha(0).setDuration(ERROR_DURATION).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                setTextAndResize(text);
                // The fade leaves alpha at 0, so full opacity must be restored with the text.
                setAlpha(1);
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }

    /**
     * Steps the size down from initialSize until the text fits the width or reaches half of
     * initialSize.
     */
    protected void doResizeText(float widthLimit) {
        if (!this.isInEditMode()) { //breaks design mode
            // Keeps an 8% margin: a 360 px limit allows 331.2 px of text.
            float maxTextWidth = widthLimit * 0.92f;
            try {

                // One percent per step, floor at half: initialSize 40 gives steps of 0.4 down to
                // 20, about 50 steps at most.
                float incrementDecrement = initialSize / 100;
                float minimumSize = initialSize / 2;
                // Starting again from initialSize lets a shorter string grow back after a long one
                // shrank the size.
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, initialSize);

                // getPaint reflects each setTextSize, so measureText inside the loop sees the new
                // size.
                Paint textPaint = this.getPaint();
                String text = getText().toString();

                // Get the required text width
                float textWidth = textPaint.measureText(text);

                // Stops when the text fits or the size is no longer above the minimum, so a long
                // string can end at about half size and still overflow.
                while(textWidth > maxTextWidth && this.getTextSize() > minimumSize){
                    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getTextSize() - incrementDecrement);
                    textWidth = textPaint.measureText(text);
                }

                // Cleared only after success; an exception leaves the flag set so the next layout
                // tries again.
                mShouldResize =  false;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
