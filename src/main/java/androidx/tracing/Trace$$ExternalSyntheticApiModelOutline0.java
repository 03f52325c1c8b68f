package androidx.tracing;

import android.content.res.loader.ResourcesLoader;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.graphics.drawable.Drawable;
import android.view.inspector.InspectionCompanion;

import androidx.media3.ui.DefaultTimeBar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;

import java.util.List;

// Platform API calls kept in separate static helpers so that callers can guard them by API level.
public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static ResourcesLoader m() {
        // ResourcesLoader exists only from API 30, so callers must check the level before calling.
        return new ResourcesLoader();
    }

    public static Drawable m(AppBarLayout appBarLayout) {
        return appBarLayout.getForeground();
    }

    public static InspectionCompanion.UninitializedPropertyMapException m_2() {
        return new InspectionCompanion.UninitializedPropertyMapException();
    }

    public static void m_3() {
    }

    public static void m(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    public static void m(DefaultTimeBar defaultTimeBar, List list) {
        // Rects are in this view's own coordinates; edge swipes inside them are not taken as back
        // gestures, so the bar stays draggable near screen edges.
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }

    public static void m(AppBarLayout appBarLayout, boolean z) {
        appBarLayout.setKeyboardNavigationCluster(z);
    }

    public static void m(BottomAppBar bottomAppBar, int i) {
        // Shadow colours need API 28 and show only when the view casts an elevation shadow.
        bottomAppBar.setOutlineAmbientShadowColor(i);
    }

    public static void m$1(BottomAppBar bottomAppBar, int i) {
        bottomAppBar.setOutlineSpotShadowColor(i);
    }
}
