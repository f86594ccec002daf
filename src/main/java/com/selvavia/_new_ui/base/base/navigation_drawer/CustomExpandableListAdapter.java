/*
 * Feeds the navigation drawer's ExpandableListView from a list of GroupMenu entries, with each
 * group's children read through GroupMenu.get and size. A row is inflated only when the list has
 * no recycled view to offer, and its title, icon and selection background are refilled on each
 * bind. Group rows pick their image case by case: the group at position 2 gets a fixed image and
 * is opened, groups with children get an expand indicator driven by drawable state, and leaf
 * groups show their own icon or nothing.
 */
package main.java.com.selvavia._new_ui.base.base.navigation_drawer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.johnnysapp.R;

import java.util.List;

import main.java.com.selvavia._new_ui.base.base.navigation_drawer.ExpandableListDataSource.GroupMenu;
import main.java.com.selvavia._new_ui.base.base.navigation_drawer.ExpandableListDataSource.NavMenu;

public class CustomExpandableListAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Holds the caller's list itself, not a copy; its index is the listPosition every override
     * receives.
     */
    private List<GroupMenu> mExpandableListDetail;

    public CustomExpandableListAdapter(Context context, List<GroupMenu> expandableListDetail) {
        this.mContext = context;
        this.mExpandableListDetail = expandableListDetail;
        // Fetched once here and reused for every row this adapter inflates.
        mLayoutInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object getChild(int listPosition, int expandedListPosition) {
        // Goes through GroupMenu.get, which returns null when the group is a leaf or the index is
        // at or past the end of its children.
        return this.mExpandableListDetail.get(listPosition).get(expandedListPosition);
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        // Child ids are just positions inside the group, so ids repeat across groups; hasStableIds
        // returning false tells the list not to rely on them.
        return expandedListPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getChildView(int listPosition, final int expandedListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // The cast assumes every child is a NavMenu, as in the lists built by
        // ExpandableListDataSource.getData.
        final NavMenu mMenuItem = (NavMenu) getChild(listPosition, expandedListPosition);
        String expandedListText = mMenuItem.title;
        if (convertView == null)
            convertView = mLayoutInflater.inflate(R.layout.__activity_base_navbar_list_item, null);
        TextView expandedListTextView = convertView.findViewById(R.id.expandedListItem);
        ImageView expandedListImageView = convertView.findViewById(R.id.itemIcon);
        expandedListTextView.setText(expandedListText);

        // An icon of 0 means none, as set by NavMenu's two-argument constructor, so
        // setImageResource is skipped.
        if (mMenuItem.icon > 0) {
            expandedListImageView.setImageResource(mMenuItem.icon);
        }

        // Unselected rows lose their background, while a selected row keeps whatever background
        // its view already has.
        if (!mMenuItem.selected) {
            convertView.setBackground(null);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int listPosition) {
        return this.mExpandableListDetail.get(listPosition).size();
    }

    @Override
    public Object getGroup(int listPosition) {
        return this.mExpandableListDetail.get(listPosition);
    }

    @Override
    public int getGroupCount() {
        return this.mExpandableListDetail.size();
    }

    @Override
    public long getGroupId(int listPosition) {
        return listPosition;
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupMenu groupMenu = (GroupMenu) getGroup(listPosition);
        String listTitle = groupMenu.title;
        if (convertView == null)
            convertView = mLayoutInflater.inflate(R.layout.__activity_base_navbar_list_group, null);
        TextView listTitleTextView = convertView.findViewById(R.id.listTitle);
        ImageView mImageView = convertView.findViewById(R.id.listIndicator);
        listTitleTextView.setTypeface(null, Typeface.BOLD);
        listTitleTextView.setText(listTitle);
        // The group at position 2 (modules) is always kept expanded
        if (listPosition == 2) {
            // Index 2 is where getData puts the modules group, after home and search, so
            // reordering that list means changing this number. The expandGroup call below casts
            // parent, so this adapter must be attached to an ExpandableListView.
            mImageView.setVisibility(View.VISIBLE);
            mImageView.setImageResource(R.drawable.__modules_blue_72dp);
            ((ExpandableListView) parent).expandGroup(listPosition);
        } else {
            // In getData only the header groups (modules, tools, options) have children, so they
            // get the indicator drawable. Its state is set to state_expanded or emptied so a
            // state-list image can switch between open and closed looks.
            if (getChildrenCount(listPosition) > 0) {
                mImageView.setVisibility(View.VISIBLE);
                mImageView.setImageResource(R.drawable.__navbar_group_indicator);
                if (isExpanded) {
                    mImageView.getDrawable().setState(new int[]{android.R.attr.state_expanded});
                } else {
                    mImageView.getDrawable().setState(new int[]{});
                }

            } else {
                // Leaf groups show their own icon; INVISIBLE rather than GONE keeps the image's
                // space in the row, so titles stay aligned.
                if (groupMenu.icon > 0) {
                    mImageView.setVisibility(View.VISIBLE);
                    mImageView.setImageResource(groupMenu.icon);
                    mImageView.getDrawable().setState(new int[]{});
                } else {
                    mImageView.setVisibility(View.INVISIBLE);
                }
            }
        }
        if (!groupMenu.selected) {
            convertView.setBackground(null);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        // Every child row accepts selection.
        return true;
    }
}
