/*
 * Describes how a table grid looks and turns that description into a view tree. Callers fill
 * HeaderList with captions and widths and ColumnStyleList with one style per column in the same
 * order, and may add footer button and image view styles. They then call createLayout to build a
 * LinearLayout hierarchy. createLayout returns a TableGridViewLayout holding the root layout, one
 * ColumnView per column and the footer views, so the caller can later put data into those views.
 * Widths and the minimum row height go through AppRuntime screen adjustment when they are set.
 */
package net.dalneza.jendelasekolah.android.library.tablegrid;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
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

public class TableGridDesignLayout {
    /**
     * Captions and widths. Index i gives the width of column i and must exist for every index of
     * ColumnStyleList, because createLayout reads both lists with the same index.
     */
    public final HeaderList HeaderList = new HeaderList();
    /**
     * In createLayout this style supplies only the table's border colour; the first column takes
     * its style from ColumnStyleList index 0.
     */
    public TableGridCellStyle HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
    final public ColumnStyleList ColumnStyleList = new ColumnStyleList();  //dari kolom pertama - terakhir
    /**
     * Each entry becomes one footer button, in list order.
     */
    public ButtonStyleList ButtonStyleList = new ButtonStyleList();
    /**
     * Each entry becomes one footer ImageView, in list order.
     */
    public ImageViewStyleList ImageViewStyleList = new ImageViewStyleList();
    public TableGridCustomCellColor CustomCellColor;

    public TableGridDesignLayout(){
        CustomCellColor = null;
    }

    /**
     * Zero means not set. Any other value is stored after AppRuntime.adjustScreenHeight, so it is
     * already adjusted when read.
     */
    private int _minRowHeight = 0;
    /**
     * Returns WRAP_CONTENT (-2) when unset, so the "> 0" test in createLayout fails and no minimum
     * height is applied. After setMinRowHeight, the adjusted value is returned instead.
     */
    public int getMinRowHeight(){
        return (this._minRowHeight == 0) ? LinearLayout.LayoutParams.WRAP_CONTENT : this._minRowHeight;
    }
    public void setMinRowHeight(int height){
        this._minRowHeight = AppRuntime.adjustScreenHeight(height);
    }

    public static class HeaderList {
        private final List<HeaderData> _lsHeader;

        public HeaderList(){
            this._lsHeader = new ArrayList<>();
        }

        public void addHeader(String text, int width){
            this._lsHeader.add(new HeaderData(text, width));
        }

        public void addHeader(String text, int textAlign, int width){
            this._lsHeader.add(new HeaderData(text, textAlign, width));
        }

        public int size(){
            return this._lsHeader.size();
        }

        public HeaderData get(int index){
            return this._lsHeader.get(index);
        }
    }

    public static class ButtonStyleList {
        private ArrayList<TableGridCellStyle> _lsButtonStyle;

        public ButtonStyleList(){
            _lsButtonStyle = new ArrayList<>();
        }

        public void addButtonStyle(TableGridCellStyle cellStyle){
            _lsButtonStyle.add(cellStyle);
        }

        public TableGridCellStyle get(int index){
            return _lsButtonStyle.get(index);
        }

        public int size(){
            return _lsButtonStyle.size();
        }
    }

    public static class ImageViewStyleList {
        private ArrayList<TableGridCellStyle> _lsImageViewStyle;

        public ImageViewStyleList(){
            _lsImageViewStyle = new ArrayList<>();
        }

        public void addImageViewStyle(TableGridCellStyle cellStyle){
            _lsImageViewStyle.add(cellStyle);
        }

        public TableGridCellStyle get(int index){
            return _lsImageViewStyle.get(index);
        }

        public int size(){
            return _lsImageViewStyle.size();
        }
    }

    /**
     * Caption, alignment and width of one column. The width goes through
     * AppRuntime.adjustScreenWidth in both constructors and in setWidth. getWidth therefore
     * returns the adjusted value, and each setWidth call adjusts the new raw value rather than the
     * stored one. Alignment stays Gravity.LEFT when the two-argument constructor is used.
     */
    public static class HeaderData {
        private int _widthRel;
        public int Alignment = Gravity.LEFT;
        public String Text;

        public HeaderData(String text, int width){
            this.Text = text;
            this._widthRel = AppRuntime.adjustScreenWidth(width);
        }

        public HeaderData(String text, int align, int width){
            this.Text = text;
            this.Alignment = align;
            this._widthRel = AppRuntime.adjustScreenWidth(width);
        }

        public void setWidth(int width){
            this._widthRel = AppRuntime.adjustScreenWidth(width);
        }

        public int getWidth(){
            return this._widthRel;
        }
    }

    /**
     * Column styles in column order. Each add method stamps DataType on the passed style object (1
     * text, 2 bitmap, 3 button, 4 check box, 5 link label), and createLayout uses that code to
     * pick the widget. The same instance is stored, so sharing one style between two columns makes
     * both take the last DataType written.
     */
    public static class ColumnStyleList {
        private final List<TableGridCellStyle> _lsColumnStyle;

        public ColumnStyleList(){
            this._lsColumnStyle = new ArrayList<>();
        }

        public void addTextStyle(TableGridCellStyle cellStyle){
            cellStyle.DataType = 1;
            this._lsColumnStyle.add(cellStyle);
        }

        /**
         * Any nSubText above zero makes createLayout add an extra sub-text TextView under this
         * column's main text.
         */
        public void addTextStyle(TableGridCellStyle cellStyle, int nSubText){
            cellStyle.DataType = 1;
            cellStyle.NSubText = nSubText;
            this._lsColumnStyle.add(cellStyle);
        }

        public void addBitmapStyle(TableGridCellStyle cellStyle){
            cellStyle.DataType = 2;
            this._lsColumnStyle.add(cellStyle);
        }

        public void addButtonStyle(TableGridCellStyle cellStyle){
            cellStyle.DataType = 3;
            this._lsColumnStyle.add(cellStyle);
        }

        public void addCheckBoxStyle(TableGridCellStyle cellStyle){
            cellStyle.DataType = 4;
            this._lsColumnStyle.add(cellStyle);
        }

        public void addLinkLabelStyle(TableGridCellStyle cellStyle){
            cellStyle.DataType = 5;
            this._lsColumnStyle.add(cellStyle);
        }

        public int size(){
            return this._lsColumnStyle.size();
        }

        public TableGridCellStyle getStyle(int index){
            return this._lsColumnStyle.get(index);
        }
    }

    /**
     * Builds the table as a horizontal root: column 0 on the left, then a vertical body holding a
     * horizontal row of the other columns, with a footer row below it. ColumnStyleList needs at
     * least one entry and HeaderList at least as many as ColumnStyleList, because getStyle(0) and
     * getRelColWidth(nCol) index them directly. Margins and fixed heights here are raw pixels.
     */
    public TableGridViewLayout createLayout(ViewGroup parentView) {
        LinearLayout rowLayout, columnLayout, bodyLayout, rowFooterLayout;

        TableGridViewLayout vl = new TableGridViewLayout();
        // A white fill with a 1-pixel stroke in the header background colour gives the table its
        // border.
        GradientDrawable gdTable = new GradientDrawable();
        gdTable.setColor(Color.WHITE); // Changes this drawbale to use a single color instead of a gradient

        gdTable.setStroke(1, getBorderColor());

        LinearLayout loTable = new LinearLayout(parentView.getContext());
        loTable.setOrientation(LinearLayout.HORIZONTAL);
        // Table width is the sum of all header widths, and the height wraps its content.
        loTable.setLayoutParams(cLP(getRelTableWidth(), WC, 0, 0, 0 , 0));
        if(getMinRowHeight() > 0)
            loTable.setMinimumHeight(getMinRowHeight());

        loTable.setBackground(gdTable);
        vl.RootLayout = loTable;

        /* Header Column */
        TableGridCellStyle hs = this.ColumnStyleList.getStyle(0);
        columnLayout = new LinearLayout(parentView.getContext());
        columnLayout.setOrientation(LinearLayout.VERTICAL);

        columnLayout.setLayoutParams(cLP(getRelColWidth(0), MP, 0, 0, 0, 0));
        columnLayout.setBackgroundColor(Color.parseColor(hs.BgColor));
        loTable.addView(columnLayout);

        TextView txtHeader = new TextView(parentView.getContext());

        txtHeader.setSingleLine(false);
        txtHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, hs.TextSize);
        txtHeader.setTypeface(hs.TextStyle);

        if(hs.TextUnderline)
            txtHeader.setPaintFlags(txtHeader.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        txtHeader.setTextColor(ImageUtil.tryParseColor(hs.FgColor, Color.BLACK));
        txtHeader.setBackgroundColor(ImageUtil.tryParseColor(hs.BgColor, Color.WHITE));
        txtHeader.setGravity(hs.TextAlign);
        txtHeader.setLayoutParams(cLP(MP, WC, 5, 2, 5, 2));

        columnLayout.addView(txtHeader);
        vl.ColumnViewList.createColumnView(columnLayout).MainView = txtHeader;

        // Data Body dan Divider row
        int tableBodyWidth = (getRelTableWidth() - getRelColWidth(0));
        bodyLayout = new LinearLayout(parentView.getContext());
        bodyLayout.setOrientation(LinearLayout.VERTICAL);
        bodyLayout.setLayoutParams(cLP(tableBodyWidth, MP, 0, 10, 0, 20));
        bodyLayout.setBackgroundColor(Color.WHITE);
        loTable.addView(bodyLayout);

        // Data Body row
        rowLayout = new LinearLayout(parentView.getContext());
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setLayoutParams(cLP(tableBodyWidth, WC, 0, 0, 0, 0));
        rowLayout.setBackgroundColor(Color.WHITE);
        bodyLayout.addView(rowLayout);

        // Footer button row
        rowFooterLayout = new LinearLayout(parentView.getContext());
        rowFooterLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowFooterLayout.setLayoutParams(cLP(tableBodyWidth, WC, 0, 0, 0, 0));
        rowFooterLayout.setBackgroundColor(Color.WHITE);
        bodyLayout.addView(rowFooterLayout);

        // Column
        for(int nCol = 1; nCol < this.ColumnStyleList.size(); nCol++) {
            TableGridCellStyle columnStyle = this.ColumnStyleList.getStyle(nCol);
            columnLayout = new LinearLayout(parentView.getContext());
            columnLayout.setOrientation(LinearLayout.VERTICAL);
            columnLayout.setLayoutParams(cLP(getRelColWidth(nCol), MP, 0, 0, 0, 0));
            columnLayout.setBackgroundColor(Color.parseColor(columnStyle.BgColor));
            rowLayout.addView(columnLayout);
            final TableGridViewLayout.ColumnView cellView = vl.ColumnViewList.createColumnView(columnLayout);

           if (columnStyle.DataType == 1) {
                TextView txtBody = new TextView(parentView.getContext());
                txtBody.setSingleLine(false);

                txtBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, columnStyle.TextSize);
                txtBody.setTypeface(columnStyle.TextStyle);

               if(columnStyle.TextUnderline)
                   txtBody.setPaintFlags(txtBody.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

               // Reads the field directly rather than getMinRowHeight, so an unset value of 0
               // means no minimum height for the text.
               if(_minRowHeight != 0)
                    txtBody.setMinimumHeight(_minRowHeight);

                txtBody.setTextColor(ImageUtil.tryParseColor(columnStyle.FgColor, Color.BLACK));
                txtBody.setBackgroundColor(ImageUtil.tryParseColor(columnStyle.BgColor, Color.WHITE));
                txtBody.setGravity(columnStyle.TextAlign);
                txtBody.setLayoutParams(cLP(MP, WC, 5, 2, 5, 2));

                columnLayout.addView(txtBody);
                cellView.MainView = txtBody;
            }  else if (columnStyle.DataType == 2) {
                final ImageView imgBody = new ImageView(parentView.getContext());
                // Caps the image width at the column width; CENTER_INSIDE shrinks larger bitmaps
                // to fit without cropping.
                imgBody.setMaxWidth(getRelColWidth(nCol));
                imgBody.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imgBody.setLayoutParams(cLP(WC, WC, 5, 2, 5, 2));

                columnLayout.addView(imgBody);
                cellView.MainView = imgBody;
            }
            else if (columnStyle.DataType == 3) {
                Button btn = new Button(parentView.getContext());
                // The height is forced to 60 pixels after the params are built, replacing
                // MATCH_PARENT. The column background is reset to white so only the button shows
                // the style colour, and fixed blue and white are passed to tryParseColor as
                // fallbacks.
                LinearLayout.LayoutParams lLP = cLP(MP, MP, 5, 5, 5, 5);

                lLP.height = 60;
                btn.setLayoutParams(lLP);
                btn.setPadding(0, 0, 0, 0);

                columnLayout.setBackgroundColor(Color.WHITE);
                btn.setBackgroundColor(ImageUtil.tryParseColor(columnStyle.BgColor, Color.parseColor("#4480ca"))); //TODO : Perlu resource color hardcoded ini harusnya dilarang!
                btn.setTextColor(ImageUtil.tryParseColor(columnStyle.FgColor, Color.parseColor("#FFFFFF"))); //TODO : Perlu resource color hardcoded ini harusnya dilarang!
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, columnStyle.TextSize);

                columnLayout.addView(btn);
                cellView.MainView = btn;
            }else if (columnStyle.DataType == 4) {
                // Check box cells use the same 60-pixel height, white column background and
                // fallback colours as button cells.
                CheckBox checkBox = new CheckBox(parentView.getContext());
                LinearLayout.LayoutParams lLP = cLP(MP, MP, 5, 5, 5, 5);

                lLP.height = 60;
                checkBox.setLayoutParams(lLP);
                checkBox.setPadding(0, 0, 0, 0);

                columnLayout.setBackgroundColor(Color.WHITE);
                checkBox.setBackgroundColor(ImageUtil.tryParseColor(columnStyle.BgColor, Color.parseColor("#4480ca"))); //TODO : Perlu resource color hardcoded ini harusnya dilarang!
                checkBox.setTextColor(ImageUtil.tryParseColor(columnStyle.FgColor, Color.parseColor("#FFFFFF"))); //TODO : Perlu resource color hardcoded ini harusnya dilarang!
                checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, columnStyle.TextSize);

                columnLayout.addView(checkBox);
                cellView.MainView = checkBox;
            }
            else if (columnStyle.DataType == 5) {
                // Link labels always get the underline flag, whatever TextUnderline says, and use
                // 5-pixel margins on every side.
                TextView txtBody = new TextView(parentView.getContext());

                txtBody.setSingleLine(false);
                txtBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, columnStyle.TextSize);
                txtBody.setTypeface(columnStyle.TextStyle);

                txtBody.setTextColor(ImageUtil.tryParseColor(columnStyle.FgColor, Color.BLACK));
                txtBody.setBackgroundColor(ImageUtil.tryParseColor(columnStyle.BgColor, Color.WHITE));
                txtBody.setGravity(columnStyle.TextAlign);
                txtBody.setLayoutParams(cLP(MP, WC, 5, 5, 5, 5));

                txtBody.setPaintFlags(txtBody.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                columnLayout.addView(txtBody);
                cellView.MainView = txtBody;
            }

            // Support optional multiline text cell..
            // -----------------
            if(columnStyle.NSubText > 0)
            {
                TextView txtBody = new TextView(parentView.getContext());
                txtBody.setSingleLine(false);

                txtBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, columnStyle.TextSize);
                txtBody.setTypeface(columnStyle.TextStyle);

                if(columnStyle.TextUnderline)
                    txtBody.setPaintFlags(txtBody.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                txtBody.setTextColor(ImageUtil.tryParseColor(columnStyle.FgColor, Color.BLACK));
                txtBody.setBackgroundColor(ImageUtil.tryParseColor(columnStyle.BgColor, Color.WHITE));
                txtBody.setGravity(columnStyle.TextAlign);
                txtBody.setLayoutParams(cLP(MP, WC, 5, 0, 5, 2));

                columnLayout.addView(txtBody);
                cellView.addSubText(txtBody);
            }
        }

        // Footer buttons go in their own horizontal strip inside rowFooterLayout, one per
        // ButtonStyleList entry, registered in vl.SubButtonList at the same index. Here the
        // colours go straight through Color.parseColor, so an unparsable BgColor or FgColor throws
        // IllegalArgumentException.
        if(ButtonStyleList.size() > 0){
            LinearLayout llFooterButton = new LinearLayout(parentView.getContext());

            llFooterButton.setOrientation(LinearLayout.HORIZONTAL);
            llFooterButton.setLayoutParams(cLP(MP, WC, 0, 0, 0, 0));
            rowFooterLayout.addView(llFooterButton);
            for(int i=0;i<ButtonStyleList.size();i++){
                final TableGridCellStyle bs = ButtonStyleList.get(i);
                Button btnCustom = new Button(parentView.getContext());

                LinearLayout.LayoutParams lLP = cLP(WC, WC, 10, 10, 10, 10);

                lLP.height = 60;
                btnCustom.setLayoutParams(lLP);
                btnCustom.setPadding(0, 0, 0, 0);

                btnCustom.setTextSize(TypedValue.COMPLEX_UNIT_SP, bs.TextSize);
                btnCustom.setBackgroundColor(Color.parseColor(bs.BgColor));
                btnCustom.setTextColor(Color.parseColor(bs.FgColor));

                llFooterButton.addView(btnCustom);
                vl.SubButtonList.addButton(btnCustom);
            } //endfor button style list
        } // end if dlm rowFooter

        // Adds one ImageView per ImageViewStyleList entry, 60 pixels high with wrap width and no
        // image set, and registers each in vl.SubImageViewList in the same order.
        if(ImageViewStyleList.size() > 0){
            LinearLayout llFooterIV = new LinearLayout(parentView.getContext());

            llFooterIV.setOrientation(LinearLayout.HORIZONTAL);
            llFooterIV.setLayoutParams(cLP(MP, WC, 0, 0, 0, 0));
            rowFooterLayout.addView(llFooterIV);
            for(int i=0;i<ImageViewStyleList.size();i++){
                ImageViewStyleList.get(i);
                ImageView imgViewCustom = new ImageView(parentView.getContext());

                LinearLayout.LayoutParams lLP = cLP(WC, WC, 10, 10, 10, 10);

                lLP.height = 60;
                imgViewCustom.setLayoutParams(lLP);
                imgViewCustom.setPadding(0, 0, 0, 0);

                llFooterIV.addView(imgViewCustom);
                vl.SubImageViewList.addImageView(imgViewCustom);
            } //endfor ImageViewStyleList
        } // end if dlm rowFooter

        return vl;
    }

    /**
     * Wrap-content params with 5-pixel margins on every side.
     */
    private LinearLayout.LayoutParams dLP(){
        LinearLayout.LayoutParams lLP = new LinearLayout.LayoutParams(WC, WC);

        lLP.setMargins(5, 5, 5, 5);
        return lLP;
    }

    private final int WC = LinearLayout.LayoutParams.WRAP_CONTENT; // -2;
    private final int MP = LinearLayout.LayoutParams.MATCH_PARENT; // -1;
    /**
     * Shorthand for LinearLayout params. Width and height may be pixel sizes or the WC and MP
     * constants, and the four margins are pixels in left, top, right, bottom order.
     */
    private LinearLayout.LayoutParams cLP(int width,int height, int left, int top, int right, int bottom){
        LinearLayout.LayoutParams lLP = new LinearLayout.LayoutParams(width, height);
        lLP.setMargins(left, top, right, bottom);

        return lLP;
    }

    /**
     * Parsed with Color.parseColor, so HeaderStyle.BgColor must be a valid colour string or
     * createLayout throws before the root layout is created.
     */
    private int getBorderColor(){
        return Color.parseColor(this.HeaderStyle.BgColor);
    }

    /**
     * Sums every header width, including column 0; an empty HeaderList gives 0.
     */
    private int getRelTableWidth(){
        int result = 0;

        for (int index = 0; index < this.HeaderList.size(); index++)
            result += this.HeaderList.get(index).getWidth();

        return result;
    }

    /**
     * Throws IndexOutOfBoundsException when index has no header entry.
     */
    private int getRelColWidth(int index){
        return this.HeaderList.get(index).getWidth();
    }
}
