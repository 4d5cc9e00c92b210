/*
 * Shows the tutorial in an overlay as swipeable pages. The layouts listed in an array resource are
 * inflated one by one and handed to a ViewPager through TutorialAdapter, and the overlay gets no
 * buttons.
 */
package net.cynelin.pagetoflip;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.cynelin.pagetoflip.menu.OverlayContentFragment;

public class TutorialFragment extends OverlayContentFragment implements View.OnClickListener {

    @Override
    protected View[] getButtons(Context context) {
        return new View[0];
    }

    @Override
    protected View createContentView(Context context, ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View innerView = inflater.inflate(R.layout.tutorial, container, false);
        ViewPager viewPager = (ViewPager) innerView.findViewById(R.id.view_pager);
        ArrayList<View> views = new ArrayList<>();

        TypedArray viewResources = getResources().obtainTypedArray(R.array.tutorial_views);
        for (int i = 0; i < viewResources.length(); i++) {
            // Entries that are not resource references return the default -1 and are skipped.
            int id = viewResources.getResourceId(i, -1);
            if (id > -1) {
                // Inflated without a parent, so the page root's own layout params are not applied
                // at this point.
                View view = inflater.inflate(id, null, false);
                views.add(view);
            }
        }
        // A TypedArray must be recycled after use, and every id has been read by now.
        viewResources.recycle();

        TutorialAdapter adapter = new TutorialAdapter(views);
        viewPager.setAdapter(adapter);

        return innerView;
    }

}
