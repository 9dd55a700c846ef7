// Stand-in for DataDome's co.datadome.sdk.CaptchaActivity, the screen that shows a DataDome
// challenge. This stand-in never raises a challenge, so nothing starts it.
package co.datadome.sdk;

import android.app.Activity;

public class CaptchaActivity extends Activity {
}
