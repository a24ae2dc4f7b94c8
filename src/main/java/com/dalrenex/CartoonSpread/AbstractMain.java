/*
 * Acts as a trampoline activity. On creation it gets the app-wide analytics tracker, records a
 * screen view and cancels the notification posted under the R.layout.main id. It then copies the
 * push extras from its launching intent, or blanks them, and starts MainActivity for a result. The
 * result code drives what happens next: 555 relaunches MainActivity with the same saved extras,
 * and 999 finishes this activity. The static tracker is only assigned in onCreate, so the static
 * setupEvent and setupAppview helpers send nothing before an AbstractMain exists; their exceptions
 * are only printed. Destruction sweeps the cache directory and then kills the process.
 */
package com.dalrenex.CartoonSpread;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;

public class AbstractMain extends Activity {

    /**
     * msg, type, usermsg and opt1 to opt3 are kept as fields so onActivityResult can relaunch
     * MainActivity with the same values first received in onCreate.
     */
    private String msg;
    private String type;
    private String usermsg;
    private boolean isNoti = false;
    /**
     * Nothing in this class sets isTest to true, so MainActivity always gets false for "isTest"
     * from here.
     */
    private boolean isTest = false;

    private String opt1 = "";
    private String opt2 = "";
    private String opt3 = "";

    private Context thisContext;
    private NotificationManager mNotificationManager;

    public static Tracker sTracker; //단일 트래커 설정, 이렇게 static으로 만들면 다른 액티비티 등에서 AbstractMain.setupEvent(...) 형태로 호출이 가능하다.


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        thisContext = getApplicationContext();

        CartoonSpreadApp application = (CartoonSpreadApp) getApplication();
        sTracker = application.getTracker(CartoonSpreadApp.TrackerName.APP_TRACKER);
        sTracker.enableAdvertisingIdCollection(true); //인터레스트 관련 설정(필수)

        setupAppview("AbstractMain"); //AppView 설정,해당 액티비티가 실행될때 추적 된다. 가능한 각각 뷰에 넣어주는게 좋을듯하다. setupAppveiw는 static으로 선언된 함수이다.

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); //Notification 클리어 설정.
        // C2DMReceiver.setNoti posts its notification under this same id, so opening the app
        // through here removes it.
        mNotificationManager.cancel(R.layout.main);



        // Bundle.getString returns null for a missing key, so a bundle without some keys leaves
        // those fields null rather than "".
        final Bundle bundle = getIntent().getExtras();
        if( bundle != null) {
            try {
                isNoti = bundle.getBoolean("isNoti");
                type = bundle.getString("type");
                msg = bundle.getString("msg");
                usermsg = bundle.getString("usermsg");
                opt1 = bundle.getString("opt1");
                opt2 = bundle.getString("opt2");
                opt3 = bundle.getString("opt3");

            } catch(Exception e) {
                e.printStackTrace();
                isNoti = false;
                opt3 = "";
                opt2 = "";
                opt1 = "";
                usermsg = "";
                msg = "";
                type = "";
            }
        }
        else {
            isNoti = false;
            opt3 = "";
            opt2 = "";
            opt1 = "";
            usermsg = "";
            msg = "";
            type = "";
        }

        // The extras go out under the same keys they were read with; request code 111 is never
        // checked, because onActivityResult looks only at resultCode.
        Intent intent_main = new Intent(thisContext, MainActivity.class);
        intent_main.putExtra("isTest", isTest);

        intent_main.putExtra("isNoti", isNoti);
        intent_main.putExtra("msg", msg);
        intent_main.putExtra("type", type);
        intent_main.putExtra("usermsg", usermsg);
        intent_main.putExtra("opt1", opt1);
        intent_main.putExtra("opt2", opt2);
        intent_main.putExtra("opt3", opt3);

        startActivityForResult(intent_main, 111);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(resultCode==555) // Activity Restart Code
        {

            // The fields still hold the values from the original launch, so a restart re-delivers
            // the same notification data.
            Intent intent_main = new Intent(thisContext, MainActivity.class);
            intent_main.putExtra("isTest", isTest);

            intent_main.putExtra("isNoti", isNoti);
            intent_main.putExtra("msg", msg);
            intent_main.putExtra("type", type);
            intent_main.putExtra("usermsg", usermsg);
            intent_main.putExtra("opt1", opt1);
            intent_main.putExtra("opt2", opt2);
            intent_main.putExtra("opt3", opt3);

            startActivityForResult(intent_main, 111);
        }

        // Result 999 ends this activity instead of starting MainActivity again.
        if(resultCode==999)
        {
            finish();
        }
    }

    /* 명시적 액션, 라벨, 카테고리 설정 캐치, TrackerBuilder (위 호출 스테틱 함수) */
    public static void setupEvent(String category, String action, String label, long value){
        try{
            sTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                            .setValue(value)
                    .build());
        }catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Same as the four-argument overload, but the hit carries no value.
     */
    public static void setupEvent(String category, String action, String label){
        try{
            sTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The screen name is set on the tracker before the app-view hit is built, and it stays on the
     * tracker for later hits as well.
     */
    public static void setupAppview(String path){
        try{
            sTracker.setScreenName(path);
            sTracker.send(new HitBuilders.AppViewBuilder().build());

        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    //Clear All Cahces
    private void clearApplicationCache(File targetFile) {
        // Null means start at the app's cache directory; recursive calls pass subdirectories. Only
        // files are deleted, so emptied directories remain.
        if(targetFile==null)
            targetFile = getCacheDir();

        if(targetFile==null)
            return;

        // listFiles gives null for a non-directory or on an I/O error; the resulting exception is
        // caught and ends the sweep silently.
        File[] files = targetFile.listFiles();

        try {
            // An exception on any entry stops the loop, leaving the remaining files in place.
            for(int x=0; x<files.length; x++) {
                if(files[x].isDirectory()) {
                    clearApplicationCache(files[x]);
                }
                else
                    files[x].delete();
            }
        } catch(Exception e) {}
    }

    @Override
    public void onDestroy() {
        mNotificationManager = null;

        super.onDestroy();
        System.gc();

        // The cache sweep has to run before killProcess, because nothing after that call executes.
        clearApplicationCache(null);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
