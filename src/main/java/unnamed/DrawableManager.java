/*
 * Lazy singleton whose loadDrawable ignores its context and gets the drawable from the given
 * ContextResources through getSuperDrawable.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Loads drawables for ContextResources through the base Resources implementation.
 */
public class DrawableManager {
    private static DrawableManager instance = null;

    /**
     * synchronized so that concurrent first calls still share a single instance.
     */
    public static synchronized DrawableManager getInstance() {
        if (instance == null) {
            instance = new DrawableManager();
        }
        return instance;
    }

    public Drawable loadDrawable(Context context, ContextResources resources, int id) {
        return resources.getSuperDrawable(id);
    }
}
