package normetro.usd.euro.currency.converter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.math.BigDecimal;
import java.math.RoundingMode;

//the converter screen, it shows the saved rate and starts the wished rate checks
public class Converter extends Activity {

    public static String basecurrencyfile = "USD";//base currency of the rates file
    public static String basecurrency = "USD";//base currency the one appearing on first field
    public static String targetcurrency = "EUR";//target currency
    public static String couplecurrency = "USD/EUR";//pair of currency
    public static int homanyminutesalarm = 30;//minutes between two checks of the rate
    public static boolean activeconverter = false;//true while the converter is shown

    TextView ratetext;//shows the saved rate and its date

    //WishRateService sends RECEIVER_INTENT when it saved a new rate
    BroadcastReceiver updaterate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showrate();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.converter);
        ratetext = findViewById(R.id.ratetext);
        showrate();
        startService(new Intent(this, WishRateService.class));//first check, then the service's alarm goes on
    }

    @Override
    protected void onResume() {
        super.onResume();
        activeconverter = true;
        LocalBroadcastManager.getInstance(this).registerReceiver(updaterate, new IntentFilter("RECEIVER_INTENT"));
    }

    @Override
    protected void onPause() {
        activeconverter = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updaterate);
        super.onPause();
    }

    void showrate() {
        SharedPreferences prefs = getSharedPreferences("mainactivity", MODE_PRIVATE);
        String currencyrate = prefs.getString("currencyrate", getResources().getString(R.string.cantupdt));
        String lastratedate = prefs.getString("lastratedate", getResources().getString(R.string.cantupdt));
        ratetext.setText(currencyrate + "\n" + lastratedate);
    }

    //the double value of a string, 0 if it can't be parsed
    public static double parseDoubleSafely(String str) {
        try {
            return Double.parseDouble(str);
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    //round a value to the given number of decimals, half up
    public static double round(double value, int places) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
}
