/*
 * Builds the Android view tree for one compact grid entry from a set of column headers and cell
 * styles, and returns the created views in a CompactGridViewLayout. A caller fills HeaderList and
 * the style fields first, then calls createLayout, which reads them all. The header widths fix the
 * total width and the row-number column width. A non-null link-label or check-box style, or a
 * non-empty button or image style list, each adds one extra row under the table area.
 * ColumnStyleList tags each style with a cell type as it is stored.
 */
package net.dalneza.jendelasekolah.android.library.compactgrid;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.util.func.ImageUtil;

public class CompactGridDesignLayout {
  /**
   * Column headers in display order; entry 0 also sets the row-number column width, so
   * createLayout needs at least one header.
   */
  public final HeaderList HeaderList;

  public CompactGridCellStyle HeaderStyle;
  public CompactGridCellStyle MainTitleStyle;
  public CompactGridCellStyle SubTitleStyle;
  public final ColumnStyleList ColumnStyleList;
  public ButtonStyleList ButtonStyleList;
  public CompactGridCellStyle CheckBoxStyle;
  public CompactGridCellStyle LinkLabelStyle;
  public CompactGridCellStyle RowNumberStyle;

  public ImageViewStyleList ImageViewStyleList;

  public CompactGridCustomCellColor CustomCellColor;

  /**
   * ShowNumberColumn is unboxed in createLayout, so it must not be null; both flags start true in
   * the constructor.
   */
  public Boolean ShowNumberColumn;
  public Boolean ShowHeaderColumn;

  private final int WC, MP;

  public CompactGridDesignLayout() {
    WC = LinearLayout.LayoutParams.WRAP_CONTENT;
    MP = LinearLayout.LayoutParams.MATCH_PARENT;
    HeaderList = new HeaderList();
    HeaderStyle = CompactGridCellStyle.defaultHeaderStyle();
    MainTitleStyle = CompactGridCellStyle.defaultTextStyle();
    SubTitleStyle = CompactGridCellStyle.defaultTextStyle();
    ColumnStyleList = new ColumnStyleList();
    ButtonStyleList = new ButtonStyleList();
    // A null check-box or link-label style means createLayout adds no row for that control and
    // leaves the matching CompactGridViewLayout field null.
    CheckBoxStyle = null;
    LinkLabelStyle = null;
    RowNumberStyle = CompactGridCellStyle.defaultRowNumberStyle();

    CustomCellColor = null;

    ImageViewStyleList = new ImageViewStyleList();

    ShowHeaderColumn = ShowNumberColumn = true;
  }

  /**
   * Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
   * HeaderStyle.BgColor must hold a valid colour such as #RRGGBB.
   */
  public int getBorderColor() {
    return Color.parseColor(HeaderStyle.BgColor);
  }

  /**
   * Sums the stored header widths, which are already scaled by AppRuntime.adjustScreenWidth;
   * scaled widths of 50, 120 and 80 give 250, and an empty list gives 0.
   */
  public int getTableWidth() {
    int w = 0;
    for(int i=0; i < HeaderList.size(); i++) {
      w += HeaderList.get(i).getWidth();
    }
    return w;
  }

  /**
   * Throws IndexOutOfBoundsException when Idx is outside 0..size-1, as ArrayList.get does.
   */
  public int getColWidth(int Idx) {
    return HeaderList.get(Idx).getWidth();
  }

  /**
   * Builds a fresh view tree on each call and never adds it to CtlParent, which only supplies the
   * Context; the caller attaches GLayout.RootLayout itself and reaches the created views through
   * the returned holder.
   */
  public CompactGridViewLayout createLayout(ViewGroup CtlParent) {
    CompactGridViewLayout GLayout = new CompactGridViewLayout();

    GLayout.ParentContext = CtlParent.getContext();

    GradientDrawable borderDrawable = new GradientDrawable();
    borderDrawable.setColor(Color.WHITE);
    borderDrawable.setStroke(1, getBorderColor());

    borderDrawable = new GradientDrawable();
    borderDrawable.setColor(Color.WHITE);
    borderDrawable.setStroke(1, getBorderColor());

    LinearLayout LLayoutGrid = new LinearLayout(CtlParent.getContext());
    LLayoutGrid.setOrientation(LinearLayout.HORIZONTAL);
    // The root row is as wide as all headers together, wraps its height and keeps a 20-pixel gap
    // below it; its white background with a one-pixel stroke in the header background colour draws
    // the grid border.
    LinearLayout.LayoutParams Params = cLP(getTableWidth(), WC, 0, 0, 0, 20);
    LLayoutGrid.setLayoutParams(Params);
    LLayoutGrid.setBackground(borderDrawable); // Grid border
    GLayout.RootLayout = LLayoutGrid;

    LinearLayout LLayoutNumber = new LinearLayout(CtlParent.getContext());
    LLayoutNumber.setOrientation(LinearLayout.VERTICAL);
    // The number column takes the first header's width and the full row height; when hidden it is
    // still built and TvNo is still set, but View.GONE frees its space.
    Params = cLP(getColWidth(0), MP, 0, 0, 0, 0);
    LLayoutNumber.setLayoutParams(Params);
    LLayoutNumber.setBackgroundColor(ImageUtil.tryParseColor(RowNumberStyle.BgColor, Color.parseColor("#EDEDED")));
    if(!ShowNumberColumn) LLayoutNumber.setVisibility(View.GONE);
    LLayoutGrid.addView(LLayoutNumber);

    TextView Text = new TextView(CtlParent.getContext());
    Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, RowNumberStyle.TextSize);
    Text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    Text.setTextColor(ImageUtil.tryParseColor(RowNumberStyle.FgColor, Color.parseColor("#666666")));
    Params = cLP(MP, WC, 5, 5, 5, 5);
    Text.setLayoutParams(Params);
    LLayoutNumber.addView(Text);
    GLayout.TvNo = Text;

    // Right-hand stack that holds, top to bottom, the main title, the subtitle, the table area and
    // then any optional rows, in the order they are added below.
    LinearLayout LLayoutSub = new LinearLayout(CtlParent.getContext());
    LLayoutSub.setOrientation(LinearLayout.VERTICAL);
    Params = cLP(WC, WC, 0, 0, 0, 0);
    LLayoutSub.setLayoutParams(Params);
    LLayoutGrid.addView(LLayoutSub);

    Text = new TextView(CtlParent.getContext());
    Text.setSingleLine(false);
    Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainTitleStyle.TextSize);
    Text.setTypeface(MainTitleStyle.TextStyle);
    Text.setTextColor(ImageUtil.tryParseColor(MainTitleStyle.FgColor, Color.BLACK));
    Text.setBackgroundColor(ImageUtil.tryParseColor(MainTitleStyle.BgColor, Color.WHITE));
    Text.setGravity(MainTitleStyle.TextAlign);
    Params = cLP(MP, WC, 10, 2, 2, 2);
    Text.setLayoutParams(Params);
    LLayoutSub.addView(Text);
    GLayout.TvMainTitle = Text;

    Text = new TextView(CtlParent.getContext());
    Text.setSingleLine(false);
    Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, SubTitleStyle.TextSize);
    Text.setTypeface(SubTitleStyle.TextStyle);
    Text.setTextColor(ImageUtil.tryParseColor(SubTitleStyle.FgColor, Color.BLACK));
    Text.setBackgroundColor(ImageUtil.tryParseColor(SubTitleStyle.BgColor, Color.WHITE));
    Text.setGravity(SubTitleStyle.TextAlign);
    Params = cLP(MP, WC, 10, 2, 2, 2);
    Text.setLayoutParams(Params);
    LLayoutSub.addView(Text);
    GLayout.TvSubTitle = Text;

    // Left empty here and exposed as LyTableLayout for the caller to fill.
    LinearLayout LLayoutTable = new LinearLayout(CtlParent.getContext());
    LLayoutTable.setOrientation(LinearLayout.VERTICAL);
    Params = cLP(MP, WC, 0, 0, 0, 0);
    LLayoutTable.setLayoutParams(Params);
    LLayoutTable.setBackgroundColor(Color.parseColor("#FFFFFF"));
    LLayoutSub.addView(LLayoutTable);
    GLayout.LyTableLayout = LLayoutTable;

    LinearLayout LLayoutOpt;
    if(LinkLabelStyle != null) {
      LLayoutOpt = new LinearLayout(CtlParent.getContext());
      LLayoutOpt.setOrientation(LinearLayout.HORIZONTAL);
      Params = cLP(MP, WC, 0, 5, 0, 5);
      LLayoutOpt.setLayoutParams(Params);
      LLayoutSub.addView(LLayoutOpt);

      Text = new TextView(CtlParent.getContext());
      Text.setSingleLine(false);
      Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, LinkLabelStyle.TextSize);
      Text.setTypeface(LinkLabelStyle.TextStyle);
      Text.setTextColor(ImageUtil.tryParseColor(LinkLabelStyle.FgColor, Color.BLACK));
      Text.setBackgroundColor(ImageUtil.tryParseColor(LinkLabelStyle.BgColor, Color.WHITE));
      Text.setGravity(LinkLabelStyle.TextAlign);
      Params = cLP(MP, WC, 10, 10, 10, 10);
      Text.setLayoutParams(Params);
      // OR-ing the flag keeps the existing paint flags while adding the underline.
      Text.setPaintFlags(Text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      LLayoutOpt.addView(Text);
      GLayout.SubLinkLabel = Text;
    }

    if(CheckBoxStyle != null) {
      LLayoutOpt = new LinearLayout(CtlParent.getContext());
      LLayoutOpt.setOrientation(LinearLayout.HORIZONTAL);
      Params = cLP(MP, WC, 0, 5, 0, 5);
      LLayoutOpt.setLayoutParams(Params);
      LLayoutSub.addView(LLayoutOpt);

      CheckBox CbOption = new CheckBox(CtlParent.getContext());
      Params = cLP(MP, WC, 10, 10, 10, 10);
      CbOption.setLayoutParams(Params);
      CbOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, CheckBoxStyle.TextSize);
      // These colours go straight to Color.parseColor, so FgColor and BgColor must be parseable
      // colour strings or createLayout throws.
      CbOption.setTextColor(Color.parseColor(CheckBoxStyle.FgColor));

      CbOption.setBackgroundColor(Color.parseColor(CheckBoxStyle.BgColor));
      LLayoutOpt.addView(CbOption);
      GLayout.SubCheckBox = CbOption;
    }

    // One horizontal row holds every button; the i-th style in ButtonStyleList yields the i-th
    // entry in SubButtonList, so buttons and styles can be matched by index.
    if(ButtonStyleList.size() > 0) {
      LLayoutOpt = new LinearLayout(CtlParent.getContext());
      LLayoutOpt.setOrientation(LinearLayout.HORIZONTAL);
      Params = cLP(MP, WC, 0, 5, 0, 5);
      LLayoutOpt.setLayoutParams(Params);
      LLayoutSub.addView(LLayoutOpt);

      for (int i = 0; i < ButtonStyleList.size(); i++) {
        CompactGridCellStyle BtnStyle = ButtonStyleList.get(i);

        Button BtnOption = new Button(CtlParent.getContext());
        Params = cLP(WC, WC, 10, 10, 10, 10);
        // Height is a fixed 60 raw pixels whatever the screen density, and padding is zeroed.
        Params.height = 60;
        BtnOption.setLayoutParams(Params);

        BtnOption.setPadding(0, 0, 0, 0);
        BtnOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, BtnStyle.TextSize);
        BtnOption.setBackgroundColor(Color.parseColor(BtnStyle.BgColor));
        BtnOption.setTextColor(Color.parseColor(BtnStyle.FgColor));
        LLayoutOpt.addView(BtnOption);

        GLayout.SubButtonList.addButton(BtnOption);
      }
    }

    // Image views are created the same way as buttons and keep the same index order in
    // SubImageViewList; no image content is set here, so the caller supplies it through that list.
    if(ImageViewStyleList.size() > 0) {
      LLayoutOpt = new LinearLayout(CtlParent.getContext());
      LLayoutOpt.setOrientation(LinearLayout.HORIZONTAL);
      Params = cLP(MP, WC, 5, 0, 0, 5);
      LLayoutOpt.setLayoutParams(Params);
      LLayoutSub.addView(LLayoutOpt);

      for (int i = 0; i < ImageViewStyleList.size(); i++) {
        CompactGridCellStyle ImgStyle = ImageViewStyleList.get(i);

        ImageView ImgOption = new ImageView(CtlParent.getContext());
        Params = cLP(WC, WC, 10, 10, 10, 10);
        Params.height = 60;
        ImgOption.setLayoutParams(Params);

        ImgOption.setPadding(0, 0, 0, 0);
        LLayoutOpt.addView(ImgOption);

        GLayout.SubImageViewList.addImageView(ImgOption);
      }
    }

    return GLayout;
  }

  private LinearLayout.LayoutParams dLP() {
    LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(WC, WC);
    Params.setMargins(5, 5, 5, 5);
    return Params;
  }

  /**
   * Builds LinearLayout params with the given width and height (pixels or the MATCH_PARENT and
   * WRAP_CONTENT constants) and margins in pixels, in left, top, right, bottom order.
   */
  private LinearLayout.LayoutParams cLP(int pWidth, int pHeight, int pMarginLeft, int pMarginTop, int pMarginRight, int pMarginBottom) {
    LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(pWidth, pHeight);
    Params.setMargins(pMarginLeft, pMarginTop, pMarginRight, pMarginBottom);

    return Params;
  }

  /**
   * Ordered list of HeaderData, where each header's position is its column index.
   */
  public static class HeaderList {
    private final List<HeaderData> _lsHeader;

    public HeaderList() {
      _lsHeader = new ArrayList<HeaderData>();
    }

    /**
     * The two-argument form leaves the alignment at HeaderData's default.
     */
    public void addHeader(String Text, int Width) {
      HeaderData Data = new HeaderData(Text, Width);
      _lsHeader.add(Data);
    }

    public void addHeader(String Text, int Align, int Width) {
      HeaderData Data = new HeaderData(Text, Align, Width);
      _lsHeader.add(Data);
    }

    public int size() {
      return _lsHeader.size();
    }

    public HeaderData get(int Idx) {
      return _lsHeader.get(Idx);
    }
  }

  public static class ColumnStyleList {
    private final List<CompactGridCellStyle> _lsColumnStyle;

    public ColumnStyleList() {
      _lsColumnStyle = new ArrayList<CompactGridCellStyle>();
    }

    /**
     * Sets DataType on the given object itself and stores that same instance, so reusing one style
     * for both kinds leaves both entries with the type from the later call.
     */
    public void addTextStyle(CompactGridCellStyle Style) {
      Style.DataType = 1; // text cell
      _lsColumnStyle.add(Style);
    }

    public void addBitmapStyle(CompactGridCellStyle Style) {
      Style.DataType = 2; // bitmap cell
      _lsColumnStyle.add(Style);
    }

    public int size() {
      return _lsColumnStyle.size();
    }

    public CompactGridCellStyle getStyle(int Idx) {
      return _lsColumnStyle.get(Idx);
    }
  }

  /**
   * Read by createLayout, where its size decides how many buttons are built.
   */
  public static class ButtonStyleList {
    private ArrayList<CompactGridCellStyle> _lsButtonStyle = new ArrayList<>();

    public ButtonStyleList() {

    }

    public void addButtonStyle(CompactGridCellStyle Style) {
      _lsButtonStyle.add(Style);
    }

    public CompactGridCellStyle get(int Idx) {
      return _lsButtonStyle.get(Idx);
    }

    public int size() {
      return _lsButtonStyle.size();
    }
  }

  public static class ImageViewStyleList  {
    private ArrayList<CompactGridCellStyle> _lsImageViewStyle = new ArrayList<>();

    public ImageViewStyleList() {

    }

    public void addImageViewStyle(CompactGridCellStyle Style) {
      _lsImageViewStyle.add(Style);
    }

    public CompactGridCellStyle get(int Idx) {
      return _lsImageViewStyle.get(Idx);
    }

    public int size() {
      return _lsImageViewStyle.size();
    }
  }

  /**
   * Holds a header's label, its alignment value and its screen-adjusted width.
   */
  public static class HeaderData {
    public String Text;
    public int TextAlign;
    private int _widthRel;

    public HeaderData(String pText, int pWidth) {
      Text = pText;
      TextAlign = 3; // left
      // Only the adjusted width is kept, so getWidth never returns the raw value passed in.
      _widthRel = AppRuntime.adjustScreenWidth(pWidth);
    }

    public HeaderData(String pText, int pAlign, int pWidth) {
      Text = pText;
      TextAlign = pAlign;
      _widthRel = AppRuntime.adjustScreenWidth(pWidth);
    }

    /**
     * Applies the same adjustment as the constructors; a layout already built keeps its old widths
     * until createLayout runs again.
     */
    public void setWidth(int pWidth) {
      _widthRel = AppRuntime.adjustScreenWidth(pWidth);
    }

    public int getWidth() {
      return _widthRel;
    }
  }
}
