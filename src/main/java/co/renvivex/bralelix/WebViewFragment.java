package co.renvivex.bralelix;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.afollestad.materialdialogs.MaterialDialog;

import timber.log.Timber;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link WebViewFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link WebViewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WebViewFragment extends Fragment {
    private final String TAG = this.getClass().getSimpleName();
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Matched as a substring of any URL the web view is about to load. Do not pick values that
     * ordinary pages could contain.
     */
    public static final String ERROR = "erroroauth";
    public static final String SUCCESS = "success";

    private String mUriString;
    private String mParam2;

    private MaterialDialog dialog;
    private WebView mWebView;
    private WebViewClient mWebViewClient;

    private OnFragmentInteractionListener mListener;

    public WebViewFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment WebViewFragment.
     */
    public static WebViewFragment newInstance(String param1, String param2) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The start URL is read only under SignInFragment.URI. The values newInstance stores
            // under ARG_PARAM1 and ARG_PARAM2 are not read here.
            mUriString = getArguments().getString(SignInFragment.URI);
            Timber.d("onCreate: uri: " + mUriString);
        }

        // Created in onCreate and attached to the WebView in onViewCreated.
        mWebViewClient = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                // Closes the progress dialog when the first page has loaded, whatever address the
                // sign-in page redirected to on the way.
                dialog.dismiss();
            }

            // navigate on the success or error redirect
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // SUCCESS is tested before ERROR, so a URL containing both goes to the broadcast
                // screen. Returning true stops the WebView from loading the redirect itself.
                if (url.contains(SUCCESS)) {
                    NavController navController = Navigation.findNavController(view);
                    navController.navigate(R.id.action_webViewFragment_to_remoteBroadcastFragment, null, null, null);
                    return true;
                } else if ((url.contains(ERROR))) {
                    NavController navController = Navigation.findNavController(view);
                    navController.navigate(R.id.action_webViewFragment_to_signInFragment, null, null, null);
                    return true;
                }
                // Any other URL loads normally inside the WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }

        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The dialog is shown before loading starts, so it covers the first page load until
        // onPageFinished dismisses it.
        dialog = new MaterialDialog.Builder(getContext())
                .content(R.string.signing_in)
                .typeface(ResourcesCompat.getFont(getContext(), R.font.josefinsans_regular), ResourcesCompat.getFont(getContext(), R.font.josefinsans_regular))
                .contentColor(getResources().getColor(R.color.accent))
                .progress(true, 0)
                .progressIndeterminateStyle(false).build();
        dialog.show();

        mWebView = view.findViewById(R.id.webview);
        mWebView.setWebViewClient(mWebViewClient);
        // With no URL argument nothing loads, and the dialog is never dismissed.
        if (mUriString != null) {
            mWebView.loadUrl(mUriString);
        }

    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
