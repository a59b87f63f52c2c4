/*
 * Offers a bottom sheet with two map buttons and passes the tapped button's view id to a Listener,
 * then dismisses the sheet. onAttach resolves the Listener from the parent fragment if there is
 * one, otherwise from the host context, and onDetach clears it.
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

public class DialogFragmentOfflineMap extends BottomSheetDialogFragment {

    public interface Listener {
        void onDialogFragmentOfflineMapClick(int type);
    }

    private Listener mListener;

    public static DialogFragmentOfflineMap newInstance() {
        DialogFragmentOfflineMap dialogFragmentOfflineMap = new DialogFragmentOfflineMap();
        Bundle args = new Bundle();
        dialogFragmentOfflineMap.setArguments(args);
        return dialogFragmentOfflineMap;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_offline_map, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        view.findViewById(R.id.button_google_cn_satellite).setOnClickListener(new ClickListener());
        view.findViewById(R.id.button_google_cn_terrain).setOnClickListener(new ClickListener());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Fragment parent = getParentFragment();
        if (parent != null) {
            // The parent fragment wins over the activity, and either must implement Listener or
            // the cast fails.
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

    class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The raw view id, such as R.id.button_google_cn_satellite, is the type value, so the
            // receiver must compare it against those resource ids.
            mListener.onDialogFragmentOfflineMapClick(v.getId());
            dismiss();
        }
    }
}
