// Stand-in for material's FloatingActionButton: the real one is served only as an AAR whose classes
// need R classes and merged resources that only the Android Gradle build makes. A plain ImageButton.
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {
    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
