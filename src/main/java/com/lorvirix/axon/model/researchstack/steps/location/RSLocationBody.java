/*
 * Lets the user pick a location on a map and stores it as a "lat:lng" string in the step result.
 * The constructor marks the step empty. getBodyView inflates and binds the views, then updates
 * them once the layout is attached to the window, or at once when the context is not a
 * FragmentActivity. Without location permission, only an error label and a settings button are
 * shown. With permission, a map fragment tagged per step is attached, and its map ready callback
 * restores a saved answer or the last known location, handles taps and turns on address search.
 * Address search geocodes in a loader. Every chosen point goes through updateMapLocation, which
 * writes the result that getBodyAnswerState checks.
 */
package com.lorvirix.axon.model.researchstack.steps.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorvirix.axon.R;
import com.lorvirix.axon.model.researchstack.view.LocationStepMapFragment;
import com.lorvirix.axon.model.researchstack.view.MDEditText;
import com.lorvirix.axon.utils.AxonUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.permissions.PermissionListener;
import org.researchstack.backbone.ui.permissions.PermissionMediator;
import org.researchstack.backbone.ui.permissions.PermissionResult;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.utils.LocaleUtils;
import org.researchstack.backbone.utils.TextUtils;

public class RSLocationBody implements StepBody, PermissionListener {
    /**
     * Loader ID used by both initLoader and destroyLoader in triggerSearch. The loader is
     * destroyed when each search finishes, so the next search builds a fresh one.
     */
    public final int SEARCH_ADDRESS_LOADER = 506;

    /**
     * Suffixed with the step identifier, so a step "home" uses the tag "map_fragmenthome" and each
     * location step finds only its own fragment.
     */
    public final String MAP_FRAGMENT_TAG = "map_fragment";

    public ViewGroup parent;
    public Context context;
    public @Nullable
    TextView questionLabel;
    public View rootLayout;
    public MDEditText searchBox;
    public View searchClearButton;
    public View mapFragmentContainer;
    public InputMethodManager inputMethodManager;
    public Button requestLocationPermissionButton;
    public FusedLocationProviderClient fusedLocationProviderClient;
    public RSLocationStep step;
    public StepResult<String> result;
    public int viewType;
    public TextView locationErrorLabel;
    /**
     * Kept so one listener is registered per layout; it removes itself and clears this field on
     * detach.
     */
    public View.OnAttachStateChangeListener layoutAttachStateChangeListener;

    /**
     * An existing fragment with the tag is reused unless it is detached or being removed.
     * commitNow runs the transaction at once, so the fragment is in the container before
     * getMapAsync is called.
     */
    private void attachMapFragment(FragmentActivity activity, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        LocationStepMapFragment mapFragment = (LocationStepMapFragment) fm.findFragmentByTag(tag);

        if (mapFragment == null || mapFragment.isDetached() || mapFragment.isRemoving()) {
            mapFragment = new LocationStepMapFragment();
            final LocationStepMapFragment mapFragmentFinal = mapFragment;

            fm.beginTransaction()
                    .add(R.id.map_fragment_container, mapFragmentFinal, tag)
                    .commitNowAllowingStateLoss();
        } else {
            Log.d("###", "attachMapFragment: Attached: Either Map is Null or is NOT detached.");
        }

        mapFragment.getMapAsync(map -> RSLocationBody.this.configureMapListeners(map));
    }

    /**
     * The permission lint is suppressed because the method returns early unless fine location
     * permission is granted, which setMyLocationEnabled needs.
     */
    @SuppressLint("MissingPermission")
    private void configureMapListeners(GoogleMap map) {
        /* Proceed no further if user hasn't yet granted permission. */
        if (needsToRequestPermissions()) {
            return;
        }

        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.setMyLocationEnabled(true);

        // A tap moves the marker to the tapped point with an animated camera and overwrites the
        // stored answer.
        map.setOnMapClickListener(latLng -> updateMapLocation(map, latLng, true));
        String storedLocation = result.getResult();
        // A stored answer such as "48.85:2.35" is split on the colon into LatLng(48.85, 2.35) and
        // shown without animation; it also marks the step as not empty.
        if (!TextUtils.isEmpty(storedLocation)) {
            StepBody.isStepEmpty.postValue(false);
            String[] coordinates = storedLocation.split(":");

            final LatLng latLng = new LatLng(
                    Double.valueOf(coordinates[0]),
                    Double.valueOf(coordinates[1])
            );
            updateMapLocation(map, latLng, false);
        }

        /* Update map with user selected location (if one is already provided). */
        if (result.getResults().size() > 0) {
            String strLocation = (String) result.getResults().get("answer");
            if (strLocation != null) {
                String[] strCoordinates = strLocation.split(":");
                final LatLng locationLatLng = new LatLng(Double.parseDouble(strCoordinates[0]), Double.parseDouble(strCoordinates[1]));
                updateMapLocation(map, locationLatLng, false);
            }
        } else if (step.useCurrentLocation()) {
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(location ->
            {
                if (location != null) {
                    final LatLng locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    updateMapLocation(map, locationLatLng, true);
                }
            });
        }

        // The search box was disabled while the layout was set up and is enabled only here, once
        // the map is ready.
        searchBox.setEnabled(true);
        searchBox.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Disabled while a search runs and enabled again in onLoadFinished, so no second
                // search can start from the box in the meantime.
                searchBox.setEnabled(false);
                inputMethodManager.hideSoftInputFromWindow(parent.getWindowToken(), 0);
                triggerSearch(searchBox.getText() == null ? "" : searchBox.getText().toString(), map);
                return true;
            }
            return false;
        });
    }

    /**
     * The fragment is removed outright, not detached, so the next attach creates a new one.
     */
    private void detachMapFragment(FragmentActivity activity, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        LocationStepMapFragment mapFragment = (LocationStepMapFragment) fm.findFragmentByTag(tag);
        if (mapFragment != null)
            fm.beginTransaction().remove(mapFragment).commitNowAllowingStateLoss();
    }

    /**
     * Optional steps are always valid; required steps also need the permission and a non-empty
     * stored answer.
     */
    private boolean isFieldConsideredValid() {
        boolean locationHasBeenSelected = (!needsToRequestPermissions() && result != null && !TextUtils.isEmpty(result.getResult()));
        return step.isOptional() || locationHasBeenSelected;
    }

    private boolean needsToRequestPermissions() {
        return ContextCompat.checkSelfPermission(parent.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationPermissions() {
        // Open the app settings (and close the activity) when no permission rationale should be shown
        if (context instanceof PermissionMediator && ((PermissionMediator) context).checkIfShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            ((PermissionMediator) context).requestPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            // Contexts that are not a PermissionMediator also take this branch.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            context.startActivity(intent);
            /* Close the current activity. */
            AxonUtils.getActivity(context).finish();
        }
    }

    private void triggerSearch(String address, GoogleMap googleMap) {
        // The context must be a FragmentActivity or this cast throws.
        final LoaderManager loaderManager = LoaderManager.getInstance((FragmentActivity) context);

        // The callbacks capture googleMap, so the found point is placed on the map that started
        // the search.
        Loader<LatLng> loader = loaderManager.initLoader(SEARCH_ADDRESS_LOADER, null, new LoaderManager.LoaderCallbacks<LatLng>() {
            @NonNull
            @Override
            public Loader<LatLng> onCreateLoader(int id, @Nullable Bundle args) {
                return new SearchAddressTaskLoader((Application) context.getApplicationContext());
            }

            @Override
            public void onLoadFinished(@NonNull Loader<LatLng> loader, LatLng latLng) {
                if (latLng != null) {
                    updateMapLocation(googleMap, latLng, true);
                } else {
                    Toast.makeText(context, LocaleUtils.getLocalizedString(context, R.string.cannot_find_location), Toast.LENGTH_SHORT).show();
                }

                searchBox.setEnabled(true);

                loaderManager.destroyLoader(SEARCH_ADDRESS_LOADER);
            }

            @Override
            public void onLoaderReset(@NonNull Loader<LatLng> loader) {

            }
        });
        ((SearchAddressTaskLoader) loader).setAddress(address);
        loader.forceLoad();
    }

    /**
     * Switches the whole body between the permission request view and the map view; it runs on
     * attach and after a permission grant.
     */
    private void updateLayoutBasedUponLocationPermission() {
        if (needsToRequestPermissions()) {
            // REQUESTING PERMISSIONS.
            if (questionLabel != null) {
                questionLabel.setVisibility(View.GONE);
            }

            searchBox.setVisibility(View.GONE);
            searchClearButton.setVisibility(View.GONE);

            mapFragmentContainer.setVisibility(View.GONE);
            locationErrorLabel.setVisibility(View.VISIBLE);
            requestLocationPermissionButton.setVisibility(View.VISIBLE);

            // Any map fragment is also removed while permission is missing.
            updateMapFragmentState(false);
        } else {
            // LOCATION ENABLED.
            locationErrorLabel.setVisibility(View.GONE);
            requestLocationPermissionButton.setVisibility(View.GONE);

            if (questionLabel != null) {
                questionLabel.setVisibility(View.VISIBLE);
                questionLabel.setText(step.getQuestion());
                questionLabel.setTextColor(step.getPrincipalTextColor());
            }

            searchBox.setVisibility(View.VISIBLE);
            searchBox.styleView(step.getColorSecondary());
            searchClearButton.setVisibility(View.VISIBLE);

            mapFragmentContainer.setVisibility(View.VISIBLE);

            if (step.getPlaceholder() != null && !step.getPlaceholder().isEmpty()) {
                searchBox.setHint(step.getPlaceholder());
            }

            // Enabled once Map is ready.
            searchBox.setEnabled(false);

            updateMapFragmentState(true);
        }
    }

    /**
     * A map is attached only when the root is in a window, the context is a FragmentActivity and
     * doAttach is true. Any other FragmentActivity case removes the fragment. A different context
     * fails a debug assertion and hides the map.
     */
    private void updateMapFragmentState(boolean doAttach) {
        final String mapFragTag = MAP_FRAGMENT_TAG + step.getIdentifier();
        if (rootLayout.isAttachedToWindow() && context instanceof FragmentActivity && doAttach) {
            attachMapFragment((FragmentActivity) context, mapFragTag);
        } else if (context instanceof FragmentActivity) {
            detachMapFragment((FragmentActivity) context, mapFragTag);
        } else {
            String error = "Invalid context (not FragmentActivity); hiding map container.";
            Log.d("###", "updateLayoutMap: " + error);
            AxonUtils.assertDebugMode("Context must be a fragment activity");
            mapFragmentContainer.setVisibility(View.GONE); // App is in a bad state, hide UI if necessary.
        }
    }

    /**
     * The result is written at once on the calling thread, while the clearing, marker and camera
     * changes are posted to the main looper and run later.
     */
    private void updateMapLocation(@NonNull GoogleMap googleMap, @NonNull LatLng latLng, boolean animate) {
        StepBody.isStepEmpty.postValue(false);
        new Handler(Looper.getMainLooper()).post(() -> {
            googleMap.clear();
            googleMap.addMarker(new MarkerOptions().position(latLng));

            if (animate) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, step.getDefaultZoomLevel()));
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, step.getDefaultZoomLevel()));
            }

        });

        // For LatLng(40.7, -74.0) this stores "40.7:-74.0", the form that configureMapListeners
        // splits on the colon.
        result.setResult(latLng.latitude + ":" + latLng.longitude);
    }

    private void updateTextColorCompat(@Nullable TextView textView, @ColorRes int colorResId) {
        if (textView != null && context != null) {
            textView.setTextColor(ContextCompat.getColor(context, colorResId));
        }
    }

    /**
     * A null result is replaced by a new StepResult for the step, so later calls can use the
     * result without a null check; the step starts out marked empty.
     */
    public RSLocationBody(Step step, StepResult result) {
        this.step = (RSLocationStep) step;
        this.result = result == null ? new StepResult<>(step) : result;
        StepBody.isStepEmpty.postValue(true);
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        if (isFieldConsideredValid()) {
            updateTextColorCompat(questionLabel, R.color.md_step_text_entry_color);
            return BodyAnswer.VALID;
        } else if (viewType == 1) {
            updateTextColorCompat(questionLabel, R.color.emphasis);
            return new BodyAnswer(false, R.string.md_location_step_empty);
        }
        return BodyAnswer.INVALID;
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, final ViewGroup parent) {
        this.rootLayout = inflater.inflate(R.layout.md_body_location_step, parent, false);
        this.parent = parent;
        this.viewType = viewType;

        this.context = parent.getContext();
        this.inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);

        this.questionLabel = rootLayout.findViewById(R.id.question);
        this.searchBox = rootLayout.findViewById(R.id.location_search);
        this.searchClearButton = rootLayout.findViewById(R.id.clear_button);
        this.mapFragmentContainer = rootLayout.findViewById(R.id.map_fragment_container);
        this.locationErrorLabel = rootLayout.findViewById(R.id.location_error_text);
        this.requestLocationPermissionButton = rootLayout.findViewById(R.id.button_open_app_settings);

        searchClearButton.setOnClickListener((View.OnClickListener) v -> {
            searchBox.setText("");
        });

        requestLocationPermissionButton.setBackgroundColor(step.getPrimaryColor());
        requestLocationPermissionButton.setTextColor(AxonUtils.getContrastColor(step.getPrimaryColor()));
        requestLocationPermissionButton.setOnClickListener((View.OnClickListener) v -> {
            requestLocationPermissions();
        });

        // In a FragmentActivity the map work waits until the layout is attached, because
        // updateMapFragmentState attaches the map only when the root is in a window.
        if (parent.getContext() instanceof FragmentActivity) {
            /* Attach or detach the map fragment as the layout enters or leaves the window. */
            if (layoutAttachStateChangeListener == null) {
                layoutAttachStateChangeListener = new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        /* Disable components if permission not yet given */
                        updateLayoutBasedUponLocationPermission();
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        updateMapFragmentState(false);
                        // The listener removes itself and clears the field, so the next
                        // getBodyView registers a new one.
                        rootLayout.removeOnAttachStateChangeListener(this);
                        layoutAttachStateChangeListener = null;
                    }
                };
            }

            rootLayout.addOnAttachStateChangeListener(layoutAttachStateChangeListener);
        } else {
            /* Remove any previously registered attach listener. */
            if (layoutAttachStateChangeListener != null)
                rootLayout.removeOnAttachStateChangeListener(layoutAttachStateChangeListener);

            /* Disable components if permission not yet given */
            updateLayoutBasedUponLocationPermission();
        }

        return rootLayout;
    }

    @Override
    public StepResult getStepResult(boolean clearResult) {
        // With clearResult set, the stored answer is nulled before the result is returned, which
        // makes a required step invalid.
        if (clearResult) {
            result.setResult(null);
        }

        // Hides the keyboard using the parent's window token before handing back the result.
        inputMethodManager.hideSoftInputFromWindow(parent.getWindowToken(), 0);
        return result;
    }

    @Override
    public void onPermissionGranted(@NonNull PermissionResult permissionResult) {
        /* Update map interaction components if permission granted */
        updateLayoutBasedUponLocationPermission();
    }

    /**
     * Geocodes one address off the main thread; it holds the Application context, not the
     * activity.
     */
    public static class SearchAddressTaskLoader extends AsyncTaskLoader<LatLng> {
        public Application context;
        public String address;

        public SearchAddressTaskLoader(Application context) {
            super(context);
            this.context = context;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        @Override
        public LatLng loadInBackground() {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            try {
                // Asks for at most one match and returns the first match's coordinates. No match,
                // a null list or an IOException gives null.
                List<Address> addresses = geocoder.getFromLocationName(address, 1);
                if (addresses != null && addresses.size() > 0) {
                    Address geoAddress = addresses.get(0);
                    return new LatLng(geoAddress.getLatitude(), geoAddress.getLongitude());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
