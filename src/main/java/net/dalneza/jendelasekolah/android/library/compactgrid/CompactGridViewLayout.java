/*
 * Holds the views that CompactGridDesignLayout.createLayout creates, so callers can reach them
 * after the tree is built. createLayout sets every field for a view it builds, and the optional
 * fields keep their defaults when the matching style is absent.
 */
package net.dalneza.jendelasekolah.android.library.compactgrid;

import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CompactGridViewLayout {
  public Context ParentContext;

  public LinearLayout RootLayout;
  public LinearLayout LyTableLayout;
  public TextView TvNo;
  public TextView TvMainTitle;
  public TextView TvSubTitle;

  public SubButtonList SubButtonList = new SubButtonList();
  /**
   * Stay null when the design had no check-box or link-label style, so test for null before use.
   */
  public CheckBox SubCheckBox = null;
  public TextView SubLinkLabel = null;
  public SubImageViewList SubImageViewList = new SubImageViewList();

  /**
   * Buttons and image views are kept in creation order, matching the index order of the design's
   * style lists.
   */
  public static class SubButtonList {
    private final List<Button> _lsSubButton;

    public SubButtonList() {
      _lsSubButton = new ArrayList<Button>();
    }

    public int size() {
      return _lsSubButton.size();
    }

    public Button getButton(int Idx) {
      return _lsSubButton.get(Idx);
    }

    public void addButton(Button pButton) {
      _lsSubButton.add(pButton);
    }
  }

  public static class SubImageViewList {
    private final List<ImageView> _lsSubImageView;

    public SubImageViewList() {
      _lsSubImageView = new ArrayList<ImageView>();
    }

    public int size() {
      return _lsSubImageView.size();
    }

    public ImageView getImageView(int Idx) {
      return _lsSubImageView.get(Idx);
    }

    public void addImageView(ImageView pImageView) {
      _lsSubImageView.add(pImageView);
    }
  }
}
