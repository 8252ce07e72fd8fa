package tn.matjri.phone;

import android.app.Activity;

public final class ShipmentScanActivity extends Activity {
}
