/*
 * Renders message objects as list rows, showing either the sender's or the other party's half of
 * one shared layout, chosen by whether the sender's object id matches the current user's. Rows are
 * recycled through a SimpleShadyViewHolder stored as the view tag, which createNewListItem builds
 * once per inflated row. Besides the text, each row shows a time-ago label and an indicator icon
 * chosen by the message's file type. Messages flagged shady start hidden, fade in on tap, and fade
 * out again after a delay scaled to the text length.
 */
package fifty.shades.adapters;

import android.animation.Animator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import fifty.shades.R;
import fifty.shades.application.ShadyApplication;
import fifty.shades.utils.TimeUtils;

import java.util.ArrayList;

import static fifty.shades.application.ShadyConstants.KEY_FILE_TYPE;
import static fifty.shades.application.ShadyConstants.KEY_IS_SHADY;
import static fifty.shades.application.ShadyConstants.KEY_SENDER;
import static fifty.shades.application.ShadyConstants.KEY_TEXT;
import static fifty.shades.application.ShadyConstants.TYPE_IMAGE;
import static fifty.shades.application.ShadyConstants.TYPE_LOCATION;
import static fifty.shades.application.ShadyConstants.TYPE_TEXT;

public class MessageListAdapter extends BaseAdapter
{
    /**
     * The list is held, not copied; getCount and getItem read it live, so outside changes need
     * notifyDataSetChanged.
     */
    private ArrayList<ParseObject> messages;

    public MessageListAdapter(ArrayList<ParseObject> messages)
    {
        this.messages = messages;
    }

    @Override
    public int getCount()
    {
        return messages.size();
    }

    @Override
    public ParseObject getItem(int position)
    {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Position doubles as the id, so ids move when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ParseObject message = getItem(position);

        boolean self = message.getParseUser(KEY_SENDER).getObjectId().equals(ParseUser.getCurrentUser().getObjectId());

        // A view without a holder in its tag is not reused but replaced with a freshly inflated
        // row.
        if(convertView == null || convertView.getTag() == null)
            convertView = createNewListItem();

        final SimpleShadyViewHolder holder = (SimpleShadyViewHolder) convertView.getTag();

        final String text = message.get(KEY_TEXT).toString();

        final TextView textView;

        holder.containerOther.setVisibility(self ? View.GONE : View.VISIBLE);
        holder.containerSelf.setVisibility(self ? View.VISIBLE : View.GONE);

        textView = self ? holder.self : holder.other;

        textView.setText(text);

        // Empty text hides the bubble, leaving only the indicator and the time.
        textView.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);

        ImageView indicator = self ? holder.indicatorSelf : holder.indicatorOther;
        String fileType = message.getString(KEY_FILE_TYPE);

        if(fileType.equals(TYPE_LOCATION))
            indicator.setImageResource(R.drawable.gps);

        if(fileType.equals(TYPE_IMAGE))
            indicator.setImageResource(R.drawable.square);

        indicator.setVisibility(fileType.equals(TYPE_TEXT) ? View.GONE : View.VISIBLE);

        // Looked up on every bind because the time view lives inside whichever container is
        // visible, and holder.time is overwritten to match.
        holder.time = (TextView) (self ? holder.containerSelf : holder.containerOther).findViewById(R.id.time);
        holder.time.setText(TimeUtils.getTimeAgo(message.getCreatedAt()));

        boolean isShady = message.getBoolean(KEY_IS_SHADY);

        if(isShady)
        {
            // The reveal state is kept on the holder, that is, per row view rather than per
            // message.
            textView.setAlpha(holder.isRevealed ? 1f : 0f);

            // Tapping reveals the text, which fades out again after a delay based on its length
            textView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Animates toward the opposite state; isRevealed is flipped at the end of
                    // onClick, before this animation ends, so onAnimationEnd sees true after a
                    // reveal and false after a hide.
                    textView.animate().setStartDelay(0).alpha(holder.isRevealed ? 0f : 1f).setListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animation)
                        {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            if(holder.isRevealed)
                            {
                                // Example: "see you later" has 11 non-space characters, giving 11
                                // * 50 + 250 = 800 ms before the fade-out. isRevealed is cleared
                                // at once, so when this fade-out ends the same listener finds it
                                // false and does nothing.
                                textView.animate().setStartDelay(text.replaceAll(" ", "").length() * 50 + 250).alpha(0f);
                                holder.isRevealed = false;
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation)
                        {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation)
                        {

                        }
                    });

                    holder.isRevealed = !holder.isRevealed;
                }
            });
        }

        else
        {
            // A recycled view may carry a shady row's transparency and tap listener, so both are
            // reset here.
            textView.setAlpha(1f);
            textView.setOnClickListener(null);
        }

        return convertView;
    }

    private View createNewListItem()
    {
        LayoutInflater inflater = (LayoutInflater) ShadyApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rootView = inflater.inflate(R.layout.shady_message, null);

        SimpleShadyViewHolder holder = new SimpleShadyViewHolder();
        rootView.setTag(holder);

        holder.rootView = rootView;

        holder.containerOther = rootView.findViewById(R.id.container_other);
        holder.containerSelf = rootView.findViewById(R.id.container_self);

        // Both containers hold views with the same ids, indicator and text, so each is searched
        // inside its own container rather than from the root.
        holder.indicatorSelf = (ImageView) holder.containerSelf.findViewById(R.id.indicator);
        holder.indicatorOther = (ImageView) holder.containerOther.findViewById(R.id.indicator);

        holder.self = (TextView) holder.containerSelf.findViewById(R.id.text);
        holder.other = (TextView) holder.containerOther.findViewById(R.id.text);

        return rootView;
    }

    public class SimpleShadyViewHolder
    {
        public View rootView;

        public View containerSelf;
        public View containerOther;
        public ImageView indicatorSelf;
        public ImageView indicatorOther;
        public TextView self;
        public TextView other;
        public TextView time;

        /**
         * True while a shady message's text is shown or fading in.
         */
        public boolean isRevealed;
    }
}
