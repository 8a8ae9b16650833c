// Stand-in for androidx.coordinatorlayout's CoordinatorLayout: the real one is served only as an AAR
// whose classes need R classes and merged resources that only the Android Gradle build makes.
// A plain FrameLayout, so that activity_main inflates and its children keep their layout_gravity.
package androidx.coordinatorlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CoordinatorLayout extends FrameLayout {
    public CoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
