/*
 * Spinner selection listener whose two callbacks both do nothing, so selecting or clearing an item
 * has no effect.
 */
package bralelix.renvivex.controller;

import android.view.View;
import android.widget.AdapterView;

public class SpinnerItemClickListener implements AdapterView.OnItemSelectedListener {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }
}
