/*
 * Shows a bottom sheet of five radio buttons for picking the map layer type, with the current type
 * already checked. newInstance stores that type under "type", and onViewCreated reads it into
 * tempType, checks the matching button and gives every button a ClickListener. A click turns the
 * button id back into a type string and reports both the new type and the opening type to the
 * Listener. onAttach takes the Listener from the parent fragment when there is one, otherwise from
 * the host context, and the sheet then dismisses itself.
 */
package red.lilu.app.locus;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class DialogFragmentMapLayerType extends BottomSheetDialogFragment {

    /**
     * Receives the chosen type and the type the dialog opened with, so the receiver can compare
     * them.
     */
    public interface Listener {
        void onDialogFragmentMapLayerTypeClick(String type, String before);
    }

    private Listener mListener;
    /**
     * Type given at creation; kept so that each click can report it as the "before" value.
     */
    private String tempType;

    public static DialogFragmentMapLayerType newInstance(String mapLayerType) {
        DialogFragmentMapLayerType dialogFragmentMapLayerType = new DialogFragmentMapLayerType();
        Bundle args = new Bundle();
        args.putString("type", mapLayerType);
        dialogFragmentMapLayerType.setArguments(args);
        return dialogFragmentMapLayerType;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_map_layer_type, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RadioButton button_satellite = view.findViewById(R.id.button_satellite);
        RadioButton button_terrain = view.findViewById(R.id.button_terrain);
        RadioButton button_google_cn_satellite = view.findViewById(R.id.button_google_cn_satellite);
        RadioButton button_google_cn_terrain = view.findViewById(R.id.button_google_cn_terrain);
        RadioButton button_amap = view.findViewById(R.id.button_amap);

        // The stored type must not be null, because switching on a null String throws
        // NullPointerException. A value that matches no case leaves every button unchecked.
        tempType = getArguments().getString("type");
        switch (tempType) {
            case "google_cn_satellite":
                button_google_cn_satellite.setChecked(true);
                break;
            case "google_cn_terrain":
                button_google_cn_terrain.setChecked(true);
                break;
            case "amap":
                button_amap.setChecked(true);
                break;
            case "terrain":
                button_terrain.setChecked(true);
                break;
            case "satellite":
                button_satellite.setChecked(true);
        }

        button_satellite.setOnClickListener(new ClickListener());
        button_terrain.setOnClickListener(new ClickListener());
        button_google_cn_satellite.setOnClickListener(new ClickListener());
        button_google_cn_terrain.setOnClickListener(new ClickListener());
        button_amap.setOnClickListener(new ClickListener());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Fragment parent = getParentFragment();
        if (parent != null) {
            // A parent fragment takes precedence over the activity, and whichever is used must
            // implement Listener or this cast throws ClassCastException.
            mListener = (Listener) parent;
        } else {
            mListener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        // Dropping the reference releases the host once the fragment leaves it.
        mListener = null;
        super.onDetach();
    }

    class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Starts as satellite, so the satellite button and any id not listed below report
            // "satellite". For example, tapping button_terrain sets after to "terrain", and a
            // dialog opened with "amap" then reports ("terrain", "amap").
            String after = "satellite";
            switch (v.getId()) {
                case R.id.button_amap:
                    after = "amap";
                    break;
                case R.id.button_google_cn_satellite:
                    after = "google_cn_satellite";
                    break;
                case R.id.button_google_cn_terrain:
                    after = "google_cn_terrain";
                    break;
                case R.id.button_terrain:
                    after = "terrain";
            }
            // The listener is called even when after equals tempType, so choosing the current
            // layer again still notifies the host.
            mListener.onDialogFragmentMapLayerTypeClick(after, tempType);
            dismiss();
        }
    }

}
