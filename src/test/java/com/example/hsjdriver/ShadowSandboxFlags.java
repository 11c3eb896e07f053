/*
 * Shadow for a hidden platform flag class; isInAndroidSdk=false lets Robolectric shadow a class
 * that is not part of the public SDK jar. The fixed false answer keeps LocalActivityManager off
 * the system-context path.
 */
package com.example.hsjdriver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host bridge: on SDK 35 LocalActivityManager asks this flag and then needs a system context that
 * Robolectric lacks.
 */
@Implements(className = "com.android.sdksandbox.flags.Flags", isInAndroidSdk = false)
public class ShadowSandboxFlags {

	@Implementation
	protected static boolean sandboxActivitySdkBasedContext() {
		return false;
	}
}
