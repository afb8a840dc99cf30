// Stand-in for the vendor SDK environment (base.SdkEnvironment): init keeps the application
// context the SDKs work in.
package base;

import android.content.Context;

public final class SdkEnvironment {
    private static final SdkEnvironment INSTANCE = new SdkEnvironment();
    private Context context;

    private SdkEnvironment() {
    }

    public static SdkEnvironment getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }
}
