// Stand-in for the Fabric crash-reporting SDK (not served by any registry): a crash reporting
// service is not rebuilt here, so this only lets DataStorage.onCreate run. It reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric
{
    public static Fabric with(Context context, Object... kits)
    {
        return new Fabric();
    }
}
