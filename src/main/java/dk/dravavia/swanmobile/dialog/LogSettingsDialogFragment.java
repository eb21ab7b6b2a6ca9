/*
 * Shows a dialog for editing log settings and passes each accepted change to its parent fragment,
 * which must be an InfoFragment. Once the view exists, the dialog binds its widgets, wires their
 * listeners and then calls the parent's onViewCreated. The setters below write into those widgets,
 * so they work only after that point. The OK image saves the file name and, if it is well formed,
 * the e-mail before closing. The send button instead requires a valid e-mail, stores it, asks the
 * parent to send and then closes.
 */
package dk.dravavia.swanmobile.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.info.InfoFragment;

public class LogSettingsDialogFragment extends DialogFragment implements LogSettingsDialogFragmentView {

    private TextView tvFilename;
    private TextView tvEmail;
    private CheckBox chkLogEnabled;
    private ImageView okImage;
    private View rootview;
    /**
     * The parent fragment is cast to this type, so showing the dialog under any other parent
     * throws a ClassCastException, and having no parent fails at the onViewCreated call below.
     */
    private InfoFragment infoFragment;


    public LogSettingsDialogFragment() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootview =  inflater.inflate(R.layout.fragment_logging, container, false);

        return rootview;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        Button btnSend;

        btnSend = rootview.findViewById(R.id.btnEmail);
        btnSend.setOnClickListener(viewButton -> btnClicked(viewButton));

        chkLogEnabled = rootview.findViewById(R.id.logcheckBox);
        chkLogEnabled.setOnCheckedChangeListener((checkBox, isChecked) -> chkLogChanged(checkBox, isChecked));

        tvFilename = rootview.findViewById(R.id.tvFilename);
        tvEmail = rootview.findViewById(R.id.tvEmail);

         okImage = rootview.findViewById(R.id.imgLogOk);
        okImage.setOnClickListener(viewOk -> okClicked(viewOk));


        // The parent is notified only after every widget is bound, so it can safely call the
        // setters from here on.
        infoFragment = (InfoFragment) getParentFragment();
        infoFragment.onViewCreated();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void chkLogChanged(CompoundButton checkBox, boolean isChecked) {

        // The parent is told about the logging switch only once a file name is shown. With an
        // empty name, the box still toggles on screen, but the parent is not told.
        if (tvFilename.getText() != null && !tvFilename.getText().toString().equals("")) {
            infoFragment.updateLogEnable(isChecked);
        }
    }

    private void okClicked(View view) {
        // The dialog accepts when a file name is present or logging is unchecked, so an empty name
        // can be saved only with logging off. An invalid or empty e-mail is skipped silently
        // rather than blocking the close.
        if ((tvFilename != null && !tvFilename.getText().toString().equals("")) || !chkLogEnabled.isChecked()) {
            infoFragment.updateFilename(tvFilename.getText().toString());

            if (isValidEmail(tvEmail.getText())) {
                infoFragment.updateEmail(tvEmail.getText().toString());
            }
            dismiss();
        } else {
           Snackbar.make(getView().getRootView(), getString(R.string.filename_missing), Snackbar.LENGTH_SHORT).show();
        }

    }

    private void btnClicked(View view) {

        // Unlike OK, sending refuses an invalid e-mail and keeps the dialog open.
        if (!isValidEmail(tvEmail.getText())) {
            Snackbar.make(getView().getRootView(), getString(R.string.email_missing), Snackbar.LENGTH_SHORT).show();

        } else {
            infoFragment.updateEmail(tvEmail.getText().toString());
            infoFragment.sendEmail();
            dismiss();
        }
    }

    /**
     * Returns false for null or empty text. Otherwise it returns true only when the whole text
     * matches Android's e-mail pattern, so for instance text with no dot after the @ fails.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Calling this before onViewCreated has bound the widgets throws a NullPointerException, and
     * the same holds for the other two setters.
     */
    @Override
    public void setFilename(String filename) {
        tvFilename.setText(filename);
    }

    @Override
    public void setEmail(String email) {
        tvEmail.setText(email);
    }

    @Override
    public void setLogEnable(boolean value) {
        // When the state actually changes, this fires chkLogChanged, so it can reach the parent's
        // updateLogEnable if a file name is already shown.
        chkLogEnabled.setChecked(value);
    }


}
