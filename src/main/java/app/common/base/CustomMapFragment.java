/*
 * A SupportMapFragment subclass with a static factory, so map screens create it without arguments.
 */
package app.common.base;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map fragment the map screens add under the tag "MapFragment".
 */
public class CustomMapFragment extends SupportMapFragment {

    public static CustomMapFragment newInstance() {
        return new CustomMapFragment();
    }
}
