/*
 * Shows a three-slide onboarding intro, then hands control to SplashActivity. Each slide's
 * fragment reports back through onViewCreated once its ImageView exists, and that callback uses
 * the title resource to pick the slide and load its remote image through Glide from cache only,
 * with a bundled drawable as the fallback. Page changes are only logged. Leaving through the
 * finish action runs finishIfNeeded, which starts SplashActivity with an origin extra. A
 * storage-permission result either enables finishing or shows a snackbar whose retry asks again.
 */
package bralelix.renvivex;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import co.renvivex.bralelix.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;

import bralelix.renvivex.Helpers.Constants;
import bralelix.renvivex.Helpers.MyTools;

import timber.log.Timber;

/**
 * Implements the slide fragment's view-created callback so each slide's image can be replaced
 * after its ImageView has been inflated.
 */
public class MaterialIntroActivity extends IntroActivity implements SimpleSlide.Fragment.OnViewCreatedListener {


    /**
     * Extra key and value put on the SplashActivity intent so that screen can tell it was launched
     * from this intro.
     */
    public static final String ORIGIN_EXTRA = "Origin";
    public static final String INTRO_ACTIVITY_ORIGIN = "IntroActivity";
    private static final String TAG = "MaterialIntroActivity";
    private static boolean alreadyAsked = false;
    /**
     * Slides are kept in fields because onViewCreated needs each slide's fragment to reach its
     * ImageView.
     */
    private SimpleSlide mFirstSlide;
    private SimpleSlide mSecondSlide;
    private SimpleSlide mThirdSlide;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setFullscreen(true);
        super.onCreate(savedInstanceState);
        // Finish is shown and skip is hidden, so leaving through the intro's own controls goes
        // through finishIfNeeded.
        setFinishEnabled(true);
        setSkipEnabled(false);


        // On API 23 and above the first slide uses a different description; for example, on SDK 26
        // it shows description_1_api_23, and on SDK 21 it shows description_1.
        int version = Build.VERSION.SDK_INT;
        mFirstSlide = new SimpleSlide.Builder()
                .title(R.string.title_1)
                .description(version >= Build.VERSION_CODES.M ? R.string.description_1_api_23 : R.string.description_1)
                .image(R.drawable.slide2)
                .layout(R.layout.slide_layout)
                .background(R.color.background_1)
                .backgroundDark(R.color.background_dark_1)
                .build();

        addSlide(mFirstSlide);
        // The listener is attached right after the slide is added; onViewCreated tells the slides
        // apart only by title, so the three titles must stay distinct.
        mFirstSlide.getFragment().setListener(this);


        // The second slide reuses the slide2 drawable that the first slide has as its bundled
        // image.
        mSecondSlide = new SimpleSlide.Builder()
                .title(R.string.title_2)
                .description(R.string.description_2)
                .layout(R.layout.slide_layout)
                .image(R.drawable.slide2)
                .background(R.color.background_2)
                .backgroundDark(R.color.background_dark_2)
                .build();
        addSlide(mSecondSlide);
        mSecondSlide.getFragment().setListener(this);


        mThirdSlide = new SimpleSlide.Builder()
                .title(R.string.title_3)
                .description(R.string.description_3)
                .image(R.drawable.slide3)
                .layout(R.layout.slide_layout)
                .background(R.color.background_3)
                .backgroundDark(R.color.background_dark_3)
                .build();

        addSlide(mThirdSlide);
        mThirdSlide.getFragment().setListener(this);

        // Only onPageSelected does anything, and that is logging.
        addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        Timber.d("On position " + position);
                        // Positions 0, 1 and 2 match the order in which the three slides were
                        // added.
                        switch (position) {
                            case 0:
                                Timber.d("On position zero");
                                break;
                            case 1:
                                Timber.d("On position one");
                                break;
                            case 2:
                                Timber.d("On position two");
                                break;
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });


    }

    /**
     * Asks only when read access is not yet granted; the answer comes back to
     * onRequestPermissionsResult under the same request code.
     */
    private void externalStoragePerm() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    Constants.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Timber.d("ON resume called");

    }

    @Override
    protected void finishIfNeeded() {
        Timber.d("I RECEIVED FINISH");
        Intent splashScreenIntent = new Intent(getApplicationContext(), SplashActivity.class);
        splashScreenIntent.putExtra(ORIGIN_EXTRA, INTRO_ACTIVITY_ORIGIN);
        startActivity(splashScreenIntent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The SMS request is accepted and ignored; only the storage request is acted on.
        switch (requestCode) {
            case Constants.MY_PERMISSIONS_REQUEST_RCV_SMS:
                break;
            case Constants.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                // An empty grantResults array, as from an interrupted request, is treated like a
                // denial and shows the retry snackbar.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setFinishEnabled(true);


                } else {
                    // The snackbar's retry action calls externalStoragePerm again, which asks only
                    // if access is still missing.
                    MyTools.showSnackWithAction(findViewById(android.R.id.content), getString(R.string.save_tones_snack), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            externalStoragePerm();
                        }
                    }, getString(R.string.retry));

                }
                break;
        }
    }

    @Override
    public void onViewCreated(@StringRes int titleRes) {
        switch (titleRes) {
            case R.string.title_1:
                // CENTER_INSIDE scales the image down to fit without cropping or enlarging it.
                mFirstSlide.getFragment().getmImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                RequestOptions requestOptions1 = new RequestOptions();
                requestOptions1.diskCacheStrategy(DiskCacheStrategy.ALL);
                requestOptions1.error(R.drawable.slide2);
                // With onlyRetrieveFromCache, no network fetch is made, so the remote picture
                // appears only if Glide already has it cached; otherwise the error drawable slide2
                // is shown.
                requestOptions1.onlyRetrieveFromCache(true);

                // This request is bound to the slide fragment's lifecycle, while the other two
                // slides bind theirs to the application context.
                Glide.with(mFirstSlide.getFragment())
                        .load(Constants.INTRO_SLIDES_URL + "slide1.png")
                        .apply(requestOptions1)
                        .into(mFirstSlide.getFragment().getmImageView());
                break;
            case R.string.title_2:
                mSecondSlide.getFragment().getmImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                RequestOptions requestOptions2 = new RequestOptions();
                requestOptions2.diskCacheStrategy(DiskCacheStrategy.ALL);
                requestOptions2.onlyRetrieveFromCache(true);
                requestOptions2.error(R.drawable.slide2);
                // The URL is INTRO_SLIDES_URL followed by not_broadcast_gif.gif; like the first
                // slide, it reads only from the cache.
                Glide.with(getApplicationContext())
                        .load(Constants.INTRO_SLIDES_URL + "not_broadcast_gif.gif")
                        .apply(requestOptions2)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e,
                                                        Object model,
                                                        Target<Drawable> target,
                                                        boolean isFirstResource) {
                                // On failure, the view is resized to full width with wrapped
                                // height and FIT_CENTER, so the fallback slide2 image fills the
                                // slide's width.
                                Timber.e("onException: " + e.toString());
                                mSecondSlide.getFragment().getmImageView().setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                mSecondSlide.getFragment().getmImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);

                                // Returning false lets Glide carry on and set the error drawable
                                // into the ImageView.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource,
                                                           Object model,
                                                           Target<Drawable> target,
                                                           DataSource dataSource,
                                                           boolean isFirstResource) {
                                Timber.d("onResourceReady: 2 " + dataSource.toString());
                                // Returning false lets Glide set the loaded drawable into the
                                // ImageView itself.
                                return false;
                            }
                        })
                        .into(mSecondSlide.getFragment().getmImageView());
                break;
            case R.string.title_3:
                // The third slide follows the same cache-only pattern, using not_settings.gif and
                // falling back to slide3.
                mThirdSlide.getFragment().getmImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                RequestOptions requestOptions3 = new RequestOptions();
                requestOptions3.diskCacheStrategy(DiskCacheStrategy.ALL);
                requestOptions3.error(R.drawable.slide3);
                requestOptions3.onlyRetrieveFromCache(true);

                Glide.with(getApplicationContext())
                        .load(Constants.INTRO_SLIDES_URL + "not_settings.gif")
                        .apply(requestOptions3)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e,
                                                        Object model,
                                                        Target<Drawable> target,
                                                        boolean isFirstResource) {
                                // As with the second slide, a failed load widens the view and
                                // switches to FIT_CENTER before Glide shows the slide3 fallback.
                                Timber.e("onException: " + e.toString());
                                mThirdSlide.getFragment().getmImageView().setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                mThirdSlide.getFragment().getmImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);

                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource,
                                                           Object model,
                                                           Target<Drawable> target,
                                                           DataSource dataSource,
                                                           boolean isFirstResource) {
                                Timber.d("onResourceReady: 3 " + dataSource.toString());
                                return false;
                            }
                        }).into(mThirdSlide.getFragment().getmImageView());
        }
    }
}
