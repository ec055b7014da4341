package fifty.shades.list;

import android.view.View;

/**
 * Told of what happens to the rows of a SwipeListView.
 */
public interface SwipeListViewListener {

    void onOpened(int position, boolean toRight);

    void onClosed(int position, boolean fromRight);

    void onListChanged();

    void onMove(int position, float x);

    void onStartOpen(int position, int action, boolean right);

    void onStartClose(int position, boolean right);

    void onClickFrontView(int position);

    /**
     * @param view the back view's button that was tapped (Edit or Delete)
     */
    void onClickBackView(int position, View view);

    /**
     * @param reverseSortedPositions the positions of the rows that slid away
     */
    void onDismiss(int[] reverseSortedPositions);

    int onChangeSwipeMode(int position);

    void onChoiceChanged(int position, boolean selected);

    void onChoiceStarted();

    void onChoiceEnded();

    void onFirstListItem();

    void onLastListItem();
}
