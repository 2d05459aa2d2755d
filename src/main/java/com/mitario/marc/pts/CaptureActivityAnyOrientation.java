/*
 * Empty subclass of the barcode library's capture activity, used by the scanner as its capture
 * screen.
 */
package com.mitario.marc.pts;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityAnyOrientation extends CaptureActivity {

}
