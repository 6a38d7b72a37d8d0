/*
 * Hosts FaqFragment under an action bar with Up enabled, titled with the FAQ string.
 */
package net.norrelia.app;

import android.os.Bundle;

import net.norrelia.app.ui.faq.FaqFragment;

public class FaqActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(R.string.faq);

        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, and replacing it again would discard that restored instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, FaqFragment.newInstance())
                    .commitNow();
        }
    }

}
