package com.zalrato.parents.models;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.parents.database.DEDatabaseParents;

/**
 * What the user still has to confirm after login: the enrollment, the responsible's data and the
 * students' data. Read from the login reply, kept in the local database by doPost and read back
 * from there by the Context constructor.
 */
public class DEConfirmation {

    private boolean confirmEnrollment = false;
    private boolean confirmResponsible = false;
    private boolean confirmStudent = false;
    private String schoolName = null;

    /**
     * The flags default to false and schoolName to "" when absent.
     */
    public DEConfirmation(JSONSafe jsonSafe) throws Exception {
        this.confirmEnrollment = jsonSafe.getBoolean("isConfirmEnrollment");
        this.confirmResponsible = jsonSafe.getBoolean("isConfirmResponsible");
        this.confirmStudent = jsonSafe.getBoolean("isConfirmStudent");
        this.schoolName = jsonSafe.getString("schoolName");
    }

    /**
     * Reads the flags and the school name last stored by doPost.
     */
    public DEConfirmation(Context context) {
        DEDatabaseParents database = new DEDatabaseParents(context);
        Cursor cursor = database.getConfirmation();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String id = cursor.getString(cursor.getColumnIndexOrThrow(DEDatabaseParents.COLUMN_CONFIRMATION_ID));
            boolean status = cursor.getInt(cursor.getColumnIndexOrThrow(DEDatabaseParents.COLUMN_CONFIRMATION_STATUS)) != 0;
            if (DEDatabaseParents.CONFIRM_ENROLLMENT_ID.equals(id)) {
                this.confirmEnrollment = status;
            } else if (DEDatabaseParents.CONFIRM_RESPONSIBLE_ID.equals(id)) {
                this.confirmResponsible = status;
            } else if (DEDatabaseParents.CONFIRM_STUDENT_ID.equals(id)) {
                this.confirmStudent = status;
            }
            cursor.moveToNext();
        }
        cursor.close();
        this.schoolName = database.getSchoolName();
    }

    /**
     * Stores the flags, and the school name when one was sent.
     */
    public final void doPost(Activity activity) throws Exception {
        DEDatabaseParents database = new DEDatabaseParents(activity);
        database.setConfirmation(this);
        if (this.schoolName != null && !this.schoolName.isEmpty()) {
            database.setSchoolName(this.schoolName);
        }
    }

    public final boolean isConfirmEnrollment() {
        return this.confirmEnrollment;
    }

    public final boolean isConfirmResponsible() {
        return this.confirmResponsible;
    }

    public final boolean isConfirmStudent() {
        return this.confirmStudent;
    }

    public final String getSchoolName() {
        return this.schoolName;
    }
}
