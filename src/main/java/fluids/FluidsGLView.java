/*
 * Wraps the GL texture view so its render callback is always installed at a fixed 40 frames per
 * second.
 */
package fluids;

import android.content.Context;

import com.vivo.videoshortprocess.LockScreenGLTextureView;

/**
 * fluids gl view
 */
public class FluidsGLView extends LockScreenGLTextureView {

    private static final int FPS = 40;

    public FluidsGLView(Context context) {
        super(context);
    }

    public void initWithCallback(Context context, LockScreenGLTextureView.GLTextureViewCallback callback) {
        super.init(context, callback, FPS);
    }
}
