// Stand-in for the uni-app runtime's (DCloud) entry activity, which runs the app's script: a plain activity.
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
