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
import com.zalrato.parents.controlers.DECalendarInboxCallback;
import com.zalrato.parents.database.DEDatabaseParents;
import com.zalrato.parents.models.DECalendarConfirmation;
import com.zalrato.parents.models.DECalendarEvent;
import com.zalrato.parents.models.DECalendarEventConfirmation;

/**
 * Lists unread events waiting for an answer and lets the user accept or decline them. It listens
 * to the adapter's buttons and to the confirm and decline service calls it starts.
 */
public class DECalendarInboxNew extends Fragment implements DEServiceCaller.ServiceCallback, DECalendarInboxAdapter.DECalendarInboxAdapterListener 
{
	private ListView listViewEvents;
	private DECalendarInboxAdapter adapterCalendar;
	private DECalendarConfirm calendarConfirm;
	private DECalendarDecline calendarDecline;
	private ProgressDialog progressDialog;
	/**
	 * The list's scroll state, saved in the bundle under the key "listView" and restored after
	 * each load.
	 */
	private Parcelable state;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		try
		{
			View view = inflater.inflate(R.layout.view_calendar_inbox_new, container, false);
			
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
			// The adapter must exist before doInitControls attaches it. Rows must be loaded before
			// the saved position is restored, or there is no row to return to.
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
		
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		try
		{
			// The position is kept here so the next onResume can restore it, even without a saved
			// bundle.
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
		// These are built once per fragment instance and reused across resumes, so the callbacks
		// get back the same caller objects.
		if (adapterCalendar == null)
			adapterCalendar = new DECalendarInboxAdapter(this, this.getActivity());
		
		if (calendarConfirm == null)
			calendarConfirm = new DECalendarConfirm(this, this.getActivity());
		
		if (calendarDecline == null)
			calendarDecline = new DECalendarDecline(this, this.getActivity());
	}
	
	private void doInitControls() throws Exception
	{
		// The list is found through the activity, not the inflated view, so this layout must
		// already be attached when onResume runs.
		listViewEvents = (ListView)this.getActivity().findViewById(R.id.listViewEventsInboxNew);
		listViewEvents.setAdapter(adapterCalendar);
		
		// A fresh dialog is made on every resume. It cannot be cancelled, so the user waits until
		// finish or cancel dismisses it.
		progressDialog = new ProgressDialog(this.getActivity());
		progressDialog.setCancelable(false);
	}
	
	private void doLoadEvents() throws Exception
	{
		// The adapter is emptied first so each reload replaces the rows instead of adding to them.
		adapterCalendar.clear();
		
		DEDatabaseParents db = new DEDatabaseParents(this.getActivity());		
		List<DECalendarEventConfirmation> eventsList = db.getEventsInboxUnread();
		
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
			// Only the first confirmation matching the student is updated and marked not new. With
			// no match, the event is saved back unchanged.
			if (eventConfirm.getIdStudent().equals(idStudent))
			{
				eventConfirm.setIsNew(false);
				eventConfirm.setIsConfirmed(confirmation);
				break;
			}
		}
		
		dbParents.doUpdateEvent(calendarEvent);
		((DECalendarInboxCallback)this.getActivity()).onDataUpdated();
	}

	@Override
	public void onAcceptEvent(DECalendarEventConfirmation calendarConfirm)
	{
		try
		{
			// The parameter hides the field of the same name, so "this." selects the service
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
			
			// This avoids showing the dialog again if it is already visible.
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
		
			// Retry re-runs the same caller, which still holds the event and student ids. The
			// other button finishes the host activity.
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
							DEWindowHelper.showDialogUnexpectedError(DECalendarInboxNew.this.getActivity(), e);
						}
					}
				}, 
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						DECalendarInboxNew.this.getActivity().finish();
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
				progressDialog.dismiss();
				
				calendarConfirm = (DECalendarConfirm)caller;
				
				// On a service error the local database is left untouched and the event stays in
				// the unread list.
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
				// After the server accepts, the same answer is recorded locally with confirmation
				// true.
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
