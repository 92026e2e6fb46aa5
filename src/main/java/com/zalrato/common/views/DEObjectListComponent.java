/*
 * All three constructors build the same two children: rowsContainer for the rows, with addButton
 * below it. objects and rows are parallel lists, where rows at index i holds the view shown for
 * objects at index i. setObjects rebuilds both from scratch, addNewObject appends to both, and
 * refreshViews updates rows in place only while the two lengths match. Subclasses supply new
 * objects, row views and row refreshes through the three abstract methods.
 */
package com.zalrato.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalrato.common.R;

import java.util.ArrayList;

/**
 * Vertical list with one row per object and an add button below. Each row gets its own empty
 * container as the parent passed to getView, so a subclass may inflate into it with
 * attachToRoot=true. The object list is kept by reference: added objects go into the caller's list.
 */
public abstract class DEObjectListComponent<T> extends LinearLayout {

    /**
     * Mirrors the last setEnabled value; addNewObject checks it and subclasses can read it.
     */
    protected boolean isEnabled = true;

    private ArrayList<T> objects = new ArrayList<>();
    private final ArrayList<View> rows = new ArrayList<>();
    private LinearLayout rowsContainer;
    private Button addButton;

    public DEObjectListComponent(Context context) {
        super(context);
        doInitControls(context);
    }

    public DEObjectListComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInitControls(context);
    }

    public DEObjectListComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        doInitControls(context);
    }

    protected abstract T getNewInstance();

    protected abstract View getView(T object, ViewGroup parent);

    protected abstract void refreshView(T object, View view);

    private void doInitControls(Context context) {
        setOrientation(VERTICAL);
        rowsContainer = new LinearLayout(context);
        rowsContainer.setOrientation(VERTICAL);
        addView(rowsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addButton = new Button(context);
        addButton.setText(R.string.object_list_add);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewObject();
            }
        });
        addView(addButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public ArrayList<T> getObjects() {
        return objects;
    }

    public void setObjects(ArrayList<T> objects) {
        // A null list is replaced by a new empty list, which getObjects then returns.
        this.objects = objects != null ? objects : new ArrayList<T>();
        rowsContainer.removeAllViews();
        rows.clear();
        for (T object : this.objects) {
            addRow(object);
        }
    }

    public void refreshViews() {
        // The sizes differ when the shared list was changed from outside. With 3 objects but only
        // 2 rows after an outside add, every row is rebuilt instead of being refreshed by index.
        if (rows.size() != objects.size()) {
            setObjects(objects);
            return;
        }
        for (int i = 0; i < objects.size(); i++) {
            refreshView(objects.get(i), rows.get(i));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        isEnabled = enabled;
        // The null check covers a call made before doInitControls has created the button. Only the
        // add button is affected; existing rows are left as they are.
        if (addButton != null) {
            addButton.setVisibility(enabled ? VISIBLE : GONE);
        }
    }

    private void addNewObject() {
        if (!isEnabled) {
            return;
        }
        T object = getNewInstance();
        // A null from getNewInstance adds nothing to either list.
        if (object != null) {
            objects.add(object);
            addRow(object);
        }
    }

    private void addRow(T object) {
        FrameLayout container = new FrameLayout(getContext());
        rowsContainer.addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        View view = getView(object, container);
        // The view is added only when getView has not attached it already. A returned container,
        // or a view that already has a parent after inflating with attachToRoot=true, is skipped,
        // since adding a view that has a parent would throw.
        if (view != null && view != container && view.getParent() == null) {
            container.addView(view);
        }
        // A null view is recorded as the container, so rows keeps one entry per object and
        // refreshView always receives a non-null view.
        rows.add(view != null ? view : container);
    }
}
