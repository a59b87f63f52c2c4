/*
 * Bottom sheet with one text field and a join button. A tap passes the entered group code to the
 * host and closes the sheet, but does nothing while the field is empty. The host is the parent
 * fragment when there is one, otherwise the activity; it is bound in onAttach and released in
 * onDetach.
 */
package red.lilu.app.locus;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Sheet for joining a group by its code; the host receives the code as typed.
 */
public class DialogFragmentGroup extends BottomSheetDialogFragment {

    public interface Listener {
        void onDialogFragmentGroupJoin(String id);
    }

    private Listener listener;

    public static DialogFragmentGroup newInstance() {
        DialogFragmentGroup dialogFragmentGroup = new DialogFragmentGroup();
        Bundle args = new Bundle();
        dialogFragmentGroup.setArguments(args);
        return dialogFragmentGroup;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Fragment parent = getParentFragment();
        if (parent != null) {
            // Throws ClassCastException when the parent fragment does not implement Listener; with
            // no parent, the activity must implement it instead.
            listener = (Listener) parent;
        } else {
            listener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        // Released so the detached sheet holds no reference to its host.
        listener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_group, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Final so the click handler below can read it.
        final TextInputLayout layout_code = view.findViewById(R.id.layout_code);

        view.findViewById(R.id.button_join).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at tap time, not when the view is built, so it reflects what
                // the user typed.
                Editable editable = layout_code.getEditText().getText();
                // An empty code keeps the sheet open and reports nothing.
                if (editable.length() == 0) {
                    return;
                }
                // Only emptiness is checked, so a code made of spaces is passed on untrimmed,
                // exactly as typed.
                listener.onDialogFragmentGroupJoin(editable.toString());
                dismiss();
            }
        });
    }

}
