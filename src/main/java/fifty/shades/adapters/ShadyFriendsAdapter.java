/*
 * Lists candidate users as rows showing username and real name, each on a gray background. Tapping
 * a row adds that user through ShadyRelations and removes them from the list. Shades come from a
 * static list, reset by each constructor: a random first shade, then each later shade stepped 8 to
 * 11 levels from the one before it. Rows reuse a holder stored as the view tag.
 */
package fifty.shades.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fifty.shades.R;
import fifty.shades.application.ShadyApplication;
import fifty.shades.utils.ShadyRelations;
import fifty.shades.utils.ShadyUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ShadyFriendsAdapter extends BaseAdapter
{
    /**
     * Held, not copied, and shrunk by row taps, so the caller's list loses entries too.
     */
    private List<ShadyUser> users;

    /**
     * Static, so building a new adapter replaces the shades seen by any existing one.
     */
    private static ArrayList<Integer> colors;

    public ShadyFriendsAdapter(List<ShadyUser> users)
    {
        colors = new ArrayList<Integer>();
        colors.add(generateRandomColor());

        this.users = users;
    }

    @Override
    public int getCount()
    {
        return users.size();
    }

    @Override
    public ShadyUser getItem(int position)
    {
        return users.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        if(convertView == null || convertView.getTag() == null)
            convertView = createNewListItem();

        final SimpleShadyViewHolder holder = (SimpleShadyViewHolder) convertView.getTag();

        holder.username.setText(getItem(position).username);

        holder.displayName.setText(getItem(position).realName);

        // Grows one entry at a time until it reaches the position, which may be further on. Each
        // new shade contrasts with the current last entry.
        while(position >= colors.size())
            colors.add(generateContrastingColor(colors.get(colors.size() - 1)));

        // Shades are indexed by position, so after a removal the rows below move onto the previous
        // rows' shades.
        holder.rootView.setBackgroundColor(colors.get(position));

        holder.rootView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // position is the one captured at bind time; notifyDataSetChanged rebinds every
                // row, so each listener gets its current position. remove(int) removes by index.
                ShadyRelations.getInstance().add(getItem(position));

                users.remove(position);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    private View createNewListItem()
    {
        LayoutInflater inflater = (LayoutInflater) ShadyApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rootView = inflater.inflate(R.layout.shady_friend_row, null);

        SimpleShadyViewHolder holder = new SimpleShadyViewHolder();
        rootView.setTag(holder);

        holder.rootView = rootView;

        holder.username = (TextView) rootView.findViewById(R.id.username);
        holder.displayName = (TextView) rootView.findViewById(R.id.display_name);

        return rootView;
    }

    public class SimpleShadyViewHolder
    {
        public View rootView;
        public TextView displayName;
        public TextView username;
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
        // 20 becomes 28 to 31 or 9 to 12.
        if((new Random().nextBoolean() && shade < 50) || shade < 12)
            shade += new Random().nextInt(4) + 8;

        else
            shade -= new Random().nextInt(4) + 8;

        return Color.rgb(shade, shade, shade);
    }
}
