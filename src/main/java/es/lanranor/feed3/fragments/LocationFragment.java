/*
 * Shows a map with the fair venue marked and, when known, the device's position, with the camera
 * framed to fit both. The fragment drives its own MapView by hand: it creates and resumes it in
 * onCreateView and forwards onResume, onDestroy and onLowMemory. Once the map is ready the
 * controls are set up, and once it has loaded addFairMarker places the markers.
 * refreshWithPermission lets the activity set the permission flag and redraw the markers after the
 * map exists.
 */
package es.lanranor.feed3.fragments;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import es.lanranor.feed3.R;
import es.lanranor.feed3.activities.MainActivity;

public class LocationFragment extends SupportMapFragment {
    public View fragmentView;
    public MapView mapView;
    public GoogleMap googleMap;
    /**
     * Must be set to a non-null value before the map becomes ready, because onMapReady unboxes it.
     */
    public Boolean hasPermission;

    public LocationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        fragmentView = inflater.inflate(R.layout.fragment_location, container, false);

        mapView = fragmentView.findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        // The view is resumed straight after creation so the map draws without waiting for the
        // fragment's own onResume.
        mapView.onResume();// needed to get the map to display immediately

        // Initializes the maps API
        try {
            // A failure here is only printed; loading still goes ahead through getMapAsync.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;

                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(true);

                // The blue my-location layer is turned on only when location permission was
                // granted.
                if (hasPermission) {
                    googleMap.setMyLocationEnabled(true);
                }

                // Markers wait for the load callback, since framing the camera to bounds needs the
                // map laid out.
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        addFairMarker();
                    }
                });
            }
        });

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        ((MainActivity) getActivity()).activityMenu.clear();
        ((MainActivity)getActivity()).updateActionBarTitle("Cómo llegar");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Needs googleMap to be ready already, because addFairMarker uses it straight away.
     */
    public void refreshWithPermission()
    {
        hasPermission = true;
        addFairMarker();
    }

    public void addFairMarker()
    {
        // The bounds start from the venue and are widened to take in the device position when one
        // is known.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        Marker markerHall = googleMap.addMarker(new MarkerOptions().title("VI Feria del Empleo en la Era Digital y Artificial Expo").snippet("La Nave, Calle Cifuentes, 5, 28021 Madrid").position(new LatLng(40.347936, -3.69629)).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_launcher)));
        builder.include(markerHall.getPosition());
        Location actualLocation = ((MainActivity) getActivity()).actualLocation;
        // With only the venue in the bounds, the wider 500-pixel padding keeps the camera from
        // zooming in all the way on a single point; with the device position added it drops to
        // 100.
        int padding = 500;

        if (actualLocation != null) {
            // The device marker uses an empty drawable as its icon, so it only widens the bounds
            // and draws nothing.
            Marker markerDevice = googleMap.addMarker(new MarkerOptions().position(new LatLng(actualLocation.getLatitude(), actualLocation.getLongitude())).icon(BitmapDescriptorFactory.fromResource(R.drawable.empty)));
            builder.include(markerDevice.getPosition());
            padding = 100;
        }

        LatLngBounds bounds = builder.build();
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
    }
}
