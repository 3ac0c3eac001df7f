package normetro.usd.euro.currency.converter;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

//this class check that the wished rate is reached or not, and send a notif if yes
public class WishRateService extends IntentService {

    Bitmap bm;//the big image in the notification
    String trendsign = "";//the trend sign

    NotificationManager notificationManager;
    Vibrator vibrator;//to vibrate

    String targetcurrency = "";//target currency
    double ratea = 0;//rate of target currency
    double rateb = 0;//rate of base currency
    String basecurrency = "";//base currency the one appearing on first field

    String couplecurrency = "";//pair of currency
    String urltocheck = "";//url to download the file with rates
    String jsonString = "";//the string to parse
    double currencyratepre = 0;//the rate to apply
    String currencyrate = "60.25";//the currency rate formated
    String localTime = "12-03-2018";//date/time
    String formule1 = "y/" + currencyrate;//will be stored and displayed on the button x//y
    String formule2 = "x*" + currencyrate;//will be stored and displayed on the button y//x
    boolean alerttosend = false;//if an alert should be sent
    public static final String ANDROID_CHANNEL_ID = "normetro.usd.euro.currency.converter";

    /**
     * The string names the worker thread that handles the queued intents one at a time.
     */
    public WishRateService() {super("test-service");}

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("myservice", "1");
        // This runs on every creation of the service, before any intent is handled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startMyOwnForeground();
        else startForeground(1, new Notification());


    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Log.v("myservice", "2");



        Log.v("trackcrash1804", "1");
        SharedPreferences prefs = getSharedPreferences("mainactivity", MODE_PRIVATE);
        String wishrate = prefs.getString("wishrate", "");
        // Only the value 1 enables the alert. The default 2 means the alert is inactive when the
        // key was never written.
        int reachwishrate = prefs.getInt("reachwishratec", 2);//1 if the wished rate alert is active

        double rateWished = Converter.parseDoubleSafely( wishrate);//get the double value of the wished rate, 0 if parsing failed

        Log.v("trackcrash1804", "2");

        // Empty, unparseable, zero or negative wish rates all give rateWished <= 0 and disable the
        // alert.
        boolean rateWishedEnabled = (rateWished > 0);//the wished rate is enabled as a double > 0

        if (reachwishrate != 1) rateWishedEnabled = false;//alert not active so disabled

        Log.v("trackcrash1804", "3");

        if(!rateWishedEnabled)//the wished rate alert is disabled, so just set the alarm with a longer delay
        {
            Log.v("myservice", "wish alert disabled");
            Intent ialarm = new Intent(getApplicationContext(), MyAlarmReceiver.class);
            PendingIntent pendingalarm = PendingIntent.getBroadcast(this, 12345, ialarm, PendingIntent.FLAG_UPDATE_CURRENT);
            // The disabled path waits 24 times the normal polling interval. For example, with
            // homanyminutesalarm at 30 this is 30 * 60000 * 24 = 43,200,000 ms, or 12 hours.
            registerExactAlarm(pendingalarm, System.currentTimeMillis() + Converter.homanyminutesalarm * 60000 *  24, this);
        }


        if(rateWishedEnabled)//if enabled
        {
            //for wake up
            PowerManager pm = (PowerManager) WishRateService.this.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running during the download while the screen may
            // be off.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
            if (wakeLock != null)
                if (!wakeLock.isHeld())
                    wakeLock.acquire();

            //reinitialize the currency tag, perhaps it changed with exit to launcher
            SharedPreferences prefs2 = getSharedPreferences("mainactivity", MODE_PRIVATE);
            // These values are reread from preferences because the static Converter fields may not
            // reflect the last saved pair. The static values serve only as defaults.
            targetcurrency = prefs2.getString("mytargetcurrencyd", Converter.targetcurrency);
            basecurrency = prefs2.getString("mytargetcurrencydb", Converter.basecurrency);
            couplecurrency = prefs2.getString("couplecurrency", Converter.couplecurrency);

            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            try {
                URL url = null;

                urltocheck = "https://www.rates-host.example/questions/analyse/" + Converter.basecurrencyfile + ".txt";//reconstitute the url

                Log.v("trackcrash1804", "3 " + urltocheck);

                url = new URL(urltocheck);

                urlConnection = (HttpURLConnection) url.openConnection();
                // Caching is disabled so each poll downloads the current file instead of a cached
                // copy.
                urlConnection.setUseCaches(false);
                urlConnection.setDefaultUseCaches(false);
                urlConnection.connect();

                Log.v("trackcrash1804", "4");
                InputStream inputStream = urlConnection.getInputStream();

                reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                    Log.d("Response: ", "> " + line);
                }

                Log.v("trackcrash1804", "5");
                jsonString = buffer.toString();


                //try and catch for parsing of rates and sending the alert
                try {
                    JSONObject json = new JSONObject(jsonString);
                    JSONObject mainObject = json.getJSONObject("rates");

                    String timestampstr = json.getString("timestamp");//the timestamp
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat sdfr = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    SimpleDateFormat sdfDatabase = new SimpleDateFormat("yyyy-MM-dd");

                    // A non-numeric timestamp throws NumberFormatException here. This happens
                    // before anything is saved, so the stored rate stays unchanged.
                    long timestamplong = Long.parseLong(timestampstr);

                    // The feed timestamp is in seconds, and multiplying by 1000 gives
                    // milliseconds. For example, 1000 becomes 1,000,000 ms. Both formats use the
                    // device's default time zone.
                    String localeTime2 = sdfr.format(new java.sql.Date(timestamplong * 1000));
                    String localeTimeDate = sdfDatabase.format(new java.sql.Date(timestamplong * 1000));//this is for the database

                    // The rates file is quoted against Converter.basecurrencyfile. Only when the
                    // saved base currency matches it can the target entry be used directly. A
                    // missing currency key makes getString throw, and the outer catch skips saving
                    // and alerting.
                    if (basecurrency.equalsIgnoreCase(Converter.basecurrencyfile)) {//base currency is as the file one, great, we can just take the local part
                        currencyrate = mainObject.getString(targetcurrency);
                    } else//we must calculate the inverted rate
                    {
                        ratea = Converter.parseDoubleSafely( mainObject.getString(targetcurrency));
                        rateb = Converter.parseDoubleSafely( mainObject.getString(basecurrency));
                        // This is a cross rate through the file's base currency: target over base.
                        // For example, with file rates EUR 0.9 and GBP 0.8, a GBP base and EUR
                        // target give 0.9 / 0.8 = 1.125, rounded to 8 decimals.
                        currencyratepre = Converter.round((ratea / rateb), 8);//to calculate the inverse rate
                        currencyrate = String.valueOf(currencyratepre);
                    }

                    // These formulas use the freshly computed rate. For example, a rate of 1.125
                    // gives "y/1.125" and "x*1.125".
                    formule1 = "y/" + currencyrate;
                    formule2 = "x*" + currencyrate;


                    /**---------------------------------------------save data to shared preferences--------------------------------------------**/
                    SharedPreferences positionInfo = getSharedPreferences("mainactivity", MODE_PRIVATE);
                    SharedPreferences.Editor positionInfoEditor = positionInfo.edit();
                    positionInfoEditor.putString("currencyrate", currencyrate);
                    positionInfoEditor.putString("lastratedate", localeTime2);
                    positionInfoEditor.putString("customrate1", formule1);
                    positionInfoEditor.putString("customrate2", formule2);
                    // commit() writes synchronously, so the new rate is stored before the database
                    // work and the alert check run.
                    positionInfoEditor.commit();
                    alerttosend = false;

                    //-------------------Now inserting values in database

                    try {//saving in the database
                        // Database failures are swallowed so that the alert check still runs. Each
                        // insert comes before the optimize call that trims old rows of the same
                        // table.
                        DbHandler db1 = new DbHandler(WishRateService.this);

                        db1.insertDailyRates(basecurrency, targetcurrency, currencyrate, localeTime2, timestamplong, localeTimeDate);
                        db1.Optimizecurrencyrates(basecurrency, targetcurrency);//clean old ones in the daily table
                        db1.insertIntraDayRates(basecurrency, targetcurrency, currencyrate, localeTime2, timestamplong, localeTimeDate);
                        db1.OptimizecurrencyIntraDayrates(basecurrency, targetcurrency);

                    } catch (Exception ebe) {
                    }

                    /**----------------------------------CHECK IF THE WISHED RATE ALERT HAS TO BE SENT--------------------------------------------------**/

                    wishrate = getSharedPreferences("mainactivity", MODE_PRIVATE).getString("wishrate", "");

                    Log.v("trackcrash1804", "6");


                    // This flag is read from the "test" preferences file, not "mainactivity". With
                    // 0 the alert fires when the rate rises to the wish rate or above; any other
                    // value fires when it falls to it or below. Equality fires in both cases.
                    int position = getSharedPreferences("test", MODE_PRIVATE).getInt("position5", 0);//0 if the alert waits for the rate to go up, else for the rate to go down
                    double currentrate = Converter.parseDoubleSafely( currencyrate);

                    if (position == 0) {
                        // rateWished was parsed at the start of this run. The wish rate string
                        // reread above is only used for the notification title.
                        if (currentrate >= rateWished) {//alert
                            alerttosend = true;
                            trendsign = getResources().getString(R.string.trendsigna);
                        }
                    } else {
                        if (currentrate <= rateWished) {//alert
                            alerttosend = true;
                            trendsign = getResources().getString(R.string.trendsignb);
                        }
                    }

                    Log.v("trackcrash1804", "7");

                    if (alerttosend) {


                        /**----------------------------------Action for the wished rate one--------------------------------------------------**/
                        //channel has to be created to show in android
                        //now need to send a notification

                        /**---- mark the wished rate alert as done so it is not sent again---**/
                        SharedPreferences positionInfo2 = getSharedPreferences("mainactivity", MODE_PRIVATE);
                        SharedPreferences.Editor positionInfoEditor2 = positionInfo2.edit();
                        // Writing 2 makes the alert one-shot. The next run reads reachwishratec !=
                        // 1 and takes the disabled path.
                        positionInfoEditor2.putInt("reachwishratec", 2);
                        positionInfoEditor2.commit();


                        //sound part

                        Uri notificationSound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.ntf);
                        notificationManager =
                                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                        Log.v("trackcrash1804", "8");


                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            //creation of channel usefull for android >= O
                            int importance = NotificationManager.IMPORTANCE_HIGH;//IMPORTANCE_HIGH will display it in front of the screen
                            NotificationChannel notificationChannel = new NotificationChannel(ANDROID_CHANNEL_ID, getString(R.string.app_name), importance);

                            // VISIBILITY_SECRET on the channel hides these alerts on the lock
                            // screen. The builder's VISIBILITY_PUBLIC applies only on the
                            // notification itself.
                            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

                            // Configure the notification channel.
                            notificationChannel.setLightColor(Color.BLUE);
                            notificationChannel.enableLights(true);

                            notificationChannel.setDescription(getString(R.string.currencyratename));

                            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .build();
                            // From Android O the channel carries the sound, so it must be set
                            // before the channel is created.
                            notificationChannel.setSound(notificationSound, audioAttributes);

                            try {
                                notificationManager.createNotificationChannel(notificationChannel);
                            } catch (Exception eb) {
                            }
                        }

                        /**-----------------------------------SEND THE NOTIFICATION OF RATE WISHED REACHED-----------------**/
                        PendingIntent pendingIntent = null;

                        Log.v("trackcrash1804", "9");
                        Intent intent = new Intent(this, SplashScreenActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

                        bm = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);//load a bitmap for the large icon on the notification
                        NotificationCompat.Builder mBuilder;

                        mBuilder = new NotificationCompat.Builder(getApplicationContext(), ANDROID_CHANNEL_ID);
                        Log.v("trackcrash1804", "10");
                        Log.v("myservice", "notif normal");
                        mBuilder.setAutoCancel(true);
                        mBuilder.setWhen(System.currentTimeMillis());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                            mBuilder.setLargeIcon(bm);
                            mBuilder.setSmallIcon(R.drawable.ic_stat_name);
                            mBuilder.setColor(getResources().getColor(R.color.colorPrimary));

                        } else {
                            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                        }

                        mBuilder.setContentTitle(getResources().getString(R.string.wishrtof) + " " + wishrate + " " + getResources().getString(R.string.reached));
                        mBuilder.setContentText(getResources().getString(R.string.current) + " " + couplecurrency + " " + getResources().getString(R.string.rateisnow) + " " + currencyrate);

                        if (Converter.activeconverter) //if the converter is active then display an alert message to say it reached the alert
                        {

                            //now send  message to update the currency converter if it is activated
                            Intent intentupdaterate = new Intent("RECEIVER_INTENT");
                            // Receivers only need the broadcast itself to refresh the rate; the
                            // extra's value is not meaningful.
                            intentupdaterate.putExtra("RECEIVER_MESSAGE",1);//information to update the rate, the message is not important
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intentupdaterate);

                            //display alert message to warn that it is ok
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.currentof) + " " + Converter.couplecurrency + " " + getResources().getString(R.string.isnow) + " " + trendsign + " " + getResources().getString(R.string.yourwrate), Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            int volume_level = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            Log.v("volumelevel", String.valueOf(volume_level));

                            // From Android O, SoundService plays the sound. The delete intent
                            // stops playback when the notification is dismissed.
                            Intent startIntent = new Intent(this, SoundService.class);
                            startIntent.setAction("ACTION_START_PLAYBACK");//action start playback
                            startIntent.putExtra("SOUND_URI", notificationSound.toString());
                            startService(startIntent);

                            Intent stopIntent = new Intent(this, SoundService.class);
                            stopIntent.setAction("ACTION_STOP_PLAYBACK");//action stop playback in the pending intent
                            PendingIntent pendingStopIntent = PendingIntent.getService(this, 0, stopIntent, 0);
                            mBuilder.setDeleteIntent(pendingStopIntent);//execute action stop playback when we click to delete the notification



                            // STREAM_MUSIC volume is checked; when it is 0, the device vibrates
                            // instead.
                            if (volume_level == 0) {//no volume, so vibrate instead
                                vibrator = (Vibrator) WishRateService.this.getSystemService(WishRateService.this.VIBRATOR_SERVICE);
                                // The pattern means no delay, vibrate 500 ms, then pause 1000 ms.
                                // A repeat index of -1 plays it once.
                                vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 500, 1000}, -1));
                            }
                        } else {
                            // The pattern is the same as the Android O vibration: start at once,
                            // vibrate 500 ms, pause 1000 ms.
                            mBuilder.setVibrate(new long[]{0, 500, 1000});
                            mBuilder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.ntf));//below android O the sound is set on the notification, from O the channel carries it
                        }
                        mBuilder.setContentIntent(pendingIntent);

                        // The light blinks 500 ms on and 500 ms off.
                        mBuilder.setLights(Color.BLUE, 500, 500);

                        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                        mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mBuilder.setChannelId(ANDROID_CHANNEL_ID);//channelid also on android o
                            Log.v("myservice", "notif android o");
                        }

                        Log.v("myservice", "notif normal b");

                        // A fixed ID means a newer alert replaces an earlier one still shown
                        // instead of stacking.
                        notificationManager.notify(188646, mBuilder.build());


                        try {
                            wakeLock.release();
                        } catch (Exception eb) {
                        }
                    }
                } catch (Exception e) {
                    SharedPreferences prefs3 = getSharedPreferences("mainactivity", MODE_PRIVATE);
                    String currencyCurrated = prefs3.getString("currencyrate", getResources().getString(R.string.cantupdt));
                    String lastrateuptdated = prefs3.getString("lastratedate", getResources().getString(R.string.cantupdt));
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();//released on every path, not only after an alert
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }

            /**-----------------------------------set the alarm again------------------**/
        // alerttosend is still false after a download failure, a JSON or timestamp parse failure,
        // or a rate that has not crossed the threshold. All of these reschedule at the normal
        // interval. Once an alert is sent, no alarm is set here.
        if (!alerttosend)//if no alert displayed we just launch the alarm to do again after homanyminutesalarm minutes
        {
            Log.v("myservice", "3");
            Intent ialarm = new Intent(getApplicationContext(), MyAlarmReceiver.class);
            // The same receiver and request code 12345 are used as in the disabled branch, which
            // sets its own longer alarm and does not reach this block: with FLAG_UPDATE_CURRENT
            // this resolves to one PendingIntent, so there is never more than one alarm.
            PendingIntent pendingalarm = PendingIntent.getBroadcast(this, 12345, ialarm, PendingIntent.FLAG_UPDATE_CURRENT);

            registerExactAlarm(pendingalarm, System.currentTimeMillis() + Converter.homanyminutesalarm * 60000, this);
        }
        }//end of the enabled branch
        stopSelf();
    }

    //for android >=O
    private void startMyOwnForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = ANDROID_CHANNEL_ID + ".service";//its own channel, the alert channel keeps its high importance
            String channelName = "Currency Converter Service";
            NotificationChannel chan = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            assert manager != null;
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
            Notification notification = notificationBuilder.setOngoing(true)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(getResources().getString(R.string.curconvbackg))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            // The foreground ID must be non-zero. It differs from the ID 1 used in onCreate below
            // Android O and from the alert ID 188646.
            startForeground(2, notification);
        }
    }

    /**
     * From KitKat, set() may be deferred, so setExact is used. From M, setAlarmClock is used so
     * the alarm fires during Doze. The same PendingIntent serves as the alarm-clock show intent.
     */
    public void registerExactAlarm(PendingIntent pendingIntent, long timeInMillis, Context context) {
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (currentApiVersion < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        } else if (Build.VERSION_CODES.KITKAT <= currentApiVersion && currentApiVersion < Build.VERSION_CODES.M) {
            // Precise alarm on devices running API versions between 19 and 22.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        } else if (currentApiVersion >= Build.VERSION_CODES.M) {
            // Precise alarm on devices running API version 23 and higher.

            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(timeInMillis, pendingIntent), pendingIntent);
        }
    }

}
