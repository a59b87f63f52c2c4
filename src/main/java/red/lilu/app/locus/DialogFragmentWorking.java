/*
 * Displays a bottom sheet with one text view showing a status message passed to newInstance. It
 * has no listener and no buttons, and it reports nothing back to its host.
 */
package red.lilu.app.locus;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class DialogFragmentWorking extends BottomSheetDialogFragment {

    public static DialogFragmentWorking newInstance(String text) {
        DialogFragmentWorking dialogFragmentWorking = new DialogFragmentWorking();
        Bundle args = new Bundle();
        args.putString("text", text);
        dialogFragmentWorking.setArguments(args);
        return dialogFragmentWorking;
    }

    /**
     * These lifecycle overrides only delegate to the superclass, because this sheet keeps no
     * listener.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_working, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        Bundle arguments = getArguments();
        // text must not be null, or isEmpty below throws, so newInstance needs a non-null string.
        String text = arguments.getString("text");
        TextView view_text = view.findViewById(R.id.view_text);
        // An empty string keeps the text the layout defines.
        if (!text.isEmpty()) {
            view_text.setText(text);
        }

    }
}
