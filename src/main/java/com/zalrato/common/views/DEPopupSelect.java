/*
 * Turns a text view into a single-choice picker. A tap opens an AlertDialog that lists the held
 * items. A pick stores its index, shows its name as the text and reports the index to the
 * listener. Only String and DENamedObject items get text, both in the view and in the dialog rows.
 */
package com.zalrato.common.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import com.zalrato.common.R;
import com.zalrato.common.adapters.DEActionsAdapter;
import com.zalrato.common.util.DENamedObject;

import java.util.ArrayList;

public class DEPopupSelect extends DETextView {
    SelectItemListener listener = null;
    /**
     * Can hold -1 or an out-of-range value; getSelectedItem then returns null and the text is left
     * alone.
     */
    private int selectedIndex = 0;
    private String tittle = "";
    ArrayList<Object> items = new ArrayList<>();

    public abstract static class SelectItemListener {
        public abstract void OnSelectItem(int selectedIndex);
    }

    public void setListener(SelectItemListener listener) {
        this.listener = listener;
    }

    public DEPopupSelect(Context context) {
        super(context);
    }

    public DEPopupSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DEPopupSelect(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Copies into a fresh list; the stored index and the shown text are not reset.
     */
    public <T> void setItems(ArrayList<T> itens) {
        items = new ArrayList<>();
        for (T item : itens) {
            items.add(item);
        }
    }

    /**
     * Matches by equals; an item not in the list stores -1.
     */
    public <T> void setSelectedItem(T item) {
        setSelectedIndex(items.indexOf(item));
    }

    public Object getSelectedItem() {
        if (selectedIndex >= 0 && selectedIndex < items.size())
            return items.get(selectedIndex);
        return null;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            Object object = items.get(selectedIndex);

            if (object instanceof String) {
                setText((String) object);
            } else if (object instanceof DENamedObject) {
                setText(((DENamedObject) object).getName());
            }
        };
    }

    public void setTittle(String tittle) {
        this.tittle = tittle;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void showPopup() {
        String selectedText = tittle;
        if (selectedText.isEmpty())
            selectedText = getContext().getResources().getString(R.string.choose_option);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        DEActionsAdapter actionsAdapter = new DEActionsAdapter();
        actionsAdapter.clearActions();

        for (Object item : items) {
            if (item instanceof String)
                actionsAdapter.addAction((String) item, null);
            else if (item instanceof DENamedObject)
                actionsAdapter.addAction(((DENamedObject) item).getName(), null);
        }

        builder.setTitle(selectedText);

        // which is the adapter position and is used as is to index items. The two line up only
        // while every item is a String or DENamedObject, because other types get no row.
        builder.setAdapter(actionsAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs before setSelectedIndex below, so inside the listener getSelectedIndex
                // already gives the new index while the text still shows the previous pick.
                if (listener != null) {
                    selectedIndex = which;
                    listener.OnSelectItem(selectedIndex);
                }
                if (items.size() > which)
                    setSelectedIndex(which);
            }
        });

        builder.show();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only inflation from XML triggers this, so an instance built in code opens no dialog on
        // tap.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup();
            }
        });
    }
}
