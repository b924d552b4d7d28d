/*
 * Switches the help screen to its how-to tab: the how-to nav bar turns gray, the Tenor bar turns
 * white, and the help text is shown while the Tenor help view is hidden.
 */
package app.gifs;

import android.graphics.Color;
import android.view.View;

import code.devil.gifhomewidget.HelpActivity;

public class FirstTabClickListener implements View.OnClickListener {
    public final HelpActivity activity;

    public FirstTabClickListener(final HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.navBarHowTo.setBackgroundColor(Color.GRAY);
        this.activity.navBarTenor.setBackgroundColor(Color.WHITE);
        this.activity.helpInformation.setVisibility(View.VISIBLE);
        this.activity.tenorHelpView.setVisibility(View.INVISIBLE);
    }
}
