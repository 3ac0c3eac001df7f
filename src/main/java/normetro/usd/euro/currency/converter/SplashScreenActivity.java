/*
 * Launcher screen that opens the converter and finishes, so going back from the converter does not
 * return here.
 */
package normetro.usd.euro.currency.converter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

//the launcher, it opens the converter
public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, Converter.class));
        finish();
    }
}
