package util;

import android.view.View;

/**
 * Class: util.TalkBackUtil
 */
public abstract class TalkBackUtil {

    private static final String TAG = "F";
    /**
     * Marks the view clickable, then passes it and an anonymous r.a_2 to r.l_2.t. The anonymous
     * class captures title for later use.
     */
    public static void setTalkBackTitle(View view, String title) {
        EffectEngineLog.logDebug(TAG, "updateTalkBack title:" + title);
        view.setClickable(true);
        r.l_2.t(view, new r.a_2() {
            @Override
            public void g(View host, s.i_2 info) {
                super.g(host, info);
                info.B(View.class.getName());
                info.C(false);
                info.E(true);
                info.D(title);
                info.A(s.i_2.a_2.h);
            }
        });
    }
}
