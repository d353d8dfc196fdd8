/*
 * Shows the phone-home screen: onCreate builds a PhoneHomeView in code, installs its toolbar as
 * the action bar with an up arrow, and makes that view the content. It hosts four fragment types
 * whose listener interfaces all declare the same onFragmentInteraction(Uri) method, so the single
 * empty override satisfies all of them.
 */
package bralelix.renvivex.phonehome;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.renvivex.bralelix.PhoneHomeWelcomeFragment;
import co.renvivex.bralelix.RemoteBroadcastFragment;
import co.renvivex.bralelix.SignInFragment;
import co.renvivex.bralelix.WebViewFragment;

public class PhoneHomeActivity extends AppCompatActivity implements
        SignInFragment.OnFragmentInteractionListener,
        WebViewFragment.OnFragmentInteractionListener,
        RemoteBroadcastFragment.OnFragmentInteractionListener,
        PhoneHomeWelcomeFragment.OnFragmentInteractionListener {

    private PhoneHomeView mPhoneHomeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPhoneHomeView = new PhoneHomeView(this);
        Toolbar toolbar = mPhoneHomeView.getToolbar();
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Must follow setSupportActionBar, because only after that call does the returned action
        // bar wrap this toolbar.
        setupToolbar(getSupportActionBar());
        setContentView(mPhoneHomeView);
    }

    /**
     * Adds no new-task flag, so the context passed in is expected to be an activity.
     */
    public static void launchActivity(Context context) {
        context.startActivity(new Intent(context, PhoneHomeActivity.class));
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    private void setupToolbar(ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); // shows the up arrow
        }
    }

    /**
     * Back closes this activity directly instead of going through the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

}
