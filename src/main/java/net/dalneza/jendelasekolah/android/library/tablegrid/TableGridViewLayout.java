/*
 * Holds the views built by TableGridDesignLayout.createLayout so a caller can reach them by index
 * and fill them with data. RootLayout is the table's outer layout. ColumnViewList has one
 * ColumnView per column in column order, and the two sub lists hold the footer buttons and image
 * views in the order their styles were listed.
 */
package net.dalneza.jendelasekolah.android.library.tablegrid;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TableGridViewLayout {
    public LinearLayout RootLayout;
    public SubButtonList SubButtonList = new SubButtonList();
    public SubImageViewList SubImageViewList = new SubImageViewList();
    public final ColumnViewList ColumnViewList = new ColumnViewList();

    public TextView TvNo;

    public TableGridViewLayout() {}

    public static class ColumnViewList{
        private final List<ColumnView> _lsColumnView = new ArrayList<>();

        public ColumnViewList(){

        }

        public int size(){
            return _lsColumnView.size();
        }

        public ColumnView getColumnView(int index){
            return _lsColumnView.get(index);
        }

        /**
         * Appends in call order, so the index of a ColumnView equals the number of columns created
         * before it.
         */
        public ColumnView createColumnView(LinearLayout linearLayout){
            ColumnView columnView = new ColumnView(linearLayout);

            _lsColumnView.add(columnView);

            return columnView;
        }
    }

    /**
     * One column's container and its main widget, plus any sub-text views. The sub-text list is
     * created on the first addSubText, so countSubText reports 0 until then. Call getSubText only
     * with an index below countSubText.
     */
    public static class ColumnView{
        public View MainView;
        public LinearLayout MainLayout;
        private boolean _isHavingSubText = false;
        private List<TextView> _lsSubTextView;

        public ColumnView(LinearLayout mainLayout){
            MainLayout = mainLayout;
        }

        public void addSubText(TextView textView){
            if(!_isHavingSubText){
                _isHavingSubText = true;
                _lsSubTextView = new ArrayList<TextView>();
            }
            _lsSubTextView.add(textView);
        }

        public int countSubText(){
            if(!_isHavingSubText) return 0;

            return _lsSubTextView.size();
        }

        public TextView getSubText(int index){
            return _lsSubTextView.get(index);
        }
    }

    public static class SubButtonList {
        private final List<Button> _lsSubButton;

        public SubButtonList(){
            this._lsSubButton = new ArrayList<>();
        }

        public int size(){
            return this._lsSubButton.size();
        }

        public Button getButton(int index){
            return this._lsSubButton.get(index);
        }

        public void addButton(Button button){
            this._lsSubButton.add(button);
        }
    }

    public static class SubImageViewList {
        private final List<ImageView> _lsSubImageView;

        public SubImageViewList(){
            this._lsSubImageView = new ArrayList<>();
        }

        public int size(){
            return this._lsSubImageView.size();
        }

        public ImageView getImageView(int index){
            return this._lsSubImageView.get(index);
        }

        public void addImageView(ImageView imageview){
            this._lsSubImageView.add(imageview);
        }
    }
}
