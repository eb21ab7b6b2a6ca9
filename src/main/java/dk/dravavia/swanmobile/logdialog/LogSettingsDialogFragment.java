/*
 * Dialog that shows and edits the log file name, recipient email and logging switch, and passes
 * each change to its parent InfoFragment. It must be shown as a child of an InfoFragment, because
 * the parent is cast to that type. The tick saves the settings and closes the dialog. The email
 * button saves the address and sends the log. Invalid input keeps the dialog open and shows a
 * Snackbar.
 */
package dk.dravavia.swanmobile.logdialog;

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

import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.info.InfoFragment;

public class LogSettingsDialogFragment extends DialogFragment implements LogSettingsDialogFragmentView {
    private View rootview;
    private CheckBox chkLogEnabled;
    private ImageView okImage;
    private TextView tvEmail;
    private TextView tvFilename;
    private InfoFragment infoFragment;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        rootview = inflater.inflate(R.layout.fragment_logging, container, false);
        return rootview;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Button btnEmail =  rootview.findViewById(R.id.btnEmail);
        btnEmail.setOnClickListener(this::btnClicked);

        chkLogEnabled = rootview.findViewById(R.id.logcheckBox);
        chkLogEnabled.setOnCheckedChangeListener(this::chkLogChanged);

        tvFilename = rootview.findViewById(R.id.tvFilename);
        tvEmail = rootview.findViewById(R.id.tvEmail);

        okImage = rootview.findViewById(R.id.imgLogOk);
        okImage.setOnClickListener(this::okClicked);

        // The views and infoFragment are assigned before the parent is told the view exists,
        // because the parent may then call the setters, and setLogEnable fires chkLogChanged,
        // which uses infoFragment.
        infoFragment = (InfoFragment) getParentFragment();
        infoFragment.onViewCreated();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setFilename(String filename) {
        tvFilename.setText(filename);
    }

    @Override
    public void setEmail(String email) {
        tvEmail.setText(email);
    }

    @Override
    public void setLogEnable(boolean logEnable) {
        chkLogEnabled.setChecked(logEnable);
    }

    private void chkLogChanged(CompoundButton box, boolean state){
        // While no file name is shown, checkbox changes are not saved, so logging cannot be
        // switched on before a name exists.
        if(tvFilename.getText()!=null && !tvFilename.getText().toString().equals("")) {
            infoFragment.updateLogEnable(state);
        }
    }
    /*
	    Click on the green tick
        Save the filename and, if valid, the email from the text views
     */
    private void okClicked(View view){
        // Accepts a non-empty name, or any name, even an empty one, when logging is off.
        if((tvFilename != null && !tvFilename.getText().toString().equals("")) || !chkLogEnabled.isChecked()){
            infoFragment.updateFilename(tvFilename.getText().toString());

            // An invalid address is skipped without a message, and the saved one stays unchanged.
            if(isValidEmail(tvEmail.getText()))
                infoFragment.updateEmail(tvEmail.getText().toString());

            dismiss();
        }else{
            String msg = this.getString(R.string.filename_missing);
            Snackbar.make(getView().getRootView(), msg, Snackbar.LENGTH_SHORT).show();
        }
    }

    private void btnClicked(View view) {
        if(isValidEmail(tvEmail.getText())) {
            infoFragment.updateEmail(tvEmail.getText().toString());
            infoFragment.sendEmail();
            dismiss();
        }else{
            String msg = this.getString(R.string.email_missing);
            Snackbar.make(getView().getRootView(), msg, Snackbar.LENGTH_SHORT).show();
        }
    }

    /* Function to check if the email address is correct */
    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
}
