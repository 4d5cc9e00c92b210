/*
 * Connects MyDocumentsFragment's annotated view fields to the views found by id under the given
 * root, and sends sort-button clicks to onSortOrderClick. unbind sets those fields back to null
 * and removes the click listener. A second call to unbind throws IllegalStateException, because
 * the target has already been cleared.
 */
package net.cynelin.pagetoflip;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.cynelin.pagetoflip.layout.DropDownView;

public class MyDocumentsFragment_ViewBinding<T extends MyDocumentsFragment> implements Unbinder {
    protected T target;

    private View viewSortOrderButton;

    @UiThread
    public MyDocumentsFragment_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws if the id is missing from the layout or the view has a
        // different type.
        target.mTableView = Utils.findRequiredViewAsType(source, R.id.tableView, "field 'mTableView'", MyDocumentsTable.class);
        target.noDocumentsView = Utils.findRequiredView(source, R.id.no_documents, "field 'noDocumentsView'");
        view = Utils.findRequiredView(source, R.id.sort_order_button, "field 'mSortOrderButton' and method 'onSortOrderClick'");
        target.mSortOrderButton = Utils.castView(view, R.id.sort_order_button, "field 'mSortOrderButton'", ImageView.class);
        // The view is kept so that unbind can remove the listener after the target field has been
        // cleared.
        viewSortOrderButton = view;
        // The debouncing listener drops a click that comes too soon after the previous one.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSortOrderClick();
            }
        });
        target.mSortOrderDropDown = Utils.findRequiredViewAsType(source, R.id.sort_order_dropdown, "field 'mSortOrderDropDown'", DropDownView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mTableView = null;
        target.noDocumentsView = null;
        target.mSortOrderButton = null;
        target.mSortOrderDropDown = null;

        viewSortOrderButton.setOnClickListener(null);
        viewSortOrderButton = null;

        this.target = null;
    }
}
