/*
 * Bottom sheet offering four menu entries; tapping any of them forwards the tapped view's id to
 * the host and closes the sheet. The host is found in onAttach, the parent fragment first and
 * otherwise the activity. It is dropped again in onDetach, so clicks reach it only while the sheet
 * is attached.
 */
package red.lilu.app.locus;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Function menu sheet (app info, offline map, group, tracks and places); the host receives the
 * clicked view's id.
 */
public class DialogFragmentFunction extends BottomSheetDialogFragment {

    public interface Listener {
        void onDialogFragmentFunctionClick(int id);
    }

    private Listener mListener;

    public static DialogFragmentFunction newInstance() {
        DialogFragmentFunction dialogFragmentFunction = new DialogFragmentFunction();
        // The arguments bundle stays empty, and the sheet reads no arguments.
        Bundle args = new Bundle();
        dialogFragmentFunction.setArguments(args);
        return dialogFragmentFunction;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_function, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Each entry gets its own ClickListener, but all of them behave the same way, because the
        // id of the clicked view is what tells the entries apart.
        view.findViewById(R.id.textViewAppInfo).setOnClickListener(new ClickListener());
        view.findViewById(R.id.layoutOfflineMap).setOnClickListener(new ClickListener());
        view.findViewById(R.id.layoutGroup).setOnClickListener(new ClickListener());
        view.findViewById(R.id.layoutTrackPlace).setOnClickListener(new ClickListener());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Fragment parent = getParentFragment();
        if (parent != null) {
            // The cast throws ClassCastException if the host does not implement Listener, so a
            // wrong host fails at attach time rather than on the first click.
            mListener = (Listener) parent;
        } else {
            mListener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        // Cleared so the sheet keeps no reference to a host that is going away.
        mListener = null;
        super.onDetach();
    }

    class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The host matches the value against R.id.textViewAppInfo, R.id.layoutOfflineMap,
            // R.id.layoutGroup or R.id.layoutTrackPlace.
            mListener.onDialogFragmentFunctionClick(v.getId());
            // Dismissed after reporting, so one tap triggers one action.
            dismiss();
        }
    }
}
