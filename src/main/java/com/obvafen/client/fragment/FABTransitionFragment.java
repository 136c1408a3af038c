/*
 * Wires a floating action button to a SheetLayout: a click expands the sheet from the button, and
 * when SheetLayout reports the animation end, the subclass's startActivity runs. The layout a
 * subclass inflates must contain floating_action_button and bottom_sheet.
 */
package com.obvafen.client.fragment;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import com.obvafen.client.R;
import com.obvafen.client.fragment.common.AbstractFragment;
import com.obvafen.client.view.SheetLayout;

public abstract class FABTransitionFragment extends AbstractFragment implements SheetLayout.OnFabAnimationEndListener {

  protected FloatingActionButton floatingActionButton;
  protected SheetLayout sheetLayout;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    floatingActionButton = (FloatingActionButton) view.findViewById(R.id.floating_action_button);
    floatingActionButton.setOnClickListener(new FABClickListener());
    sheetLayout = (SheetLayout) view.findViewById(R.id.bottom_sheet);
    sheetLayout.setFab(floatingActionButton);
    sheetLayout.setFabAnimationEndListener(this);
  }

  /**
   * Subclasses may override this to react to the click; this default expands the sheet from the
   * button.
   */
  protected void onFloatingActionButtonClicked(View button) {
    sheetLayout.expandFab();
  }

  private class FABClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      onFloatingActionButtonClicked(v);
      switch (v.getId()) {
        default:
          return;
      }
    }
  }

  /**
   * Collapses the sheet back into the button.
   */
  protected void contractFAB() {
    sheetLayout.contractFab();
  }

  public FloatingActionButton getFloatingActionButton() {
    return floatingActionButton;
  }

  /**
   * Called through the listener set in onViewCreated.
   */
  @Override
  public void onFabAnimationEnd() {
    startActivity();
  }

  protected abstract void startActivity();
}
