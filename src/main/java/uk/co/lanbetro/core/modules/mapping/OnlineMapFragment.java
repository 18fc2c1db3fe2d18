/*
 * Shows a Google map for the app's places and trails. It draws place pins filtered by badge group,
 * trail start pins, a single route's track and numbered waypoints, and optional offline tile or
 * image layers that a button cycles through. setupContentLayout reads theme flags and calls
 * setupMap, which fills mVisiblePlaces and mVisibleRouteStartingPoints and asks for the map.
 * onMapReady first only fits the camera; populateMap then draws the markers once, after tiles
 * load, when offline, or after a five-second timeout. The marker lists and their bundle-id
 * snippets let clicks, beacon sightings and trail-progress broadcasts find and restyle pins later.
 */
package uk.co.lanbetro.core.modules.mapping;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cocoahero.android.gmaps.addons.mapbox.MapBoxOfflineTileProvider;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.alternativevision.gpx.beans.Waypoint;

import trikita.log.Log;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.BaseActivity;
import uk.co.lanbetro.core.activities.classes.BadgeGroup;
import uk.co.lanbetro.core.activities.classes.SDImageLoader;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.map.MapPinDrawable;
import uk.co.lanbetro.core.model.AppPreferences;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.CheckInManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.Reward;
import uk.co.lanbetro.core.model.RewardBundle;
import uk.co.lanbetro.core.model.StoreTrailCheckinStatus;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;
import uk.co.lanbetro.core.modules.beacons.Beacon;
import uk.co.lanbetro.core.modules.beacons.BeaconManager;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.rewards.RewardsActivity;
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity;
import uk.co.lanbetro.core.modules.trails.TrailInfoFragment;
import uk.co.lanbetro.core.modules.updater.MediaLibrary;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.AssetReader;

public class OnlineMapFragment extends BaseFragment {
    /**
     * Argument keys that this fragment reads through getArgumentString, getArgumentInt and
     * getArgumentBoolean. ROUTE_BUNDLE_ID_EXTRA is also put on the intent that opens another map
     * screen for a tapped route start.
     */
    public static final String ROUTE_BUNDLE_ID_EXTRA = "ROUTE_BUNDLE_ID_EXTRA";
    public static final String ZOOM_POS_EXTRA = "MAP_POS_EXTRA";
    public static final String SHOW_WAYPOINT_EXTRA = "SHOW_WAYPOINT_EXTRA";
    public static final String FILTER_EXTRA = "FILTER_EXTRA";
    public static final String BOUNDING_BOX_EXTRA = "BOUNDING_BOX_EXTRA";
    public static final String SHOW_ONLY_ROUTE_EXTRA = "SHOW_ONLY_ROUTE_EXTRA";
    public static final String SHOW_TRAIL_COMPLETED_EXTRA = "SHOW_TRAIL_COMPLETED_EXTRA";
    public static final String DEFAULT_FILTER_EXTRA = "DEFAULT_FILTER_EXTRA";

    private static final String TAG = "OnlineMapFragment";

    /**
     * Sentinel filter index meaning "routes only". It must differ from -1 (show all) and from
     * every badge group index 0..n-1, so the largest int is used. configureVisibleMarkers maps it
     * to an empty place list plus every trail.
     */
    private static final int FILTER_INDEX_ROUTES = Integer.MAX_VALUE;

    /**
     * Marker and polyline stacking order. The track (999) sits under places and route starts
     * (1000), and waypoint pins (1001) draw above place pins wherever they overlap.
     */
    private static final int Z_INDEX_PLACES = 1000;
    private static final int Z_INDEX_WAYPOINTS = 1001;
    private static final int Z_INDEX_MY_LOCATION = 2000;
    private static final int Z_INDEX_ROUTE_START = 1000;
    private static final int Z_INDEX_TRACK = 999;

    /**
     * Values allowed in the theme list modules.map.map_types. The three offline_tiles values share
     * a prefix, which updateForSelectedMapStyle tests with startsWith to decide whether the tile
     * layer stays visible.
     */
    private static final String MAP_TYPE_NORMAL = "normal";
    private static final String MAP_TYPE_SATELLITE = "satellite";
    private static final String MAP_TYPE_OFFLINE_TILES = "offline_tiles";
    private static final String MAP_TYPE_OFFLINE_OVERLAY = "offline_overlay";
    private static final String MAP_TYPE_OFFLINE_TILES_NORMAL = "offline_tiles_normal";
    private static final String MAP_TYPE_OFFLINE_TILES_SATELLITE = "offline_tiles_satellite";

    private SupportMapFragment mMapView;
    private GoogleMap mMap;
    private SDImageLoader mImageLoader = new SDImageLoader();

    private ImageButton mCompassButton;
    private Button mToggleMapButton;

    private AlertDialog mFilterDialog;

    /**
     * Places and trail starts chosen for the current filter. They are rebuilt by
     * configureVisibleMarkers and read by updateMarkers, onMarkerClick and getBeaconsToFind.
     */
    private List<PageBundle> mVisiblePlaces;
    private List<TrailBundle> mVisibleRouteStartingPoints;
    /**
     * -1 shows everything, 0..n-1 indexes getBadgeGroups(), and FILTER_INDEX_ROUTES shows only
     * trail starts.
     */
    private int mFilterIndex;

    /**
     * Markers currently on the map. updateMarkers creates the place and route-start lists lazily,
     * and addWayPoints replaces the waypoint list on each call. A waypoint marker's position in
     * its list is the index used for its icon and for click lookups.
     */
    private List<Marker> mPlaceMarkers;
    private List<Marker> mRouteStartMarkers;
    private List<Marker> mWaypointMarkers;

    // if we're viewing a route
    private TrailBundle mRouteBundle;
    // if we're viewing a place
    private PageBundle mSinglePlace;
    private boolean mShowOnlyRelatedPlacesForTrails;
    private boolean mDisableWaypointNumber;

    /**
     * True until the first camera-change callback, which then runs moveCameraOnFirstView exactly
     * once.
     */
    private boolean mFirstView;

    /**
     * populateMap can be reached from the timeout runnable, the map-loaded callback and the
     * offline branch, so this flag makes sure markers and overlays are only added once.
     */
    private boolean mMapPopulated = false;
    /**
     * Whether pin-only places are shown. It starts true and is flipped from the options menu.
     */
    private boolean mMarkersVisible;

    private ProgressDialog mProgressDialog;

    private ImageView mMapKey;

    private CheckInManager mCheckInManager;
    private TrailCompletionManager mTrailCompletionManager;

    // shows a warning if the map hasn't loaded in time
    private final Handler mHandler = new Handler();

    /**
     * Stops the completion dialog requested by SHOW_TRAIL_COMPLETED_EXTRA from being shown again
     * if onMapReady runs more than once.
     */
    private boolean mTrailCompletedShown;
    /**
     * Bundle id of the place whose marker is drawn with the beacon pin, or null. It is set by
     * drawableResourceIdForPlace and updateCurrentPlaceBeacon.
     */
    private String mCurrentBeaconPlaceId;

    /**
     * Offline layers are added to the map once and afterwards only shown or hidden, so switching
     * styles back and forth does not stack copies.
     */
    private GroundOverlay mOfflineImageOverlay;
    private TileOverlay mOfflineTileOverlay;
    /**
     * Null until the first updateForSelectedMapStyle picks the first configured type;
     * toggleMapStyle does nothing while it is null.
     */
    private String mCurrentMapType;

    /**
     * Posted for 5000 ms by setupMap and removed by cancelMapErrorRunnable once tiles load or when
     * no network is found.
     */
    private final Runnable mExpiredRunnable = new Runnable() {
        @Override
        public void run() {

            // The fragment may already be detached or its activity closing when the delay ends,
            // and building a dialog then would fail.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            // the map hasn't loaded in time, so pop up a message
            new AlertDialog.Builder(getContext())
                    .setTitle(Localiser.INSTANCE.stringForIdentifier("map_no_internet_connection"))
                    .setMessage(Localiser.INSTANCE.stringForIdentifier("map_no_internet_connection_body"))
                    .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                    .show();
            // Markers are still drawn on whatever base map is available; the mMapPopulated guard
            // keeps a later map-loaded callback from drawing them twice.
            populateMap();
        }
    };

    /**
     * Registered in onResume and unregistered in onPause, so updates only arrive while the
     * fragment is in the foreground. Any trail update re-renders waypoint icons; if the route
     * being shown is now complete, the completion dialog follows.
     */
    private BroadcastReceiver mTrailUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Placed before the route check because it returns at once when no waypoint markers
            // exist.
            updateWaypoints();

            TrailCompletionManager trailCompletionManager = new TrailCompletionManager(getContext());

            if (mRouteBundle == null) {
                return;
            }

            if (trailCompletionManager.isTrailCompleted(mRouteBundle.getBundleId())) {
                trailCompleted();
            }
        }
    };

    private final Handler mShowMapKeyHandler = new Handler();

    /**
     * Reads theme flags before setupMap because setupMap, through configureVisibleMarkers and
     * later addWayPoints, depends on mDisableWaypointNumber, mShowOnlyRelatedPlacesForTrails,
     * mMarkersVisible and mFirstView.
     */
    @Override
    public void setupContentLayout(View view, Bundle savedInstanceState) {
        getActivity().setTitle(Theme.getInstance().getString("modules.map.title"));
        mMapKey = (ImageView) view.findViewById(R.id.map_key);

        mCheckInManager = new CheckInManager(getContext());
        mTrailCompletionManager = new TrailCompletionManager(getContext());

        mShowOnlyRelatedPlacesForTrails = Theme.getInstance().getBoolean("modules.map.show_only_related_places_for_trail");
        mDisableWaypointNumber = Theme.getInstance().getBoolean("modules.map.waypoint_disable_number");

        // The location debug button only keeps a click handler when the theme enables it;
        // otherwise it is removed from the layout.
        if (Theme.getInstance().getBoolean("modules.map.location_debug_enabled")) {
            view.findViewById(R.id.btnLocationDebug).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), LocationDebugActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            view.findViewById(R.id.btnLocationDebug).setVisibility(View.GONE);
        }

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        // Must be set before setupMap: configureVisibleMarkers checks mMarkersVisible to keep or
        // drop pin-only places, and the camera listener checks mFirstView.
        mMarkersVisible = true;
        mFirstView = true;

        setupMap(view, savedInstanceState);
    }

    /**
     * Forwards the resume to the embedded map fragment and starts listening for trail updates;
     * onPause undoes both.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mTrailUpdatedReceiver, new IntentFilter(TrailCompletionManager.Companion.getTRAIL_UPDATED_BROADCAST()));
    }

    @Override
    public void onPause() {
        mMapView.onPause();

        // Unregistering here pairs with the registration in onResume, so each receiver is
        // registered at most once at a time.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mTrailUpdatedReceiver);

        super.onPause();
    }

    @Override
    public void onLowMemory() {
        mMapView.onLowMemory();
        super.onLowMemory();
    }

    /**
     * Lazily loads the place named by PlaceActivity.EXTRA_PAGE_ID and caches it. In route-only
     * mode no lookup is made. While the result is null, every call tries the lookup again.
     */
    private PageBundle getSinglePlace() {
        if (mSinglePlace != null) {
            return mSinglePlace;
        }

        if (!getArgumentBoolean(SHOW_ONLY_ROUTE_EXTRA, false)) {
            String placeBundleId = getArgumentString(PlaceActivity.EXTRA_PAGE_ID, null);
            mSinglePlace = LanbeTroBundleManager.getBundle(getContext(), placeBundleId, "PageBundles", "place", PageBundle.class);
        }

        return mSinglePlace;
    }

    /**
     * Chooses what to show and then requests the map. In route-only mode the filter is -1 and no
     * filter dialog is built; places are loaded only when modules.trails.show_places is set,
     * otherwise mVisiblePlaces stays null, which updateMarkers tolerates. Otherwise the filter
     * comes from arguments or the default label, and the visible lists and the category dialog are
     * built.
     */
    private void setupMap(View layout, Bundle savedInstanceState) {

        if (getArgumentBoolean(SHOW_ONLY_ROUTE_EXTRA, false)) {
            mFilterIndex = -1;

            if (Theme.getInstance().getBoolean("modules.trails.show_places")) {
                mVisiblePlaces = LanbeTroBundleManager.getBundles(getActivity(), "PageBundles", "place", PageBundle.class);
                ((BaseActivity) getActivity()).startBeaconFinder();
            }
        } else {
            // An explicit FILTER_EXTRA index wins; -1 falls through to matching
            // DEFAULT_FILTER_EXTRA against group labels.
            mFilterIndex = getArgumentInt(FILTER_EXTRA, -1);
            if (mFilterIndex == -1) {
                configureDefaultFilter();
            }

            configureVisibleMarkers();

            createCategoryChooser();
        }

        // The map fragment is found in the inflated layout, and its onCreate and onResume are
        // called here before getMapAsync.
        mMapView = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.mapview);
        mMapView.onCreate(savedInstanceState);

        mMapView.onResume();

        // start max loading wait
        mHandler.postDelayed(mExpiredRunnable, 5000);

        // onMapReady runs a bounds-only pass first, which moves the camera without drawing
        // anything. Markers, tracks and map style are added later in populateMap.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;

                mMap.setOnMarkerClickListener(new onMarkerClickListener());

                // A theme value of 0 is treated as unset and leaves the map's own zoom limits. For
                // example, zoom_min 12 and zoom_max 0 only set a minimum of 12.
                float zoomMin = (float)Theme.getInstance().getDouble("modules.map.zoom_min");
                float zoomMax = (float)Theme.getInstance().getDouble("modules.map.zoom_max");

                if (zoomMin != 0) {
                    Log.d(OnlineMapFragment.class.getName(), "zoom_min " + zoomMin);
                    mMap.setMinZoomPreference(zoomMin);
                }
                if (zoomMax != 0) {
                    Log.d(OnlineMapFragment.class.getName(), "zoom_max " + zoomMax);
                    mMap.setMaxZoomPreference(zoomMax);
                }

                // getRouteBundle fills the mRouteBundle cache here. populateMap, addWayPoints,
                // iconForWaypointMarker and the waypoint dialogs all read that field, so this must
                // run before them.
                TrailBundle trailBundle = getRouteBundle();
                if (trailBundle != null) {
                    addRoute(trailBundle, true);
                } else {
                    // Bounds-only pass over places and route starts; it fits the camera to the
                    // places included in the default map and adds no markers.
                    updateMarkers(true, true, false, true);
                }

                // The first camera change calls moveCameraOnFirstView, which clears mFirstView, so
                // the camera moves it triggers itself are ignored.
                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        if (mFirstView) {
                            moveCameraOnFirstView();
                        }
                    }
                });

                // With a network, drawing waits until the tiles have loaded. Without one, the
                // timeout is cancelled so the no-connection dialog does not appear, and the map is
                // populated at once.
                if (isNetworkAvailable()) {
                    mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {

                            cancelMapErrorRunnable();

                            populateMap();
                        }
                    });
                } else {
                    // no network available
                    cancelMapErrorRunnable();

                    populateMap();
                }

                // Shows the completion dialog once when the screen is opened with
                // SHOW_TRAIL_COMPLETED_EXTRA and a route was loaded.
                if (mRouteBundle != null && !mTrailCompletedShown && getArgumentBoolean(SHOW_TRAIL_COMPLETED_EXTRA, false)) {
                    mTrailCompletedShown = true;
                    trailCompleted();
                }
            }
        });

        // Map style button, themed from modules.map; each tap moves to the next configured map
        // type.
        mToggleMapButton = (Button)layout.findViewById(R.id.btn_changestyle);
        applyColorsToView("modules.map.change_map_normal_color", "modules.map.change_map_highlighted_color", mToggleMapButton);
        mToggleMapButton.setTextColor(getColor("modules.map.change_map_text_color"));
        mToggleMapButton.setText(Theme.getInstance().getString("modules.map.change_map_title"));
        mToggleMapButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.getInstance().getFontSize("modules.map.change_map_font"));
        mToggleMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMapStyle();
            }
        });


        // The compass button recentres on the last location, keeping the current zoom.
        mCompassButton = (ImageButton)layout.findViewById(R.id.btn_compass);
        mCompassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateToMyLocation();
            }
        });
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * A route's section takes precedence over a single place's section; null when neither is
     * loaded. Calling both getters also fills their caches.
     */
    @Override
    public String getRelatedSectionId() {
        TrailBundle trailBundle = getRouteBundle();
        PageBundle pageBundle = getSinglePlace();

        if (trailBundle != null) {
            return trailBundle.getSection();
        } else if (pageBundle != null) {
            return pageBundle.getSection();
        }
        return null;
    }

    /**
     * Cached lookup of the route from ROUTE_BUNDLE_ID_EXTRA; it is tried again on every call while
     * the result is null.
     */
    private TrailBundle getRouteBundle() {
        if (mRouteBundle != null) {
            return mRouteBundle;
        }

        mRouteBundle = getWalkingRouteBundle();

        return mRouteBundle;
    }

    /**
     * Draws everything once. Places are drawn when there is no route, or on a route when
     * modules.trails.show_places is set. Route starts are included only without a route, and place
     * pins are faded when a route is shown.
     */
    private void populateMap() {

        if (mMapPopulated) {
            return;
        }

        mMapPopulated = true;

        if (mRouteBundle == null || Theme.getInstance().getBoolean("modules.trails.show_places")) {
            updateMarkers(false, mRouteBundle == null, mRouteBundle != null, true);
        }

        // A route is drawn with its track and waypoints and fitted with pin padding; otherwise
        // every trail's track can be drawn when map_show_all_trails is set.
        if (mRouteBundle != null) {
            addRoute(mRouteBundle, false);
        } else if (Theme.getInstance().getBoolean("modules.map.map_show_all_trails")) {
            addAllRouteTracksToMap();
        }

        // Applied after markers so the first configured map type, and any offline layer, is chosen
        // once the map has content.
        updateForSelectedMapStyle();

        // The my-location layer is only enabled when fine or coarse location permission has been
        // granted; the Maps API throws a SecurityException otherwise.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }

    }

    /**
     * Asks LocationManager for the best provider under a default Criteria, including disabled
     * ones, and converts its last fix to a LatLng. A missing permission is caught and logged, and
     * the method then returns null; it also returns null when there is no fix.
     */
    private LatLng getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        Location userLocation = null;
        try {
            userLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
        } catch (SecurityException e) {
            Log.e(OnlineMapFragment.class.getName(), "Not able to get users location");
            userLocation = null;
        }

        LatLng latLng;
        if (userLocation != null) {
            double latitude = userLocation.getLatitude();
            double longitude = userLocation.getLongitude();

            latLng = new LatLng(latitude, longitude);
        } else {
            latLng = null;
        }
        return latLng;
    }

    /**
     * Uses getLastLocation; with no fix, an error dialog is shown. newLatLng only changes the
     * camera target, so the zoom stays the same.
     */
    private void animateToMyLocation() {
        Location myLocation = getLastLocation();
        if (myLocation == null) {
            showLocateUserError();
            return;
        }

        double latitude = myLocation.getLatitude();
        double longitude = myLocation.getLongitude();

        mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
    }

    private void showLocateUserError() {
        String errorMessage = Localiser.INSTANCE.stringForIdentifier("MapCannotLocateYou");

        new AlertDialog.Builder(getContext())
                .setMessage(errorMessage)
                .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                .show();
    }

    /**
     * Builds mVisiblePlaces and mVisibleRouteStartingPoints. A single place shows only itself.
     * Filter -1 shows all places and all trails, the routes sentinel shows no places and all
     * trails, and a group index shows that group's places and no trails. filteredPlaces marks
     * every case except "all" and "routes".
     */
    private void configureVisibleMarkers() {
        boolean filteredPlaces = false;

        PageBundle singlePlace = getSinglePlace();
        if (singlePlace != null) {
            mVisiblePlaces = new ArrayList<PageBundle>();
            mVisiblePlaces.add(getSinglePlace());
            mVisibleRouteStartingPoints = new ArrayList<TrailBundle>();

            filteredPlaces = true;
        } else {
            if (mFilterIndex == -1) {
                mVisiblePlaces = LanbeTroBundleManager.getBundles(getActivity(), "PageBundles", "place", PageBundle.class);
            } else if (mFilterIndex == FILTER_INDEX_ROUTES) {
                mVisiblePlaces = new ArrayList<PageBundle>();
            } else {
                BadgeGroup group = getBadgeGroups().get(mFilterIndex);
                mVisiblePlaces = group.getPlaces();
                filteredPlaces = true;
            }

            if (!filteredPlaces) {
                mVisibleRouteStartingPoints = LanbeTroBundleManager.getBundles(getActivity(), "Trails", null, TrailBundle.class);
            } else {
                mVisibleRouteStartingPoints = new ArrayList<TrailBundle>();
            }
        }

        // With pin-only markers visible, a filtered list has every pin-only place appended so
        // these pins show whatever the filter. With them hidden, pin-only places are removed from
        // whatever list was built. When visible and unfiltered, the full list already contains
        // them.
        if (mMarkersVisible && filteredPlaces) {
            ArrayList<PageBundle> bundles = LanbeTroBundleManager.getBundles(getActivity(), "PageBundles", "place", PageBundle.class);
            for (PageBundle bundle : bundles) {
                if (bundle.isPinOnly()) {
                    mVisiblePlaces.add(bundle);
                }
            }
        } else if (!mMarkersVisible) {
            List<PageBundle> placesExcludingHidden = new ArrayList<>();

            for (PageBundle place : mVisiblePlaces) {
                if (!place.isPinOnly()) {
                    placesExcludingHidden.add(place);
                }
            }

            mVisiblePlaces = placesExcludingHidden;
        }

        ((BaseActivity)getActivity()).startBeaconFinder();
    }

    /**
     * Maps DEFAULT_FILTER_EXTRA to a filter index by exact label match. If no group matches, the
     * index stays -1, and a label equal to modules.map.refer_to_routes_as then selects
     * FILTER_INDEX_ROUTES. For example, with groups [Food, Art], default "Walks" and
     * refer_to_routes_as "Walks", the result is FILTER_INDEX_ROUTES; a group named "Walks" would
     * win instead.
     */
    private void configureDefaultFilter() {
        String defaultFilter = getArgumentString(DEFAULT_FILTER_EXTRA, null);

        if (defaultFilter != null) {
            List<BadgeGroup> badgeGroups = getBadgeGroups();
            for (int i = 0; i < badgeGroups.size(); i++) {
                BadgeGroup badgeGroup = badgeGroups.get(i);
                if (badgeGroup.getLabel().equals(defaultFilter)) {
                    mFilterIndex = i;
                    break;
                }

                if (i + 1 == badgeGroups.size()) {
                    mFilterIndex = -1;
                }
            }
        }

        String referToRoutesAs = Theme.getInstance().getString("modules.map.refer_to_routes_as");
        if (defaultFilter != null && referToRoutesAs != null && mFilterIndex == -1 && defaultFilter.equals(referToRoutesAs)) {
            mFilterIndex = FILTER_INDEX_ROUTES;
        }
    }

    /**
     * Cycles through getConfiguredMapTypes in order, wrapping at the end. With [normal, satellite,
     * offline_tiles] and the current type offline_tiles, index 2 equals size-1, so the next type
     * is normal. A current type missing from the list gives indexOf -1, which increments to 0.
     */
    private void toggleMapStyle() {
        if (mCurrentMapType == null) {
            return;
        }

        List<String> validMapTypes = getConfiguredMapTypes();

        // move to next map type and wrap if required
        int index = validMapTypes.indexOf(mCurrentMapType);
        if (index == validMapTypes.size() - 1) {
            index = 0;
        } else {
            index++;
        }

        mCurrentMapType = validMapTypes.get(index);

        updateForSelectedMapStyle();
    }

    /**
     * Sets the base map for the current type and adds the matching offline layer. Offline tiles
     * sit on no base map, the normal one or satellite, and the image overlay sits on satellite.
     * Afterwards, any offline layer that does not belong to the type is hidden. An unrecognised
     * type string leaves the base map as it is and hides both offline layers.
     */
    private void updateForSelectedMapStyle() {

        List<String> validMapTypes = getConfiguredMapTypes();

        // apply map style
        if (mCurrentMapType == null) {
            mCurrentMapType = validMapTypes.get(0);
        }

        switch (mCurrentMapType) {
            case MAP_TYPE_NORMAL:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;

            case MAP_TYPE_SATELLITE:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;

            case MAP_TYPE_OFFLINE_OVERLAY:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                addOfflineOverlay();
                break;

            case MAP_TYPE_OFFLINE_TILES:
                mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                addOfflineTiles(true);
                break;

            case MAP_TYPE_OFFLINE_TILES_NORMAL:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                addOfflineTiles(true);
                break;

            case MAP_TYPE_OFFLINE_TILES_SATELLITE:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                addOfflineTiles(true);
                break;
        }

        if (!mCurrentMapType.equals(MAP_TYPE_OFFLINE_OVERLAY)) {
            removeOfflineOverlay();
        }

        if (!mCurrentMapType.startsWith("offline_tiles")) {
            removeOfflineTiles();
        }
    }

    /**
     * Adds an MBTiles tile layer from a file in the app's storage directory, or shows it again if
     * it already exists. A missing file is copied from assets in the background once (retry true).
     * The task then calls back with retry false, so a still-missing file gives an error dialog
     * instead of another copy. The map key may be shown the first time tiles are added.
     */
    private void addOfflineTiles(boolean retry) {
        if (mOfflineTileOverlay == null) {
            String fileName = Theme.getInstance().getString("modules.map.offline_tiles");

            File basePath = StorageManager.INSTANCE.getDir(getContext());
            File file = new File(basePath, fileName);


            if (!file.exists()) {
                if (retry) {
                    new CopyOfflineTilesTask(fileName).execute(file);
                } else {
                    new AlertDialog.Builder(getContext())
                            .setMessage(Localiser.INSTANCE.stringForIdentifier("offline_map_preparation_error"))
                            .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                            .show();
                }
                return;
            }

            TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
            // The MapBox tile provider serves map tiles read from the local file, so this layer
            // works without a network.
            tileOverlayOptions.tileProvider(new MapBoxOfflineTileProvider(getContext(), file));

            mOfflineTileOverlay = mMap.addTileOverlay(tileOverlayOptions);

            if (Theme.getInstance().getBoolean("modules.map.map_key")) {
                showMapKeyFirstTimeIfNeeded();
            }

        } else {
            mOfflineTileOverlay.setVisible(true);
        }
    }

    private void removeOfflineTiles() {
        if (mOfflineTileOverlay != null) {
            mOfflineTileOverlay.setVisible(false);
        }
    }

    /**
     * Pins a themed drawable over fixed bounds on first use, then only re-shows it. Each corner
     * list is [latitude, longitude], and LatLngBounds takes the south-west corner first and the
     * north-east corner second, so the theme values must be in that order.
     */
    private void addOfflineOverlay() {
        if (mOfflineImageOverlay == null) {

            String overlayImageFile = Theme.getInstance().getString("modules.map.offline_overlay_image");
            int resourceId = Theme.getInstance().getDrawableResourceFromFilename(getContext(), overlayImageFile);

            List<Double> overlaySouthWest = Theme.getInstance().getList("modules.map.offline_overlay_southwest", Double.class);
            LatLng mapOverlaySouthWest = new LatLng(overlaySouthWest.get(0), overlaySouthWest.get(1));

            List<Double> overlayNorthEast = Theme.getInstance().getList("modules.map.offline_overlay_northeast", Double.class);
            LatLng mapOverlayNorthEast = new LatLng(overlayNorthEast.get(0), overlayNorthEast.get(1));

            LatLngBounds overlaySize = new LatLngBounds(mapOverlaySouthWest, mapOverlayNorthEast);

            GroundOverlayOptions mapOverlayOptions = new GroundOverlayOptions()
                    .image(BitmapDescriptorFactory.fromResource(resourceId))
                    .positionFromBounds(overlaySize);

            mOfflineImageOverlay = mMap.addGroundOverlay(mapOverlayOptions);
        } else {
            mOfflineImageOverlay.setVisible(true);
        }
    }

    private void removeOfflineOverlay() {
        if (mOfflineImageOverlay != null) {
            mOfflineImageOverlay.setVisible(false);
        }
    }

    /**
     * Without a modules.map.map_types entry the types are [normal, satellite]. Otherwise the theme
     * list's order is the cycle order, and its first entry is the initial style.
     */
    private List<String> getConfiguredMapTypes() {
        List<String> validMapTypes;
        Object mapTypes = Theme.getInstance().getData("modules.map.map_types", false);
        if (mapTypes == null) {
            validMapTypes = new ArrayList<>();
            validMapTypes.add(MAP_TYPE_NORMAL);
            validMapTypes.add(MAP_TYPE_SATELLITE);
        } else {
            validMapTypes = Theme.getInstance().getList("modules.map.map_types", String.class);
        }

        return validMapTypes;
    }

    /**
     * Builds the filter dialog once; the menu shows it later. Items are the group labels in upper
     * case, in getBadgeGroups order, plus the routes label as the last item when
     * refer_to_routes_as is set and route start pins are enabled. With three groups plus routes,
     * tapping item 3 selects FILTER_INDEX_ROUTES and item 1 selects group 1.
     */
    private void createCategoryChooser() {
        List<BadgeGroup> badgeGroups = getBadgeGroups();

        String referToRoutesAs = Theme.getInstance().getString("modules.map.refer_to_routes_as");

        int numRoutes = 0;
        if (referToRoutesAs != null && Theme.getInstance().getBoolean("modules.map.show_route_start_pins")) {
            numRoutes = 1;
        }

        final CharSequence[] categories = new CharSequence[badgeGroups.size() + numRoutes];

        int i = 0;
        for (BadgeGroup badgeGroup : getBadgeGroups()) {
            categories[i++] = badgeGroup.getLabel().toUpperCase();
        }

        if (numRoutes == 1) {
            categories[i] = referToRoutesAs.toUpperCase();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(Localiser.INSTANCE.stringForIdentifier("map_filter_by_category"));

        final boolean includeRoutes = numRoutes == 1;
        builder.setItems(categories, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (includeRoutes && which == categories.length - 1) {
                    mFilterIndex = FILTER_INDEX_ROUTES;
                } else {
                    mFilterIndex = which;
                }

                configureVisibleMarkers();
                // A full redraw that includes route starts and refits the camera to the new
                // selection.
                updateMarkers(false, true, mRouteBundle != null, true);
            }
        });

        builder.setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseCancel"), null);
        // The "show all" button resets the filter to -1 and redraws the same way as a category
        // choice.
        builder.setNegativeButton(Localiser.INSTANCE.stringForIdentifier("map_filter_show_all"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mFilterIndex = -1;

                configureVisibleMarkers();
                updateMarkers(false, true, mRouteBundle != null, true);
            }
        });

        mFilterDialog = builder.create();
    }

    /**
     * Runs once, on the first camera change. With exactly one visible place it zooms to that pin,
     * or returns no update while the markers are not drawn yet. Otherwise, for a route, it fits
     * the route's bounding box with pin padding. The array holds the south-west latitude and
     * longitude, then the north-east ones, as LatLngBounds expects.
     */
    private void moveCameraOnFirstView() {
        mFirstView = false;

        CameraUpdate cameraUpdate = null;

        if (mVisiblePlaces != null && mVisiblePlaces.size() == 1) {
            cameraUpdate = cameraUpdateForSinglePlace();
        } else if (mRouteBundle != null) {
            // calculate bounding box of route
            double[] routeBounds = new double[4];
            mRouteBundle.getBoundingBoxForRoute(routeBounds);

            LatLng latLng1 = new LatLng(routeBounds[0], routeBounds[1]);
            LatLng latLng2 = new LatLng(routeBounds[2], routeBounds[3]);

            LatLngBounds latLngBounds = new LatLngBounds(latLng1, latLng2);
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, calculateLatLngBoundsPadding());
        }

        if (cameraUpdate != null) {
            mMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Padding in pixels for fitting bounds: three times the larger side of the waypoint pin
     * bitmap, divided by scaledDensity. A 60x90 bitmap at scaledDensity 3 gives max(60, 90) = 90.
     * Returns 20 when the theme names no waypoint pin drawable.
     */
    private int calculateLatLngBoundsPadding() {
        int drawableId = Theme.getInstance().getDrawableResourceFromFilename(getActivity(), Theme.getInstance().getString("modules.map.map_pin_waypoint"));

        if (drawableId == 0) {
            return 20;
        }

        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), drawableId);

        float scale = getContext().getResources().getDisplayMetrics().scaledDensity;

        // padding large enough to fit waypoint pins on each side
        int padding = (int)Math.max(bitmap.getWidth() / scale * 3, bitmap.getHeight() / scale * 3);

        Log.d("Using padding " + padding);

        return padding;
    }

    /**
     * Centres on the first place marker, or else on the first route start marker, at the theme's
     * zoom_pin_default. Returns null when no marker has been drawn.
     */
    private CameraUpdate cameraUpdateForSinglePlace() {
        if (mPlaceMarkers == null) {
            return null;
        }

        LatLng latLng;

        if (mPlaceMarkers.size() > 0) {
            latLng = mPlaceMarkers.get(0).getPosition();
        } else if (mRouteStartMarkers.size() > 0) {
            latLng = mRouteStartMarkers.get(0).getPosition();
        } else {
            return null;
        }

        return CameraUpdateFactory.newLatLngZoom(latLng, Theme.getInstance().getFloat("modules.map.zoom_pin_default"));
    }

    /**
     * Returns null when no route id was passed; an id that cannot be loaded is logged and also
     * gives null.
     */
    protected TrailBundle getWalkingRouteBundle() {
        String routeBundleId = getArgumentString(ROUTE_BUNDLE_ID_EXTRA, null);
        if (routeBundleId == null) {
            return null;
        }

        TrailBundle trailBundle = LanbeTroBundleManager.getBundle(getActivity(), routeBundleId, "Trails", null, TrailBundle.class);

        if (trailBundle == null) {
            Log.e(OnlineMapFragment.class.getName(), "Walking route bundle cannot be loaded: " + routeBundleId);
        }

        return trailBundle;
    }

    /**
     * Draws every trail's track in its section's trail colour. It returns early once the fragment
     * is detached, when getContext is null.
     */
    private void addAllRouteTracksToMap() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        List<TrailBundle> trailBundles = LanbeTroBundleManager.getBundles(context, "Trails", null, TrailBundle.class);

        LatLngBounds.Builder boundingBox = new LatLngBounds.Builder();

        for (TrailBundle trailBundle : trailBundles) {
            int color = Theme.getInstance().getColor(trailBundle.getSection(), "modules.map.trail_color");

            addTrack(trailBundle.getTrackPoints(), boundingBox, false, color);
        }
    }

    /**
     * Collects the bounds of the track and the waypoints, and returns early if neither has any.
     * Otherwise it fits the camera and sets the screen title from the route. Only the full pass
     * adds pin padding, opens the waypoint from SHOW_WAYPOINT_EXTRA and logs TrailViewed, so those
     * happen once per populate.
     */
    private void addRoute(TrailBundle trailBundle, boolean boundsOnly) {
        LatLngBounds.Builder boundingBox = new LatLngBounds.Builder();

        boolean trackAdded = addTrack(trailBundle.getTrackPoints(), boundingBox, boundsOnly, getColor("modules.map.trail_color"));
        boolean waypointsAdded = addWayPoints(trailBundle.getWayPoints(), boundingBox, boundsOnly);

        if (!trackAdded && !waypointsAdded) {
            return;
        }

        LatLngBounds bounds = boundingBox.build();

        int width = mMapView.getView().getWidth();
        int height = mMapView.getView().getHeight();

        // Before layout the view reports 0x0. Passing an explicit 480x480 size to newLatLngBounds
        // still produces a camera update.
        if (width == 0 || height == 0) {
            width = 480;
            height = 480;
        }

        Log.d(OnlineMapFragment.class.getName(), "width " + width + ", height " + height);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, !boundsOnly ? calculateLatLngBoundsPadding() : 0);

        mMap.moveCamera(cameraUpdate);

        // The title template replaces {name}; for example "Trail: {name}" with a route titled
        // "River Walk" gives "Trail: River Walk".
        if (Theme.getInstance().has("modules.trails.trail_title")) {

            String trailTitleFormat = Theme.getInstance().getString("modules.trails.trail_title");
            String title = trailTitleFormat.replace("{name}", trailBundle.getTitle());
            getActivity().setTitle(title);
        } else {
            getActivity().setTitle(trailBundle.getTitle());
        }

        if (!boundsOnly) {

            int waypointIndex = getArgumentInt(SHOW_WAYPOINT_EXTRA, -1);
            if (waypointIndex != -1) {
                showWayPointInformation(trailBundle.getWaypointTitle(waypointIndex), trailBundle.getWaypointDescription(waypointIndex), waypointIndex);
            }

            AnalyticsManager.INSTANCE.event(new AnalyticsEvent("TrailViewed", trailBundle.getBundleId(), null));
        }
    }

    /**
     * Returns false for a null or empty list. In a bounds-only pass the points only extend the
     * bounds. Otherwise a geodesic polyline at twice the themed width is added below all pins.
     */
    private boolean addTrack(List<Waypoint> trackPoints, LatLngBounds.Builder boundingBox, boolean boundsOnly, int trackColor) {

        if (trackPoints == null || trackPoints.size() == 0) {
            Log.d(OnlineMapFragment.class.getName(), "No track points");
            return false;
        }

        PolylineOptions polyLineOptions = new PolylineOptions();
        polyLineOptions.zIndex(Z_INDEX_TRACK);

        for (Waypoint trackPoint : trackPoints) {
            LatLng latLng = new LatLng(trackPoint.getLatitude(), trackPoint.getLongitude());

            if (!boundsOnly) {
                polyLineOptions.add(latLng);
            }

            boundingBox.include(latLng);
        }

        if (!boundsOnly) {
            polyLineOptions.width(Theme.getInstance().getInt("modules.map.trail_width") * 2).color(trackColor).geodesic(true);

            mMap.addPolyline(polyLineOptions);
        }

        return true;
    }

    /**
     * Returns false when there are no waypoints or the theme hides them. It replaces
     * mWaypointMarkers even in a bounds-only pass. Waypoints without coordinates are skipped and
     * do not advance i, so i counts markers actually added.
     */
    private boolean addWayPoints(List<Waypoint> wayPoints, LatLngBounds.Builder boundingBox, boolean boundsOnly) {
        if (wayPoints == null || wayPoints.size() == 0 || Theme.getInstance().getBoolean("modules.map.hide_waypoints")) {
            Log.e(OnlineMapFragment.class.getName(), "No waypoints");
            return false;
        }

        mWaypointMarkers = new ArrayList<>();

        // configure pin drawables
        boolean useMapPinForWaypoints = Theme.getInstance().getBoolean("modules.map.map_pin_waypoint_use_pin");
        BitmapDescriptor waypointMapPinDescriptor = null;
        // In pin mode, the pin of the place linked to waypoint 0 is used for every waypoint, and
        // icons are not numbered. This reads mRouteBundle, so the route must already be cached.
        if (useMapPinForWaypoints) {
            String placeId = mRouteBundle.getPlaceIdForWaypoint(0);
            PageBundle linkedPlace = LanbeTroBundleManager.getBundle(getContext(), placeId, "PageBundles", "place", PageBundle.class);

            int waypointPinId = drawableResourceIdForPlace(null, linkedPlace);
            waypointMapPinDescriptor = BitmapDescriptorFactory.fromResource(waypointPinId);
        }

        int i = 0;
        for (Waypoint waypoint : wayPoints) {
            Double latitude = waypoint.getLatitude();
            Double longitude = waypoint.getLongitude();

            if (latitude != null && longitude != null) {
                LatLng latLng = new LatLng(latitude, longitude);

                boundingBox.include(latLng);

                if (!boundsOnly) {
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(latLng)
                            .zIndex(Z_INDEX_WAYPOINTS);

                    if (waypointMapPinDescriptor != null) {
                        markerOptions.icon(waypointMapPinDescriptor);
                    } else {

                        markerOptions.icon(iconForWaypointMarker(i));
                    }

                    mWaypointMarkers.add(mMap.addMarker(markerOptions));

                    i++;
                }
            }
        }

        return true;
    }

    /**
     * Picks the pin for waypoint i on the current route: completed, then linked to a place, then
     * no place. It draws the 1-based number on it unless numbering is disabled; i = 0 shows "1".
     * The MapPinDrawable is rendered into an ARGB bitmap at its intrinsic size because marker
     * icons need a bitmap.
     */
    BitmapDescriptor iconForWaypointMarker(int i) {
        int baseResourceId = 0;

        boolean waypointCompleted = mTrailCompletionManager.isWaypointCompleted(i, mRouteBundle.getBundleId());
        if (waypointCompleted) {
            baseResourceId = Theme.getInstance().getDrawableResourceFromFilename(getActivity(), Theme.getInstance().getString("modules.map.map_pin_waypointcompleted"));
        } else {
            boolean waypointConnectedToPlace = mTrailCompletionManager.isWaypointConnectedToPlace(i, mRouteBundle.getBundleId());

            if (waypointConnectedToPlace) {
                baseResourceId = Theme.getInstance().getDrawableResourceFromFilename(getActivity(), Theme.getInstance().getString("modules.map.map_pin_waypoint"));
            } else {
                baseResourceId = Theme.getInstance().getDrawableResourceFromFilename(getActivity(), Theme.getInstance().getString("modules.map.map_pin_waypointnoplace"));
            }
        }

        String mapNumberText = mDisableWaypointNumber ? "" : String.format("%d", i + 1);

        Drawable drawable = new MapPinDrawable(getActivity(), baseResourceId, mapNumberText, false);

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * boundsOnly adds no markers and only measures; includeRouteStartPoints adds trail start pins;
     * routeActive fades place pins; setCameraBounds refits the camera. A full pass removes the old
     * place and route-start markers first. The camera is left alone when no marker counted toward
     * the bounds.
     */
    private void updateMarkers(boolean boundsOnly, boolean includeRouteStartPoints, boolean routeActive, boolean setCameraBounds) {

        if (mPlaceMarkers == null) {
            mPlaceMarkers = new ArrayList<>();
        }

        if (mRouteStartMarkers == null) {
            mRouteStartMarkers = new ArrayList<>();
        }

        if (!boundsOnly) {
            for (Marker marker : mPlaceMarkers) {
                marker.remove();
            }

            for (Marker marker : mRouteStartMarkers) {
                marker.remove();
            }

            mPlaceMarkers.clear();
            mRouteStartMarkers.clear();
        }

        LatLngBounds.Builder mapBounds = new LatLngBounds.Builder();

        boolean markerAdded = false;

        if (mVisiblePlaces != null) {
            for (PageBundle placeBundle : mVisiblePlaces) {

                if (addPageBundleToMap(placeBundle, mapBounds, boundsOnly, routeActive)) {
                    markerAdded = true;
                }
            }

            // After the place markers are rebuilt, the closest beacon place is checked against
            // them.
            updateUsingSavedCurrentBeaconPlace();
        }

        if (includeRouteStartPoints && mVisibleRouteStartingPoints != null) {
            for (TrailBundle trailBundle : mVisibleRouteStartingPoints) {

                // A trail start pin needs both a location and a pin name.
                if (trailBundle.isLocationAvailable() && trailBundle.getPin() != null) {
                    if (addRouteStartToMap(trailBundle, mapBounds, boundsOnly)) {
                        markerAdded = true;
                    }
                }
            }
        }

        if (!markerAdded) {
            return;
        }

        if (!setCameraBounds) {
            return;
        }

        LatLngBounds latLngBounds = mapBounds.build();

        int width = mMapView.getView().getWidth();
        int height = mMapView.getView().getHeight();

        if (width == 0 || height == 0) {
            width = 480;
            height = 480;
        }

        CameraUpdate cameraUpdate;
        // Exactly one drawn marker gives a fixed-zoom view on that pin instead of a degenerate
        // bounds box. In a bounds-only pass the lists are empty, so bounds are fitted with zero
        // padding.
        if (mPlaceMarkers.size() + mRouteStartMarkers.size() == 1) {
            cameraUpdate = cameraUpdateForSinglePlace();
        } else {
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, width, height, !boundsOnly ? calculateLatLngBoundsPadding() : 0);
        }

        if (cameraUpdate != null) {
            mMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * A trail with no badge groups counts every place as related. Otherwise the place must share a
     * group: trail [Art] with place [Food, Art] is related, place [Food] is not.
     */
    private boolean isPlaceRelatedToCurrentTrail(PageBundle placeBundle) {
        // if the place and the trail share a badge, then the place is related, and therefore should be shown
        if (mRouteBundle.getBadgeGroups() != null && mRouteBundle.getBadgeGroups().length != 0) {
            for (String badgeGroup : placeBundle.getBadgeGroups()) {
                for (String trailBadgeGroup : mRouteBundle.getBadgeGroups()) {
                    if (trailBadgeGroup.equals(badgeGroup)) {
                        return true;
                    }
                }
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Skips places linked to one of the route's waypoints, since the waypoint marker stands for
     * them, and skips unrelated places when the theme asks for it. The return value says whether
     * the place extended the bounds, not whether it was drawn: a pin-only place is drawn but
     * returns false.
     */
    private boolean addPageBundleToMap(PageBundle placeBundle, LatLngBounds.Builder boundingBox, boolean boundsOnly, boolean routeActive) {
        if (mRouteBundle != null) {
            // if this place is attached to a waypoint of the current route, then don't show it
            List<String> waypointLinkedPlaceIds = Arrays.asList(mRouteBundle.getPlaceIdsWithLinkedWaypoints());
            if (waypointLinkedPlaceIds.contains(placeBundle.getBundleId())) {
                return false;
            }
        }

        if (mRouteBundle != null && mShowOnlyRelatedPlacesForTrails && !isPlaceRelatedToCurrentTrail(placeBundle)) {
            return false;
        }

        boolean inBounds = false;

        LatLng latLng = new LatLng(placeBundle.getLatitude(), placeBundle.getLongitude());

        if (placeBundle.isIncludeInDefaultMap() && !placeBundle.isPinOnly()) {

            inBounds = true;
            boundingBox.include(latLng);
        }

        if (!boundsOnly) {

            BitmapDescriptor pinBitmapDescriptor = null;

            // Named media from MediaLibrary is preferred; the resource chain in
            // drawableResourceIdForPlace is the fallback, and it is also used while detached.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                pinBitmapDescriptor = MediaLibrary.INSTANCE.bitmapDescriptorWithName(activity, placeBundle.getPinName(), true);
            }

            if (pinBitmapDescriptor == null) {
                int placeIconId = drawableResourceIdForPlace(null, placeBundle);
                pinBitmapDescriptor = BitmapDescriptorFactory.fromResource(placeIconId);
            }

            // The snippet holds the bundle id, which onMarkerClick and updateCurrentPlaceBeacon
            // use to map a marker back to its place.
            MarkerOptions marker = new MarkerOptions()
                    .position(latLng)
                    .zIndex(Z_INDEX_PLACES)
                    .snippet(placeBundle.getBundleId())
                    .icon(pinBitmapDescriptor);

            if (routeActive) {
                // A themed opacity of 0 is treated as unset, so 0.5 is used.
                float opacity = (float) Theme.getInstance().getDouble("modules.trails.pin_opacity");

                marker.alpha(opacity == 0 ? 0.5f : opacity);
            }

            mPlaceMarkers.add(mMap.addMarker(marker));


        }

        return inBounds;
    }

    /**
     * Falls through four sources until one gives a non-zero resource id: the beacon pin when
     * placeBeaconId is this place (which also records mCurrentBeaconPlaceId), the lowercased pin
     * name, the map_pins entry for the first badge group, then the default pin. With no pin name
     * and groups [Food], the pin comes from map_pins["food"]. Returns 0 if nothing resolves.
     */
    private int drawableResourceIdForPlace(String placeBeaconId, PageBundle placeBundle) {

        int resourceId = 0;

        if (placeBeaconId != null && placeBeaconId.equals(placeBundle.getBundleId())) {
            resourceId = Theme.getInstance().getDrawableResource(getContext(), "modules.map.map_pin_beacon");
            mCurrentBeaconPlaceId = placeBeaconId;
        }

        if (resourceId == 0 && placeBundle.getPinName() != null) {
            resourceId = Theme.getInstance().getDrawableResourceFromFilename(getContext(),
                    placeBundle.getPinName().toLowerCase());
        }

        if (resourceId == 0 && placeBundle.getBadgeGroups() != null && placeBundle.getBadgeGroups().length > 0) {
            String category = placeBundle.getBadgeGroups()[0].toLowerCase();
            String pin = Theme.getInstance().getValueForKey("modules.map.map_pins", category);
            if (pin != null) {
                resourceId = Theme.getInstance().getDrawableResourceFromFilename(getContext(), pin);
            }
        }

        if (resourceId == 0) {
            String defaultPinString = Theme.getInstance().getString("modules.map.map_pin_default");
            if (defaultPinString != null) {
                resourceId = Theme.getInstance().getDrawableResourceFromFilename(getContext(), defaultPinString);
            }
        }

        return resourceId;
    }

    /**
     * Adds the route start to the map
     * @param trailBundle
     * @return true if route start was in the boundary
     */
    private boolean addRouteStartToMap(TrailBundle trailBundle, LatLngBounds.Builder boundingBox, boolean boundsOnly) {

        boolean inBounds = false;

        LatLng latLng = new LatLng(trailBundle.getLatitude(), trailBundle.getLongitude());

        // The route start counts toward the default bounds when the trail is included in the
        // default map, unless the theme explicitly sets route_start_in_default_bounds to false.
        if (trailBundle.isIncludeInDefaultMap() && (!Theme.getInstance().has("modules.map.route_start_in_default_bounds") || Theme.getInstance().getBoolean("modules.map.route_start_in_default_bounds"))) {

            inBounds = true;
            boundingBox.include(latLng);
        }

        if (!boundsOnly) {

            int resourceId = Theme.getInstance().getDrawableResourceFromFilename(getContext(), trailBundle.getPin());
            // Without a drawable no marker is added, but the bounds result is still returned.
            if (resourceId == 0) {
                Log.e("Could not get resource drawable for route start");
                return inBounds;
            }

            MarkerOptions marker = new MarkerOptions()
                    .position(latLng)
                     .zIndex(Z_INDEX_ROUTE_START)
                    .snippet(trailBundle.getBundleId())
                    .icon(BitmapDescriptorFactory.fromResource(resourceId));

            mRouteStartMarkers.add(mMap.addMarker(marker));

        }

        return inBounds;
    }

    /**
     * Builds the callout's second line. The visit part is Visited/Not visited, or a count: one
     * visit uses MapOneVisit, and 3 visits gives MapMultipleVisits formatted with 3. With check-in
     * enabled, a non-negative distance is combined with the visits, and a negative one leaves just
     * the visits. Without check-in, only the distance string is shown.
     */
    private String updateDistance(PageBundle placeBundle) {
        int visits = mCheckInManager.numberOfCheckIns(placeBundle);

        String visitText;
        if (Theme.getInstance().getBoolean("modules.map.visits_yes_or_no")) {
            if (mCheckInManager.numberOfCheckIns(placeBundle) > 0) {
                visitText = Localiser.INSTANCE.stringForIdentifier("MapVisited");
            } else {
                visitText = Localiser.INSTANCE.stringForIdentifier("MapNotVisited");
            }
        } else {
            if (visits == 1) {
                visitText = Localiser.INSTANCE.stringForIdentifier("MapOneVisit");
            } else {
                visitText = String.format(Localiser.INSTANCE.stringForIdentifier("MapMultipleVisits"), visits);
            }
        }

        String updatedText = visitText;
        if (Theme.getInstance().getBoolean("modules.page.allow_check_in")) {

            double distance = placeBundle.getDistance(getLastLocation());
            if (!(distance < 0)) {
                String distanceText = placeBundle.getDistanceString(getActivity(), getLastLocation());
                updatedText = String.format(Localiser.INSTANCE.stringForIdentifier("MapDistanceWithVisits"), distanceText, visitText);
            }
        } else {
            updatedText = placeBundle.getDistanceString(getActivity(), getLastLocation());
        }

        return updatedText;
    }

    /**
     * Tapping the route callout opens the trail info screen, or a map for that route; the callout
     * is dismissed only in the second case.
     */
    private void showRouteInformation(final TrailBundle routeBundle) {

        CalloutClickListener listener = new CalloutClickListener() {
            @Override
            public void calloutClicked(AlertDialog dialog) {

                Intent intent;
                if (Theme.getInstance().getBoolean("modules.trails.show_info_screen")) {
                    intent = new Intent(getActivity(), TrailInfoActivity.class);
                    intent.putExtra(TrailInfoFragment.Companion.getEXTRA_TRAIL_BUNDLE_ID(), routeBundle.getBundleId());
                } else {
                    intent = new Intent(getContext(), OnlineMapActivity.class);
                    intent.putExtra(ROUTE_BUNDLE_ID_EXTRA, routeBundle.getBundleId());
                    dialog.dismiss();
                }

                startActivity(intent);
            }
        };

        showCallout(routeBundle.getTitle(), routeBundle.getDistance(), routeBundle.getBadgePath().getAbsolutePath(), listener);
    }

    /**
     * Tapping the place callout dismisses it and opens the place page.
     */
    private void showPlaceInformation(final PageBundle pageBundle) {

        CalloutClickListener listener = new CalloutClickListener() {
            @Override
            public void calloutClicked(AlertDialog dialog) {
                Intent intent = new Intent(getActivity(), PlaceActivity.class);
                intent.putExtra(PlaceActivity.EXTRA_PAGE_ID, pageBundle.getBundleId());
                dialog.dismiss();

                startActivity(intent);
            }
        };

        String placeDistance = updateDistance(pageBundle);

        showCallout(pageBundle.getTitle(), placeDistance, pageBundle.getBadgePath().getAbsolutePath(), listener);
    }

    /**
     * Inflates the callout layout, loads the badge image if the file exists or shows the missing
     * icon, and shows a cancelable dialog. A tap anywhere on the view passes the dialog to the
     * listener so it can dismiss it.
     */
    private void showCallout(String name, String distance, String imagePath, final CalloutClickListener listener) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.map_dialog, (ViewGroup)getRootView().findViewById(R.id.layout_root), false);

        TextView nameTextView = (TextView)view.findViewById(R.id.title);
        nameTextView.setText(name);

        TextView distanceTextView = (TextView)view.findViewById(R.id.distance);
        distanceTextView.setText(distance);

        ImageView imageView = (ImageView)view.findViewById(R.id.image);
        File imageFile = new File(imagePath);

        if (imageFile.exists()) {
            mImageLoader.load(imagePath, imageView);
        } else {
            imageView.setImageResource(R.drawable.missing_icon);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog alert = builder.create();

        alert.setCanceledOnTouchOutside(true);
        alert.show();

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.calloutClicked(alert);
            }
        });
    }

    private interface CalloutClickListener {
        void calloutClicked(AlertDialog dialog);
    }

    /**
     * Checks waypoint markers first (by identity), then places by snippet, then route starts.
     * Waypoint and place taps return true, which suppresses the map's default info window and
     * camera move. A route start tap returns false, so the default behaviour also runs.
     */
    private class onMarkerClickListener implements GoogleMap.OnMarkerClickListener {

        @Override
        public boolean onMarkerClick(Marker marker) {

            int waypointIndex = mWaypointMarkers == null ? -1 : mWaypointMarkers.indexOf(marker);
            if (waypointIndex != -1) {
                // When waypoints open their associated places, the place callout is shown;
                // otherwise the route from the arguments supplies the waypoint's title and text.
                if (Theme.getInstance().getBoolean("modules.map.waypoints_open_associated_places")) {
                    PageBundle linkedPlace = placeForWaypointIndex(waypointIndex);

                    // A waypoint linked to no place has nothing to open.
                    if (linkedPlace != null) {
                        showPlaceInformation(linkedPlace);
                    }
                } else {
                    TrailBundle trailBundle = getWalkingRouteBundle();
                    showWayPointInformation(trailBundle.getWaypointTitle(waypointIndex), trailBundle.getWaypointDescription(waypointIndex), waypointIndex);
                }

                return true;
            }

            // Place markers carry their bundle id in the snippet; a pin-only place gets a plain
            // title and subtitle dialog instead of the callout.
            String placeId = marker.getSnippet();

            for (PageBundle placeBundle : mVisiblePlaces) {
                if (placeBundle.getBundleId().equals(placeId)) {
                    if (placeBundle.isPinOnly()) {

                        new AlertDialog.Builder(getContext())
                                .setTitle(placeBundle.getTitle())
                                .setMessage(placeBundle.getSubtitle())
                                .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                                .show();
                    } else {
                        showPlaceInformation(placeBundle);
                    }
                    return true;
                }
            }

            int routeStartIndex = mRouteStartMarkers == null ? -1 : mRouteStartMarkers.indexOf(marker);
            if (routeStartIndex != -1) {
                String routeBundleId = mRouteStartMarkers.get(routeStartIndex).getSnippet();
                TrailBundle routeBundle = LanbeTroBundleManager.getBundle(getContext(), routeBundleId, "Trails", null, TrailBundle.class);
                showRouteInformation(routeBundle);
            }

            return false;
        }
    }

    /**
     * Loads the place linked to a waypoint of the current route and calls loadBundle on it before
     * returning it. Returns null when the waypoint has no linked place.
     */
    private PageBundle placeForWaypointIndex(int waypointIndex) {
        String linkedPlaceId = mRouteBundle.getPlaceIdForWaypoint(waypointIndex);

        if (linkedPlaceId != null) {
             PageBundle linkedPlace = LanbeTroBundleManager.getBundle(getContext(), linkedPlaceId, "PageBundles", "place", PageBundle.class);
            if (linkedPlace != null) {
                linkedPlace.loadBundle();
            }

            return linkedPlace;
        }

        return null;
    }

    /**
     * Builds the waypoint dialog with its linked place, route and last location. When this route
     * is the active trail and its linked place is not yet completed for it, check-in availability
     * is fetched asynchronously behind a non-cancelable progress dialog. The waypoint dialog is
     * shown only when the answer arrives; otherwise it is shown at once.
     */
    public void showWayPointInformation(String title, String body, final int waypointIndex) {

        ViewGroup group = (ViewGroup)getRootView().findViewById(R.id.layout_root);
        final PageBundle associatedPlaceBundle = placeForWaypointIndex(waypointIndex);
        final WaypointInformationDialog dialog = new WaypointInformationDialog(getActivity(), group, title, body, associatedPlaceBundle, mRouteBundle, getLastLocation(), waypointIndex);
        dialog.setListener(new WaypointInformationDialog.WaypointInformationDialogListener() {
            @Override
            public void onShowLinkedPlace(PageBundle linkedPlace) {
                showLinkedPlace(linkedPlace);
            }

            @Override
            public void onCheckInToPlace(PageBundle linkedPlace) {
                checkInToWaypointPlace(linkedPlace);
            }
        });

        String activeTrailId = mTrailCompletionManager.activeTrail();
        boolean trailActive = activeTrailId != null && activeTrailId.equals(mRouteBundle.getBundleId());

        // if active, the place is linked to the waypoint, and we haven't checked in already
        if (associatedPlaceBundle != null && trailActive && !mTrailCompletionManager.isPlaceCompletedForTrail(associatedPlaceBundle.getBundleId(), mRouteBundle.getBundleId())) {
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setMessage(Localiser.INSTANCE.stringForIdentifier("map_seeing_if_checkin_available"));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            mCheckInManager.determineIfCanCheckIn(associatedPlaceBundle, new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean canCheckIn) {
                    mProgressDialog.dismiss();

                    dialog.setCheckInAvailable(canCheckIn);
                    dialog.show();
                    return null;
                }
            });
        } else {
            dialog.show();
        }
    }

    /**
     * Records the place against the trail and as a general check-in for today. CHECKED_IN gives a
     * confirmation naming the place, TRAIL_COMPLETE gives the completion dialog, and other
     * statuses show nothing. Waypoint icons are then re-rendered so the completed pin appears.
     */
    public void checkInToWaypointPlace(PageBundle linkedPlace) {
        StoreTrailCheckinStatus trailUpdateStatus = mTrailCompletionManager.storeTrailCheckin(linkedPlace.getBundleId(), mRouteBundle.getBundleId());
        mCheckInManager.checkInToday(linkedPlace);

        switch (trailUpdateStatus) {
            case CHECKED_IN: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .setTitle(Localiser.INSTANCE.stringForIdentifier("WaypointCheckInTitle"))
                    .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null);

                    builder.setMessage(String.format(Localiser.INSTANCE.stringForIdentifier("WaypointCheckInBody"), linkedPlace.getTitle()));
                    builder.setPositiveButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null);
                    builder.show();

                break;
                }

            case TRAIL_COMPLETE:
                trailCompleted();
                break;

            default:
                break;
        }

        updateWaypoints();
    }

    /**
     * Builds the completion dialog and stops the active trail. With a reward, the positive button
     * opens rewards and the neutral one is OK. When sharing is enabled, the later setNeutralButton
     * replaces that OK with Share, because the builder keeps only the last neutral button.
     */
    private void trailCompleted() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(getString("WaypointCheckInTitle"))
                .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null);

        if (associatedReward() != null) {
            builder.setMessage(getString("TrailRewardUnlocked"));
            builder.setPositiveButton(getString("TrailSeeMyRewards"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getContext(), RewardsActivity.class);
                    startActivity(intent);
                }
            });

            builder.setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null);
        } else {
            builder.setMessage(getString("TrailCompletedTrail"));
        }

        mTrailCompletionManager.stopTrail();

        if (Theme.getInstance().getBoolean("modules.trails.share_enabled")) {
            builder.setNeutralButton(getString("TrailShare"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    shareTrailCompletion();
                }
            });
        }
        builder.show();
    }

    /**
     * Re-renders each waypoint icon using its list position as the waypoint index.
     */
    private void updateWaypoints() {
        if (mWaypointMarkers == null) {
            return;
        }

        int i = 0;
        for (Marker marker : mWaypointMarkers) {
            marker.setIcon(iconForWaypointMarker(i++));
        }
    }

    private void shareTrailCompletion() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String shareMessage = String.format(Theme.getInstance().getString("modules.trails.share_text"), mRouteBundle.getTitle());
        String shareUrl = Theme.getInstance().getString("modules.trails.share_url");
        intent.putExtra(Intent.EXTRA_TEXT, shareMessage + " " + shareUrl);

        startActivity(Intent.createChooser(intent, Localiser.INSTANCE.stringForIdentifier("map_share_trail_completion")));
    }

    /**
     * Loads the reward bundle named by modules.rewards.bundle and asks it for the reward tied to
     * the current route. Returns null when that bundle cannot be loaded.
     */
    public Reward associatedReward() {
        RewardBundle rewardBundle = LanbeTroBundleManager.getBundle(getContext(), Theme.getInstance().getString("modules.rewards.bundle"), RewardBundle.Companion.getCONTAINER(), null,
                RewardBundle.class);
        if (rewardBundle == null) {
            return null;
        }

        return rewardBundle.rewardForTrail(mRouteBundle);
    }

    public void showLinkedPlace(PageBundle place) {
        Intent intent = new Intent(getContext(), PlaceActivity.class);
        intent.putExtra(PlaceActivity.EXTRA_PAGE_ID, place.getBundleId());

        startActivity(intent);
    }

    /**
     * Logs and returns when the route cannot be loaded; otherwise it passes its title and
     * description to the description screen.
     */
    public void showRouteDescription(String routeBundleId) {
        TrailBundle trailBundle = LanbeTroBundleManager.getBundle(getActivity(), routeBundleId, "Trails", null, TrailBundle.class);
        if (trailBundle == null) {
            Log.e(OnlineMapFragment.class.getName(), "Could not load route bundle " + routeBundleId);
            return;
        }

        Intent intent = new Intent(getActivity(), RouteDescriptionActivity.class);
        intent.putExtra(RouteDescriptionFragment.EXTRA_ROUTE_TITLE, trailBundle.getTitle());
        intent.putExtra(RouteDescriptionFragment.EXTRA_ROUTE_DESCRIPTION, trailBundle.getRouteDescription());
        startActivity(intent);
    }

    /**
     * Removes the map key and marker toggle items when the theme disables them. A single place
     * hides both the description and filter items. A route shows only the description. Every other
     * case shows the filter unless filter_hidden is set.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.activity_map, menu);

        MenuItem routeDescriptionItem = menu.findItem(R.id.action_route_description);
        MenuItem filterItem = menu.findItem(R.id.action_filter);
        filterItem.setTitle(Localiser.INSTANCE.stringForIdentifier("MapFilterButton"));

        if (!Theme.getInstance().getBoolean("modules.map.map_key")) {
            menu.removeItem(R.id.action_show_map_key);
        }

        if (!Theme.getInstance().getBoolean("modules.map.hide_pinonly_enabled")) {
            menu.removeItem(R.id.action_toggle_markers);
        }

        if (isSinglePlace()) {
            routeDescriptionItem.setVisible(false);
            filterItem.setVisible(false);
        } else if (isRoute()) {
            routeDescriptionItem.setVisible(true);
            filterItem.setVisible(false);
        } else if (isShowingAllPlaces()) {
            routeDescriptionItem.setVisible(false);
            filterItem.setVisible(!Theme.getInstance().getBoolean("modules.map.filter_hidden"));
        }
    }

    private boolean isRoute() {
        return getArgumentString(ROUTE_BUNDLE_ID_EXTRA, null) != null;
    }

    private boolean isSinglePlace() {
        return getArgumentString(PlaceActivity.EXTRA_PAGE_ID, null) != null;
    }

    /**
     * True whenever no single place id was passed, including while a route is shown.
     */
    public boolean isShowingAllPlaces() {
        return !isSinglePlace();
    }

    /**
     * The filter item shows the dialog built by createCategoryChooser; the other items open the
     * route description, toggle pin-only markers or toggle the map key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_filter) {
            mFilterDialog.show();
            return true;
        } else if (id == R.id.action_route_description) {
            String routeBundleId = getArgumentString(ROUTE_BUNDLE_ID_EXTRA, null);
            showRouteDescription(routeBundleId);
            return true;
        } else if (id == R.id.action_toggle_markers) {
            toggleMarkers(item);
            return true;
        } else if (id == R.id.action_show_map_key) {
            toggleMapKey();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Moves the beacon pin between place markers. The previous place's marker is redrawn with an
     * id that differs from it, so drawableResourceIdForPlace skips the beacon pin and gives its
     * normal pin. The new place's marker then gets the beacon pin. For example, going from A to B
     * resets A and highlights B; going from A to null resets A and clears the id.
     */
    private void updateCurrentPlaceBeacon(String currentBeaconPlaceId) {

        if (mPlaceMarkers == null) {
            return;
        }

        if (mCurrentBeaconPlaceId != null &&
                (currentBeaconPlaceId == null || !mCurrentBeaconPlaceId.equals(currentBeaconPlaceId))) {

            // if there was a previous place shown as 'here', refresh its image
            PageBundle placeBundle = LanbeTroBundleManager.getBundle(getContext(), mCurrentBeaconPlaceId, "PageBundles", "place", PageBundle.class);

            for (Marker marker : mPlaceMarkers) {
                if (marker.getSnippet().equals(mCurrentBeaconPlaceId)) {
                    int resourceId = drawableResourceIdForPlace(currentBeaconPlaceId, placeBundle);

                    marker.setIcon(BitmapDescriptorFactory.fromResource(resourceId));
                    Log.d(TAG, "Setting marker to previous (not here) icon");
                    break;
                }
            }
        }

        if (currentBeaconPlaceId != null &&
                (mCurrentBeaconPlaceId == null || !mCurrentBeaconPlaceId.equals(currentBeaconPlaceId))) {
            // place is different to what was previously here or wasn't previously here

            PageBundle placeBundle = LanbeTroBundleManager.getBundle(getContext(), currentBeaconPlaceId, "PageBundles", "place", PageBundle.class);

            for (Marker marker : mPlaceMarkers) {
                if (marker.getSnippet().equals(currentBeaconPlaceId)) {

                    int resourceId = drawableResourceIdForPlace(currentBeaconPlaceId, placeBundle);
                    marker.setIcon(BitmapDescriptorFactory.fromResource(resourceId));

                    // If no marker carries the new id, this is not reached and
                    // mCurrentBeaconPlaceId keeps its previous value.
                    mCurrentBeaconPlaceId = currentBeaconPlaceId;
                    Log.d(TAG, "Setting marker to here icon");
                    break;
                }
            }
        }

        if (currentBeaconPlaceId == null) {
            mCurrentBeaconPlaceId = null;
        }

        if (mMap == null) {
            return;
        }

        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The my-location dot is turned off while a beacon place is marked and on otherwise,
            // provided a location permission was granted.
            mMap.setMyLocationEnabled(mCurrentBeaconPlaceId == null);
        }
    }

    /**
     * Returns the configured beacons whose internal id matches the beacon id of a visible place.
     * The list is empty when there are no visible places or no configured beacons.
     */
    @Override
    public List<Beacon> getBeaconsToFind() {
        List<Beacon> results = BeaconManager.INSTANCE.getConfiguration().getBeacons();
        if (mVisiblePlaces == null || mVisiblePlaces.size() == 0 || results.size() == 0) {
            return new ArrayList<>();
        }

        Set<String> internalIds = new HashSet<>();
        for (PageBundle pageBundle : mVisiblePlaces) {
            if (pageBundle.getBeaconId() != null) {
                internalIds.add(pageBundle.getBeaconId());
            }
        }

        List<Beacon> beaconsToFind = new ArrayList<>();
        for (Beacon beacon : results) {
            if (internalIds.contains(beacon.getInternalID())) {
                beaconsToFind.add(beacon);
            }
        }

        return beaconsToFind;
    }

    /**
     * After the base class handles the sighting, the closest beacon place is re-applied to the
     * place markers.
     */
    @Override
    public void onBeaconFound(Beacon beacon, boolean firstSighting) {
        super.onBeaconFound(beacon, firstSighting);

        updateUsingSavedCurrentBeaconPlace();
    }

    /**
     * Only a BaseActivity host can report the closest beacon place; no closest place clears the
     * beacon pin.
     */
    private void updateUsingSavedCurrentBeaconPlace() {
        // check for beacon match
        if (getActivity() instanceof BaseActivity) {
            PageBundle closestPlaceBundle = ((BaseActivity)getActivity()).getClosestBeaconPlace();
            if (closestPlaceBundle == null) {
                updateCurrentPlaceBeacon(null);
            } else {
                String placeBundleId = closestPlaceBundle.getBundleId();

                updateCurrentPlaceBeacon(placeBundleId);
            }
        }
    }

    private void cancelMapErrorRunnable() {
        mHandler.removeCallbacks(mExpiredRunnable);
    }

    @Override
    public int getContentLayout() {
        return R.layout.activity_google_map;
    }

    /**
     * Copies the named tiles asset to the target file off the main thread behind a non-cancelable
     * progress dialog. Whatever the copy returns, onPostExecute calls addOfflineTiles(false),
     * which either adds the tiles or shows an error without copying again.
     */
    private class CopyOfflineTilesTask extends AsyncTask<File, Void, Boolean> {

        private String mTilesName;
        private ProgressDialog mProgressDialog;

        public CopyOfflineTilesTask(String tilesName) {
            mTilesName = tilesName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setMessage(Localiser.INSTANCE.stringForIdentifier("map_preparing_offline_map"));
            mProgressDialog.setCancelable(false);

            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(File... params) {

            return AssetReader.copyAssetToFile(getContext(), mTilesName, params[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mProgressDialog.dismiss();
            mProgressDialog = null;

            addOfflineTiles(false);
        }
    }

    /**
     * The shown flag is stored before the key appears, so the key is shown for three seconds only
     * while the stored preference is still unset.
     */
    private void showMapKeyFirstTimeIfNeeded() {
        AppPreferences appPreferences = new AppPreferences(getContext());
        if (!appPreferences.isMapKeyShown()) {
            appPreferences.setMapKeyShown(true);

            setMapKeyVisible(true);

            mShowMapKeyHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setMapKeyVisible(false);
                }
            }, 3000);
        }
    }

    private void toggleMapKey() {
        boolean currentlyVisible = mMapKey.getVisibility() == View.VISIBLE;

        setMapKeyVisible(!currentlyVisible);
    }

    /**
     * Flips the visibility of pin-only places, updates the menu icon and shows a toast. The lists
     * are then rebuilt and redrawn without moving the camera, since setCameraBounds is false.
     */
    private void toggleMarkers(MenuItem menuItem) {
        mMarkersVisible = !mMarkersVisible;

        if (mMarkersVisible) {
            menuItem.setIcon(R.drawable.markers_visible);

            Toast.makeText(getContext(), Theme.getInstance().getString("modules.map.hide_pinonly_visible_message"), Toast.LENGTH_SHORT).show();
        } else {
            menuItem.setIcon(R.drawable.markers_hidden);

            Toast.makeText(getContext(), Theme.getInstance().getString("modules.map.hide_pinonly_hidden_message"), Toast.LENGTH_SHORT).show();
        }

        configureVisibleMarkers();
        updateMarkers(false, mRouteBundle == null, mRouteBundle != null, false);
    }

    /**
     * The key image is loaded on first use; when the theme provides no image, the visibility is
     * left unchanged.
     */
    private void setMapKeyVisible(boolean visible) {
        if (mMapKey.getDrawable() == null) {
            int resourceId = Theme.getInstance().getDrawableResource(getContext(), "modules.map.map_key_image");
            if (resourceId == 0) {
                return;
            }

            mMapKey.setImageResource(resourceId);
        }

        mMapKey.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
