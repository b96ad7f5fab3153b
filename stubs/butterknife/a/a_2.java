// Thin stand-in: Butter Knife's DebouncingOnClickListener under its shrunk name.
package butterknife.a;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

public abstract class a_2 extends DebouncingOnClickListener {
    /** doClick */
    public abstract void a(View view);

    @Override
    public void doClick(View view) {
        a(view);
    }
}
