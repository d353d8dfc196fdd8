/*
 * Inflates the notification settings layout into itself and gives other code access to its stepper
 * form and toolbar parts through getters; it holds no other state.
 */
package bralelix.renvivex.Views;

import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.renvivex.bralelix.R;

import ernestoyaquello.com.verticalstepperform.VerticalStepperFormLayout;

public class SettingsView extends RelativeLayout {

    private VerticalStepperFormLayout mStepperForm;
    private Toolbar mToolbar;
    private ImageView mToolbarIcon;
    private TextView mToolbarTitle;

    public SettingsView(AppCompatActivity context) {
        super(context);

        // With this view as root, the inflated layout becomes its children, which is why
        // findViewById below finds them.
        inflate(context, R.layout.notification_settings, this);

        mStepperForm = findViewById(R.id.vertical_stepper_form);
        mToolbar = findViewById(R.id.my_toolbar);
        mToolbarIcon = findViewById(R.id.toolbar_icon);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        // Title text sits at the vertical centre; other toolbar styling comes from the layout.
        mToolbarTitle.setGravity(Gravity.CENTER_VERTICAL);
    }

    public VerticalStepperFormLayout getStepperForm() {
        return mStepperForm;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public TextView getToolbarTitle() {
        return mToolbarTitle;
    }

    public ImageView getToolbarIcon() {
        return mToolbarIcon;
    }
}
