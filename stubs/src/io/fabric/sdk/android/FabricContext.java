package io.fabric.sdk.android;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Stand-in for the crash-reporting SDK's per-kit context: the given context under the kit's name.
 */
class FabricContext extends ContextWrapper {

    FabricContext(Context base, String componentName, String componentPath) {
        // Ignores both names, so a kit's files land in the base context's folders, unlike Fabric,
        // which puts them under the kit's path.
        super(base);
    }
}
