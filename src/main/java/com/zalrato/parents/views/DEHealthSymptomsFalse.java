/*
 * Shows one student's symptom check result when its "symptons" value is "FALSE", and hands off to
 * DEHealthSymptomsTrue otherwise. The student list arrives as a JSON string extra along with an
 * index. Tapping the card steps to the next student cyclically by restarting the opposite activity
 * with the same JSON. If that student's value does not match, that activity bounces back here. The
 * buttons go back to the previous screen or to the main menu, and the toolbar and footer are sized
 * from the window insets.
 */
package com.zalrato.parents.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.util.TypedValueCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.views.DEButton;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;

import org.json.JSONArray;

public class DEHealthSymptomsFalse extends AppCompatActivity {

    /**
     * studentsSymptons holds one JSON object per student with "symptons", "date" and "name" keys.
     * index selects the one displayed.
     */
    DEDate date;
    JSONArray studentsSymptons;
    Integer index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // If the intent has no extras these fields stay null, and the next line throws
                // into the catch below, which reports the error and shows a dialog.
                studentsSymptons = new JSONArray(extras.getString("studentsSymptons"));
                index = extras.getInt("index");
            }
            // Only an exact "FALSE" string renders this layout. Any other value redirects to
            // DEHealthSymptomsTrue for the same index.
            if (studentsSymptons.getJSONObject(index).getString("symptons").equals("FALSE")) {
                setContentView(R.layout.view_health_symptoms_false);
                DETextView date_symptoms = findViewById(R.id.date_symptoms);
                date = new DEDate(studentsSymptons.getJSONObject(index).getString("date"));
                String date_temp = date.getDateFormat();
                // Splits the formatted date on '/' to find day and month lengths. For "5/3/2024",
                // the day pads to "05/3/2024" and then the month pads at position 3 to give
                // "05/03/2024".
                String[] dateSplit = date.getDateFormat().split("/");
                // Pad single-digit day and month with a leading zero
                if (dateSplit[0].length() != 2) {
                    date_temp = addChar(date_temp, '0', 0);
                }
                if (dateSplit[1].length() != 2) {
                    // Position 3 is correct only because the day is already two characters at this
                    // point. For example, "15/3/2024" becomes "15/03/2024".
                    date_temp = addChar(date_temp, '0', 3);
                }
                date_symptoms.setText(date_temp);
                DETextView name_student_symptoms = findViewById(R.id.name_student_symptoms);
                name_student_symptoms.setText(studentsSymptons.getJSONObject(index).getString("name"));

                DEButton edit_button_symptoms = findViewById(R.id.edit_button_symptoms);
                edit_button_symptoms.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Returns to the previous screen so the answer can be edited.
                        onBackPressed();
                    }
                });

                DEButton exit_button_symptoms = findViewById(R.id.exit_button_symptoms);
                exit_button_symptoms.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Finishes this screen before starting the main menu, so it is not left
                        // behind in the back stack.
                        finish();
                        Intent intent = new Intent(DEHealthSymptomsFalse.this, DEMainMenu.class);
                        startActivity(intent);
                    }
                });

                // The hint about moving to the next student appears only when there is more than
                // one student.
                if (studentsSymptons.length() > 1) {
                    DETextView message_next_student = findViewById(R.id.message_next_student);
                    message_next_student.setVisibility(View.VISIBLE);
                }
                View view_health_symptoms_card = findViewById(R.id.healt_symptons_card);
                view_health_symptoms_card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Wraps around the list. With three students, index 2 becomes 0.
                        index = (index + 1) % studentsSymptons.length();
                        Intent intent = new Intent(DEHealthSymptomsFalse.this, DEHealthSymptomsTrue.class);
                        intent.putExtra("studentsSymptons", studentsSymptons.toString());
                        intent.putExtra("index", index);
                        finish();
                        startActivity(intent);
                    }
                });
            } else {
                // Passes the unchanged JSON and index, then returns early so none of the toolbar
                // setup below runs on this screen.
                Intent intent = new Intent(this, DEHealthSymptomsTrue.class);
                intent.putExtra("studentsSymptons", studentsSymptons.toString());
                intent.putExtra("index", index);
                finish();
                startActivity(intent);
                return;
            }
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onCreate", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }

        // Runs after the try block, including when it failed, as long as it did not redirect.
        DETransparentNavigation.setTransparentNavigation(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.health_symptoms_false_background));

        setSupportActionBar(toolbar);

        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, systemBars.top, 0, 0);

            float actionBarSize = systemBars.top + TypedValueCompat.dpToPx(56, v.getContext().getResources().getDisplayMetrics());
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = (int) (actionBarSize);
            v.setLayoutParams(params);

            return windowInsets;
        });

        // Sets the footer spacer to the bottom system-bar inset so content clears the navigation
        // bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.health_footer_offset), (v, windowInsets) -> {
            Insets navigationBar = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = navigationBar.bottom;
            v.setLayoutParams(params);

            return windowInsets;
        });
    }

    /**
     * Inserts ch before the given index, so addChar("5/3", '0', 0) gives "05/3". The position must
     * lie between 0 and the string's length, or substring throws.
     */
    public String addChar(String str, char ch, int position) {
        return str.substring(0, position) + ch + str.substring(position);
    }
}
