/*
 * Switches the help screen to its Tenor tab: the Tenor nav bar turns gray, the how-to bar turns
 * white, and the Tenor help view is shown while the help text is hidden.
 */
package app.gifs;

import android.graphics.Color;
import android.view.View;

import code.devil.gifhomewidget.HelpActivity;

public class SecondTabClickListener implements View.OnClickListener {
    public final HelpActivity activity;

    public SecondTabClickListener(final HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.navBarHowTo.setBackgroundColor(Color.WHITE);
        this.activity.navBarTenor.setBackgroundColor(Color.GRAY);
        this.activity.helpInformation.setVisibility(View.INVISIBLE);
        this.activity.tenorHelpView.setVisibility(View.VISIBLE);

    }
}
