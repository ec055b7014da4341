package fifty.shades.utils;

/**
 * Told on the UI thread each time ShadyRelations has reloaded the friend list.
 */
public interface RefreshCallback {

    void onRefresh();
}
