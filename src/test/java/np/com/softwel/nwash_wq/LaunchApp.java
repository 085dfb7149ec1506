/*
 * Builds the chosen activity under Robolectric with native graphics, lays its window out at 1080 x
 * 1920 and prints the view tree, optionally drawing it into a PNG. launch picks the activity
 * class, sizes the decor view and calls dump, which walks the tree depth-first, indenting two
 * spaces per level.
 */
package np.com.softwel.nwash_wq;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: "starts" the app under Robolectric and prints what its first screen shows.
 * Its name keeps it out of a plain `mvn test`; run it with
 *   mvn -q test -Dtest=LaunchApp [-Dactivity=fully.qualified.Activity] [-Dscreenshot=target/screen.png]
 * Without -Dactivity it starts the MAIN/LAUNCHER activity of src/main/AndroidManifest.xml.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // An empty activity property means none was given on the command line.
        String cls = System.getProperty("activity", "");
        if (cls.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // The launcher activity is found by resolving MAIN plus LAUNCHER within this package;
            // the first match is used.
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
            cls = found.get(0).activityInfo.name;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(cls);
        // setup runs the activity up to resumed; visible attaches its window, so the decor view
        // can be measured and drawn.
        Activity a = Robolectric.buildActivity(c).setup().visible().get();
        View root = a.getWindow().getDecorView();
        // Exact specs force a size of 1080 x 1920; without measure and layout, every view would
        // report 0 x 0 in the dump.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("=== " + cls + " title=\"" + a.getTitle() + "\"");
        dump(root, "");
        String shot = System.getProperty("screenshot", "");
        if (!shot.isEmpty()) {
            // The bitmap takes the laid-out root size, 1080 x 1920, in ARGB.
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            try (FileOutputStream out = new FileOutputStream(shot)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("=== screenshot written to " + shot);
        }
    }

    private static void dump(View v, String indent) {
        String id = "";
        // getResourceEntryName throws for ids that have no entry name; such a view is printed
        // without an id.
        try { if (v.getId() != View.NO_ID && v.getId() != 0) id = " #" + v.getResources().getResourceEntryName(v.getId()); } catch (Exception ignored) { }
        // Buttons and edit texts are TextView subclasses, so their text is printed too.
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text
                + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)") + " [" + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
