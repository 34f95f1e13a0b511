/*
 * Resources subclass that sends drawable lookups through DrawableManager while its context is
 * still reachable, and falls back to the base lookup otherwise. It copies assets, display metrics
 * and configuration from the base Resources it is given.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.lang.ref.WeakReference;

public class ContextResources
extends Resources {

    public static final int MAX_SDK_WHERE_REQUIRED = Build.VERSION_CODES.KITKAT_WATCH;

    /**
     * True only when CompatSettings enables wrapping and the device runs at or below KITKAT_WATCH.
     */
    public static boolean isLegacyWrapperNeeded() {
        return CompatSettings.isResourceWrappingEnabled() && Build.VERSION.SDK_INT <= MAX_SDK_WHERE_REQUIRED;
    }

    /**
     * Weak, so this object does not keep the context alive; getDrawable has to cope with it
     * turning null.
     */
    private final WeakReference<Context> contextRef;

    public ContextResources(Context context, Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Drawable getDrawable(int id)
            throws NotFoundException {
        Context context = this.contextRef.get();
        if (context != null) {
            return DrawableManager.getInstance().loadDrawable(context, this, id);
        } else {
            return super.getDrawable(id);
        }
    }

    // Loads the drawable through the base Resources implementation.
    final Drawable getSuperDrawable(int id) {
        return super.getDrawable(id);
    }
}
