/*
 * Shows the articles_activity layout and adds no behavior of its own.
 */
package net.cynelin.pagetoflip;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class ArticlesActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.articles_activity);
	}
}
