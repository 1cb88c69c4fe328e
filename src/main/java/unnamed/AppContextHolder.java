/*
 * Keeps the application context in a static field from onCreate on; before that the field is null.
 */
package unnamed;

import android.app.Application;
import android.content.Context;

public class AppContextHolder extends Application {

    public static Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
    }
}
