// Stand-in for androidx.viewbinding's ViewBinding, which no registry reachable here serves:
// the type that ActivityMainBinding implements.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
