/*
 * Robolectric shadow that replaces Activity.getParent so that activities embedded by an
 * ActivityGroup can reach their host. It reads the real mParent field of the Activity through a
 * reflector proxy declared by the nested accessor interface. It bypasses the parent that
 * ShadowActivity keeps for itself.
 */
package com.example.hsjdriver;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;

/**
 * Host bridge: Robolectric answers getParent() from its own field, so an activity embedded by an
 * ActivityGroup would see null; this answers with the real parent field of Activity.
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	protected Activity getParent() {
		// reflector builds a proxy over this real Activity. The proxy reads the field named in the
		// Accessor annotation, so the value is whatever the framework itself stored there.
		return reflector(ActivityFields.class, activity).getParent();
	}

	@ForType(Activity.class)
	interface ActivityFields {
		@Accessor("mParent")
		Activity getParent();
	}
}
