/*
 * Draws a percentage dial: a green wedge sweeping clockwise from the top, a dark disc over its
 * centre that leaves a ring, then the two-digit grade and a percent sign. Each size and position
 * passed in is halved and converted from dp to pixels.
 */
package talmeza.book2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class DrawView extends View{
	 private int padding;		//留空
	 private int grade;
	 private int cycle;			//小圓半徑
	 private int wordsize;		//grade文字大小
	 private int wordx;			//grade的x軸
	 private int wordy;			//grade的y軸
	 private int percents;		//%文字大小
	 private int percentx;		//%的x軸
	 private int percenty;		//%的y軸
	 private Context con;
	  public DrawView(Context context,int g,int c,int ws,int p,int wx,int wy,int ps,int px,int py){
		   super(context);
		   con=context;
		   grade =g;		   
		   // Integer halving happens before conversion, so c of 100 gives a 50 dp radius and an
		   // odd c of 7 gives 3 dp.
		   cycle = function.dpToPx(con, c/2);
		   wordsize = function.dpToPx(con, ws/2);
		   padding =function.dpToPx(con, p/2);
		   wordx =function.dpToPx(con, wx/2);
		   wordy =function.dpToPx(con, wy/2);
		   percents =function.dpToPx(con, ps/2);
		   percentx =function.dpToPx(con, px/2);
		   percenty =function.dpToPx(con, py/2);
	  }
	  @Override
	   protected void onDraw(Canvas canvas) {
		   	super.onDraw(canvas);	
		   	Paint p = new Paint();
		   	p.setAntiAlias(true);
		 
		   	int leng = cycle*2+padding*2; 		//長寬
		   	int cpoint = cycle+padding;  		//圓點
		   	
		   	p.setColor(Color.parseColor("#23a86d"));
		   	RectF oval2 = new RectF(0, 0, leng, leng);
		   	// Each grade point is 3.6 degrees, so grade 50 sweeps 180 degrees starting at 270, the
		   	// top of the oval.
		   	float sweepAngle =(float)(3.6*grade);
		   	
		   	canvas.drawArc(oval2, 270, sweepAngle, true, p);
		   	p.setColor(Color.parseColor("#424b58"));
		   	
		   	// The disc of radius cycle sits at the oval's centre, leaving a ring padding wide.
		   	canvas.drawCircle(cpoint, cpoint, cycle, p);
		   	p.setColor(Color.WHITE);
		   	p.setTextSize(wordsize);
		   	String gs;
		   	// Grades under 10 are padded, so 7 prints as 07.
		   	if(grade<10)
		   		gs = "0"+grade;
		   	else
		   		gs = grade+"";
	 		canvas.drawText(gs, wordx, wordy,p);
	 		p.setColor(Color.parseColor("#9ea7b3"));
	 		p.setTextSize(percents);
	 		canvas.drawText("%", percentx, percenty,p);
	   }
	}
