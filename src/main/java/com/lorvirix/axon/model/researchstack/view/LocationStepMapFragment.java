package com.lorvirix.axon.model.researchstack.view;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map of the location step, added by RSLocationBody under its own tag.
 */
public class LocationStepMapFragment extends SupportMapFragment {
}
