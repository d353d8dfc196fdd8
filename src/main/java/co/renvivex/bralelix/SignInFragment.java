package co.renvivex.bralelix;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.bumptech.glide.Glide;

import ru.dimorinny.floatingtextbutton.FloatingTextButton;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Views.BezelImageView;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SignInFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SignInFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SignInFragment extends Fragment {
    /**
     * Image shown on the sign-in screen, loaded by Glide in onViewCreated.
     */
    public static final String PHONE_HOME_IMG = bralelix.renvivex.Helpers.Constants.backendUrl("https://storage.googleapis.com/example-project.appspot.com/images/ET_cartoon.png");

    /**
     * Argument key for the URL handed to WebViewFragment, which reads it in its onCreate.
     */
    public static final String URI = "URI";

    private FloatingTextButton mSignInButton;
    private BezelImageView mPhoneHomeImage;

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public SignInFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SignInFragment.
     */
    public static SignInFragment newInstance(String param1, String param2) {
        SignInFragment fragment = new SignInFragment();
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
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_signin_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mSignInButton = view.findViewById(R.id.sign_in_button);
        mPhoneHomeImage = view.findViewById(R.id.phone_home_image);
        // Passes the clicked view on, because signIn uses it to find the NavController.
        mSignInButton.setOnClickListener(view1 -> signIn(view1));
        Glide.with(getContext()).load(PHONE_HOME_IMG).into(mPhoneHomeImage);
    }

    private void signIn(View view) {

        Bundle args = new Bundle();
        // The account name travels as the OAuth state value, so it comes back on the redirect.
        String accountName = Database.getInstance(getContext()).getSetting().getAccountName();
        // The account name is URI-encoded so spaces or '&' cannot break the query string. The
        // redirect_uri value is already percent-encoded.
        final String sonosAuth= System.getProperty("renvivex.sonos.signin.url", "https://api.sonos.com/login/v3/oauth") + "?client_id=YOUR_SONOS_CLIENT_ID&response_type=code&state=" + Uri.encode(accountName) + "&scope=playback-control-all&redirect_uri=https%3A%2F%2Fcloud.roomcast.example%2Foauth2redirect";
        args.putString(URI, sonosAuth);
        // The web view screen loads this URL from its arguments.
        Navigation.findNavController(view).navigate(R.id.action_signInFragment_to_webViewFragment, args, null, null);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails immediately.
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
