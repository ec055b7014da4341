/*
 * Shows a map centred on a latitude and longitude passed in the fragment arguments. A marker on it
 * carries the username as title and the message as snippet, and the city name comes from reverse
 * geocoding. Arguments are read in onCreateView because onMapReady, called later by the child map
 * fragment, needs them. The close button removes this fragment through the activity's fragment
 * manager.
 */
package fifty.shades.fragments;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fifty.shades.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import static fifty.shades.application.ShadyConstants.KEY_LATITUDE;
import static fifty.shades.application.ShadyConstants.KEY_LONGITUDE;
import static fifty.shades.application.ShadyConstants.KEY_TEXT;
import static fifty.shades.application.ShadyConstants.KEY_USERNAME;

public class LocationFragment extends Fragment implements OnMapReadyCallback {

    private String message, username;
    private float lat, lon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Stored as floats, so the arguments must have been put with putFloat; getFloat returns 0
        // for a missing key.
        lat = getArguments().getFloat(KEY_LATITUDE);
        lon = getArguments().getFloat(KEY_LONGITUDE);
        username = getArguments().getString(KEY_USERNAME);
        message = getArguments().getString(KEY_TEXT);

        return inflater.inflate(R.layout.fragment_location, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        if(getView() != null) {

            // The map is a child fragment, found through the child fragment manager; onMapReady
            // runs once the map is loaded.
            SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);

            // Stays empty when no address is found or the lookup throws.
            String cityName = "";
            Geocoder gcd = new Geocoder(getActivity(), Locale.getDefault());
            try {

                // Asks for at most one address.
                List<Address> addresses = gcd.getFromLocation(lat, lon, 1);
                if(!addresses.isEmpty()) {

                    cityName = addresses.get(0).getLocality();
                }
            } catch(IOException ioe) {

                ioe.printStackTrace();
            }

            ((TextView)getView().findViewById(R.id.city)).setText(cityName);
            getView().findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    getActivity().getSupportFragmentManager().beginTransaction().remove(LocationFragment.this).commit();
                }
            });
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {

        LatLng latLng = new LatLng(lat, lon);
        // An empty message is replaced by a default snippet.
        if(message.isEmpty()) {

            message = "is located here";
        }
        Marker marker = map.addMarker(new MarkerOptions().position(latLng).title(username).snippet(message));
        // Opens the marker's info window without a tap, so the name and message show at once.
        marker.showInfoWindow();
        // Zoom 17 is a street-level view centred on the marker.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
        map.setBuildingsEnabled(true);
    }
}
