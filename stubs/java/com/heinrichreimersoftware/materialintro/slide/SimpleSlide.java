// Stand-in for com.heinrichreimersoftware.materialintro.slide.SimpleSlide, in the shape the app uses: the
// slide's fragment is the nested SimpleSlide.Fragment (an AndroidX Fragment) with a view-created
// listener and access to its image view. The fragment inflates the slide's layout and fills the views
// named mi_title, mi_description and mi_image, looked up by name in the app's package.
package com.heinrichreimersoftware.materialintro.slide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

/**
 * Builder collects resource ids, and build() puts title, description, image and layout into the
 * new fragment's arguments while the slide keeps the two background colours. The fragment inflates
 * that layout, fills the views it finds by name, and hides each one whose id is 0. After the view
 * is created, it passes the title id to its listener.
 */
public class SimpleSlide implements Slide {

    private static final String ARG_TITLE = "title";
    private static final String ARG_DESCRIPTION = "description";
    private static final String ARG_IMAGE = "image";
    private static final String ARG_LAYOUT = "layout";

    private final Fragment mFragment;
    private final int mBackground;
    private final int mBackgroundDark;

    private SimpleSlide(Builder builder) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, builder.title);
        args.putInt(ARG_DESCRIPTION, builder.description);
        args.putInt(ARG_IMAGE, builder.image);
        args.putInt(ARG_LAYOUT, builder.layout);
        mFragment = new Fragment();
        mFragment.setArguments(args);
        mBackground = builder.background;
        mBackgroundDark = builder.backgroundDark;
    }

    @Override
    public Fragment getFragment() {
        return mFragment;
    }

    @Override
    public int getBackground() {
        return mBackground;
    }

    @Override
    public int getBackgroundDark() {
        return mBackgroundDark;
    }

    public static class Builder {
        private int title;
        private int description;
        private int image;
        private int layout;
        private int background;
        private int backgroundDark;

        public Builder title(@StringRes int title) {
            this.title = title;
            return this;
        }

        public Builder description(@StringRes int description) {
            this.description = description;
            return this;
        }

        public Builder image(@DrawableRes int image) {
            this.image = image;
            return this;
        }

        public Builder layout(@LayoutRes int layout) {
            this.layout = layout;
            return this;
        }

        public Builder background(@ColorRes int background) {
            this.background = background;
            return this;
        }

        public Builder backgroundDark(@ColorRes int backgroundDark) {
            this.backgroundDark = backgroundDark;
            return this;
        }

        public SimpleSlide build() {
            // Unlike the library, whose builder falls back to its own default layout, this stub
            // needs a layout: build() throws while layout is 0.
            if (layout == 0) {
                throw new IllegalArgumentException("A slide layout is required");
            }
            return new SimpleSlide(this);
        }
    }

    public static class Fragment extends androidx.fragment.app.Fragment {

        public interface OnViewCreatedListener {
            void onViewCreated(@StringRes int titleRes);
        }

        private OnViewCreatedListener mListener;
        private ImageView mImageView;

        public Fragment() {
        }

        public void setListener(OnViewCreatedListener listener) {
            mListener = listener;
        }

        /** The image view of the slide's latest view, or null before the first one is created. */
        public ImageView getmImageView() {
            return mImageView;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            Bundle args = requireArguments();
            View view = inflater.inflate(args.getInt(ARG_LAYOUT), container, false);
            TextView title = view.findViewById(id("mi_title"));
            TextView description = view.findViewById(id("mi_description"));
            mImageView = view.findViewById(id("mi_image"));
            int titleRes = args.getInt(ARG_TITLE);
            int descriptionRes = args.getInt(ARG_DESCRIPTION);
            int imageRes = args.getInt(ARG_IMAGE);
            if (title != null) {
                title.setText(titleRes != 0 ? getString(titleRes) : null);
                title.setVisibility(titleRes != 0 ? View.VISIBLE : View.GONE);
            }
            if (description != null) {
                description.setText(descriptionRes != 0 ? getString(descriptionRes) : null);
                description.setVisibility(descriptionRes != 0 ? View.VISIBLE : View.GONE);
            }
            if (mImageView != null) {
                if (imageRes != 0) {
                    mImageView.setImageResource(imageRes);
                }
                mImageView.setVisibility(imageRes != 0 ? View.VISIBLE : View.GONE);
            }
            return view;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            if (mListener != null) {
                mListener.onViewCreated(requireArguments().getInt(ARG_TITLE));
            }
        }

        private int id(String name) {
            return getResources().getIdentifier(name, "id", requireContext().getPackageName());
        }
    }
}
