package com.zalrato.parents.views;

import java.util.List;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.adapters.DECalendarInboxAdapter;
import com.zalrato.parents.controlers.DECalendarConfirm;
import com.zalrato.parents.controlers.DECalendarDecline;
import com.zalrato.parents.database.DEDatabaseParents;
import com.zalrato.parents.models.DECalendarConfirmation;
import com.zalrato.parents.models.DECalendarEvent;
import com.zalrato.parents.models.DECalendarEventConfirmation;

/**
 * Lists the events already answered and lets the user accept or decline them again. It listens to
 * the adapter's buttons and to the confirm and decline service calls it starts.
 */
public class DECalendarInboxAnswer extends Fragment implements DEServiceCaller.ServiceCallback, DECalendarInboxAdapter.DECalendarInboxAdapterListener
{
	private ListView listViewEvents;
	private DECalendarInboxAdapter adapterCalendar;
	private DECalendarConfirm calendarConfirm;
	private DECalendarDecline calendarDecline;
	private ProgressDialog progressDialog;
	/**
	 * Holds the list's scroll state across pause, resume and recreation. It is stored in the
	 * bundle under the key "listView".
	 */
	private Parcelable state;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		try
		{
			View view = inflater.inflate(R.layout.view_calendar_inbox_answer, container, false);
			
			if (savedInstanceState != null)
			{
				if (savedInstanceState.containsKey("listView"))
					state = savedInstanceState.getParcelable("listView");
			}
			
			return view;
		}
		catch (Exception e)
		{
			new DEBug(this.getClass().getSimpleName(), "onCreateView", e).doReportBug();
			return null;
		}
	}
	
	@Override
	public void onResume()
	{
		try
		{
			// The order matters. The adapter must exist before doInitControls attaches it. Rows
			// must be loaded before the saved position is restored, or there is nothing to scroll
			// to.
			doInitFragments();
			doInitControls(); 
			doLoadEvents();
			
    		if (state != null)
    			listViewEvents.onRestoreInstanceState(state);
		}
		catch (Exception e)
		{
			new DEBug(this.getClass().getSimpleName(), "onResume", e).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this.getActivity(), e);
		}
		
		// The parent onResume still runs when setup fails.
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		try
		{
			// Taken here so the next onResume can restore the position even when no instance state
			// is saved.
			state = listViewEvents.onSaveInstanceState();
		}
		catch (Exception e)
		{
			new DEBug(this.getClass().getSimpleName(), "onPause", e).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this.getActivity(), e);
		}
		
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		try
		{
			state = listViewEvents.onSaveInstanceState();
			outState.putParcelable("listView", state);
		}
		catch (Exception e)
		{
			new DEBug(this.getClass().getSimpleName(), "onSaveInstanceState", e).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this.getActivity(), e);
		}
		
		super.onSaveInstanceState(outState);
	}
	
	private void doInitFragments() throws Exception
	{
		// These are created once per fragment instance and reused on every resume, so a running
		// call keeps the ids set on it.
		if (adapterCalendar == null)
			adapterCalendar = new DECalendarInboxAdapter(this, this.getActivity());
		
		if (calendarConfirm == null)
			calendarConfirm = new DECalendarConfirm(this, this.getActivity());
		
		if (calendarDecline == null)
			calendarDecline = new DECalendarDecline(this, this.getActivity());
	}
	
	private void doInitControls() throws Exception
	{
		// The list is looked up through the activity, not the inflated view, so this fragment's
		// layout must already be attached to the activity by onResume.
		listViewEvents = (ListView)this.getActivity().findViewById(R.id.listViewEventsInboxAnswer);
		listViewEvents.setAdapter(adapterCalendar);
		
		// The dialog is built once and reused on every resume. It cannot be cancelled by the user
		// and is closed only by the finish or cancel callbacks.
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(this.getActivity());
			progressDialog.setCancelable(false);
		}
	}
	
	private void doLoadEvents() throws Exception
	{
		// Clearing first keeps a reload from adding the same rows twice.
		adapterCalendar.clear();
		
		DEDatabaseParents db = new DEDatabaseParents(this.getActivity());		
		List<DECalendarEventConfirmation> eventsList = db.getEventsInboxAnswered();
		
		for (DECalendarEventConfirmation event : eventsList)
			adapterCalendar.add(event);
		
		adapterCalendar.notifyDataSetChanged();
	}
	
	public void doUpdateEventRead(Long idStudent, Long idEvent, Boolean confirmation) throws Exception
	{
		DEDatabaseParents dbParents = new DEDatabaseParents(this.getActivity());
		DECalendarEvent calendarEvent = dbParents.getEvent(idEvent);
		
		for (DECalendarConfirmation eventConfirm : calendarEvent.getConfirmationList())
		{
			// Only the first confirmation for this student is changed. If none matches, the event
			// is written back unchanged.
			if (eventConfirm.getIdStudent().equals(idStudent))
			{
				eventConfirm.setIsNew(false);
				eventConfirm.setIsConfirmed(confirmation);
				break;
			}
		}
		
		// Reloading right after the write makes the list show the stored result.
		dbParents.doUpdateEvent(calendarEvent);
		doLoadEvents();
	}

	@Override
	public void onAcceptEvent(DECalendarEventConfirmation calendarConfirm)
	{
		try
		{
			// The parameter hides the field, so "this." is needed to reach the reusable service
			// caller.
			this.calendarConfirm.setIdEvent(calendarConfirm.getEvent().getIdEvent());
			this.calendarConfirm.setIdStudent(calendarConfirm.getConfirmation().getIdStudent());
			this.calendarConfirm.doExecute();
		}
		catch (Exception e)
		{
			new DEBug(this.getClass().getSimpleName(), "onAcceptEvent", e).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this.getActivity(), e);
		}
	}

	@Override
	public void onDeclineEvent(DECalendarEventConfirmation calendarConfirm)
	{
		try
		{
			this.calendarDecline.setIdEvent(calendarConfirm.getEvent().getIdEvent());
			this.calendarDecline.setIdStudent(calendarConfirm.getConfirmation().getIdStudent());
			this.calendarDecline.doExecute();
		}
		catch (Exception e)
		{
			new DEBug(this.getClass().getSimpleName(), "onDeclineEvent", e).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this.getActivity(), e);
		}
	}
	
	@Override
	public void onServiceStart(final DEServiceCaller caller)
	{
		try
		{			
			if (caller instanceof DECalendarConfirm)
			{
				this.calendarConfirm = (DECalendarConfirm)caller;
				progressDialog.setMessage(getString(R.string.msg_calendar_accpeting));
			}
			else if (caller instanceof DECalendarDecline)
			{
				this.calendarDecline = (DECalendarDecline)caller;
				progressDialog.setMessage(getString(R.string.msg_calendar_declining));				
			}
			
			// This avoids calling show again when a second call starts while the dialog is already
			// up.
			if (!progressDialog.isShowing())
				progressDialog.show();
		}
		catch (Exception e)
		{
			new DEBug(this.getClass().getSimpleName(), "onServiceStart", e).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this.getActivity(), e);
		}		
	}

	@Override
	public void onServiceCancel(final DEServiceCaller caller)
	{
		try
		{
			if (caller instanceof DECalendarConfirm)
				this.calendarConfirm = (DECalendarConfirm)caller;			
			else if (caller instanceof DECalendarDecline)
				this.calendarDecline = (DECalendarDecline)caller;			
			
			progressDialog.dismiss();
		
			// The first button retries the same caller with the ids it already holds. The second
			// closes the whole host activity, not just this fragment.
			DEWindowHelper.showDialogTimeout(
				this.getActivity(), 
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							if (caller instanceof DECalendarConfirm)
								caller.doExecute();
							else if (caller instanceof DECalendarDecline)
								caller.doExecute();
						}
						catch (Exception e)
						{
							new DEBug(this.getClass().getSimpleName(), "onServiceCancel", e).doReportBug();
							DEWindowHelper.showDialogUnexpectedError(DECalendarInboxAnswer.this.getActivity(), e);
						}
					}
				}, 
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						DECalendarInboxAnswer.this.getActivity().finish();
					}
				}
			);
		}
		catch (Exception e)
		{
			new DEBug(this.getClass().getSimpleName(), "onServiceCancel", e).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this.getActivity(), e);
		}
	}

	@Override
	public void onServiceFinish(DEServiceCaller caller)
	{
		try
		{
			if (caller instanceof DECalendarConfirm)
			{
				// The dialog is dismissed before any alert or toast so it does not stay over them.
				progressDialog.dismiss();
				
				calendarConfirm = (DECalendarConfirm)caller;
				
				// On a service error nothing is written locally and the list keeps its current
				// rows.
				if (!calendarConfirm.getServiceResponse().isResponseOk())
				{
					DEWindowHelper.showDialogAlert(
						this.getActivity(), 
						calendarConfirm.getServiceResponse().getServiceError().getMappedErrorMessage(this.getActivity()), 
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								
							}
						}
					);
					
					return;
				}
				
				Toast.makeText(this.getActivity(), this.getString(R.string.msg_calendar_accpeted), Toast.LENGTH_SHORT).show();
				// The server accepted the answer, so the same change is stored locally and the
				// list is reloaded from the database.
				doUpdateEventRead(calendarConfirm.getIdStudent(), calendarConfirm.getIdEvent(), true);
			}
			else if (caller instanceof DECalendarDecline)
			{
				progressDialog.dismiss();
				
				calendarDecline = (DECalendarDecline)caller;				
				
				if (!calendarDecline.getServiceResponse().isResponseOk())
				{
					DEWindowHelper.showDialogAlert(
						this.getActivity(), 
						calendarDecline.getServiceResponse().getServiceError().getMappedErrorMessage(this.getActivity()), 
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								
							}
						}
					);
					
					return;
				}
				
				Toast.makeText(this.getActivity(), this.getString(R.string.msg_calendar_declined), Toast.LENGTH_SHORT).show();
				doUpdateEventRead(calendarDecline.getIdStudent(), calendarDecline.getIdEvent(), false);
			}
		}
		catch (Exception e)
		{
			new DEBug(this.getClass().getSimpleName(), "onServiceFinish", e).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this.getActivity(), e);
		}		
	}
}
