/*
 * Builds the picture card used to share a book. The sharebook layout is inflated into this view,
 * then fixed pixel sizes and margins are set for the cover, the logo and the bottom bar. The cover
 * loads asynchronously from imgpath, with the isbn passed to DownloadImageTask, and the rating bar
 * shows rate. A DrawView built from grade and fixed numbers is added at the bottom-left of the
 * inner rrr layout.
 */
package talmeza.book2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class sharebook extends RelativeLayout
{
    public sharebook
    (
        Context context,
        String imgpath,
        String isbn,
        int grade,
        Float rate
    )
    {
        super(context);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this view as the root, the inflated children are attached to the card and the
        // returned view is the card itself.
        View view = layoutInflater.inflate(R.layout.sharebook, this);
        // Sizes given as plain ints are pixels, not density-scaled units, so the card is 400 by
        // 300 pixels on every screen.
        LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(400, 300);
        view.setLayoutParams(itemParam);
        // set img
        ImageView img = view.findViewById(R.id.imageView3);
        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(200,280);
        imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imgParams.setMargins(0, 10, 52, 10);
        img.setLayoutParams(imgParams);
        // Starts the download and returns at once; the cover appears later, once the task
        // finishes.
        new DownloadImageTask(context,img,isbn).execute(imgpath);
        ImageView logo = view.findViewById(R.id.imageView2);
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(100, 30);
        logoParams.setMargins(10, 10, 0, 0);
        logo.setLayoutParams(logoParams);
        ImageView bbar = view.findViewById(R.id.imageView1);
        RelativeLayout.LayoutParams bbarParams = new RelativeLayout.LayoutParams(400, 90);
        bbarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bbar.setLayoutParams(bbarParams);
        TextView tv = view.findViewById(R.id.textView1);
        tv.setTextSize(10);
        tv.setPadding(0,0,5,0);
        RatingBar rb = view.findViewById(R.id.ratingBar1);
        rb.setPadding(0,0,5,0);
        // rate is unboxed here, so a null rate throws a NullPointerException.
        rb.setRating(rate);
        RelativeLayout rrr = view.findViewById(R.id.rrr);
        RelativeLayout.LayoutParams grparms = new RelativeLayout.LayoutParams(180,180);
        grparms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        grparms.setMargins(10, 0, 0, 0);
        // grade comes from the caller, and the remaining eight numbers are fixed for every card.
        DrawView dv = new DrawView(context,grade,45,60,15,23,83,23,90,53);
        dv.setMinimumHeight(100);
        dv.setMinimumWidth(100);
        // Asks for a redraw so the view paints with the values it was built with.
        dv.invalidate();
        dv.setLayoutParams(grparms);
        rrr.addView(dv);
    }
}
