/*
 * Activity base that, when ContextResources.isLegacyWrapperNeeded says so, returns a
 * ContextResources wrapper built once per activity around the platform Resources; otherwise it
 * returns the platform Resources unchanged.
 */
package com.mivino.applibrary.base;

import android.app.Activity;
import android.content.res.Resources;

import unnamed.ContextResources;

/**
 * Base of the app's activities: hands on the legacy resource wrapper where it is needed.
 */
public class BaseActivity extends Activity {
	private ContextResources contextResources;

	@Override
	public Resources getResources() {
		if (ContextResources.isLegacyWrapperNeeded()) {
			// Built lazily on the first call and then reused for the rest of this activity's life.
			if (contextResources == null)
				contextResources = new ContextResources(this, super.getResources());
			return contextResources;
		}
		return super.getResources();
	}
}
