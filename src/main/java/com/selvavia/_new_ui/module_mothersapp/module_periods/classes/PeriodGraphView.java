/*
 * Plots a list of period records on a GraphView, one x position per record from 1 upward, showing
 * cycle length as bars or a line, flow length as a line, and two dashed horizontal reference lines
 * at Periods.CYCLE_DAYS and Periods.FLOW_DAYS. Callers chain the setters and then call draw(),
 * which clears the graph, builds fresh series from the list, styles and adds them, then sets the
 * viewport. The steps must run in that order: styling and adding use the series that
 * prepareSerieses creates, and the bounds use the maxX and maxY it computes. Each step catches and
 * logs its own exceptions, so a failure leaves a partly drawn graph instead of throwing. The
 * x-axis label formatter reads mList each time the graph renders labels.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_periods.classes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class PeriodGraphView {
    /**
     * Styles are compared with ==, and any value other than STYLE_LINES draws bars.
     */
    public static int STYLE_LINES = 1, STYLE_BARS = 2;
    
    private final Context mContext;
    private final GraphView mGraphView;
    /**
     * Held by reference, not copied; read by prepareSerieses and later by the label formatter.
     */
    private ArrayList<Periods.Record> mList;
    
    /**
     * All of these are replaced on each draw; prepareSerieses assigns both cycle series, leaving
     * the unused one empty, so initSeriesProperties can style both.
     */
    private LineGraphSeries<DataPoint> lgsCycles, lgsFlows, lgsAvgCycle, lgsAvgFlow;
    private BarGraphSeries<DataPoint> bgsCycles;
    
    private Paint pAvgCycle, pAvgFlow;
    
    private int mGraphStyle = STYLE_BARS;
    private boolean mZoom = true;
    /**
     * After prepareSerieses, maxX is the record count plus one. maxY is at least CYCLE_DAYS + 1,
     * so the average cycle line stays inside the zoomed Y bound.
     */
    private int maxX = 0, maxY = Periods.CYCLE_DAYS + 1;
    private int mColorCycles, mColorFlows, mColorAvgCyles, mColorAvgFlows;
    
    public PeriodGraphView (final Context context, final GraphView graphView) {
        mContext = context;
        mGraphView = graphView;
        
        mColorCycles    = Color.BLUE;
        mColorFlows     = Color.RED;
        mColorAvgCyles  = Color.GREEN;
        mColorAvgFlows  = Color.YELLOW;
    }
    
    public PeriodGraphView setList (ArrayList<Periods.Record> list) {
        this.mList = list;
        return this;
    }
    
    public PeriodGraphView setCycleColor (int color) {
        // The color setters take a color resource id and resolve it, unlike the constructor
        // defaults, which are already color ints.
        this.mColorCycles = mContext.getResources().getColor(color);
        return this;
    }
    
    public PeriodGraphView setFlowColor (int color) {
        this.mColorFlows = mContext.getResources().getColor(color);
        return this;
    }
    
    public PeriodGraphView setAvgCycleColor (int color) {
        this.mColorAvgCyles = mContext.getResources().getColor(color);
        return this;
    }
    
    public PeriodGraphView setAvgFlowColor (int color) {
        this.mColorAvgFlows = mContext.getResources().getColor(color);
        return this;
    }
    
    public PeriodGraphView setGraphStyle (int style) {
        mGraphStyle = style;
        return this;
    }
    
    public PeriodGraphView setGraphZoom (boolean value) {
        mZoom = value;
        return this;
    }
    
    public PeriodGraphView draw() {
        try {
            initSerieses();
            prepareSerieses();
            initProperties();
            addSerieses();
            updateGraphDimens();
            updateView();
            
        } catch (Exception e) { Log.e("draw", e.toString()); }
        return this;
    }
    
    private void updateView() {
        try {
            // The average cycle line is built with only its start point at x = 0; this adds the
            // end point at maxX, and the limit of 2 points keeps it a single segment.
            lgsAvgCycle
                    .appendData(new DataPoint(maxX, Periods.CYCLE_DAYS), false, 2);
        } catch (Exception e) { Log.e("updateView", e.toString()); }
    }
    
    
    private void addSerieses() {
        try {
            // Only one of the two cycle series is added, so the style in effect at draw time
            // decides whether bars or a line appear.
            if (mGraphStyle == STYLE_LINES)
                mGraphView.addSeries(lgsCycles);
            else
                mGraphView.addSeries(bgsCycles);
            mGraphView.addSeries(lgsFlows);
            mGraphView.addSeries(lgsAvgCycle);
            mGraphView.addSeries(lgsAvgFlow);
        } catch (Exception e) { Log.e("addSerieses", e.toString()); }
    }
    
    
    private void prepareSerieses() {
        try {
            // Bounds are reset so that a repeated draw does not keep the bounds of an earlier
            // list.
            maxX = 0;
            maxY = Periods.CYCLE_DAYS + 1;
            
            // With an empty or null list the series are replaced by empty ones, so nothing from an
            // earlier list is drawn.
            if (mList == null || mList.size() == 0) {
                lgsCycles   = new LineGraphSeries<>();
                bgsCycles   = new BarGraphSeries<>();
                lgsFlows    = new LineGraphSeries<>();
                lgsAvgCycle = new LineGraphSeries<>();
                lgsAvgFlow  = new LineGraphSeries<>();
                return;
            }
            
            maxX = mList.size();

            DataPoint[] cycles = new DataPoint[maxX];
            DataPoint[] flow = new DataPoint[maxX];
            
            for (int i = 0; i < mList.size(); i++) {
                // A positive stored duration is used as is; otherwise the length is counted from
                // FLOW_START to the current date.
                int CYCLE_DURN  = 0;
                if (mList.get(i).CYCLE_DURN > 0)
                    CYCLE_DURN = mList.get(i).CYCLE_DURN;
                else
                    CYCLE_DURN = (int) DateUtils.diffInDays(DateUtils.getDate(), mList.get(i).FLOW_START);
                
                // The +1 counts both the first and the last day, so a flow that starts and ends on
                // the same day has a length of 1.
                int    FLOW_DURN = (int) DateUtils.diffInDays(mList.get(i).FLOW_END, mList.get(i).FLOW_START) + 1;
                
                maxY = CYCLE_DURN > maxY ? CYCLE_DURN : maxY; //calibrating Y
                
                // Records sit at x = 1..n, which leaves x = 0 free for the start of the reference
                // lines.
                cycles[i] = new DataPoint(i + 1, CYCLE_DURN);
                flow[i] = new DataPoint(i + 1, FLOW_DURN);
            }
            
            // This leaves an empty slot on the right: with 3 records the points are at x = 1..3,
            // maxX is 4, and the reference lines span 0..4.
            maxX += 1;
            
            if (mGraphStyle == STYLE_LINES) {
                lgsCycles = new LineGraphSeries<>(cycles);
                bgsCycles = new BarGraphSeries<>();
            } else {
                bgsCycles = new BarGraphSeries<>(cycles);
                lgsCycles = new LineGraphSeries<>();
            }
            
            lgsFlows    = new LineGraphSeries<>(flow);
            // Only the start point is given here; updateView appends the end point after the
            // series has been added.
            lgsAvgCycle = new LineGraphSeries<>(new DataPoint[]{new DataPoint(0, Periods.CYCLE_DAYS)});
            lgsAvgFlow  = new LineGraphSeries<>(new DataPoint[]{new DataPoint(0, Periods.FLOW_DAYS), new DataPoint(maxX, Periods.FLOW_DAYS)});
        } catch (Exception e) { Log.e("prepareSerieses", e.toString()); }
    }
    
    private void initSerieses() {
        try {
            
            // Series from a previous draw are removed first, so calling draw again does not stack
            // duplicates.
            mGraphView.removeAllSeries();
            
            pAvgCycle = new Paint();
            pAvgCycle.setStyle(Paint.Style.STROKE);
            pAvgCycle.setColor(mColorAvgCyles);
            pAvgCycle.setStrokeWidth(1f);
            // Both reference lines are dashed, with segments of 16 on and 8 off.
            pAvgCycle.setPathEffect(new DashPathEffect(new float[]{16, 8}, 0));
            
            pAvgFlow = new Paint();
            pAvgFlow.setStyle(Paint.Style.STROKE);
            pAvgFlow.setColor(mColorAvgFlows);
            pAvgFlow.setStrokeWidth(1f);
            pAvgFlow.setPathEffect(new DashPathEffect(new float[]{16, 8}, 0));
            
        } catch (Exception e) { Log.e("initSerieses", e.toString()); }
    }
    
    private void initProperties() {
        initGridProperties();
        initSeriesProperties();
    }
    
    private void initGridProperties() {
        try {
            mGraphView.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.BOTH);
            mGraphView.getGridLabelRenderer().setTextSize(14);
            
            mGraphView.getLegendRenderer().setVisible(false);
            mGraphView.getLegendRenderer().setAlign(LegendRenderer.LegendAlign.BOTTOM);
            
            //X labels show the flow start date of each record
            mGraphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
                @Override
                public String formatLabel (double value, boolean isX) {
                    try {
                        if (!isX)
                            return super.formatLabel(value, isX);
                        
                        // This maps an x value back to a record index. Fractional values are
                        // rejected: for 2.5, position is 1, and 2 != 2.5 gives a blank label.
                        // Values 0 and maxX fall outside the list and are also blank. If mList is
                        // null, the exception is caught and the default numeric label is returned.
                        int position = (int) value - 1;
                        
                        if (position + 1 != value || (position < 0 || position >= mList.size()))
                            return "";
                        return DateUtils.getDateMonth(mList.get(position).FLOW_START);
                        
                    } catch (Exception e) { Log.e("formatLabel", e.toString()); }
                    return super.formatLabel(value, isX);
                }
            });
            
        } catch (Exception e) { Log.e("initGridProperties", e.toString()); }
    }
    
    private void initSeriesProperties() {
        try {
            bgsCycles.setSpacing(50);
            bgsCycles.setAnimated(true);
            
            bgsCycles.setDrawValuesOnTop(true);
            bgsCycles.setValuesOnTopSize(25);
            bgsCycles.setValuesOnTopColor(Color.RED);
            bgsCycles.setTitle("Cycle");
            bgsCycles.setColor(mColorCycles);
            
            lgsCycles.setDataPointsRadius(5);
            lgsCycles.setDrawDataPoints(true);
            lgsCycles.setDrawBackground(true);
            lgsCycles.setAnimated(true);
            lgsCycles.setTitle("Cycle");
            lgsCycles.setColor(mColorCycles);
            
            lgsFlows.setAnimated(true);
            lgsFlows.setDataPointsRadius(5);
            lgsFlows.setDrawDataPoints(true);
            lgsFlows.setTitle("Flow");
            lgsFlows.setColor(mColorFlows);
            
            lgsAvgCycle.setAnimated(true);
            lgsAvgCycle.setDrawDataPoints(false);
            lgsAvgCycle.setTitle("Average Periods");
            lgsAvgCycle.setColor(mColorAvgCyles);
            lgsAvgCycle.setDrawAsPath(true);
            lgsAvgCycle.setCustomPaint(pAvgCycle);
            
            lgsAvgFlow.setAnimated(true);
            lgsAvgFlow.setDrawDataPoints(false);
            lgsAvgFlow.setTitle("Average Flows");
            lgsAvgFlow.setColor(mColorAvgFlows);
            lgsAvgFlow.setDrawAsPath(true);
            lgsAvgFlow.setCustomPaint(pAvgFlow);
            
        } catch (Exception e) { Log.e("initSeriesProperties", e.toString()); }
    }
    
    
    private void updateGraphDimens() {
        try {
            // One label for each whole x value from 0 to maxX inclusive.
            mGraphView.getGridLabelRenderer().setNumHorizontalLabels(maxX + 1);
            
            if (mZoom) {
                mGraphView.getViewport().setXAxisBoundsManual(true);
                mGraphView.getViewport().setMinX(0);
                // With zoom on, at most the range 0..4 is shown at first, and the rest is reached
                // by scrolling. For example, 10 records give maxX 11, but the window is 0..4.
                mGraphView.getViewport().setMaxX(maxX > 4 ? 4 : maxX);
                
                mGraphView.getViewport().setYAxisBoundsManual(true);
                mGraphView.getViewport().setMinY(0);
                
                // One unit of headroom above the tallest cycle value.
                mGraphView.getViewport().setMaxY(maxY + 1);
                
                mGraphView.getViewport().setScrollable(true);
                mGraphView.getViewport().setScalable(true);
                
            } else {
                // Without zoom, only scrolling and scaling are turned off; the axis bounds are not
                // set here.
                mGraphView.getViewport().setScrollable(false);
                mGraphView.getViewport().setScalable(false);
            }
        } catch (Exception e) { Log.e("updateGraphDimens", e.toString()); }
    }
}
