/*
 * Shows a bottom-sheet message with a title, body text and one button, all read from arguments
 * that newInstance sets. Tapping the button passes the integer code given at creation back to the
 * Listener, so one host can tell several tips apart, and then the sheet closes. onAttach resolves
 * the Listener from the parent fragment or the host context, and onDetach clears it.
 */
package red.lilu.app.locus;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class DialogFragmentTip extends BottomSheetDialogFragment {

    /**
     * Bundle keys shared by newInstance and onViewCreated; both sides must use the same names.
     */
    private static final String ARG_CODE = "code";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CONTENT = "content";
    private static final String ARG_BUTTON_TEXT = "button_text";

    public interface Listener {
        void onDialogFragmentTipButtonClick(int code);
    }

    private Listener mListener;

    /**
     * buttonText may be null, and then the layout's own button label is kept.
     */
    public static DialogFragmentTip newInstance(int code, String title, String content, String buttonText) {
        DialogFragmentTip dialogFragmentTip = new DialogFragmentTip();
        Bundle args = new Bundle();
        args.putInt(ARG_CODE, code);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CONTENT, content);
        args.putString(ARG_BUTTON_TEXT, buttonText);
        dialogFragmentTip.setArguments(args);
        return dialogFragmentTip;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_tip, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        // Without arguments the view keeps its layout defaults and the button gets no click
        // handler.
        if (arguments == null) {
            return;
        }

        TextView title = view.findViewById(R.id.title);
        title.setText(arguments.getString(ARG_TITLE));
        TextView content = view.findViewById(R.id.content);
        content.setText(arguments.getString(ARG_CONTENT));
        Button button = view.findViewById(R.id.buttonUnderstand);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is read from the arguments at click time, so newInstance(3, ...) makes
                // the listener receive 3.
                mListener.onDialogFragmentTipButtonClick(arguments.getInt(ARG_CODE));
                dismiss();
            }
        });
        // Any non-null text replaces the label, including an empty string; only null keeps the
        // default.
        if (arguments.getString(ARG_BUTTON_TEXT) != null) {
            button.setText(arguments.getString(ARG_BUTTON_TEXT));
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Fragment parent = getParentFragment();
        if (parent != null) {
            mListener = (Listener) parent;
        } else {
            mListener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

}
