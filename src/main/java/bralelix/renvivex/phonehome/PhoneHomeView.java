/*
 * Root view of the phone-home screen: it inflates the activity_phone_home layout into itself and
 * exposes the toolbar found there under my_toolbar.
 */
package bralelix.renvivex.phonehome;

import android.content.Context;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import co.renvivex.bralelix.R;

public class PhoneHomeView extends ConstraintLayout {

    private Toolbar mToolbar;

    public PhoneHomeView(Context context) {
        super(context);

        inflate(context, R.layout.activity_phone_home, this);

        mToolbar = findViewById(R.id.my_toolbar);
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }
}
