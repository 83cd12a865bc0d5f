/*
 * Places children left to right and wraps to a new row when the next child would pass the
 * available width. onMeasure measures every child, groups them into Line rows kept in lineList,
 * and sets its own height to the sum of row heights plus row gaps and padding. onLayout then walks
 * those rows top to bottom, and each Line stretches its views to fill the spare width and centres
 * them vertically. lineList, mline and musedWidth carry state between the passes, so layout relies
 * on the most recent measure.
 */
package com.example.appstore.appstore.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.example.appstore.appstore.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class MyFlowLayout extends ViewGroup {
    private List<Line> lineList=new ArrayList<Line>();
    /**
     * Both gaps are 10dp, converted once when the class loads.
     */
    private static int HORIZONTAL_SPACING=UIUtils.dip2px(10);
    private static int VERTICAL_SPACING=UIUtils.dip2px(10);
    private int musedWidth;
    private Line mline;
    public MyFlowLayout(Context context) {
        super(context);
    }

    public MyFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyFlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Space left for children after horizontal padding.
        int mSelfAvailableWith=MeasureSpec.getSize(widthMeasureSpec)-getPaddingLeft()-getPaddingRight();
        int measureHeight=0;
        measureChildren(widthMeasureSpec,heightMeasureSpec);
        initLine();
        int count=getChildCount();
        for(int i=0;i<count;i++){
            View child=getChildAt(i);
            // The child's width is added before the check, so the test includes the child itself;
            // the gap is added only after it is placed. Example: available 300, gap 10, widths
            // 100,100,100 give 110, then 220, then 320 > 300, so the third child starts a new row.
            musedWidth+=child.getMeasuredWidth();
            if(musedWidth<=mSelfAvailableWith){
                mline.addItem(child);
                musedWidth+=HORIZONTAL_SPACING;
            }else{
                // newLine stores the full row and resets the count, so the moved child starts the
                // new row at its own width plus one gap.
                newLine();
                mline.addItem(child);
                musedWidth+= child.getMeasuredWidth()+HORIZONTAL_SPACING;
            }
        }
        // The last row is never stored by newLine, so it is added here if it holds any view.
        if(mline!=null&&mline.getViewsSize()>0&&!lineList.contains(mline))
            lineList.add(mline);
        for(int i=0;i<lineList.size();i++){
            measureHeight+=lineList.get(i).mheight;
        }
        // Only the gaps between rows count, one fewer than the rows; max keeps an empty layout
        // from subtracting a gap. Example: rows 40 and 50, gap 10, no padding give 100.
        measureHeight+=Math.max(lineList.size()-1,0)*VERTICAL_SPACING+getPaddingBottom()+getPaddingTop();
        // Height is forced to the computed value; the width spec is passed through unchanged.
        heightMeasureSpec=MeasureSpec.makeMeasureSpec(measureHeight,MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


    }
    private void newLine(){
        lineList.add(mline);
        mline=new Line();
        musedWidth=0;
    }
    /**
     * Clearing the rows at the start of each measure pass keeps rows from earlier passes from
     * piling up.
     */
    private void initLine(){
        mline=new Line();
        musedWidth=0;
        lineList.clear();
    }

    /**
     * One row: mheight is its tallest view and mwidth the sum of its view widths, gaps excluded.
     */
    class Line{
        private List<View> views=new ArrayList<>();
        private int mheight;
        private int mwidth;
        public void addItem(View item){
            views.add(item);
            mheight=mheight<item.getMeasuredHeight()?item.getMeasuredHeight():mheight;
            mwidth+=item.getMeasuredWidth();
        }
        public void layoutView(int l, int t){
            // spare width of the line, shared out evenly among its views
            int leftBlank=getMeasuredWidth()-getPaddingLeft()-getPaddingRight()-mwidth-(views.size()-1)*HORIZONTAL_SPACING;
            int currentL=l;
            for(int i=0;i<views.size();i++){
                View view=views.get(i);
                int width=view.getMeasuredWidth();
                int height=view.getMeasuredHeight();
                if(leftBlank>0){
                    // Each view gets an equal share rounded half up. Example: 25 spare pixels over
                    // 2 views gives 12.5 + 0.5, so 13 each.
                    int widthSpec=width+(int)(leftBlank*1.0f/views.size()+0.5);
                    // Re-measures at the stretched width with an UNSPECIFIED height spec, so the
                    // view picks its own height.
                    view.measure(MeasureSpec.makeMeasureSpec(widthSpec,MeasureSpec.EXACTLY),MeasureSpec.UNSPECIFIED);
                    width=view.getMeasuredWidth();
                    height=view.getMeasuredHeight();
                }
                // Centres the view in the row. Example: row height 50, view height 30 gives top t
                // + 25 - 15 = t + 10.
                int currenttop=t+mheight/2-height/2;
                int crrentr=currentL+width;
                int currentb=currenttop+view.getMeasuredHeight();
                view.layout(currentL, currenttop, crrentr, currentb);
                // Next view starts one gap after this one's right edge.
                currentL=crrentr+HORIZONTAL_SPACING;
            }
        }

        public int getViewsSize() {
            return views.size();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed in this view's own coordinates, so l and t are not used and layout
        // starts at the padding corner.
        int currentL=getPaddingLeft();
        int currentT=getPaddingTop();
        for(int i=0;i<lineList.size();i++){
            Line line=lineList.get(i);
            line.layoutView(currentL,currentT);
            // Moves down by the row's tallest view plus the row gap.
            currentT+=line.mheight+VERTICAL_SPACING;
        }
    }


}
