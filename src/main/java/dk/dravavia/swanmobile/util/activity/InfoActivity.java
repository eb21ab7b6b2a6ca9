package dk.dravavia.swanmobile.util.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import dk.dravavia.swanmobile.R;

/**
 * Shows the text of the {@link #INFO_MESSAGE} extra and asks the user to confirm it. Confirming
 * finishes with RESULT_OK, cancelling (or going back) with RESULT_CANCELED.
 */
public class InfoActivity extends AppCompatActivity {

    public static final String INFO_MESSAGE = "info_message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        TextView infoMessageTv = findViewById(R.id.infoMessageTv);
        infoMessageTv.setText(getIntent().getStringExtra(INFO_MESSAGE));

        findViewById(R.id.infoConfirmBtn).setOnClickListener(view -> {
            setResult(RESULT_OK);
            finish();
        });
        findViewById(R.id.infoCancelBtn).setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }
}
