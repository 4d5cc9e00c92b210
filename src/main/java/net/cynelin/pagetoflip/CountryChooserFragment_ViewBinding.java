package net.cynelin.pagetoflip;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds the chooser's list and next button and wires the button's click to onNextClick.
 */
public class CountryChooserFragment_ViewBinding<T extends CountryChooserFragment> implements Unbinder {
    /**
     * The fragment whose fields are filled here; unbind sets it to null, which marks the bindings
     * as cleared.
     */
    protected T target;

    /**
     * The next button is kept here so unbind can remove its click listener.
     */
    private View viewNext;

    @UiThread
    public CountryChooserFragment_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws when the id is not in source, naming the field in the message,
        // so a layout without country_list or next fails here.
        target.mListView = Utils.findRequiredViewAsType(source, R.id.country_list, "field 'mListView'", ListView.class);
        view = Utils.findRequiredView(source, R.id.next, "field 'mNextButton' and method 'onNextClick'");
        target.mNextButton = Utils.castView(view, R.id.next, "field 'mNextButton'", ImageView.class);
        viewNext = view;
        // The debouncing listener ignores rapid repeated clicks, so a double tap does not store
        // the country and start the loader twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onNextClick();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // Calling unbind a second time throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mListView = null;
        target.mNextButton = null;

        // Removing the listener stops the button from reaching the fragment after unbind.
        viewNext.setOnClickListener(null);
        viewNext = null;

        this.target = null;
    }
}
