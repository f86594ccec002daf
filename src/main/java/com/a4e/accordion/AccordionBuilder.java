/*
 * Creates accordions inside a LinearLayout passed in by the caller, and keeps an ArrayList in the
 * same order as that container's children. Sizes are stored in dp and converted to pixels with the
 * context's display metrics each time they are set, and accordions read back the pixel values.
 * addAccordion gives the current last child a bottom margin, builds the new accordion, appends it
 * to both container and list, then collapses it. removeAccordion drops the same index from both
 * and renumbers the accordions that follow. An optional render callback fills each body.
 */
package com.a4e.accordion;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class AccordionBuilder<T> {

    //Properties
    private final Context mContext;
    private final LinearLayout mAccordionContainer;

    private int mHeaderHeight_inDP = 35;
    /**
     * The pixel fields equal their dp values only until the constructor converts them.
     */
    private int mHeaderHeight_inPX = 35;
    private int mHeaderHeightFix_inDP = 2;
    private int mHeaderHeightFix_inPX = 2;
    private int mDividerSpace_inDP = 10;
    private int mDividerSpace_inPX = 10;

    private ArrayList<Accordion> mAccordions = null;
    private AccordionRender mAccordionRender = null;

    public AccordionBuilder(Context context, LinearLayout accordionContainer) {

        mContext = context;
        mAccordionContainer = accordionContainer;

        //Convert dp sizes to px
        mHeaderHeight_inPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mHeaderHeight_inDP, mContext.getResources().getDisplayMetrics());
        mHeaderHeightFix_inPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mHeaderHeightFix_inDP, mContext.getResources().getDisplayMetrics());
        mDividerSpace_inPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mDividerSpace_inDP, mContext.getResources().getDisplayMetrics());

        mAccordions = new ArrayList<>();
    }

    public Context getContext(){
        return mContext;
    }

    public AccordionBuilder setRender(AccordionRender render){
        mAccordionRender = render;
        return this;
    }

    /**
     * Takes dp and stores both the raw value and pixels. Only accordions added after this call
     * pick up the new height.
     */
    public AccordionBuilder setHeaderHeight(int height) {
        mHeaderHeight_inDP = height;
        mHeaderHeight_inPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mHeaderHeight_inDP, mContext.getResources().getDisplayMetrics());
        return this;
    }

    public int getHeaderHeight(){
        return mHeaderHeight_inPX;
    }

    /**
     * Converted the same way as the header height, and read back in pixels.
     */
    public AccordionBuilder setHeaderHeightFix(int fix) {
        mHeaderHeightFix_inDP = fix;
        mHeaderHeightFix_inPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mHeaderHeightFix_inDP, mContext.getResources().getDisplayMetrics());
        return this;
    }

    public int getHeaderHeightFix(){
        return mHeaderHeightFix_inPX;
    }

    /**
     * Only gaps created after this call use the new space, because addDividerSpace applies it as a
     * margin at that moment.
     */
    public AccordionBuilder setDividerSpace(int space) {
        mDividerSpace_inDP = space;
        mDividerSpace_inPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mDividerSpace_inDP, mContext.getResources().getDisplayMetrics());
        return this;
    }

    public int getDividerSpace(){
        return mDividerSpace_inPX;
    }

    /**
     * Each accordion calls this at the end of add. With no render set, the body is left as
     * inflated, and exceptions thrown by the render are caught.
     */
    public AccordionBuilder renderBody(Accordion accordion){
        try {

            if(mAccordionRender != null){
                mAccordionRender.renderBody(this, accordion);
            }

        } catch (Exception ignored){
        }
        return this;
    }

    /**
     * Empties the container and the list together so positions stay aligned with child indexes.
     */
    public AccordionBuilder clear(){
        mAccordionContainer.removeAllViews();
        mAccordions.clear();
        return this;
    }

    /**
     * Returns null if any step throws, and by then the divider margin may already have been
     * applied.
     */
    public Accordion addAccordion(String title, T data){
        // The divider comes first so it lands on the current last child. The position is set after
        // the list append so it equals the new index, for example 0 for the first accordion.
        try {

            //Add divider
            addDividerSpace();

            //Init new accordion
            Accordion accordion = new Accordion(this);

            //Build accordion views
            accordion.add(title, data);

            //Add to container
            mAccordionContainer.addView(accordion.getView());

            //Add to internal array
            mAccordions.add(accordion);

            //Adjust position
            accordion.setPosition(mAccordions.size() - 1).collapse();

            return accordion;
        } catch (Exception ignored){
            return null;
        }
    }

    /**
     * Relies on each position equalling both the container child index and the list index.
     * Example: removing position 1 of three moves the old index 2 down to 1 and renumbers it. An
     * out-of-range position throws and is ignored.
     */
    public AccordionBuilder removeAccordion(Accordion accordion){
        try {
            mAccordionContainer.removeViewAt(accordion.getPosition());
            mAccordions.remove(accordion.getPosition());
            //Shift positions of the following accordions
            for (int i = accordion.getPosition(); i < mAccordions.size(); i++) {
                mAccordions.get(i).setPosition(i);
            }
        } catch (Exception ignored){
        }
        return this;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    public Accordion get(int position){
        return mAccordions.get(position);
    }

    /**
     * Returns the internal list itself, not a copy; edits made through it do not change the
     * container.
     */
    public ArrayList<Accordion> getAll(){
        return mAccordions;
    }

    //Private
    private void addDividerSpace(){
        try{
            // The first accordion gets no margin. Each later one sets the bottom margin of the
            // child before it, which creates the gap above the new accordion.
            if (mAccordionContainer.getChildCount() > 0) {
                View view = mAccordionContainer.getChildAt(mAccordionContainer.getChildCount() - 1);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                params.bottomMargin = mDividerSpace_inPX;
                view.setLayoutParams(params);
            }
        } catch(Exception ignored) {
        }
    }

}
