package app.gifs;

import android.graphics.Color;
import android.view.View;

import code.devil.gifhomewidget.MainActivity;

public class FirstTabClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public FirstTabClickListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.navHowTo.setBackgroundColor(Color.GRAY);
        this.activity.navTenor.setBackgroundColor(Color.WHITE);
        this.activity.helpView.setVisibility(View.VISIBLE);
        this.activity.tenorHelpView.setVisibility(View.INVISIBLE);
    }
}
