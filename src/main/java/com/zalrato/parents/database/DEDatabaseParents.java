/*
 * Keeps the parents app's local data in four tables: yes/no confirmation flags, an image counter,
 * a school name, and calendar events. getTablesDefinition lists the table layouts, and
 * onTableCreated seeds the three key-value tables with fixed row keys. The getters and setters
 * then read and change those rows through the same key constants. Events are written as flat rows
 * by setEvents, with their confirmations serialized to JSON text. They are rebuilt into
 * DECalendarEvent objects by fromCursor, either through the base query helpers or through raw SQL
 * that filters on unread count and date.
 */
package com.zalrato.parents.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalrato.common.database.DEDatabaseBase;
import com.zalrato.common.database.DEDatabaseColumnBoolean;
import com.zalrato.common.database.DEDatabaseColumnInteger;
import com.zalrato.common.database.DEDatabaseColumnString;
import com.zalrato.common.database.DEDatabaseTable;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DETime;
import com.zalrato.parents.models.DECalendarConfirmation;
import com.zalrato.parents.models.DECalendarEvent;
import com.zalrato.parents.models.DECalendarEventConfirmation;
import com.zalrato.parents.models.DECalendarEvents;
import com.zalrato.parents.models.DEConfirmation;
import com.zalrato.parents.whitelabel.DEWhiteLabelFactory;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Extends the shared database base class by supplying this app's table layouts and seed rows; all
 * reads and writes go through the base helpers insert, update, query, trunc and getDatabase.
 */
public final class DEDatabaseParents extends DEDatabaseBase {

	public static final String TABLE_NAME_CONFIRMATION = "confirmation";
	public static final String COLUMN_CONFIRMATION_ID = "id";
	public static final String COLUMN_CONFIRMATION_STATUS = "status";
	/**
	 * The three CONFIRM_ constants are row keys in the confirmation table, not column names; each
	 * key holds one boolean status.
	 */
	public static final String CONFIRM_ENROLLMENT_ID = "enrollment";
	public static final String CONFIRM_RESPONSIBLE_ID = "responsible";
	public static final String CONFIRM_STUDENT_ID = "student";
	
	public static final String TABLE_NAME_IMAGE = "image";
	public static final String COLUMN_IMAGE_ID = "id";
	public static final String COLUMN_IMAGE_NUMBER = "number";
	/**
	 * Row key of the single image-counter row; it shares the text "school" with SCHOOL_NAME_ID,
	 * which is harmless because the two live in different tables.
	 */
	public static final String IMAGE_SCHOOL_ID = "school";
	
	public static final String TABLE_NAME_SCHOOL = "school";
	public static final String COLUMN_SCHOOL_ID = "id";
	public static final String COLUMN_SCHOOL_NAME = "name";
	public static final String SCHOOL_NAME_ID = "school";
	
	public static final String TABLE_NAME_EVENT = "event";
	public static final String COLUMN_EVENT_ID = "id";
	public static final String COLUMN_EVENT_NAME = "name";
	public static final String COLUMN_EVENT_START_TIME = "time_start";
	public static final String COLUMN_EVENT_END_TIME = "time_end";
	/**
	 * Holds DEDate.toString() text, and the raw inbox queries compare and sort this column against
	 * today's DEDate string, so chronological results depend on that string form sorting in date
	 * order.
	 */
	public static final String COLUMN_EVENT_DATE = "date_date";
	/**
	 * Day, month and year are stored separately so getEvents(month, year) can filter by plain
	 * equality instead of parsing date_date.
	 */
	public static final String COLUMN_EVENT_DAY = "date_day";
	public static final String COLUMN_EVENT_MONTH = "date_month";
	public static final String COLUMN_EVENT_YEAR = "date_year";
	/**
	 * conf_list stores the event's confirmations as JSON array text; conf_new stores its
	 * unread-notification count, and the inbox queries test it against zero.
	 */
	public static final String COLUMN_EVENT_CONF_LIST = "conf_list";
	public static final String COLUMN_EVENT_CONF_NEW = "conf_new";
	
    public DEDatabaseParents(Context context) {
    	super(context);
    }
    
	@Override
	protected ArrayList<DEDatabaseTable> getTablesDefinition() {
		ArrayList<DEDatabaseTable> tables = new ArrayList<DEDatabaseTable>();
		// confirmations
		tables.add(getTableDefinitionConfirmation());
		// image number
		tables.add(getTableDefinitionImage());
		// school name
		tables.add(getTableDefinitionSchool());
		// events
		tables.add(getTableDefinitionEvent());
		return tables;
	}
	
	/**
	 * Each table-definition builder returns a new object on every call, and that object also
	 * serves as the target of every insert, update and query, so schema and access share one
	 * definition.
	 */
	private DEDatabaseTable getTableDefinitionConfirmation() {
		DEDatabaseTable table = new DEDatabaseTable();
		table.setName(TABLE_NAME_CONFIRMATION);
		table.setTableKey(new DEDatabaseColumnString(COLUMN_CONFIRMATION_ID));
		table.addTableColumn(new DEDatabaseColumnBoolean(COLUMN_CONFIRMATION_STATUS));
		return table;
	}

	private DEDatabaseTable getTableDefinitionImage() {
		DEDatabaseTable table = new DEDatabaseTable();
		table.setName(TABLE_NAME_IMAGE);
		table.setTableKey(new DEDatabaseColumnString(COLUMN_IMAGE_ID));
		table.addTableColumn(new DEDatabaseColumnInteger(COLUMN_IMAGE_NUMBER));
		return table;
	}
	
	private DEDatabaseTable getTableDefinitionSchool() {
		DEDatabaseTable table = new DEDatabaseTable();
		table.setName(TABLE_NAME_SCHOOL);
		table.setTableKey(new DEDatabaseColumnString(COLUMN_SCHOOL_ID));
		table.addTableColumn(new DEDatabaseColumnString(COLUMN_SCHOOL_NAME));
		return table;
	}
	
	private DEDatabaseTable getTableDefinitionEvent() {
		DEDatabaseTable table = new DEDatabaseTable();
		table.setName(TABLE_NAME_EVENT);
		table.setTableKey(new DEDatabaseColumnInteger(COLUMN_EVENT_ID));
		table.addTableColumn(new DEDatabaseColumnString(COLUMN_EVENT_NAME));
		table.addTableColumn(new DEDatabaseColumnString(COLUMN_EVENT_START_TIME));
		table.addTableColumn(new DEDatabaseColumnString(COLUMN_EVENT_END_TIME));
		table.addTableColumn(new DEDatabaseColumnString(COLUMN_EVENT_DATE));
		table.addTableColumn(new DEDatabaseColumnInteger(COLUMN_EVENT_DAY));
		table.addTableColumn(new DEDatabaseColumnInteger(COLUMN_EVENT_MONTH));
		table.addTableColumn(new DEDatabaseColumnInteger(COLUMN_EVENT_YEAR));
		table.addTableColumn(new DEDatabaseColumnString(COLUMN_EVENT_CONF_LIST));
		table.addTableColumn(new DEDatabaseColumnInteger(COLUMN_EVENT_CONF_NEW));
		return table;
	}

	@Override
	protected void onTableCreated(DEDatabaseTable table) {
		if (table.getName().equals(TABLE_NAME_CONFIRMATION)) {
			doAddConfirmation(CONFIRM_ENROLLMENT_ID, false);
			doAddConfirmation(CONFIRM_RESPONSIBLE_ID, false);
			doAddConfirmation(CONFIRM_STUDENT_ID, false);
		} else if (table.getName().equals(TABLE_NAME_IMAGE)) {
			doAddImage(IMAGE_SCHOOL_ID, 0);
		} else if (table.getName().equals(TABLE_NAME_SCHOOL)) {
			doAddSchool(SCHOOL_NAME_ID, DEWhiteLabelFactory.getWhiteLabel().getDefaultSchoolName());
		}
	}
	
	/**
	 * DEDatabaseColumnBoolean.getBoolean turns the flag into the value stored in the boolean
	 * column.
	 */
	private void doAddConfirmation(String id, Boolean confirmed) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_CONFIRMATION_ID, id);
		values.put(COLUMN_CONFIRMATION_STATUS, DEDatabaseColumnBoolean.getBoolean(confirmed));
		insert(getTableDefinitionConfirmation(), values);
	}
	
	/**
	 * Seeding passes an Integer while doUpdateImage passes a Long; both land in the same integer
	 * column.
	 */
	private void doAddImage(String id, Integer count) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_IMAGE_ID, id);
		values.put(COLUMN_IMAGE_NUMBER, count);
		insert(getTableDefinitionImage(), values);
	}
	
	private void doAddSchool(String id, String name) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_SCHOOL_ID, id);
		values.put(COLUMN_SCHOOL_NAME, name);
		insert(getTableDefinitionSchool(), values);
	}
	
	/**
	 * Changes only the status column of the row whose key is id; the key itself is passed to
	 * update separately.
	 */
	private void doUpdateConfirmation(String id, Boolean confirmed) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_CONFIRMATION_STATUS, DEDatabaseColumnBoolean.getBoolean(confirmed));
		update(getTableDefinitionConfirmation(), id, values);
	}
	
	private void doUpdateImage(String id, Long count) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_IMAGE_NUMBER, count);
		update(getTableDefinitionImage(), id, values);
	}
	
	private void doUpdateSchool(String id, String name) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_SCHOOL_NAME, name);
		update(getTableDefinitionSchool(), id, values);
	}
	
	/**
	 * Unlike the other getters, this returns the open cursor over all confirmation rows, so
	 * closing it is the caller's job.
	 */
	public Cursor getConfirmation() {
		return query(getTableDefinitionConfirmation());
	}
	
	/**
	 * Falls back to 0 when no row has the key; the cursor is closed before returning in either
	 * case.
	 */
	public Long getImageNo() {
		Long number = 0L;
		Cursor cursor = query(getTableDefinitionImage(), IMAGE_SCHOOL_ID);
		cursor.moveToFirst();
		if (! cursor.isAfterLast()) {
			number = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_IMAGE_NUMBER));
		}
		cursor.close();
		return number;
	}
	
	/**
	 * Falls back to an empty string when the row is missing.
	 */
	public String getSchoolName() {
		String name = "";
		Cursor cursor = query(getTableDefinitionSchool(), SCHOOL_NAME_ID);
		cursor.moveToFirst();
		if (! cursor.isAfterLast()) {
			name = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SCHOOL_NAME));
		}
		cursor.close();
		return name;
	}
	
	/**
	 * Writes the three flags as three separate updates, one per row key.
	 */
	public void setConfirmation(DEConfirmation confirmation) {
		doUpdateConfirmation(CONFIRM_ENROLLMENT_ID, confirmation.isConfirmEnrollment());
		doUpdateConfirmation(CONFIRM_RESPONSIBLE_ID, confirmation.isConfirmResponsible());
		doUpdateConfirmation(CONFIRM_STUDENT_ID, confirmation.isConfirmStudent());
	}
	
	public void setImageNo(Long number) {
		doUpdateImage(IMAGE_SCHOOL_ID, number);
	}
	
	public void setSchoolName(String name) {
		doUpdateSchool(SCHOOL_NAME_ID, name);
	}
	
	/**
	 * Restores the same count of 0 that seeding wrote.
	 */
	public void doResetImage() {
		doUpdateImage(IMAGE_SCHOOL_ID, 0L);
	}
	
	/**
	 * Restores the white-label default name that seeding wrote.
	 */
	public void doResetSchool() {
		doUpdateSchool(SCHOOL_NAME_ID, DEWhiteLabelFactory.getWhiteLabel().getDefaultSchoolName());
	}
	
	/**
	 * Unlike the other add methods, this one checks insert's result and throws when it reports
	 * failure.
	 */
	private void doAddEvent(Long id, String name, String start, String finish, String date, Integer day, Integer month, Integer year, String confirmations, Integer confUnread) throws Exception {
		ContentValues values = new ContentValues();
		values.put(COLUMN_EVENT_ID, id);
		values.put(COLUMN_EVENT_NAME, name);
		values.put(COLUMN_EVENT_START_TIME, start);
		values.put(COLUMN_EVENT_END_TIME, finish);
		values.put(COLUMN_EVENT_DATE, date);
		values.put(COLUMN_EVENT_DAY, day);
		values.put(COLUMN_EVENT_MONTH, month);
		values.put(COLUMN_EVENT_YEAR, year);
		values.put(COLUMN_EVENT_CONF_LIST, confirmations);
		values.put(COLUMN_EVENT_CONF_NEW, confUnread);
		if (! insert(getTableDefinitionEvent(), values)) {
			throw new Exception("database error");
		}
	}
	
	/**
	 * Only the confirmation list and the unread count change; the name, times and date stay as
	 * inserted.
	 */
	private void doUpdateEvent(Long id, String confirmations, Integer confUnread) throws Exception {
		ContentValues values = new ContentValues();
		values.put(COLUMN_EVENT_CONF_LIST, confirmations);
		values.put(COLUMN_EVENT_CONF_NEW, confUnread);
		update(getTableDefinitionEvent(), id, values);
	}
	
	/**
	 * Removes every event row, for example before reloading the list with setEvents.
	 */
	public void doResetEvents() {
		trunc(getTableDefinitionEvent());
	}
	
	/**
	 * Inserts one row per event in list order. The first failed insert throws and stops the loop,
	 * leaving the earlier events stored. The month is taken from getMonthCalendar, so
	 * getEvents(month, year) must be called with that same month numbering.
	 */
	public void setEvents(DECalendarEvents events) throws Exception {
		for (DECalendarEvent event : events.get()) {
			doAddEvent(
				event.getIdEvent(),
				event.getName(),
				event.getStartTime().toString(),
				event.getFinishTime().toString(),
				event.getDate().toString(),
				event.getDate().getDay(),
				event.getDate().getMonthCalendar(),
				event.getDate().getYear(),
				event.saveConfirmations().toString(),
				event.getUnreadNotification()
			);
		}
	}
	
	/**
	 * Writes the event's current confirmations and unread counter back to its row, matched by
	 * event id.
	 */
	public void doUpdateEvent(DECalendarEvent event) throws Exception {
		doUpdateEvent(
			event.getIdEvent(),
			event.saveConfirmations().toString(),
			event.getUnreadNotification()
		);
	}
	
	/**
	 * Rebuilds an event from the row at the cursor's current position. The date comes from
	 * date_date, so the separate day, month and year columns act only as filters. Malformed
	 * conf_list text makes the JSONArray constructor throw, and the exception propagates to the
	 * caller.
	 */
	private DECalendarEvent fromCursor(Cursor cursor) throws Exception {
		DECalendarEvent event = new DECalendarEvent();
		event.setIdEvent(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_EVENT_ID)));
		event.setName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EVENT_NAME)));
		event.setStartTime(new DETime(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EVENT_START_TIME))));
		event.setFinishTime(new DETime(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EVENT_END_TIME))));
		event.setDate(new DEDate(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EVENT_DATE))));
		event.loadEvents(new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EVENT_CONF_LIST))));
		return event;
	}
	
	/**
	 * Returns every stored event, in whatever order the base query yields.
	 */
	public DECalendarEvents getEvents() throws Exception {
		DECalendarEvents events = new DECalendarEvents();
		Cursor cursor = query(getTableDefinitionEvent());
		cursor.moveToFirst();
		while (! cursor.isAfterLast()) {
			events.add(fromCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return events;
	}
	
	/**
	 * When no row matches, returns a new empty DECalendarEvent rather than null. The numeric key
	 * is passed to query as text.
	 */
	public DECalendarEvent getEvent(Long id) throws Exception {
		DECalendarEvent event = new DECalendarEvent();
		Cursor cursor = query(getTableDefinitionEvent(), id.toString());
		cursor.moveToFirst();
		if (! cursor.isAfterLast()) {
			event = fromCursor(cursor);
		}
		cursor.close();
		return event;
	}
	
	/**
	 * Both map entries go to the base query as column filters, so only events matching this month
	 * and year are returned.
	 */
	public DECalendarEvents getEvents(Integer month, Integer year) throws Exception {
		DECalendarEvents events = new DECalendarEvents();
		
		HashMap<String, Integer> args = new HashMap<String, Integer>();
		args.put(COLUMN_EVENT_MONTH, month);
		args.put(COLUMN_EVENT_YEAR, year);
		Cursor cursor = query(getTableDefinitionEvent(), args);
		cursor.moveToFirst();
		while (! cursor.isAfterLast()) {
			events.add(fromCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		
		return events;
	}
	
	/**
	 * COUNT(*) always yields exactly one row, so reading column 0 after moveToFirst is valid even
	 * when no events match.
	 */
	public Integer getEventsUnread() throws Exception {
		String sql = "SELECT COUNT(*) FROM event WHERE conf_new > 0";
		sql += " AND date_date >= " + (new DEDate()).toString();
		Cursor cursor = getDatabase().rawQuery(sql, null);
		cursor.moveToFirst();
		Integer count = cursor.getInt(0);
		cursor.close();
		return count;
	}
	
	/**
	 * Selects events with unread notifications dated today or later, earliest first, and flattens
	 * them into one entry per confirmation. An event with three confirmations yields three entries
	 * sharing the same event object; an event with none yields no entry.
	 */
	public ArrayList<DECalendarEventConfirmation> getEventsInboxUnread() throws Exception {
		ArrayList<DECalendarEventConfirmation> array = new ArrayList<DECalendarEventConfirmation>();
		String sql = "SELECT * FROM event WHERE conf_new > 0";
		sql += " AND date_date >= " + (new DEDate()).toString();
		sql += " ORDER BY date_date ASC";
		Cursor cursor = getDatabase().rawQuery(sql, null);
		cursor.moveToFirst();
		while (! cursor.isAfterLast()) {
			DECalendarEvent event = fromCursor(cursor);
			for (DECalendarConfirmation confirmation : event.getConfirmationList()) {
				DECalendarEventConfirmation ec = new DECalendarEventConfirmation();
				ec.setEvent(event);
				ec.setConfirmation(confirmation);
				array.add(ec);
			}
			cursor.moveToNext();
		}
		cursor.close();
		return array;
	}
	
	/**
	 * Like the unread inbox, but for events with no unread count. LIMIT 100 caps event rows, not
	 * entries, so 100 events with two confirmations each yield 200 entries.
	 */
	public ArrayList<DECalendarEventConfirmation> getEventsInboxAnswered() throws Exception {
		ArrayList<DECalendarEventConfirmation> array = new ArrayList<DECalendarEventConfirmation>();
		String sql = "SELECT * FROM event WHERE conf_new = 0";
		sql += " AND date_date >= " + (new DEDate().toString());
		sql += " ORDER BY date_date ASC";
		sql += " LIMIT 100 ";
		Cursor cursor = getDatabase().rawQuery(sql, null);
		cursor.moveToFirst();
		while (! cursor.isAfterLast()) {
			DECalendarEvent event = fromCursor(cursor);
			for (DECalendarConfirmation confirmation : event.getConfirmationList()) {
				DECalendarEventConfirmation ec = new DECalendarEventConfirmation();
				ec.setEvent(event);
				ec.setConfirmation(confirmation);
				array.add(ec);
			}
			cursor.moveToNext();
		}
		cursor.close();
		return array;
	}
    
}
