/*
 * Lets the user edit a name in a bottom sheet. The current name from the arguments fills a text
 * field, and the OK button reports the edited text together with the original name to the Listener
 * before closing. onAttach takes the Listener from the parent fragment if there is one, else from
 * the host context, and onDetach drops it.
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

public class DialogFragmentUserName extends BottomSheetDialogFragment {

    public interface Listener {
        void onDialogFragmentNameChange(String nameNew, String nameBefore);
    }

    private Listener listener;

    /**
     * The system needs a public no-argument constructor to recreate the fragment, so the name is
     * passed through newInstance arguments instead.
     */
    public DialogFragmentUserName() {
    }

    public static DialogFragmentUserName newInstance(String name) {
        DialogFragmentUserName dialogFragmentUserName = new DialogFragmentUserName();
        Bundle args = new Bundle();
        args.putString("name", name);
        dialogFragmentUserName.setArguments(args);
        return dialogFragmentUserName;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Fragment parent = getParentFragment();
        if (parent != null) {
            listener = (Listener) parent;
        } else {
            listener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_user_name, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Declared final so the click handler can send it back as the previous value.
        final String nameBefore = arguments.getString("name");

        final TextInputLayout layout_name = view.findViewById(R.id.layout_name);
        // The layout must contain an EditText, because getEditText is used here without a null
        // check.
        layout_name.getEditText().setText(nameBefore);

        view.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable editable = layout_name.getEditText().getText();
                // An empty field leaves the dialog open and sends nothing. Only the length is
                // checked, so whitespace such as "  " still gets through.
                if (editable.length() == 0) {
                    return;
                }
                // The new name is sent even when it equals nameBefore; the receiver decides
                // whether anything changed.
                listener.onDialogFragmentNameChange(editable.toString(), nameBefore);
                dismiss();
            }
        });
    }

}
