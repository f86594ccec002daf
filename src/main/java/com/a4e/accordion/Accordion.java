/*
 * Holds one collapsible section: a title, a payload of type T and the view inflated for it. The
 * builder creates it and calls add, which inflates the layout, wires the header click and applies
 * the builder's header height. add then hands the section back to the builder so a render can fill
 * the body. Tapping the header switches between expand and collapse, which rotate the toggle icon,
 * show or hide the body and update the expanded flag. The position mirrors this section's slot in
 * the builder, and remove asks the builder to drop it.
 */
package com.a4e.accordion;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Accordion<T> {

    //Properties
    private String mTitle = "";
    private T mData = null;
    /**
     * Index in the builder's list and container; the builder sets it when adding and renumbers it
     * after a removal.
     */
    private int mPosition = 0;
    private View mView = null;
    private LinearLayout llHeader;
    private TextView tvTitle;
    private ImageView icToggle;
    private LinearLayout llBody;
    private boolean expanded = false;

    private AccordionBuilder mBuilder;

    public Accordion(AccordionBuilder builder){
        mBuilder = builder;
    }

    public Accordion setTitle(String title) {
        mTitle = title;
        return this;
    }

    public String getTitle(){
        return mTitle;
    }

    public Accordion setData(T data){
        mData = data;
        return this;
    }

    public T getData(){
        return mData;
    }

    public Accordion setPosition(int position){
        mPosition = position;
        return this;
    }

    public int getPosition(){
        return mPosition;
    }

    public Accordion setView(View view){
        mView = view;
        return this;
    }

    public View getView(){
        return mView;
    }

    public LinearLayout getHeader(){
        return llHeader;
    }

    public LinearLayout getBody(){
        return llBody;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Must run before header, body, show, hide, expand or collapse are used, because those views
     * are only assigned here. Any exception is caught and this same instance is returned with
     * whatever fields were set up to that point.
     */
    public Accordion add(String title, T data){
        try {

            mTitle = title;
            mData = data;

            //Set view
            mView = LayoutInflater.from(mBuilder.getContext()).inflate(R.layout.accordion, null);

            //Get accordion views
            llHeader = mView.findViewById(R.id.llHeader);
            tvTitle = mView.findViewById(R.id.tvTitle);
            icToggle = mView.findViewById(R.id.icToggle);
            llBody = mView.findViewById(R.id.llBody);

            //Set header
            tvTitle.setText(mTitle);

            //Listeners
            llHeader.setOnClickListener(mOnHeaderClick);

            //Set header height
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llHeader.getLayoutParams();
            // The builder supplies the height already in pixels. It is read once here, so later
            // changes to the builder's height do not resize this header.
            params.height = mBuilder.getHeaderHeight();
            llHeader.setLayoutParams(params);

            //Render custom body view
            mBuilder.renderBody(this);

        } catch (Exception ignored){
        }
        return this;
    }

    //Header click listener
    private final View.OnClickListener mOnHeaderClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(expanded){
                collapse();
            } else {
                expand();
            }
        }
    };

    public Accordion hide(){
        // Requires add to have run, since mView is null until then.
        mView.setVisibility(View.GONE);
        return this;
    }

    public Accordion show(){
        mView.setVisibility(View.VISIBLE);
        return this;
    }

    public void remove(){
        mBuilder.removeAccordion(this);
    }

    public Accordion collapse(){
        try {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mView.getLayoutParams();
            // Rotation 0 marks collapsed and expand uses 180, so the icon stays paired with the
            // expanded flag.
            icToggle.setRotation(0);
            llBody.setVisibility(View.GONE);
            expanded = false;
        } catch (Exception ignored){
        }
        return this;
    }

    public Accordion expand(){
        try {

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mView.getLayoutParams();
            icToggle.setRotation(180);
            llBody.setVisibility(View.VISIBLE);
            expanded = true;

        } catch (Exception ignored){
        }
        return this;
    }
}
