package com.zalrato.parents.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalrato.common.util.DEDate;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DECalendarEvent;
import com.zalrato.parents.models.DECalendarEventConfirmation;
import com.zalrato.parents.views.DECalendarEventView;

import java.util.ArrayList;

/**
 * Adapter utilizado para exibir os eventos de um dia do calendario em uma
 * lista. Possui um espaco para que o responsavel possa notificar a escola
 * dizendo se iria ou nao no evento marcado.
 */
public class DECalendarEventsAdapter extends ArrayAdapter<DECalendarEventConfirmation> implements OnClickListener {

	/**
	 * Used to inflate rows and to read strings.
	 */
	private Context context;

	/**
	 * Instancia o adapter.
	 * 
	 * @param context
	 *            o contexto a ser utilizado
	 */
	public DECalendarEventsAdapter(Context context) {
		// Starts empty. Rows come from items added through ArrayAdapter.
		super(context, R.layout.row_calendar_event, new ArrayList<DECalendarEventConfirmation>());
		this.context = context;

	}

	@Override
	public View getView(int position, View view, android.view.ViewGroup vg) {

		// Verifica se eh a primeira vez do item a ser renderizado ou nao
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.row_calendar_event, vg, false);

		}

		final DECalendarEventConfirmation evConfirmation = getItem(position);
		final DECalendarEvent event = evConfirmation.getEvent();

		final TextView tvTextViewEventDay = (TextView) view.findViewById(R.id.textViewEventDay);
		tvTextViewEventDay.setText(context.getString(R.string.day).concat(" "
				+ Integer.toString(event.getDate().getDay())));

		final TextView tvTextViewEventTimeStart = (TextView) view.findViewById(R.id.textViewEventTimeStart);
		tvTextViewEventTimeStart.setText(event.getStartTime().getStringFormat());

		final TextView tvTextViewEventTimeFinish = (TextView) view.findViewById(R.id.textViewEventTimeFinish);
		tvTextViewEventTimeFinish.setText(event.getFinishTime().getStringFormat());

		final TextView tvTextViewStudentName = (TextView) view.findViewById(R.id.textViewStudentName);
		tvTextViewStudentName.setText(evConfirmation.getConfirmation().getName());

		final TextView tvTextViewEventName = (TextView) view.findViewById(R.id.textViewEventName);
		tvTextViewEventName.setText(event.getName());

		final ToggleButton tbAccept = (ToggleButton) view.findViewById(R.id.toggleButtonAccept);
		// A new confirmation shows both toggles unchecked. Otherwise exactly one toggle is
		// checked.
		tbAccept.setChecked(!getItem(position).getConfirmation().isNew()
				&& getItem(position).getConfirmation().isConfirmed());
		tbAccept.setOnClickListener(this);
		// The tag carries the row's item to onClick.
		tbAccept.setTag(evConfirmation);

		final ToggleButton tbDecline = (ToggleButton) view.findViewById(R.id.toggleButtonDecline);

		tbDecline.setChecked(!getItem(position).getConfirmation().isNew()
				&& !getItem(position).getConfirmation().isConfirmed());

		tbDecline.setOnClickListener(this);
		tbDecline.setTag(evConfirmation);

		// Eventos passados nao podem mais ser confirmados ou recusados
		if (Integer.valueOf(getItem(position).getEvent().getDate().toString()) < Integer.valueOf((new DEDate())
				.toString())) {
			tbAccept.setEnabled(false);
			tbDecline.setEnabled(false);

		} else {
			tbAccept.setEnabled(true);
			tbDecline.setEnabled(true);
		}

		return view;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.BaseAdapter#hasStableIds() Diz para o Adapter se os
	 * IDs sao estaveis ou nao, permitindo varias otimizacoes.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public void onClick(View view) {
		if (view instanceof ToggleButton) {
			final ToggleButton toggleButton = (ToggleButton) view;

			// isChecked already reflects the state after the click.
			if (toggleButton.isChecked()) {
				// O contexto da view deve ser um DECalendarEventView
				final DECalendarEventView calendarEventView = (DECalendarEventView) view.getContext();

				// Any toggle other than the accept button counts as a decline.
				if (view.getId() == R.id.toggleButtonAccept) {
					calendarEventView.doConfirmCalendarEvent((DECalendarEventConfirmation) view.getTag());
				} else {
					calendarEventView.doDeclineCalendarEvent((DECalendarEventConfirmation) view.getTag());
				}

			} else {
				// Tapping a checked toggle cannot uncheck it. A choice changes only by tapping the
				// other button.
				toggleButton.setChecked(true);
			}
		}
	}
}
