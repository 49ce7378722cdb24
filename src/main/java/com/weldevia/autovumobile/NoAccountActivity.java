/*
 * Shows the no-account screen and lets the user tap links inside the avlink text.
 */
package com.weldevia.autovumobile;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * @uml.dependency   supplier="com.weldevia.autovumobile.AbstractActionBarActivity"
 */
public class NoAccountActivity extends AbstractActionBarActivity {
	public NoAccountActivity() {
		super(R.layout.lay_noaccount);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView v = findViewById(R.id.avlink);
		// LinkMovementMethod makes links in the text open when tapped; the null check skips this
		// if the layout has no such view.
		if (v != null)
			v.setMovementMethod(LinkMovementMethod.getInstance());

	}

}
