// Thin stand-in: Butter Knife 8.2.1's butterknife.internal.Finder under its shrunk name; wraps the
// real one (an enum) and hands the work on to it.
package butterknife.a;

import android.view.View;

import butterknife.internal.Finder;

public final class b_2 {
    private final Finder finder;

    public b_2(Finder finder) {
        this.finder = finder;
    }

    /** findRequiredView */
    public View a(Object source, int id, String who) {
        return finder.findRequiredView(source, id, who);
    }

    /** castView */
    public <T> T a(View view, int id, String who, Class<T> cls) {
        return finder.castView(view, id, who, cls);
    }

    /** findRequiredViewAsType */
    public <T> T a(Object source, int id, String who, Class<T> cls) {
        return finder.findRequiredViewAsType(source, id, who, cls);
    }
}
