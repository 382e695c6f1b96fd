package es.lanranor.feed3.util;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The QR scanner screen, free to follow the device orientation (see the manifest).
 */
public class CaptureActivityAnyOrientation extends CaptureActivity {
}
