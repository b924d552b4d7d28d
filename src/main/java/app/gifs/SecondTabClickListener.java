package app.gifs;

import android.graphics.Color;
import android.view.View;

import code.devil.gifhomewidget.MainActivity;

public class SecondTabClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public SecondTabClickListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.navHowTo.setBackgroundColor(Color.WHITE);
        this.activity.navTenor.setBackgroundColor(Color.GRAY);
        this.activity.helpView.setVisibility(View.INVISIBLE);
        this.activity.tenorHelpView.setVisibility(View.VISIBLE);

    }
}
