/*
 * Declares a fragment subclass that adds nothing to Fragment's behaviour.
 */
package dk.dravavia.swanmobile.alarm.list;

import androidx.fragment.app.Fragment;

public class AlarmsListFragment extends Fragment {
}
