/*
 * Shows one store tab as a list of tones, chosen by mType. onCreateView inflates the layout and
 * finds the recycler view. onViewCreated shows a spinner, then checks for internet off the main
 * thread. With a connection it observes the shared StoreViewModel's unbought or bought tones and
 * builds a new StoreRecyclerViewAdapter on each emission. setActivity must run before the view is
 * created, because the result handlers use mActivity and mViewModel. The Shop tab also arms a
 * timeout that reports no connection if the spinner is still visible seven seconds later.
 */
package bralelix.renvivex.tonestore;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renvivex.bralelix.R;

import com.github.florent37.materialviewpager.header.MaterialViewPagerHeaderDecorator;
import com.github.ybq.android.spinkit.SpinKitView;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import bralelix.renvivex.Helpers.ConnectivityHelper;
import bralelix.renvivex.Helpers.MyTools;

import timber.log.Timber;

public class ShopTonesFragment extends Fragment {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Delay in milliseconds for checkIfStillLoadingAfterTimeout, so 7000 is seven seconds.
     */
    private static final int STORE_TIMEOUT = 7000;

    private static final int MOCK_ITEM_COUNT = 10;
    private static final boolean MOCK_GRID_LAYOUT = false;

    private RecyclerView mRecyclerView;
    /**
     * Defaults to Shop; StorePagerAdapter sets it before the fragment is attached, and
     * onViewCreated reads it to pick the list.
     */
    private ToneFragmentType mType = ToneFragmentType.Shop;
    /**
     * Null until setActivity runs; snack anchors and string lookups in the handlers go through it.
     */
    private StoreActivity mActivity;
    private StoreViewModel mViewModel;
    /**
     * Kept only so onDestroyView can dispose the pending check.
     */
    private Disposable mConnectivityCheck;


    /**
     * Shop and Purchased each match a branch in onViewCreated and change the adapter's header and
     * buy button; Upload matches neither branch.
     */
    enum ToneFragmentType {
        Shop,
        Purchased,
        Upload
    }

    public ShopTonesFragment() {
    }

    public ToneFragmentType getType() {
        return mType;
    }

    public void setType(ToneFragmentType mType) {
        this.mType = mType;
    }

    /**
     * ViewModelProviders.of scopes the view model to the activity, so every tab and StoreActivity
     * share one StoreViewModel and its lists.
     */
    public void setActivity(StoreActivity activity) {
        mActivity = activity;
        mViewModel = ViewModelProviders.of(mActivity).get(StoreViewModel.class);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.tone_home_layout, container,
                false
        );


        mRecyclerView = rootView.findViewById(R.id.tones_recycler_view);

        return rootView;
    }


    @Override
    @SuppressLint("CheckResult")
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The spinner's visibility doubles as the loading flag: GONE means a result or failure was
        // handled, which the timeout check reads.
        final SpinKitView loadingView = view.findViewById(R.id.loading_animation);
        loadingView.setVisibility(View.VISIBLE);


        // The connectivity check runs on the io scheduler. Its result is handled on the main
        // thread because the handler touches views; onDestroyView drops a result still pending.
        mConnectivityCheck = Single.fromCallable(() -> (ConnectivityHelper.hasActiveInternetConnection(getContext())))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(internet -> {
                    // Without a connection no list is observed, so this view stays empty until it
                    // is created again.
                    if (!internet) {
                        MyTools.showSnack(mActivity.getActivityView(), mActivity.getString(R.string.no_internet_string));
                        loadingView.setVisibility(View.GONE);
                    } else {
                        if (mType == ToneFragmentType.Shop) {
                            // The view lifecycle owner drops this observer when the view is
                            // destroyed; each emission replaces the adapter rather than updating
                            // it.
                            mViewModel.getUnBoughtTones().observe(getViewLifecycleOwner(), tones -> {
                                // A null or empty list only hides the spinner and leaves any
                                // earlier adapter in place.
                                if (tones == null || tones.isEmpty()) {
                                    loadingView.setVisibility(View.GONE);
                                    return;
                                }
                                StoreRecyclerViewAdapter adapter = new StoreRecyclerViewAdapter(tones, mType, mActivity);
                                mRecyclerView.setAdapter(adapter);
                                loadingView.setVisibility(View.GONE);
                            });
                        } else if (mType == ToneFragmentType.Purchased) {
                            mViewModel.getBoughtTones().observe(getViewLifecycleOwner(), tones -> {
                                Timber.d("accept: Received this many paid tones: %s", tones.size());
                                StoreRecyclerViewAdapter adapter = new StoreRecyclerViewAdapter(tones, mType, mActivity);
                                mRecyclerView.setAdapter(adapter);
                                loadingView.setVisibility(View.GONE);
                            });
                        }
                    }
                });

        // Set up immediately, before the connectivity result, so the recycler view is ready when
        // an adapter arrives.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setHasFixedSize(true);
        // MaterialViewPagerHeaderDecorator offsets the list so its first item starts below the
        // pager header.
        mRecyclerView.addItemDecoration(new MaterialViewPagerHeaderDecorator());


        // Only the Shop tab gets the timeout; the Purchased tab keeps its spinner until its list
        // arrives.
        if (mType == ToneFragmentType.Shop) {
            checkIfStillLoadingAfterTimeout(loadingView);
        }
    }

    @Override
    public void onDestroyView() {
        // onViewCreated always runs before onDestroyView, so the field is set here.
        mConnectivityCheck.dispose();
        super.onDestroyView();
    }

    /**
     * Posts to the main looper, the thread the list observers also run on, so the visibility read
     * reflects every result handled so far. Example: if the list arrives at 3 s, the spinner is
     * already GONE at 7 s and only a log line is written.
     */
    private void checkIfStillLoadingAfterTimeout(final SpinKitView loadingView) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            synchronized(this) {
                if (loadingView.getVisibility() != View.GONE) {
                    MyTools.showSnack(mActivity.getActivityView(), mActivity.getString(R.string.no_internet_string));
                    loadingView.setVisibility(View.GONE);
                } else {
                    Timber.d("No longer loading!");
                }
            }
        }, STORE_TIMEOUT);
    }
}
