/*
 * Shows a fixed settings screen: the activity only loads its layout when it is created, and it
 * holds no state or other behavior.
 */
package net.dalneza.jendelasekolah.android.activity.setting;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.dalneza.jendelasekolah.android.R;

public class AlurInteraksiActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_08_alur_interaksi_activity);
    }
}
