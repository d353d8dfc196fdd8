/*
 * Builds a themed dialog from the listen layout on a transparent window and hands its list of
 * noticed notifications, waiting spinner, instruction text and search bar to callers through
 * getters; filling them is left to the caller.
 */
package bralelix.renvivex.Views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renvivex.bralelix.R;

import com.github.ybq.android.spinkit.SpinKitView;

/**
 * @description
 * Creates styling for listening dialog
 * Listening dialog displays notifications being listened for
 */
public class ListeningDialog extends AppCompatDialog {
    private SearchView mSearchView;
    private final RecyclerView mNoticedNotifications;
    private final SpinKitView mWaitingAnimation;
    private final TextView mInstructions;

    public ListeningDialog(Context context, int themeResId) {
        super(context, themeResId);
        // The content view must be set before the findViewById calls, because they search this
        // layout.
        setContentView(R.layout.listen_layout);

        // for making background transparent
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mNoticedNotifications = findViewById(R.id.noticed_listView);
        mWaitingAnimation = findViewById(R.id.spin_kit);
        mInstructions = findViewById(R.id.instructions);
        mSearchView = findViewById(R.id.searchBar);

        // The list gets a vertical layout manager here, so callers only need to attach an adapter.
        mNoticedNotifications.setLayoutManager(new LinearLayoutManager(context));

        // Tapping either the header or the footer area closes the dialog with a plain dismiss.
        findViewById(R.id.header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        findViewById(R.id.footer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public SpinKitView getmWaitingAnimation() {
        return mWaitingAnimation;
    }

    public RecyclerView getNoticedNotifications() {
        return mNoticedNotifications;
    }

    public TextView getInstructions() {
        return mInstructions;
    }

    public SearchView getSearchView() {
        return mSearchView;
    }
}
