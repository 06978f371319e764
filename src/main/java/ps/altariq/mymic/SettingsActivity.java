package ps.altariq.mymic;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: edits username, job and email in the preferences file MainActivity reads.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("ps.altariq.mymic");
		addPreferencesFromResource(R.xml.settings);
	}
}
