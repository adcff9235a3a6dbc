package com.lorvirix.axon.model.researchstack.view;

import android.content.Context;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * The camera view of the barcode scanner step, declared in its layout.
 */
public class MDDecoratedBarcodeView extends DecoratedBarcodeView {

    public MDDecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
