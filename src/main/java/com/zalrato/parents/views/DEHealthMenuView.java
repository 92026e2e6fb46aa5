/*
 * Shows a health menu whose entries each open another screen, or skips the menu when check-in is
 * off. onCreate reads the feature flags and guideline settings from the launching intent and fills
 * the shared protocols list. It then shows that list through an inline adapter. Tapping a row
 * starts that row's activity and passes on the maintain and guideline extras. The toolbar is
 * styled and resized so it sits below the status bar.
 */
package com.zalrato.parents.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.util.TypedValueCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;

import java.util.ArrayList;

public class DEHealthMenuView extends AppCompatActivity {

    /**
     * Both flags come only from the launching extras. They stay false when the intent carries no
     * extras.
     */
    private boolean enableCheckin;
    private boolean enableMaintain;

    /**
     * These guideline values are forwarded unchanged to whichever screen opens next. The
     * empty-string defaults are replaced in onCreate whenever extras exist, and Bundle.getString
     * yields null for a missing key.
     */
    private boolean enableGuidelines = false;

    private String guidelinesTitle = "";
    private String guidelinesUrl = "";
    private String guidelinesFileName = "";


    /**
     * Backs both the adapter and the click listener, so a list position maps straight to an entry
     * here. It must be filled before the adapter is set.
     */
    ArrayList<DEHealthProtocol > protocols = new ArrayList<>();

    /**
     * With check-in enabled it adds two rows, check-in and medicines. Otherwise it launches the
     * medicine list at once and finishes this activity. The rest of onCreate still runs with an
     * empty list.
     */
    private void initProtocolList() {

        if (this.enableCheckin) {
            protocols.add(new DEHealthProtocol(R.drawable.ic_enter, this.getString(R.string.menu_health_checkin), DEHealthCheckin.class));
            protocols.add(new DEHealthProtocol(R.drawable.ic_shortcut_medicine, this.getString(R.string.medicines), DEMedicineListView.class));
        } else {
            // Without check-in there is nothing to choose from, so go straight to the medicine list
            Intent intent = new Intent(this, DEMedicineListView.class);

            // Uses the same extra keys as the row click handler, so the medicine list gets
            // identical settings whichever way it is reached.
            intent.putExtra("enable.maintain", this.enableMaintain);
            intent.putExtra("guidelines.enable", this.enableGuidelines);
            intent.putExtra("guidelines.title", this.guidelinesTitle);
            intent.putExtra("guidelines.mediaUrl", this.guidelinesUrl);
            intent.putExtra("guidelines.fileName", this.guidelinesFileName);

            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                // getBoolean returns false for an absent key, so a missing flag disables that
                // feature.
                this.enableCheckin = extras.getBoolean("enable.checkin");
                this.enableMaintain = extras.getBoolean("enable.maintain");

                this.enableGuidelines = extras.getBoolean("guidelines.enable");
                this.guidelinesTitle = extras.getString("guidelines.title");
                this.guidelinesUrl = extras.getString("guidelines.mediaUrl");
                this.guidelinesFileName = extras.getString("guidelines.fileName");
            }
        }

        // Must run after the extras are read, because both the branch taken and the forwarded
        // values depend on the fields set above.
        initProtocolList();

        setContentView(R.layout.view_health_menu);

        ListView menuList = findViewById(R.id.healthMenuList);
        menuList.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return protocols.size();
            }

            @Override
            public Object getItem(int position) {
                return protocols.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                final Context ctx = parent.getContext();
                if (null == convertView) {
                    final LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.row_health_menu, parent, false);
                }

                DEHealthProtocol protocol = protocols.get(position);
                ImageView itemImage = convertView.findViewById(R.id.itemImage);
                itemImage.setImageResource(protocol.idIcon);

                DETextView itemText = convertView.findViewById(R.id.itemText);
                itemText.setText(protocol.name);

                return convertView;
            }
        });

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                DEHealthProtocol protocol = protocols.get(position);

                // The target activity comes from the entry's cls, so adding a row needs no change
                // here. The check-in flag itself is not forwarded.
                Intent intent = new Intent(DEHealthMenuView.this, protocol.cls);

                intent.putExtra("enable.maintain", enableMaintain);

                intent.putExtra("guidelines.enable", enableGuidelines);
                intent.putExtra("guidelines.title", guidelinesTitle);
                intent.putExtra("guidelines.mediaUrl", guidelinesUrl);
                intent.putExtra("guidelines.fileName", guidelinesFileName);

                startActivity(intent);
            }
        });

        DETransparentNavigation.setTransparentNavigation(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.reportCard_header_background));

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Pads the toolbar by the status-bar inset and sets its height to that inset plus 56dp.
        // For example, a 24px inset at density 2 gives 24 + 112 = 136px.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, systemBars.top, 0, 0);

            float actionBarSize = systemBars.top + TypedValueCompat.dpToPx(56, v.getContext().getResources().getDisplayMetrics());
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = (int) (actionBarSize);
            v.setLayoutParams(params);

            return windowInsets;
        });
    }

    /**
     * The home (up) button finishes the activity. Any exception is reported through DEBug and
     * shown in an error dialog. super is still called for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if(item.getItemId() == android.R.id.home)
                finish();
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One menu row: a drawable resource id for the icon, the display label, and the activity class
     * to start when the row is tapped.
     */
    class DEHealthProtocol {
        int idIcon;
        String name;
        Class<?> cls;

        DEHealthProtocol(int idIcon, String name, Class<?> cls) {
            this.idIcon = idIcon;
            this.name = name;
            this.cls = cls;
        }
    }

}
