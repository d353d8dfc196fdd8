package co.renvivex.bralelix;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

/**
 * A simple {@link Fragment} subclass: the welcome screen of the phone-home flow, with a button
 * that goes on to the sign-in screen.
 * Activities that contain this fragment must implement the
 * {@link PhoneHomeWelcomeFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class PhoneHomeWelcomeFragment extends Fragment {
    private Button mContinueButton;

    private OnFragmentInteractionListener mListener;

    public PhoneHomeWelcomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone_home_welcome, container, false);
        mContinueButton = view.findViewById(R.id.continue_button);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The clicked view is passed on, because the NavController is found from it.
        mContinueButton.setOnClickListener(view1 ->
                Navigation.findNavController(view1).navigate(R.id.action_phoneHomeWelcomeFragment_to_signInFragment));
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
