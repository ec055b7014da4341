/*
 * Lists the friends held by ShadyRelations, reading count, nickname and unread state from it on
 * every call instead of keeping its own copy. Each row is a front button over a back layer with a
 * chat icon. The parent must be a SwipeListView, which is told about every bound row through
 * recycle. Background shades follow a static random walk, reset by each constructor, starting from
 * a random gray.
 */
package fifty.shades.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import fifty.shades.R;
import fifty.shades.application.ShadyApplication;
import fifty.shades.utils.ShadyRelations;
import fifty.shades.views.ShadyButton;
import fifty.shades.views.SwipeListView;

import java.util.ArrayList;
import java.util.Random;

public class ShadyListAdapter extends BaseAdapter
{
    /**
     * Static, so building a new adapter replaces the shades seen by any existing one.
     */
    private static ArrayList<Integer> colors;

    public ShadyListAdapter()
    {
        colors = new ArrayList<Integer>();
        colors.add(generateRandomColor());
    }

    @Override
    public int getCount()
    {
        return ShadyRelations.getInstance().getFriendCount();
    }

    @Override
    public String getItem(int position)
    {
        return ShadyRelations.getInstance().getFriend(position).nickname;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent)
    {
        if(convertView == null || convertView.getTag() == null)
            convertView = createNewListItem();

        ((SwipeListView) parent).recycle(convertView, position);

        final SimpleShadyViewHolder holder = (SimpleShadyViewHolder) convertView.getTag();

        holder.text.setText(getItem(position));
        // Resets the button's tag and horizontal offset, so a recycled row does not keep a
        // previous row's swiped position.
        holder.text.setTag(false);
        holder.text.setTranslationX(0f);

        // Grows one entry at a time until it reaches the position, which may be further on.
        while(position >= colors.size())
            colors.add(generateContrastingColor(colors.get(colors.size() - 1)));

        holder.text.setBackgroundColor(colors.get(position));

        // Unread state is looked up by the friend's username, not by position.
        boolean unread = ShadyRelations.getInstance().isUnread(ShadyRelations.getInstance().getFriend(position).username);

        holder.chat.setImageResource(unread ? R.drawable.chat_unread : R.drawable.chat);

        // Unread rows raise the chat icon to the top; otherwise back and then text are raised,
        // leaving the text button topmost over the icon.
        if(unread)
            holder.chat.bringToFront();

        else
        {
            holder.back.bringToFront();
            holder.text.bringToFront();
        }

        return convertView;
    }

    private View createNewListItem()
    {
        LayoutInflater inflater = (LayoutInflater) ShadyApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rootView = inflater.inflate(R.layout.shady_user_row, null);

        SimpleShadyViewHolder holder = new SimpleShadyViewHolder();
        rootView.setTag(holder);

        holder.rootView = rootView;

        holder.text = (ShadyButton) rootView.findViewById(R.id.front);
        holder.back = rootView.findViewById(R.id.back);
        holder.chat = (ImageView) rootView.findViewById(R.id.chat);

        return rootView;
    }

    public class SimpleShadyViewHolder
    {
        public View rootView;

        public ShadyButton text;
        public View back;
        public ImageView chat;
    }

    public int generateRandomColor()
    {
        // nextInt(35) gives 0 to 34, so the shade lies between 15 and 49 on every channel.
        int shade = new Random().nextInt(35) + 15;

        return Color.rgb(shade, shade, shade);
    }

    public int generateContrastingColor(int otherColor)
    {
        // All three channels are equal, so red alone gives the gray level.
        int shade = Color.red(otherColor);

        // Below 12 it always lightens, so a step down never goes below 1, 50 and above it always
        // darkens, and otherwise the direction is random. The step is 8 to 11. For example,
        // 49 becomes 57 to 60 or 38 to 41.
        if((new Random().nextBoolean() && shade < 50) || shade < 12)
            shade += new Random().nextInt(4) + 8;

        else
            shade -= new Random().nextInt(4) + 8;

        return Color.rgb(shade, shade, shade);
    }
}
