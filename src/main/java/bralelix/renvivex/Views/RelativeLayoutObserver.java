/*
 * A RelativeLayout subclass that acts as an Observer and shows MainService's enable state on a
 * floating text button found inside a status panel it is given. setupEnvironment must run first,
 * because it finds the button and sizes it, and refreshTextAndIcon writes to that button. A change
 * notification from any Observable just calls refreshTextAndIcon, which reads the shared
 * MainService.isEnabled state rather than the notification's argument.
 */
package bralelix.renvivex.Views;

import android.content.Context;
import android.widget.RelativeLayout;

import co.renvivex.bralelix.R;

import java.util.Observable;
import java.util.Observer;

import ru.dimorinny.floatingtextbutton.FloatingTextButton;

import bralelix.renvivex.MainService;
import bralelix.renvivex.model.EnableObservable;

import timber.log.Timber;

public class RelativeLayoutObserver extends RelativeLayout implements Observer
{
    /**
     * Null until setupEnvironment runs.
     */
    private FloatingTextButton mStatusText;

    /**
     * Set only by the two-argument constructor, and setupEnvironment searches this panel, so
     * setupEnvironment needs an instance built with that constructor.
     */
    private RelativeLayout statusPanel = null;

    // Tag for the log files
    private static final String TAG = "StatusFragment2";

    // Define the Alpha of the status text
    public static final int STATUS_ALPHA = 175; // (0 = transparent, 255 = Opaque)

    public RelativeLayoutObserver(Context context)
    {
        super(context);
    }

    public RelativeLayoutObserver(RelativeLayout statusPanel, Context context)
    {
        super(context);
        this.statusPanel = statusPanel;
    }

    public FloatingTextButton getTextButton()
    {
        return mStatusText;
    }

    public void setupEnvironment()
    {
        // Get a handle to the TV that displays the current status
        mStatusText = statusPanel.findViewById(R.id.statusText);
        mStatusText.setTitleSize(12);
        mStatusText.setHorizontalPadding(20);
        mStatusText.setVerticalPadding(8);
    }

    @Override
    public void update(Observable o, Object arg)
    {
         // Both arguments are ignored, and the current state is read again from MainService.
         refreshTextAndIcon();
    }

    public void refreshTextAndIcon()
    {
        if(MainService.isEnabled != null)
        {
            // Each known state sets the title, the title colour and the background. Searching
            // shares the disabled background and differs only in its title. A state outside these
            // three leaves the button as it was.
            if (MainService.isEnabled.getState() == EnableObservable.SONOFYSTATE.enabled)
            {
                Timber.d("Showing enabled");
                mStatusText.setTitle( getContext().getString(R.string.Enabled));
                mStatusText.setTitleColor(getResources().getColor(R.color.accent));
                mStatusText.setBackgroundColor(getResources().getColor(R.color.enable));
            }
            else if(MainService.isEnabled.getState() == EnableObservable.SONOFYSTATE.disabled)
            {
                Timber.d( "Showing disabled");
                mStatusText.setTitle( getContext().getString(R.string.Disabled));
                mStatusText.setTitleColor(getResources().getColor(R.color.accent));
                mStatusText.setBackgroundColor(getResources().getColor(R.color.disable));
            }
            else if ( MainService.isEnabled.getState() == EnableObservable.SONOFYSTATE.searching )
            {
                Timber.d( "Showing searching");
                mStatusText.setTitle( getContext().getString(R.string.Searching));
                mStatusText.setTitleColor(getResources().getColor(R.color.accent));
                mStatusText.setBackgroundColor(getResources().getColor(R.color.disable));
            }
        }
        else
        {
            // With no shared state object, the button keeps its previous look and only an error is
            // logged.
            Timber.e("Listener is null!!");
        }
    }
}
