package services;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. Keeps the application context for code that has no Context of its own.
 */
public class MyApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
