/*
 * Groups the header, content area and title of one tab so that a list of them acts as a tab strip.
 * prepareTabPanelList stamps each panel's Tag with its list index and wires its header click to
 * setActiveTab. setActiveTab marks the chosen panel active, shows its content and reports its
 * index through the optional callback. It then hides and greys every other panel in the list.
 * Panels are told apart by header identity, so the list is expected to hold distinct header views.
 */
package net.dalneza.jendelasekolah.android.library.controls;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.data.common.GenericCallback;

public class TabPanel {

    // constructor

    public TabPanel(LinearLayout header, LinearLayout content, TextView title) {
        Header = header;
        Content = content;
        Title = title;
    }

    // properties

    public LinearLayout Header;
    public LinearLayout Content;
    public TextView Title;
    public Object Tag;

    // static methods

    public static void prepareTabPanelList(final List<TabPanel> lsTabPanel,
                                           final GenericCallback callback,
                                           final Context context) {
        for (int i=0; i<lsTabPanel.size(); i++) {
            final TabPanel tabPanel = lsTabPanel.get(i);
            // Tag holds the list index that setActiveTab passes to callback.OnPositive, so
            // clicking the third header reports 2.
            tabPanel.Tag = i;

            tabPanel.Header.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    setActiveTab(tabPanel, lsTabPanel, callback, context);
                }
            });
        }
    }

    public static void setActiveTab(final TabPanel tabPanel,
                                    final List<TabPanel> lsTabPanel,
                                    final GenericCallback callback,
                                    final Context context) {
        int activeHeaderColor = Color.parseColor("#00BCD4");
        int inActiveHeaderColor = Color.parseColor("#AEAEAE");

        tabPanel.Header.setBackground(AppCompatResources.getDrawable(context, R.drawable.tabactive));
        tabPanel.Content.setVisibility(View.VISIBLE);
        tabPanel.Title.setTextColor(activeHeaderColor);

        // The callback runs after the chosen panel is shown but before the other panels are
        // hidden.
        if (callback != null)
            callback.OnPositive(tabPanel.Tag);

        for (int i=0; i<lsTabPanel.size(); i++) {
            TabPanel curr = lsTabPanel.get(i);
            // Panels are compared by header reference rather than by panel object, so any panel
            // sharing the chosen header also stays active.
            if (curr.Header != tabPanel.Header) {
                curr.Header.setBackground(AppCompatResources.getDrawable(context, R.drawable.tabheader));
                curr.Content.setVisibility(View.GONE);
                curr.Title.setTextColor(inActiveHeaderColor);
            }
        }
    }
}
