// Stand-in for ernestoyaquello.com.verticalstepperform.interfaces.VerticalStepperForm (0.9 API): what the
// form asks of its host.
package ernestoyaquello.com.verticalstepperform.interfaces;

import android.view.View;

public interface VerticalStepperForm {

    /** Called once per step when the form is built. */
    View createStepContentView(int stepNumber);

    /** Called each time a step is opened. */
    void onStepOpening(int stepNumber);

    /** Called by the submit button. */
    void sendData();
}
