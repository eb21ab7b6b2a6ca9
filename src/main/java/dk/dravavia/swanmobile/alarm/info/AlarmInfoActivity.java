/*
 * Shows one archived alarm in detail: its state as the toolbar title, its type as a label and
 * icon, and its name, address, phone, date and information text. onCreate reads the
 * show-as-emergency setting, finds the text views and attaches the AlarmInfoPresenter. onStart
 * takes the alarm from the intent extras, and the presenter pushes each field into the display
 * methods. Every display method posts its work to the main thread, so calls made from onStart take
 * effect just after it returns.
 */
package dk.dravavia.swanmobile.alarm.info;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.alarm.Alarm;
import dk.dravavia.swanmobile.alarm.State;
import dk.dravavia.swanmobile.alarm.Type;

/**
 * Display information about the archived alarm.
 */
public class AlarmInfoActivity extends AppCompatActivity implements AlarmInfoView {

    /**
     * Key under which the launching intent must put the alarm Parcelable; onStart reads it back
     * with the same key.
     */
    public static final String ARCHIVED_ALARM_PARCELABLE = "archived_alarm";

    /**
     * Read once in onCreate and used only for ASSISTANCE alarms, so a setting changed while this
     * screen exists shows only after the screen is recreated.
     */
    private boolean showAsEmergency;
    private TextView typeTv;
    private TextView nameTv;
    private TextView addressTv;
    private TextView phoneTv;
    private TextView dateTv;
    private TextView informationTv;
    private SharedPreferences preferences;
    private final AlarmInfoPresenter alarmInfoPresenter = new AlarmInfoPresenter();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_info);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.swanmobile);
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Retrieve values from the settings store.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to false when the setting was never set, which shows assistance calls as
        // assistance.
        showAsEmergency = preferences.getBoolean(getString(
                R.string.pref_show_as_emergency), false);

        typeTv = findViewById(R.id.typeTv);
        nameTv = findViewById(R.id.nameTv);
        addressTv = findViewById(R.id.addressTv);
        phoneTv = findViewById(R.id.phoneTv);
        dateTv = findViewById(R.id.dateTv);
        informationTv = findViewById(R.id.informationTv);
        // Attached before onStart runs, because each presenter setter skips its call while no view
        // is attached.
        alarmInfoPresenter.onViewAttached(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Deserialize the current alarm call.
        if (getIntent().getExtras() == null) {
            return;
        }

        // onStart runs each time the screen becomes visible, so the alarm is read again and every
        // field is posted again on each return. A missing or null entry leaves the fields as they
        // are.
        Alarm alarm = getIntent().getExtras().getParcelable(ARCHIVED_ALARM_PARCELABLE);
        if (alarm != null) {
            alarmInfoPresenter.display(alarm);
        }
    }

    @Override
    protected void onDestroy() {
        // After this the presenter's setters skip their calls, but runnables already posted to
        // uiHandler can still run.
        alarmInfoPresenter.onViewDetached();
        super.onDestroy();
    }


    @Override
    public void displayHeader(State state) {
        // The title changes only when a support action bar exists. ACCEPTED, EXPIRED and REJECTED
        // each get their own title, and any other state gets the unknown-alarm title.
        uiHandler.post(() -> {
            if (getSupportActionBar() != null) {
                int title;
                switch (state) {
                    case ACCEPTED:
                        title = R.string.accepted_alarm;
                        break;
                    case EXPIRED:
                        title = R.string.expired_alarm;
                        break;
                    case REJECTED:
                        title = R.string.rejected_alarm;
                        break;
                    default:
                        title = R.string.unknown_alarm;
                        break;
                }

                getSupportActionBar().setTitle(title);
            }
        });
    }

    @Override
    public void displayType(Type type) {
        uiHandler.post(() -> {
            // Each type sets its label and a left-side icon. The zeros leave the top, right and
            // bottom sides without a drawable.
            switch (type) {
                case AUTO_ACK:
                    typeTv.setText(R.string.alarm_auto_ack);
                    typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_auto_ack, 0, 0, 0);
                    break;
                case BATTERY:
                    typeTv.setText(R.string.alarm_battery);
                    typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_battery, 0, 0, 0);
                    break;
                case EMERGENCY:
                    typeTv.setText(R.string.alarm_emergency);
                    typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_emergency, 0, 0, 0);
                    break;
                case HEART_ATTACK:
                    typeTv.setText(R.string.alarm_heart_attack);
                    typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_heart_attack, 0, 0, 0);
                    break;
                case ACKNOWLEDGEMENT:
                    typeTv.setText(R.string.alarm_acknowledged);
                    typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_acknowledge, 0, 0, 0);
                    break;
                case INFO_TECHNICAL:
                    typeTv.setText(R.string.info);
                    typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_technical, 0, 0, 0);
                    break;
                case ASSAULT:
                    typeTv.setText(R.string.assault);
                    typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_assault, 0, 0, 0);
                    break;
                case ASSISTANCE:
                    // With the setting on, an assistance call shows the same label and icon as
                    // EMERGENCY. With it off, it keeps its own assistance label and icon.
                    if (showAsEmergency) {
                        typeTv.setText(R.string.alarm_emergency);
                        typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_emergency,
                                0, 0, 0);
                    } else {
                        typeTv.setText(R.string.assistance_call);
                        typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_assistance,
                                0, 0, 0);
                    }
                    break;
                case DEMENTIA:
                    typeTv.setText(R.string.alarm_dementia);
                    typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dementia, 0, 0, 0);
                    break;
                case FIRE:
                    typeTv.setText(R.string.fire);
                    typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire, 0, 0, 0);
                    break;
                case PRESENCE:
                    typeTv.setText(R.string.presence);
                    typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_presence, 0, 0, 0);
                    break;
                // Any type not listed above falls back to the call label and the patient-call
                // icon.
                default:
                    // Patient call
                    typeTv.setText(R.string.call);
                    typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_patient_call, 0, 0, 0);
                    break;
            }
        });
    }

    @Override
    public void displayName(String name) {
        uiHandler.post(() -> {
            nameTv.setText(name);
        });
    }

    @Override
    public void displayAddress(String address) {
        uiHandler.post(() -> {
            addressTv.setText(address);
        });
    }

    @Override
    public void displayPhone(String phone) {
        uiHandler.post(() -> {
            phoneTv.setText(phone);
        });
    }

    /**
     * The date arrives already formatted from the alarm's formatted received time and is shown as
     * given.
     */
    @Override
    public void displayDate(String date) {
        uiHandler.post(() -> {
            dateTv.setText(date);
        });
    }

    @Override
    public void displayInformation(String information) {
        uiHandler.post(() -> {
            informationTv.setText(information);
        });
    }
}
