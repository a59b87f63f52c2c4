/*
 * Bottom sheet showing a group's code, my name and the member names, taken from the arguments
 * bundle that newInstance fills. Taps on its three buttons are reported to the host by view id,
 * and then the sheet closes. The host is the parent fragment if present, otherwise the activity,
 * and it is held only between onAttach and onDetach. The keys written in newInstance must match
 * the keys read in onViewCreated.
 */
package red.lilu.app.locus;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Sheet showing the group code, my name and the members; its buttons (exit, copy invitation,
 * change my name) are reported to the host by view id.
 */
public class DialogFragmentGroupInfo extends BottomSheetDialogFragment {

    public interface Listener {
        void onDialogFragmentGroupInfoButtonClick(int id);
    }

    private Listener mListener;

    public static DialogFragmentGroupInfo newInstance(String groupId, String userName, String[] users) {
        DialogFragmentGroupInfo dialogFragmentGroupInfo = new DialogFragmentGroupInfo();
        Bundle args = new Bundle();
        // These keys are read back in onViewCreated. Renaming one here without the other leaves
        // that text showing null, or the member list empty.
        args.putString("groupId", groupId);
        args.putString("userName", userName);
        args.putStringArray("users", users);
        dialogFragmentGroupInfo.setArguments(args);
        return dialogFragmentGroupInfo;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_group_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Throws if the sheet was built without newInstance, because the arguments are then null.
        Bundle arguments = getArguments();
        String[] users = arguments.getStringArray("users");
        // A missing member list becomes an empty array, so the join below yields an empty string
        // instead of failing.
        if (users == null) {
            users = new String[]{};
        }

        TextView textViewGroupId = view.findViewById(R.id.textViewGroupId);
        // The code is inserted after a fixed label, and a missing value is formatted as the text
        // null.
        textViewGroupId.setText(String.format("队伍代号：%s", arguments.getString("groupId")));
        TextView textViewMyName = view.findViewById(R.id.textViewMyName);
        textViewMyName.setText(String.format("我的名字：%s", arguments.getString("userName")));
        TextView textViewUsers = view.findViewById(R.id.textViewUsers);
        // One member per line; for example, {"A", "B"} becomes A, a line break, then B.
        textViewUsers.setText(TextUtils.join("\n", users));

        // The three buttons share one behaviour, and the host tells them apart by id.
        view.findViewById(R.id.buttonExit).setOnClickListener(new ClickListener());
        view.findViewById(R.id.buttonCopy).setOnClickListener(new ClickListener());
        view.findViewById(R.id.buttonChangeMyName).setOnClickListener(new ClickListener());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Fragment parent = getParentFragment();
        if (parent != null) {
            // A parent fragment takes priority over the activity as host. A host that does not
            // implement Listener throws ClassCastException here.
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
            // The host matches the value against R.id.buttonExit, R.id.buttonCopy or
            // R.id.buttonChangeMyName.
            mListener.onDialogFragmentGroupInfoButtonClick(v.getId());
            // The sheet closes after any of the three buttons.
            dismiss();
        }
    }
}
