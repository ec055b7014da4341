/*
 * Shows a single image, set by setUri, loaded with Picasso into the layout's image view, and hides
 * the loading spinner once the image is drawn. setUri has to be called before the fragment reaches
 * onActivityCreated, or nothing is loaded.
 */
package fifty.shades.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import fifty.shades.R;

public class MediaFragment extends Fragment {

    private Uri imageUri;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no Uri, nothing loads and the spinner keeps showing.
        if (getView() != null && imageUri != null) {
            ImageView image = (ImageView) getView().findViewById(android.R.id.content);

            Picasso.with(getActivity())
                    .load(imageUri.toString())
                    .into(image, new Callback() {
                        @Override
                        public void onSuccess() {
                            // The view may already be gone when the load completes, so it is
                            // checked before the spinner is hidden.
                            if (getView() != null)
                                getView().findViewById(R.id.loading_progress).setVisibility(View
                                        .GONE);
                        }

                        // On error the spinner is left visible.
                        @Override
                        public void onError() {

                        }
                    });
        }


    }

    public void setUri(Uri uri) {
        imageUri = uri;
    }
}
