/*
 * Hands the application context to the shared initializer when the app process starts.
 */
package kr.co.galbenix.ringtonemaker;

import android.app.Application;

import com.module.ringtonemaker.init.AppInitializer;

public class RingtoneMakerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Called after super.onCreate so the base Application setup finishes first.
        AppInitializer.init(this);
    }
}
