package com.zalrato.common.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrato.common.R;
import com.zalrato.common.models.DEPicker;
import com.zalrato.common.models.DEPicker.DEKinshipTypes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row views in rows hold the user's unsaved edits, and arrayPickers holds the state last copied
 * from them. Saved pickers that get removed are kept in removedPickers, so getValues can return
 * them as inactive.
 */
public class DEPickersAdapter extends BaseAdapter {
	/** The pickers. */
	private ArrayList<DEPicker> arrayPickers = new ArrayList<DEPicker>();
	/** The removed pickers. */
	private ArrayList<DEPicker> removedPickers = new ArrayList<DEPicker>();
	/** The rows. */
	private ArrayList<View> rows = new ArrayList<View>();
	/** The component identifier. */
	private String TAG_COMPONENTE_ID = "tag.pickers";
	/** The kinship identifier. */
	private String TAG_KINSHIP_ID = "id.kinship";
	/** The Array image upload. */
	private JSONArray arrayImgUpload = new JSONArray();

	/** Dialog current image. */
	private ImageView dialog_imageView;
	/** Position of the picker whose image is being edited. */
	private int dialog_imageView_who;
	/** Whether the fields are editable. */
	private Boolean isEnabled = true;

	/**
	 * Must be set through setInitialValues before addPicker, removePicker or reCalcHeight run. Its
	 * context is cast to Activity.
	 */
	private ViewGroup viewGroup;

	/**
	 * Limpa os arrays internos.
	 */
	public void clearPickers()
	{
		// Only the picker list is emptied. removedPickers and rows are left as they are.
		arrayPickers.clear();
	}

	public void setInitialValues(ArrayList<DEPicker> pickers, ViewGroup container) {
		this.viewGroup = container;
		// New DEPicker instances are stored, so the caller's list and its elements aren't the ones
		// this adapter changes.
		ArrayList<DEPicker> clone = new ArrayList<>();
		for(DEPicker p : pickers)
		{
			clone.add(new DEPicker(p));
		}
		this.arrayPickers  = clone;
		this.reCalcHeight();
		this.notifyDataSetChanged();
	}

	public void setEnabled(Boolean isEnabled)
	{
		this.isEnabled =  isEnabled;
	}

	/**
	 * Ajusta a altura do container conforme o numero de pickers e a altura da tela.
	 */
	public void reCalcHeight()
	{
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity)viewGroup.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int height = displayMetrics.heightPixels;
		int measuredHeight = 0;
		// The height per picker is a share of the screen height. For example, 1920 px with 2
		// pickers gives 2 * 662.4 = 1324 px after truncation.
		if (height > 900) {
			measuredHeight =(int) (getCount()* (height*0.345));
		}
		else if(height > 600){
			measuredHeight =(int) (getCount()* (height*0.485));
		}
		else{
			measuredHeight =(int) (getCount()* (height*0.525));
		}
		this.viewGroup.getLayoutParams().height = measuredHeight;
	}

	/**
	 * Adiciona novo picker
	 * @param _picker - Picker
	 */
	public void addPicker(DEPicker _picker)
	{
		// Copies the text typed in the rows into arrayPickers first, so those edits survive the
		// rebind that notifyDataSetChanged triggers.
		refactoryData();
		// A kinship type of 0 counts as unset and defaults to the first type. An empty kinship
		// list makes get(0) throw.
		if(_picker.getKinshipType() == 0)
			_picker.setKinshipType(_picker.getKinshipTypes().get(0).getIdKinshipType());
		arrayPickers.add(_picker);
		reCalcHeight();
		notifyDataSetChanged();
	}

	/**
	 * Atualiza os recursos internos para manter o array original atualizado.
	 */
	public void refactoryData() {
		for(int i=0; i<this.arrayPickers.size(); i++)
		{
			// Each picker with a bound row is replaced by a copy that carries its row's current
			// text and kinship selection.
			DEPicker complete = (DEPicker)getItemComplete(i);
			if (complete == null)
				continue;
			DEPicker item = new DEPicker(complete);
			arrayPickers.set(i, item);
		}
	}

	/**
	 * Remove o item na posicao informada.
	 * 
	 * @param _index - Position - Index do item a ser removido
	 */
	public void removePicker(int _index)
	{
		refactoryData();
        DEPicker picker = (DEPicker) getItem(_index);
		// An idPicker of 0 means the picker was never saved, so it is dropped outright. Saved
		// pickers are kept, marked inactive, so getValues reports them.
		if(picker.getIdPicker() == 0)
		{
			arrayPickers.remove(_index);
		}
		else
		{
			picker.setIsActive(0);
			removedPickers.add(picker);
			arrayPickers.remove(_index);
		}
		// rows is kept index-aligned with arrayPickers.
		rows.remove(_index);
		notifyDataSetChanged();
		reCalcHeight();
	}

	/**
	 * Limpa o array de pickers removidos.
	 * 
	 */
	public void clearRemovedPickers() {
		removedPickers.clear();
	}

	/**
	 * Retorna o array de pickers
	 * @return ArrayList com Pickers
	 */
	public ArrayList<DEPicker> getValues()
	{
		ArrayList<DEPicker> result = new ArrayList<DEPicker>();
		// Current pickers, with their row edits, come first, followed by the removed ones with
		// isActive 0.
		for (int i=0; i<getCount(); i++) {
			DEPicker picker = new DEPicker((DEPicker)getItemComplete(i));
			result.add(picker);
		}

		// adiciona no array principal os itens desativados
		result.addAll(removedPickers);

		return result;
	}

	/**
	 * Retorna o tamanho do array.
	 * 
	 * @return Tamanho do array
	 */
	@Override
	public int getCount() {
		return arrayPickers.size();
	}

	/**
	 * Retorna o item pucado para interagir com o gui.
	 * 
	 * @param position - Index do item solicitado
	 * @return Item selecionado
	 */
	@Override
	public Object getItem(int position) {
		if(arrayPickers.size() > 0 && arrayPickers.size()>position) {
			return arrayPickers.get(position);
		}
		return null;
	}

	/**
	 * Retorna o item pucado com ultimas modificacoes da view.
	 * 
	 * @param position - Index do item solicitado
	 * @return DEPickers Item selecionado
	 */
	public Object getItemComplete(int position) {
		// Returns null for a position whose row hasn't been bound yet.
		if (rows.size() > 0 && rows.size() > position) {
			DEPicker picker = new DEPicker((DEPicker) getItem(position));
			if (rows.get(position) != null) {
				ListViewHolder holder = (ListViewHolder) rows.get(position).getTag();
				picker.setName(holder.name.getText().toString());
				picker.setDocument(holder.document.getText().toString());
				picker.setObservation(holder.observation.getText().toString());

				ArrayList<DEKinshipTypes> kinshipTypes = picker.getKinshipTypes();
				for (int i = 0; i < kinshipTypes.size(); i++) {
					// Matches on the displayed name. If nothing matches, the stored id is kept. If
					// names repeat, the last match wins.
					if (kinshipTypes.get(i).getKinshipType().equals(holder.kinship.getSelectedItem().toString()))
						picker.setKinshipType(kinshipTypes.get(i).getIdKinshipType());
				}

			}
			return picker;
		}
		return null;
	}

	/**
	 * ViewHolder do Picker que guarda todas a referencia dos objetos da view.
	 * 
	 */
	public class ListViewHolder {
		/** The parent view group. */
		ViewGroup context;
		TextView  name;
		TextView  document;
		TextView  observation;
		Spinner   kinship;
		ImageView imageView;
		ImageButton imageButton;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final Context context = parent.getContext();
		ListViewHolder holder;

		// Viewholder pattern to reduce number of findViewById calls
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_pickers_item, parent, false);

			holder = new ListViewHolder();
			holder.context = parent;

			holder.name = (TextView) convertView.findViewById(R.id.name_input);
			holder.name.setEnabled(this.isEnabled);

			holder.document = (TextView) convertView.findViewById(R.id.document_input);
			holder.document.setEnabled(this.isEnabled);

			holder.observation = (TextView) convertView.findViewById(R.id.abservations_input);
			holder.observation.setEnabled(this.isEnabled);

			holder.kinship = (Spinner) convertView.findViewById(R.id.kinship_spinner);
			holder.kinship.setEnabled(this.isEnabled);

			holder.imageView = (ImageView) convertView.findViewById(R.id.picker_image);
			holder.imageView.setEnabled(this.isEnabled);

			holder.imageButton = (ImageButton) convertView.findViewById(R.id.delete_button);
			holder.imageButton.setEnabled(this.isEnabled);

			convertView.setTag(holder);

		} else {

			holder = (ListViewHolder) convertView.getTag();

		}

		final DEPicker pickerItem = (DEPicker) getItem(position);
		holder.name.setText(pickerItem.getName());
		holder.document.setText(pickerItem.getDocument());
		holder.observation.setText(pickerItem.getObservation());


		ArrayList<DEKinshipTypes> kinshipTypes = pickerItem.getKinshipTypes();
		// Falls back to index 0 when the picker's kinship id isn't in its list.
		int padronId = 0;
		ArrayList<String> arrayNames = new ArrayList<String>();
		for (int i=0; i<kinshipTypes.size(); i++) {
			arrayNames.add(kinshipTypes.get(i).getKinshipType());
			if (kinshipTypes.get(i).getIdKinshipType() == pickerItem.getKinshipType())
				padronId = i;
		}

		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, arrayNames);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		// Apply the adapter to the spinner
		holder.kinship.setAdapter(adapter);
		holder.kinship.setSelection(padronId);


		pickerItem.putHighResInImageViewV2((Activity) holder.imageView.getContext(), holder.imageView, 1);
		holder.imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Saved so that setCurrentImage later updates this row and picker.
				dialog_imageView_who = position;
				openDialog(context, pickerItem);
			}
		});

		holder.imageButton.setImageResource(R.drawable.ic_action_remove);
		holder.imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.picker_delete_title)
				.setMessage(R.string.picker_delete_msg)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						removePicker(position);
					}

				}).setNegativeButton(R.string.no, null).show();

			}
		});

		// Stores the view bound last for each position, replacing any earlier entry so the index
		// matches the position.
		if(rows.size() <= position)
		{
			rows.add(convertView);
		}
		else
		{
			rows.remove(position);
			rows.add(position, convertView);
		}

		if (pickerItem.getIsActive() == 0) {
			convertView.setVisibility(View.INVISIBLE);
			removePicker(position);
		}

		return convertView;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	/**
	 * Method to load the modal with image selected
	 * 
	 * @param _context Context of the activity
	 * @param _picker Picker to be loaded
	 */
	public void openDialog(final Context _context, DEPicker _picker) {

		final Dialog dialog = new Dialog(_context);
		dialog.setTitle("Imagem de " + _picker.getName());
		dialog.setContentView(R.layout.dialog_image_pickers_item);

		
		dialog_imageView = (ImageView) dialog.findViewById(R.id.picker_image_view);
		
		_picker.putHighResInImageViewV2((Activity) _context, dialog_imageView, 2);

		Button dialogButton = (Button) dialog.findViewById(R.id.picker_change_image);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);

				intent.setType("image/*");
				((Activity) _context).startActivityForResult(Intent.createChooser(intent, ""), 3);
				dialog.dismiss();
			}
		});

		Button dialogCancel = (Button) dialog.findViewById(R.id.picker_cancel);
		dialogCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}

		});

		dialog.show();

	}
	
	public void setCurrentImage(JSONObject imgJsonObject) {
		// Uses the position saved when the dialog was opened. The object must have a "fileUri"
		// key; otherwise a toast is shown and the picker is left unchanged.
		ListViewHolder holder = (ListViewHolder) rows.get(dialog_imageView_who).getTag();
		try {
			holder.imageView.setImageURI(Uri.parse(imgJsonObject.getString("fileUri")));
			arrayPickers.get(dialog_imageView_who).setImageUpload(imgJsonObject);
		} catch (JSONException e) {
			Toast.makeText(holder.imageView.getContext(), holder.imageView.getContext().getText(R.string.msg_err_unknown), Toast.LENGTH_SHORT).show();
		}
	}

	public boolean isDataValid() {

		// Syncs the row edits first, so validation sees the names as typed.
		refactoryData();

		for (DEPicker picker : arrayPickers) {
			// Only an exactly empty name fails. Whitespace passes.
			if (picker.getName().equals("")) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Guarda no bundle todos os itens.
	 * 
	 * @param bundle
	 * @throws Exception
	 */
	public void doPostSavedInstance(Bundle bundle) throws Exception{
		// With no pickers, nothing is written, and both bundle keys stay absent.
		if(this.arrayPickers.size() > 0){
			JSONArray kinshipArray = new JSONArray();
			// The kinship list is taken from the first picker only. On restore it is given to
			// every picker.
			ArrayList<DEKinshipTypes> kinshipTypes = this.arrayPickers.get(0).getKinshipTypes();
			for (DEKinshipTypes item : kinshipTypes) {
				JSONObject kinshipObject = new JSONObject();
				kinshipObject.put("idKinshipType", item.getIdKinshipType());
				kinshipObject.put("type", item.getKinshipType());
				kinshipArray.put(kinshipObject);
			}

			JSONArray pickersArray = new JSONArray();
			// Writes arrayPickers as stored. removedPickers is not saved.
			for (DEPicker picker : this.arrayPickers) {
				JSONObject pickerObject = new JSONObject();
				pickerObject.put("idPicker",  picker.getIdPicker());
				pickerObject.put("name",  picker.getName());
				pickerObject.put("FK_idMediaContent",  picker.getIdMediaContent());
				pickerObject.put("isActive",   picker.getIsActive());
				pickerObject.put("document",   picker.getDocument());
				pickerObject.put("observation",   picker.getObservation());
				pickerObject.put("FK_idKinshipType",   picker.getKinshipType());
				pickersArray.put(pickerObject);
			}

			bundle.putString(TAG_COMPONENTE_ID, pickersArray.toString());
			bundle.putString(TAG_KINSHIP_ID, kinshipArray.toString());
		}
	}

	/**
	 * Carrega os dados guardados no bundle.
	 * 
	 * @param bundle
	 * @throws Exception
	 */
	public void doLoadSavedInstance(Bundle bundle) throws Exception{
		// Each restored entry goes through addPicker, which syncs the rows and recalculates the
		// height.
		clearPickers();

		JSONArray arrayKinship = new JSONArray(bundle.getString(TAG_KINSHIP_ID));
		ArrayList<DEKinshipTypes> kinshipTypes = new ArrayList<DEPicker.DEKinshipTypes>();
		for(int i=0; i<arrayKinship.length(); i++){
			JSONObject object = arrayKinship.getJSONObject(i);
			DEKinshipTypes kinship = new DEKinshipTypes();
			kinship.setIdKinshipType(object.getInt("idKinshipType"));
			kinship.setKinshipType(object.getString("type"));
			kinshipTypes.add(kinship);
		}

		JSONArray array = new JSONArray(bundle.getString(TAG_COMPONENTE_ID));
		for(int i=0; i<array.length(); i++){
			final JSONObject object = array.getJSONObject(i);
			DEPicker picker = new DEPicker();
			picker.setIdPicker(object.getInt("idPicker"));
			picker.setName(object.getString("name"));
			picker.setDocument(object.getString("document"));
			picker.setMediaURL(object.getString("fileName"));
			picker.setIdMediaContent(object.getInt("FK_idMediaContent"));
			picker.setObservation(object.getString("observation"));

			// All restored pickers share this same list instance.
			picker.setKinshipTypes(kinshipTypes);
			picker.setKinshipType(object.getInt("FK_idKinshipType"));

			addPicker(picker);
		}
	}
}
