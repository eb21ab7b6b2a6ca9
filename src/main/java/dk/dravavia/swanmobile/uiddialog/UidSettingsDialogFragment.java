/*
 * Dialog with a UID text field and OK and Cancel buttons. OK with non-empty text passes that text
 * to the parent StatusFragment through updateUid and then closes the dialog. Empty text only shows
 * a snackbar and leaves the dialog open. The parent can fill the field through setUid, but only
 * once the view has been created.
 */
package dk.dravavia.swanmobile.uiddialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.status.StatusFragment;

public class UidSettingsDialogFragment extends DialogFragment implements UidSettingsDialogFragmentView {

    private View rootview;
    private StatusFragment statusFragment;
    private TextView tvUid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.fragment_uid, container, false);
        return rootview;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Button btnOk = rootview.findViewById(R.id.btnUidOk);
        Button btnCancel = rootview.findViewById(R.id.btnUidCancel);

        btnOk.setOnClickListener(this::btnOkClicked);
        btnCancel.setOnClickListener(this::btnCancelClicked);
        tvUid = rootview.findViewById(R.id.tvUid);
        // The dialog must be shown as a child of a StatusFragment; otherwise the cast fails or the
        // field is null.
        statusFragment = (StatusFragment) getParentFragment();

        // Both fields are set before the parent is notified, so a setUid call made during this
        // notification finds tvUid ready.
        statusFragment.onViewCreated();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setUid(String uid) {
        tvUid.setText(uid);
    }

    private void btnOkClicked(View view) {
        if(tvUid == null || tvUid.getText().toString().equals("")) {
            Snackbar.make(getView().getRootView(), getString(R.string.uid_enter),
                Snackbar.LENGTH_SHORT).show();
        }
        else {
            statusFragment.updateUid(tvUid.getText().toString());
            dismiss();
        }
    }

    private void btnCancelClicked(View view) {
        dismiss();
    }
}
