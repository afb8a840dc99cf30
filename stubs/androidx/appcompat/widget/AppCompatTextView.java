// Stand-in for AndroidX AppCompat's AppCompatTextView (only Google's repository serves it): the
// base of CustomTextView, a plain framework TextView with the constructor it calls.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AppCompatTextView extends TextView {

    public AppCompatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
