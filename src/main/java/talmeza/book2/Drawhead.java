/*
 * Draws four overlapping coloured circles, largest first, each labelled in white with the name
 * chosen by its constructor index. Indices 1 to 4 pick both the label and the matching colour from
 * the parallel name and color arrays.
 */
package talmeza.book2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class Drawhead extends View{
	private Context con;
	 private String[] name ={"","社交","ＥＱ","工作","個性"};
	 private String[] color ={"","#23a86d","#a0a5ab","#555d68","#ad855c"};
	 private int labelIndex1;
	 private int labelIndex2;
	 private int labelIndex3;
	 private int labelIndex4;
	  public Drawhead(Context context,int l1,int l2,int l3,int l4){
		   super(context);
		   labelIndex1 =l1;
		   labelIndex2 =l2;
		   labelIndex3 =l3;
		   labelIndex4 =l4;
		   con = context;
		  
	  }
	  @Override
	   protected void onDraw(Canvas canvas) {
		   	super.onDraw(canvas);	
		   	Paint p = new Paint();
		   	p.setAntiAlias(true);
		   	int mdx = 0;
		   	
		   	
			// When function.isSmartphoneOrTablet returns false, every x is moved right by 60, a
			// raw pixel amount added after the dp conversion.
			if (!function.isSmartphoneOrTablet((Activity) con)){
				mdx = 60;
			}
			p.setColor(Color.parseColor(color[labelIndex1]));
		 	// The first circle has radius 55 dp and stays fully opaque; the others use radii 40,
		 	// 30 and 25 dp.
		 	canvas.drawCircle(mdx+function.dpToPx(con, 110), function.dpToPx(con, 110), function.dpToPx(con, 55), p);
	
		 	p.setColor(Color.WHITE);
		 	p.setTextSize(function.dpToPx(con, 40));
		 	// Text follows each circle so the label is painted on top of it.
		 	canvas.drawText(name[labelIndex1], mdx+function.dpToPx(con, 70), function.dpToPx(con, 125), p);
		 	
			p.setColor(Color.parseColor(color[labelIndex2]));
			
			// Alpha goes after setColor because setColor replaces the whole colour, alpha
			// included; the reverse order would leave the circle opaque.
			p.setAlpha(220);
		 	canvas.drawCircle(mdx+function.dpToPx(con, 195), function.dpToPx(con, 125), function.dpToPx(con, 40), p);
		 	p.setColor(Color.WHITE);
		 	p.setTextSize(function.dpToPx(con, 30));
		 	
		 	canvas.drawText(name[labelIndex2], mdx+function.dpToPx(con, 165), function.dpToPx(con, 135), p);
		 	
		 	p.setColor(Color.parseColor(color[labelIndex3]));
			p.setAlpha(220);
		 	canvas.drawCircle(mdx+function.dpToPx(con, 75), function.dpToPx(con, 170), function.dpToPx(con, 30), p);
		 	p.setColor(Color.WHITE);
		 	p.setTextSize(function.dpToPx(con, 20));
		 	
		 	canvas.drawText(name[labelIndex3], mdx+function.dpToPx(con, 55), function.dpToPx(con, 175), p);
			
		 	p.setColor(Color.parseColor(color[labelIndex4]));
			p.setAlpha(220);
			canvas.drawCircle(mdx+function.dpToPx(con, 170), function.dpToPx(con, 70), function.dpToPx(con, 25), p);
		 	p.setColor(Color.WHITE);
		 	p.setTextSize(function.dpToPx(con, 20));
		 	
		 	canvas.drawText(name[labelIndex4], mdx+function.dpToPx(con, 152), function.dpToPx(con, 75), p);
	   }
	}
