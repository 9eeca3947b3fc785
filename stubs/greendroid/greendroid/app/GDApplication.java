/*
 * Stand-in for GreenDroid's GDApplication (no registry serves GreenDroid): the Application class
 * that the app extends. The app overrides the two methods below; nothing here calls them.
 */
package greendroid.app;

import android.app.Application;
import android.content.Intent;

public class GDApplication extends Application {

    /**
     * The activity that the home button of an action bar returns to.
     */
    public Class<?> getHomeActivityClass() {
        return null;
    }

    /**
     * The intent that shows more about the application.
     */
    public Intent getMainApplicationIntent() {
        return null;
    }
}
