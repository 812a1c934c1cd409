package bridge;

import android.view.View;

public final class HideOnClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        // 8 is View.GONE, so the view is hidden and also removed from layout.
        view.setVisibility(8);
    }

}
