/*
 * Shows a splash image chosen by the screen's height-to-width ratio, then opens MainActivity after
 * two seconds and finishes itself. Along the way it records the ratio and a home background name
 * in RealmService. The delay runs on a Timer created in onCreate and cancelled in onDestroy, so
 * onDestroy relies on the timer field having been set.
 */
package com.pelvito.hangzhou;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.pelvito.hangzhou.service.RealmService;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class EntryActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);

        ImageView imageView=findViewById(R.id.iv_background);
        // The timer thread is a daemon, so it never keeps the process alive by itself; the task
        // runs off the UI thread, and it is cancelled if this screen is destroyed first.
        timer=new Timer(true);//daemon = true
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                startActivity(new Intent(EntryActivity.this,MainActivity.class));
                finish();
            }
        },2000);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        // Height over width is rounded to two decimals with a US locale, so the separator is
        // always a dot. For example, 1920x1080 gives 1.777… and so "1.78", while 2076x1080 gives
        // 1.922… and so "1.92". The branches below compare strings, so only those exact
        // two-decimal forms pick the first two cases; every other ratio takes the default.
        String ratio=String.format(Locale.US, "%.2f", (float)height/width);
        RealmService.updateRatio(ratio);
        String drawableName = null;
        // pick backgrounds by screen aspect ratio
        if(ratio.equals("1.92")) {
            drawableName = "bg_home_3x";
            backgroundName="bg_title_3_3x";
        }else if(ratio.equals("1.78")){
            drawableName = "bg_home";
            backgroundName="bg_title_3_m";
        }else{
            drawableName = "bg_home_m";
            backgroundName="bg_title_3_m";
        }
        // getIdentifier resolves the drawable by name at run time and returns 0 when no drawable
        // of that name exists.
        int resourceImage = getResources().getIdentifier(backgroundName, "drawable", getPackageName());

        imageView.setImageResource(resourceImage);
        // Only the home background name is stored; the title image chosen above is the one
        // displayed on this screen.
        RealmService.setDrawableName(drawableName);



    }



    @Override
    public synchronized void onPause() {
        super.onPause();

    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    protected void onStart(){super.onStart();}

    @Override
    protected void onDestroy(){
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Assigned in the ratio branch of onCreate and used right after to look up the splash image.
     */
    String backgroundName;
    Timer timer;



}
