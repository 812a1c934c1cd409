package bridge;

import android.view.View;

public final class HideOnClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        // GONE hides the view and also removes it from layout.
        view.setVisibility(View.GONE);
    }

}
