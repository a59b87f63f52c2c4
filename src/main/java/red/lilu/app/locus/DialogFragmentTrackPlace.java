/*
 * Presents a bottom sheet that combines a track-recording switch with five action buttons.
 * newInstance stores the switch's starting state, and onViewCreated installs the switch listener
 * before applying that state. Every button gets a ClickListener that reports the button's view id
 * and then dismisses. The Listener, taken in onAttach from the parent fragment or else the host
 * context, gets two kinds of events: switch changes, which leave the sheet open, and button taps,
 * which close it.
 */
package red.lilu.app.locus;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class DialogFragmentTrackPlace extends BottomSheetDialogFragment {

    /**
     * Button events carry the raw view id as type, and switch events carry the new checked state.
     */
    public interface Listener {
        void onDialogFragmentTrackPlaceButtonClick(int type);

        void onDialogFragmentTrackPlaceSwitchChange(boolean checked);
    }

    private Listener listener;

    public static DialogFragmentTrackPlace newInstance(boolean trackSwitchChecked) {
        DialogFragmentTrackPlace dialogFragmentTrackPlace = new DialogFragmentTrackPlace();
        Bundle args = new Bundle();
        args.putBoolean("trackSwitchChecked", trackSwitchChecked);
        dialogFragmentTrackPlace.setArguments(args);
        return dialogFragmentTrackPlace;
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
        return inflater.inflate(R.layout.dialog_fragment_track_place, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        Switch switch_track = view.findViewById(R.id.switch_track);
        // The listener is attached before setChecked below. Restoring a true state therefore fires
        // onDialogFragmentTrackPlaceSwitchChange(true) each time the view is created, while
        // restoring false on an unchecked switch fires nothing.
        switch_track.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.onDialogFragmentTrackPlaceSwitchChange(isChecked);
            }
        });
        // getArguments must be non-null here; newInstance supplies it, and a missing key reads as
        // false.
        switch_track.setChecked(bundle.getBoolean("trackSwitchChecked"));

        view.findViewById(R.id.button_place_add).setOnClickListener(new ClickListener());
        view.findViewById(R.id.button_track_view).setOnClickListener(new ClickListener());
        view.findViewById(R.id.button_place_view).setOnClickListener(new ClickListener());
        view.findViewById(R.id.button_import).setOnClickListener(new ClickListener());
        view.findViewById(R.id.button_import_old).setOnClickListener(new ClickListener());
    }

    class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The host tells the actions apart by comparing this id with R.id values such as
            // R.id.button_import.
            listener.onDialogFragmentTrackPlaceButtonClick(v.getId());
            dismiss();
        }
    }
}
